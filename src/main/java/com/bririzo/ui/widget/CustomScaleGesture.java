package com.bririzo.ui.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Pinch detection in the manner of android.view.ScaleGestureDetector: the focus is the centre of
 * the pointers down, the span their mean distance from it, and each move reports the span ratio
 * as the scale factor.
 */
public class CustomScaleGesture {

    public interface OnScaleGestureListener {
        boolean onScale(CustomScaleGesture detector);

        boolean onScaleBegin(CustomScaleGesture detector);

        void onScaleEnd(CustomScaleGesture detector);
    }

    private final OnScaleGestureListener listener;
    /**
     * Pointers closer together than this do not start a scale.
     */
    private final float minSpan;
    private final float spanSlop;

    private float focusX;
    private float focusY;
    private float initialSpan;
    private float currentSpan;
    private float previousSpan;
    private boolean inProgress;

    public CustomScaleGesture(Context context, OnScaleGestureListener listener) {
        this.listener = listener;
        ViewConfiguration configuration = ViewConfiguration.get(context);
        this.spanSlop = configuration.getScaledTouchSlop() * 2;
        this.minSpan = configuration.getScaledTouchSlop() * 2;
    }

    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        final boolean streamComplete = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;

        // A new stream, or the end of one, ends any scale in progress.
        if (action == MotionEvent.ACTION_DOWN || streamComplete) {
            if (inProgress) {
                listener.onScaleEnd(this);
                inProgress = false;
                initialSpan = 0;
            }
            if (streamComplete) {
                return true;
            }
        }

        final boolean configChanged = action == MotionEvent.ACTION_DOWN
                || action == MotionEvent.ACTION_POINTER_UP
                || action == MotionEvent.ACTION_POINTER_DOWN;
        final boolean pointerUp = action == MotionEvent.ACTION_POINTER_UP;
        final int skipIndex = pointerUp ? event.getActionIndex() : -1;

        // Focus: the average of the pointers still down.
        final int count = event.getPointerCount();
        final int div = pointerUp ? count - 1 : count;
        float sumX = 0;
        float sumY = 0;
        for (int i = 0; i < count; i++) {
            if (i == skipIndex) {
                continue;
            }
            sumX += event.getX(i);
            sumY += event.getY(i);
        }
        final float fx = div > 0 ? sumX / div : 0;
        final float fy = div > 0 ? sumY / div : 0;

        // Span: twice the mean distance from the focus on each axis, combined.
        float devX = 0;
        float devY = 0;
        for (int i = 0; i < count; i++) {
            if (i == skipIndex) {
                continue;
            }
            devX += Math.abs(event.getX(i) - fx);
            devY += Math.abs(event.getY(i) - fy);
        }
        final float spanX = div > 0 ? devX / div * 2 : 0;
        final float spanY = div > 0 ? devY / div * 2 : 0;
        final float span = (float) Math.hypot(spanX, spanY);

        // A pointer joining or leaving restarts the scale from the new span, so the factor does
        // not jump.
        final boolean wasInProgress = inProgress;
        focusX = fx;
        focusY = fy;
        if (inProgress && (span < minSpan || configChanged)) {
            listener.onScaleEnd(this);
            inProgress = false;
            initialSpan = span;
        }
        if (configChanged) {
            previousSpan = currentSpan = initialSpan = span;
        }

        if (!inProgress && span >= minSpan && div >= 2
                && (wasInProgress || Math.abs(span - initialSpan) > spanSlop)) {
            previousSpan = currentSpan = span;
            inProgress = listener.onScaleBegin(this);
        }

        if (action == MotionEvent.ACTION_MOVE) {
            currentSpan = span;
            boolean updatePrevious = true;
            if (inProgress) {
                updatePrevious = listener.onScale(this);
            }
            if (updatePrevious) {
                previousSpan = currentSpan;
            }
        }
        return true;
    }

    public float getFocusX() {
        return focusX;
    }

    public float getFocusY() {
        return focusY;
    }

    /**
     * The span ratio since the last accepted scale event; 1 when no previous span is known.
     */
    public float getScaleFactor() {
        return previousSpan > 0 ? currentSpan / previousSpan : 1;
    }
}
