package com.bririzo.core.page;

/**
 * Java side of a page's native text layer. Handed out by CPDFPage.getTextPage(); a textPagePtr of
 * 0 means released.
 */
public class CPDFTextPage {
    private long textPagePtr;

    public CPDFTextPage(long textPagePtr) {
        this.textPagePtr = textPagePtr;
    }

    public boolean isValid() {
        return textPagePtr != 0;
    }

    long getTextPagePtr() {
        return textPagePtr;
    }

    public String getText(CPDFTextRange range) {
        if (!isValid() || range == null) {
            return null;
        }
        return nativeGetText(textPagePtr, range.location, range.length);
    }

    /**
     * Selection rectangles covering the range, or null.
     */
    public CPDFTextSelection[] getSelectionsByTextForRange(CPDFTextRange range) {
        if (!isValid() || range == null) {
            return null;
        }
        return nativeGetSelectionsByTextForRange(textPagePtr, range.location, range.length);
    }

    /**
     * The word at a page-space point, or null.
     */
    public CPDFTextRange getWordRangeAtPos(float x, float y) {
        if (!isValid()) {
            return null;
        }
        return nativeGetWordRangeAtPos(textPagePtr, x, y);
    }

    /**
     * The characters from the one nearest the start point to the one nearest the end point (page
     * space), or null.
     */
    public CPDFTextRange getRangeBetweenPos(float startX, float startY, float endX, float endY) {
        if (!isValid()) {
            return null;
        }
        return nativeGetRangeBetweenPos(textPagePtr, startX, startY, endX, endY);
    }

    /**
     * Called by the owning CPDFPage when it closes.
     */
    void release() {
        if (!isValid()) {
            return;
        }
        nativeRelease(textPagePtr);
        textPagePtr = 0;
    }

    private native String nativeGetText(long textPagePtr, int location, int length);

    private native CPDFTextSelection[] nativeGetSelectionsByTextForRange(long textPagePtr, int location, int length);

    private native CPDFTextRange nativeGetWordRangeAtPos(long textPagePtr, float x, float y);

    private native CPDFTextRange nativeGetRangeBetweenPos(long textPagePtr, float startX, float startY, float endX, float endY);

    private native void nativeRelease(long textPagePtr);
}
