/*
 * Draws a squiggly (wavy) underline under text quads and fills the annotation in from a finished
 * text selection. When selecting ends, updateAnnotAttr unions the selection rectangles into a
 * bounding box, stores the page-space quads and the marked text in the annotation, and rebuilds
 * its appearance. It then clears `path` and calls onAnnotAttrChange, so the next draw rebuilds the
 * wave. onDraw keeps `path` between frames and rebuilds it only when it is empty or the zoom has
 * changed. It adds one wave per inherited quad, along the edge picked by the inherited rotation.
 */
package com.bririzo.ui.proxy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFMarkupAnnotation;
import com.bririzo.core.annotation.CPDFSquigglyAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.page.CPDFTextSelection;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;

import java.util.List;

public class CPDFSquigglyAnnotImpl extends CPDFMarkupAnnotImpl {

    /**
     * The zoom that `path` was last built for.
     */
    private float oldScale;

    private RectF drawRect = new RectF();

    /**
     * Kept from onInit; onDraw only checks it for null before the page-width limit.
     */
    CPDFPage tpdfPage;

    private Path path = new Path();

    @Override
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage pdfPage, CPDFMarkupAnnotation annotation) {
        super.onInit(readerView, pageView, pdfPage, annotation);
        this.tpdfPage = pdfPage;
        // Round joins and caps keep the joins between wave segments smooth.
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);
    }

    private void updateAnnotAttr(List<CPDFTextSelection> selections) {
        if (readerView != null && pdfPage != null && pdfPage.isValid() && annotation != null && annotation.isValid()) {
            if (pageView == null)
                return;
            RectF size = readerView.getPageNoZoomSize(pageView.getPageNum());
            if (size.isEmpty()) {
                return;
            }

            CPDFSquigglyAnnotation squigglyAnnotation = (CPDFSquigglyAnnotation) annotation;
            // One slot per selection. A null entry in selections leaves its slot null.
            RectF[] quadRects = new RectF[selections.size()];
            RectF selectionRect = new RectF();
            StringBuilder markedText = new StringBuilder();
            for (int i = 0; i < selections.size(); i++) {
                CPDFTextSelection selection = selections.get(i);
                if (selection != null) {
                    RectF rect = new RectF(selection.getRectF());
                    // Only the bounding box uses view coordinates; the quads stored below keep the
                    // selection's page-space rectangles.
                    rect = pdfPage.convertRectFromPage(readerView.isCropMode(), size.width(), size.height(), rect);
                    if (selectionRect.isEmpty()) {
                        selectionRect.set(rect);
                    } else {
                        selectionRect.union(rect);
                    }
                    quadRects[i] = new RectF(selection.getRectF());

                    String markText = textPage.getText(selection.getTextRange());
                    if (!TextUtils.isEmpty(markText)) {
                        markedText.append(markText);
                    }
                }
            }

            squigglyAnnotation.setMarkedText(markedText.toString());
            // The view-space bounding box goes back to page space for the annotation's rect.
            RectF rect = pdfPage.convertRectToPage(readerView.isCropMode(), size.width(), size.height(), selectionRect);

            // setQuadRects runs only if setRect succeeds, and the appearance is rebuilt only if
            // both succeed.
            if (squigglyAnnotation.setRect(rect) && squigglyAnnotation.setQuadRects(quadRects)) {
                if (squigglyAnnotation.updateAp()) {
                    // An empty path makes onDraw rebuild the wave from the new quads.
                    path.reset();
                    onAnnotAttrChange();

                    if (pageView != null) {
                        pageView.invalidate();
                    }
                }
            }
            // The menu is shown whether or not the update succeeded.
            showContextMenu(readerView, pageView, area);
        }
    }

    @Override
    public boolean startSelect(CPDFPage pdfPage, List<CPDFTextSelection> selections) {
        dismissContextMenu(readerView);
        return false;
    }

    @Override
    public boolean selecting(CPDFPage pdfPage, List<CPDFTextSelection> selections) {
        return false;
    }

    @Override
    public boolean endSelecting(CPDFPage pdfPage, List<CPDFTextSelection> selections) {
        // Only the end of a selection changes the annotation. Starting a selection just hides the
        // menu.
        updateAnnotAttr(selections);
        return false;
    }

    @Override
    public void onDraw(Context context, Canvas canvas, float scale) {
        if (quadRects == null) {
            return;
        }
        int len = quadRects.length;
        // The cached path is reused unless it is empty or the zoom moved by more than 0.001.
        if (path == null || path.isEmpty() || Math.abs(oldScale - scale) > 0.001f) {
            if (path == null) {
                path = new Path();
            } else {
                path.reset();
            }
            for (int i = 0; i < len; i++) {
                TMathUtils.scaleRectF(quadRects[i], drawRect, scale);
                float lineHeight = 0;
                float runLength = 0;
                // At 0° and 180° text runs horizontally, so height is the line height and width is
                // the run. At 90° and 270° the two swap.
                if (rotation == 0 || rotation == 180) {
                    lineHeight = Math.abs(drawRect.height());
                    runLength = drawRect.width();
                } else {
                    lineHeight = Math.abs(drawRect.width());
                    runLength = drawRect.height();
                }
                runLength = Math.abs(runLength);

                // A quad longer along the text than the page is wide is skipped, not drawn. Both
                // are at the current zoom.
                if(tpdfPage != null && runLength > pageView.getWidth()){
                    continue;
                }
                // Wave height grows with the line. For example, a 32 px line gives 7 and a 16 px
                // line gives 4.
                float amplitude = 6.0F * lineHeight / 32.0F + 1;
                // Half-waves are 3 px at scale 1. For example, runLength 100 at scale 2 gives step
                // 6 and count 17, so after the moveTo there are 16 segments ending 96 px along.
                float step = 3 * scale;
                int count = (int) Math.ceil(runLength / step);
                switch (rotation) {
                    case 0:
                    default:
                        for (int j = 0; j < count; j++) {
                            if (j == 0) {
                                // At 0° the wave follows the bottom edge. Odd segments bulge up
                                // and even ones bulge down.
                                path.moveTo(drawRect.left, drawRect.bottom);
                                continue;
                            }
                            if (j % 2 == 1) {
                                path.quadTo(drawRect.left + (j - 0.5F) * step, drawRect.bottom - amplitude, drawRect.left + j * step, drawRect.bottom);
                            } else {
                                path.quadTo(drawRect.left + (j - 0.5F) * step, drawRect.bottom + amplitude, drawRect.left + j * step, drawRect.bottom);
                            }
                        }
                        break;
                    case 180:
                        for (int j = 0; j < count; j++) {
                            if (j == 0) {
                                // At 180° the same wave follows the top edge.
                                path.moveTo(drawRect.left, drawRect.top);
                                continue;
                            }
                            if (j % 2 == 1) {
                                path.quadTo(drawRect.left + (j - 0.5F) * step, drawRect.top - amplitude, drawRect.left + j * step, drawRect.top);
                            } else {
                                path.quadTo(drawRect.left + (j - 0.5F) * step, drawRect.top + amplitude, drawRect.left + j * step, drawRect.top);
                            }
                        }
                        break;
                    case 90:
                        for (int j = 0; j < count; j++) {
                            if (j == 0) {
                                // At 90° the wave runs down the left edge, swinging side to side.
                                path.moveTo(drawRect.left, drawRect.top);
                                continue;
                            }
                            if (j % 2 == 1) {
                                path.quadTo(drawRect.left + amplitude, drawRect.top + (j - 0.5F) * step, drawRect.left - amplitude, drawRect.top + j * step);
                            } else {
                                path.quadTo(drawRect.left - amplitude, drawRect.top + (j - 0.5F) * step, drawRect.left + amplitude, drawRect.top + j * step);
                            }
                        }
                        break;
                    case 270:
                        for (int j = 0; j < count; j++) {
                            if (j == 0) {
                                // At 270° the wave runs down the right edge.
                                path.moveTo(drawRect.right, drawRect.top);
                                continue;
                            }
                            if (j % 2 == 1) {
                                path.quadTo(drawRect.right + amplitude, drawRect.top + (j - 0.5F) * step, drawRect.right - amplitude, drawRect.top + j * step);
                            } else {
                                path.quadTo(drawRect.right - amplitude, drawRect.top + (j - 0.5F) * step, drawRect.right + amplitude, drawRect.top + j * step);
                            }
                        }
                        break;
                }
            }

        }

        oldScale = scale;
        // The stroke is 1.5 px at scale 1 and widens with the zoom.
        paint.setStrokeWidth(1.5F * scale);
        canvas.drawPath(path, paint);
    }
}
