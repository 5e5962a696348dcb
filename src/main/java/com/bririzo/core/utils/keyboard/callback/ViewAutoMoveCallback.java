package com.bririzo.core.utils.keyboard.callback;

import android.view.View;

import androidx.core.graphics.f_2;
import androidx.core.view.r0_2;
import androidx.core.view.s0_2;

import com.bririzo.core.utils.keyboard.UiType;

import java.util.List;

/**
 * Moves the view along with each frame of an inset animation instead of waiting for the final
 * insets.
 */
public class ViewAutoMoveCallback extends r0_2.b_2 {
    private final View view;

    private boolean deferredInsets = false;
    public ViewAutoMoveCallback(int dispatchMode, final View view) {
        super(dispatchMode);
        this.view = view;
    }


    @Override
    public void onPrepare(r0_2 animation) {
        throw null;
    }

    @Override
    public s0_2 onProgress(s0_2 insets,
                                         List<r0_2> runningAnimations) {
        // The view moves only while deferredInsets is true. Otherwise every frame passes through
        // untouched.
        if (deferredInsets && view != null) {
            // keyboard insets minus system bar insets, clamped to non-negative
            f_2 imeInsets = f_2.a(f_2.d(insets.f(UiType.KEYBOARD), insets.f(UiType.ALL_BARS)), f_2.e);
            view.setTranslationX(imeInsets.a - imeInsets.c);
            view.setTranslationY(imeInsets.b - imeInsets.d);
        }
        // Insets are returned unchanged, so child views still receive them.
        return insets;
    }

    @Override
    public void onEnd(r0_2 animation) {
        if (deferredInsets) {
            throw null;
        }
    }
}
