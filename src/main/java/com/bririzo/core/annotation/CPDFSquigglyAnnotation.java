/*
 * Squiggly wrapper; all of its behaviour comes from CPDFMarkupAnnotation.
 */
package com.bririzo.core.annotation;

public class CPDFSquigglyAnnotation extends CPDFMarkupAnnotation {

    public CPDFSquigglyAnnotation(long pagePtr, long annotPtr) {
        super(Type.SQUIGGLY, pagePtr, annotPtr);
    }
}
