package com.bririzo.ui.proxy.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Insets;
import android.graphics.RectF;
import android.view.Display;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.view.inputmethod.InputMethodManager;

import com.bririzo.core.utils.keyboard.SystemUiController;
import com.bririzo.ui.proxy.CPDFBaseAnnotImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

/** The soft keyboard's height reaching the reader while a field is filled in. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {

    /** The process-wide controller outlives the activities of earlier tests. */
    @Before
    public void newController() {
        ReflectionHelpers.setStaticField(SystemUiController.class, "instance", null);
    }

    /** The field's rect in the window's pixels. */
    private static RectF inWindow(FormReader r, CPDFBaseAnnotImpl impl) {
        RectF rect = r.view(impl.onGetAnnotation().getRect());
        int[] at = new int[2];
        r.reader.getLocationInWindow(at);
        rect.offset(at[0], at[1] + r.reader.getTranslationY());
        return rect;
    }

    @Test
    public void theKeyboardMovesTheFieldBeingFilledAboveIt() throws Exception {
        FormReader r = FormReader.open();
        View decor = r.activity.getWindow().getDecorView();
        int keyboardTop = decor.getHeight() - 200;
        // The input method: shown, it takes 200 px off the bottom of the window's visible frame.
        Display display = ShadowDisplay.getDefaultDisplay();
        int fullHeight = display.getHeight();
        InputMethodManager ime = (InputMethodManager) r.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        shadowOf(ime).setSoftInputVisibilityHandler(shown -> {
            shadowOf(display).setHeight(shown ? fullHeight - 200 : fullHeight);
            decor.requestLayout();
        });
        CPDFBaseAnnotImpl note = r.impl(FormReader.NOTE);
        assertTrue(inWindow(r, note).bottom > keyboardTop);

        r.tap(r.centre(note));
        r.settle(500);
        assertEquals(keyboardTop, inWindow(r, note).bottom, 1);

        // While the keyboard slides in, the reader rides on it; at the end it is back in place.
        WindowInsetsAnimation slide = new WindowInsetsAnimation(WindowInsets.Type.ime(), null, 250);
        decor.dispatchWindowInsetsAnimationPrepare(slide);
        decor.dispatchWindowInsetsAnimationStart(slide, new WindowInsetsAnimation.Bounds(Insets.NONE, Insets.of(0, 0, 0, 200)));
        decor.dispatchWindowInsetsAnimationProgress(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 120)).build(), Collections.singletonList(slide));
        assertEquals(-120, r.reader.getTranslationY(), 0);
        decor.dispatchWindowInsetsAnimationEnd(slide);
        assertEquals(0, r.reader.getTranslationY(), 0);
    }
}
