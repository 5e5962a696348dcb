/*
 * Creates a checkbox form field on the page once the user finishes a drag. Its look comes from the
 * reader's configured checkbox attributes, or from fixed defaults when none are configured. The
 * base helper tracks the drag and calls onCreateWidget on release. This class only turns the
 * dragged area into a styled widget, rebuilds its appearance and hands it to the page view. onInit
 * must run first, since it sets up the base state and reads the attributes.
 */
package com.bririzo.ui.proxy.attach.form;

import android.graphics.Color;
import android.graphics.RectF;

import com.bririzo.core.annotation.form.CPDFCheckboxWidget;
import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.ui.attribute.form.CPDFCheckboxAttr;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

public class CPDFCheckboxWidgetAttachHelper extends CPDFWidgetAttachHelper {

    protected CPDFCheckboxAttr checkboxAttr;

    @Override
    public void onInit(CPDFReaderView reader, CPDFPageView pageView) {
        super.onInit(reader, pageView);
        // May be null, in which case onCreateWidget uses the hard-coded style in its else branch.
        this.checkboxAttr = readerAttribute.getAnnotAttribute().getCheckboxAttr();
    }

    @Override
    protected boolean onCreateWidget() {
        CPDFCheckboxWidget checkboxWidget = (CPDFCheckboxWidget) tpdfPage.addFormWidget(CPDFWidget.WidgetType.Widget_CheckBox);
        if (checkboxWidget != null && checkboxWidget.isValid()) {
            RectF rect = getRectF();
            if (rect == null) {
                // addFormWidget has already put the widget on the page, so it is removed again
                // rather than left without a rectangle.
                tpdfPage.deleteAnnotation(checkboxWidget);
                return false;
            }
            checkboxWidget.setRect(rect);
            if (checkboxAttr != null) {
                checkboxWidget.setChecked(checkboxAttr.isChecked());
                checkboxWidget.setCheckBoxStyle(checkboxAttr.getCheckboxStyle());
                checkboxWidget.setCheckStyle(checkboxAttr.getCheckStyle());
                checkboxWidget.setBorderStyles(checkboxAttr.getBorderStyle());
                checkboxWidget.setFillColor(checkboxAttr.getFillColor());
                checkboxWidget.setBorderColor(checkboxAttr.getBorderColor());
                checkboxWidget.setColor(checkboxAttr.getColor());
                checkboxWidget.setBorderWidth(checkboxAttr.getBorderWidth());
            }else{
                checkboxWidget.setChecked(true);
                checkboxWidget.setCheckBoxStyle(CPDFCheckboxWidget.CheckboxStyle.CHECKBOX_TICK);
                checkboxWidget.setCheckStyle(CPDFWidget.CheckStyle.CK_Check);
                checkboxWidget.setBorderStyles(CPDFWidget.BorderStyle.BS_Solid);
                checkboxWidget.setFillColor(Color.WHITE);
                checkboxWidget.setBorderColor(Color.BLACK);
                checkboxWidget.setColor(Color.BLACK);
                checkboxWidget.setBorderWidth(10);
            }

            // The appearance is rebuilt only after every property is set, so the widget handed to
            // the view shows the chosen style.
            checkboxWidget.updateAp();
            pageView.addAnnotation(checkboxWidget, true);
            // Refreshing high-quality appearances lets the new widget render at full quality right
            // away.
            refreshHQAp();
            return true;
        }
        return false;
    }
}
