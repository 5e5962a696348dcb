package com.bririzo.ui.reader;

/**
 * Scroll and page-change events of a {@link ReaderView}.
 */
public interface IReaderViewCallback {

    void onScrolling();

    /**
     * Fired 500 ms after the last scroll step.
     */
    void onEndScroll();

    /**
     * The page shown before a smooth jump.
     */
    void onRecordLastJumpPageNum(int pageNum);

    void onMoveToChild(int pageNum);
}
