package com.bririzo.ui.proxy.form;

import android.graphics.Canvas;

import com.bririzo.ui.proxy.CPDFAnnotDefaultImpl;
import com.bririzo.ui.reader.CPDFReaderView;

/**
 * Default handler of a form field: draws its appearance like any annotation. A tap edits the
 * field in FORM view mode and fills it in the other view modes, except PDFEDIT.
 */
public class CPDFWidgetDefaultImpl extends CPDFAnnotDefaultImpl {

    @Override
    public CPDFReaderView.CheckFocusType checkFocusType() {
        if (!(readerView instanceof CPDFReaderView)) {
            return CPDFReaderView.CheckFocusType.NONE;
        }
        switch (((CPDFReaderView) readerView).getViewMode()) {
            case FORM:
                return CPDFReaderView.CheckFocusType.FORM_EDIT;
            case PDFEDIT:
                return CPDFReaderView.CheckFocusType.NONE;
            default:
                return CPDFReaderView.CheckFocusType.FORM_FILL;
        }
    }

    /**
     * Fields can also be selected in FORM view mode.
     */
    @Override
    public boolean checkFocusable() {
        if (readerView instanceof CPDFReaderView
                && ((CPDFReaderView) readerView).getViewMode() == CPDFReaderView.ViewMode.FORM) {
            return true;
        }
        return super.checkFocusable();
    }

    /**
     * A field can be edited while its annotation is valid.
     */
    protected boolean canEditWidget() {
        return pdfAnnotation != null && pdfAnnotation.isValid();
    }

    /**
     * Hook for painting under a field's content; canvas is scaled so that scale maps unzoomed
     * units. Nothing by default.
     */
    protected void onDrawBg(Canvas canvas, float scale) {
    }
}
