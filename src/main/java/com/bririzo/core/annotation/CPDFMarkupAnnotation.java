/*
 * Shared base for the highlight, underline, squiggly and strikeout wrappers. Each getter falls
 * back to 0 or null on a 0 handle. Each setter checks the handle, then snapshots the attributes
 * with onAttrWillChange() before the native write, and leaves the report to updateAp().
 */
package com.bririzo.core.annotation;

import android.graphics.RectF;

/**
 * Text markup annotation (highlight, underline, strikeout, squiggly): colour, opacity and the
 * quad rects of the marked text.
 */
public class CPDFMarkupAnnotation extends CPDFAnnotation {

    /**
     * The subclass passes in the type, since this class serves several subtypes.
     */
    public CPDFMarkupAnnotation(Type type, long pagePtr, long annotPtr) {
        super(type, pagePtr, annotPtr);
    }

    public int getColor() {
        if (annotPtr == 0L) {
            return 0;
        }
        return nativeGetColor(annotPtr);
    }

    public boolean setColor(int color) {
        if (annotPtr == 0L) {
            return false;
        }
        onAttrWillChange();
        return nativeSetColor(annotPtr, color);
    }

    /**
     * Opacity 0..255.
     */
    public int getAlpha() {
        if (annotPtr == 0L) {
            return 0;
        }
        return nativeGetAlpha(annotPtr);
    }

    public boolean setAlpha(int alpha) {
        if (annotPtr == 0L) {
            return false;
        }
        onAttrWillChange();
        return nativeSetAlpha(annotPtr, alpha);
    }

    /**
     * Gives null on a closed annotation; otherwise the array comes straight from the engine.
     */
    public RectF[] getQuadRects() {
        if (annotPtr == 0L) {
            return null;
        }
        return nativeGetQuadRects(annotPtr);
    }

    public boolean setQuadRects(RectF[] quadRects) {
        if (annotPtr == 0L || quadRects == null) {
            return false;
        }
        // The snapshot comes before the write, so it reflects the prior state even when the engine
        // returns false.
        onAttrWillChange();
        return nativeSetQuadRects(annotPtr, quadRects);
    }

    public boolean setMarkedText(String markedText) {
        if (annotPtr == 0L) {
            return false;
        }
        // Changing the marked text also counts as an attribute change for the undo snapshot.
        onAttrWillChange();
        return nativeSetMarkedText(annotPtr, markedText);
    }

    private native int nativeGetColor(long annotPtr);

    private native boolean nativeSetColor(long annotPtr, int color);

    private native int nativeGetAlpha(long annotPtr);

    private native boolean nativeSetAlpha(long annotPtr, int alpha);

    private native RectF[] nativeGetQuadRects(long annotPtr);

    private native boolean nativeSetQuadRects(long annotPtr, RectF[] quadRects);

    private native boolean nativeSetMarkedText(long annotPtr, String markedText);
}
