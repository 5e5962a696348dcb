package com.bririzo.ui.widget.selection;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.page.CPDFTextSelection;

import java.util.List;

/**
 * Text selection on a page outside edit mode. Touch coordinates are page-view pixels at the
 * current zoom.
 */
public interface ISelectionHelper {

    /**
     * Told when a selection starts, changes and ends; markup annotations use it to follow their
     * handles.
     */
    interface ISelectCallback {
        boolean startSelect(CPDFPage pdfPage, List<CPDFTextSelection> selections);

        boolean selecting(CPDFPage pdfPage, List<CPDFTextSelection> selections);

        boolean endSelecting(CPDFPage pdfPage, List<CPDFTextSelection> selections);
    }

    boolean isAttached();

    void onAttach();

    void onDetach();

    boolean onLongPress(float x, float y);

    boolean onTouchEvent(MotionEvent event);

    void onDraw(Canvas canvas);

    void cancelSelections();

    /**
     * The selected lines, in page space.
     */
    List<CPDFTextSelection> getSelections();

    /**
     * Selects the text under the given line rects (page-view pixels at the current zoom).
     */
    void setSelections(List<RectF> rects);

    void setISelectCallback(ISelectCallback callback);
}
