package com.bririzo.core.document;

/**
 * A page bookmark. One made by the caller holds its values until CPDFDocument.addBookmark attaches
 * it; one handed out by the document reads them from the engine. documentPtr and bookmarkPtr are
 * set by CPDFDocument or the engine; 0 means not attached or released.
 */
public class CPDFBookmark {
    long documentPtr;
    long bookmarkPtr;
    private int pageIndex;
    private String title;
    private String date;

    public CPDFBookmark(int pageIndex, String title, String date) {
        this.pageIndex = pageIndex;
        this.title = title;
        this.date = date;
    }

    public CPDFBookmark(long documentPtr, long bookmarkPtr) {
        this.documentPtr = documentPtr;
        this.bookmarkPtr = bookmarkPtr;
    }

    public boolean isValid() {
        return documentPtr != 0 && bookmarkPtr != 0;
    }

    public int getPageIndex() {
        if (!isValid()) {
            return pageIndex;
        }
        return nativeGetPageIndex(documentPtr, bookmarkPtr);
    }

    public String getTitle() {
        if (!isValid()) {
            return title;
        }
        return nativeGetTitle(documentPtr, bookmarkPtr);
    }

    public String getDate() {
        if (!isValid()) {
            return date;
        }
        return nativeGetDate(documentPtr, bookmarkPtr);
    }

    /**
     * Frees the native wrapper; the bookmark stays in the PDF.
     */
    public void release() {
        if (!isValid()) {
            return;
        }
        nativeRelease(documentPtr, bookmarkPtr);
        documentPtr = 0;
        bookmarkPtr = 0;
    }

    private native int nativeGetPageIndex(long documentPtr, long bookmarkPtr);

    private native String nativeGetTitle(long documentPtr, long bookmarkPtr);

    private native String nativeGetDate(long documentPtr, long bookmarkPtr);

    private native void nativeRelease(long documentPtr, long bookmarkPtr);
}
