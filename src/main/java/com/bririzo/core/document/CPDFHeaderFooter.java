package com.bririzo.core.document;

/**
 * Wraps the document's native header and footer handle; handed out by CPDFDocument.getHeaderFooter().
 */
public class CPDFHeaderFooter {
    private long documentPtr;
    private long headerFooterPtr;

    public CPDFHeaderFooter(long documentPtr, long headerFooterPtr) {
        this.documentPtr = documentPtr;
        this.headerFooterPtr = headerFooterPtr;
    }

    public boolean isValid() {
        return documentPtr != 0 && headerFooterPtr != 0;
    }
}
