package com.bririzo.core.annotation.form;

/**
 * One option of a combo box or list box.
 */
public class CPDFWidgetItem {
    public String text;

    public CPDFWidgetItem(String text) {
        this.text = text;
    }
}
