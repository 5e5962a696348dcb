package com.bririzo.ui.edit;

import com.bririzo.core.edit.CPDFEditSelection;
import com.bririzo.core.edit.CPDFEditTextArea;
import com.bririzo.ui.reader.CPDFPageView;

import java.util.List;

/**
 * The selected text of one edit text area on one page, as handed to the context menu.
 */
public class CPDFEditTextSelections {

    public final CPDFPageView pageView;
    public final CPDFEditTextArea textArea;
    public final List<CPDFEditSelection> selections;

    public CPDFEditTextSelections(CPDFPageView pageView, CPDFEditTextArea textArea, List<CPDFEditSelection> selections) {
        this.pageView = pageView;
        this.textArea = textArea;
        this.selections = selections;
    }
}
