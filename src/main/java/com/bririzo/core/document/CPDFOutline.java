package com.bririzo.core.document;

/**
 * A node of the document outline; the document hands out the root. outlinePtr 0 means released.
 */
public class CPDFOutline {
    private long documentPtr;
    private long outlinePtr;

    public CPDFOutline(long documentPtr, long outlinePtr) {
        this.documentPtr = documentPtr;
        this.outlinePtr = outlinePtr;
    }

    public boolean isValid() {
        return documentPtr != 0 && outlinePtr != 0;
    }

    /**
     * Frees the native wrapper; the outline stays in the PDF.
     */
    public void release() {
        if (!isValid()) {
            return;
        }
        nativeRelease(documentPtr, outlinePtr);
        documentPtr = 0;
        outlinePtr = 0;
    }

    private native void nativeRelease(long documentPtr, long outlinePtr);
}
