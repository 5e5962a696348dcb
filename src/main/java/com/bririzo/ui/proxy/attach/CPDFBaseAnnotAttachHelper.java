package com.bririzo.ui.proxy.attach;

import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

/**
 * Magnifier support for attach helpers. baseInit must run before the magnifier calls; until then
 * they do nothing.
 */
public abstract class CPDFBaseAnnotAttachHelper {

    private CPDFReaderView readerView;

    private CPDFPageView pageView;

    protected void baseInit(CPDFReaderView readerView, CPDFPageView pageView) {
        this.readerView = readerView;
        this.pageView = pageView;
    }

    /**
     * x and y are page-view pixels; the magnifier takes reader-view coordinates.
     */
    protected void updateMagnifier(float x, float y) {
        if (readerView == null || pageView == null) {
            return;
        }
        readerView.updateMagnifier(x + pageView.getLeft(), y + pageView.getTop());
    }

    protected void showMagnifierWindow() {
        if (readerView != null) {
            readerView.showMagnifierWindow();
        }
    }

    protected void dismissMagnifierWindow() {
        if (readerView != null) {
            readerView.dismissMagnifierWindow();
        }
    }
}
