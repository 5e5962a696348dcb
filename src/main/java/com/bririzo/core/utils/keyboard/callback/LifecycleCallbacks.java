/*
 * Detects the soft keyboard opening and closing for the app, by watching activity lifecycle events
 * and the visible height of one window. When an activity resumes and no decor view is held yet,
 * its content tree is searched for views implementing KeyboardInputListener. If any are found,
 * that activity's decor view is stored and the shared layout listener is attached to it. Each
 * layout pass compares the visible display frame height with the previous pass and reports
 * keyboard height changes to the registered KeyboardListener. The decor view and listener are
 * released only when that same activity is destroyed.
 */
package com.bririzo.core.utils.keyboard.callback;

import android.app.Activity;
import android.app.Application;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;

import androidx.core.view.WindowInsetsControllerCompat;

import com.bririzo.core.edit.KeyboardInputListener;
import com.bririzo.core.utils.keyboard.listener.KeyboardListener;

public class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    /**
     * Visible-height changes of this many pixels or fewer are ignored in both directions, so small
     * layout shifts don't count as the keyboard opening or closing.
     */
    public final int MIN_KEYBOARD_HEIGHT_PX = 100;
    /**
     * Holds the decor view of one activity at a time; it is written by the lifecycle callbacks and
     * read by the layout listener on every pass.
     */
    private volatile View decorView;
    private Window window;
    private WindowInsetsControllerCompat controller;

    private KeyboardListener keyboardListener;

    public WindowInsetsControllerCompat getController() {
        return controller;
    }

    public View getDecorView(){
        return decorView;
    }

    public Window getWindow() {
        return window;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Once a decor view is held, later resumed activities are ignored until the holding
        // activity is destroyed.
        if (decorView != null) {
            return;
        }
        ViewGroup contentView = activity.findViewById(android.R.id.content);
        // The listener is attached only when the content tree holds at least one
        // KeyboardInputListener view.
        if (traverseViewGroup(contentView) > 0) {
            decorView = activity.getWindow().getDecorView();
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        ViewGroup contentView = activity.findViewById(android.R.id.content);
        // State is cleared only when the activity whose decor view is held is destroyed.
        if (traverseViewGroup(contentView) > 0 && activity.getWindow().getDecorView() == decorView) {
            if (decorView != null) {
                decorView.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
            }
            window = null;
            decorView = null;
            controller = null;
        }
    }


    public void setKeyboardListener(KeyboardListener keyboardListener) {
        this.keyboardListener = keyboardListener;
    }

    /**
     * Recursively counts the descendants of view that implement KeyboardInputListener; view itself
     * is never counted, and null or a non-group view gives 0. A child that is both a ViewGroup and
     * a KeyboardInputListener is counted once and also searched.
     */
    public int traverseViewGroup(View view) {
        if (view == null) {
            return 0;
        }
        int keyboardCount = 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View childView = ((ViewGroup) view).getChildAt(i);
                if (childView instanceof KeyboardInputListener) {
                    keyboardCount++;
                }
                if (childView instanceof ViewGroup) {
                    keyboardCount += traverseViewGroup(childView);
                }
            }
        }
        return keyboardCount;
    }

    /**
     * A single listener instance is shared, so the same reference that was added can be removed in
     * onActivityDestroyed.
     */
    public final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {

        // Reused on every layout pass instead of allocating a new Rect each time.
        private final Rect windowVisibleDisplayFrame = new Rect();

        // Starts at 0, so the first pass after creation only records a baseline.
        private int lastVisibleDecorViewHeight;

        @Override
        public void onGlobalLayout() {
            if (decorView == null) {
                return;
            }
            decorView.getWindowVisibleDisplayFrame(windowVisibleDisplayFrame);
            final int visibleDecorViewHeight = windowVisibleDisplayFrame.height();
            if (lastVisibleDecorViewHeight != 0) {
                // Shrink by more than the threshold means the keyboard opened: e.g. last 2000, now
                // 1200 (frame 80..1280), 2000 > 1300, decor height 2400 gives keyboard height 2400
                // - 1280 = 1120.
                if (lastVisibleDecorViewHeight > visibleDecorViewHeight + MIN_KEYBOARD_HEIGHT_PX) {
                    final int currentKeyboardHeight = decorView.getHeight() - windowVisibleDisplayFrame.bottom;
                    if (keyboardListener != null) {
                        keyboardListener.onKeyBoardHeightChange(currentKeyboardHeight, windowVisibleDisplayFrame.bottom);
                    }
                }else if (lastVisibleDecorViewHeight + MIN_KEYBOARD_HEIGHT_PX < visibleDecorViewHeight) {
                    if (keyboardListener != null) {
                        keyboardListener.onKeyBoardHeightChange(0, 0);
                    }
                }
            }
            // The baseline is updated on every pass, even when nothing was reported, so each pass
            // is compared only with the one before it.
            lastVisibleDecorViewHeight = visibleDecorViewHeight;
        }
    };
}
