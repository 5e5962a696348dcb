/*
 * Ink annotation wrapper that adds nothing beyond the INK type.
 */
package com.bririzo.core.annotation;

public class CPDFInkAnnotation extends CPDFAnnotation {

    public CPDFInkAnnotation(long pagePtr, long annotPtr) {
        super(Type.INK, pagePtr, annotPtr);
    }
}
