package com.bririzo.ui.reader;

/**
 * Progress of loading the page sizes of a document into a {@link ReaderView}.
 */
public interface IDocumentStatusCallback {

    void onLoading();

    /**
     * May be called on the worker thread.
     */
    void onLoadFailed();

    void onLoadComplete();
}
