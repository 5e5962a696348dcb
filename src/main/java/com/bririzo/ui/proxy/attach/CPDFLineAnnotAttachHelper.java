/*
 * Lets the user drag out a line annotation on a page, shows a preview while dragging, and adds the
 * finished line to the PDF page. onInit stores the reader and page views and sets the paint
 * styles, and setPDFPage must supply the page before any touch is handled. A touch down records
 * the start point and reads color, alpha, dash and width from the line attributes. Moves past a
 * small threshold set the clamped end point and trigger onDraw, which rotates the canvas so the
 * line runs along +x from the start, then draws the shaft and both end styles. On release the
 * points are scaled back to unzoomed page space, converted to page coordinates and written into a
 * new line annotation.
 */
package com.bririzo.ui.proxy.attach;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFBorderStyle;
import com.bririzo.core.annotation.CPDFLineAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.attribute.CPDFLineAttr;
import com.bririzo.ui.attribute.CPDFReaderAttribute;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

/**
 * Helper class for drawing line annotation.
 */
public class CPDFLineAnnotAttachHelper extends CPDFBaseAnnotAttachHelper implements IAnnotAttachHelper {

    /**
     * Static, so changing it affects every instance. When true, the touch handler updates, shows
     * and dismisses the magnifier during a drag.
     */
    public static boolean enableShowMagnifier = true;

    /**
     * Strokes the line shaft. Its width and dash effect are set again on each touch down.
     */
    private Paint linePaint;

    /**
     * Strokes the outline of each end style, using the border color and the same width as the
     * shaft.
     */
    private Paint arrowPaint;

    /**
     * Fills the inside of closed end styles. When the fill color is 0 it gets zero alpha, so only
     * the outlines show.
     */
    private Paint endingFillPaint;

    private CPDFReaderAttribute readerAttribute;

    private CPDFReaderView readerView;

    private CPDFPageView pageView;

    /**
     * Read once in onInit. borderStyle keeps the style taken at the last touch down, so the
     * committed annotation uses the same style as the preview.
     */
    private CPDFLineAttr lineAttr;
    private CPDFBorderStyle borderStyle;

    /**
     * Touch-down point in view coordinates. The end field holds the clamped drag point.
     */
    private PointF start = new PointF();

    private PointF end = new PointF();

    private CPDFPage tpdfPage;

    /**
     * Set only after a move beyond the threshold. While it is false, onDraw draws nothing and
     * ACTION_UP commits nothing.
     */
    private boolean isDragging = false;

    /**
     * Shared by onDraw and every end style method. Each one resets it first, which is why the
     * shaft is drawn before the endings reuse it.
     */
    private Path path = new Path();

    /**
     * Border width in unscaled page units. drawLineWidth is this width times the page view scale,
     * in screen pixels, and it sizes every end style.
     */
    private float lineWidth = 5.0f;

    private float drawLineWidth;

    /**
     * Reused on each frame to rotate the canvas about the start point.
     */
    private Matrix matrix = new Matrix();
    /**
     * Distances by which the shaft is trimmed at each end. checkDrawOffset recomputes them on
     * every draw.
     */
    float lineOffset_head = 0, lineOffset_tail = 0;
    /**
     * Size multiplier for the end styles. Most endings span ArrowTimes line widths, e.g. 5 * 3 px
     * = 15 px.
     */
    private final int ArrowTimes = 5;
    /**
     * This is the full opening angle between the two arms. The drawing code halves it, so each arm
     * sits 40 degrees off the line axis.
     */
    private final int ArrowDegree = 80;//箭头角度

    float M_PI = 3.1415927f;


    /**
     *
     * Computes how far the line is shortened at the given end,
     * so that it does not poke through a closed arrow.
     */
    private void checkDrawOffset(CPDFLineAnnotation.LineType lineType, boolean isHead)
    {
        float offset = 0;
        // Worked example with drawLineWidth 3: 5 * 3 * cos(40°) + 1.5 ≈ 11.49 + 1.5 ≈ 12.99. That
        // makes the shaft stop at the back edge of the filled arrow. Every other type leaves the
        // offset at 0, so a previous value never carries over.
        if(lineType == CPDFLineAnnotation.LineType.LINETYPE_CLOSEDARROW)
        {
            //箭头终点相对中点需要偏移的距离
            //偏移量为横向偏移距离 + 线宽 /2
            offset = (ArrowTimes * drawLineWidth * ((float)Math.cos(ArrowDegree * M_PI / 2 / 180)) + drawLineWidth / 2);
        }
        // In onDraw's rotated frame, the head offset is added at start.x and the tail offset is
        // subtracted at start.x + lineLength.
        if(isHead)
        {
            lineOffset_head = offset;
        }
        else
        {
            lineOffset_tail = offset;
        }
    }

    /**
     *
     * draw square
     */
    private void drawEndStyle_Square(Canvas canvas, boolean isHead, float x, float y)
    {
        // Draws a square of side ArrowTimes line widths centred on the end point, outlined and
        // then filled; width 3 gives a 15 px square. The fill is drawn second, so it paints over
        // the inner half of the outline stroke.
        float arrwidth = ArrowTimes * drawLineWidth;
        canvas.drawRect(x - arrwidth / 2, y - arrwidth / 2, x + arrwidth / 2, y + arrwidth / 2, arrowPaint);
        canvas.drawRect(x - arrwidth / 2, y - arrwidth / 2, x + arrwidth / 2, y + arrwidth / 2, endingFillPaint);
    }

    private void drawEndStyle_Circle(Canvas canvas, boolean isHead, float x, float y)
    {
        // The radius is 1.5 line widths, smaller than the other endings; with width 3 it is 4.5
        // px.
        float arrwidth = 1.5f * drawLineWidth;

        canvas.drawCircle(x, y, arrwidth, arrowPaint);
        canvas.drawCircle(x, y, arrwidth, endingFillPaint);
    }

    private void drawEndStyle_Butt(Canvas canvas, boolean isHead, float x, float y)
    {
        // Draws a single stroke of length ArrowTimes line widths, centred on the end point. The
        // canvas rotation makes it perpendicular to the line, and it has no fill.
        float arrwidth = ArrowTimes * drawLineWidth;

        //setup path points
        path.reset();
        path.moveTo(x, y + arrwidth / 2);
        path.lineTo(x, y - arrwidth / 2);

        canvas.drawPath(path, arrowPaint);
    }

    private void drawEndStyle_Diamond(Canvas canvas, boolean isHead, float x, float y)
    {
        float arrwidth = ArrowTimes * drawLineWidth;
        // Halving 90 gives 45 degrees, so sin and cos are both about 0.707. The four vertices
        // therefore lie about 0.707 * arrwidth from the centre, along and across the line.
        int arrangle = 90;
        //setup arrow arrangle
        float yoffset = ((float)Math.sin(arrangle * M_PI / 2 / 180));
        float xoffset = ((float)Math.cos(arrangle * M_PI / 2 / 180));

        //setup path points
        path.reset();
        path.moveTo(x - arrwidth * xoffset, y);
        path.lineTo(x, y + arrwidth * yoffset);
        path.lineTo(x + arrwidth * xoffset, y);
        path.lineTo(x, y - arrwidth * yoffset);
        path.close();

        canvas.drawPath(path, arrowPaint);
        canvas.drawPath(path, endingFillPaint);

    }

    /**
     *
     * draw open arrow at either end of the line
     */
    private void drawEndStyle_OpenArrow(Canvas canvas, boolean isHead, float x, float y)
    {
        float arrwidth = ArrowTimes * drawLineWidth;
        // Both arms end ArrowTimes line widths from the tip, at 40 degrees off the line axis. With
        // width 3 they end about 11.5 px along the line and 9.6 px across it.
        int arrangle = ArrowDegree;
        //setup arrow arrangle
        float yoffset = ((float)Math.sin(arrangle * M_PI / 2 / 180));
        float xoffset = ((float)Math.cos(arrangle * M_PI / 2 / 180));

        //setup path points
        path.reset();
        // In the rotated frame the line runs toward +x from the head. Head arms therefore extend
        // to +x and tail arms to -x, so the tip sits at the end point and points outward.
        if(isHead)
        {
            //按逆时针方向画线;
            path.moveTo(x + xoffset * arrwidth , y + yoffset * arrwidth);
            path.lineTo(x, y);
            path.lineTo(x + xoffset * arrwidth , y - yoffset * arrwidth);

        }
        else
        {
            path.moveTo(x - xoffset * arrwidth , y + yoffset * arrwidth);
            path.lineTo(x, y);
            path.lineTo(x - xoffset * arrwidth , y - yoffset * arrwidth);

        }

        canvas.drawPath(path, arrowPaint);
    }

    private void drawEndStyle_ClosedArrow(Canvas canvas, boolean isHead, float x, float y)
    {
        float arrwidth = ArrowTimes * drawLineWidth;
        int arrangle = ArrowDegree;
        //setup arrow arrangle
        float yoffset = ((float)Math.sin(arrangle * M_PI / 2 / 180));
        float xoffset = ((float)Math.cos(arrangle * M_PI / 2 / 180));

        //setup path points
        path.reset();
        // Uses the same points as the open arrow. close() adds the base edge so the triangle can
        // be filled, and checkDrawOffset trims the shaft to end at this base.
        if(isHead)
        {
            //按逆时针方向画线;
            path.moveTo(x + xoffset * arrwidth , y + yoffset * arrwidth);
            path.lineTo(x, y);
            path.lineTo(x + xoffset * arrwidth , y - yoffset * arrwidth);

        }
        else
        {
            path.moveTo(x - xoffset * arrwidth , y + yoffset * arrwidth);
            path.lineTo(x, y);
            path.lineTo(x - xoffset * arrwidth , y - yoffset * arrwidth);

        }
        path.close();
        canvas.drawPath(path, arrowPaint);
        canvas.drawPath(path, endingFillPaint);
    }

    private void drawEndStyle_ROpenArrow(Canvas canvas, boolean isHead, float x, float y)
    {
        float arrwidth = ArrowTimes * drawLineWidth;
        int arrangle = ArrowDegree;
        //setup arrow arrangle
        float yoffset = ((float)Math.sin(arrangle * M_PI / 2 / 180));
        float xoffset = ((float)Math.cos(arrangle * M_PI / 2 / 180));

        //setup path points
        path.reset();
        // Arm directions are mirrored compared with the open arrow. The arms extend outward past
        // the end point, and the tip points back along the line.
        if(isHead)
        {
            //按逆时针方向画线;
            path.moveTo(x - xoffset * arrwidth,y + yoffset * arrwidth);
            path.lineTo(x, y);
            path.lineTo(x - xoffset * arrwidth , y - yoffset * arrwidth);

        }
        else
        {
            path.moveTo(x + xoffset * arrwidth , y + yoffset * arrwidth);
            path.lineTo(x, y);
            path.lineTo(x + xoffset * arrwidth , y - yoffset * arrwidth);

        }

        canvas.drawPath(path, arrowPaint);
    }

    private void drawEndStyle_RClosedArrow(Canvas canvas, boolean isHead, float x, float y)
    {
        float arrwidth = ArrowTimes * drawLineWidth;
        int arrangle = ArrowDegree;
        //setup arrow arrangle
        float yoffset = ((float)Math.sin(arrangle * M_PI / 2 / 180));
        float xoffset = ((float)Math.cos(arrangle * M_PI / 2 / 180));

        //setup path points
        path.reset();
        // Mirrored closed arrow. checkDrawOffset gives this type no trim, so the shaft runs all
        // the way to the tip at the end point.
        if(isHead)
        {
            //按逆时针方向画线;
            path.moveTo(x - xoffset * arrwidth,y + yoffset * arrwidth);
            path.lineTo(x, y);
            path.lineTo(x - xoffset * arrwidth , y - yoffset * arrwidth);

        }
        else
        {
            path.moveTo(x + xoffset * arrwidth , y + yoffset * arrwidth);
            path.lineTo(x, y);
            path.lineTo(x + xoffset * arrwidth , y - yoffset * arrwidth);

        }
        path.close();
        canvas.drawPath(path, arrowPaint);
        canvas.drawPath(path, endingFillPaint);
    }

    private void drawEndStyle_Slash(Canvas canvas, boolean isHead, float x, float y)
    {
        float arrwidth = ArrowTimes * drawLineWidth;
        // Unlike the arrows, this angle is not halved. The slash is tilted 60 degrees from the
        // line and reaches arrwidth on each side of the end point, 2 * arrwidth long in total.
        int arrangle = 60;
        //setup arrow arrangle
        float yoffset = ((float)Math.sin(arrangle * M_PI / 180));
        float xoffset = ((float)Math.cos(arrangle * M_PI / 180));

        //setup path points
        path.reset();

        path.moveTo(x + xoffset * arrwidth , y + yoffset * arrwidth);
        path.lineTo(x - xoffset * arrwidth, y - yoffset * arrwidth);

        canvas.drawPath(path, arrowPaint);
    }


    /**
     * The paints are created here, but they are configured in onInit and on each touch down.
     */
    public CPDFLineAnnotAttachHelper() {
        linePaint = new Paint();
        arrowPaint = new Paint();
        endingFillPaint = new Paint();
    }

    private void drawEnding(Canvas canvas, CPDFLineAnnotation.LineType type, boolean isHead, float x, float y)
    {
        // Any type without a case here falls to default, and no ending is drawn for it.
        switch (type)
        {
            case LINETYPE_ARROW:
                drawEndStyle_OpenArrow(canvas, isHead, x, y);
                break;
            case LINETYPE_BUTT:
                drawEndStyle_Butt(canvas, isHead, x, y);
                break;
            case LINETYPE_DIAMOND:
                drawEndStyle_Diamond(canvas, isHead, x, y);
                break;
            case LINETYPE_SQUARE:
                drawEndStyle_Square(canvas, isHead, x, y);
                break;
            case LINETYPE_CIRCLE:
                drawEndStyle_Circle(canvas, isHead, x, y);
                break;
            case LINETYPE_CLOSEDARROW:
                drawEndStyle_ClosedArrow(canvas, isHead, x, y);
                break;
            case LINETYPE_ROPENARROW:
                drawEndStyle_ROpenArrow(canvas, isHead, x, y);
                break;
            case LINETYPE_RCLOSEDARROW:
                drawEndStyle_RClosedArrow(canvas, isHead, x, y);
                break;
            case LINETYPE_SLASH:
                drawEndStyle_Slash(canvas, isHead, x, y);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {

        // Only a drag in progress is drawn by this helper.
        if (!isDragging) {
            return;
        }

        // sin and cos give the direction from start to end. For example, start (0,0) and end
        // (30,40) give length 50, cos 0.6 and sin 0.8.
        float lineLength = (float) Math.sqrt((end.x - start.x) * (end.x - start.x) + (end.y - start.y) * (end.y - start.y));
        float sin = (end.y - start.y) / lineLength;
        float cos = (end.x - start.x) / lineLength;

        // Rotates by that angle about the start point, so (start.x + lineLength, start.y) maps to
        // end. In the example, (50,0) goes to (50*0.6, 50*0.8) = (30,40).
        matrix.setValues(new float[]{cos, -sin, (-start.x) * cos + start.y * sin + start.x,
                sin, cos, (-start.x) * sin - start.y * cos + start.y, 0, 0, 1f});

        // save and restore keep the rotation from leaking into later drawing on the same canvas.
        canvas.save();
        canvas.concat(matrix);

        // The offsets must be computed before the shaft path is built, because they trim its ends.
        checkDrawOffset(lineAttr.getHeadType(), true);
        checkDrawOffset(lineAttr.getTailType(), false);

        path.reset();
        path.moveTo(start.x + lineOffset_head, start.y);
        path.lineTo(start.x + lineLength - lineOffset_tail, start.y);

        canvas.drawPath(path, linePaint);

        // Endings are drawn at the untrimmed points, so a closed arrow's tip sits exactly at start
        // or end.
        drawEnding(canvas, lineAttr.getHeadType(), true, start.x, start.y);
        drawEnding(canvas, lineAttr.getTailType(), false, start.x + lineLength, start.y);

        canvas.restore();

    }

    @Override
    public void onInit(CPDFReaderView readerView, CPDFPageView pageView) {
        this.readerView = readerView;
        this.pageView = pageView;
        this.readerAttribute = readerView.getReaderAttribute();
        lineAttr = readerAttribute.getAnnotAttribute().getLineAttr();

        // Only the paint styles are fixed here; colors, alpha and widths are set per gesture in
        // onTouchEvent.
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);
        arrowPaint.setStyle(Paint.Style.STROKE);
        arrowPaint.setAntiAlias(true);
        endingFillPaint.setStyle(Paint.Style.FILL);
        endingFillPaint.setAntiAlias(true);

        baseInit(readerView, pageView);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are ignored until onInit and setPDFPage have both run.
        if (readerView == null || pageView == null || tpdfPage == null) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                start.set(event.getX(), event.getY());
                // A non-null border style overrides this width further down.
                lineWidth = lineAttr.getBorderWidth();
                linePaint.setColor(lineAttr.getBorderColor());
                // setColor also replaces the alpha, so the alpha has to be set after it.
                linePaint.setAlpha(lineAttr.getBorderAlpha());

                arrowPaint.setColor(lineAttr.getBorderColor());
                arrowPaint.setAlpha(lineAttr.getBorderAlpha());
                // A fill color of 0 means no fill. The fill paint becomes fully transparent but is
                // still drawn by the closed endings.
                if(lineAttr.getFillColor() != 0)
                {
                    endingFillPaint.setColor(lineAttr.getFillColor());
                    endingFillPaint.setAlpha(lineAttr.getFillAlpha());
                }
                else
                {
                    endingFillPaint.setAlpha(0);
                }

                borderStyle = lineAttr.getBorderStyle();
                if(borderStyle != null)
                {
                    // Styles other than solid and dashed leave the path effect from the previous
                    // gesture in place.
                    switch (borderStyle.getStyle())
                    {
                        case Border_Solid:
                            linePaint.setPathEffect(null);
                            break;
                        case Border_Dashed:
                            float[] arr =  borderStyle.getDashArr();
                            // DashPathEffect needs an even number of at least two intervals, e.g.
                            // {6, 3} for 6 on and 3 off. Anything else falls back to a solid line.
                            if(arr.length > 0 && arr.length % 2 == 0)
                            {
                                linePaint.setPathEffect(new DashPathEffect(arr, 0));
                            }
                            else
                            {
                                // invalid dash pattern: draw solid
                                linePaint.setPathEffect(null);
                            }
                            break;
                    }
                    // update the line width
                    lineWidth = borderStyle.getBorderWidth();

                }

                // Example: border width 2 at scale 1.5 gives 3 px for both the shaft and the
                // ending outlines.
                drawLineWidth =  lineWidth * pageView.getScaleValue();
                linePaint.setStrokeWidth(drawLineWidth);
                arrowPaint.setStrokeWidth(drawLineWidth);

                if(enableShowMagnifier) {
                    updateMagnifier(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_MOVE:

                // A drag starts only once the finger moves more than 10 px on either axis from the
                // start, so a tap never draws a line.
                if (Math.abs(event.getX() - start.x) > 10 || Math.abs(event.getY() - start.y) > 10){

                    float x = event.getX();
                    float y = event.getY();
                    // The end point is clamped to the page view's bounds, 0 to width and 0 to
                    // height. The start point is not clamped.
                    if (x <= 0) {
                        x = 0;
                    }
                    if (y <= 0) {
                        y = 0;
                    }
                    if (y >= pageView.getHeight()) {
                        y = pageView.getHeight();
                    }
                    if (x >= pageView.getWidth()) {
                        x = pageView.getWidth();
                    }

                    end.set(x, y);
                    isDragging = true;
                    // Requests a redraw so onDraw previews the new end point.
                    pageView.invalidate();

                    if(enableShowMagnifier) {
                        updateMagnifier(x, y);
                        showMagnifierWindow();
                    }
                }
                break;
            // Cancel drops the preview without creating an annotation, but the event is still
            // reported as handled.
            case MotionEvent.ACTION_CANCEL:
                isDragging = false;
                dismissMagnifierWindow();
                break;
            case MotionEvent.ACTION_UP: {
                // A tap with no drag returns false and creates nothing.
                if (!isDragging) {
                    return false;
                }
                isDragging = false;
                dismissMagnifierWindow();
                // From here on the annotation exists on the page. That is why the empty page size
                // branch deletes it before returning.
                CPDFLineAnnotation annotation = (CPDFLineAnnotation) tpdfPage.addAnnot(CPDFAnnotation.Type.LINE);
                if (annotation == null || !annotation.isValid()) {
                    return false;
                }
                annotation.setBorderColor(lineAttr.getBorderColor());
                annotation.setBorderAlpha(lineAttr.getBorderAlpha());
                annotation.setFillColor(lineAttr.getFillColor());
                annotation.setFillAlpha(lineAttr.getFillAlpha());

                PointF tmpStartPdf = new PointF();
                // Dividing by the view scale gives unzoomed page space. At scale 2, for example,
                // the view point (200,100) becomes (100,50).
                TMathUtils.scalePointF(start, tmpStartPdf, 1 / pageView.getScaleValue());

                PointF tmpEndPdf = new PointF();
                TMathUtils.scalePointF(end, tmpEndPdf, 1 / pageView.getScaleValue());

                RectF boundsToRect = new RectF();
                boundsToRect.left = Math.min(tmpStartPdf.x, tmpEndPdf.x);
                boundsToRect.right = Math.max(tmpStartPdf.x, tmpEndPdf.x);
                boundsToRect.top = Math.min(tmpStartPdf.y, tmpEndPdf.y);
                boundsToRect.bottom = Math.max(tmpStartPdf.y, tmpEndPdf.y);
                // Padding uses lineWidth in unscaled units. Points (100,50) and (140,90) with
                // width 2 give a rect from (96,46) to (144,94).
                boundsToRect.left = boundsToRect.left - 2 * lineWidth;
                boundsToRect.top = boundsToRect.top - 2 * lineWidth;
                boundsToRect.right = boundsToRect.right + 2 * lineWidth;
                boundsToRect.bottom = boundsToRect.bottom + 2 * lineWidth;

                RectF pageSize = this.readerView.getPageNoZoomSize(pageView.getPageNum());
                if (pageSize.isEmpty()) {
                    tpdfPage.deleteAnnotation(annotation);
                    return false;
                }
                // The rect and both points go through the same conversion, with the same crop mode
                // and unzoomed size, so they stay consistent with each other.
                boundsToRect.set(tpdfPage.convertRectToPage(this.readerView.isCropMode(), pageSize.width(), pageSize.height(), boundsToRect));
                tmpStartPdf.set(tpdfPage.convertPointToPage(this.readerView.isCropMode(), pageSize.width(), pageSize.height(), tmpStartPdf));
                tmpEndPdf.set(tpdfPage.convertPointToPage(this.readerView.isCropMode(), pageSize.width(), pageSize.height(), tmpEndPdf));

                annotation.setRect(boundsToRect);
                annotation.setLinePoints(tmpStartPdf, tmpEndPdf);
                annotation.setLineType(lineAttr.getHeadType(), lineAttr.getTailType());
                annotation.setBorderStyle(borderStyle);
                // Called last, after every property has been set on the annotation.
                annotation.updateAp();
                pageView.addAnnotation(annotation, true);
                break;
            }
        }
        // Every path that reaches this point reports the event as handled.
        return true;
    }

    @Override
    public void setPDFPage(CPDFPage tpdfPage) {
        this.tpdfPage = tpdfPage;
    }

}
