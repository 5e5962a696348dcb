/*
 * Sticky-note annotation that reads its icon colour and opacity from the engine through the
 * annotation handle.
 */
package com.bririzo.core.annotation;

/**
 * Sticky note (PDF /Text) drawn as an icon.
 */
public class CPDFTextAnnotation extends CPDFAnnotation {

    public CPDFTextAnnotation(long pagePtr, long annotPtr) {
        super(Type.TEXT, pagePtr, annotPtr);
    }

    public int getColor() {
        // A 0 handle returns 0 without calling the engine, so a caller cannot tell a missing
        // handle from a real zero value.
        if (annotPtr == 0L) {
            return 0;
        }
        return nativeGetColor(annotPtr);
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

    private native int nativeGetColor(long annotPtr);

    private native int nativeGetAlpha(long annotPtr);
}
