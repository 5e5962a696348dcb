package com.bririzo.ui.reader;

import android.graphics.RectF;

import java.util.List;

/**
 * Base of the page size providers: from the unzoomed page sizes, the fit mode and the zoom, it
 * lays out one rect per page in content coordinates.
 */
public abstract class PageSizeProvider {

    protected float zoom = 1.0F;
    /**
     * The view size the page rects were last laid out for.
     */
    protected float viewWidth;
    protected float viewHeight;
    /**
     * Gap between pages, in pixels; it does not scale with the zoom.
     */
    protected float pageSpacing;

    public abstract float getContentWidth();

    public abstract float getContentHeight();

    public abstract void layoutPages();

    public abstract RectF getPageRect(int pageIndex);

    public abstract PageSizeProvider setZoom(float zoom);

    public abstract PageSizeProvider setPageSizes(List<RectF> pageSizes);

    public abstract PageSizeProvider setFitMode(boolean fitMode);

    /**
     * Unzoomed size of the page.
     */
    abstract RectF getPageSize(int pageIndex);

    /**
     * Laid-out width divided by the unzoomed width.
     */
    abstract float getPageScale(int pageIndex);

    float getFitWidth() {
        return viewWidth;
    }
}
