/*
 * Displays a PDF document as a scrollable, zoomable group of page child views. reloadDocument runs
 * a background job that reads every page's size into pageRectList, and after it succeeds onLayout
 * has the active size provider (continuous or paged) compute page rectangles. onLayout then keeps
 * PageView children only for pages near the visible rectangle at (offsetX, offsetY) and hands the
 * rest back to a pool. Touches go to a gesture detector, then to pinch scaling, then to the active
 * page layout controller, whose scroll callbacks post appearance refreshes and notify registered
 * reader callbacks. In edit mode, soft-keyboard and hardware key input is forwarded to a render
 * keyboard listener.
 */
package com.bririzo.ui.reader;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.bumptech.glide.Registry;
import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.edit.KeyboardInputListener;
import com.bririzo.core.edit.OnSelectEditAreaChangeListener;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.edit.CPDFEditPageRenderKeyboardInputListener;
import com.bririzo.ui.utils.CPDFWorker;
import com.bririzo.ui.widget.CustomScaleGesture;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import callback.CallbackList;

import unnamed.AnnotAppearanceModel;
import unnamed.AnnotDataLoader;
import unnamed.AnnotLoader;
import unnamed.AnnotSource;

public class ReaderView extends ViewGroup
        implements CustomScaleGesture.OnScaleGestureListener,
        GestureDetector.OnGestureListener,
        PageLayoutController.ScrollListener,
        KeyboardInputListener,
        View.OnKeyListener {

    /**
     * Scroll axis. When true, pages are stacked top to bottom, and updateCurrentPage and onScale
     * use the vertical axis for the center test and the page-spacing correction.
     */
    private boolean verticalMode = true;
    private boolean continueMode = true;
    /**
     * Together with coverPageMode this decides how pages group into spreads. With a cover, page 0
     * stands alone and later pages pair as (1, 2), (3, 4), and so on; without one, pages pair as
     * (0, 1), (2, 3).
     */
    private boolean doublePageMode = true;
    private boolean coverPageMode = true;
    /**
     * When set, the load job sizes each page from its crop bounds moved to the origin, not from
     * its full page size.
     */
    private boolean cropMode;

    protected CPDFDocument pdfDocument;
    /**
     * Unscaled size of each page, filled in page order by the load job and handed to the size
     * provider by updateLayout. It is rebuilt on every reload.
     */
    private List<RectF> pageRectList;
    /**
     * Set by the load job from the document. It stays 0 until the first load runs, so
     * setDisplayPageIndex drops every jump before then.
     */
    private int pageCount = 0;
    protected boolean scrollEnabled = true;
    /**
     * There are two layout controllers and two size providers; pageLayout and sizeProvider point
     * at the pair that matches continueMode, chosen in init and setContinueMode.
     */
    private ContinuousLayout continuousLayout;
    private PagedLayout pagedLayout;
    private PageSizeProvider sizeProvider;
    private ContinuousSizeProvider continuousSizes;
    private PagedSizeProvider pagedSizes;
    private PageLayoutController pageLayout;
    private PageViewPool pageViewPool;
    /**
     * Index of the current page. updateCurrentPage moves it as pages cross the view's center line,
     * and relayouts, zooms and jumps scroll back to it.
     */
    private int pageNum = 0;
    protected IDocumentStatusCallback documentStatusCallback;

    /**
     * loaded turns true only when a load job returns TRUE, and onLayout does nothing until then.
     * Each reload request sets pendingReload, which makes a job already running stop. needsLayout
     * makes the next onLayout recompute rectangles and rebuild the children.
     */
    private boolean loaded = false, pendingReload = false, needsLayout = false;
    /**
     * Passed to the size provider as its fit mode; re-read on every configuration change.
     */
    private boolean portrait = true;
    private int viewWidth;
    private int viewHeight;
    /**
     * Current zoom. setScale and onScale always clamp it between minScale and getScaleMax.
     */
    private float scale = 1.0F;
    private float minScale = 0.5F;
    /**
     * Pinch focus captured in onScaleBegin. focusOffset is the focus in view pixels; focusRatio is
     * the focus as a fraction of the current spread's width or height, and it is set only in paged
     * mode.
     */
    private float focusRatioX;
    private float focusRatioY;
    private float focusOffsetX;
    private float focusOffsetY;
    /**
     * When set, the next onLayout posts a high-quality refresh. Set after a pinch ends and by
     * setScale.
     */
    private boolean pendingScaleLayout = false;
    private boolean configChanged = false;

    /**
     * Lets onInterceptTouchEvent take touches away from the page children.
     */
    protected boolean interceptTouch = false;
    private CustomScaleGesture scaleGesture;
    private GestureDetector gestureDetector;
    /**
     * Runs the document load jobs; emptied on detach.
     */
    CPDFWorker worker;
    private CPDFWorker.Job<Boolean> loadJob;

    /**
     * Scroll position of the view's top-left corner in content coordinates. Page rectangles are
     * shifted by minus this offset to get child bounds.
     */
    private float offsetX = 0.0F;
    private float offsetY = 0.0F;
    /**
     * Page index mapped to whether a child already shows it. Rebuilt on every onLayout: false
     * means the page needs a new child.
     */
    private SparseBooleanArray visiblePages;
    /**
     * Reused scratch rectangle for child bounds, so layout does not allocate on each pass.
     */
    private RectF tempRect;
    private int readBackgroundColor = 0xFFFFFFFF;

    /**
     * Every IReaderViewCallback added through setReaderViewCallback; each one receives the scroll
     * and page-change notices.
     */
    protected CallbackList callbacks;
    protected boolean drawFlag = false;
    /**
     * Children found outside the kept range during onLayout, collected so they can be removed
     * after the scan.
     */
    private ArrayList<PageView> recycledPages;
    /**
     * Set by a long press. Until the next down event, touches skip the page layout controller, so
     * the page does not scroll.
     */
    private boolean longPressed = false;
    protected boolean equalPageWidths = false;
    protected boolean lockCrossAxisScroll = false;
    protected int topMargin = 0;
    protected int bottomMargin = 0;
    protected int sideMargin = 0;
    protected boolean scrollLocked = false;
    protected int keyboardMargin = 0;
    protected int horizontalPadding = 0;
    protected boolean paddingInsideContent = false;
    protected boolean showScrollbar = true;
    /**
     * Visible area in content coordinates, recomputed on each onLayout from the offset and the
     * view size.
     */
    private final RectF visibleRect = new RectF();
    /**
     * isEditMode needs touchMode EDIT together with viewMode PDFEDIT.
     */
    protected CPDFReaderView.TouchMode touchMode = CPDFReaderView.TouchMode.BROWSE;
    protected CPDFReaderView.ViewMode viewMode = CPDFReaderView.ViewMode.VIEW;

    OnSelectEditAreaChangeListener selectEditAreaListener = null;
    private PointF addImagePoint;
    private int addImagePage;

    /**
     * Pages whose next appearance refresh must be forced to high quality. Set by reloadPages(list)
     * and trimmed by removeHQApListIndex.
     */
    List<Integer> hqPageNums = null;
    CPDFEditPageRenderKeyboardInputListener renderKeyboardInputListener;

    protected boolean canScale = true;

    protected boolean editAreaMoving = false;

    /**
     * Sized to the page count on each load.
     */
    private SparseArray<RectF> pageRects;

    InputConnection inputConnection;

    /**
     * Deletes a file, or a directory tree depth first. Children are always asked to delete
     * themselves; path itself goes only when removeSelf is true and, for a directory, only once it
     * is empty. An empty path returns at once. An exception is printed and ends only the call
     * where it happened, so the parent call goes on with its other children.
     */
    private void deleteFiles(String path, boolean removeSelf) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        try {
            File root = new File(path);
            if (root.isDirectory()) {
                File[] files = root.listFiles();
                for (File file : files) {
                    deleteFiles(file.getAbsolutePath(), true);
                }
            }
            // A directory is deleted only after it is emptied, so one child that cannot be deleted
            // also keeps every directory above it.
            if (removeSelf && (!root.isDirectory() || root.listFiles().length == 0)) {
                root.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Built once in the constructor, so the same instance can be posted and later cancelled with
     * removeCallbacks.
     */
    private final Runnable hqRefreshTask;
    private final Runnable endScrollTask;
    private final Runnable scrollingTask;

    /**
     * Each constructor builds the same collections, runnables and keyboard input connection, then
     * init wires up the layouts, gestures and worker.
     */
    public ReaderView(Context context) {
        super(context);
        callbacks = new CallbackList();
        visiblePages = new SparseBooleanArray();
        tempRect = new RectF();
        recycledPages = new ArrayList<>();
        hqRefreshTask = () -> ReaderView.this.refreshHqTasks();
        endScrollTask = () -> ReaderView.this.notifyEndScroll();
        scrollingTask = () -> ReaderView.this.notifyScrolling();
        inputConnection = new SoftKeyboardHelper.KeyboardInputConnection(this, true, this);
        init(context);
    }

    /**
     * Same setup, for inflation from XML.
     */
    public ReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        callbacks = new CallbackList();
        visiblePages = new SparseBooleanArray();
        tempRect = new RectF();
        recycledPages = new ArrayList<>();
        hqRefreshTask = () -> ReaderView.this.refreshHqTasks();
        endScrollTask = () -> ReaderView.this.notifyEndScroll();
        scrollingTask = () -> ReaderView.this.notifyScrolling();
        inputConnection = new SoftKeyboardHelper.KeyboardInputConnection(this, true, this);
        init(context);
    }

    /**
     * Same setup, for inflation with a default style attribute.
     */
    public ReaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        callbacks = new CallbackList();
        visiblePages = new SparseBooleanArray();
        tempRect = new RectF();
        recycledPages = new ArrayList<>();
        hqRefreshTask = () -> ReaderView.this.refreshHqTasks();
        endScrollTask = () -> ReaderView.this.notifyEndScroll();
        scrollingTask = () -> ReaderView.this.notifyScrolling();
        inputConnection = new SoftKeyboardHelper.KeyboardInputConnection(this, true, this);
        init(context);
    }

    /**
     * Every child must be a PageView. Removing a queued copy before posting keeps repeated calls
     * from stacking tasks on a page.
     */
    private void refreshHqTasks() {
        for (int i = 0; i < this.getChildCount(); ++i) {
            PageView pageView = (PageView) this.getChildAt(i);
            pageView.removeCallbacks(pageView.refreshHqAPTask);
            pageView.post(pageView.refreshHqAPTask);
        }

    }

    /**
     * Cancels any end-of-scroll notice that is still queued, so onEndScroll fires only after the
     * full delay passes with no scrolling, then tells every callback that scrolling is under way.
     */
    private void notifyScrolling() {
        this.removeCallbacks(this.endScrollTask);
        Iterator<IReaderViewCallback> iterator = this.callbacks.iterator();

        while (iterator.hasNext()) {
            IReaderViewCallback callback = iterator.next();
            callback.onScrolling();
        }

    }

    /**
     * Runs endScrollTask, which the scroll-end listeners post 500 ms after motion stops.
     */
    private void notifyEndScroll() {
        Iterator<IReaderViewCallback> iterator = this.callbacks.iterator();

        while (iterator.hasNext()) {
            IReaderViewCallback callback = iterator.next();
            callback.onEndScroll();
        }

    }

    /**
     * Defers a normal- or high-quality refresh of the children to a later message-loop pass, so it
     * runs after the layout that is in progress.
     */
    private void postRefresh(boolean highQuality) {
        if (highQuality) {
            this.post(() -> ReaderView.this.refreshHqAps());
        } else {
            this.post(() -> ReaderView.this.refreshNormalAps());
        }

    }

    /**
     * Normal-quality counterpart of refreshHqAps: each child re-posts its normal appearance task
     * once, with no forced flag.
     */
    private void refreshNormalAps() {
        for (int i = 0; i < this.getChildCount(); ++i) {
            PageView pageView = (PageView) this.getChildAt(i);
            if (pageView != null) {
                pageView.removeCallbacks(pageView.refershNormalApTask);
                pageView.post(pageView.refershNormalApTask);
            }
        }

    }

    /**
     * Like refreshHqAps, but each child posts its fling-end task. Pages listed in hqPageNums are
     * flagged to force a high-quality update; all others have the flag cleared. With hqPageNums
     * null, every child is cleared.
     */
    private void refreshFlingEndAps() {
        for (int i = 0; i < this.getChildCount(); ++i) {
            PageView pageView = (PageView) this.getChildAt(i);
            if (this.hqPageNums == null || !this.hqPageNums.contains(pageView.getPageNum())) {
                pageView.setForceUpdateHQAp(false);
            } else {
                pageView.setForceUpdateHQAp(true);
            }

            pageView.removeCallbacks(pageView.refreshFlinEndTask);
            pageView.post(pageView.refreshFlinEndTask);
        }
    }

    /**
     * Sets or clears each child's forced high-quality flag from hqPageNums, then re-posts its
     * high-quality appearance task once.
     */
    private void refreshHqAps() {
        for (int i = 0; i < this.getChildCount(); ++i) {
            PageView pageView = (PageView) this.getChildAt(i);
            if (this.hqPageNums == null || !this.hqPageNums.contains(pageView.getPageNum())) {
                pageView.setForceUpdateHQAp(false);
            } else {
                pageView.setForceUpdateHQAp(true);
            }

            pageView.removeCallbacks(pageView.refreshHqAPTask);
            pageView.post(pageView.refreshHqAPTask);
        }
    }

    /**
     * Clears Glide's in-memory cache. Called before each load job starts and when the view is
     * detached.
     */
    void clearGlideMemory() {
        Glide glide = Glide.get(this.getContext());
        if (glide != null) {
            glide.clearMemory();
        }

    }

    /**
     * Asks each child to refresh its render; called when zooming starts or the scale changes.
     */
    private void refreshPageRender() {
        for (int i = 0; i < this.getChildCount(); ++i) {
            PageView pageView = (PageView) this.getChildAt(i);
            if (pageView != null) {
                pageView.refreshRender();
            }
        }

    }

    /**
     * Stores the scroll offset and requests a layout, which moves the children from it. In edit
     * mode the view itself is not invalidated.
     */
    protected void setOffset(float x, float y) {
        this.offsetX = x;
        this.offsetY = y;
        if (!this.isEditMode()) {
            this.invalidate();
        }

        this.requestLayout();
    }

    /**
     * Hands x and y to the controller's scrollBy.
     */
    protected void scrollOffsetTo(float x, float y) {
        if (this.pageLayout != null) {
            this.pageLayout.scrollBy(x, y);
        }

    }

    protected float getOffsetHorizontal() {
        return this.offsetX;
    }

    protected float getOffsetVertical() {
        return this.offsetY;
    }

    /**
     * Removes job from the worker's queue.
     */
    public void cancelJob(CPDFWorker.Job job) {
        if (this.worker != null) {
            this.worker.clear(job);
        }

    }

    /**
     * Queues job on the worker; does nothing after the worker is gone.
     */
    public void equeueJob(CPDFWorker.Job job) {
        if (this.worker != null) {
            this.worker.enqueue(job);
        }

    }

    public void reloadPages() {
        this.reloadDocument();
    }

    /**
     * Stores the pages that need a forced high-quality refresh after this reload, then reloads.
     * The list is kept as given and is trimmed later by removeHQApListIndex.
     */
    public void reloadPages(List<Integer> pageNums) {
        this.hqPageNums = pageNums;
        this.reloadDocument();
    }

    /**
     * Starts a fresh background load of page sizes. It reports onLoading, marks any running job to
     * stop, cancels the queued one and enqueues a new job. loaded stays false until that job's
     * onPostExecute gets TRUE.
     */
    private void reloadDocument() {
        if (this.documentStatusCallback != null) {
            this.documentStatusCallback.onLoading();
        }

        // A job that is already running checks this before each page, so it stops early and
        // returns FALSE, leaving the layout to the newer job.
        this.pendingReload = true;
        this.cancelJob(this.loadJob);
        this.loadJob = new CPDFWorker.Job<Boolean>() {
            @Override
            public Boolean doInBackground() {
                // Cleared as the job starts, so only a newer request (which sets it again) aborts it.
                ReaderView.this.pendingReload = false;
                // Runs inside the job because Glide's disk cache clearing must not run on the main
                // thread.
                ReaderView.this.clearCaches();
                // With no document, the load fails at once and loaded stays false.
                if (ReaderView.this.pdfDocument == null) {
                    if (ReaderView.this.documentStatusCallback != null) {
                        ReaderView.this.documentStatusCallback.onLoadFailed();
                    }

                    return Boolean.FALSE;
                } else {
                    // Fresh containers are built for every load. releaseAllPages is called before
                    // any page is fetched again.
                    ReaderView.this.pageCount = ReaderView.this.pdfDocument.getPageCount();
                    ReaderView.this.pageRectList = Collections.synchronizedList(new ArrayList(ReaderView.this.pageCount));
                    ReaderView.this.pageRects = new SparseArray(ReaderView.this.pageCount);
                    ReaderView.this.pdfDocument.releaseAllPages();
                    int i = 0;

                    // Returns TRUE only after every page has a size. A newer request breaks out to
                    // the FALSE return below, leaving only part of the list filled.
                    while (true) {
                        if (i >= ReaderView.this.pageCount) {
                            return Boolean.TRUE;
                        }

                        // a newer reload request aborts this one
                        if (ReaderView.this.pendingReload) {
                            break;
                        }

                        CPDFPage page = ReaderView.this.pdfDocument.pageAtIndex(i);
                        RectF size;
                        if (page != null) {
                            // Crop bounds (20, 30, 520, 730), for example, become (0, 0, 500,
                            // 700): only the cropped width and height are kept.
                            if (ReaderView.this.cropMode) {
                                size = new RectF(page.getCropBounds());
                                size.offset(-size.left, -size.top);
                            } else {
                                size = page.getSize();
                            }

                            // A page that exists but reports no size fails the whole load.
                            if (size == null) {
                                if (ReaderView.this.documentStatusCallback != null) {
                                    ReaderView.this.documentStatusCallback.onLoadFailed();
                                }

                                return Boolean.FALSE;
                            }
                        } else {
                            // A page object that cannot be fetched falls back to the document's
                            // size for that index, or to an empty rectangle, so every index still
                            // gets an entry.
                            size = ReaderView.this.pdfDocument.getPageSize(i);
                            if (size == null) {
                                size = new RectF();
                            }
                        }

                        // i always equals the list's current size here, so add(i, size) appends
                        // and the list index matches the page number.
                        synchronized (ReaderView.this.pageRectList) {
                            ReaderView.this.pageRectList.add(i, size);
                        }

                        ++i;
                    }
                }

                return Boolean.FALSE;
            }

            @Override
            public void onPostExecute(Boolean result) {
                // On FALSE (failed or stopped) loaded stays false and nothing is laid out until a
                // later job succeeds.
                ReaderView.this.loaded = result;
                if (ReaderView.this.loaded) {
                    // Forces onLayout to recompute the page rectangles and scroll back to pageNum
                    // with the new sizes.
                    ReaderView.this.needsLayout = true;
                    ReaderView.this.requestLayout();
                    ReaderView.this.invalidate();

                    if (ReaderView.this.documentStatusCallback != null) {
                        ReaderView.this.documentStatusCallback.onLoadComplete();
                    }
                }

            }

            @Override
            public void onPreExecute() {
                super.onPreExecute();
                // Drops bitmaps held in memory before the new load begins.
                ReaderView.this.clearGlideMemory();
            }
        };
        equeueJob(this.loadJob);
        // Marks the document as not loaded from the time a reload is requested, so onLayout stops
        // using the old page data.
        this.loaded = false;
    }

    /**
     * Replaces the document and starts loading its page sizes; a null document makes the load
     * report onLoadFailed.
     */
    public void setPDFDocument(CPDFDocument pdfDocument) {
        this.pdfDocument = pdfDocument;
        this.reloadDocument();
    }

    public CPDFDocument getPDFDocument() {
        return this.pdfDocument;
    }

    public void setDocumentStatusCallback(IDocumentStatusCallback documentStatusCallback) {
        this.documentStatusCallback = documentStatusCallback;
    }

    /**
     * Edit mode needs both the PDF-edit view mode and the edit touch mode. It decides whether the
     * soft keyboard gets the custom connection and whether setOffset skips invalidate.
     */
    protected boolean isEditMode() {
        return this.viewMode == CPDFReaderView.ViewMode.PDFEDIT && this.touchMode == CPDFReaderView.TouchMode.EDIT;
    }

    /**
     * Pauses rendering in every child that is attached now.
     */
    public void pauseAllRenderProcess() {
        for (int i = 0; i < this.getChildCount(); ++i) {
            PageView pageView = (PageView) this.getChildAt(i);
            if (pageView != null) {
                pageView.pauseRender();
            }
        }

    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.configChanged = true;
        this.portrait = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        this.pageLayout.onConfigurationChanged(newConfig);
    }

    /**
     * Maps a page index to its spread. Single mode keeps it as is. With a cover, pages 0 to 4 give
     * spreads 0, 1, 1, 2, 2; without a cover they give 0, 0, 1, 1, 2.
     */
    int toSpreadIndex(int position) {
        return !this.doublePageMode ? position : (this.coverPageMode ? position + 1 : position) / 2;
    }

    int getCurrentSpreadIndex() {
        return this.toSpreadIndex(this.pageNum);
    }

    /**
     * Union of the laid-out rectangles of the spread's pages. With a cover, spread 0 is page 0
     * alone and spread n holds pages 2n-1 and 2n; without one, spread n holds pages 2n and 2n+1. A
     * last spread with a single page returns just that page's rectangle.
     */
    RectF getSpreadRect(int spreadIndex) {
        RectF rect = new RectF();
        if (this.doublePageMode) {
            int index;
            if (this.coverPageMode) {
                if (spreadIndex != 0) {
                    index = spreadIndex * 2 - 1;
                    rect.set(this.getPageRect(index));
                    ++index;
                    if (index >= this.getPageCount()) {
                        return rect;
                    }

                    rect.union(this.getPageRect(index));
                } else {
                    rect.set(this.getPageRect(0));
                }
            } else {
                index = spreadIndex * 2;
                rect.set(this.getPageRect(index));
                ++index;
                if (index >= this.getPageCount()) {
                    return rect;
                }

                rect.union(this.getPageRect(index));
            }
        } else {
            rect.set(this.getPageRect(spreadIndex));
        }

        return rect;
    }

    /**
     * Laid-out rectangle of a page in content coordinates, taken from the active provider; an
     * empty rectangle when no provider is set.
     */
    protected RectF getPageBounds(int index) {
        return this.sizeProvider != null ? this.sizeProvider.getPageRect(index) : new RectF();
    }

    RectF getPageRect(int index) {
        return this.sizeProvider != null ? this.sizeProvider.getPageRect(index) : new RectF();
    }

    /**
     * Builds both layout controllers and both size providers and picks the pair for continueMode.
     * setWillNotDraw(false) lets this ViewGroup's own onDraw run.
     */
    private void init(Context context) {
        this.pageViewPool = new PageViewPool(this);
        this.continuousLayout = new ContinuousLayout(this);
        this.pagedLayout = new PagedLayout(this);
        this.continuousLayout.setScrollListener(this);
        this.pagedLayout.setScrollListener(this);
        this.pageLayout = this.continueMode ? this.continuousLayout : this.pagedLayout;
        this.continuousSizes = new ContinuousSizeProvider(this);
        this.pagedSizes = new PagedSizeProvider(this);
        this.sizeProvider = this.continueMode ? this.continuousSizes : this.pagedSizes;
        this.scaleGesture = new CustomScaleGesture(context, this);
        this.gestureDetector = new GestureDetector(context, this);
        this.setOnKeyListener(this);
        this.worker = new CPDFWorker();
        this.setWillNotDraw(false);

        this.setBackground(null);
    }

    /**
     * Checks a spread index against the spread count. With 4 pages and a cover, 4 / 2.0 = 2 allows
     * 0 to 2; without a cover, (4 - 1) / 2.0 = 1.5 allows 0 and 1; single mode allows 0 to 3.
     */
    boolean isPageValid(int pageNum) {
        if (pageNum < 0) {
            return false;
        } else if (this.doublePageMode && this.coverPageMode) {
            return pageNum <= this.pageCount / 2.0F;
        } else {
            return this.doublePageMode ? pageNum <= (this.pageCount - 1) / 2.0F : pageNum < this.pageCount;
        }
    }

    public void setDisplayPageIndex(int position) {
        this.setDisplayPageIndex(position, true);
    }

    public void setDisplayPageIndex(int position, boolean smooth) {
        this.setDisplayPageIndex(position, smooth, (Point) null);
    }

    public void setDisplayPageIndex(int position, Point offset) {
        this.setDisplayPageIndex(position, true, offset);
    }

    /**
     * Out-of-range positions are ignored. A running scroll is stopped at once, but the move itself
     * is posted so it runs after pending work. jumpTargetPage keeps the target so callbacks report
     * it even if layout changes pageNum first.
     */
    public void setDisplayPageIndex(final int position, final boolean smooth, final Point offset) {
        // position + 1 <= pageCount is the same as position < pageCount.
        if ((position + 1 <= this.pageCount) && position >= 0) {
            final int prevPage = this.pageNum;
            if (this.pageLayout != null) {
                this.pageLayout.abortScroll();
            }
            jumpTargetPage = position;
            this.post(() -> ReaderView.this.moveToPage(position, offset, smooth, prevPage));
        }
    }

    /**
     * Sets pageNum before scrolling so the next layout treats it as current. It then removes all
     * children so onLayout rebuilds them at the new place. A smooth jump also reports the page it
     * left through onRecordLastJumpPageNum.
     */
    private void moveToPage(int position, Point offset, boolean smooth, int prevPage) {
        this.pageNum = position;
        if (this.pageLayout != null) {
            this.pageLayout.scrollToPage(position, offset);
        }

        this.removeAllViews();
        if (this.callbacks != null) {
            if (smooth) {
                Iterator<IReaderViewCallback> recordIterator = this.callbacks.iterator();

                while (recordIterator.hasNext()) {
                    IReaderViewCallback cb = recordIterator.next();
                    if (cb != null) {
                        cb.onRecordLastJumpPageNum(prevPage);
                    }
                }
            }

            Iterator<IReaderViewCallback> moveIterator = this.callbacks.iterator();

            while (moveIterator.hasNext()) {
                IReaderViewCallback callback = moveIterator.next();
                if (callback != null) {
                    // A touch-down since the jump resets jumpTargetPage to -1, and then the page
                    // set above is reported.
                    callback.onMoveToChild(jumpTargetPage < 0 ? this.pageNum : jumpTargetPage);
                }
            }
        }

    }

    /**
     * Drives the active controller's scroll animation on each frame.
     */
    @Override
    public void computeScroll() {
        if (this.pageLayout != null) {
            this.pageLayout.computeScroll();
        }

    }

    /**
     * Children keep their touches unless interceptTouch is set; even then, the base ViewGroup
     * decision still applies.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return this.interceptTouch && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The first finger or an extra finger going down starts a new gesture, which
        // re-enables scrolling and clears the long-press and jump-target state.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            this.scrollEnabled = true;
            this.longPressed = false;
            this.jumpTargetPage = -1;
        }

        // Order matters. Pinch scaling only sees events the gesture detector did not consume. The
        // layout controller scrolls only while scrolling is enabled (a zoom turns it off until the
        // next down) and no long press is active.
        boolean processedGesture = this.gestureDetector != null && this.gestureDetector.onTouchEvent(event);
        boolean processedScale = !processedGesture && this.scaleGesture != null && this.canScale && this.scaleGesture.onTouchEvent(event);
        if (this.scrollEnabled && !processedGesture && !this.longPressed && this.pageLayout != null) {
            processedGesture = this.pageLayout.onTouchEvent(event);
        }

        return processedScale || processedGesture || super.onTouchEvent(event);
    }

    /**
     * True only when a child exists for the page and its bounds touch the view, edges included. A
     * page with no child counts as off screen.
     */
    public boolean isPageInScreen(int pageNum) {
        for (int i = 0; i < this.getChildCount(); ++i) {
            PageView pageView = (PageView) this.getChildAt(i);
            if (pageView != null && pageNum == pageView.getPageNum()) {
                return pageView.getTop() <= this.getHeight() && pageView.getBottom() >= 0 && pageView.getLeft() <= this.getWidth() && pageView.getRight() >= 0;
            }
        }

        return false;
    }

    /**
     * The measured size fixes the visible rectangle and the center line that onLayout and
     * updateCurrentPage use.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        this.viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        this.viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        this.measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Sets the spacing on both providers, so switching between continuous and paged mode keeps it.
     */
    protected void setPageSpacing(int spacing) {
        if (this.continuousSizes != null) {
            this.continuousSizes.pageSpacing = spacing;
        }

        if (this.pagedSizes != null) {
            this.pagedSizes.pageSpacing = spacing;
        }

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Nothing is laid out until a load succeeds. If the provider's fit width differs from the
        // measured width by more than one pixel, as after a resize, the page rectangles are
        // recomputed.
        if (this.loaded && this.sizeProvider != null) {
            if (Math.abs(this.sizeProvider.getFitWidth() - this.getMeasuredWidth()) > 1.0F) {
                this.needsLayout = true;
            }

            int i;
            // Full relayout: recompute the page rectangles, drop every child, scroll back to
            // pageNum, then queue normal and high-quality refreshes for the children rebuilt
            // below.
            if (this.needsLayout || this.configChanged) {
                this.updateLayout();
                this.removeAllViewsInLayout();
                if (this.pageLayout != null) {
                    this.pageLayout.scrollToPage(this.pageNum);
                }

                this.needsLayout = false;
                this.configChanged = false;
                this.postRefresh(false);
                this.postRefresh(true);
            }
            if (this.pendingScaleLayout) {
                this.postRefresh(true);
                this.pendingScaleLayout = false;
            }

            // The scans start next to pageNum and walk outward in both directions.
            int prevPageNum = this.pageNum - 1;
            int nextPageNum = this.pageNum + 1;
            // With offset (0, 1500) and a 1080 x 1920 view, for example, this is (0, 1500) to
            // (1080, 3420).
            this.visibleRect.set(this.offsetX, this.offsetY, this.viewWidth + this.offsetX, this.viewHeight + this.offsetY);
            this.visiblePages.clear();
            RectF currentPageRect = this.sizeProvider.getPageRect(this.pageNum);
            if (RectF.intersects(this.visibleRect, currentPageRect)) {
                this.visiblePages.put(this.pageNum, false);
            }

            // also keeps one page beyond the visible area on each side
            while (prevPageNum >= 0) {
                RectF prevRect = this.sizeProvider.getPageRect(prevPageNum);
                // Stops at the first page that neither intersects nor has an intersecting page
                // before it. prevPageNum ends one below the lowest page kept, or at -1.
                if (!RectF.intersects(this.visibleRect, prevRect) && (prevPageNum - 1 < 0 || !RectF.intersects(this.visibleRect, this.sizeProvider.getPageRect(prevPageNum - 1)))) {
                    break;
                }

                this.visiblePages.put(prevPageNum, false);
                --prevPageNum;
            }

            while (nextPageNum < this.pageCount) {
                RectF nextRect = this.sizeProvider.getPageRect(nextPageNum);
                // Same rule forward. nextPageNum ends one above the highest page kept, or at
                // pageCount.
                if (!RectF.intersects(this.visibleRect, nextRect)) {
                    if (nextPageNum + 1 >= this.pageCount) {
                        break;
                    }

                    RectF nextNextRect = this.sizeProvider.getPageRect(nextPageNum + 1);
                    if (!RectF.intersects(this.visibleRect, nextNextRect)) {
                        break;
                    }
                }

                this.visiblePages.put(nextPageNum, false);
                ++nextPageNum;
            }

            // Children whose page lies in the range, ends included, are laid out again at the new
            // offset and marked present. The others are collected and removed after the scan,
            // since removing them while walking by index would skip children.
            this.recycledPages.clear();

            for (i = 0; i < this.getChildCount(); ++i) {
                PageView pageView = (PageView) this.getChildAt(i);
                int pageNum = pageView.getPageNum();
                if (pageNum <= nextPageNum && pageNum >= prevPageNum) {
                    pageView.setScaleValue(this.sizeProvider.getPageScale(pageNum));
                    this.tempRect.set(this.sizeProvider.getPageRect(pageNum));
                    // Converts content coordinates to child bounds in this view.
                    this.tempRect.offset(-this.offsetX, -this.offsetY);
                    pageView.layout((int) this.tempRect.left, (int) this.tempRect.top, (int) this.tempRect.right, (int) this.tempRect.bottom);
                    this.visiblePages.put(pageNum, true);
                    // Every child laid out gets a chance to become the current page.
                    this.updateCurrentPage(pageNum);
                } else {
                    this.recycledPages.add(pageView);
                }
            }

            Iterator<PageView> recycledIterator = this.recycledPages.iterator();

            while (recycledIterator.hasNext()) {
                PageView pageView = recycledIterator.next();
                this.pageViewPool.recycle(pageView);
                this.removeViewInLayout(pageView);
            }

            // Pages still marked false have no child. Any stray child for the page is recycled,
            // then a pooled view is attached, measured to the page size and laid out.
            for (i = 0; i < this.visiblePages.size(); ++i) {
                if (!this.visiblePages.valueAt(i)) {
                    int missingPageNum = this.visiblePages.keyAt(i);
                    this.removeChildPage(missingPageNum);
                    PageView pageView = this.createPageView(missingPageNum);
                    this.tempRect.set(this.sizeProvider.getPageRect(missingPageNum));
                    this.attachPageView(pageView, this.tempRect);
                    // Measuring used only width and height, so the shift to view coordinates can
                    // come after attaching.
                    this.tempRect.offset(-this.offsetX, -this.offsetY);
                    pageView.layout((int) this.tempRect.left, (int) this.tempRect.top, (int) this.tempRect.right, (int) this.tempRect.bottom);
                    this.updateCurrentPage(missingPageNum);
                }
            }
        }
    }

    /**
     * Takes a view from the pool and binds it to this parent, the document and the page's scale
     * before initializing it.
     */
    protected PageView createPageView(int position) {
        PageView pageView = this.pageViewPool.obtainView(position);
        pageView.setParentView(this);
        pageView.setPDFDocument(this.pdfDocument);
        pageView.setScaleValue(this.sizeProvider.getPageScale(position));
        pageView.initView();
        return pageView;
    }

    private int jumpTargetPage = -1;

    /**
     * Feeds the page sizes, orientation and zoom to the active provider and recomputes every page
     * rectangle; skipped until a load succeeds.
     */
    protected void updateLayout() {
        if (this.loaded && this.sizeProvider != null) {
            this.sizeProvider.setPageSizes(this.pageRectList).setFitMode(this.portrait).setZoom(this.scale).layoutPages();
        }
    }

    /**
     * Resets the keyboard connection's state.
     */
    protected void resetInputConnection() {
        if (this.inputConnection != null) {
            ((SoftKeyboardHelper.KeyboardInputConnection) this.inputConnection).reset();
        }

    }

    /**
     * Marks this view as a text editor, so an input method can attach to it.
     */
    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    /**
     * Only in edit mode does the input method get the custom connection, as plain text with no
     * extract UI and no enter action. Otherwise the base View behavior applies, which gives no
     * connection.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo info) {
        if (this.isEditMode()) {
            info.inputType = InputType.TYPE_CLASS_TEXT;
            info.imeOptions |= EditorInfo.IME_ACTION_NONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_ENTER_ACTION;
            return this.inputConnection;
        }
        return super.onCreateInputConnection(info);
    }

    /**
     * Key-down events for delete, enter and the four arrow keys go to the matching keyboard
     * listener methods and are consumed. Every other key, and every key-up, returns false so
     * normal key handling continues.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
            this.onKeyboardDelete();
        } else if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
            this.onKeyboardSection();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP && event.getAction() == KeyEvent.ACTION_DOWN) {
            this.onKeyboardUp();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && event.getAction() == KeyEvent.ACTION_DOWN) {
            this.onKeyboardDown();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN) {
            this.onKeyboardLeft();
        } else {
            if (keyCode != KeyEvent.KEYCODE_DPAD_RIGHT || event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }

            this.onKeyboardRight();
        }

        return true;
    }

    public boolean isContinueMode() {
        return this.continueMode;
    }

    /**
     * Swaps both the controller and the size provider together, since they must match. The new
     * pair takes over at the next layout.
     */
    public void setContinueMode(boolean continueMode) {
        this.continueMode = continueMode;
        this.pageLayout = this.continueMode ? this.continuousLayout : this.pagedLayout;
        this.sizeProvider = this.continueMode ? this.continuousSizes : this.pagedSizes;
        this.needsLayout = true;
        this.requestLayout();
        this.invalidate();
    }

    public boolean isVerticalMode() {
        return this.verticalMode;
    }

    /**
     * Like the other mode setters, this only marks a relayout; the next onLayout recomputes the
     * rectangles and scrolls back to pageNum.
     */
    public void setVerticalMode(boolean verticalMode) {
        this.verticalMode = verticalMode;
        this.needsLayout = true;
        this.requestLayout();
        this.invalidate();
    }

    public boolean isDoublePageMode() {
        return this.doublePageMode;
    }

    public void setDoublePageMode(boolean doublePageMode) {
        this.doublePageMode = doublePageMode;
        this.needsLayout = true;
        this.requestLayout();
        this.invalidate();
    }

    public boolean isCoverPageMode() {
        return this.coverPageMode;
    }

    public void setCoverPageMode(boolean coverPageMode) {
        this.coverPageMode = coverPageMode;
        this.needsLayout = true;
        this.requestLayout();
        this.invalidate();
    }

    public boolean isCropMode() {
        return this.cropMode;
    }

    public void setCropMode(boolean cropMode) {
        // Reloading is needed because crop mode changes every page size in pageRectList. The
        // field is set first: the reload job reads it on the worker.
        if (cropMode != this.cropMode) {
            // Setting the same value again does nothing, so no reload is started.
            this.cropMode = cropMode;
            this.reloadPages();
        }
    }

    public float getContentWidth() {
        return this.sizeProvider == null ? 0.0F : this.sizeProvider.getContentWidth();
    }

    public float getContentHeight() {
        return this.sizeProvider == null ? 0.0F : this.sizeProvider.getContentHeight();
    }

    /**
     * Upper zoom bound used by both setScale and onScale.
     */
    public float getScaleMax() {
        return 50.0F;
    }

    public float getScaleMin() {
        return this.minScale;
    }

    public float getScale() {
        return this.scale;
    }

    /**
     * Changes only the lower bound; the current scale is not clamped again until the next setScale
     * or pinch.
     */
    public void setMinScaleEnable(boolean enable) {
        this.minScale = enable ? 0.5F : 1.0F;
    }

    public int getReadBackgroundColor() {
        return this.readBackgroundColor;
    }

    /**
     * Sets a zoom without a gesture. For example, setScale(80) stores 50, and with the lower bound
     * raised to 1.0 setScale(0.3) stores 1.0. Scrolling stays disabled until the next touch-down,
     * and the page rectangles are recomputed at once.
     */
    public void setScale(float scale) {
        this.scale = Math.max(this.minScale, Math.min(this.getScaleMax(), scale));
        this.refreshPageRender();
        this.scrollEnabled = false;
        this.pendingScaleLayout = true;
        this.updateLayout();
        this.pageLayout.scrollToPage(this.pageNum);   // so the layout at the new scale keeps pageNum current
        this.requestLayout();
        // After 200 ms, the view is scrolled back to pageNum, the page current then (a jump made
        // in between stays), so it stays in view once the new sizes are laid out; the layout after
        // that scroll refreshes the high-quality layer.
        this.postDelayed(new Runnable() {
                             @Override
                             public void run() {
                                 ReaderView.this.pendingScaleLayout = true;
                                 ReaderView.this.pageLayout.scrollToPage(ReaderView.this.pageNum);
                             }
                         }
                , 200L);
    }

    public void setAddImagePage(int addImagePage) {
        this.addImagePage = addImagePage;
    }

    public int getAddImagePage() {
        return this.addImagePage;
    }

    public void setAddImagePoint(PointF addImagePoint) {
        this.addImagePoint = addImagePoint;
    }

    public PointF getAddImagePoint() {
        return this.addImagePoint;
    }

    /**
     * Copy of the page's unscaled size from the provider, so callers cannot change the provider's
     * own rectangle.
     */
    public RectF getPageNoZoomSize(int pageNum) {
        return this.sizeProvider == null ? new RectF() : new RectF(this.sizeProvider.getPageSize(pageNum));
    }

    /**
     * Laid-out size of the page moved to the origin, with no position.
     */
    public RectF getPageSize(int pageNum) {
        if (this.sizeProvider == null) {
            return new RectF();
        } else {
            RectF size = this.sizeProvider.getPageRect(pageNum);
            return new RectF(0.0F, 0.0F, size.width(), size.height());
        }
    }

    /**
     * Called for each child laid out. pageNum moves to position only when the current page no
     * longer covers the center line and position's page spans it. For example, with a vertical
     * view 1920 tall at offsetY 3000 the line is at 3960, so a page spanning 3950 to 5850 becomes
     * current. Callbacks hear onMoveToChild only when pageNum changes.
     */
    private void updateCurrentPage(int position) {
        if (this.sizeProvider != null) {
            RectF pageRect = this.sizeProvider.getPageRect(this.pageNum);
            // the current page stays current while it covers the view's center line or starts at the offset
            boolean currentVisible;
            if (this.verticalMode) {
                // viewHeight / 2 is integer division, so for a height of 1921 the line sits 960
                // pixels below the offset.
                float centerY = (this.viewHeight / 2) + this.offsetY;
                currentVisible = (pageRect.top < centerY && pageRect.bottom > centerY) || pageRect.top == this.offsetY;
            } else {
                float centerX = (this.viewWidth / 2) + this.offsetX;
                currentVisible = (pageRect.left < centerX && pageRect.right > centerX) || pageRect.left == this.offsetX;
            }
            int prevPageNum = this.pageNum;
            if (!currentVisible) {
                pageRect = this.sizeProvider.getPageRect(position);
                if (this.verticalMode) {
                    if (pageRect.top < this.offsetY + (this.viewHeight / 2) && pageRect.bottom > this.offsetY + (this.viewHeight / 2))
                    {
                        this.pageNum = position;
                    }
                } else if (pageRect.left < this.offsetX + (this.viewWidth / 2) && pageRect.right > this.offsetX + (this.viewWidth / 2))
                {
                    this.pageNum = position;
                }
            }

            if (prevPageNum != this.pageNum) {
                Iterator<IReaderViewCallback> iterator = this.callbacks.iterator();

                while (iterator.hasNext()) {
                    IReaderViewCallback callback = iterator.next();
                    if (callback != null) {
                        callback.onMoveToChild(this.pageNum);
                    }
                }
            }
        }

    }

    public int getPageNum() {
        return this.pageNum;
    }

    /**
     * Adds the child at index 0 without requesting another layout pass, then measures it to
     * exactly the page rectangle's size; 612.7 x 792.4, for example, becomes 612 x 792.
     */
    private void attachPageView(PageView pageView, RectF bounds) {
        ViewGroup.LayoutParams params = pageView.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        this.addViewInLayout(pageView, 0, params, true);
        pageView.measure((int) bounds.width() | MeasureSpec.EXACTLY, (int) bounds.height() | MeasureSpec.EXACTLY);
    }

    /**
     * Returns the page's child, if one exists, to the pool and removes it within the layout pass.
     */
    private void removeChildPage(int position) {
        View view = this.getChild(position);
        if (view != null) {
            this.pageViewPool.recycle((PageView) view);
            this.removeViewInLayout(view);
        }

    }

    /**
     * Closes and drops the input connection, clears Glide's memory cache, empties the view pool
     * and clears every worker job. After this, getInputConnection returns null.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (inputConnection != null) {
            inputConnection.closeConnection();
            inputConnection = null;
        }

        this.clearGlideMemory();
        super.onDetachedFromWindow();
        if (this.pageViewPool != null) {
            this.pageViewPool.clear();
        }

        if (this.worker != null) {
            this.worker.clearAll();
        }

    }

    /**
     * Only a paged layout is aligned to its current page; a continuous layout is left alone.
     */
    void clearPagedCache() {
        if (this.pageLayout != null && this.pageLayout instanceof PagedLayout) {
            ((PagedLayout) this.pageLayout).alignCurrentPage();
        }

    }

    /**
     * First child that shows the page, or null when there is none.
     */
    public View getChild(int position) {
        for (int i = 0; i < this.getChildCount(); ++i) {
            PageView pageView = (PageView) this.getChildAt(i);
            if (pageView != null && pageView.pageNum == position) {
                return pageView;
            }
        }

        return null;
    }

    /**
     * The gesture detector callbacks return false, so the events still reach scaling and the
     * layout controller.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Posted on every scroll step. Each run cancels the pending end-of-scroll notice.
        this.post(this.scrollingTask);
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // Stays set until the next down event, keeping the layout controller from scrolling during
        // the rest of this gesture.
        this.longPressed = true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        this.post(this.scrollingTask);
        return false;
    }

    /**
     * Multiplies the scale by the gesture factor, clamps it and recomputes the page rectangles,
     * then moves the offset so the pinch focus stays over the same content. The new offset is
     * pushed into the controller so later drags continue from it.
     */
    @Override
    public boolean onScale(CustomScaleGesture customScaleGesture) {
        if (customScaleGesture != null) {
            this.refreshPageRender();
            this.scrollEnabled = false;
            float prevScale = this.scale;
            this.scale *= customScaleGesture.getScaleFactor();
            this.scale = Math.max(this.minScale, Math.min(this.getScaleMax(), this.scale));
            float scaleRatio = this.scale / prevScale;
            this.updateLayout();
            float constraintX;
            float constraintY;
            if (this.continueMode) {
                // Scales about the focus point. With offsetY 1000, focus 500 and ratio 2, offsetY
                // becomes (1000 + 500) * 2 - 500 = 2500.
                this.offsetX = (this.offsetX + this.focusOffsetX) * scaleRatio - this.focusOffsetX;
                this.offsetY = (this.offsetY + this.focusOffsetY) * scaleRatio - this.focusOffsetY;
                // pageIndex is the number of spreads before the current one. For spread 10 with
                // spacing 20 and ratio 1.5, 10 * 20 * 0.5 = 100 pixels are removed.
                int pageIndex = this.getCurrentSpreadIndex();
                // page spacing does not scale, so remove the spacing growth before this spread
                if (this.verticalMode) {
                    this.offsetY -= pageIndex * this.sizeProvider.pageSpacing * (scaleRatio - 1.0F);
                } else {
                    this.offsetX -= pageIndex * this.sizeProvider.pageSpacing * (scaleRatio - 1.0F);
                }

                // Clamped into [0, content - view]. When the content is smaller than the view, the
                // lower bound wins and the offset is 0.
                if (this.sizeProvider != null) {
                    constraintX = this.sizeProvider.getContentWidth();
                    this.offsetX = Math.max(0.0F, Math.min(constraintX - this.viewWidth, this.offsetX));
                    constraintY = this.sizeProvider.getContentHeight();
                    this.offsetY = Math.max(0.0F, Math.min(constraintY - this.viewHeight, this.offsetY));
                }
            } else {
                // Each axis is handled on its own. A spread smaller than the view is centered.
                // Along the cross axis the offset scales about the focus, as in continuous mode.
                // Along the scroll axis the offset is placed from focusRatio and kept inside the
                // spread.
                RectF spreadRect = this.getSpreadRect(this.getCurrentSpreadIndex());
                if (spreadRect.width() < this.viewWidth) {
                    // A spread centered at x 600 in a view 1080 wide, for example, gives offsetX
                    // 600 - 540 = 60.
                    this.offsetX = spreadRect.centerX() - (this.viewWidth / 2);
                } else if (this.verticalMode) {
                    this.offsetX = (this.offsetX + this.focusOffsetX) * scaleRatio - this.focusOffsetX;
                    if (this.sizeProvider != null) {
                        constraintX = this.sizeProvider.getContentWidth();
                        this.offsetX = Math.max(0.0F, Math.min(constraintX - this.viewWidth, this.offsetX));
                    }
                } else {
                    // With the spread's left edge at 5000, width 2000, ratio 0.25 and focus 300,
                    // this gives 5000 + 500 - 300 = 5200, then limits it to between 5000 and 7000
                    // - 1080 = 5920.
                    this.offsetX = spreadRect.left + spreadRect.width() * this.focusRatioX - this.focusOffsetX;
                    this.offsetX = Math.max(spreadRect.left, this.offsetX);
                    this.offsetX = Math.min(spreadRect.right - this.viewWidth, this.offsetX);
                }

                if (spreadRect.height() < this.viewHeight) {
                    this.offsetY = spreadRect.centerY() - (this.viewHeight / 2);
                } else if (this.verticalMode) {
                    // Same placement as the horizontal case above, applied to the vertical scroll
                    // axis.
                    this.offsetY = spreadRect.top + spreadRect.height() * this.focusRatioY - this.focusOffsetY;
                    this.offsetY = Math.max(spreadRect.top, this.offsetY);
                    this.offsetY = Math.min(spreadRect.bottom - this.viewHeight, this.offsetY);
                } else {
                    this.offsetY = (this.offsetY + this.focusOffsetY) * scaleRatio - this.focusOffsetY;
                    if (this.sizeProvider != null) {
                        constraintY = this.sizeProvider.getContentHeight();
                        this.offsetY = Math.max(0.0F, Math.min(constraintY - this.viewHeight, this.offsetY));
                    }
                }
            }

            // Pushes the new offset into the active controller.
            if (this.pageLayout != null) {
                this.pageLayout.setScrollPosition(this.offsetX, this.offsetY);
            }

            this.requestLayout();
            this.invalidate();
        }

        return true;
    }

    /**
     * Records the focus in view pixels, and in paged mode also the focus as a fraction of the
     * current spread. A spread narrower than the view is centered, so with view 1080, spread 800
     * and focus 540, the ratio is (540 - 140) / 800 = 0.5.
     */
    @Override
    public boolean onScaleBegin(CustomScaleGesture detector) {
        if (detector != null) {
            this.refreshPageRender();
            this.focusOffsetX = detector.getFocusX();
            this.focusOffsetY = detector.getFocusY();
            if (!this.continueMode) {
                RectF spreadRect = this.getSpreadRect(this.getCurrentSpreadIndex());
                if (spreadRect.width() > this.viewWidth) {
                    // A spread wider than the view can be scrolled, so the ratio counts from the
                    // spread's left edge in content coordinates.
                    this.focusRatioX = (this.offsetX - spreadRect.left + this.focusOffsetX) / spreadRect.width();
                } else {
                    this.focusRatioX = (this.focusOffsetX - (this.viewWidth - spreadRect.width()) / 2.0F) / spreadRect.width();
                }

                if (spreadRect.height() > this.viewHeight) {
                    this.focusRatioY = (this.offsetY - spreadRect.top + this.focusOffsetY) / spreadRect.height();
                } else {
                    this.focusRatioY = (this.focusOffsetY - (this.viewHeight - spreadRect.height()) / 2.0F) / spreadRect.height();
                }
            }

            return true;
        } else {
            return true;
        }
    }

    @Override
    public void onScaleEnd(CustomScaleGesture detector) {
        // Asks the next layout for a high-quality refresh; scrolling stays disabled until the next
        // touch-down.
        this.pendingScaleLayout = true;
        this.requestLayout();
    }

    /**
     * Listener callbacks from the page layout controller: motion posts the scrolling notice, and
     * each end refreshes appearances and then schedules onEndScroll.
     */
    @Override
    public void onFling() {
        this.post(this.scrollingTask);
    }

    @Override
    public void onDragging() {
        this.post(this.scrollingTask);
    }

    @Override
    public void onDragEnd() {
        // Removing the queued scrolling notice keeps it from running later and cancelling the
        // end-of-scroll notice posted next.
        this.postRefresh(true);
        this.removeCallbacks(this.scrollingTask);
        this.postDelayed(this.endScrollTask, 500L);
    }

    @Override
    public void onJumping() {
        // Cancels a queued hqRefreshTask while a jump is under way.
        this.removeCallbacks(this.hqRefreshTask);
    }

    @Override
    public void onJumpEnd() {
        // Refreshes appearances at high quality once the jump lands.
        this.postRefresh(true);
    }

    @Override
    public void onFlingEnd() {
        this.postRefresh(true);
        this.removeCallbacks(this.scrollingTask);
        this.postDelayed(this.endScrollTask, 500L);
    }

    /**
     * Runs the fling-end refresh on a later message-loop pass.
     */
    private void postFlingEndRefresh() {
        this.post(() -> ReaderView.this.refreshFlingEndAps());
    }

    @Override
    public void onNoScroll() {
        // Uses the fling-end refresh, then schedules the end notice like the other end callbacks.
        this.postFlingEndRefresh();
        this.removeCallbacks(this.scrollingTask);
        this.postDelayed(this.endScrollTask, 500L);
    }

    /**
     * Redraws only the child showing the page; the loop stops at the first match or the first null
     * child.
     */
    public void invalidateChild(int pageIndex) {
        for (int i = 0; i < this.getChildCount(); ++i) {
            PageView pageView = (PageView) this.getChildAt(i);
            if (pageView == null) {
                break;
            }

            if (pageIndex == pageView.getPageNum()) {
                pageView.invalidate();
                break;
            }
        }

    }

    /**
     * Re-posts both the normal and the high-quality appearance task for one page's child, each at
     * most once.
     */
    public void invalidateChildAp(int pageIndex) {
        for (int i = 0; i < this.getChildCount(); ++i) {
            PageView pageView = (PageView) this.getChildAt(i);
            if (pageView == null) {
                break;
            }

            if (pageIndex == pageView.getPageNum()) {
                pageView.removeCallbacks(pageView.refershNormalApTask);
                pageView.post(pageView.refershNormalApTask);
                pageView.removeCallbacks(pageView.refreshHqAPTask);
                pageView.post(pageView.refreshHqAPTask);
                break;
            }
        }

    }

    public void invalidateAllChildren() {
        for (int i = 0; i < this.getChildCount(); ++i) {
            View view = this.getChildAt(i);
            if (view != null) {
                view.invalidate();
            }
        }

    }

    /**
     * Also updates each child's background color before re-posting both appearance tasks;
     * setReadBackgroundColor relies on this.
     */
    public void invalidateChildrenAp() {
        for (int i = 0; i < this.getChildCount(); ++i) {
            PageView pageView = (PageView) this.getChildAt(i);
            if (pageView != null) {
                pageView.updateBackgroundColor();
                pageView.removeCallbacks(pageView.refershNormalApTask);
                pageView.post(pageView.refershNormalApTask);
                pageView.removeCallbacks(pageView.refreshHqAPTask);
                pageView.post(pageView.refreshHqAPTask);
            }
        }

    }

    /**
     * Each keyboard callback forwards to the render keyboard listener if one is set; otherwise the
     * input is dropped.
     */
    @Override
    public void onKeyboardComposingText(CharSequence text) {
        if (this.renderKeyboardInputListener != null) {
            this.renderKeyboardInputListener.onComposingText(text);
        }

    }

    @Override
    public void onKeyboardTextInput(CharSequence composingText, CharSequence currentText) {
        if (this.renderKeyboardInputListener != null) {
            this.renderKeyboardInputListener.onTextInput(composingText, currentText);
        }

    }

    @Override
    public void onKeyboardDelete() {
        if (this.renderKeyboardInputListener != null) {
            this.renderKeyboardInputListener.onDelete();
        }

    }

    @Override
    public void onKeyboardSection() {
        if (this.renderKeyboardInputListener != null) {
            this.renderKeyboardInputListener.onSection();
        }

    }

    @Override
    public void onKeyboardUp() {
        if (this.renderKeyboardInputListener != null) {
            this.renderKeyboardInputListener.onUp();
        }

    }

    @Override
    public void onKeyboardDown() {
        if (this.renderKeyboardInputListener != null) {
            this.renderKeyboardInputListener.onDown();
        }

    }

    @Override
    public void onKeyboardLeft() {
        if (this.renderKeyboardInputListener != null) {
            this.renderKeyboardInputListener.onLeft();
        }

    }

    @Override
    public void onKeyboardRight() {
        if (this.renderKeyboardInputListener != null) {
            this.renderKeyboardInputListener.onRight();
        }

    }

    /**
     * Defaults to 1.0 when no provider is set.
     */
    public float getPDFScale(int pageNum) {
        return this.sizeProvider == null ? 1.0F : this.sizeProvider.getPageScale(pageNum);
    }

    public int getPageCount() {
        return this.pageCount;
    }

    /**
     * Stores the color, then has every child update its background and redraw its appearance.
     */
    public void setReadBackgroundColor(int readBackgroundColor) {
        this.readBackgroundColor = readBackgroundColor;
        this.invalidateChildrenAp();
    }

    public void setSelectEditAreaChangeListener(OnSelectEditAreaChangeListener listener) {
        this.selectEditAreaListener = listener;
    }

    public OnSelectEditAreaChangeListener getSelectEditAreaChangeListener() {
        return this.selectEditAreaListener;
    }

    /**
     * Outside the layout editor, registers Glide loaders that turn annotation appearance models
     * and annotation sources into Bitmaps, and sets Glide's memory category back to normal.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!this.isInEditMode()) {
            Glide glide = Glide.get(this.getContext());
            if (glide != null) {
                Registry register = glide.getRegistry();
                if (register != null) {
                    register.append(AnnotAppearanceModel.class, Bitmap.class, new AnnotDataLoader.LoaderFactory());
                    register.append(AnnotSource.class, Bitmap.class, new AnnotLoader.LoaderFactory());
                }

                glide.setMemoryCategory(MemoryCategory.NORMAL);
            }
        }
    }

    /**
     * Resets the connection before handing it out; null after the view is detached.
     */
    public InputConnection getInputConnection() {
        if (this.inputConnection != null) {
            ((SoftKeyboardHelper.KeyboardInputConnection) this.inputConnection).reset();
        }

        return this.inputConnection;
    }

    /**
     * Receives every keyboard callback in edit mode.
     */
    protected void setRenderKeyboardInputListener(CPDFEditPageRenderKeyboardInputListener keyboardInputListener) {
        this.renderKeyboardInputListener = keyboardInputListener;
    }

    public void removeHQApListIndex(int pageNum) {
        if (this.hqPageNums != null) {
            synchronized (this.hqPageNums) {
                // Integer.valueOf makes this remove the page number as a value. Removing page 3
                // from [1, 3] leaves [1], whereas remove(3) would mean the element at index 3.
                this.hqPageNums.remove(Integer.valueOf(pageNum));
            }
        }

    }

    /**
     * Adds to the callback list instead of replacing it; null is ignored.
     */
    public void setReaderViewCallback(IReaderViewCallback readerViewCallback) {
        if (readerViewCallback != null) {
            this.callbacks.add(readerViewCallback);
        }

    }

    /**
     * When false, onTouchEvent never passes events to the scale gesture.
     */
    public void setCanScale(boolean canScale) {
        this.canScale = canScale;
    }

    public void setEditAreaMoving(boolean editAreaMoving) {
        this.editAreaMoving = editAreaMoving;
    }

    /**
     * Clears Glide's disk cache, then deletes the path built from the external cache directory and
     * that name. Runs inside the load job.
     */
    void clearCaches() {
        Glide glide = Glide.get(this.getContext());
        if (glide != null) {
            glide.clearDiskCache();
        }
        this.deleteFiles(this.getContext().getExternalCacheDir() + "image_manager_disk_cache", true);
    }

    /**
     * Whichever removal path is used, a PageView leaving this group has its recycle called here.
     */
    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        if (child != null && child instanceof PageView) {
            ((PageView) child).recycle();
        }

    }
}
