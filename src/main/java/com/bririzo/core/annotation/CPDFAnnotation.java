package com.bririzo.core.annotation;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.core.page.CPDFPage;

/**
 * Wraps one native annotation of a page. annotPtr is the engine handle of the annotation and
 * pagePtr that of its page; an annotPtr of 0 means invalid or closed, and every method then
 * returns a fallback instead of reaching native code.
 */
public class CPDFAnnotation {

    protected long pagePtr;
    protected long annotPtr;
    private Type type;
    /**
     * The page object that handed out this wrapper, whose cached annotation list follows
     * addToPage and removeFromPageIncludeReplyAnnot; null when none did.
     */
    private CPDFPage page;

    private OnAnnotationChangedListener onAnnotationChangedListener;
    private boolean listenAttrChanged = true;
    /**
     * Attributes held before the first change since the last appearance update, kept only while
     * a listener is set and listening is on.
     */
    private CPDFAnnotationUndoAttr attrBeforeChange;

    public CPDFAnnotation(Type type, long pagePtr, long annotPtr) {
        this.type = type;
        this.pagePtr = pagePtr;
        this.annotPtr = annotPtr;
    }

    /**
     * Builds the wrapper class that matches the native subtype of the annotation. Returns null
     * for a 0 handle.
     */
    public static CPDFAnnotation create(long pagePtr, long annotPtr) {
        if (annotPtr == 0L) {
            return null;
        }
        Type type = Type.valueOf(nativeGetType(annotPtr));
        switch (type) {
            case TEXT:
                return new CPDFTextAnnotation(pagePtr, annotPtr);
            case LINK:
                return new CPDFLinkAnnotation(pagePtr, annotPtr);
            case FREETEXT:
                return new CPDFFreetextAnnotation(pagePtr, annotPtr);
            case LINE:
                return new CPDFLineAnnotation(pagePtr, annotPtr);
            case SQUARE:
                return new CPDFSquareAnnotation(pagePtr, annotPtr);
            case CIRCLE:
                return new CPDFCircleAnnotation(pagePtr, annotPtr);
            case HIGHLIGHT:
                return new CPDFHighlightAnnotation(pagePtr, annotPtr);
            case UNDERLINE:
                return new CPDFUnderlineAnnotation(pagePtr, annotPtr);
            case SQUIGGLY:
                return new CPDFSquigglyAnnotation(pagePtr, annotPtr);
            case STRIKEOUT:
                return new CPDFStrikeoutAnnotation(pagePtr, annotPtr);
            case STAMP:
                return new CPDFStampAnnotation(pagePtr, annotPtr);
            case INK:
                return new CPDFInkAnnotation(pagePtr, annotPtr);
            case SOUND:
                return new CPDFSoundAnnotation(pagePtr, annotPtr);
            case WIDGET:
                return CPDFWidget.create(pagePtr, annotPtr);
            case REDACT:
                return new CPDFRedactAnnotation(pagePtr, annotPtr);
            default:
                return new CPDFAnnotation(type, pagePtr, annotPtr);
        }
    }

    public boolean isValid() {
        return annotPtr != 0L;
    }

    public Type getType() {
        return type;
    }

    public long getAnnotPtr() {
        return annotPtr;
    }

    public boolean equal(CPDFAnnotation annotation) {
        return annotation != null && annotation.annotPtr == annotPtr;
    }

    public boolean equal(long annotPtr) {
        return this.annotPtr == annotPtr;
    }

    /**
     * Frees the native wrapper. Afterwards isValid() is false.
     */
    public void close() {
        if (annotPtr == 0L) {
            return;
        }
        nativeRelease(annotPtr);
        annotPtr = 0L;
    }

    public RectF getRect() {
        if (annotPtr == 0L) {
            return new RectF();
        }
        return nativeGetRect(annotPtr);
    }

    public boolean setRect(RectF rect) {
        if (annotPtr == 0L || rect == null) {
            return false;
        }
        onAttrWillChange();
        return nativeSetRect(annotPtr, rect.left, rect.top, rect.right, rect.bottom);
    }

    /**
     * Rebuilds the appearance. A pending attribute change is reported to the listener after a
     * successful rebuild.
     */
    public boolean updateAp() {
        if (annotPtr == 0L) {
            return false;
        }
        boolean ret = nativeUpdateAp(annotPtr);
        if (ret) {
            notifyAttrChanged();
        }
        return ret;
    }

    /**
     * Draws the given appearance stream into bitmap, scaled to fill it. A null or recycled bitmap
     * is rejected.
     */
    public boolean renderAppearance(Bitmap bitmap, AppearanceType appearanceType) {
        if (annotPtr == 0L || bitmap == null || bitmap.isRecycled() || appearanceType == null) {
            return false;
        }
        return nativeRenderAppearance(annotPtr, bitmap, appearanceType.id);
    }

    public boolean hasAp() {
        if (annotPtr == 0L) {
            return false;
        }
        return nativeHasAp(annotPtr);
    }

    public int getApRotation() {
        if (annotPtr == 0L) {
            return 0;
        }
        return nativeGetApRotation(annotPtr);
    }

    public boolean isHidden() {
        if (annotPtr == 0L) {
            return false;
        }
        return nativeIsHidden(annotPtr);
    }

    public boolean isReadOnly() {
        if (annotPtr == 0L) {
            return false;
        }
        return nativeIsReadOnly(annotPtr);
    }

    public boolean setCreationDate(String date) {
        if (annotPtr == 0L) {
            return false;
        }
        return nativeSetCreationDate(annotPtr, date);
    }

    public boolean setRecentlyModifyDate(String date) {
        if (annotPtr == 0L) {
            return false;
        }
        return nativeSetRecentlyModifyDate(annotPtr, date);
    }

    /**
     * Index among the annotations of its page, or -1.
     */
    public int getAnnotIndexFromNative() {
        if (annotPtr == 0L) {
            return -1;
        }
        return nativeGetAnnotIndex(pagePtr, annotPtr);
    }

    public boolean moveAnnotIndex(int index) {
        if (annotPtr == 0L) {
            return false;
        }
        return nativeMoveAnnotIndex(pagePtr, annotPtr, index);
    }

    /**
     * Takes the annotation and its replies off the page. The handle stays valid, so addToPage()
     * can put it back.
     */
    public boolean removeFromPageIncludeReplyAnnot() {
        if (annotPtr == 0L) {
            return false;
        }
        boolean ret = nativeRemoveFromPageIncludeReplyAnnot(pagePtr, annotPtr);
        if (ret && page != null) {
            page.onAnnotationOnPage(this, false);
        }
        return ret;
    }

    public boolean addToPage() {
        if (annotPtr == 0L) {
            return false;
        }
        boolean ret = nativeAddToPage(pagePtr, annotPtr);
        if (ret && page != null) {
            page.onAnnotationOnPage(this, true);
        }
        return ret;
    }

    public void setPage(CPDFPage page) {
        this.page = page;
    }

    public CPDFAnnotationUndoAttr getAnnotationAttr() {
        if (annotPtr == 0L) {
            return null;
        }
        long attrPtr = nativeGetAnnotationAttr(annotPtr);
        if (attrPtr == 0L) {
            return null;
        }
        return new CPDFAnnotationUndoAttr(type, attrPtr);
    }

    public boolean applyAnnotationAttr(CPDFAnnotationUndoAttr attr) {
        if (annotPtr == 0L || attr == null || attr.attrPtr == 0L) {
            return false;
        }
        return nativeApplyAnnotationAttr(annotPtr, attr.attrPtr);
    }

    public void setOnAnnotationChangedListener(OnAnnotationChangedListener listener) {
        this.onAnnotationChangedListener = listener;
    }

    public void enableListenAttrChanged() {
        listenAttrChanged = true;
    }

    /**
     * @param notifyPending true reports an attribute change already pending before listening
     *                      stops; false drops it.
     */
    public void disableListenAttrChanged(boolean notifyPending) {
        if (notifyPending) {
            notifyAttrChanged();
        }
        attrBeforeChange = null;
        listenAttrChanged = false;
    }

    /**
     * Called by every setter before it changes the PDF.
     */
    protected void onAttrWillChange() {
        if (listenAttrChanged && onAnnotationChangedListener != null && attrBeforeChange == null) {
            attrBeforeChange = getAnnotationAttr();
        }
    }

    private void notifyAttrChanged() {
        CPDFAnnotationUndoAttr oldAttr = attrBeforeChange;
        attrBeforeChange = null;
        if (oldAttr != null && listenAttrChanged && onAnnotationChangedListener != null) {
            onAnnotationChangedListener.onAnnotationAttrChanged(this, oldAttr);
        }
    }

    private static native int nativeGetType(long annotPtr);

    private native void nativeRelease(long annotPtr);

    private native RectF nativeGetRect(long annotPtr);

    private native boolean nativeSetRect(long annotPtr, float left, float top, float right, float bottom);

    private native boolean nativeUpdateAp(long annotPtr);

    private native boolean nativeRenderAppearance(long annotPtr, Bitmap bitmap, int appearanceType);

    private native boolean nativeHasAp(long annotPtr);

    private native int nativeGetApRotation(long annotPtr);

    private native boolean nativeIsHidden(long annotPtr);

    private native boolean nativeIsReadOnly(long annotPtr);

    private native boolean nativeSetCreationDate(long annotPtr, String date);

    private native boolean nativeSetRecentlyModifyDate(long annotPtr, String date);

    private native int nativeGetAnnotIndex(long pagePtr, long annotPtr);

    private native boolean nativeMoveAnnotIndex(long pagePtr, long annotPtr, int index);

    private native boolean nativeRemoveFromPageIncludeReplyAnnot(long pagePtr, long annotPtr);

    private native boolean nativeAddToPage(long pagePtr, long annotPtr);

    private native long nativeGetAnnotationAttr(long annotPtr);

    private native boolean nativeApplyAnnotationAttr(long annotPtr, long attrPtr);

    /**
     * Told after an attribute change of an annotation has been applied and its appearance
     * rebuilt; oldAttr holds the attributes from before the change.
     */
    public interface OnAnnotationChangedListener {
        void onAnnotationAttrChanged(CPDFAnnotation annotation, CPDFAnnotationUndoAttr oldAttr);
    }

    public enum Type {
        UNKNOWN(0),
        TEXT(1),
        LINK(2),
        FREETEXT(3),
        LINE(4),
        SQUARE(5),
        CIRCLE(6),
        HIGHLIGHT(9),
        UNDERLINE(10),
        SQUIGGLY(11),
        STRIKEOUT(12),
        STAMP(13),
        INK(15),
        SOUND(18),
        WIDGET(20),
        REDACT(28);

        public final int id;

        Type(int id) {
            this.id = id;
        }

        /**
         * An unmatched id returns UNKNOWN.
         */
        public static Type valueOf(int id) {
            for (Type type : Type.values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Appearance stream of an annotation (PDF /N, /R).
     */
    public enum AppearanceType {
        Normal(0),
        Rollover(1);

        public final int id;

        AppearanceType(int id) {
            this.id = id;
        }
    }
}
