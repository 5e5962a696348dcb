package com.bririzo.core.document;

/**
 * Wraps the document's native Bates numbering handle; handed out by CPDFDocument.getBates().
 */
public class CPDFBates {
    private long documentPtr;
    private long batesPtr;

    public CPDFBates(long documentPtr, long batesPtr) {
        this.documentPtr = documentPtr;
        this.batesPtr = batesPtr;
    }

    public boolean isValid() {
        return documentPtr != 0 && batesPtr != 0;
    }
}
