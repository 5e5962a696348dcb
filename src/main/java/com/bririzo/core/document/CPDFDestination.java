package com.bririzo.core.document;

/**
 * A resolved link or go-to target in a document.
 */
public class CPDFDestination {
    private final int pageIndex;

    public CPDFDestination(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageIndex() {
        return pageIndex;
    }
}
