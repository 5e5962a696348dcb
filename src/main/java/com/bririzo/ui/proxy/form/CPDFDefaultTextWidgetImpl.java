/*
 * Paints a translucent fill over a text form field and routes taps on it. onDraw scales the
 * field's area by zoom into drawRect and fills it with the paint built in onInit, so onInit must
 * run before any drawing. A tap inside the area goes to the base handler when the reader is adding
 * annotations of this same annotation and widget type. Otherwise it asks a CPDFPageView to open an
 * input box for this widget.
 */
package com.bririzo.ui.proxy.form;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.form.CPDFTextWidget;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;

public class CPDFDefaultTextWidgetImpl extends CPDFWidgetDefaultImpl {

    private CPDFTextWidget textWidget;

    private Paint paint;

    /**
     * Reused on every draw to hold area scaled by zoom, so no new RectF is made per frame.
     */
    private RectF drawRect = new RectF();

    @Override
    public CPDFTextWidget onGetAnnotation() {
        return textWidget;
    }

    @Override
    public void onDraw(Context context, Canvas canvas, float zoom) {
        super.onDraw(context, canvas, zoom);
        TMathUtils.scaleRectF(area, drawRect, zoom);
        canvas.drawRect(drawRect, paint);
    }

    @Override
    public void onInit(ReaderView view, PageView pageView, CPDFPage page, CPDFAnnotation annotation) {
        super.onInit(view, pageView, page, annotation);
        textWidget = ((CPDFTextWidget) annotation);
        paint = new Paint();
        // ARGB colour with a low alpha of 0x1E (30 of 255), so the page content stays visible
        // under the fill.
        paint.setColor(0x1E0071EE);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public boolean onSingleTapUp(float tapX, float tapY) {
        if (area != null && area.contains(tapX, tapY)) {
            if(!checkFocusable()) {
                return false;
            }
            if (textWidget != null && readerView != null && readerView instanceof CPDFReaderView) {
                CPDFReaderView cpdfReaderView = (CPDFReaderView) readerView;
                // In add-annotation mode, with this field's annotation type and widget type
                // selected, the tap goes to base handling instead of opening the input box.
                if(cpdfReaderView.getTouchMode() == CPDFReaderView.TouchMode.ADD_ANNOT &&
                        cpdfReaderView.getCurrentFocusedType() == textWidget.getType() &&
                        cpdfReaderView.getCurrentFocusedFormType() == textWidget.getWidgetType()) {
                    return super.onSingleTapUp(tapX, tapY);
                }
            }
            // Any other inside tap opens the input box and consumes the tap. This includes the
            // case where readerView is not a CPDFReaderView.
            onTextWidgetFocused();
            return true;
        }
        return false;
    }

    /**
     * Does nothing unless the page view is a CPDFPageView. The input box is created around this
     * proxy.
     */
    public void onTextWidgetFocused() {
        if(pageView != null && pageView instanceof CPDFPageView){
            ((CPDFPageView) pageView).createInputBox(this);
        }
    }
}
