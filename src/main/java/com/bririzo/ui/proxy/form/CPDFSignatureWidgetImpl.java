/*
 * Draws a small tag image over a signature field that is not yet signed, and routes taps on it.
 * onInit decodes the tag bitmap from resources. onDraw scales area by zoom and draws the bitmap at
 * the field's top-left corner, sized to half the field's width at the bitmap's aspect ratio, with
 * each side capped at a fifth of the bitmap's size. Edit-mode taps pass to the base handler after
 * checks. Fill-mode taps call onSignatureWidgetFocused, which does nothing, and are consumed.
 * release recycles the bitmap.
 */
package com.bririzo.ui.proxy.form;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.form.CPDFSignatureWidget;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.R;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;

public class CPDFSignatureWidgetImpl extends CPDFWidgetDefaultImpl {

    private CPDFSignatureWidget signatureWidget;
    /**
     * This proxy owns the bitmap: it is decoded in onInit, then recycled and cleared in release.
     * After release, onDraw skips the tag.
     */
    private Bitmap bitmap;


    @Override
    public CPDFSignatureWidget onGetAnnotation() {
        return signatureWidget;
    }

    @Override
    public void onDraw(Context context, Canvas canvas, float zoom) {
        super.onDraw(context, canvas, zoom);
        if (bitmap != null && !bitmap.isRecycled()) {
            // The tag is only drawn while the field is still unsigned
            if(!signatureWidget.isSigned()){
                RectF drawRect = new RectF();
                TMathUtils.scaleRectF(area, drawRect, zoom);
                // Example with a 200x100 bitmap: a field drawn 400 wide gives 200x100, which is
                // capped to 40x20. A field 60 wide gives 30x15, which is under both caps.
                // drawHeight keeps the bitmap's ratio, so both caps trip at the same width and the
                // aspect ratio holds.
                float drawWidth = drawRect.width() / 2;
                float bitmapW = bitmap.getWidth();
                float bitmapH = bitmap.getHeight();
                float drawHeight = drawWidth * (bitmapH / bitmapW);
                float finalWidth;
                float finalHeight;
                float left, top, right, bottom;
                RectF formRect = new RectF();
                left = drawRect.left;
                top = drawRect.top;
                if(drawWidth > bitmapW / 5){
                    finalWidth = bitmapW / 5;
                }else{
                    finalWidth = drawWidth;
                }
                if(drawHeight > bitmapH / 5){
                    finalHeight = bitmapH / 5;
                }else{
                    finalHeight = drawHeight;
                }
                right = left + finalWidth;
                bottom = top + finalHeight;
                formRect.set(left, top, right, bottom);
                // The source rect covers the whole bitmap, which is scaled into formRect. A null
                // paint uses default drawing.
                canvas.drawBitmap(bitmap, new Rect(0, 0, (int) bitmapW, (int) bitmapH), formRect, null);
            }
        }
    }

    @Override
    public void onInit(ReaderView view, PageView pageView, CPDFPage page, CPDFAnnotation annotation) {
        super.onInit(view, pageView, page, annotation);
        signatureWidget = ((CPDFSignatureWidget) annotation);
        bitmap = BitmapFactory.decodeResource(view.getResources(), R.drawable.formsign_tag_2x);
    }

    /**
     * Left empty, so a fill-mode tap on a signature field only consumes the tap.
     */
    public void onSignatureWidgetFocused(CPDFSignatureWidget annotation) {

    }

    @Override
    public boolean onSingleTapUp(float tapX, float tapY) {
        if (area != null && area.contains(tapX, tapY)) {
            CPDFReaderView.CheckFocusType checkFocusType = checkFocusType();
            if(checkFocusType == CPDFReaderView.CheckFocusType.FORM_EDIT) {
                if (signatureWidget == null || readerView == null || !(readerView instanceof CPDFReaderView) || !canEditWidget()) {
                    return false;
                }
                return super.onSingleTapUp(tapX, tapY);
            } else if(checkFocusType == CPDFReaderView.CheckFocusType.FORM_FILL) {
                onSignatureWidgetFocused(signatureWidget);
                return true;
            }
        }
        return false;
    }

    /**
     * Flags the widget dirty and redraws the page view if one is attached.
     */
    public void refresh() {
        isDirty = true;
        if (pageView != null) {
            pageView.invalidate();
        }
    }

    /**
     * The base release runs first; the bitmap is then recycled and nulled. The null and isRecycled
     * checks make a second call do nothing.
     */
    @Override
    public void release() {
        super.release();
        if(bitmap != null && !bitmap.isRecycled()){
            bitmap.recycle();
            bitmap = null;
        }
    }
}
