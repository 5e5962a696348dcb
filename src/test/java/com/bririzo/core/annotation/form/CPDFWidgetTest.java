/*
 * Builds a small AcroForm PDF with PDFBox that holds a filled text field, a combo box with a
 * selection, and a push button with a URI action, then opens it with CPDFDocument and checks that
 * values, options and the action read back. It then adds one widget of each of seven kinds through
 * addFormWidget, gives each a rectangle, a name, a border colour and any kind-specific state, and
 * rebuilds its appearance. The document is saved and checked again through both the library and
 * PDFBox. Annotation order matters throughout: the three original widgets sit at indexes 0 to 2
 * and the added ones follow from index 3.
 */
package com.bririzo.core.annotation.form;

import static com.bririzo.core.TestPdfs.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.RectF;

import com.bririzo.core.TestPdfs;
import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.document.action.CPDFUriAction;
import com.bririzo.core.page.CPDFPage;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDComboBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDPushButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CPDFWidgetTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Puts the field's first widget in a 200 by 20 box at x 50 and the given y. The widget is
     * added to the page's annotation list and the field to the form's field list, because PDF
     * keeps these two lists apart and a field needs both to be drawn on the page and found by
     * name.
     */
    private static void place(PDAcroForm form, PDPage page, PDTerminalField field, float y) throws Exception {
        PDAnnotationWidget widget = field.getWidgets().get(0);
        widget.setRectangle(new PDRectangle(50, y, 200, 20));
        widget.setPage(page);
        page.getAnnotations().add(widget);
        form.getFields().add(field);
    }

    @Test
    public void readsAndAddsFieldsThatSurviveSaving() throws Exception {
        File pdf = tmp.newFile("form.pdf");
        try (PDDocument pd = new PDDocument()) {
            PDPage page = new PDPage();
            pd.addPage(page);
            PDAcroForm form = TestPdfs.acroForm(pd);
            PDTextField text = new PDTextField(form);
            text.setPartialName("name");
            // Each field is placed before its value is set, so the widget already has its
            // rectangle and page when PDFBox reacts to the new value.
            place(form, page, text, 700);
            text.setValue("Ann");
            PDComboBox combo = new PDComboBox(form);
            combo.setPartialName("colour");
            combo.setOptions(Arrays.asList("Red", "Green", "Blue"));
            place(form, page, combo, 650);
            combo.setValue("Green");
            PDPushButton button = new PDPushButton(form);
            button.setPartialName("go");
            place(form, page, button, 600);
            PDActionURI uri = new PDActionURI();
            uri.setURI("https://example.com/");
            button.getWidgets().get(0).setAction(uri);
            pd.save(pdf);
        }

        CPDFDocument document = open(pdf);
        CPDFPage page = document.pageAtIndex(0);
        List<CPDFAnnotation> read = page.getAnnotations();
        // Annotations come back in the order they were added to the page: text field, combo box,
        // then push button.
        CPDFTextWidget name = (CPDFTextWidget) read.get(0);
        assertEquals("Ann", name.getText());
        assertEquals("Helvetica", name.getFontName());
        CPDFComboboxWidget colour = (CPDFComboboxWidget) read.get(1);
        CPDFWidgetItem[] options = colour.getOptions();
        assertEquals(3, options.length);
        assertEquals("Blue", options[2].text);
        // Index 2 is "Blue", the last of three options, so it is accepted. Index 3 is one past the
        // end, and the call must return false instead of throwing. The accepted selection is what
        // PDFBox reads back as ["Blue"] after saving.
        assertTrue(colour.setSelectedIndexes(new int[]{2}));
        assertFalse(colour.setSelectedIndexes(new int[]{3}));
        assertEquals("https://example.com/", ((CPDFUriAction) ((CPDFPushbuttonWidget) read.get(2)).getButtonAction()).getUri());
        // This edit is only checked after the save and reopen, where reopened index 0 must read
        // "Bob".
        assertTrue(name.setText("Bob"));

        // The order of this array is what the reopened list is checked against: kinds[i] must come
        // back at annotation index 3 + i.
        CPDFWidget.WidgetType[] kinds = {CPDFWidget.WidgetType.Widget_TextField, CPDFWidget.WidgetType.Widget_CheckBox,
                CPDFWidget.WidgetType.Widget_RadioButton, CPDFWidget.WidgetType.Widget_PushButton,
                CPDFWidget.WidgetType.Widget_ComboBox, CPDFWidget.WidgetType.Widget_ListBox,
                CPDFWidget.WidgetType.Widget_SignatureFields};
        for (int i = 0; i < kinds.length; i++) {
            CPDFWidget widget = page.addFormWidget(kinds[i]);
            assertEquals(kinds[i], widget.getWidgetType());
            // RectF takes left, top, right, bottom in page space, with y growing upward, so top is
            // above bottom. For i = 2 the box runs from y 600 down to 580, 20 high, and the boxes
            // are spaced 50 apart so none of them overlap.
            widget.setRect(new RectF(300, 700 - i * 50, 400, 680 - i * 50));
            // Names run added0 to added6, so "added3" is the push button, which PDFBox looks up
            // after the save.
            widget.setFieldName("added" + i);
            widget.setBorderColor(Color.BLACK);
            if (widget instanceof CPDFTextWidget) {
                ((CPDFTextWidget) widget).setText("typed");
            } else if (widget instanceof CPDFCheckboxWidget) {
                ((CPDFCheckboxWidget) widget).setChecked(true);
            } else if (widget instanceof CPDFRadiobuttonWidget) {
                ((CPDFRadiobuttonWidget) widget).setChecked(true);
            } else if (widget instanceof CPDFPushbuttonWidget) {
                ((CPDFPushbuttonWidget) widget).setButtonTitle("Go");
            }
            // The kind's name is the failure message, so a failed appearance rebuild shows which
            // widget type caused it.
            assertTrue(kinds[i].toString(), widget.updateAp());
        }

        File saved = new File(tmp.getRoot(), "saved.pdf");
        assertTrue(document.saveAs(saved.getAbsolutePath(), false));
        List<CPDFAnnotation> reopened = open(saved).pageAtIndex(0).getAnnotations();
        // The three widgets from the source file plus the seven added ones make 10.
        assertEquals(10, reopened.size());
        assertEquals("Bob", ((CPDFTextWidget) reopened.get(0)).getText());
        for (int i = 0; i < kinds.length; i++) {
            assertEquals(kinds[i], ((CPDFWidget) reopened.get(3 + i)).getWidgetType());
        }
        assertEquals("typed", ((CPDFTextWidget) reopened.get(3)).getText());
        assertTrue(((CPDFCheckboxWidget) reopened.get(4)).isChecked());
        assertTrue(((CPDFRadiobuttonWidget) reopened.get(5)).isChecked());
        // Index 9 is 3 + 6, the signature field. No signature was written to it, so it must report
        // unsigned.
        assertFalse(((CPDFSignatureWidget) reopened.get(9)).isSigned());
        try (PDDocument pd = Loader.loadPDF(saved)) {
            PDAcroForm form = pd.getDocumentCatalog().getAcroForm();
            // PDFBox reads the saved file directly to confirm the combo selection was stored, not
            // just held in memory.
            assertEquals(Arrays.asList("Blue"), ((PDComboBox) form.getField("colour")).getValue());
            // The push button's title is expected in the widget's appearance characteristics as
            // its normal caption.
            assertEquals("Go", ((PDPushButton) form.getField("added3")).getWidgets().get(0)
                    .getAppearanceCharacteristics().getNormalCaption());
        }
    }
}
