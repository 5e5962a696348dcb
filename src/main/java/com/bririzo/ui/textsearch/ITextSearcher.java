package com.bririzo.ui.textsearch;

import android.graphics.RectF;

import com.bririzo.core.page.CPDFTextRange;

import java.util.ArrayList;

/**
 * Keyword search over the pages of the reader's document. Rects are in view space at zoom 1.
 */
public interface ITextSearcher {

    /**
     * @param searchMode bit 1: match case, bit 2: match whole word
     */
    void setSearchConfig(String keyword, int searchMode);

    void setIgnoreCase(boolean ignoreCase);

    void setMatchWholeWord(boolean matchWhole);

    boolean isIgnoreCase();

    boolean isMatchWholeWord();

    void cancelSearch();

    ArrayList<CPDFTextRange> searchKeyword(int pageIndex);

    void searchBegin(int pageIndex, int rangeIndex);

    void searchForward();

    void searchBackward();

    int getCurrentPageIndex();

    ArrayList<RectF> getSelectedSelections();

    ArrayList<RectF> getSelections(int pageIndex);
}
