package com.bririzo.core.edit;

/**
 * A run of characters in a text area, from begin to end place.
 */
public class CPDFEditCharRange {
    private CPDFEditCharPlace begin;
    private CPDFEditCharPlace end;

    public CPDFEditCharRange(CPDFEditCharPlace begin, CPDFEditCharPlace end) {
        this.begin = begin;
        this.end = end;
    }

    public CPDFEditCharPlace getBegin() {
        return begin;
    }

    public CPDFEditCharPlace getEnd() {
        return end;
    }
}
