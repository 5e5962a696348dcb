package com.bririzo.core.document;

/**
 * Wraps the document's native page background handle; handed out by CPDFDocument.getBackground().
 */
public class CPDFBackground {
    private long documentPtr;
    private long backgroundPtr;

    public CPDFBackground(long documentPtr, long backgroundPtr) {
        this.documentPtr = documentPtr;
        this.backgroundPtr = backgroundPtr;
    }

    public boolean isValid() {
        return documentPtr != 0 && backgroundPtr != 0;
    }
}
