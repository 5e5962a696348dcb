/*
 * Handles taps on a checkbox form field in two modes picked by checkFocusType. In form-edit mode a
 * tap focuses the widget and opens its context menu; in form-fill mode it flips the checked state,
 * reports the attribute change and redraws the page. onInit must run first, because it stores the
 * typed annotation that both paths test for null.
 */
package com.bririzo.ui.proxy.form;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.form.CPDFCheckboxWidget;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;

public class CPDFCheckboxWidgetImpl extends CPDFWidgetDefaultImpl {

    private CPDFCheckboxWidget checkboxWidget;

    @Override
    public CPDFCheckboxWidget onGetAnnotation() {
        return checkboxWidget;
    }

    /**
     * A tap inside area focuses the widget and shows the menu unless checkFocusable() refuses. A
     * tap outside clears focus. Returns whether the widget is focused after that.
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
        checkboxWidget = ((CPDFCheckboxWidget) annotation);
    }

    @Override
    public boolean onSingleTapUp(float tapX, float tapY) {
        if (area != null && area.contains(tapX, tapY)) {
            CPDFReaderView.CheckFocusType checkFocusType = checkFocusType();
            if(checkFocusType == CPDFReaderView.CheckFocusType.FORM_EDIT) {
                // Editing is refused when the annotation is missing, the view is not a
                // CPDFReaderView, or canEditWidget() says no. Returning false leaves the tap
                // unconsumed.
                if (checkboxWidget == null || readerView == null || !(readerView instanceof CPDFReaderView) || !canEditWidget()) {
                    return false;
                }
                return onSingleTapUpForEditMode(tapX, tapY);
            } else if(checkFocusType == CPDFReaderView.CheckFocusType.FORM_FILL) {
                if (checkboxWidget != null && checkboxWidget.isValid() && pageView != null) {
                    // Flips the stored state: checked becomes unchecked and back again.
                    // onAnnotAttrChange runs before invalidate, so the redraw sees the new value.
                    checkboxWidget.setChecked(!checkboxWidget.isChecked());
                    onAnnotAttrChange();
                    pageView.invalidate();
                    return true;
                }
            }
        }
        // Reached for taps outside area, for other focus types, and for an invalid widget or null
        // pageView.
        return false;
    }
}
