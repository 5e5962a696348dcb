/*
 * Handles taps on a radio button form field in two modes chosen by checkFocusType. In form-edit
 * mode a tap focuses the widget and opens its context menu after the editability checks. In
 * form-fill mode it flips the checked state, reports the change, and invalidates both the page's
 * annotations and the page view. The fill path casts pageView to CPDFPageView, so that is the page
 * view type it needs. onInit must run first to store the typed annotation.
 */
package com.bririzo.ui.proxy.form;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.form.CPDFRadiobuttonWidget;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;

public class CPDFRadiobuttonWidgetImpl extends CPDFWidgetDefaultImpl {

    private CPDFRadiobuttonWidget radiobuttonWidget;

    @Override
    public CPDFRadiobuttonWidget onGetAnnotation() {
        return radiobuttonWidget;
    }

    /**
     * A tap inside area focuses the widget and shows the menu unless checkFocusable() refuses. A
     * tap outside unfocuses it. The result is the focus state afterwards.
     */
    private boolean onSingleTapUpForEditMode(float tapX, float tapY) {
        if (area != null && area.contains(tapX, tapY)) {
            if(!checkFocusable()) {
                return false;
            }
            setFocused(true);
            showContextMenu(readerView, pageView, area);
        } else {
            setFocused(false);
        }
        return isFocused();
    }

    @Override
    public void onInit(ReaderView view, PageView pageView, CPDFPage page, CPDFAnnotation annotation) {
        super.onInit(view, pageView, page, annotation);
        radiobuttonWidget = ((CPDFRadiobuttonWidget) annotation);
    }

    @Override
    public boolean onSingleTapUp(float tapX, float tapY) {
        if (area != null && area.contains(tapX, tapY)) {
            CPDFReaderView.CheckFocusType checkFocusType = checkFocusType();
            if(checkFocusType == CPDFReaderView.CheckFocusType.FORM_EDIT) {
                // A missing annotation, a view that is not a CPDFReaderView, or a refusal from
                // canEditWidget() leaves the tap unconsumed.
                if (radiobuttonWidget == null || readerView == null || !(readerView instanceof CPDFReaderView) || !canEditWidget()) {
                    return false;
                }
                return onSingleTapUpForEditMode(tapX, tapY);
            } else if(checkFocusType == CPDFReaderView.CheckFocusType.FORM_FILL) {
                if (radiobuttonWidget != null && radiobuttonWidget.isValid() && pageView != null) {
                    // Toggle the state, report the attribute change, then redraw so the new state
                    // shows, on the group's other buttons too: the core turns them off.
                    radiobuttonWidget.setChecked(!radiobuttonWidget.isChecked());
                    onAnnotAttrChange();
                    ((CPDFPageView) pageView).invalidateAnnotation();
                    pageView.invalidate();
                }
                // Fill-mode taps are consumed even when the widget is invalid or pageView is null.
                // The checkbox returns false in that case.
                return true;
            }
        }
        return false;
    }
}
