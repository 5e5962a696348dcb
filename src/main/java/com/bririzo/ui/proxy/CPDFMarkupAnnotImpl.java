/*
 * Shared state and touch handling for text markup annotations. onAnnotAttrChange converts the
 * annotation's bounding rect and per-line quad rects from page space to zoom-1 view space and sets
 * up the fill paint from its colour and alpha, with a multiply blend for highlights. A tap inside
 * the bounding area focuses the annotation only if it lands on the lines the quads cover. It then
 * shows the context menu and passes zoom-scaled quads to the page's selection helper, with this
 * object registered as the helper's callback. While focused, a press inside
 * focusedAnnotationDrawArea hides the menu and the release shows it again.
 */
package com.bririzo.ui.proxy;

import android.content.Context;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.bririzo.core.annotation.CPDFHighlightAnnotation;
import com.bririzo.core.annotation.CPDFMarkupAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.page.CPDFTextPage;
import com.bririzo.core.utils.ColorUtils;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;
import com.bririzo.ui.utils.CPDFScreenUtils;
import com.bririzo.ui.widget.selection.ISelectionHelper;

import java.util.ArrayList;
import java.util.List;

public abstract class CPDFMarkupAnnotImpl extends CPDFAnnotImpl<CPDFMarkupAnnotation> implements ISelectionHelper.ISelectCallback {
    protected Paint paint = new Paint();
    protected RectF area = new RectF();
    protected int lineColor;
    /**
     * One rect per marked text run, in zoom-1 view coordinates; null until an annotation with
     * quads has been loaded.
     */
    protected RectF[] quadRects;
    protected RectF focusedAnnotationDrawArea = new RectF();
    protected CPDFMarkupAnnotation annotation;
    protected Paint framePaint; // Dashed border paint
    protected int frameColor = Color.parseColor("#48B7F7");   // Dashed border color
    protected float frameLineWidth;
    /**
     * Page rotation in degrees; it decides whether the lines of the markup stack vertically (0,
     * 180) or horizontally.
     */
    protected int rotation;
    private ISelectionHelper selectionHelper;
    protected CPDFTextPage textPage;

    @Override
    public CPDFMarkupAnnotation onGetAnnotation() {
        return annotation;
    }

    @Override
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage pdfPage, CPDFMarkupAnnotation annotation) {
        super.onInit(readerView, pageView, pdfPage, annotation);
        textPage = pdfPage.getTextPage();
        this.annotation = annotation;
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        Context context = readerView.getContext();
        frameLineWidth = CPDFScreenUtils.dp2px(context, 1f);

        // draw dash frame paint
        framePaint = new Paint();
        framePaint.setAntiAlias(true);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(frameColor);
        framePaint.setStrokeWidth(frameLineWidth);
        DashPathEffect effects = new DashPathEffect(new float[]{10, 8}, 0);
        framePaint.setPathEffect(effects);

    }

    @Override
    public void onAnnotAttrChange() {
        if (readerView == null || pageView == null) {
            return;
        }
        if (pdfPage == null) {
            return;
        }
        RectF pageNoZoomSize = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (pageNoZoomSize.isEmpty()) {
            return;
        }
        area.set(pdfPage.convertRectFromPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), annotation.getRect()));
        lineColor = annotation.getColor();


        // Quads are rebuilt only when the annotation has some; otherwise the previous array is
        // kept.
        RectF[] rects = annotation.getQuadRects();
        if (rects != null && rects.length > 0) {
            int size = rects.length;
            quadRects = new RectF[size];
            for (int i = 0; i < size; i++) {
                quadRects[i] = pdfPage.convertRectFromPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), rects[i]);
            }
        }

        // A colour of 0 makes the paint fully transparent, so nothing shows.
        if (lineColor != 0) {
            paint.setColor(lineColor);
            paint.setAlpha(annotation.getAlpha());
        } else {
            paint.setAlpha(0);
        }

        rotation = pdfPage.getRotation();

        // Highlights are flattened to an opaque colour over white and drawn with MULTIPLY, so the
        // text underneath darkens instead of being covered. Other types reset the xfermode,
        // because the same paint is reused on every attribute change.
        if (annotation instanceof CPDFHighlightAnnotation) {
            int rgbColor = ColorUtils.argbToRGB(lineColor, annotation.getAlpha());
            paint.setColor(androidx.core.graphics.ColorUtils.compositeColors(rgbColor, 0xFFFFFFFF));
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        } else {
            paint.setXfermode(null);
        }
    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        setFocused(false);
        if (area != null && area.contains(x, y)) {
            // If the annotation cannot take focus, the tap is declined without showing a menu.
            if (!checkFocusable()) {
                return false;
            }
            boolean containsPoint = false;
            if (quadRects != null && quadRects.length > 0) {
                if (pdfPage == null) {
                    int size = quadRects.length;
                    for (int i = 0; i < size; i++) {
                        if (quadRects[i].contains(x, y)) {
                            containsPoint = true;
                            break;
                        }
                    }
                    if (containsPoint) {
                        setFocused(true);
                    }
                } else {
                    // For 0 or 180 degrees, start is the topmost quad and end the one with the
                    // lowest bottom edge; for other rotations they are the leftmost and rightmost
                    // quads.
                    RectF start = null;
                    RectF end = null;
                    for (RectF quadRect : quadRects) {
                        if (rotation == 0 || rotation == 180) {
                            if (start == null) {
                                start = new RectF(quadRect);
                            } else {
                                if (start.top > quadRect.top) {
                                    start.set(quadRect);
                                }
                            }
                            if (end == null) {
                                end = new RectF(quadRect);
                            } else {
                                if (end.bottom < quadRect.bottom) {
                                    end.set(quadRect);
                                }
                            }
                        } else {
                            if (start == null) {
                                start = new RectF(quadRect);
                            } else {
                                if (start.left > quadRect.left) {
                                    start.set(quadRect);
                                }
                            }
                            if (end == null) {
                                end = new RectF(quadRect);
                            } else {
                                if (end.right < quadRect.right) {
                                    end.set(quadRect);
                                }
                            }
                        }

                    }
                    // The middle band covers the full lines between the first and last ones. Lines
                    // at y 100–120 and 160–180 in an area spanning x 50–300 give a centre of
                    // (50,120)–(300,160), so a tap at (70,140) focuses the annotation even with no
                    // quad there.
                    RectF center = new RectF();
                    if (rotation == 0 || rotation == 180) {
                        center.set(area.left, start.bottom, area.right, end.top);
                    } else {
                        center.set(start.right, area.top, end.left, area.bottom);
                    }
                    if (center.contains(x, y) || start.contains(x, y) || end.contains(x, y)) {
                        setFocused(true);
                    }
                }
            }
        }
        // The tap result is isFocused(), which was cleared at the start, so any path that did not
        // refocus returns false.
        if (isFocused()) {
            showContextMenu(readerView, pageView, area);
            if (pageView != null && pageView instanceof CPDFPageView) {
                selectionHelper = ((CPDFPageView) pageView).getSelectionHelper();
                if (selectionHelper != null) {
                    float scaleValue = pageView.getScaleValue();
                    selectionHelper.setISelectCallback(this);
                    if (quadRects != null) {
                        List<RectF> localQuadRects = new ArrayList<>(quadRects.length);
                        for (RectF quadRect : quadRects) {
                            RectF scaledRect = new RectF();
                            // The quads are scaled by the page's current zoom, because the
                            // selection helper works in drawn coordinates.
                            TMathUtils.scaleRectF(quadRect, scaledRect, scaleValue);
                            localQuadRects.add(scaledRect);
                        }
                        selectionHelper.setSelections(localQuadRects);
                    }
                }
            }
        }
        return isFocused();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event except a press outside the focused zone is consumed. ACTION_MOVE is taken
        // but has no effect.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (focusedAnnotationDrawArea != null && focusedAnnotationDrawArea.contains(event.getX(), event.getY())) {
                    dismissContextMenu(readerView);
                } else {
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
                showContextMenu(readerView, pageView, area);
                break;
        }
        return true;
    }
}
