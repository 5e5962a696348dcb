package com.bririzo.core.edit;

import android.graphics.RectF;

import java.util.List;

/**
 * One search hit of CPDFEditPage.findStart: the text area, the matched range, its hit rectangles
 * (page space) and, once replaced, the range of the replacement text.
 */
public class CPDFEditFindSelection {
    private CPDFEditTextArea textArea;
    private CPDFEditCharRange charRange;
    private CPDFEditCharRange charReplaceRange;
    private List<RectF> selections;

    public CPDFEditFindSelection(CPDFEditTextArea textArea, CPDFEditCharRange charRange, List<RectF> selections) {
        this.textArea = textArea;
        this.charRange = charRange;
        this.selections = selections;
    }

    public CPDFEditTextArea getTextArea() {
        return textArea;
    }

    public CPDFEditCharRange getCharRange() {
        return charRange;
    }

    public CPDFEditCharRange getCharReplaceRange() {
        return charReplaceRange;
    }

    public void setCharReplaceRange(CPDFEditCharRange charReplaceRange) {
        this.charReplaceRange = charReplaceRange;
    }

    public List<RectF> getSelections() {
        return selections;
    }
}
