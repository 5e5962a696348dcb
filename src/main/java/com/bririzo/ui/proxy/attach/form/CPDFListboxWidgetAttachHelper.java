/*
 * Creates a list box form field over the area the user dragged. The base helper collects the drag
 * and calls onCreateWidget on release. This class adds the widget to the page, gives it a
 * rectangle and a style, rebuilds its appearance and registers it with the page view. The style
 * comes from the list box attributes read in onInit, or from fixed defaults when those are absent.
 */
package com.bririzo.ui.proxy.attach.form;

import android.graphics.Color;
import android.graphics.RectF;
import android.text.TextUtils;

import com.bririzo.core.annotation.form.CPDFListboxWidget;
import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.ui.attribute.form.CPDFListboxAttr;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

public class CPDFListboxWidgetAttachHelper extends CPDFWidgetAttachHelper {

    protected CPDFListboxAttr listboxAttr;

    @Override
    public void onInit(CPDFReaderView reader, CPDFPageView pageView) {
        super.onInit(reader, pageView);
        // Null here is allowed and means the default style is applied in onCreateWidget.
        this.listboxAttr = readerAttribute.getAnnotAttribute().getListboxAttr();
    }

    @Override
    protected boolean onCreateWidget() {
        CPDFListboxWidget listboxWidget = (CPDFListboxWidget) tpdfPage.addFormWidget(CPDFWidget.WidgetType.Widget_ListBox);
        if (listboxWidget != null && listboxWidget.isValid()) {
            RectF rect = getRectF();
            if (rect== null) {
                // Undo the addFormWidget call when no page rectangle can be computed, so no
                // zero-sized field stays on the page.
                tpdfPage.deleteAnnotation(listboxWidget);
                return false;
            }
            listboxWidget.setRect(rect);
            if (listboxAttr != null) {
                listboxWidget.setFontSize(listboxAttr.getFontSize());
                listboxWidget.setFontColor(listboxAttr.getFontColor());
                // Null or empty font names both fall back to Helvetica; any other name is used as
                // given.
                if (TextUtils.isEmpty(listboxAttr.getFontName())) {
                    listboxWidget.setFontName("Helvetica");
                }else {
                    listboxWidget.setFontName(listboxAttr.getFontName());
                }
                listboxWidget.setFillColor(listboxAttr.getFillColor());
                listboxWidget.setBorderColor(listboxAttr.getBorderColor());
                listboxWidget.setBorderWidth(listboxAttr.getBorderWidth());
            }else{
                listboxWidget.setFontSize(12);
                listboxWidget.setFontColor(Color.BLACK);
                listboxWidget.setFontName("Helvetica");
                listboxWidget.setFillColor(Color.WHITE);
                listboxWidget.setBorderColor(Color.BLACK);
                listboxWidget.setBorderWidth(10);
            }
            // The appearance must be rebuilt after styling, before the view adds the widget, or
            // the old default look would be drawn.
            listboxWidget.updateAp();
            pageView.addAnnotation(listboxWidget, true);
            refreshHQAp();

            return true;
        }
        return false;
    }
}
