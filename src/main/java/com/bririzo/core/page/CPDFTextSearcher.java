package com.bririzo.core.page;

/**
 * Native keyword search over one text page: findStart, then findNext until it returns null, then
 * findClose.
 */
public class CPDFTextSearcher {
    private long searcherPtr;

    /**
     * @param searchMode bit 1 match case, bit 2 whole word
     */
    public boolean findStart(CPDFTextPage textPage, String keyword, int startIndex, int searchMode) {
        findClose();
        if (textPage == null || !textPage.isValid() || keyword == null) {
            return false;
        }
        searcherPtr = nativeFindStart(textPage.getTextPagePtr(), keyword, startIndex, searchMode);
        return searcherPtr != 0;
    }

    /**
     * The next match, or null when the page has no more.
     */
    public CPDFTextRange findNext() {
        if (searcherPtr == 0) {
            return null;
        }
        return nativeFindNext(searcherPtr);
    }

    /**
     * Safe to call more than once.
     */
    public void findClose() {
        if (searcherPtr == 0) {
            return;
        }
        nativeFindClose(searcherPtr);
        searcherPtr = 0;
    }

    private native long nativeFindStart(long textPagePtr, String keyword, int startIndex, int searchMode);

    private native CPDFTextRange nativeFindNext(long searcherPtr);

    private native void nativeFindClose(long searcherPtr);
}
