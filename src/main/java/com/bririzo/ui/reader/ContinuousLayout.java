/*
 * Scrolls a continuous strip of pages inside a ReaderView, keeping scrollX and scrollY clamped
 * between zero and content size minus view size and pushing each new position to
 * readerView.setOffset. onTouchEvent turns finger moves into scrollBy calls and, on a fast enough
 * release, starts a Scroller fling. computeScroll then advances that fling one step per call
 * through the same scrollBy until the step or the normalized velocity drops below the stop
 * thresholds. Every state change goes through setScrollState, so the listener hears DRAGGING,
 * DRAGEND, FLING, FLINGEND or NOSCROLL. scrollToPage jumps straight to a page rectangle and
 * centres the cross axis when no document point is given.
 */
package com.bririzo.ui.reader;

import android.graphics.Point;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * PageLayoutController 的连续布局实现
 */
public class ContinuousLayout extends PageLayoutController {

    /**
     * Per-step movement in pixels at or below which a step counts as no motion; it is checked on
     * both axes.
     */
    private final float stopDistance = 0.1f;
    /**
     * Compared with scrollVelocity, which is fling speed divided by maxFlingVelocity; with a
     * maximum of 8000 px/s this threshold is 40 px/s.
     */
    private final float stopVelocity = 0.005f;

    public ContinuousLayout(ReaderView readerView) {
        super(readerView);
    }

    @Override
    public void setScrollPosition(float sx, float sy) {
        // Only stores the position, with no clamping and no setOffset call, so the view does not
        // move until the next scrollBy or scrollToPage.
        this.scrollX = sx;
        this.scrollY = sy;
    }

    @Override
    public boolean canScrollHorizontally() {
        // While lockCrossAxisScroll is set, scrolling across the reading axis is blocked.
        // canScrollVertically applies the same rule for horizontal mode.
        if (readerView.lockCrossAxisScroll && readerView.isVerticalMode()) {
            return false;
        }
        // In horizontal mode, content narrower than the view cannot scroll sideways; in vertical
        // mode this check is skipped and the base class answers true.
        if (!readerView.isVerticalMode()) {
            float viewWidth = readerView.getWidth();
            float contentWidth = readerView.getContentWidth();
            if (contentWidth < viewWidth) {
                return false;
            }
        }
        return super.canScrollHorizontally();
    }

    @Override
    public boolean canScrollVertically() {
        if (readerView.lockCrossAxisScroll && !readerView.isVerticalMode()) {
            return false;
        }
        // Mirrors canScrollHorizontally: in vertical mode, content shorter than the view cannot
        // scroll vertically.
        if (readerView.isVerticalMode()) {
            float viewHeight = readerView.getHeight();
            float contentHeight = readerView.getContentHeight();
            if (contentHeight < viewHeight) {
                return false;
            }
        }
        return super.canScrollVertically();
    }

    @Override
    public void scrollBy(float dx, float dy) {
        // A step of 0.1 px or less on both axes at low velocity reports NOSCROLL and leaves the
        // position untouched; during a drag scrollVelocity is 0, so any tiny move lands here.
        if (Math.abs(dx) <= stopDistance && Math.abs(dy) <= stopDistance && scrollVelocity < stopVelocity) {
            setScrollState(ScrollState.NOSCROLL);
            return;
        }
        // Clamps to [0, content − view]; content 3000 and view 1000 with scrollY 1950 and dy 100
        // gives min(2050, 2000) = 2000, and content smaller than the view gives a negative bound
        // that max turns into 0.
        scrollX = Math.max(0, Math.min(scrollX + dx, readerView.getContentWidth() - readerView.getWidth()));
        scrollY = Math.max(0, Math.min(scrollY + dy, readerView.getContentHeight() - readerView.getHeight()));
        readerView.setOffset(scrollX, scrollY);
        if (readerView.isVerticalMode()) {
            // Once the reading-axis position is within 1 px of either end, the fling is forced to
            // finish, so computeScroll's next call finds the scroller idle and ends the fling.
            if (Math.abs(scrollY) < 1 || Math.abs(scrollY + readerView.getHeight() - readerView.getContentHeight()) < 1) {
                scroller.forceFinished(true);
            }
        } else {
            if (Math.abs(scrollX) < 1 || Math.abs(scrollX + readerView.getWidth() - readerView.getContentWidth()) < 1) {
                scroller.forceFinished(true);
            }
        }

    }

    @Override
    public void scrollToPage(int pageIndex) {
        scrollToPage(pageIndex, null);
    }

    @Override
    public void scrollToPage(int pageIndex, Point docPos) {
        // An out-of-range index is ignored silently, with no state change.
        if (pageIndex < 0 || pageIndex >= readerView.getPageCount()) {
            return;
        }
        RectF pageRect = readerView.getPageRect(pageIndex);
        if (readerView.isVerticalMode()) {
            // Vertical mode without docPos puts the page top at the view top (page 0 at 0, last
            // page with its bottom at the view bottom) and centres X; with docPos that document
            // point goes to the view's top-left, though page 0 measures Y from 0 rather than
            // pageRect.top.
            if (pageIndex == 0) {
                if (docPos != null) {
                    scrollY = 0 + docPos.y;
                    scrollX = pageRect.left + docPos.x;
                } else {
                    scrollY = 0;
                    scrollX = (readerView.getContentWidth() - readerView.getWidth()) / 2f;
                }
            } else if (pageIndex == readerView.getPageCount() - 1) {
                if (docPos != null) {
                    scrollY = pageRect.top + docPos.y;
                    scrollX = pageRect.left + docPos.x;
                } else {
                    scrollY = pageRect.bottom - readerView.getHeight();
                    scrollX = (readerView.getContentWidth() - readerView.getWidth()) / 2f;
                }
            } else {
                if (docPos != null) {
                    scrollY = pageRect.top + docPos.y;
                    scrollX = pageRect.left + docPos.x;
                } else {
                    scrollY = pageRect.top;
                    scrollX = (readerView.getContentWidth() - readerView.getWidth()) / 2f;
                }
            }
        } else {
            // Horizontal mode mirrors vertical: the page's left edge (or the last page's right
            // edge) goes to the view edge and Y is centred; here page 0 with docPos uses
            // pageRect.top like the other pages.
            if (pageIndex == 0) {
                if (docPos != null) {
                    scrollY = pageRect.top + docPos.y;
                    scrollX = pageRect.left + docPos.x;
                } else {
                    scrollX = 0;
                    scrollY = (readerView.getContentHeight() - readerView.getHeight()) / 2f;
                }
            } else if (pageIndex == readerView.getPageCount() - 1) {
                if (docPos != null) {
                    scrollY = pageRect.top + docPos.y;
                    scrollX = pageRect.left + docPos.x;
                } else {
                    scrollX = pageRect.right - readerView.getWidth();
                    scrollY = (readerView.getContentHeight() - readerView.getHeight()) / 2f;
                }
            } else {
                if (docPos != null) {
                    scrollY = pageRect.top + docPos.y;
                    scrollX = pageRect.left + docPos.x;
                } else {
                    scrollX = pageRect.left;
                    scrollY = (readerView.getContentHeight() - readerView.getHeight()) / 2f;
                }
            }
        }

        // Same clamp as scrollBy, so centring narrower content fails safe: content width 800 in a
        // 1000 view gives (800 − 1000) / 2 = −100, clamped to 0.
        scrollX = Math.max(0, Math.min(scrollX, readerView.getContentWidth() - readerView.getWidth()));
        scrollY = Math.max(0, Math.min(scrollY, readerView.getContentHeight() - readerView.getHeight()));
        readerView.setOffset(scrollX, scrollY);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Stays true unless a short early move or an unhandled action clears it.
        boolean consumed = true;
        int currentPage = readerView.getPageNum();
        // Every event is fed to the tracker before the switch, so the velocity read on ACTION_UP
        // includes the final point.
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN:
                // A new touch stops any running fling; the down point is stored as absolute values
                // because ACTION_UP compares against absolute values.
                scroller.abortAnimation();
                scrollVelocity = 0;
                lastRawX = event.getRawX();
                lastRawY = event.getRawY();
                downRawX = Math.abs(event.getRawX());
                downRawY = Math.abs(event.getRawY());
                break;
            case MotionEvent.ACTION_MOVE:
                // Drags only when this event belongs to the same gesture as the previous one and
                // that one was not a POINTER_UP; otherwise the reference point is reset so the
                // next move does not jump.
                if (downTime == event.getDownTime() && lastAction != MotionEvent.ACTION_POINTER_UP) {
                    // Deltas are negated so content follows the finger: moving down 30 px gives dy
                    // = −30 and scrollY drops; a blocked axis gets 0.
                    float dx = canScrollHorizontally() ? -(event.getRawX() - lastRawX) : 0;
                    float dy = canScrollVertically() ? -(event.getRawY() - lastRawY) : 0;
                    // Combined movement of 5 px or less within 100 ms of the down is passed on
                    // unconsumed, and lastRaw is kept, so that small delta is added to the next
                    // move.
                    if (Math.abs(dx) + Math.abs(dy) <= 5 && event.getEventTime() - event.getDownTime() <= 100) {
                        consumed = false;
                        break;
                    }
                    lastRawX = event.getRawX();
                    lastRawY = event.getRawY();
                    scrollBy(dx, dy);
                    scroller.abortAnimation();
                    scrollVelocity = 0;
                    setScrollState(ScrollState.DRAGGING);
                } else {
                    lastRawX = event.getRawX();
                    lastRawY = event.getRawY();
                    scroller.abortAnimation();
                    scrollVelocity = 0;
                }

                break;
            case MotionEvent.ACTION_UP:
                // Velocity in pixels per second (1000 ms units), capped at maxFlingVelocity.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                int xVelocity = canScrollHorizontally() ? (int) velocityTracker.getXVelocity() : 0;
                int yVelocity = canScrollVertically() ? (int) velocityTracker.getYVelocity() : 0;
                if (Math.abs(xVelocity) > minFlingVelocity || Math.abs(yVelocity) > minFlingVelocity) {
                    // currentPage was read when this event arrived, so FLING is reported only if
                    // the page number has not changed, otherwise DRAGEND.
                    setScrollState(currentPage == readerView.getPageNum() ? ScrollState.FLING : ScrollState.DRAGEND);
                    // Starts at the rounded current position with velocities negated like drag
                    // deltas; the ±20000 px bounds are loose, and real clamping happens in
                    // scrollBy.
                    scroller.fling((int) scrollX, (int) scrollY, -xVelocity, -yVelocity, (int) (scrollX - 20000), (int) (scrollX + 20000), (int) (scrollY - 20000), (int) (scrollY + 20000));
                    scrollVelocity = scroller.getCurrVelocity() / maxFlingVelocity;
                    // Schedules layout and a redraw; the fling advances only when computeScroll is
                    // called.
                    readerView.requestLayout();
                    readerView.invalidate();
                } else {
                    // Slow release: straight-line distance from the down point, e.g. dx 6 and dy 8
                    // give 10, counts as a drag end only if above touchSlop.
                    float dx = Math.abs(event.getRawX()) - downRawX;
                    float dy = Math.abs(event.getRawY()) - downRawY;
                    moveDistance = Math.sqrt(dx * dx + dy * dy);
                    if (moveDistance > touchSlop) {
                        downRawX = downRawY = 0;
                        setScrollState(ScrollState.DRAGEND);
                    }
                }
                break;
            default:
                consumed = false;
                break;
        }
        // Recorded after handling, so the next event can tell whether it continues this gesture.
        downTime = event.getDownTime();
        lastAction = event.getActionMasked();
        return consumed;
    }

    @Override
    public void computeScroll() {
        // Returns true while a fling is still running and updates the scroller's current position.
        if (scroller.computeScrollOffset()) {
            float dx = scroller.getCurrX() - scrollX;
            float dy = scroller.getCurrY() - scrollY;
            // A step of 0.1 px or less while flinging slowly ends the fling without moving.
            if (Math.abs(dx) <= stopDistance && Math.abs(dy) <= stopDistance) {
                if (state == ScrollState.FLING && scrollVelocity < stopVelocity) {
                    setScrollState(ScrollState.FLINGEND);
                    scrollVelocity = 0;
                    return;
                }
            }

            // Applies the step through scrollBy, which clamps and can force-finish the scroller at
            // either end.
            scrollBy(dx, dy);
            scrollVelocity = scroller.getCurrVelocity() / maxFlingVelocity;
            // At or above the threshold the state is set to FLING again on each call, so the
            // listener's onFling repeats every frame; below it, control falls through to FLINGEND.
            if (!(scrollVelocity < stopVelocity)) {
                setScrollState(ScrollState.FLING);
                return;
            }
        } else if (state != ScrollState.FLING) {
            return;
        }
        setScrollState(ScrollState.FLINGEND);
        scrollVelocity = 0;
    }
}
