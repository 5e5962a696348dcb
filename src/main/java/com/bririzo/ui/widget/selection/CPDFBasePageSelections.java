package com.bririzo.ui.widget.selection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.contextmenu.IContextMenuShowListener;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.ReaderView;

import java.util.ArrayList;
import java.util.List;

/**
 * What the text selections of one page, in and outside edit mode, share: the selected lines drawn
 * over the page view with a handle at each end, the handles' touch areas, the context menu over
 * the lines and the conversions between page-view pixels and page space.
 *
 * @param <S> one selected line
 */
abstract class CPDFBasePageSelections<S> {

    static final int DRAG_NONE = 0;
    static final int DRAG_START = 1;
    static final int DRAG_END = 2;

    final Context context;
    final CPDFPageView pageView;
    final List<S> selections = new ArrayList<>();
    int dragging = DRAG_NONE;

    private boolean attached;
    Bitmap startHandle;
    Bitmap endHandle;
    final RectF startHandleRect = new RectF();
    final RectF endHandleRect = new RectF();
    private final Paint selectPaint = new Paint();
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    CPDFBasePageSelections(Context context, CPDFPageView pageView) {
        this.context = context;
        this.pageView = pageView;
        selectPaint.setStyle(Paint.Style.FILL);
        selectPaint.setColor(0x553E8EF7);
        handlePaint.setColor(0xFF3E8EF7);
    }

    /**
     * The page the selection is on, or null.
     */
    abstract CPDFPage currentPage();

    /**
     * A selected line in page-view pixels at the current zoom; null when it can't be drawn.
     */
    abstract RectF viewRectOf(S selection);

    public List<S> getSelections() {
        return new ArrayList<>(selections);
    }

    public boolean isAttached() {
        return attached;
    }

    /**
     * Loads the handles and marks the helper attached.
     */
    void attach(int startRes, int endRes) {
        loadHandles(startRes, endRes);
        attached = true;
    }

    /**
     * Drops the handles and marks the helper detached.
     */
    void detach() {
        startHandle = null;
        endHandle = null;
        attached = false;
    }

    void loadHandles(int startRes, int endRes) {
        startHandle = BitmapFactory.decodeResource(context.getResources(), startRes);
        endHandle = BitmapFactory.decodeResource(context.getResources(), endRes);
    }

    /**
     * Draws the selected lines and the two handles, and leaves the handles' touch areas in the
     * handle rects (empty when no line can be drawn).
     */
    void drawSelections(Canvas canvas) {
        RectF first = null;
        RectF last = null;
        for (S selection : selections) {
            RectF rect = viewRectOf(selection);
            if (rect == null) {
                continue;
            }
            canvas.drawRect(rect, selectPaint);
            if (first == null) {
                first = rect;
            }
            last = rect;
        }
        if (first == null) {
            startHandleRect.setEmpty();
            endHandleRect.setEmpty();
            return;
        }
        float size = handleHeight();
        // The start handle hangs left of the first line's bottom-left corner, the end handle right
        // of the last line's bottom-right corner.
        startHandleRect.set(first.left - size, first.bottom, first.left, first.bottom + size);
        endHandleRect.set(last.right, last.bottom, last.right + size, last.bottom + size);
        drawHandle(canvas, startHandle, startHandleRect);
        drawHandle(canvas, endHandle, endHandleRect);
        // Touches count a little outside the drawn handle.
        startHandleRect.inset(-size / 2, -size / 2);
        endHandleRect.inset(-size / 2, -size / 2);
    }

    /**
     * Starts dragging the handle under the touch and hides the context menu; false when the touch
     * misses both handles.
     */
    boolean pickHandle(float x, float y) {
        if (startHandleRect.contains(x, y)) {
            dragging = DRAG_START;
        } else if (endHandleRect.contains(x, y)) {
            dragging = DRAG_END;
        } else {
            return false;
        }
        dismissContextMenu();
        return true;
    }

    private void drawHandle(Canvas canvas, Bitmap bitmap, RectF rect) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, rect, handlePaint);
        } else {
            canvas.drawCircle(rect.centerX(), rect.centerY(), rect.width() / 2, handlePaint);
        }
    }

    float handleHeight() {
        if (startHandle != null) {
            return startHandle.getHeight();
        }
        return context.getResources().getDisplayMetrics().density * 16;
    }

    /**
     * The reader's context menu listener, or null.
     */
    IContextMenuShowListener contextMenuListener() {
        ReaderView readerView = pageView.getParentView();
        if (!(readerView instanceof CPDFReaderView)) {
            return null;
        }
        return ((CPDFReaderView) readerView).getContextMenuShowListener();
    }

    /**
     * The bounds of the selected lines at zoom 1, as the context menu listener takes them; null
     * when no line can be drawn.
     */
    RectF contextMenuBounds() {
        RectF bounds = null;
        for (S selection : selections) {
            RectF rect = viewRectOf(selection);
            if (rect == null) {
                continue;
            }
            if (bounds == null) {
                bounds = rect;
            } else {
                bounds.union(rect);
            }
        }
        if (bounds == null) {
            return null;
        }
        float scale = pageView.getScaleValue();
        bounds.set(bounds.left / scale, bounds.top / scale, bounds.right / scale, bounds.bottom / scale);
        return bounds;
    }

    void dismissContextMenu() {
        IContextMenuShowListener listener = contextMenuListener();
        if (listener != null) {
            listener.dismissContextMenu();
        }
    }

    /**
     * Page-view pixels at the current zoom to page space; null without a page or its size.
     */
    PointF viewToPage(float x, float y) {
        ReaderView readerView = pageView.getParentView();
        CPDFPage page = currentPage();
        if (readerView == null || page == null) {
            return null;
        }
        RectF size = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (size == null || size.isEmpty()) {
            return null;
        }
        float scale = pageView.getScaleValue();
        return page.convertPointToPage(readerView.isCropMode(), size.width(), size.height(), new PointF(x / scale, y / scale));
    }

    /**
     * Page space to page-view pixels at the current zoom; null without a page or its size.
     */
    RectF pageToView(RectF pageRect) {
        ReaderView readerView = pageView.getParentView();
        CPDFPage page = currentPage();
        if (readerView == null || page == null || pageRect == null) {
            return null;
        }
        RectF size = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (size == null || size.isEmpty()) {
            return null;
        }
        RectF rect = new RectF(page.convertRectFromPage(readerView.isCropMode(), size.width(), size.height(), new RectF(pageRect)));
        float scale = pageView.getScaleValue();
        rect.set(rect.left * scale, rect.top * scale, rect.right * scale, rect.bottom * scale);
        return rect;
    }
}
