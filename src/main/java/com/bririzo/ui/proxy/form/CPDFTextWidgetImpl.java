/*
 * Draws a PDF text form field on a page view and lets the user move or resize it and start filling
 * it in. onInit builds the paints, and onAnnotAttrChange copies the field's rect, colours, font
 * and rotation into fields. onDraw reads those fields to paint the dashed focus frame with corner
 * handles, then the border, background and laid-out text. onDraw also computes the handle rects
 * that onTouchEvent hit-tests, so dragging relies on an earlier focused draw. After a drag,
 * updateAnnotAttr writes `area` back to the field on a worker, regenerates its appearance and then
 * runs onAnnotAttrChange again.
 */
package com.bririzo.ui.proxy.form;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.TextPaint;
import android.view.MotionEvent;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFTextAlignment;
import com.bririzo.core.annotation.CPDFTextAttribute;
import com.bririzo.core.annotation.form.CPDFTextWidget;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.proxy.CPDFAnnotationDragHelper;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;
import com.bririzo.ui.utils.CPDFScreenUtils;
import com.bririzo.ui.utils.CPDFTextUtils;
import com.bririzo.ui.utils.CPDFWorker;

import java.util.regex.Pattern;

public class CPDFTextWidgetImpl extends CPDFWidgetDefaultImpl {
    private Paint linePaint;
    private float lineWidth;
    private Paint bgPaint;
    private TextPaint textPaint;
    private CPDFTextWidget textWidget;
    private RectF drawRect = new RectF();
    private CPDFTextAlignment textAlignment;
    private String fontName;
    private float fontSize;
    private boolean multiLine;
    private int fontColor;
    private String text;
    private Paint framePaint;
    /**
     * One colour is shared by the dashed frame and the filled corner handles.
     */
    private int frameColor = Color.parseColor("#48B7F7");
    private RectF focusedAnnotationDrawArea = new RectF();
    private RectF focusedDrawRect = new RectF();
    /**
     * These corner rects are set in onDraw and hit-tested in onTouchEvent, so they always reflect
     * the last focused draw.
     */
    private RectF left_top_node = new RectF();
    private RectF right_top_node = new RectF();
    private RectF left_bottom_node = new RectF();
    private RectF right_bottom_node = new RectF();
    /**
     * RADIUS, TOUCHBOUNDS and frameLineWidth are pixel sizes converted from dp in onInit; they are
     * never scaled by zoom.
     */
    private float RADIUS;
    private float TOUCHBOUNDS;
    private float frameLineWidth;
    private Paint nodePaint;
    /**
     * Raw screen position of the previous touch event, kept so each move applies only the delta
     * since the last event.
     */
    private float oldRawX;
    private float oldRawY;
    private CPDFAnnotationDragHelper.DragMode dragMode = CPDFAnnotationDragHelper.DragMode.TAP_RECT;
    /**
     * Written by onAnnotAttrChange and read by onDraw; the switch there treats 90, 180 and 270
     * specially and anything else as 0.
     */
    private volatile int drawRotation = 0;
    /**
     * Holds the height of the last text layout built in onDraw; it keeps the initial 15 until the
     * first layout succeeds.
     */
    private int staticLayoutHeight =15;
    @Override
    public CPDFTextWidget onGetAnnotation() {
        return textWidget;
    }

    /**
     * This must run before onAnnotAttrChange or onDraw, because both use the paints created here.
     */
    @Override
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage page, CPDFAnnotation annotation) {
        super.onInit(readerView, pageView, page, annotation);
        textWidget = (CPDFTextWidget) annotation;

        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);

        bgPaint = new Paint();
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setAntiAlias(true);

        textPaint = new TextPaint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        // Converting from dp keeps the frame, touch margin and handle radius the same physical
        // size on every screen density.
        frameLineWidth = CPDFScreenUtils.dp2px(readerView.getContext(),1);
        TOUCHBOUNDS = CPDFScreenUtils.dp2px(readerView.getContext(),20);
        RADIUS = CPDFScreenUtils.dp2px(readerView.getContext(),4);

        framePaint = new Paint();
        framePaint.setAntiAlias(true);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(frameColor);
        framePaint.setStrokeWidth(frameLineWidth);
        // The frame is dashed as 10 px drawn and 8 px skipped, starting at phase 0.
        framePaint.setPathEffect(new DashPathEffect(new float[]{10, 8}, 0));

        nodePaint = new Paint();
        nodePaint.setAntiAlias(true);
        nodePaint.setColor(frameColor);
        nodePaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void onAnnotAttrChange() {
        // If the page has no unzoomed size yet, this returns early and `area` and every paint keep
        // their previous values.
        if (readerView != null && pageView != null) {
            RectF pageNoZoomSize = readerView.getPageNoZoomSize(pageView.getPageNum());
            if(pageNoZoomSize.isEmpty()){
                return;
            }
            // `area` holds the field rect converted from PDF page space into unzoomed view
            // coordinates; onDraw scales it by zoom.
            this.area.set(
                    pdfPage.convertRectFromPage(readerView.isCropMode(),pageNoZoomSize.width(),
                            pageNoZoomSize.height(),
                            textWidget.getRect())
            );
            int lineColor = textWidget.getBorderColor();
            if (lineColor != Color.TRANSPARENT) {
                linePaint.setColor(lineColor);
            } else {
                // For a transparent border, only the alpha is cleared, so the old RGB stays; a
                // later non-transparent setColor restores full ARGB.
                linePaint.setAlpha(0);
            }
            lineWidth = textWidget.getBorderWidth();
            linePaint.setStrokeWidth(lineWidth);

            int bgColor = textWidget.getFillColor();
            bgPaint.setAlpha(255);
            bgPaint.setColor(bgColor);
            int pageRotation = pdfPage.getRotation();
            // Without an appearance stream, annotRotation equals the page rotation, so the result
            // is 0.
            int annotRotation = textWidget.hasAp() ? textWidget.getApRotation() : pageRotation;
            // Adding 360 keeps the difference non-negative, e.g. page 90 and appearance 270 gives
            // 450 - 270 = 180, and page 270 with appearance 90 also gives 180.
            pageRotation = (pageRotation < annotRotation ? pageRotation+ 360 : pageRotation)- annotRotation;
            drawRotation = pageRotation %= 360;
            textAlignment = textWidget.getTextAlignment();
            fontName = textWidget.getFontName();
            fontSize = textWidget.getFontSize();
            multiLine = textWidget.isMultiLine();
            fontColor = textWidget.getFontColor();
            text = textWidget.getText();
            Typeface typeface = CPDFTextAttribute.FontNameHelper.getTypeface(readerView.getContext(), fontName);
            // An unresolved font name falls back to the default typeface rather than leaving a
            // null typeface on the paint.
            if (typeface == null) {
                typeface = Typeface.DEFAULT;
            }
            textPaint.setColor(fontColor);
            textPaint.setTypeface(typeface);
            // The text size is in unzoomed units because onDraw scales the whole canvas by zoom
            // before laying out text.
            textPaint.setTextSize(fontSize);

        }
    }

    @Override
    public void onDraw(Context context, Canvas canvas, float zoom) {
        // Read-only fields are drawn entirely by the superclass.
        if(pageView != null && textWidget.isReadOnly()){
            super.onDraw(context, canvas, zoom);
            return;
        }
        // drawRect is first in zoomed screen pixels, so the frame and handles below are not scaled
        // again.
        TMathUtils.scaleRectF(area, drawRect, zoom);

        if (isFocused()) {
            focusedDrawRect.set(drawRect);
            // The hit area grows by TOUCHBOUNDS on every side so the outward corner handles can
            // still be grabbed.
            focusedAnnotationDrawArea.set(focusedDrawRect.left - TOUCHBOUNDS, focusedDrawRect.top - TOUCHBOUNDS,
                    focusedDrawRect.right + TOUCHBOUNDS, focusedDrawRect.bottom + TOUCHBOUNDS);
            //左上角的点
            left_top_node.set(focusedDrawRect.left - TOUCHBOUNDS, focusedDrawRect.top - TOUCHBOUNDS,
                    focusedDrawRect.left, focusedDrawRect.top);
            //右上角的点
            right_top_node.set(focusedDrawRect.right, focusedDrawRect.top - TOUCHBOUNDS,
                    focusedDrawRect.right + TOUCHBOUNDS, focusedDrawRect.top);
            //左下角的点
            left_bottom_node.set(focusedDrawRect.left - TOUCHBOUNDS, focusedDrawRect.bottom,
                    focusedDrawRect.left, focusedDrawRect.bottom + TOUCHBOUNDS);
            //右下角的点
            right_bottom_node.set(focusedDrawRect.right, focusedDrawRect.bottom,
                    focusedDrawRect.right + TOUCHBOUNDS, focusedDrawRect.bottom + TOUCHBOUNDS);
            //需要更新一下绘制区域
            focusedDrawRect.set(left_top_node.centerX(), left_top_node.centerY(), right_bottom_node.centerX(), right_bottom_node.centerY());

            // The frame passes through the handle centres, e.g. a left edge at 100 with
            // TOUCHBOUNDS 20 gives a handle from 80 to 100 and a frame line at 90.
            canvas.drawRect(focusedDrawRect, framePaint);
            canvas.drawCircle(left_top_node.centerX(), left_top_node.centerY(), RADIUS, nodePaint);
            canvas.drawCircle(right_top_node.centerX(), right_top_node.centerY(), RADIUS, nodePaint);
            canvas.drawCircle(left_bottom_node.centerX(), left_bottom_node.centerY(), RADIUS, nodePaint);
            canvas.drawCircle(right_bottom_node.centerX(), right_bottom_node.centerY(), RADIUS, nodePaint);
        }

        // This save is matched by the restore on both exit paths, undoing the scale, clip,
        // translate and rotate below.
        canvas.save();
        canvas.scale(zoom, zoom);
        //更新绘制的区域，去掉translate
        TMathUtils.scaleRectF(area, drawRect,1f);
        // The cast assumes readerView is a CPDFReaderView, and the fill is drawn only while form
        // highlighting is on.
        if (readerView != null && ((CPDFReaderView) readerView).isFormFieldHighlight()) {
            canvas.drawRect(drawRect, bgPaint);
        }

        if (linePaint.getStrokeWidth() > 0) {
            canvas.drawRect(drawRect, linePaint);
        }
        onDrawBg(canvas,1f);
        Layout.Alignment alignment;
        // Right maps to ALIGN_OPPOSITE and centre to ALIGN_CENTER; every other alignment falls to
        // ALIGN_NORMAL.
        switch (textAlignment) {
            case ALIGNMENT_RIGHT: {
                alignment = Layout.Alignment.ALIGN_OPPOSITE;
                break;
            }
            case ALIGNMENT_CENTER: {
                alignment = Layout.Alignment.ALIGN_CENTER;
                break;
            }
            default: {
                alignment = Layout.Alignment.ALIGN_NORMAL;
            }
        }
        // Splitting on each line-break form lets the widest single line be measured.
        String[] textLine = Pattern.compile("(\r\n|\r|\n|\n\r)").split(text);
        int textLayoutWidth = (int) drawRect.width();
        float max = 0f;
        for (String sText : textLine) {
            float measureTextLen = textPaint.measureText(sText);
            if (measureTextLen > max) {
                max = measureTextLen;
            }
        }
        // A line wider than the box makes the layout width unbounded, so it never wraps and is
        // left-aligned and clipped; e.g. a 150 px line in a 100 px box.
        if (max > drawRect.width()) {
            textLayoutWidth = Integer.MAX_VALUE;
            alignment = Layout.Alignment.ALIGN_NORMAL;
        }
        // Multi-line fields always wrap to the box width, overriding the unbounded width chosen
        // above.
        if (multiLine) {
            textLayoutWidth = (int) drawRect.width();
        }

        Layout staticLayout = CPDFTextUtils.getStaticLayout(text, textPaint, textLayoutWidth, alignment, 1.0f, 0, true);
        // Restoring before returning keeps save and restore balanced when no layout could be
        // built.
        if(staticLayout == null){
            canvas.restore();
            return;
        }
        staticLayoutHeight = staticLayout.getHeight();

        // From API 26 the Region.Op overloads of clipRect are deprecated, so the plain overload is
        // used there; both keep only the intersection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            canvas.clipRect(drawRect);
        else
            canvas.clipRect(drawRect, Region.Op.INTERSECT);
        // The translation picks the box corner that becomes the layout's top-left after rotation;
        // text taller than the box starts at that corner, and shorter single-line text is centred
        // across the box.
        switch (drawRotation) {
            case 90: {
                if (staticLayoutHeight > drawRect.height()) {
                    canvas.translate(drawRect.right, drawRect.top);
                } else {
                    // Rotating by 90 sends the layout's y axis leftward, so the origin is on the
                    // right; e.g. centerX 50 and height 20 gives 60 (the division is integer).
                    float translateX = multiLine ? drawRect.right : drawRect.centerX() + staticLayoutHeight / 2;
                    float translateY = drawRect.top;
                    canvas.translate(translateX, translateY);
                }
                break;
            }
            case 180: {
                float translateX; float translateY;
                if (staticLayoutHeight > drawRect.height()) {
                    translateX = drawRect.right;
                    translateY = drawRect.bottom;
                } else {
                     translateX = drawRect.right ;
                     // At 180 both axes flip, so the origin is bottom-right and single-line text
                     // is centred from below.
                     translateY = multiLine ? drawRect.bottom : drawRect.centerY() + staticLayoutHeight / 2;
                }
               canvas.translate(translateX, translateY);
                break;
            }
            case 270: {
                if (staticLayoutHeight > drawRect.height()) {
                    canvas.translate(drawRect.left, drawRect.bottom);
                } else {
                    // Rotating by 270 sends the layout's y axis rightward, so the origin is on the
                    // left and half the height is subtracted from centerX.
                    float translateX = multiLine ? drawRect.left : drawRect.centerX() - staticLayoutHeight / 2;
                    float translateY = drawRect.bottom;
                    canvas.translate(translateX, translateY);
                }
                break;
            }
            default: {
                float translateX; float translateY;
                if (staticLayoutHeight > drawRect.height()) {
                     translateX = drawRect.left;
                     translateY = drawRect.top;
                } else {
                    translateX = drawRect.left;
                    // With no rotation, e.g. top 10, bottom 50 and layout height 20, single-line
                    // text starts at 30 - 10 = 20 and fills 20 to 40.
                    translateY = multiLine ? drawRect.top :  drawRect.centerY() - staticLayoutHeight / 2;
                }
                canvas.translate(translateX, translateY);
            }
        }
        // The rotation is applied after translating, so it pivots about the chosen origin rather
        // than the page origin.
        canvas.rotate(drawRotation);
        staticLayout.draw(canvas);
        canvas.restore();
    }


    @Override
    public boolean onSingleTapUp(float x, float y) {
        if(pageView == null){
            return false;
        }
        // Taps are tested against the unzoomed `area`; taps outside it, or on read-only fields,
        // return false so other handlers can take them.
        if (area != null && area.contains(x, y) && !textWidget.isReadOnly()) {
            CPDFReaderView.CheckFocusType checkFocusType = checkFocusType();
            if (checkFocusType == CPDFReaderView.CheckFocusType.FORM_EDIT) {
                if (textWidget != null && readerView != null && (readerView instanceof CPDFReaderView) && canEditWidget()) {
                    return onSingleTapUpForEditMode(x, y);
                }
            } else if (checkFocusType == CPDFReaderView.CheckFocusType.FORM_FILL) {
                // In fill mode, a tap opens the input box and consumes the event.
                onTextWidgetFocused();
                return true;
            }
        }
        return false;
    }

    public void onTextWidgetFocused() {
        // An input box is created only when the page view is a CPDFPageView; otherwise nothing
        // happens.
        if (pageView != null && pageView instanceof CPDFPageView) {
            ((CPDFPageView)pageView).createInputBox(this);
        }
    }

    private boolean onSingleTapUpForEditMode(float x, float y) {
        if (area != null && area.contains(x, y)) {
            // When the field cannot take focus, the tap is left unconsumed and the focus state is
            // unchanged.
            if(!checkFocusable()){
                return false;
            }
            setFocused(true);
            showContextMenu(readerView, pageView, area);
        } else {
            setFocused(false);
        }
        // The result is the focus state after the tap, which is true once the field has been
        // focused and its menu shown.
        return isFocused();
    }
    public int getstaticLayoutHeight() {
        return this.staticLayoutHeight;
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (pageView != null && textWidget.isReadOnly()) {
            return super.onTouchEvent(event);
        }

        // Raw pixel deltas are divided by this scale to get unzoomed units, e.g. a 30 px drag at
        // scale 2 moves `area` by 15.
        float scale = pageView==null ? 1f : pageView.getScaleValue();
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                // Only a press inside the expanded focus area starts a drag; a press elsewhere
                // breaks out and returns false.
                if (focusedAnnotationDrawArea != null && focusedAnnotationDrawArea.contains(event.getX(), event.getY())) {
                    // The drag mode comes from which corner handle, if any, contains the press.
                    this.dragMode = CPDFAnnotationDragHelper.touchOnNode(event.getX(), event.getY(), left_top_node,  right_top_node, left_bottom_node, right_bottom_node);
                    this.oldRawX = event.getRawX();
                    this.oldRawY = event.getRawY();
                    dismissContextMenu(readerView);
                    if (readerView != null) {
                        // A pending write-back is cancelled so it cannot save an older rect while
                        // the new drag runs.
                        readerView.cancelJob(updateAnnotAttrTask);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float offset_x = (event.getRawX() - this.oldRawX) / scale;
                float offset_y = (event.getRawY() - this.oldRawY) / scale;
                if(textWidget != null) {
                    // `area` is changed in place here, and only redrawn until ACTION_UP writes it
                    // back to the field.
                    CPDFAnnotationDragHelper.translateAnnotation(textWidget, area, dragMode, offset_x, offset_y, scale, pageView.getWidth(), pageView.getHeight());
                }
                this.oldRawX = event.getRawX();
                this.oldRawY = event.getRawY();
                if (pageView != null) {
                    pageView.invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                // The write-back runs on a worker, while the menu is shown again at once at the
                // new position.
                updateAnnotAttr();

                showContextMenu(readerView,pageView,area);
                return true;
            default:
                return true;
        }
        return false;
    }


    /**
     * This holds the most recently queued write-back so that a newer one or a new drag can cancel
     * it.
     */
    private CPDFWorker.Job<Boolean> updateAnnotAttrTask;

    @Override
    protected void updateAnnotAttr() {
        if(readerView!=null) {
            // Cancelling first means only the latest rect is written.
            readerView.cancelJob(updateAnnotAttrTask);
            updateAnnotAttrTask = new CPDFWorker.Job<Boolean>() {
                @Override
                public Boolean doInBackground() {
                    if(readerView == null || pageView == null || pdfPage== null || area==null || area.isEmpty() || textWidget==null) {
                        return false;
                    }
                    RectF pageNoZoomSize = readerView.getPageNoZoomSize(pageView.getPageNum());
                    if(pageNoZoomSize.isEmpty()){
                        return false;
                    }
                    // This converts back into PDF page space, the reverse of the conversion in
                    // onAnnotAttrChange.
                    RectF rectF = pdfPage.convertRectToPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(),
                            area);
                    // The rect is set before the appearance is rebuilt; if setRect fails, updateAp
                    // is skipped by short-circuit evaluation.
                    boolean result = textWidget.setRect(rectF);
                    //更新组件AP
                    result = result && textWidget.updateAp();
                    return result;
                }

                @Override
                public void onPostExecute(Boolean result) {
                    // A false result leaves the drawing attributes unchanged.
                    if (result) {
                        // Re-reads rect, rotation and text attributes on the UI thread, since the
                        // new appearance can change them.
                        onAnnotAttrChange();
                    }
                }
            };
            readerView.equeueJob(updateAnnotAttrTask);
        }
    }
}
