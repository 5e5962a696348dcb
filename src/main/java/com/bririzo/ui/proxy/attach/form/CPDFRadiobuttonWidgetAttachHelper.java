/*
 * Creates a radio button form field from a finished drag. It follows the shared helper flow: touch
 * tracking in the base class, then onCreateWidget adds the widget, sets its rectangle and style,
 * rebuilds its appearance and registers it. The style comes from the radio button attributes read
 * in onInit, or from defaults: checked, circle mark, red mark colour.
 */
package com.bririzo.ui.proxy.attach.form;

import android.graphics.Color;
import android.graphics.RectF;

import com.bririzo.core.annotation.form.CPDFRadiobuttonWidget;
import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.ui.attribute.form.CPDFRadiobuttonAttr;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

public class CPDFRadiobuttonWidgetAttachHelper extends CPDFWidgetAttachHelper {

    protected CPDFRadiobuttonAttr radiobuttonAttr;

    @Override
    public void onInit(CPDFReaderView reader, CPDFPageView pageView) {
        super.onInit(reader, pageView);
        // When this is null, every property is set from the hard-coded values in onCreateWidget.
        this.radiobuttonAttr = readerAttribute.getAnnotAttribute().getRadiobuttonAttr();
    }

    @Override
    protected boolean onCreateWidget() {
        CPDFRadiobuttonWidget radiobutton = (CPDFRadiobuttonWidget) tpdfPage.addFormWidget(CPDFWidget.WidgetType.Widget_RadioButton);
        if (radiobutton != null && radiobutton.isValid()) {
            RectF rect = getRectF();
            if (rect == null) {
                // Remove the widget that addFormWidget just placed, since without a rectangle it
                // cannot be positioned.
                tpdfPage.deleteAnnotation(radiobutton);
                return false;
            }

            radiobutton.setRect(rect);
            if (radiobuttonAttr != null) {
                radiobutton.setChecked(radiobuttonAttr.isChecked());
                radiobutton.setCheckStyle(radiobuttonAttr.getCheckStyle());
                radiobutton.setBorderStyles(radiobuttonAttr.getBorderStyle());

                radiobutton.setFillColor(radiobuttonAttr.getFillColor());
                radiobutton.setBorderColor(radiobuttonAttr.getBorderColor());
                radiobutton.setColor(radiobuttonAttr.getColor());
                radiobutton.setBorderWidth(radiobuttonAttr.getBorderWidth());

            } else {
                radiobutton.setChecked(true);
                radiobutton.setCheckStyle(CPDFWidget.CheckStyle.CK_Circle);
                radiobutton.setBorderStyles(CPDFWidget.BorderStyle.BS_Solid);

                radiobutton.setFillColor(Color.WHITE);
                radiobutton.setBorderColor(Color.BLACK);
                // In the default style the mark colour is red, while the border stays black.
                radiobutton.setColor(Color.RED);
                radiobutton.setBorderWidth(10);
            }

            // Regenerating the appearance after styling makes the view draw the checked state and
            // colours just set.
            radiobutton.updateAp();
            pageView.addAnnotation(radiobutton, true);
            refreshHQAp();
            return true;
        }
        return false;
    }
}
