/*
 * Underline markup annotation that only passes the UNDERLINE type and both native handles to its
 * parent.
 */
package com.bririzo.core.annotation;

public class CPDFUnderlineAnnotation extends CPDFMarkupAnnotation {

    public CPDFUnderlineAnnotation(long pagePtr, long annotPtr) {
        super(Type.UNDERLINE, pagePtr, annotPtr);
    }
}
