/*
 * Draws and edits a strikeout markup annotation over selected text. When a selection ends,
 * updateAnnotAttr collects the selected rectangles and their text, writes the marked text, bounds
 * and quad rects to the annotation, regenerates its appearance, refreshes the inherited area and
 * shows the context menu again. Starting a selection hides that menu, and every selection callback
 * returns false. onDraw strokes a line through each quad rect, scaled to the current zoom and
 * placed according to page rotation.
 */
package com.bririzo.ui.proxy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.text.TextUtils;

import com.bririzo.core.annotation.CPDFStrikeoutAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.page.CPDFTextSelection;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.reader.PageView;

import java.util.List;

public class CPDFStrikeoutAnnotImpl extends CPDFMarkupAnnotImpl {

    /**
     * Scratch rect reused for every quad on each draw, so drawing allocates nothing.
     */
    private RectF drawRect = new RectF();

    private void updateAnnotAttr(List<CPDFTextSelection> selectionList) {
        if (readerView == null || pdfPage == null || !pdfPage.isValid() || annotation == null || !annotation.isValid() || pageView == null) {
            return;
        }
        // Unzoomed page size in view pixels; the page/view conversions need it, and an empty size
        // means no conversion is possible, so nothing is written.
        RectF viewSize = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (viewSize.isEmpty()) {
            return;
        }
        CPDFStrikeoutAnnotation annot = (CPDFStrikeoutAnnotation) annotation;
        // Sized to the whole list, so a null selection leaves a null entry at its index.
        RectF[] quadRects = new RectF[selectionList.size()];
        RectF rect = new RectF();
        StringBuilder strikeoutText = new StringBuilder();
        for (int i = 0; i < quadRects.length; i++) {
            CPDFTextSelection selection = selectionList.get(i);
            if (selection != null) {
                RectF tempRect = new RectF(selection.getRectF());
                // Bounds are built in view coordinates and converted back to page coordinates
                // once, after the loop.
                tempRect = pdfPage.convertRectFromPage(readerView.isCropMode(), viewSize.width(), viewSize.height(), tempRect);
                // The first converted rect seeds the bounds and later ones are unioned in, giving
                // the box that covers every selected line.
                if (rect.isEmpty()) {
                    rect.set(tempRect);
                } else {
                    rect.union(tempRect);
                }
                // Quads keep the raw selection rect in page coordinates, unlike the bounds.
                quadRects[i] = new RectF(selection.getRectF());
                String text = textPage.getText(selection.getTextRange());
                if (!TextUtils.isEmpty(text)) {
                    // Texts are joined with no separator; empty or null pieces are skipped.
                    strikeoutText.append(text);
                }
            }
        }
        annot.setMarkedText(strikeoutText.toString());
        boolean rectChanged = annot.setRect(pdfPage.convertRectToPage(readerView.isCropMode(), viewSize.width(), viewSize.height(), rect));
        // Short-circuit: quads are written only if setRect reported a change, and the appearance
        // is rebuilt and area refreshed only if both writes succeeded.
        if (rectChanged && annot.setQuadRects(quadRects)) {
            if (annot.updateAp()) {
                onAnnotAttrChange();
                if (pageView != null) {
                    pageView.invalidate();
                }
            }
        }
        // The menu is shown again whether or not anything changed, positioned at the inherited
        // area.
        showContextMenu(readerView, pageView, area);
    }

    @Override
    public boolean startSelect(CPDFPage pdfPage, List<CPDFTextSelection> selectionList) {
        dismissContextMenu(readerView);
        return false;
    }

    @Override
    public boolean endSelecting(CPDFPage pdfPage, List<CPDFTextSelection> selectionList) {
        updateAnnotAttr(selectionList);
        return false;
    }

    @Override
    public boolean selecting(CPDFPage pdfPage, List<CPDFTextSelection> selectionList) {
        return false;
    }

    @Override
    public void onDraw(Context context, Canvas canvas, float scale) {
        // quadRects is inherited state; a null value means there is nothing to draw yet.
        if (quadRects == null) {
            return;
        }
        int arraySize = quadRects.length;
        for (int i = 0; i < arraySize; i++) {
            TMathUtils.scaleRectF(quadRects[i], drawRect, scale);
            // Stroke thickness follows the text line height: height at 0/180 and width at 90/270,
            // where lines run vertically. Example: a 20 px tall quad gives a 2.8 px stroke set 7.5
            // px above the bottom edge.
            float len = rotation == 0 || rotation == 180 ? drawRect.height() : drawRect.width();
            len = Math.abs(len);
            paint.setStrokeWidth(0.14f * len);
            float off = 0.375f * len;
            // Any rotation other than 90, 180 or 270, including 0, is drawn as unrotated.
            if (rotation != 90 && rotation != 180 && rotation != 270) {
                canvas.drawLine(drawRect.left, drawRect.bottom - off, drawRect.right, drawRect.bottom - off, paint);
            } else if (rotation == 90) {
                canvas.drawLine(drawRect.left + off, drawRect.top, drawRect.left + off, drawRect.bottom,
                        paint);
            } else if (rotation == 180) {
                canvas.drawLine(drawRect.left, drawRect.top + off, drawRect.right, drawRect.top + off, paint);
            } else {
                canvas.drawLine(drawRect.right - off, drawRect.top, drawRect.right - off, drawRect.bottom,
                        paint);
            }
        }
    }

}
