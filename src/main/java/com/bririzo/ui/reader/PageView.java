package com.bririzo.ui.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.page.CPDFPage;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One page of a {@link ReaderView}. It draws the page in two layers loaded through Glide: the whole
 * page at a resolution capped to the reader's size, and, when that is coarser than the screen, the
 * visible part of the page at full resolution (the HQ layer).
 */
public abstract class PageView extends ViewGroup {

    private static final String NORMAL_KEY = "normal";
    private static final String HQ_KEY = "hq";

    protected ReaderView parentView;
    protected CPDFDocument pdfDocument;
    protected CPDFPage currentPage;
    protected int pageIndex;
    protected int pageNum;
    /**
     * View pixels per unzoomed page unit.
     */
    protected float scaleValue = 1.0F;

    /**
     * Reloads the HQ layer when the visible part or the page size changed, or when forced.
     */
    public Runnable refreshHqAPTask;
    /**
     * Reloads the whole-page layer, e.g. after the page content changed.
     */
    protected Runnable refershNormalApTask;
    protected Runnable refreshFlinEndTask;

    /**
     * A draw for a newly loaded layer is due.
     */
    protected final AtomicBoolean drawRequested = new AtomicBoolean();
    /**
     * Draws in progress.
     */
    protected final AtomicInteger drawCount = new AtomicInteger();
    /**
     * A forced HQ refresh is waiting to run.
     */
    protected final AtomicBoolean refreshPending = new AtomicBoolean();
    /**
     * Draw requests held back by the three flags above; one draw serves them all.
     */
    protected final Queue<Integer> drawQueue = new ConcurrentLinkedQueue<>();

    private final PageBitmapTarget normalTarget;
    private final PageBitmapTarget hqTarget;
    /**
     * Page width in view pixels of each layer as loaded (0 for none), and as last requested.
     */
    private float normalPageWidth;
    private float hqPageWidth;
    private float requestedNormalWidth;
    private float requestedHqWidth;
    /**
     * Part of the page the HQ layer covers, in view pixels at hqPageWidth, and the part last
     * requested.
     */
    private final RectF hqRect = new RectF();
    private final RectF requestedHqRect = new RectF();
    /**
     * Visible part of the page when the HQ layer was last refreshed.
     */
    private final RectF currentHqRect = new RectF();
    private boolean forceUpdateHQAp;
    private boolean hqDirty;

    private final Paint backgroundPaint = new Paint();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF drawRect = new RectF();

    public PageView(Context context) {
        this(context, null);
    }

    public PageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A ViewGroup skips onDraw unless told otherwise.
        setWillNotDraw(false);
        backgroundPaint.setColor(0xFFFFFFFF);
        normalTarget = new PageBitmapTarget(context, false, false, NORMAL_KEY);
        hqTarget = new PageBitmapTarget(context, false, false, HQ_KEY);
        normalTarget.setLoadListener(this::onLayerLoaded);
        hqTarget.setLoadListener(this::onLayerLoaded);
        refershNormalApTask = this::refreshNormal;
        refreshHqAPTask = this::refreshHq;
        refreshFlinEndTask = this::refreshHq;
    }

    public int getPageNum() {
        return pageNum;
    }

    void setPageNum(int pageNum) {
        this.pageNum = pageNum;
        this.pageIndex = pageNum;
    }

    public float getScaleValue() {
        return scaleValue;
    }

    void setScaleValue(float scaleValue) {
        this.scaleValue = scaleValue;
    }

    public ReaderView getParentView() {
        return parentView;
    }

    void setParentView(ReaderView parentView) {
        this.parentView = parentView;
        updateBackgroundColor();
    }

    protected void setPDFDocument(CPDFDocument pdfDocument) {
        this.pdfDocument = pdfDocument;
        this.currentPage = pdfDocument != null ? pdfDocument.pageAtIndex(pageIndex) : null;
        normalTarget.setDocument(pdfDocument);
        hqTarget.setDocument(pdfDocument);
    }

    /**
     * Called by the reader after the view got its page and document; the page is loaded once the
     * view is laid out.
     */
    void initView() {
        onInitView();
        post(refreshHqAPTask);
    }

    protected void onInitView() {
    }

    /**
     * Called before the view goes back to the pool: pending refreshes and loads are dropped.
     */
    void release() {
        removeCallbacks(refershNormalApTask);
        removeCallbacks(refreshHqAPTask);
        removeCallbacks(refreshFlinEndTask);
        pauseRender();
        forceUpdateHQAp = false;
        refreshPending.set(false);
        drawRequested.set(false);
        drawQueue.clear();
        onReleaseView();
    }

    protected void onReleaseView() {
    }

    /**
     * Frees both layers; called when the view leaves the reader.
     */
    void recycle() {
        normalTarget.release();
        hqTarget.release();
        normalPageWidth = 0;
        requestedNormalWidth = 0;
        clearHq();
    }

    /**
     * Called while the page is being rescaled: loads for the old size are dropped, and the layers
     * already loaded are drawn stretched to the new size.
     */
    void refreshRender() {
        pauseRender();
        invalidate();
    }

    void pauseRender() {
        normalTarget.clear(false);
        hqTarget.clear(false);
        // what was requested but not loaded is requested again on the next refresh
        requestedNormalWidth = normalPageWidth;
        requestedHqWidth = hqPageWidth;
        requestedHqRect.set(hqRect);
    }

    public void setForceUpdateHQAp(boolean forceUpdateHQAp) {
        this.forceUpdateHQAp = forceUpdateHQAp;
        refreshPending.set(forceUpdateHQAp);
    }

    void updateBackgroundColor() {
        if (parentView != null) {
            backgroundPaint.setColor(parentView.getReadBackgroundColor());
        }
        invalidate();
    }

    public RectF getCurrentHqRect() {
        return currentHqRect;
    }

    /**
     * Whether the rect, in this view's pixels, overlaps the part of the page that is on screen.
     */
    public boolean containsInDisplay(RectF rect) {
        RectF visible = new RectF();
        return getVisibleRect(visible) && RectF.intersects(visible, rect);
    }

    /**
     * The part of this view inside the reader's bounds, in this view's pixels.
     */
    private boolean getVisibleRect(RectF out) {
        out.set(0, 0, getWidth(), getHeight());
        if (parentView == null) {
            return !out.isEmpty();
        }
        if (!out.intersect(-getLeft(), -getTop(), parentView.getWidth() - getLeft(), parentView.getHeight() - getTop())) {
            out.setEmpty();
            return false;
        }
        return true;
    }

    private void refreshNormal() {
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        float factor = normalFactor(width, height);
        if (loadRegion(normalTarget, new RectF(0, 0, width, height), factor)) {
            requestedNormalWidth = width;
            // the content may have changed, so the HQ layer is loaded again on its next refresh
            hqDirty = true;
        }
    }

    private void refreshHq() {
        refreshPending.set(false);
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        if (requestedNormalWidth != width) {
            refreshNormal();
        }
        RectF visible = new RectF();
        boolean onScreen = getVisibleRect(visible);
        currentHqRect.set(visible);
        if (normalFactor(width, height) >= 1.0F || !onScreen) {
            // the whole-page layer is sharp enough, or nothing is shown
            clearHq();
        } else if (hqDirty || forceUpdateHQAp || requestedHqWidth != width || !visible.equals(requestedHqRect)) {
            if (loadRegion(hqTarget, visible, 1.0F)) {
                requestedHqWidth = width;
                requestedHqRect.set(visible);
                hqDirty = false;
            }
        }
        forceUpdateHQAp = false;
        if (!drawQueue.isEmpty()) {
            invalidate();
        }
    }

    private void clearHq() {
        hqTarget.clear(true);
        hqPageWidth = 0;
        requestedHqWidth = 0;
        hqRect.setEmpty();
        requestedHqRect.setEmpty();
    }

    /**
     * Bitmap pixels per view pixel for the whole-page layer: at most the reader's area in pixels.
     */
    private float normalFactor(int width, int height) {
        float maxPixels = parentView != null ? (float) parentView.getWidth() * parentView.getHeight() : 0;
        if (maxPixels <= 0) {
            maxPixels = (float) width * height;
        }
        return Math.min(1.0F, (float) Math.sqrt(maxPixels / ((float) width * height)));
    }

    /**
     * Loads the region (view pixels) of the page, scaled by factor, into the target. The page as
     * drawn at full size is described by how much is cut off each side of the region.
     */
    private boolean loadRegion(PageBitmapTarget target, RectF region, float factor) {
        CPDFPage page = pdfDocument != null ? pdfDocument.pageAtIndex(pageIndex) : null;
        if (page == null || !page.isValid()) {
            return false;
        }
        RectF pageSize = page.getSize();
        if (pageSize == null || pageSize.isEmpty()) {
            return false;
        }
        // In crop mode the view shows the crop box, so the full page is larger than the view.
        RectF shown = parentView != null && parentView.isCropMode() ? page.getCropBounds() : pageSize;
        if (shown == null || shown.isEmpty()) {
            return false;
        }
        float viewScale = getWidth() / shown.width();
        float left = (shown.left - pageSize.left) * viewScale + region.left;
        float top = (shown.top - pageSize.top) * viewScale + region.top;
        int fullWidth = Math.round(pageSize.width() * viewScale * factor);
        int fullHeight = Math.round(pageSize.height() * viewScale * factor);
        int cropLeft = Math.round(left * factor);
        int cropTop = Math.round(top * factor);
        int width = Math.min(Math.round(region.width() * factor), fullWidth - cropLeft);
        int height = Math.min(Math.round(region.height() * factor), fullHeight - cropTop);
        if (width <= 0 || height <= 0) {
            return false;
        }
        target.setPageIndex(pageIndex);
        target.setCropLeft(cropLeft);
        target.setCropTop(cropTop);
        target.setCropRight(fullWidth - cropLeft - width);
        target.setCropBottom(fullHeight - cropTop - height);
        target.setWidth(width);
        target.setHeight(height);
        target.load();
        return true;
    }

    private void onLayerLoaded(boolean lowPriority, String cacheKey) {
        if (HQ_KEY.equals(cacheKey)) {
            hqPageWidth = requestedHqWidth;
            hqRect.set(requestedHqRect);
        } else {
            normalPageWidth = requestedNormalWidth;
        }
        drawRequested.set(true);
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // Requests held back until now are served by this draw; those made while it runs need the
        // next one.
        drawRequested.set(false);
        drawQueue.clear();
        drawCount.incrementAndGet();
        try {
            super.draw(canvas);
        } finally {
            drawCount.decrementAndGet();
        }
        if (drawQueue.poll() != null) {
            drawQueue.clear();
            postInvalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        canvas.drawRect(0, 0, width, height, backgroundPaint);
        Bitmap normal = normalTarget.getBitmap();
        if (normal != null && !normal.isRecycled()) {
            drawRect.set(0, 0, width, height);
            canvas.drawBitmap(normal, null, drawRect, bitmapPaint);
        }
        Bitmap hq = hqTarget.getBitmap();
        if (hq != null && !hq.isRecycled() && hqPageWidth > 0) {
            // stretched along with the page while a pinch changes its size
            float ratio = width / hqPageWidth;
            drawRect.set(hqRect.left * ratio, hqRect.top * ratio, hqRect.right * ratio, hqRect.bottom * ratio);
            canvas.drawBitmap(hq, null, drawRect, bitmapPaint);
        }
    }
}
