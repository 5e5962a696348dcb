package com.bririzo.ui.widget.selection;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.bririzo.core.edit.CPDFEditSelection;

import java.util.List;

/**
 * Text selection inside an edit text area. Touch coordinates are page-view pixels at the current
 * zoom.
 */
public interface IEditSelectionHelper {

    boolean isAttached();

    void onAttach();

    void onDetach();

    boolean onLongPress(float x, float y);

    boolean onTouchEvent(MotionEvent event);

    void onDraw(Canvas canvas);

    /**
     * Recomputes the selected lines after the area's text changed.
     */
    void updateSelections();

    void updateSelectDrawableRes(int leftRes, int rightRes);

    /**
     * @param dismissMenu also hide the context menu
     */
    void cancelSelections(boolean dismissMenu);

    /**
     * The selected lines, in page space.
     */
    List<CPDFEditSelection> getSelections();
}
