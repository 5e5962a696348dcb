package com.bririzo.ui.proxy;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;

/**
 * View-side handler of one annotation on a page view: draws it and takes its taps and touches.
 * Coordinates of taps are in unzoomed page-view units; touch events are in page-view pixels.
 */
public interface IAnnotationImpl<T extends CPDFAnnotation> extends IAnnotationAttrChange {

    void onInit(ReaderView readerView, PageView pageView, CPDFPage page, T annotation);

    @Override
    T onGetAnnotation();

    void onDraw(Context context, Canvas canvas, float scale);

    boolean onSingleTapUp(float x, float y);

    boolean onLongPress(float x, float y);

    boolean onTouchEvent(MotionEvent event);
}
