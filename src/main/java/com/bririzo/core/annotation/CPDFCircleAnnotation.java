/*
 * Gives read access to a circle annotation's border and fill. Each getter checks the handle first
 * and answers 0 or null for a closed annotation without calling native code. No method here calls
 * onAttrWillChange(), so none of them takes an undo snapshot.
 */
package com.bririzo.core.annotation;

public class CPDFCircleAnnotation extends CPDFAnnotation {

    public CPDFCircleAnnotation(long pagePtr, long annotPtr) {
        super(Type.CIRCLE, pagePtr, annotPtr);
    }

    /**
     * A closed annotation also gives 0 here, so check isValid() to tell that case from a stored 0.
     */
    public int getBorderColor() {
        if (annotPtr == 0L) {
            return 0;
        }
        return nativeGetBorderColor(annotPtr);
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

    /**
     * Returns null when the annotation has no border style.
     */
    public CPDFBorderStyle getBorderStyle() {
        if (annotPtr == 0L) {
            return null;
        }
        // A closed handle also gives null, so null alone does not say which of the two cases
        // applies.
        return nativeGetBorderStyle(annotPtr);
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

    public int getFillAlpha() {
        if (annotPtr == 0L) {
            return 0;
        }
        return nativeGetFillAlpha(annotPtr);
    }

    private native int nativeGetBorderColor(long annotPtr);

    private native int nativeGetBorderAlpha(long annotPtr);

    private native CPDFBorderStyle nativeGetBorderStyle(long annotPtr);

    private native int nativeGetFillColor(long annotPtr);

    private native int nativeGetFillAlpha(long annotPtr);
}
