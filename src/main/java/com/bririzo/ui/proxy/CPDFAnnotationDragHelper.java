/*
 * Turns a drag on a selected annotation into changes to its bounding rectangle, and works out
 * which handle a touch point grabbed. The touch-test helpers map a point to a DragMode.
 * translateAnnotation turns that mode and a drag delta into per-edge offsets that depend on the
 * annotation type, and checkAndTranslateRectFWithRange applies them: it rejects too much shrinking
 * and pins moved edges inside the page. Line annotations take a separate path that moves their two
 * end points and rebuilds the rectangle around them. The methods edit the passed RectF or PointF
 * objects in place; only the touch tests return a value.
 */
package com.bririzo.ui.proxy;

import android.graphics.PointF;
import android.graphics.RectF;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.form.CPDFWidget;

public class CPDFAnnotationDragHelper {
    /**
     * Which part of the annotation a touch grabbed: one of four corners, one of the two ends of a
     * line, one of the four edge midpoints of a free-text box, or TAP_RECT for the body, which
     * moves the whole shape.
     */
    public enum DragMode{
        LEFT_TOP,RIGHT_TOP,LEFT_BOTTOM, RIGHT_BOTTOM, START_NODE, END_NODE, LEFT_CENTER_NODE, RIGHT_CENTER_NODE, TOP_CENTER_NODE, BOTTOM_CENTER_NODE, TAP_RECT
    }
    /**
     * Same as the full overload with a page size of 0 by 0, which turns off page-edge clamping
     * because checkAndTranslateRectFWithRange clamps only when both sizes are positive.
     */
    public static void translateAnnotation(CPDFAnnotation annotation, RectF bindRect, DragMode dragType, float dx, float dy, float scale) {
        translateAnnotation(annotation, bindRect, dragType, dx, dy, scale, 0, 0);
    }
    /**
     * Works out how far each edge of bindRect should move, then passes the four offsets to
     * checkAndTranslateRectFWithRange; bindRect changes in place and the annotation is only read
     * for its type. A null or invalid annotation, an unhandled type, or a mode the type does not
     * support leaves bindRect untouched. Offsets are in bindRect's units, and the page bounds are
     * pageWidth and pageHeight divided by scale.
     */
    public static void translateAnnotation(CPDFAnnotation annotation, RectF bindRect, DragMode dragMode, float dx, float dy, float scale, int pageWidth, int pageHeight){
        if (annotation != null && annotation.isValid()) {
            CPDFAnnotation.Type annotType = annotation.getType();
            float dLeft = 0;
            float dTop = 0;
            float dRight = 0;
            float dBottom = 0;
            switch (annotType){
                // Free-form rectangles: a corner drag moves its two edges by dx and dy
                // independently, so width and height change separately.
                case SQUARE:
                case CIRCLE:
                case REDACT:
                case SOUND:
                case LINK:
                case TEXT:
                    switch (dragMode){
                        case LEFT_TOP:
                            dLeft = dx;
                            dTop = dy;
                            break;
                        case RIGHT_TOP:
                            dRight = dx;
                            dTop = dy;
                            break;
                        case LEFT_BOTTOM:
                            dLeft = dx;
                            dBottom = dy;
                            break;
                        case RIGHT_BOTTOM:
                            dRight = dx;
                            dBottom = dy;
                            break;
                        // A body drag shifts all four edges by the same amount, so the size stays
                        // the same.
                        case TAP_RECT:
                            dLeft = dx;
                            dRight = dx;
                            dTop = dy;
                            dBottom = dy;
                            break;
                        // Line-end and edge-midpoint modes leave these types unchanged.
                        default:
                            return;
                    }
                    break;
                // Stamps and ink keep their aspect ratio on a corner drag: the vertical offset
                // comes from dx alone, and dy is ignored except for a body drag.
                case STAMP:
                case INK:
                    // Example: a 100 by 50 rect gives a ratio of 0.5, so dx = 10 gives dRatioY =
                    // 5. LEFT_TOP then moves left by 10 and top by 5, giving 90 by 45 (still 2:1),
                    // while RIGHT_TOP moves right by +10 and top by -5, giving 110 by 55.
                    float ratioHeightOfWidth = bindRect.height() / bindRect.width();
                    float dRatioY =  dx * ratioHeightOfWidth;
                    if (dragMode == null) {
                        return;
                    }
                    switch (dragMode){
                        case LEFT_TOP:
                            dLeft = dx;
                            dTop = dRatioY;
                            break;
                        // The sign flips for RIGHT_TOP and LEFT_BOTTOM because a positive dx
                        // changes the width the other way there, so the vertical edge must also
                        // move the other way to keep the height in step.
                        case RIGHT_TOP:
                            dRight = dx;
                            dTop = -dRatioY;
                            break;
                        case LEFT_BOTTOM:
                            dLeft = dx;
                            dBottom = -dRatioY;
                            break;
                        case RIGHT_BOTTOM:
                            dRight = dx;
                            dBottom = dRatioY;
                            break;
                        case TAP_RECT:
                            dLeft = dx;
                            dRight = dx;
                            dTop = dy;
                            dBottom = dy;
                            break;
                        default:
                            return;
                    }
                    break;
                // Form fields resize like plain rectangles, but only for the listed widget kinds.
                // Any other widget kind, or a WIDGET annotation that is not a CPDFWidget, is
                // ignored.
                case WIDGET:
                    if (annotation instanceof CPDFWidget){
                        CPDFWidget widget = (CPDFWidget) annotation;
                        switch (widget.getWidgetType()){
                            case Widget_ComboBox:
                            case Widget_CheckBox:
                            case Widget_ListBox:
                            case Widget_PushButton:
                            case Widget_RadioButton:
                            case Widget_SignatureFields:
                            case Widget_TextField:
                                switch (dragMode){
                                    case LEFT_TOP:
                                        dLeft = dx;
                                        dTop = dy;
                                        break;
                                    case RIGHT_TOP:
                                        dRight = dx;
                                        dTop = dy;
                                        break;
                                    case LEFT_BOTTOM:
                                        dLeft = dx;
                                        dBottom = dy;
                                        break;
                                    case RIGHT_BOTTOM:
                                        dRight = dx;
                                        dBottom = dy;
                                        break;
                                    case TAP_RECT:
                                        dLeft = dx;
                                        dRight = dx;
                                        dTop = dy;
                                        dBottom = dy;
                                        break;
                                    default:
                                        return;
                                }
                                break;
                            default:
                                return;
                        }
                    }else {
                        return;
                    }
                    break;
                // Free-text boxes resize by their edge midpoints. These cases write bindRect
                // directly and return, so they skip the page clamping and the size check below;
                // only a body drag goes through those.
                case FREETEXT:
                    switch (dragMode){
                        case LEFT_CENTER_NODE:
                            float left = bindRect.left;
                            float right = bindRect.right;
                            left = left + dx;
                            // Each edge drag keeps the box at least 20 units across. For example,
                            // left 0, right 30 and dx 15 would leave a width of 15, so left is set
                            // to 30 - 20 = 10 instead, and the width after clamping is exactly 20.
                            int minWidth = 20;
                            if ((right) - (left) > minWidth){
                                bindRect.left = (left);
                            }else{
                                left = right - minWidth;
                                bindRect.left = (left);
                            }
                            return;
                        case RIGHT_CENTER_NODE:
                            left = bindRect.left;
                            right = bindRect.right;
                            right = right + dx;
                            minWidth = 20;
                            if ((right) - (left) > minWidth){
                                bindRect.right = (right);
                            }else{
                                right = left + minWidth;
                                bindRect.right = (right);
                            }
                            return;
                        // Unlike the other three edges, top is written before the check and then
                        // overwritten with bottom - 20 if the box got too short; the end result is
                        // the same.
                        case TOP_CENTER_NODE:
                            bindRect.top = (bindRect.top + dy);
                            float top = bindRect.top;
                            float bottom = bindRect.bottom;
                            minWidth = 20;
                            if ((bottom) - (top) > minWidth){
                                bindRect.top = (top);
                            }else{
                                top = bottom - minWidth;
                                bindRect.top = (top);
                            }
                            return;
                        case BOTTOM_CENTER_NODE:
                            top = bindRect.top;
                            bottom = bindRect.bottom;
                            bottom = bottom + dy;
                            minWidth = 20;
                            if ((bottom) - (top) > minWidth){
                                bindRect.bottom = (bottom);
                            }else{
                                bottom = top + minWidth;
                                bindRect.bottom = (bottom);
                            }
                            return;
                        case TAP_RECT:
                            dLeft = dx;
                            dRight = dx;
                            dTop = dy;
                            dBottom = dy;
                            break;
                        default:
                            return;
                    }
                    break;
                // Other annotation types, LINE among them, are not resized here; lines go through
                // translateLineAnnotation.
                default:
                    return;
            }
            checkAndTranslateRectFWithRange(bindRect, dLeft, dTop, dRight, dBottom, scale, pageWidth, pageHeight, dragMode);
        }
    }

    /**
     * Applies the four edge offsets to origin in place, but only if the result passes the size
     * test. When both page sizes are positive, the edges the drag moves are pinned inside 0 to
     * pageWidth / scale and 0 to pageHeight / scale.
     */
    private static void checkAndTranslateRectFWithRange(RectF origin, float dLeft, float dTop, float dRight, float dBottom, float scale, int pageWidth, int pageHeight, DragMode dragMode){
        // The candidate is built on a copy, so origin stays as it was when the size test fails.
        RectF dst_rect = new RectF(origin.left + dLeft, origin.top + dTop, origin.right + dRight, origin.bottom + dBottom);
        int minSize = 10;
        // Because && binds tighter than ||, the change is accepted when both sides stay above 10 /
        // scale, or when neither dimension shrinks (dRight - dLeft and dBottom - dTop both at
        // least 0). With scale 2 the threshold is 5 units, so a 4-unit-wide box can still be moved
        // or grown but not shrunk further.
        if((dst_rect.width() > minSize / scale) && (dst_rect.height() > minSize / scale) || ((dRight - dLeft >= 0) && (dBottom - dTop >= 0))){
            if (pageWidth > 0 && pageHeight > 0) {
                // An edge is pinned only in modes that move it. A corner drag pins just its own
                // edges, while TAP_RECT pins the edge and moves the opposite one so that origin's
                // width or height is kept.
                if (dst_rect.left <= 0) {
                    if (dragMode == DragMode.TAP_RECT || dragMode == DragMode.LEFT_TOP || dragMode == DragMode.LEFT_BOTTOM) {
                        //限制不能拖出左边界
                        dst_rect.left = 0;
                        if (dragMode == DragMode.TAP_RECT) {
                            dst_rect.right = 0 + origin.width();
                        }
                    }
                }
                if (dst_rect.top <= 0) {
                    if (dragMode == DragMode.TAP_RECT || dragMode == DragMode.LEFT_TOP || dragMode == DragMode.RIGHT_TOP) {
                        //限制不能拖出上边界
                        dst_rect.top = 0;
                        if (dragMode == DragMode.TAP_RECT) {
                            dst_rect.bottom = 0 + origin.height();
                        }
                    }
                }
                // Example: pageWidth 1000 at scale 2 gives a right bound of 500, so a 100-wide
                // body drag ending at right 520 becomes left 400, right 500.
                if (dst_rect.right >= pageWidth / scale) {
                    if (dragMode == DragMode.TAP_RECT || dragMode == DragMode.RIGHT_TOP || dragMode == DragMode.RIGHT_BOTTOM) {
                        //限制不能拖出右边界
                        dst_rect.right = pageWidth / scale;
                        if (dragMode == DragMode.TAP_RECT) {
                            dst_rect.left = dst_rect.right - origin.width();
                        }
                    }

                }
                if (dst_rect.bottom >= pageHeight / scale) {
                    if (dragMode == DragMode.TAP_RECT || dragMode == DragMode.LEFT_BOTTOM || dragMode == DragMode.RIGHT_BOTTOM) {
                        //限制不能拖出底边界
                        dst_rect.bottom = pageHeight / scale;
                        if (dragMode == DragMode.TAP_RECT) {
                            dst_rect.top = dst_rect.bottom - origin.height();
                        }
                    }
                }
            }
            origin.set(dst_rect);
        }
    }

    /**
     * Hit-tests a touch against the four edge-midpoint handles of a free-text box in the order
     * left, right, top, bottom, so the first match wins where handles overlap. A point in none of
     * them gives TAP_RECT, whether or not it lies inside the box.
     */
    public static DragMode touchFreetextOnNode(float px, float py, RectF leftCenterRect, RectF rightCenterRect, RectF topCenterRect, RectF bottomCenterRect) {
        DragMode dragType = DragMode.TAP_RECT;
        if (leftCenterRect.contains(px, py)){
            dragType = DragMode.LEFT_CENTER_NODE;
        }else if (rightCenterRect.contains(px, py)){
            dragType = DragMode.RIGHT_CENTER_NODE;
        }else if (topCenterRect.contains(px, py)){
            dragType = DragMode.TOP_CENTER_NODE;
        }else if (bottomCenterRect.contains(px, py)){
            dragType = DragMode.BOTTOM_CENTER_NODE;
        }
        return dragType;
    }
    /**
     * Same test for a line's two end handles; the start handle wins when both contain the point.
     */
    public static DragMode touchLineOnNode(float px, float py, RectF startRect, RectF endRect) {
        DragMode dragType = DragMode.TAP_RECT;
        if (startRect.contains(px, py)){
            dragType = DragMode.START_NODE;
        }else if (endRect.contains(px, py)){
            dragType = DragMode.END_NODE;
        }
        return dragType;
    }
    /**
     * Same test for the four corner handles, checked left-top, right-top, left-bottom,
     * right-bottom.
     */
    public static DragMode touchOnNode(float px, float py, RectF leftTopRect, RectF rightTopRect, RectF leftBottomRect, RectF rightBottomRect) {
        DragMode dragType = DragMode.TAP_RECT;
        if (leftTopRect.contains(px, py)){
            dragType = DragMode.LEFT_TOP;
        }else if (rightTopRect.contains(px, py)){
            dragType = DragMode.RIGHT_TOP;
        }else if (leftBottomRect.contains(px, py)){
            dragType = DragMode.LEFT_BOTTOM;
        }else if (rightBottomRect.contains(px, py)){
            dragType = DragMode.RIGHT_BOTTOM;
        }
        return dragType;
    }

    /**
     * Moves a line annotation's end points in place and rebuilds bindRect as their bounding box;
     * nothing happens unless the annotation is a valid LINE. Points are bounded by pageWidth /
     * docScale and pageHeight / docScale.
     */
    public static void translateLineAnnotation(CPDFAnnotation annotation, RectF bindRect, PointF startPoint, PointF endPoint, DragMode dragType, float docScale, int pageWidth, int pageHeight, float dx, float dy) {
        if (annotation != null && annotation.isValid()) {
            CPDFAnnotation.Type annotType = annotation.getType();
            if (annotType == CPDFAnnotation.Type.LINE) {
                    switch (dragType){
                        // A body drag shifts both points. Each out-of-page coordinate is then
                        // pinned, and the other point is shifted by the same amount, so the line
                        // keeps its length and angle.
                        case TAP_RECT:
                            //图形移动
                            startPoint.offset(dx, dy);
                            endPoint.offset(dx, dy);
                            //限制不能超出页面边界
                            if (startPoint.x <= 0){
                                endPoint.offset(-startPoint.x, 0);
                                startPoint.x = 0;
                            }
                            if (startPoint.x >= pageWidth / docScale){
                                endPoint.offset(-(startPoint.x - (pageWidth / docScale)), 0);
                                startPoint.x = pageWidth / docScale;
                            }

                            if (startPoint.y <= 0){
                                endPoint.offset(0, -startPoint.y);
                                startPoint.y = 0;
                            }
                            if (startPoint.y >= pageHeight /docScale){
                                endPoint.offset(0, -(startPoint.y - pageHeight / docScale));
                                startPoint.y = pageHeight /docScale;
                            }

                            if (endPoint.x <= 0){
                                startPoint.offset(-endPoint.x, 0);
                                endPoint.x = 0;
                            }
                            if (endPoint.x >= pageWidth / docScale){
                                startPoint.offset(-(endPoint.x - (pageWidth / docScale)), 0);
                                endPoint.x = pageWidth / docScale;
                            }

                            if (endPoint.y <= 0){
                                startPoint.offset(0, -endPoint.y);
                                endPoint.y = 0;
                            }
                            if (endPoint.y >= pageHeight /docScale){
                                startPoint.offset(0, -(endPoint.y - pageHeight / docScale));
                                endPoint.y = pageHeight /docScale;
                            }
                            break;
                        // Dragging an end moves only that point and clamps it to the page by
                        // itself, which changes the line's length and angle.
                        case START_NODE:
                            startPoint.offset(dx, dy);
                            //限制不能超出页面边界
                            if (startPoint.x <= 0){
                                startPoint.x = 0;
                            }
                            if (startPoint.x >= pageWidth / docScale){
                                startPoint.x = pageWidth / docScale;
                            }
                            if (startPoint.y <= 0){
                                startPoint.y = 0;
                            }
                            if (startPoint.y >= pageHeight /docScale){
                                startPoint.y = pageHeight /docScale;
                            }

                            break;
                        case END_NODE:
                            endPoint.offset(dx, dy);
                            if (endPoint.x <= 0){
                                endPoint.x = 0;
                            }
                            if (endPoint.x >= pageWidth / docScale){
                                endPoint.x = pageWidth / docScale;
                            }
                            if (endPoint.y <= 0){
                                endPoint.y = 0;
                            }
                            if (endPoint.y >= pageHeight /docScale){
                                endPoint.y = pageHeight /docScale;
                            }
                            break;
                    }
                    // bindRect is reset to a zero-size rect at the start point and grown to
                    // include the end point, so it matches the points whatever their order. This
                    // runs for every mode, including modes the switch ignores.
                    bindRect.set(startPoint.x, startPoint.y, startPoint.x, startPoint.y);
                    bindRect.union(endPoint.x, endPoint.y);
            }
        }
    }
}
