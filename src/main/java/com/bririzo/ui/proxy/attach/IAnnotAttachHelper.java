package com.bririzo.ui.proxy.attach;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

/**
 * Creates annotations on a page view from touches while the reader adds annotations, and draws
 * the preview. Canvas and touch coordinates are page-view pixels.
 */
public interface IAnnotAttachHelper {

    void onInit(CPDFReaderView readerView, CPDFPageView pageView);

    void setPDFPage(CPDFPage page);

    void onDraw(Canvas canvas);

    boolean onTouchEvent(MotionEvent event);
}
