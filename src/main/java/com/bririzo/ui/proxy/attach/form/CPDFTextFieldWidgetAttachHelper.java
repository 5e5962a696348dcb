/*
 * Creates a single text field form widget from the dragged area once the drag ends. The text field
 * attributes loaded in onInit supply font, size, line mode, colours, alignment, border and the
 * date flag. Without attributes it uses fixed defaults: left-aligned, single-line, 12-point
 * Helvetica, no border. As in the other helpers, the widget is deleted again if no page rectangle
 * can be computed. Otherwise its appearance is rebuilt and it is added to the page view.
 */
package com.bririzo.ui.proxy.attach.form;

import android.graphics.Color;
import android.graphics.RectF;

import com.bririzo.core.annotation.CPDFTextAlignment;
import com.bririzo.core.annotation.form.CPDFTextWidget;
import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.ui.attribute.form.CPDFTextfieldAttr;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

public class CPDFTextFieldWidgetAttachHelper extends CPDFWidgetAttachHelper {

    protected CPDFTextfieldAttr textfieldAttr;

    @Override
    public void onInit(CPDFReaderView reader, CPDFPageView pageView) {
        super.onInit(reader, pageView);
        // Null selects the default branch in onCreateWidget.
        this.textfieldAttr = readerAttribute.getAnnotAttribute().getTextfieldAttr();
    }

    @Override
    protected boolean onCreateWidget() {
        CPDFTextWidget textfield = (CPDFTextWidget) tpdfPage.addFormWidget(CPDFWidget.WidgetType.Widget_TextField);
        if (textfield != null && textfield.isValid()) {
            RectF rect = getRectF();
            if (rect == null) {
                // addFormWidget already placed the field on the page, so it is deleted when the
                // dragged area cannot be converted.
                tpdfPage.deleteAnnotation(textfield);
                return false;
            }
            textfield.setRect(rect);
            if (textfieldAttr != null) {
                textfield.setFontName(textfieldAttr.getFontName());
                textfield.setFontSize(textfieldAttr.getFontSize());
                textfield.setMultiLine(textfieldAttr.isMultiline());

                textfield.setFontColor(textfieldAttr.getFontColor());
                textfield.setFillColor(textfieldAttr.getFillColor());
                textfield.setBorderColor(textfieldAttr.getBorderColor());
                textfield.setTextAlignment(textfieldAttr.getTextAlignment());
                // The attribute holds a special-type value, but the widget takes only a boolean.
                // Only TextField_Date maps to true; any other value, including null, maps to
                // false. For example, a date setting becomes setTextFieldSpecial(true), and any
                // other setting becomes false.
                CPDFTextWidget.TextFiledSpecial textFiledSpecial = textfieldAttr.getTextFiledSpecial();
                boolean isDate = false;
                if (textFiledSpecial == CPDFTextWidget.TextFiledSpecial.TextField_Date) {
                    isDate = true;
                }
                textfield.setTextFieldSpecial(isDate);
                textfield.setBorderWidth(textfieldAttr.getBorderWidth());
                textfield.setBorderStyles(textfieldAttr.getBorderStyle());

            } else {
                textfield.setFontName("Helvetica");
                textfield.setFontSize(12);
                textfield.setMultiLine(false);

                textfield.setFontColor(Color.BLACK);
                textfield.setFillColor(Color.WHITE);
                textfield.setBorderColor(Color.BLACK);
                textfield.setTextAlignment(CPDFTextAlignment.ALIGNMENT_LEFT);
                textfield.setTextFieldSpecial(false);
                // The default field has no border (width 0), though the solid style is still set
                // below.
                textfield.setBorderWidth(0);
                textfield.setBorderStyles(CPDFWidget.BorderStyle.BS_Solid);
            }

            // Rebuild the appearance once all properties are set so the field is drawn with its
            // final font and alignment.
            textfield.updateAp();
            pageView.addAnnotation(textfield, true);
            refreshHQAp();
            return true;
        }
        return false;
    }

}
