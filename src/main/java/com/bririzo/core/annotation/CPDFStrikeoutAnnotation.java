/*
 * Strikeout markup annotation that only passes the STRIKEOUT type and both native handles to its
 * parent.
 */
package com.bririzo.core.annotation;

public class CPDFStrikeoutAnnotation extends CPDFMarkupAnnotation {

    public CPDFStrikeoutAnnotation(long pagePtr, long annotPtr) {
        super(Type.STRIKEOUT, pagePtr, annotPtr);
    }
}
