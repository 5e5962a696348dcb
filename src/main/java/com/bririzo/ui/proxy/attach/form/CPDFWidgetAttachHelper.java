/*
 * Provides the shared drag-to-create flow for form widgets on one page view. onInit and setPDFPage
 * must supply the reader, page view and page before touches are handled. A press records the start
 * point, and moves past a threshold update the end point and repaint a translucent preview box.
 * Release after such a drag asks the subclass to build its widget. getRectF turns the view-space
 * drag into page coordinates for that widget. The start, end and dragging flag are shared between
 * the touch, drawing and conversion steps.
 */
package com.bririzo.ui.proxy.attach.form;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import androidx.core.content.ContextCompat;

import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.R;
import com.bririzo.ui.attribute.CPDFReaderAttribute;
import com.bririzo.ui.proxy.attach.IAnnotAttachHelper;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

/**
 * Subclasses implement only onCreateWidget; touch handling, preview drawing and coordinate
 * conversion live here.
 */
abstract class CPDFWidgetAttachHelper implements IAnnotAttachHelper {

    protected CPDFReaderAttribute readerAttribute;
    protected CPDFReaderView readerView;
    protected CPDFPageView pageView;
    protected CPDFPage tpdfPage;
    /**
     * Set by qualifying moves and cleared on release or cancel; onDraw draws the preview only
     * while it is true.
     */
    protected boolean isDragging = false;
    protected RectF drawRect = new RectF();
    protected Paint prePaint = new Paint();
    protected RectF displayRect = new RectF();

    /**
     * View coordinates of the press; end holds the last move that passed the drag threshold.
     */
    protected PointF start = new PointF();
    protected PointF end = new PointF();

    /**
     * Builds a fallback preview paint when the reader supplies none. The second setStyle replaces
     * STROKE with FILL, so the preview is a filled box. Alpha 180 is applied after the colour, so
     * it overrides the colour's own alpha. The stroke width of 5 still matters, because onDraw
     * insets by half of it.
     */
    private void onInitPrePaint(){
        this.prePaint.setStyle(Paint.Style.STROKE);
        this.prePaint.setAntiAlias(true);
        this.prePaint.setColor(ContextCompat.getColor(readerView.getContext(), R.color.reader_form_pre_bg));
        this.prePaint.setStrokeWidth(5);
        this.prePaint.setStyle(Paint.Style.FILL);
        this.prePaint.setAlpha(180);
    }

    @Override
    public void onInit(CPDFReaderView reader, CPDFPageView pageView){
        this.readerView = reader;
        this.pageView = pageView;
        this.readerAttribute = this.readerView.getReaderAttribute();
        // Prefers the reader's shared preview paint, which replaces the Paint created at field
        // initialisation.
        prePaint = readerView.getFormPreviewPaint();
        if (prePaint == null) {
            prePaint = new Paint();
            onInitPrePaint();
        }
    }

    @Override
    public void setPDFPage(CPDFPage pdfPage){
        this.tpdfPage = pdfPage;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e){
        // Touches are ignored, and not consumed, until init and setPDFPage have both run.
        if (readerView == null || pageView == null || tpdfPage == null) {
            return false;
        }
        int action = e.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                start.set(e.getX(), e.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = e.getX() - start.x;
                float dy = e.getY() - start.y;
                // Both axes must move more than 10 pixels. For example, a move of 50 across and 5
                // down neither updates end nor starts a drag, which filters out mostly straight
                // swipes and jitter.
                if (Math.abs(dx) > 10 && Math.abs(dy) > 10) {
                    end.set(e.getX(), e.getY());
                    isDragging = true;
                    pageView.invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if(isDragging){
                    isDragging = false;
                    // The widget is created only after a real drag, and its success becomes the
                    // touch result. A plain tap returns false, so the event is not consumed.
                    return onCreateWidget();
                } else {
                    return false;
                }
            case MotionEvent.ACTION_CANCEL:
                isDragging = false;
                return true;
        }
        return true;
    }

    @Override
    public void onDraw(Canvas canvas){
        if(!isDragging){
            return;
        }
        // Order the corners so left is at most right and top is at most bottom, whichever way the
        // user dragged.
        if(start.x < end.x){
            drawRect.left = start.x;
            drawRect.right = end.x;
        } else {
            drawRect.left = end.x;
            drawRect.right = start.x;
        }
        if(start.y < end.y){
            drawRect.top = start.y;
            drawRect.bottom = end.y;
        } else {
            drawRect.top = end.y;
            drawRect.bottom = start.y;
        }
        // Clamp the preview to the page view's bounds so it never draws outside the page.
        if (drawRect.left <= 0) {
            drawRect.left = 0;
        }
        if(drawRect.top <= 0){
            drawRect.top = 0;
        }
        if(drawRect.right >= pageView.getWidth()){
            drawRect.right = pageView.getWidth();
        }
        if(drawRect.bottom >= pageView.getHeight()){
            drawRect.bottom = pageView.getHeight();
        }

        // Inset by half the stroke width so any stroke stays inside the clamped area. With the
        // fallback width of 5, each side moves in by 2.5.
        float halfStroke = prePaint.getStrokeWidth() / 2f;
        displayRect.set(drawRect.left + halfStroke,
                drawRect.top + halfStroke,
                drawRect.right - halfStroke,
                drawRect.bottom - halfStroke
        );
        canvas.drawRect(displayRect, prePaint);
    }

    /**
     * Converts the dragged rectangle, from start to the last move's end and clamped to the page
     * view as onDraw clamps it, to page coordinates. The rectangle is first divided by the zoom:
     * at scale 2, a drag from 100 to 300 becomes 50 to 150. Returns null when the unzoomed page
     * size is empty.
     */
    protected RectF getRectF(){
        RectF rect = new RectF(Math.min(start.x, end.x), Math.min(start.y, end.y), Math.max(start.x, end.x), Math.max(start.y, end.y));
        // RectF.intersect leaves the rectangle unchanged when it does not overlap the view bounds,
        // and clips it to them otherwise.
        rect.intersect(0, 0, pageView.getWidth(), pageView.getHeight());
        TMathUtils.scaleRectF(rect, rect, 1 / pageView.getScaleValue());
        RectF pageNoZoomSize = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (pageNoZoomSize.isEmpty()) {
            return null;
        }
        // The conversion uses the unzoomed page size and the reader's crop mode, which is why the
        // zoom was divided out first.
        rect.set(tpdfPage.convertRectToPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), rect));
        return rect;
    }

    /**
     * Called on release after a drag. Implementations add and style the widget and return true on
     * success, or false when the page refused it or the rectangle was null.
     */
    protected abstract boolean onCreateWidget();

    protected void refreshHQAp(){
        // Runs the forced high-quality appearance refresh only when the page view reports none has
        // happened. Marking it done afterwards makes later calls skip it while that flag stays
        // set.
        if (!pageView.isHaveRefreshHQ()) {
            pageView.setForceUpdateHQAp(true);
            pageView.refreshHqAPTask.run();
            pageView.setHaveRefreshHQ();
        }
    }

}
