package com.bririzo.core.page;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.core.edit.CPDFEditPage;

import java.util.ArrayList;
import java.util.List;

/**
 * Java side of one native page. The engine builds it (CPDFDocument.nativeGetPage / nativeCopyPage)
 * with the document and page handles; a pagePtr of 0 means closed. The text page, the edit page
 * and the annotation wrappers are cached here until the page is closed.
 */
public class CPDFPage {

    /**
     * Loading, rendering, saving and page edits serialize on this monitor.
     */
    public static final Object lockObj = new Object();

    private long documentPtr;
    private long pagePtr;
    private CPDFTextPage textPage;
    private CPDFEditPage editPage;
    private List<CPDFAnnotation> annotations;

    public CPDFPage(long documentPtr, long pagePtr) {
        this.documentPtr = documentPtr;
        this.pagePtr = pagePtr;
    }

    public boolean isValid() {
        return documentPtr != 0 && pagePtr != 0;
    }

    public long getPagePtr() {
        return pagePtr;
    }

    public int getPageNum() {
        if (!isValid()) {
            return -1;
        }
        return nativeGetPageNum(documentPtr, pagePtr);
    }

    /**
     * Page width and height (media box size), or null when the page is closed.
     */
    public RectF getSize() {
        if (!isValid()) {
            return null;
        }
        return nativeGetSize(documentPtr, pagePtr);
    }

    /**
     * Page bounds in page space.
     */
    public RectF getBounds() {
        if (!isValid()) {
            return null;
        }
        return nativeGetBounds(documentPtr, pagePtr);
    }

    /**
     * Crop box in page space.
     */
    public RectF getCropBounds() {
        if (!isValid()) {
            return null;
        }
        return nativeGetCropBounds(documentPtr, pagePtr);
    }

    /**
     * 0, 90, 180 or 270.
     */
    public int getRotation() {
        if (!isValid()) {
            return 0;
        }
        return nativeGetRotation(documentPtr, pagePtr);
    }

    public boolean renderPage(Bitmap bitmap, float scale, int sizeX, int sizeY, int startX, int startY,
                              int displayX, int displayY, int displaySizeX, int displaySizeY,
                              int option, boolean isAnnot, boolean keepRatio) {
        if (!isValid() || bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        return nativeRenderPage(documentPtr, pagePtr, bitmap, scale, sizeX, sizeY, startX, startY,
                displayX, displayY, displaySizeX, displaySizeY, option, isAnnot, keepRatio);
    }

    /**
     * Page space to the view space of a page shown at viewWidth × viewHeight (unzoomed).
     */
    public RectF convertRectFromPage(boolean isCropMode, float viewWidth, float viewHeight, RectF pageRect) {
        if (!isValid() || pageRect == null) {
            return new RectF();
        }
        return nativeConvertRectFromPage(documentPtr, pagePtr, isCropMode, viewWidth, viewHeight, pageRect);
    }

    /**
     * View space of a page shown at viewWidth × viewHeight (unzoomed) to page space.
     */
    public RectF convertRectToPage(boolean isCropMode, float viewWidth, float viewHeight, RectF viewRect) {
        if (!isValid() || viewRect == null) {
            return new RectF();
        }
        return nativeConvertRectToPage(documentPtr, pagePtr, isCropMode, viewWidth, viewHeight, viewRect);
    }

    public PointF convertPointFromPage(boolean isCropMode, float viewWidth, float viewHeight, PointF pagePoint) {
        if (!isValid() || pagePoint == null) {
            return new PointF();
        }
        return nativeConvertPointFromPage(documentPtr, pagePtr, isCropMode, viewWidth, viewHeight, pagePoint);
    }

    public PointF convertPointToPage(boolean isCropMode, float viewWidth, float viewHeight, PointF viewPoint) {
        if (!isValid() || viewPoint == null) {
            return new PointF();
        }
        return nativeConvertPointToPage(documentPtr, pagePtr, isCropMode, viewWidth, viewHeight, viewPoint);
    }

    /**
     * The page's text layer, cached while valid.
     */
    public CPDFTextPage getTextPage() {
        if (!isValid()) {
            return null;
        }
        if (textPage == null || !textPage.isValid()) {
            textPage = nativeGetTextPage(documentPtr, pagePtr);
        }
        return textPage;
    }

    /**
     * The page's content-edit model. With isLoadPDFPage the engine (re)reads the page content into
     * it; otherwise a cached edit page is returned as it is.
     */
    public CPDFEditPage getEditPage(boolean isLoadPDFPage) {
        if (!isValid()) {
            return null;
        }
        synchronized (lockObj) {
            if (editPage != null && editPage.isValid() && !isLoadPDFPage) {
                return editPage;
            }
            CPDFEditPage page = nativeGetEditPage(documentPtr, pagePtr, isLoadPDFPage);
            if (page != null) {
                editPage = page;
            }
            return editPage;
        }
    }

    /**
     * Ends the text/image edit of this page, if one was started.
     */
    public void endEdit() {
        if (editPage != null) {
            editPage.endEdit();
            editPage = null;
        }
    }

    /**
     * The page's annotations, cached until releaseAllAnnotations() or close(); null when the page
     * is closed.
     */
    public List<CPDFAnnotation> getAnnotations() {
        if (!isValid()) {
            return null;
        }
        if (annotations == null) {
            long[] annotPtrs = nativeGetAnnotations(documentPtr, pagePtr);
            List<CPDFAnnotation> list = new ArrayList<>();
            if (annotPtrs != null) {
                for (long annotPtr : annotPtrs) {
                    CPDFAnnotation annotation = CPDFAnnotation.create(pagePtr, annotPtr);
                    if (annotation != null) {
                        annotation.setPage(this);
                        list.add(annotation);
                    }
                }
            }
            annotations = list;
        }
        return annotations;
    }

    /**
     * Creates an annotation of the given type on this page; null on failure (engine handle 0).
     */
    public CPDFAnnotation addAnnot(CPDFAnnotation.Type type) {
        if (!isValid() || type == null) {
            return null;
        }
        CPDFAnnotation annotation = CPDFAnnotation.create(pagePtr, nativeAddAnnot(documentPtr, pagePtr, type.id));
        if (annotation != null) {
            annotation.setPage(this);
            onAnnotationOnPage(annotation, true);
        }
        return annotation;
    }

    /**
     * Creates a form widget of the given type on this page; null on failure.
     */
    public CPDFWidget addFormWidget(CPDFWidget.WidgetType type) {
        if (!isValid() || type == null) {
            return null;
        }
        CPDFWidget widget = CPDFWidget.create(pagePtr, nativeAddFormWidget(documentPtr, pagePtr, type.id));
        if (widget != null) {
            widget.setPage(this);
            onAnnotationOnPage(widget, true);
        }
        return widget;
    }

    public boolean deleteAnnotation(CPDFAnnotation annotation) {
        if (!isValid() || annotation == null) {
            return false;
        }
        boolean ret = nativeDeleteAnnotation(documentPtr, pagePtr, annotation.getAnnotPtr());
        if (ret && annotations != null) {
            annotations.remove(annotation);
        }
        return ret;
    }

    /**
     * Keeps the cached list in step with an annotation of this page that
     * CPDFAnnotation.addToPage put back (onPage true) or removeFromPageIncludeReplyAnnot took off.
     */
    public void onAnnotationOnPage(CPDFAnnotation annotation, boolean onPage) {
        if (annotations == null) {
            return;
        }
        if (!onPage) {
            annotations.remove(annotation);
        } else if (!annotations.contains(annotation)) {
            annotations.add(annotation);
        }
    }

    /**
     * Drops the cached annotation wrappers, so the next getAnnotations() reads them again.
     */
    public void releaseAllAnnotations() {
        annotations = null;
    }

    public boolean removeAllAnnotations() {
        if (!isValid()) {
            return false;
        }
        boolean ret = nativeRemoveAllAnnotations(documentPtr, pagePtr);
        releaseAllAnnotations();
        return ret;
    }

    public boolean removeAllFormAnnotations() {
        if (!isValid()) {
            return false;
        }
        boolean ret = nativeRemoveAllFormAnnotations(documentPtr, pagePtr);
        releaseAllAnnotations();
        return ret;
    }

    public boolean removeAllSign() {
        if (!isValid()) {
            return false;
        }
        boolean ret = nativeRemoveAllSign(documentPtr, pagePtr);
        releaseAllAnnotations();
        return ret;
    }

    public boolean removeAllSignStamps() {
        if (!isValid()) {
            return false;
        }
        boolean ret = nativeRemoveAllSignStamps(documentPtr, pagePtr);
        releaseAllAnnotations();
        return ret;
    }

    public boolean flatten(PDFFlattenOption option) {
        if (!isValid() || option == null) {
            return false;
        }
        boolean ret = nativeFlatten(documentPtr, pagePtr, option.id);
        releaseAllAnnotations();
        // The page text changed: the next getTextPage() reads it anew.
        textPage = null;
        return ret;
    }

    public boolean applyRedactions() {
        if (!isValid()) {
            return false;
        }
        boolean ret = nativeApplyRedactions(documentPtr, pagePtr);
        releaseAllAnnotations();
        // The page text changed: the next getTextPage() reads it anew.
        textPage = null;
        return ret;
    }

    public boolean resetAllForm() {
        if (!isValid()) {
            return false;
        }
        return nativeResetAllForm(documentPtr, pagePtr);
    }

    /**
     * Releases the cached wrappers and the native page; isValid() is false afterwards.
     */
    public void close() {
        if (!isValid()) {
            return;
        }
        if (annotations != null) {
            for (CPDFAnnotation annotation : annotations) {
                annotation.close();
            }
            annotations = null;
        }
        if (textPage != null) {
            textPage.release();
            textPage = null;
        }
        if (editPage != null) {
            editPage.release();
            editPage = null;
        }
        nativeClose(documentPtr, pagePtr);
        pagePtr = 0;
        documentPtr = 0;
    }

    public enum PDFFlattenOption {
        /**
         * Flattens with the appearances used for display.
         */
        FLAT_NORMALDISPLAY(0),
        /**
         * Flattens with the appearances used for printing.
         */
        FLAT_PRINT(1);

        public int id;

        PDFFlattenOption(int id) {
            this.id = id;
        }
    }

    private native int nativeGetPageNum(long documentPtr, long pagePtr);

    private native RectF nativeGetSize(long documentPtr, long pagePtr);

    private native RectF nativeGetBounds(long documentPtr, long pagePtr);

    private native RectF nativeGetCropBounds(long documentPtr, long pagePtr);

    private native int nativeGetRotation(long documentPtr, long pagePtr);

    private native boolean nativeRenderPage(long documentPtr, long pagePtr, Bitmap bitmap, float scale,
                                            int sizeX, int sizeY, int startX, int startY,
                                            int displayX, int displayY, int displaySizeX, int displaySizeY,
                                            int option, boolean isAnnot, boolean keepRatio);

    private native RectF nativeConvertRectFromPage(long documentPtr, long pagePtr, boolean isCropMode,
                                                   float viewWidth, float viewHeight, RectF rect);

    private native RectF nativeConvertRectToPage(long documentPtr, long pagePtr, boolean isCropMode,
                                                 float viewWidth, float viewHeight, RectF rect);

    private native PointF nativeConvertPointFromPage(long documentPtr, long pagePtr, boolean isCropMode,
                                                     float viewWidth, float viewHeight, PointF point);

    private native PointF nativeConvertPointToPage(long documentPtr, long pagePtr, boolean isCropMode,
                                                   float viewWidth, float viewHeight, PointF point);

    private native CPDFTextPage nativeGetTextPage(long documentPtr, long pagePtr);

    private native CPDFEditPage nativeGetEditPage(long documentPtr, long pagePtr, boolean isLoadPDFPage);

    private native long[] nativeGetAnnotations(long documentPtr, long pagePtr);

    private native long nativeAddAnnot(long documentPtr, long pagePtr, int type);

    private native long nativeAddFormWidget(long documentPtr, long pagePtr, int widgetType);

    private native boolean nativeDeleteAnnotation(long documentPtr, long pagePtr, long annotPtr);

    private native boolean nativeRemoveAllAnnotations(long documentPtr, long pagePtr);

    private native boolean nativeRemoveAllFormAnnotations(long documentPtr, long pagePtr);

    private native boolean nativeRemoveAllSign(long documentPtr, long pagePtr);

    private native boolean nativeRemoveAllSignStamps(long documentPtr, long pagePtr);

    private native boolean nativeFlatten(long documentPtr, long pagePtr, int option);

    private native boolean nativeApplyRedactions(long documentPtr, long pagePtr);

    private native boolean nativeResetAllForm(long documentPtr, long pagePtr);

    private native void nativeClose(long documentPtr, long pagePtr);
}
