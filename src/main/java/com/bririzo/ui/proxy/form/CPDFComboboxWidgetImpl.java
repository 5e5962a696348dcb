/*
 * Lets a user pick a combobox option from a dialog in form-fill mode, and sends validated
 * edit-mode taps to the base widget handler. onComboboxFocused turns the options into text labels
 * and shows them in an AlertDialog. On a choice it stores that single index, rebuilds the
 * appearance with updateAp, then calls refresh to mark the widget dirty and invalidate the page
 * view. onInit must run before taps, as it stores the typed annotation.
 */
package com.bririzo.ui.proxy.form;

import android.app.AlertDialog;
import android.content.Context;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.form.CPDFComboboxWidget;
import com.bririzo.core.annotation.form.CPDFWidgetItem;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;

public class CPDFComboboxWidgetImpl extends CPDFWidgetDefaultImpl {

    private CPDFComboboxWidget comboboxWidget;

    @Override
    public CPDFComboboxWidget onGetAnnotation() {
        return comboboxWidget;
    }

    /**
     * With no options the dialog still shows one empty row, but its click handler returns early,
     * so nothing is selected. readerView must be non-null here, since its context builds the
     * dialog.
     */
    public void onComboboxFocused(CPDFComboboxWidget annotation) {
        CPDFWidgetItem[] widgetItems = annotation.getOptions();
        String[] itemNames;
        if(widgetItems == null){
            itemNames = new String[]{""};
        }else{
            itemNames = new String[widgetItems.length];
            for (int i = 0; i < widgetItems.length; i++) {
                itemNames[i] = widgetItems[i].text;
            }
        }
        Context context = readerView.getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // which is the clicked row's position, and it matches the options index: tapping the third
        // row stores {2}. Any earlier selection is replaced by this single index.
        builder.setItems(itemNames, (dialog, which) -> {
            if(widgetItems == null){
                return;
            }
            annotation.setSelectedIndexes(new int[]{which});
            annotation.updateAp();
            refresh();
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onInit(ReaderView view, PageView pageView, CPDFPage page, CPDFAnnotation annotation) {
        super.onInit(view, pageView, page, annotation);
        comboboxWidget = ((CPDFComboboxWidget) annotation);
    }

    @Override
    public boolean onSingleTapUp(float tapX, float tapY) {
        if (area != null && area.contains(tapX, tapY)) {
            CPDFReaderView.CheckFocusType checkFocusType = checkFocusType();
            if (checkFocusType == CPDFReaderView.CheckFocusType.FORM_EDIT) {
                if (comboboxWidget == null || readerView == null || !(readerView instanceof CPDFReaderView) || !canEditWidget()) {
                    return false;
                }
                return super.onSingleTapUp(tapX, tapY);
            } else if (checkFocusType == CPDFReaderView.CheckFocusType.FORM_FILL) {
                // Fill-mode taps inside the area are always consumed, even when the list is empty.
                onComboboxFocused(comboboxWidget);
                return true;
            }
        }
        return false;
    }


    /**
     * Sets the inherited isDirty flag and asks the page view to redraw. A null pageView leaves
     * only the flag set.
     */
    public void refresh() {
        isDirty = true;
        if (pageView != null) {
            pageView.invalidate();
        }
    }
}
