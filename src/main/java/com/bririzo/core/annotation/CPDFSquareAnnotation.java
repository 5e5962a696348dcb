/*
 * Reads and writes a square annotation's border colour, opacity and style and its fill colour and
 * opacity. Getters answer 0 or null on a 0 handle. Setters answer false in that case and skip
 * onAttrWillChange(). Otherwise they snapshot the attributes before the native write, so a later
 * successful updateAp() can report the earlier state to the listener.
 */
package com.bririzo.core.annotation;

public class CPDFSquareAnnotation extends CPDFAnnotation {

    public CPDFSquareAnnotation(long pagePtr, long annotPtr) {
        super(Type.SQUARE, pagePtr, annotPtr);
    }

    public int getBorderColor() {
        if (annotPtr == 0L) {
            return 0;
        }
        return nativeGetBorderColor(annotPtr);
    }

    /**
     * Returns false, with no snapshot, when the handle is 0.
     */
    public boolean setBorderColor(int color) {
        if (annotPtr == 0L) {
            return false;
        }
        onAttrWillChange();
        return nativeSetBorderColor(annotPtr, color);
    }

    /**
     * Opacity 0..255.
     */
    public int getBorderAlpha() {
        if (annotPtr == 0L) {
            return 0;
        }
        return nativeGetBorderAlpha(annotPtr);
    }

    public boolean setBorderAlpha(int alpha) {
        if (annotPtr == 0L) {
            return false;
        }
        onAttrWillChange();
        return nativeSetBorderAlpha(annotPtr, alpha);
    }

    /**
     * Returns null when the annotation has no border style.
     */
    public CPDFBorderStyle getBorderStyle() {
        if (annotPtr == 0L) {
            return null;
        }
        // A closed handle also gives null, so null alone does not say which case applies.
        return nativeGetBorderStyle(annotPtr);
    }

    public boolean setBorderStyle(CPDFBorderStyle borderStyle) {
        // A style with a null Style is refused before the snapshot, which keeps the undo state
        // unchanged.
        if (annotPtr == 0L || borderStyle == null || borderStyle.getStyle() == null) {
            return false;
        }
        onAttrWillChange();
        // For example, Border_Solid with width 1 and a null dash array becomes the call (0, 1,
        // null).
        return nativeSetBorderStyle(annotPtr, borderStyle.getStyle().id, borderStyle.getBorderWidth(), borderStyle.getDashArr());
    }

    /**
     * 0 means no fill.
     */
    public int getFillColor() {
        if (annotPtr == 0L) {
            return 0;
        }
        return nativeGetFillColor(annotPtr);
    }

    public boolean setFillColor(int color) {
        if (annotPtr == 0L) {
            return false;
        }
        // When several setters run before updateAp(), only the first one's snapshot is kept,
        // because onAttrWillChange() skips while one is pending.
        onAttrWillChange();
        return nativeSetFillColor(annotPtr, color);
    }

    public int getFillAlpha() {
        if (annotPtr == 0L) {
            return 0;
        }
        return nativeGetFillAlpha(annotPtr);
    }

    public boolean setFillAlpha(int alpha) {
        if (annotPtr == 0L) {
            return false;
        }
        onAttrWillChange();
        return nativeSetFillAlpha(annotPtr, alpha);
    }

    private native int nativeGetBorderColor(long annotPtr);

    private native boolean nativeSetBorderColor(long annotPtr, int color);

    private native int nativeGetBorderAlpha(long annotPtr);

    private native boolean nativeSetBorderAlpha(long annotPtr, int alpha);

    private native CPDFBorderStyle nativeGetBorderStyle(long annotPtr);

    private native boolean nativeSetBorderStyle(long annotPtr, int style, float borderWidth, float[] dashArr);

    private native int nativeGetFillColor(long annotPtr);

    private native boolean nativeSetFillColor(long annotPtr, int color);

    private native int nativeGetFillAlpha(long annotPtr);

    private native boolean nativeSetFillAlpha(long annotPtr, int alpha);
}
