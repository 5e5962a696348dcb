package com.bririzo.core.page;

import android.graphics.RectF;

/**
 * One selection rectangle (page space) on a text page and the character range it covers.
 */
public class CPDFTextSelection {
    private RectF rectF;
    private CPDFTextRange textRange;

    public CPDFTextSelection(RectF rectF, CPDFTextRange textRange) {
        this.rectF = rectF;
        this.textRange = textRange;
    }

    public RectF getRectF() {
        return rectF;
    }

    public CPDFTextRange getTextRange() {
        return textRange;
    }
}
