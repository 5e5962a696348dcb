/*
 * Creates a combo box (drop-down) form field from the dragged area when the drag ends. It follows
 * the same flow as the other widget helpers: the base class tracks the touch, onCreateWidget adds,
 * styles and registers the widget, and onInit must run first to load the configured combo box
 * attributes. Configured attributes win, and fixed defaults apply when there are none.
 */
package com.bririzo.ui.proxy.attach.form;

import android.graphics.Color;
import android.graphics.RectF;
import android.text.TextUtils;

import com.bririzo.core.annotation.form.CPDFComboboxWidget;
import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.ui.attribute.form.CPDFComboboxAttr;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

public class CPDFComboboxWidgetAttachHelper extends CPDFWidgetAttachHelper {

    protected CPDFComboboxAttr comboboxAttr;

    @Override
    public void onInit(CPDFReaderView reader, CPDFPageView pageView) {
        super.onInit(reader, pageView);
        // A null result here selects the default style branch in onCreateWidget.
        this.comboboxAttr = readerAttribute.getAnnotAttribute().getComboboxAttr();
    }


    @Override
    protected boolean onCreateWidget(){
        CPDFComboboxWidget formWidget = (CPDFComboboxWidget) tpdfPage.addFormWidget(CPDFWidget.WidgetType.Widget_ComboBox);
        if (formWidget != null && formWidget.isValid()) {
            RectF rect = getRectF();
            if (rect == null) {
                // The widget already exists on the page after addFormWidget, so it is deleted to
                // avoid leaving an unplaced field behind.
                tpdfPage.deleteAnnotation(formWidget);
                return false;
            }
            formWidget.setRect(rect);
            if (comboboxAttr != null) {
                formWidget.setFontSize(comboboxAttr.getFontSize());
                formWidget.setFontColor(comboboxAttr.getFontColor());
                // TextUtils.isEmpty is true for both null and "", so either case falls back to
                // Helvetica, the same face the default branch uses.
                if (TextUtils.isEmpty(comboboxAttr.getFontName())) {
                    formWidget.setFontName("Helvetica");
                }else {
                    formWidget.setFontName(comboboxAttr.getFontName());
                }
                formWidget.setFillColor(comboboxAttr.getFillColor());
                formWidget.setBorderColor(comboboxAttr.getBorderColor());
                formWidget.setBorderWidth(comboboxAttr.getBorderWidth());
            }else{
                formWidget.setFontSize(12);
                formWidget.setFontColor(Color.BLACK);
                formWidget.setFontName("Helvetica");
                formWidget.setFillColor(Color.WHITE);
                formWidget.setBorderColor(Color.BLACK);
                formWidget.setBorderWidth(10);
            }
            // The appearance stream is regenerated after styling so the page view draws the final
            // look.
            formWidget.updateAp();
            pageView.addAnnotation(formWidget, true);
            refreshHQAp();
            return true;
        }
        return false;
    }
}
