/*
 * Draws and edits an underline markup annotation over selected text. Finishing a selection calls
 * updateAnnotAttr. It converts each selected rectangle to view space and unions them into bounds,
 * keeps the raw rectangles as quads, and joins their text. It then writes text, bounds and quads
 * to the annotation, rebuilds the appearance when both writes succeed, and reshows the context
 * menu. Starting a selection hides that menu. onDraw draws a line along the edge of each quad that
 * holds the text baseline, chosen by page rotation.
 */
package com.bririzo.ui.proxy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.text.TextUtils;

import com.bririzo.core.annotation.CPDFUnderlineAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.page.CPDFTextSelection;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.reader.PageView;

import java.util.List;

public class CPDFUnderlineAnnotImpl extends CPDFMarkupAnnotImpl {

    /**
     * Scratch rect reused for every quad during drawing.
     */
    private RectF drawRect = new RectF();

    private void updateAnnotAttr(List<CPDFTextSelection> selectionList) {

        if (readerView == null || pdfPage == null || !pdfPage.isValid() || annotation == null || !annotation.isValid() || pageView == null) {
            return;
        }
        // Unzoomed page size used for page/view conversion; if it is empty, the annotation is left
        // unchanged.
        RectF viewSize = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (viewSize.isEmpty()) {
            return;
        }
        CPDFUnderlineAnnotation annot = (CPDFUnderlineAnnotation) annotation;
        // One slot per selection; a null selection leaves its slot null.
        RectF[] quadRects = new RectF[selectionList.size()];
        RectF rect = new RectF();
        StringBuilder underlineText = new StringBuilder();
        for (int i = 0; i < quadRects.length; i++) {
            CPDFTextSelection selection = selectionList.get(i);
            if (selection != null) {
                RectF tempRect = new RectF(selection.getRectF());
                // Bounds are built in view coordinates, so each page rect is converted before the
                // union.
                tempRect = pdfPage.convertRectFromPage(readerView.isCropMode(), viewSize.width(), viewSize.height(), tempRect);
                if (rect.isEmpty()) {
                    rect.set(tempRect);
                } else {
                    rect.union(tempRect);
                }
                // Quads stay in page coordinates, copied from the selection.
                quadRects[i] = new RectF(selection.getRectF());
                String text = textPage.getText(selection.getTextRange());
                if (!TextUtils.isEmpty(text)) {
                    // Selected text is concatenated with no separator; empty pieces are skipped.
                    underlineText.append(text);
                }
            }
        }
        annot.setMarkedText(underlineText.toString());
        boolean rectChanged = annot.setRect(pdfPage.convertRectToPage(readerView.isCropMode(), viewSize.width(), viewSize.height(), rect));
        // The quads are written only when setRect reports a change, and the appearance is
        // refreshed only when both writes succeed.
        if (rectChanged && annot.setQuadRects(quadRects)) {
            if (annot.updateAp()) {
                onAnnotAttrChange();
                if (pageView != null) {
                    pageView.invalidate();
                }
            }
        }

        // The menu reappears at area even when nothing was changed.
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
        if (quadRects == null) {
            return;
        }
        for (int i = 0, size = quadRects.length; i < size; i++) {
            TMathUtils.scaleRectF(quadRects[i],drawRect,scale);
            // Line height picks the stroke width: height at 0/180 and width at 90/270. Example: an
            // 18 px tall quad gets a 2.52 px stroke.
            float len = rotation == 0 || rotation == 180 ? drawRect.height() : drawRect.width();
            len = Math.abs(len);
            paint.setStrokeWidth(len * 0.14f);
            // A zero offset puts the line exactly on the edge, so half the stroke falls outside
            // the quad.
            float offsetSize = 0.0f;
            // Rotations other than 90, 180 and 270, including 0, draw along the bottom edge.
            if (rotation != 90 && rotation != 180 && rotation != 270) {
                canvas.drawLine(drawRect.left,drawRect.bottom - offsetSize, drawRect.right, drawRect.bottom - offsetSize, paint);
            } else if (rotation == 90) {
                canvas.drawLine(drawRect.left + offsetSize,drawRect.top, drawRect.left + offsetSize, drawRect.bottom, paint);
            } else if (rotation == 180) {
                canvas.drawLine(drawRect.left,drawRect.top + offsetSize, drawRect.right, drawRect.top + offsetSize, paint);
            } else {
                canvas.drawLine(drawRect.right - offsetSize,drawRect.top, drawRect.right - offsetSize, drawRect.bottom, paint);
            }
        }
    }
}
