package com.bririzo.ui.proxy;

import android.graphics.RectF;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.ui.contextmenu.IContextMenuShowListener;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;

/**
 * Base of the per-type annotation handlers; adds the context menu for the focused annotation.
 */
public abstract class CPDFAnnotImpl<T extends CPDFAnnotation> extends CPDFBaseAnnotImpl<T> {

    /**
     * Shows the annotation menu for this impl. area is in unzoomed page-view units. Nothing
     * happens without a CPDFReaderView, a CPDFPageView or a menu listener.
     */
    protected void showContextMenu(ReaderView readerView, PageView pageView, RectF area) {
        if (!(readerView instanceof CPDFReaderView) || !(pageView instanceof CPDFPageView)) {
            return;
        }
        IContextMenuShowListener listener = ((CPDFReaderView) readerView).getContextMenuShowListener();
        if (listener != null) {
            listener.showContextMenu((CPDFPageView) pageView, this, area, IContextMenuShowListener.ContextMenuType.Create);
        }
    }

    protected void dismissContextMenu(ReaderView readerView) {
        if (!(readerView instanceof CPDFReaderView)) {
            return;
        }
        IContextMenuShowListener listener = ((CPDFReaderView) readerView).getContextMenuShowListener();
        if (listener != null) {
            listener.dismissContextMenu();
        }
    }
}
