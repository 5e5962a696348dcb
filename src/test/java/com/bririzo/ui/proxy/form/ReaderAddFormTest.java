/*
 * Checks that a drag on the form PDF adds a new widget when the reader is in FORM view mode with
 * the ADD_ANNOT touch mode and widget focus. The first test drags once for each of six widget
 * kinds, appending one field per drag. It checks the blue preview drawn before the finger lifts,
 * then the new field's kind, focus, position, colours, border width and kind-specific defaults.
 * The second test saves the document and reads it back with PDFBox to compare the names that two
 * added text fields got. Both tests drive the reader only through FormReader's touch, draw and
 * save helpers.
 */
package com.bririzo.ui.proxy.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.form.CPDFCheckboxWidget;
import com.bririzo.core.annotation.form.CPDFRadiobuttonWidget;
import com.bririzo.core.annotation.form.CPDFTextWidget;
import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.core.annotation.form.CPDFWidget.WidgetType;
import com.bririzo.ui.proxy.CPDFBaseAnnotImpl;
import com.bririzo.ui.reader.CPDFReaderView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Adding form fields by dragging in the reader's FORM view mode with the ADD_ANNOT touch mode. */
@RunWith(RobolectricTestRunner.class)
public class ReaderAddFormTest {

    /** The form PDF in FORM view mode, where a drag adds a field. */
    private static FormReader openAdding() throws Exception {
        FormReader r = FormReader.open();
        // All three settings are made before any touch, so the first ACTION_DOWN already meets the
        // reader in adding mode.
        r.reader.setViewMode(CPDFReaderView.ViewMode.FORM);
        r.reader.setTouchMode(CPDFReaderView.TouchMode.ADD_ANNOT);
        r.reader.setCurrentFocusedType(CPDFAnnotation.Type.WIDGET);
        return r;
    }

    @Test
    public void aDragAddsTheFocusedKindOfFieldWithTheReaderAttributeDefaults() throws Exception {
        FormReader r = openAdding();
        WidgetType[] kinds = {WidgetType.Widget_TextField, WidgetType.Widget_CheckBox, WidgetType.Widget_RadioButton,
                WidgetType.Widget_ComboBox, WidgetType.Widget_ListBox, WidgetType.Widget_PushButton};
        // Paired by index with kinds: the text field and the push button expect no border, and the
        // other four expect a 10-unit border.
        float[] borderWidths = {0, 10, 10, 10, 10, 0};
        for (int i = 0; i < kinds.length; i++) {
            r.reader.setCurrentFocusedFormType(kinds[i]);
            // Each drag covers a 100 x 40 box in a two-column grid with rows 60 px apart; for
            // example i = 0 gives (20, 240, 120, 280), i = 1 gives (170, 240, 270, 280) and i = 2
            // gives (20, 300, 120, 340).
            RectF drag = new RectF(20 + 150 * (i % 2), 240 + 60 * (i / 2), 120 + 150 * (i % 2), 280 + 60 * (i / 2));
            long down = SystemClock.uptimeMillis();
            r.touch(down, down, MotionEvent.ACTION_DOWN, drag.left, drag.top);
            r.touch(down, down + 50, MotionEvent.ACTION_MOVE, drag.centerX(), drag.centerY());
            r.touch(down, down + 100, MotionEvent.ACTION_MOVE, drag.right, drag.bottom);
            // The preview is sampled after the last move and before ACTION_UP; at the drag's
            // centre its blue channel must beat red by more than 40, and the hex colour becomes
            // the failure message.
            int preview = r.drawPage().getPixel((int) drag.centerX(), (int) drag.centerY());
            assertTrue(Integer.toHexString(preview), Color.blue(preview) > Color.red(preview) + 40);
            r.touch(down, down + 150, MotionEvent.ACTION_UP, drag.right, drag.bottom);

            // New fields are expected at the end of the impl list, so the last entry is the one
            // this drag just added.
            CPDFBaseAnnotImpl added = r.impls().get(r.impls().size() - 1);
            CPDFWidget widget = (CPDFWidget) added.onGetAnnotation();
            assertEquals(kinds[i], widget.getWidgetType());
            assertTrue(added.isFocused());
            RectF shown = r.view(widget.getRect());
            // Only the left and bottom edges are compared, each within 1 px, after mapping the
            // field's rect back to view pixels.
            assertEquals(drag.left, shown.left, 1);
            assertEquals(drag.bottom, shown.bottom, 1);
            assertEquals(Color.WHITE, widget.getFillColor());
            assertEquals(Color.BLACK, widget.getBorderColor());
            assertEquals(borderWidths[i], widget.getBorderWidth(), 0.01f);
        }
        // Six drags on top of the 11 fields the form already holds give 17, so indices 11, 12 and
        // 13 are the added text field, check box and radio button in kinds order.
        assertEquals(17, r.impls().size());
        assertEquals("Helvetica", ((CPDFTextWidget) r.impl(11).onGetAnnotation()).getFontName());
        assertTrue(((CPDFCheckboxWidget) r.impl(12).onGetAnnotation()).isChecked());
        assertTrue(((CPDFRadiobuttonWidget) r.impl(13).onGetAnnotation()).isChecked());
    }

    @Test
    public void textFieldsAddedByTouchKeepNamesOfTheirOwn() throws Exception {
        FormReader r = openAdding();
        r.reader.setCurrentFocusedFormType(WidgetType.Widget_TextField);
        for (int y : new int[]{240, 300}) {
            long down = SystemClock.uptimeMillis();
            r.touch(down, down, MotionEvent.ACTION_DOWN, 20, y);
            r.touch(down, down + 50, MotionEvent.ACTION_MOVE, 120, y + 40);
            r.touch(down, down + 100, MotionEvent.ACTION_UP, 120, y + 40);
        }
        try (PDDocument pd = r.saved()) {
            List<PDField> fields = pd.getDocumentCatalog().getAcroForm().getFields();
            // The two text fields added last are taken as the last two AcroForm fields; the first
            // needs a non-empty partial name that differs from the second's.
            String first = fields.get(fields.size() - 2).getPartialName();
            assertFalse(first.isEmpty());
            assertNotEquals(first, fields.get(fields.size() - 1).getPartialName());
        }
    }
}
