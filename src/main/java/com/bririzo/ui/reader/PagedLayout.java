/*
 * Drives page-by-page scrolling for a reader view. A drag moves the viewport directly. When the
 * finger lifts, the code picks the previous, current or next spread from the fling velocity and
 * from where the viewport sits against the current spread, then animates there with the inherited
 * scroller. Each computeScroll call steps that animation and feeds the new position through
 * scrollBy, which clamps it to the content and pushes it to readerView. Shared state is
 * scrollX/scrollY, scroller, state and currentPage. currentPage is captured at ACTION_DOWN, so a
 * gesture's DOWN must reach onTouchEvent before its UP for snapping to use the right base page.
 */
package com.bririzo.ui.reader;

import android.graphics.Point;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;

import com.bririzo.core.edit.CPDFEditManager;

import unnamed.PdfEditManager;

/**
 * Uses scroller, velocityTracker, state, scrollX/scrollY, downTime, lastAction and the fling
 * limits from PageLayoutController, since none are declared here.
 */
public class PagedLayout extends PageLayoutController {
    private static final String TAG = "ScrollDebug";

    private float downX;
    private float downY;
    /**
     * 页的对齐模式：0 靠上左对齐、1 居中对齐、2 靠下右对齐。
     */
    private int alignMode = 0;

    /**
     * Spread index captured at ACTION_DOWN or ACTION_POINTER_DOWN; ACTION_UP picks neighbours
     * relative to this value, not to the spread shown at lift time.
     */
    private int currentPage;

    public PagedLayout(ReaderView readerView) {
        super(readerView);
    }

    @Override
    public void computeScroll() {
        Log.d("1102", "CPDFSingleScrollHelper computeScroll scrollState = " + state.name());
        // While the animation runs, dx/dy are the gap between the scroller's position and the
        // current scroll, so scrollBy lands exactly on the scroller position (clamped). For
        // example, scroller at 1200 and scrollY 1150 gives dy = 50.
        if (scroller.computeScrollOffset()) {
            Log.d("1102", "CPDFSingleScrollHelper computeScroll 1");
            float dx = scroller.getCurrX() - scrollX;
            float dy = scroller.getCurrY() - scrollY;
            scrollBy(dx, dy);
            // Stored as a fraction of maxFlingVelocity rather than in pixels per second.
            scrollVelocity = scroller.getCurrVelocity() / maxFlingVelocity;
        } else if (state == ScrollState.JUMPING) {
            Log.d("1102", "CPDFSingleScrollHelper computeScroll 3");
            // 跳页结束
            setScrollState(ScrollState.JUMPEND);
            scrollVelocity = 0;
        }
    }

    @Override
    public void setScrollPosition(float offsetX, float offsetY) {
        // Sets the position with no clamping and without calling readerView.setOffset, unlike
        // scrollBy.
        this.scrollX = offsetX;
        this.scrollY = offsetY;
    }

    @Override
    public void scrollBy(float dx, float dy) {
        Log.d(TAG, "1102 dx == " + dx + " && dy == " + dy + " scrollState = " + state.name());
        // Clamps each axis to [0, content size minus view size]. With content width 3000, view
        // width 1000, scrollX 1900 and dx 300, min(2200, 2000) gives 2000. When the content is
        // smaller than the view, the upper bound is negative and max pins the value to 0.
        scrollX = Math.max(0, Math.min(scrollX + dx, readerView.getContentWidth() - readerView.getWidth()));
        scrollY = Math.max(0, Math.min(scrollY + dy, readerView.getContentHeight() - readerView.getHeight()));
        Log.d(TAG, "1102 offsetHorizontal=" + scrollX + ",offsetVertical=" + scrollY);
        readerView.setOffset(scrollX, scrollY);
    }

    @Override
    public boolean canScrollHorizontally() {
        // 是否可以向水平方向滚动
        if (readerView.lockCrossAxisScroll && readerView.isVerticalMode()) {
            // 如果设置了 lockCrossAxisScroll，那么在垂直模式下就不能水平滚动了。
            return false;
        }
        return super.canScrollHorizontally();
    }

    @Override
    public boolean canScrollVertically() {
        // 是否可以向垂直方向滚动
        if (readerView.lockCrossAxisScroll && !readerView.isVerticalMode()) {
            // 如果设置了 lockCrossAxisScroll，那么在水平模式下就不能垂直滚动了。
            return false;
        }
        return super.canScrollVertically();
    }

    @Override
    public void scrollToPage(int spreadIndex) {
        // The argument goes through toSpreadIndex before validation; an invalid result makes the
        // call a no-op.
        int slideshowIndex = readerView.toSpreadIndex(spreadIndex);
        if (!readerView.isPageValid(slideshowIndex)) {
            return;
        }
        RectF rect = readerView.getSpreadRect(slideshowIndex);
        boolean isVerticalLayout = readerView.isVerticalMode();
        int width = readerView.getWidth();
        int height = readerView.getHeight();
        float x = 0, y = 0;
        // 将页面居中显示
        if (isVerticalLayout) {
            // Centres the spread on the main axis only; the cross axis is left alone. With centerY
            // 2500, height 1000 and scrollY 1200, y = 800 and the new scrollY is 2000, which puts
            // the viewport centre at 2500.
            y = rect.centerY() - height / 2 - scrollY;
        } else {
            x = rect.centerX() - width / 2 - scrollX;
        }
        // Moves at once with no animation and no state change; the int cast drops any fraction.
        scrollBy((int) x, (int) y);
    }

    /**
     * Marks the controller as JUMPING, computes the distance from the current scroll to the
     * aligned target, and starts a 500 ms scroller run that computeScroll then plays out. An
     * invalid index returns before the state changes.
     */
    private void animateToPage(int slideshowIndex, int alignMode) {
        Log.d(TAG, "1102 enter setDisplaySlideshowByAnimation  slideshowIndex : " + slideshowIndex);
        if (!readerView.isPageValid(slideshowIndex)) {
            Log.d(TAG, "1031 setDisplaySlideshowByAnimation return slideshowIndex : " + slideshowIndex);
            return;
        }
        setScrollState(ScrollState.JUMPING);
        RectF rect = readerView.getSpreadRect(slideshowIndex);
        boolean isVerticalLayout = readerView.isVerticalMode();
        int width = readerView.getWidth();
        int height = readerView.getHeight();
        this.alignMode = alignMode;
        int offsetVertical = 0;
        int offsetHorizontal = 0;
        // Case 0 gives an example on the vertical axis: top 3000, height 1500, view height 1000
        // and scrollY 2600 give offsetVertical 400. A spread only 800 tall is centred instead,
        // because it is shorter than the view.
        switch (alignMode) {
            case 0:
                // 靠上左对齐，页面小于视图时居中
                if (!isVerticalLayout) {
                    if (rect.width() < width) {
                        offsetHorizontal = (int) (rect.centerX() - width / 2 - scrollX);
                    } else {
                        offsetHorizontal = (int) (rect.left - scrollX);
                    }
                } else {
                    if (rect.height() < height) {
                        offsetVertical = (int) (rect.centerY() - height / 2 - scrollY);
                    } else {
                        offsetVertical = (int) (rect.top - scrollY);
                    }
                }
                break;
            case 1:
                // 居中对齐
                if (!isVerticalLayout) {
                    offsetHorizontal = (int) (rect.centerX() - width / 2 - scrollX);
                } else {
                    offsetVertical = (int) (rect.centerY() - height / 2 - scrollY);
                }
                break;
            case 2:
                // 靠下右对齐，页面小于视图时居中
                if (!isVerticalLayout) {
                    if (rect.width() < width) {
                        offsetHorizontal = (int) (rect.centerX() - width / 2 - scrollX);
                    } else {
                        // Puts the spread's right edge on the viewport's right edge; the bottom
                        // branch does the same with rect.bottom.
                        offsetHorizontal = (int) (rect.right - width - scrollX);
                    }
                } else {
                    if (rect.height() < height) {
                        offsetVertical = (int) (rect.centerY() - height / 2 - scrollY);
                    } else {
                        offsetVertical = (int) (rect.bottom - height - scrollY);
                    }
                }
                break;
            // Any other mode leaves both offsets at 0, so the scroller runs a zero-length move and
            // the state goes from JUMPING to JUMPEND once it finishes.
            default:
                break;
        }

        // In edit mode, readerView must be a CPDFReaderView or the cast throws; the keyboard view
        // is attached only when the edit manager is a PdfEditManager.
        if (readerView.isEditMode()) {
            CPDFEditManager editManager = ((CPDFReaderView) readerView).getEditManager();
            if (editManager instanceof PdfEditManager) {
                ((PdfEditManager) editManager).getEditor().attachKeyboardView(readerView);
            }
        }
        Log.d(TAG, "1102 setDisplaySlideshowByAnimation " +
                "offsetHorizontal=" + scrollX + ",offsetVertical=" + scrollY + ",offsetX=" + offsetHorizontal + ",offsetY=" + offsetVertical);
        // Start and distance are truncated to int, and the target is not clamped here; clamping
        // happens in scrollBy on each computeScroll step.
        scroller.startScroll((int) scrollX, (int) scrollY, offsetHorizontal, offsetVertical, 500);
        // Requests a new layout and redraw so that the animation starts to render.
        readerView.requestLayout();
        readerView.invalidate();
    }

    @Override
    public void scrollToPage(int spreadIndex, Point offset) {
        // The offset is ignored; this behaves exactly like the one-argument scrollToPage.
        scrollToPage(spreadIndex);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes into the tracker, so the velocity read at ACTION_UP covers the whole
        // gesture.
        velocityTracker.addMovement(event);
        boolean value = true;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // A move counts as a drag only when it belongs to the same gesture as the previous
                // event and does not directly follow a POINTER_UP. Otherwise it falls through to
                // the down handling and resets the anchors, so the stale lastRawX/lastRawY of
                // another finger cannot cause a jump.
                if (downTime == event.getDownTime() && lastAction != MotionEvent.ACTION_POINTER_UP) {
                    float offsetX = 0, offsetY = 0;
                    // 计算可滚动方向上手指的移动距离
                    if (canScrollHorizontally()) {
                        // Negated because content moves against the finger: a finger moving 30 px
                        // right gives offsetX −30, which scrolls left.
                        offsetX = -(event.getRawX() - lastRawX);
                    }
                    if (canScrollVertically()) {
                        offsetY = -(event.getRawY() - lastRawY);
                    }
                    float move = Math.abs(offsetX) + Math.abs(offsetY);
                    // Requires more than 5 px of combined movement or more than 100 ms since the
                    // down. Below that the anchors stay put, so small moves add up until the
                    // threshold is crossed, and the event reports false.
                    if (move > 5 || event.getEventTime() - event.getDownTime() > 100) {
                        lastRawX = event.getRawX();
                        lastRawY = event.getRawY();
                        setScrollState(ScrollState.DRAGGING);
                        scrollBy(offsetX, offsetY);
                        // Stops any running jump animation, so the drag takes over from a jump.
                        scroller.abortAnimation();
                        scrollVelocity = 0;
                    } else {
                        value = false;
                    }
                    break;
                }
                // 新手势或多指抬起后的移动，按按下处理
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Reset the raw anchors and stop any animation so the next move is measured from
                // here.
                lastRawX = event.getRawX();
                lastRawY = event.getRawY();
                downX = event.getX();
                downY = event.getY();
                scroller.abortAnimation();
                scrollVelocity = 0;
                this.currentPage = readerView.getCurrentSpreadIndex();
                break;
            case MotionEvent.ACTION_UP:
                Log.d(TAG, "1102 ACTION UP ");
                // 1000 gives pixels per second, capped at maxFlingVelocity. A positive value means
                // the finger moved right or down, which points toward the previous page.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                int velocityX = 0;
                int velocityY = 0;
                if (canScrollHorizontally()) {
                    velocityX = (int) velocityTracker.getXVelocity();
                }
                if (canScrollVertically()) {
                    velocityY = (int) velocityTracker.getYVelocity();
                }
                int spreadIndex = readerView.getCurrentSpreadIndex();
                RectF spreadRect = readerView.getSpreadRect(spreadIndex);
                // The viewport in content coordinates, compared with the current spread's rect to
                // see which edge it has run past.
                RectF readerRect = new RectF(scrollX, scrollY, scrollX + readerView.getWidth(), scrollY + readerView.getHeight());
                int slideshowIndex = 0;
                if (readerView.isVerticalMode()) {
                    // A downward fling while the spread's top is below the viewport's top goes to
                    // the previous page (not below 0) with bottom alignment.
                    if (velocityY > minFlingVelocity && spreadRect.top > readerRect.top) {
                        slideshowIndex = Math.max(currentPage - 1, 0);
                        Log.d(TAG, "1031 ACTION UP 1 slideshowIndex : " + spreadIndex);
                        animateToPage(slideshowIndex, 2);
                    } else if (-velocityY > minFlingVelocity && spreadRect.bottom < readerRect.bottom) {
                        if (currentPage + 1 >= readerView.getPageCount()) {
                            Log.d(TAG, "1031 ACTION UP 2 slideshowIndex : " + spreadIndex);
                            slideshowIndex = readerView.getPageCount() - 1;
                        } else {
                            Log.d(TAG, "1031 ACTION UP 3 slideshowIndex : " + spreadIndex);
                            slideshowIndex = currentPage + 1;
                        }
                        animateToPage(slideshowIndex, 0);
                    } else if (spreadRect.top > readerRect.top) {
                        if (readerView.isPageValid(currentPage - 1)) {
                            float readerY = scrollY + readerView.getHeight() / 2;
                            RectF nextSlideshowRect = readerView.getSpreadRect(currentPage - 1);
                            float currentDistance = Math.abs(spreadRect.centerY() - readerY);
                            float nextDistance = Math.abs(nextSlideshowRect.centerY() - readerY);
                            if (currentDistance < nextDistance) {
                                slideshowIndex = currentPage;
                                Log.d(TAG, "1031 ACTION UP 4 slideshowIndex : " + spreadIndex);
                            } else {
                                slideshowIndex = currentPage - 1;
                                Log.d(TAG, "1031 ACTION UP 5 slideshowIndex : " + spreadIndex);
                                animateToPage(slideshowIndex, 2);
                                // Leaves the switch so the shared top-aligned animateToPage after
                                // this if/else is skipped.
                                break;
                            }
                        } else {
                            Log.d(TAG, "1031 ACTION UP 6 slideshowIndex : " + spreadIndex);
                            slideshowIndex = currentPage;
                        }
                        animateToPage(slideshowIndex, 0);
                    } else if (spreadRect.bottom < readerRect.bottom) {
                        if (!readerView.isPageValid(currentPage + 1)) {
                            Log.d(TAG, "1031 ACTION UP 9 slideshowIndex : " + spreadIndex);
                            slideshowIndex = currentPage;
                            animateToPage(slideshowIndex, 2);
                        } else {
                            float readerY = scrollY + readerView.getHeight() / 2;
                            RectF nextSlideshowRect = readerView.getSpreadRect(currentPage + 1);
                            float currentDistance = Math.abs(spreadRect.centerY() - readerY);
                            float nextDistance = Math.abs(nextSlideshowRect.centerY() - readerY);
                            if (currentDistance < nextDistance) {
                                slideshowIndex = currentPage;
                                Log.d(TAG, "1031 ACTION UP 7 slideshowIndex : " + spreadIndex);
                                animateToPage(slideshowIndex, 2);
                            } else {
                                slideshowIndex = currentPage + 1;
                                Log.d(TAG, "1031 ACTION UP 8 slideshowIndex : " + spreadIndex);
                                animateToPage(slideshowIndex, 0);
                            }
                        }
                    } else {
                        // The viewport lies within the spread, so no jump happens; only a DRAGGING
                        // state becomes DRAGEND.
                        Log.d(TAG, "1031 ACTION UP 10 slideshowIndex : " + spreadIndex);
                        if (this.state == ScrollState.DRAGGING){
                            Log.d(TAG, "1031 ACTION UP 11 slideshowIndex : " + spreadIndex);
                            setScrollState(ScrollState.DRAGEND);
                        }
                    }
                } else {
                    // The horizontal branch mirrors the vertical one on x, with left/right in
                    // place of top/bottom.
                    Log.d(TAG, "1102 ACTION UP 1");
                    if (velocityX > minFlingVelocity && spreadRect.left > readerRect.left) {
                        Log.d(TAG, "1102 ACTION UP 2");
                        slideshowIndex = Math.max(currentPage - 1, 0);
                        animateToPage(slideshowIndex, 2);
                    } else if (-velocityX > minFlingVelocity && spreadRect.right < readerRect.right) {
                        Log.d(TAG, "1102 ACTION UP 3");
                        if (currentPage + 1 >= readerView.getPageCount()) {
                            Log.d(TAG, "1102 ACTION UP 3.1 slideshowIndex : " + spreadIndex);
                            slideshowIndex = readerView.getPageCount() - 1;
                        } else {
                            Log.d(TAG, "1102 ACTION UP 3.2" + "slideshowIndex : " + spreadIndex);
                            slideshowIndex = currentPage + 1;
                        }
                        animateToPage(slideshowIndex, 0);
                    } else if (spreadRect.left > readerRect.left) {
                        if (readerView.isPageValid(currentPage - 1)) {
                            float readerX = scrollX + readerView.getWidth() / 2;
                            RectF nextSlideshowRect = readerView.getSpreadRect(currentPage - 1);
                            float currentDistance = Math.abs(spreadRect.centerX() - readerX);
                            float nextDistance = Math.abs(nextSlideshowRect.centerX() - readerX);
                            if (currentDistance < nextDistance) {
                                Log.d(TAG, "1102 ACTION UP 6");
                                slideshowIndex = currentPage;
                            } else {
                                Log.d(TAG, "1102 ACTION UP 5");
                                slideshowIndex = currentPage - 1;
                                animateToPage(slideshowIndex, 2);
                                break;
                            }
                        } else {
                            Log.d(TAG, "1102 ACTION UP 4");
                            slideshowIndex = currentPage;
                        }
                        animateToPage(slideshowIndex, 0);
                    } else if (spreadRect.right < readerRect.right) {
                        Log.d(TAG, "1102 ACTION UP 7");
                        if (!readerView.isPageValid(currentPage + 1)) {
                            Log.d(TAG, "1102 ACTION UP 10");
                            slideshowIndex = currentPage;
                            animateToPage(slideshowIndex, 2);
                        } else {
                            float readerX = scrollX + readerView.getWidth() / 2;
                            RectF nextSlideshowRect = readerView.getSpreadRect(currentPage + 1);
                            float currentDistance = Math.abs(spreadRect.centerX() - readerX);
                            float nextDistance = Math.abs(nextSlideshowRect.centerX() - readerX);
                            if (currentDistance < nextDistance) {
                                Log.d(TAG, "1102 ACTION UP 8");
                                slideshowIndex = currentPage;
                                animateToPage(slideshowIndex, 2);
                            } else {
                                Log.d(TAG, "1102 ACTION UP 9");
                                slideshowIndex = currentPage + 1;
                                animateToPage(slideshowIndex, 0);
                            }
                        }
                    } else {
                        Log.d(TAG, "1102 ACTION UP 11");
                        // Unlike the vertical branch, this sets DRAGEND whatever the current state
                        // is.
                        setScrollState(ScrollState.DRAGEND);
                    }
                }
                break;
            default:
                // CANCEL, POINTER_UP and other actions do nothing and report false; POINTER_UP is
                // still recorded as lastAction below.
                value = false;
                break;
        }
        // Kept for the next MOVE's same-gesture check.
        downTime = event.getDownTime();
        lastAction = event.getActionMasked();
        return value;
    }

    /**
     * Vertical mode only. If the viewport runs past the bottom of the current spread, animate back
     * with bottom alignment. The target is the spread shown now, not currentPage from the last
     * ACTION_DOWN.
     */
    void alignCurrentPage(){
        if (readerView == null)  return;
        if (!readerView.isVerticalMode()) return;
        int currentSlideshowIndex = readerView.getCurrentSpreadIndex();
        RectF currentSlideshowRect = readerView.getSpreadRect(currentSlideshowIndex);
        RectF readerRect = new RectF(scrollX, scrollY, scrollX + readerView.getWidth(), scrollY + readerView.getHeight());
        // Only a viewport that overruns the bottom is corrected; one above the spread's top is
        // left as it is. For example, a spread bottom at 4000 with a viewport bottom at 4300
        // animates back so that both bottoms sit at 4000.
        if (readerRect.bottom > currentSlideshowRect.bottom) {
            animateToPage(currentSlideshowIndex, 2);
        }
        Log.d(TAG, "1102 currentSlideshowRect {} " + currentSlideshowRect.toString() + ", readerPos{} " + readerRect.toString());
    }

}
