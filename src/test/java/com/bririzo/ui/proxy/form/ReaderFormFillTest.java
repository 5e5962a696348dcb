package com.bririzo.ui.proxy.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.form.CPDFTextWidget;
import com.bririzo.ui.widget.CPDFEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Filling in fields in the reader's VIEW mode, where a tap on a field fills it (FORM_FILL). */
@RunWith(RobolectricTestRunner.class)
public class ReaderFormFillTest {

    private static int darkPixels(Bitmap bitmap) {
        int dark = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int c = bitmap.getPixel(x, y);
                dark += Color.alpha(c) > 128 && Color.red(c) < 100 ? 1 : 0;
            }
        }
        return dark;
    }

    @Test
    public void aTextFieldTakesTheKeyboardsTextDeletionAndDone() throws Exception {
        FormReader r = FormReader.open();
        CPDFTextWidgetImpl impl = (CPDFTextWidgetImpl) r.impl(FormReader.NAME);
        CPDFTextWidget field = impl.onGetAnnotation();
        PointF centre = r.centre(impl);
        int x = (int) (centre.x - r.page().getLeft()), y = (int) (centre.y - r.page().getTop());
        assertEquals(Color.rgb(204, 230, 255), r.drawPage().getPixel(x, y) | 0xFF000000);
        r.reader.setFormFieldHighlight(false);
        assertEquals(Color.WHITE, r.drawPage().getPixel(x, y));
        r.reader.setFormFieldHighlight(true);

        r.tap(centre);
        CPDFEditText editor = null;
        for (int i = 0; i < r.page().getChildCount(); i++) {
            if (r.page().getChildAt(i) instanceof CPDFEditText) {
                editor = (CPDFEditText) r.page().getChildAt(i);
            }
        }
        InputMethodManager ime = (InputMethodManager) r.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(editor.hasFocus());
        assertEquals(View.VISIBLE, editor.getVisibility());
        assertTrue(shadowOf(ime).isSoftInputVisible());

        InputConnection keyboard = editor.onCreateInputConnection(new EditorInfo());
        keyboard.commitText("Hello!", 1);
        keyboard.deleteSurroundingText(1, 0);
        keyboard.performEditorAction(EditorInfo.IME_ACTION_DONE);
        r.settle(400);

        assertEquals("Hello", field.getText());
        assertFalse(editor.hasFocus());
        assertFalse(shadowOf(ime).isSoftInputVisible());
        Bitmap appearance = Bitmap.createBitmap(228, 30, Bitmap.Config.ARGB_8888);
        assertTrue(field.renderAppearance(appearance, CPDFAnnotation.AppearanceType.Normal));
        assertTrue(darkPixels(appearance) > 20);
        assertEquals("Hello", r.savedValue("name"));
    }
}
