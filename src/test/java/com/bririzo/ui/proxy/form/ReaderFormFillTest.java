/*
 * Exercises filling fields in VIEW mode through taps on a FormReader opened fresh for each test. A
 * tapped text field gets a CPDFEditText child whose input connection stands in for the keyboard.
 * Tapping another field commits the text and clears any password input type. Check boxes toggle, a
 * radio group moves its choice, and combo and list boxes open an AlertDialog chooser. Push buttons
 * either start a VIEW activity or change the page, and a signature field's tap reaches an
 * overridable hook. Results are checked on the widget objects, in rendered pixels and, through
 * savedValue, in the saved PDF.
 */
package com.bririzo.ui.proxy.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.form.CPDFCheckboxWidget;
import com.bririzo.core.annotation.form.CPDFRadiobuttonWidget;
import com.bririzo.core.annotation.form.CPDFSignatureWidget;
import com.bririzo.core.annotation.form.CPDFTextWidget;
import com.bririzo.ui.proxy.CPDFBaseAnnotImpl;
import com.bririzo.ui.widget.CPDFEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Map;

/** Filling in fields in the reader's VIEW mode, where a tap on a field fills it (FORM_FILL). */
@RunWith(RobolectricTestRunner.class)
public class ReaderFormFillTest {

    /**
     * Counts pixels that are more than half opaque with a red channel under 100, which is how a
     * rendered appearance shows it has dark text in it.
     */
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
        // Coordinates are made relative to the page view's own origin, because drawPage's bitmap
        // is indexed that way.
        int x = (int) (centre.x - r.page().getLeft()), y = (int) (centre.y - r.page().getTop());
        // OR-ing in 0xFF000000 forces full alpha, so a translucent highlight still compares equal
        // to the opaque light blue.
        assertEquals(Color.rgb(204, 230, 255), r.drawPage().getPixel(x, y) | 0xFF000000);
        r.reader.setFormFieldHighlight(false);
        assertEquals(Color.WHITE, r.drawPage().getPixel(x, y));
        // Highlighting is switched back on so the tap below runs with the reader's default.
        r.reader.setFormFieldHighlight(true);

        r.tap(centre);
        CPDFEditText editor = null;
        // The loop keeps the last CPDFEditText among the page's children; if none exists, editor
        // stays null and the focus assertion fails.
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
        // "Hello!" followed by deleting one character before the cursor leaves "Hello". Done then
        // ends the edit, and settling for 400 ms lets the commit and keyboard hiding run.
        keyboard.commitText("Hello!", 1);
        keyboard.deleteSurroundingText(1, 0);
        keyboard.performEditorAction(EditorInfo.IME_ACTION_DONE);
        r.settle(400);

        assertEquals("Hello", field.getText());
        assertFalse(editor.hasFocus());
        assertFalse(shadowOf(ime).isSoftInputVisible());
        // The 228 x 30 bitmap receives the field's Normal appearance; more than 20 dark pixels
        // shows the committed text was drawn into it.
        Bitmap appearance = Bitmap.createBitmap(228, 30, Bitmap.Config.ARGB_8888);
        assertTrue(field.renderAppearance(appearance, CPDFAnnotation.AppearanceType.Normal));
        assertTrue(darkPixels(appearance) > 20);
        assertEquals("Hello", r.savedValue("name"));
    }

    @Test
    public void tappingAnotherTextFieldCommitsAndShowsTheOneBeingFilled() throws Exception {
        FormReader r = FormReader.open();
        CPDFBaseAnnotImpl name = r.impl(FormReader.NAME);
        r.tap(r.centre(name));
        // Text is typed into the focused view without pressing Done, so only the tap on the next
        // field can commit "Ann".
        r.page().findFocus().onCreateInputConnection(new EditorInfo()).commitText("Ann", 1);
        r.tap(r.centre(r.impl(FormReader.NOTE)));

        assertEquals("Ann", ((CPDFTextWidget) name.onGetAnnotation()).getText());
        assertTrue(name.isVisible());
    }

    @Test
    public void aTextFieldFilledAfterAPasswordFieldTakesPlainText() throws Exception {
        FormReader r = FormReader.open();
        // The password field is filled first so its input type could carry over into the next text
        // field's editor.
        r.tap(r.centre(r.impl(FormReader.NOTE)));   // a password field
        r.tap(r.centre(r.impl(FormReader.NAME)));
        EditorInfo info = new EditorInfo();
        r.page().findFocus().onCreateInputConnection(info);
        // The password variation bit must be clear in the input type the new editor reports.
        assertEquals(0, info.inputType & InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    @Test
    public void tapsToggleACheckBoxAndMoveARadioGroupsChoice() throws Exception {
        FormReader r = FormReader.open();
        CPDFBaseAnnotImpl agree = r.impl(FormReader.AGREE), small = r.impl(FormReader.SIZE_S), large = r.impl(FormReader.SIZE_L);
        // The starting state is S selected and the check box clear; each tap below is followed by
        // a wait for the drawn state to match.
        r.waitShown(small, true);
        r.waitShown(agree, false);

        r.tap(r.centre(agree));
        assertTrue(((CPDFCheckboxWidget) agree.onGetAnnotation()).isChecked());
        r.waitShown(agree, true);
        r.tap(r.centre(agree));
        assertFalse(((CPDFCheckboxWidget) agree.onGetAnnotation()).isChecked());
        r.waitShown(agree, false);

        // Selecting L must clear S in the same group, and the saved value is the chosen button's
        // export value.
        r.tap(r.centre(large));
        assertTrue(((CPDFRadiobuttonWidget) large.onGetAnnotation()).isChecked());
        assertFalse(((CPDFRadiobuttonWidget) small.onGetAnnotation()).isChecked());
        r.waitShown(large, true);
        r.waitShown(small, false);
        assertEquals("L", r.savedValue("size"));
    }

    @Test
    public void choosingAnOptionSetsAComboOrListBoxsValue() throws Exception {
        FormReader r = FormReader.open();
        r.tap(r.centre(r.impl(FormReader.COLOUR)));
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("Red", "Green", "Blue"), Arrays.asList(shadowOf(chooser).getItems()));
        // Item 2 is "Blue" in the listed order; item 1 of the fruit chooser is expected to save as
        // "Pear", and both saved values read as one-element lists.
        shadowOf(chooser).clickOnItem(2);
        r.tap(r.centre(r.impl(FormReader.FRUIT)));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        r.settle(100);

        assertEquals("[Blue]", r.savedValue("colour"));
        assertEquals("[Pear]", r.savedValue("fruit"));
    }

    @Test
    public void pushButtonsGoToTheirPageOrOpenTheirUri() throws Exception {
        FormReader r = FormReader.open();
        r.tap(r.centre(r.impl(FormReader.WEB)));
        Intent view = shadowOf(r.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/form", view.getDataString());

        r.tap(r.centre(r.impl(FormReader.NEXT)));
        // Two seconds of settling gives the page change time to finish before the page number is
        // read.
        r.settle(2000);
        assertEquals(1, r.reader.getPageNum());
    }

    /** Records the signature field taps that reach its hook. */
    public static class SigningImpl extends CPDFSignatureWidgetImpl {
        /**
         * The field is static, so it keeps the last tapped signature widget across tests in the
         * same class loader.
         */
        static CPDFSignatureWidget tapped;

        @Override
        public void onSignatureWidgetFocused(CPDFSignatureWidget annotation) {
            tapped = annotation;
        }
    }

    @Test
    public void aSignatureFieldsTapReachesItsHookAndASignedOneShowsItsSignature() throws Exception {
        FormReader r = FormReader.open();
        // Mapping the signature widget class to SigningImpl only affects impls created afterwards,
        // so the page reloads its annotations and waits until they are loaded again.
        ReflectionHelpers.<Map<Class<?>, Class<?>>>getField(r.reader.getAnnotImplRegistry(), "annotImpls")
                .put(CPDFSignatureWidget.class, SigningImpl.class);
        ReflectionHelpers.callInstanceMethod(r.page(), "loadAnnotations");
        r.waitFor(r::loaded);

        CPDFBaseAnnotImpl sign = r.impl(FormReader.SIGN), signed = r.impl(FormReader.SIGNED);
        r.tap(r.centre(sign));
        assertSame(sign.onGetAnnotation(), SigningImpl.tapped);

        r.waitShown(signed, true);
        // A point 3 px inside each field's top-left corner must be non-white for the unsigned
        // field and black for the signed one.
        RectF unsigned = r.view(sign.onGetAnnotation().getRect());
        assertNotEquals(Color.WHITE, r.shown(new PointF(unsigned.left + 3, unsigned.top + 3)));
        RectF done = r.view(signed.onGetAnnotation().getRect());
        assertEquals(Color.BLACK, r.shown(new PointF(done.left + 3, done.top + 3)));
    }
}
