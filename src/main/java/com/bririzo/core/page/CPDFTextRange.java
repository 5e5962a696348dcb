package com.bririzo.core.page;

/**
 * A run of characters on a text page: start index and character count. Handed out by the engine
 * (searcher, selections) and passed back to it.
 */
public class CPDFTextRange {
    public int location;
    public int length;

    public CPDFTextRange(int location, int length) {
        this.location = location;
        this.length = length;
    }
}
