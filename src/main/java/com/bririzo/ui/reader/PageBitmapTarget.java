/*
 * Glide Target that renders one PDF page into a Bitmap. Callers set the document, page index, size
 * and crop edges through setters, then call load, which clears any earlier request and builds an
 * AnnotSource from those values as both model and signature. When Glide delivers, onBitmapReady
 * keeps the bitmap and a private mutable copy in cachedBitmap, and getBitmap falls back to that
 * copy once the Glide bitmap is cleared or recycled. The cancelled flag, set by onDestroy and
 * cleared by onStart, blocks loading and delivery while it is set.
 */
package com.bririzo.ui.reader;

import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.request.transition.Transition;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.page.CPDFPage;

import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.AnnotSource;

import com.bumptech.glide.request.Request;

public class PageBitmapTarget implements Target {

    /**
     * Called after each delivered bitmap with this target's lowPriority flag and cacheKey.
     */
    interface LoadCompleteListener {
        void onLoadComplete(boolean lowPriority, String cacheKey);
    }

    private Context context;
    private LoadCompleteListener loadListener;
    private Bitmap bitmap;
    private Bitmap cachedBitmap;
    private AnnotSource loadRequest;
    /**
     * Passed unchanged into AnnotSource; −1 until setPriority is called.
     */
    private int priority = -1;
    /**
     * Set by onDestroy and cleared by onStart; load and onBitmapReady both check it.
     */
    private AtomicBoolean cancelled = new AtomicBoolean();
    private boolean isThumbnail;
    private boolean preload;
    /**
     * Set true in the constructor and not changed in this class; it picks no memory cache, no disk
     * cache and LOW priority in load, and makes onLoadCleared drop the bitmap.
     */
    private boolean lowPriority;
    private String cacheKey;
    private CPDFDocument document;

    private int width;
    private int height;
    private int rotation;
    private int cropTop;
    private int cropBottom;
    private int cropLeft;
    private int cropRight;
    private int pageIndex;
    private int offsetY;

    private Request request;

    public PageBitmapTarget(Context context, boolean preload, boolean isThumbnail, String cacheKey) {
        this.context = context;
        this.preload = preload;
        this.isThumbnail = isThumbnail;
        this.lowPriority = true;
        this.cacheKey = cacheKey;
    }

    public int getCropLeft() {
        return cropLeft;
    }

    public int getHeight() {
        return height;
    }

    public int getOffsetY() {
        return offsetY;
    }

    /**
     * Glide.with can throw IllegalArgumentException for a destroyed context; that is ignored so
     * release still drops the bitmaps.
     */
    public void release() {
        try {
            Glide.with(context).clear(this);
        } catch (IllegalArgumentException ignored) {
        }

        // The Glide bitmap is only dereferenced because Glide manages it; cachedBitmap is this
        // target's own copy, so it is recycled.
        bitmap = null;
        if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
            cachedBitmap.recycle();
            cachedBitmap = null;
        }
    }

    @Override
    public void onDestroy() {
        cancelled.set(true);
    }

    /**
     * 重新加载Bitmap
     * */
    public void load() {
        RequestManager requestManager = null;
        try {
            requestManager = Glide.with(context);
        } catch (IllegalArgumentException ignored) {
        }
        if (requestManager == null) {
            return;
        }
        // The earlier request is cleared first so the new one replaces it; this happens before the
        // cancelled check, so a destroyed target still drops the old request.
        requestManager.clear(this);
        if (cancelled.get()) {
            return;
        }
        // Any exception while building or starting the request is swallowed, and an invalid
        // document or page returns early; in both cases the previous bitmap stays.
        try {
            if (document == null || !document.isValid()) {
                return;
            }

            CPDFPage cpdfPage = document.pageAtIndex(pageIndex);
            if (cpdfPage == null || !cpdfPage.isValid()) {
                return;
            }
            String filePath = document.getFileName();
            String absolutePath = document.getAbsolutePath();
            Uri uri = document.getUri();
            // Collects every value that decides the rendering; set size and crop before calling
            // load.
            loadRequest = new AnnotSource(filePath,
                    uri,
                    absolutePath,
                    cpdfPage,
                    pageIndex,
                    cropTop,
                    cropBottom,
                    cropLeft,
                    cropRight,
                    width,
                    height,
                    priority,
                    preload,
                    isThumbnail,
                    lowPriority);

            // lowPriority picks skipMemoryCache, DiskCacheStrategy.NONE and LOW priority;
            // otherwise the memory cache, RESOURCE disk caching and HIGH priority.
            RequestBuilder requestBuilder = (RequestBuilder) requestManager.asBitmap().skipMemoryCache(lowPriority);
            requestBuilder = (RequestBuilder) requestBuilder.diskCacheStrategy(lowPriority ? DiskCacheStrategy.NONE : DiskCacheStrategy.RESOURCE);
            requestBuilder = (RequestBuilder) requestBuilder.priority(lowPriority ? Priority.LOW : Priority.HIGH);
            // The same AnnotSource object serves as the cache signature and the model that is
            // loaded.
            requestBuilder = (RequestBuilder) requestBuilder.signature(loadRequest);
            requestBuilder = (RequestBuilder) requestBuilder.load(loadRequest);
            requestBuilder.into(this);
        } catch (Exception ignored) {
        }
    }

    public void clearLoadListener() {
        loadListener = null;
    }

    public int getWidth() {
        return width;
    }

    public int getRotation() {
        return rotation;
    }

    public int getCropRight() {
        return cropRight;
    }

    /**
     * Prefers the live Glide bitmap, then the copy; null if neither exists.
     */
    public Bitmap getBitmap() {
        return bitmap == null || bitmap.isRecycled() ? cachedBitmap : bitmap;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setCropBottom(int cropBottom) {
        this.cropBottom = cropBottom;
    }

    public void setCropRight(int cropRight) {
        this.cropRight = cropRight;
    }

    public void setCropLeft(int cropLeft) {
        this.cropLeft = cropLeft;
    }

    public void setCropTop(int cropTop) {
        this.cropTop = cropTop;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public void getSize(SizeReadyCallback cb) {
        // Reports the stored size at once, so width and height must be set before load.
        cb.onSizeReady(width, height);
    }

    /**
     * Nothing to remove, because getSize never keeps the callback.
     */
    @Override
    public void removeCallback(SizeReadyCallback cb) {

    }

    @Override
    public Request getRequest() {
        return request;
    }

    @Override
    public void onLoadCleared(Drawable drawable) {
        // Only low-priority targets drop the Glide bitmap here; cachedBitmap survives, so
        // getBitmap still returns the last rendering.
        if (lowPriority) {
            bitmap = null;
        }
    }

    @Override
    public void onLoadFailed(Drawable drawable) {
        // The copy in cachedBitmap is kept, so a failed reload still shows the previous page
        // image.
        bitmap = null;

    }

    @Override
    public void onLoadStarted(Drawable drawable) {

    }

    @Override
    public void onResourceReady(Object o, Transition transition) {
        // The request is built with asBitmap, so the resource is always cast to Bitmap.
        onBitmapReady((Bitmap) o, transition);
    }

    public void onBitmapReady(Bitmap resource, Transition transition) {
        // Results arriving after onDestroy and before the next onStart are dropped without calling
        // the listener.
        if (cancelled.get()) {
            return;
        }

        bitmap = resource;
        if (bitmap != null && !bitmap.isRecycled()) {
            // The previous copy is recycled before a new one replaces it.
            if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
                cachedBitmap.recycle();
                cachedBitmap = null;
            }

            // The mutable copy belongs to this target and stays valid after Glide clears its own
            // bitmap; prepareToDraw lets the platform get the Glide bitmap ready for drawing.
            cachedBitmap = bitmap.copy(bitmap.getConfig(), true);
            bitmap.prepareToDraw();
        }

        // Notified after storing, whether or not a copy was made.
        if (loadListener != null) {
            loadListener.onLoadComplete(lowPriority, cacheKey);
        }
    }

    @Override
    public void onStart() {
        cancelled.set(false);
    }

    @Override
    public void onStop() {

    }

    @Override
    public void setRequest(Request request) {
        this.request = request;
    }

    public void setDocument(CPDFDocument document) {
        this.document = document;
    }

    public void setLoadListener(LoadCompleteListener loadListener) {
        this.loadListener = loadListener;
    }

    /**
     * Like release, but it leaves cachedBitmap alone and drops the Glide bitmap only when asked.
     */
    public void clear(boolean clearBitmap) {
        try {
            Glide.with(context).clear(this);
        } catch (IllegalArgumentException ignored) {
        }
        if (clearBitmap) {
            bitmap = null;
        }
    }
}
