/*
 * Base class holding the scroll state and gesture tools a ReaderView layout needs: a Scroller for
 * flings, a VelocityTracker, and the platform touch slop and fling velocity limits, all set up in
 * the constructor from the view's context. Subclasses provide positioning, touch handling and the
 * per-frame computeScroll, and report progress through setScrollState, which stores the state and
 * calls the matching ScrollListener method. Both canScroll methods return true here, leaving all
 * restrictions to subclasses.
 */
package com.bririzo.ui.reader;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.Scroller;

/**
 * 页面布局的抽象处理器，负责滚动逻辑和手势处理。
 * 子类实现具体布局。
 */
public abstract class PageLayoutController {

    protected Context context;
    protected Scroller scroller;
    protected VelocityTracker velocityTracker;
    protected int maxFlingVelocity, minFlingVelocity;
    protected float touchSlop;
    protected ReaderView readerView;
    protected ScrollListener listener;

    /**
     * Starts as DRAGEND until the first scroll event changes it.
     */
    protected ScrollState state = ScrollState.DRAGEND;

    // 滑动速度（0~1）
    protected float scrollVelocity = 0f;
    // 当前滚动位置
    protected float scrollX = 0, scrollY = 0;
    // 上次触摸点
    protected float lastRawX, lastRawY;

    /**
     * The previous event's gesture start and action; ACTION_CANCEL at first, so the first move is
     * not taken to follow a POINTER_UP.
     */
    protected long downTime = 0;
    protected int lastAction = MotionEvent.ACTION_CANCEL;

    /**
     * Distance from the down point to release, compared with touchSlop to decide a drag end.
     */
    protected double moveDistance = 0;
    protected float downRawX = 0, downRawY = 0;

    /** 是否可水平滚动 */
    public boolean canScrollHorizontally() {
        return true;
    }

    public void abortScroll() {
        // Null-checked, unlike onConfigurationChanged, which assumes the constructor already ran.
        if (scroller != null) {
            scroller.abortAnimation();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // Stops a running fling on a configuration change; the stored position is kept.
        scroller.abortAnimation();
    }

    public void setScrollListener(ScrollListener listener) {
        this.listener = listener;
    }

    protected void setScrollState(ScrollState state) {
        // Stored even with no listener; a listener is notified on every call, including when the
        // state is unchanged.
        this.state = state;

        if (listener != null) {
            switch (state) {
                case DRAGGING:
                    listener.onDragging();
                    break;
                case DRAGEND:
                    listener.onDragEnd();
                    break;
                case FLING:
                    listener.onFling();
                    break;
                case FLINGEND:
                    listener.onFlingEnd();
                    break;
                case JUMPING:
                    listener.onJumping();
                    break;
                case JUMPEND:
                    listener.onJumpEnd();
                    break;
                case NOSCROLL:
                    listener.onNoScroll();
                    break;
                default:
                    break;
            }
        }
    }

    /** 设置滚动位置 */
    public abstract void setScrollPosition(float scrollX, float scrollY);

    /** 计算滚动 */
    public abstract void computeScroll();

    /** 更新滚动状态并刷新界面 */
    public abstract void scrollBy(float deltaX, float deltaY);

    /** 根据页面索引滚动，子类实现 */
    public abstract void scrollToPage(int pageIndex);

    /** 根据页面索引 + 文档坐标滚动，子类实现 */
    public abstract void scrollToPage(int pageIndex, Point docPos);

    /** 是否可垂直滚动 */
    public boolean canScrollVertically() {
        return true;
    }

    /**
     * 触摸事件处理，滚动代理
     * */
    public abstract boolean onTouchEvent(MotionEvent event);


    /**
     * 构造方法，由ReaderView传入。
     * 应包含一些必要变量的初始化操作。
     */
    public PageLayoutController(ReaderView readerView) {
        this.readerView = readerView;
        this.context = readerView.getContext();
        scroller = new Scroller(context);
        ViewConfiguration vc = ViewConfiguration.get(context);
        // Scaled for screen density and given in pixels, like the fling limits below.
        touchSlop = vc.getScaledTouchSlop();
        velocityTracker = VelocityTracker.obtain();
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity();
    }
    /** 滚动状态 */
    public enum ScrollState {
        /**
         * 拖动中
         */
        DRAGGING,
        /**
         * 拖动结束
         */
        DRAGEND,
        /**
         * 滑动中
         */
        FLING,
        /**
         * 滑动停止
         */
        FLINGEND,
        /**
         * 跳转中
         */
        JUMPING,
        /**
         * 跳转结束
         */
        JUMPEND,
        /**
         * 无滚动
         */
        NOSCROLL
    }

    /** 滚动监听回调接口 */
    interface  ScrollListener{
        void onDragging();
        void onDragEnd();
        void onFling();
        void onFlingEnd();
        void onJumping();
        void onJumpEnd();
        void onNoScroll();
    }
}
