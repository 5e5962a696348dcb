/*
 * Makes a view follow the keyboard while it animates in or out, through a
 * WindowInsetsAnimationCompat callback. onPrepare sets a flag only for keyboard animations. While
 * it is set, onProgress translates the view by the keyboard insets less the system bar insets on
 * each frame. onEnd clears the flag and resets the translation to zero.
 */
package com.bririzo.core.utils.keyboard.callback;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bririzo.core.utils.keyboard.UiType;

import java.util.List;

public class ViewAutoMoveCallback extends WindowInsetsAnimationCompat.Callback {
    private final View view;

    /**
     * Set only in onPrepare and cleared in onEnd; it stops animations of other inset types from
     * moving the view.
     */
    private boolean deferredInsets = false;
    public ViewAutoMoveCallback(int dispatchMode, final View view) {
        super(dispatchMode);
        this.view = view;
    }


    /**
     * Only a keyboard animation moves the view.
     */
    @Override
    public void onPrepare(WindowInsetsAnimationCompat animation) {
        if ((animation.getTypeMask() & UiType.KEYBOARD) != 0) {
            deferredInsets = true;
        }
    }

    @Override
    public WindowInsetsCompat onProgress(WindowInsetsCompat insets,
                                         List<WindowInsetsAnimationCompat> runningAnimations) {
        if (deferredInsets && view != null) {
            // keyboard insets minus system bar insets, clamped to non-negative
            Insets imeInsets = Insets.max(Insets.subtract(insets.getInsets(UiType.KEYBOARD), insets.getInsets(UiType.ALL_BARS)), Insets.NONE);
            view.setTranslationX(imeInsets.left - imeInsets.right);
            // A bottom inset moves the view up: keyboard bottom 900 minus bars bottom 120 gives
            // 780, so translationY is -780.
            view.setTranslationY(imeInsets.top - imeInsets.bottom);
        }
        // Insets are passed on unchanged, so views below this callback still receive them.
        return insets;
    }

    /**
     * The final insets take over: the view goes back to its place.
     */
    @Override
    public void onEnd(WindowInsetsAnimationCompat animation) {
        if (deferredInsets) {
            deferredInsets = false;
            if (view != null) {
                view.setTranslationX(0);
                view.setTranslationY(0);
            }
        }
    }
}
