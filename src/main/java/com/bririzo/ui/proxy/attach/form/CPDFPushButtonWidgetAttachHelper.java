/*
 * Creates a push button form field over the dragged area when the drag ends. The button's font,
 * title, colours and border come from the push button attributes loaded in onInit. When no
 * attributes exist, it gets fixed defaults instead. After styling, the widget's appearance is
 * rebuilt, it is added to the page view, and a high-quality appearance refresh is requested.
 */
package com.bririzo.ui.proxy.attach.form;

import android.graphics.Color;
import android.graphics.RectF;

import com.bririzo.core.annotation.form.CPDFPushbuttonWidget;
import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.ui.attribute.form.CPDFPushButtonAttr;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

public class CPDFPushButtonWidgetAttachHelper extends CPDFWidgetAttachHelper {

    protected CPDFPushButtonAttr pushButtonAttr;

    @Override
    public void onInit(CPDFReaderView reader, CPDFPageView pageView) {
        super.onInit(reader, pageView);
        // Null means onCreateWidget applies its built-in defaults.
        this.pushButtonAttr = readerAttribute.getAnnotAttribute().getPushButtonAttr();
    }

    @Override
    protected boolean onCreateWidget() {
        CPDFPushbuttonWidget pushbuttonWidget = (CPDFPushbuttonWidget) tpdfPage.addFormWidget(CPDFWidget.WidgetType.Widget_PushButton);
        if (pushbuttonWidget != null && pushbuttonWidget.isValid()) {
            RectF rect = getRectF();
            if (rect == null) {
                // The widget was created on the page before the rectangle was known, so it is
                // deleted when getRectF returns null.
                tpdfPage.deleteAnnotation(pushbuttonWidget);
                return false;
            }

            pushbuttonWidget.setRect(rect);
            if (pushButtonAttr != null) {
                // Unlike the combo and list box helpers, the font name is passed through as
                // configured, with no empty check.
                pushbuttonWidget.setFontName(pushButtonAttr.getFontName());
                pushbuttonWidget.setButtonTitle(pushButtonAttr.getButtonTitle());
                pushbuttonWidget.setFontSize(pushButtonAttr.getFontSize());
                pushbuttonWidget.setFontColor(pushButtonAttr.getFontColor());

                pushbuttonWidget.setFillColor(pushButtonAttr.getFillColor());
                pushbuttonWidget.setBorderColor(pushButtonAttr.getBorderColor());
                pushbuttonWidget.setBorderWidth(pushButtonAttr.getBorderWidth());
                pushbuttonWidget.setBorderStyles(pushButtonAttr.getBorderStyle());
            }else{
                pushbuttonWidget.setFontName("Helvetica");
                pushbuttonWidget.setButtonTitle("Button");
                pushbuttonWidget.setFontSize(12);
                pushbuttonWidget.setFontColor(Color.BLACK);
                pushbuttonWidget.setFillColor(Color.WHITE);
                pushbuttonWidget.setBorderColor(Color.BLACK);
                // The default button has no visible border (width 0), while the checkbox and radio
                // defaults use 10.
                pushbuttonWidget.setBorderWidth(0);
                pushbuttonWidget.setBorderStyles(CPDFWidget.BorderStyle.BS_Solid);
            }

            // Rebuild the appearance after all properties are set so the title and colours show in
            // the drawn widget.
            pushbuttonWidget.updateAp();
            pageView.addAnnotation(pushbuttonWidget, true);
            refreshHQAp();
            return true;
        }
        return false;
    }
}
