/*
 * Highlight wrapper; colour, opacity and quads come from CPDFMarkupAnnotation.
 */
package com.bririzo.core.annotation;

public class CPDFHighlightAnnotation extends CPDFMarkupAnnotation {

    public CPDFHighlightAnnotation(long pagePtr, long annotPtr) {
        super(Type.HIGHLIGHT, pagePtr, annotPtr);
    }
}
