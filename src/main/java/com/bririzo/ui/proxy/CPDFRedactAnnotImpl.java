/*
 * Draws a redaction annotation on a reader page using the default proxy's drawing and touch
 * handling, with a red frame and a 10 dp touch margin. Each draw checks the quad rects to decide
 * whether resize nodes appear and whether the annotation can be modified. Focus changes swap its
 * appearance between Normal and Rollover.
 */
package com.bririzo.ui.proxy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFRedactAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;
import com.bririzo.ui.utils.CPDFScreenUtils;

public class CPDFRedactAnnotImpl extends CPDFAnnotDefaultImpl {
    private CPDFRedactAnnotation redactAnnotation;

    @Override
    public void onDraw(Context context, Canvas canvas,float docScale) {
        if (redactAnnotation != null) {
            // A redaction with quad rects gets no resize nodes and cannot be modified; one without
            // them gets both. This is recomputed on every draw, so it overrides the needDrawNode
            // value set in onInit.
            if (redactAnnotation.getQuadRects() != null) {
                needDrawNode = false;
                canModify = false;
            } else {
                needDrawNode = true;
                canModify = true;
            }
        }
        super.onDraw(context, canvas,docScale);
    }

    @Override
    public CPDFAnnotation onGetAnnotation() {
        return redactAnnotation;
    }

    @Override
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage pdfPage, CPDFAnnotation cpdfAnnotation) {
        super.onInit(readerView, pageView, pdfPage, cpdfAnnotation);
        redactAnnotation = (CPDFRedactAnnotation) cpdfAnnotation;
        needDrawNode = false;
        framePaint.setColor(Color.RED);
        TOUCHBOUNDS = CPDFScreenUtils.dp2px(readerView.getContext(), 10);
    }

    @Override
    public void setFocused(boolean focused) {
        // Only Normal and Rollover are swapped, and the page is redrawn only when a swap happens;
        // any other appearance type is left unchanged.
        if (focused && appearanceType == CPDFAnnotation.AppearanceType.Normal) {
            appearanceType = CPDFAnnotation.AppearanceType.Rollover;
            onAnnotAttrChange();
            pageView.invalidate();
        } else if (!focused && appearanceType == CPDFAnnotation.AppearanceType.Rollover) {
            appearanceType = CPDFAnnotation.AppearanceType.Normal;
            onAnnotAttrChange();
            pageView.invalidate();
        }
        super.setFocused(focused);
    }
}
