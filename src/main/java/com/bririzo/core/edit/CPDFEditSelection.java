package com.bririzo.core.edit;

import android.graphics.RectF;

/**
 * One selection rectangle (page space) in a text area and the places it spans.
 */
public class CPDFEditSelection {
    private RectF rectF;
    private CPDFEditCharPlace beginPlace;
    private CPDFEditCharPlace endPlace;

    public CPDFEditSelection(RectF rectF, CPDFEditCharPlace beginPlace, CPDFEditCharPlace endPlace) {
        this.rectF = rectF;
        this.beginPlace = beginPlace;
        this.endPlace = endPlace;
    }

    public RectF getRectF() {
        return rectF;
    }

    public CPDFEditCharPlace getBeginPlace() {
        return beginPlace;
    }

    public CPDFEditCharPlace getEndPlace() {
        return endPlace;
    }
}
