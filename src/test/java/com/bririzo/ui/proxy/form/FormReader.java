package com.bririzo.ui.proxy.form;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.bririzo.core.TestPdfs;
import com.bririzo.ui.proxy.CPDFBaseAnnotImpl;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.Viewer;
import com.ralbevik.PDFActivity;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDAppearanceContentStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceCharacteristicsDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceEntry;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDComboBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDListBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDPushButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * PDFActivity on a two-page US Letter PDF whose page 0 holds one field of each kind: text "name",
 * check box "agree", radio group "size" (S, L; S on), combo box "colour", list box "fruit", push
 * buttons "next" (go to page 1) and "web" (a URI), an unsigned signature field "sign" and a signed
 * one "signed" whose appearance is a black box; and near the page's foot, password text "note".
 */
final class FormReader {

    static final int NAME = 0, AGREE = 1, SIZE_S = 2, SIZE_L = 3, COLOUR = 4, FRUIT = 5, NEXT = 6, WEB = 7,
            SIGN = 8, SIGNED = 9, NOTE = 10;

    final Viewer viewer;
    final PDFActivity activity;
    final CPDFReaderView reader;

    private FormReader(PDFActivity activity) {
        viewer = new Viewer(activity);
        this.activity = activity;
        reader = viewer.reader;
    }

    private static PDAppearanceStream box(PDDocument pd, float w, float h, boolean filled) throws Exception {
        PDAppearanceStream stream = new PDAppearanceStream(pd);
        stream.setBBox(new PDRectangle(w, h));
        try (PDAppearanceContentStream cs = new PDAppearanceContentStream(stream)) {
            if (filled) {
                cs.addRect(0, 0, w, h);
                cs.fill();
            }
        }
        return stream;
    }

    private static PDAnnotationWidget place(PDPage page, PDAnnotationWidget widget, float x, float y, float w, float h)
            throws Exception {
        widget.setRectangle(new PDRectangle(x, y, w, h));
        widget.setPage(page);
        widget.setPrinted(true);
        page.getAnnotations().add(widget);
        return widget;
    }

    private static <F extends PDTerminalField> F field(PDAcroForm form, PDPage page, F field, String name,
                                                       float x, float y, float w, float h) throws Exception {
        field.setPartialName(name);
        place(page, field.getWidgets().get(0), x, y, w, h);
        form.getFields().add(field);
        return field;
    }

    static File pdf() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "form.pdf");
        try (PDDocument pd = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.LETTER);
            pd.addPage(page);
            pd.addPage(new PDPage(PDRectangle.LETTER));
            PDAcroForm form = TestPdfs.acroForm(pd);

            PDTextField name = field(form, page, new PDTextField(form), "name", 72, 680, 228, 30);
            PDAppearanceCharacteristicsDictionary mk = new PDAppearanceCharacteristicsDictionary(new COSDictionary());
            mk.setBackground(new PDColor(new float[]{0.8f, 0.9f, 1f}, PDDeviceRGB.INSTANCE));
            name.getWidgets().get(0).setAppearanceCharacteristics(mk);
            name.setValue("");

            PDCheckBox agree = field(form, page, new PDCheckBox(form), "agree", 72, 630, 20, 20);
            onOff(pd, agree.getWidgets().get(0), "Yes", false);

            PDRadioButton size = new PDRadioButton(form);
            size.setPartialName("size");
            List<PDAnnotationWidget> kids = new ArrayList<>();
            for (String state : new String[]{"S", "L"}) {
                PDAnnotationWidget kid = place(page, new PDAnnotationWidget(), state.equals("S") ? 120 : 160, 630, 20, 20);
                kid.getCOSObject().setItem(COSName.PARENT, size);
                onOff(pd, kid, state, state.equals("S"));
                kids.add(kid);
            }
            size.setWidgets(kids);
            size.getCOSObject().setName(COSName.V, "S");
            form.getFields().add(size);

            PDComboBox colour = field(form, page, new PDComboBox(form), "colour", 72, 580, 228, 20);
            colour.setOptions(Arrays.asList("Red", "Green", "Blue"));
            colour.setValue("Red");
            PDListBox fruit = field(form, page, new PDListBox(form), "fruit", 72, 520, 228, 50);
            fruit.setOptions(Arrays.asList("Apple", "Pear", "Plum"));

            PDActionGoTo goTo = new PDActionGoTo();
            PDPageFitDestination destination = new PDPageFitDestination();
            destination.setPage(pd.getPage(1));
            goTo.setDestination(destination);
            field(form, page, new PDPushButton(form), "next", 72, 470, 100, 30).getWidgets().get(0).setAction(goTo);
            PDActionURI uri = new PDActionURI();
            uri.setURI("https://example.com/form");
            field(form, page, new PDPushButton(form), "web", 200, 470, 100, 30).getWidgets().get(0).setAction(uri);

            field(form, page, new PDSignatureField(form), "sign", 72, 360, 228, 80);
            PDSignatureField signed = field(form, page, new PDSignatureField(form), "signed", 320, 360, 228, 80);
            PDSignature signature = new PDSignature();
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
            signature.setName("Signer");
            signed.getCOSObject().setItem(COSName.V, signature);
            PDAppearanceDictionary ap = new PDAppearanceDictionary();
            ap.setNormalAppearance(box(pd, 228, 80, true));
            signed.getWidgets().get(0).setAppearance(ap);
            field(form, page, new PDTextField(form), "note", 72, 40, 228, 30).setPassword(true);
            pd.save(file);
        }
        return file;
    }

    /** Gives a check box or radio widget an on state of the given name (a filled box) and Off. */
    private static void onOff(PDDocument pd, PDAnnotationWidget widget, String on, boolean checked) throws Exception {
        COSDictionary states = new COSDictionary();
        states.setItem(on, box(pd, 20, 20, true));
        states.setItem(COSName.Off, box(pd, 20, 20, false));
        PDAppearanceDictionary ap = new PDAppearanceDictionary();
        ap.setNormalAppearance(new PDAppearanceEntry(states));
        widget.setAppearance(ap);
        widget.setAppearanceState(checked ? on : "Off");
    }

    /** The viewer on the form PDF once page 0 shows its bitmap and its annotations. */
    static FormReader open() throws Exception {
        FormReader r = new FormReader(Viewer.launch(pdf()).get());
        r.waitFor(() -> r.bitmap() != null && r.loaded());
        return r;
    }

    CPDFPageView page() {
        return viewer.page(0);
    }

    boolean loaded() {
        return viewer.flag(0, "annotsLoaded");
    }

    Bitmap bitmap() {
        return viewer.bitmap(0);
    }

    List<CPDFBaseAnnotImpl> impls() {
        return viewer.impls(0);
    }

    /** The impl of the page-0 widget at index (NAME, AGREE, ...: the order pdf() places them in). */
    CPDFBaseAnnotImpl impl(int index) {
        return impls().get(index);
    }

    /** A copy of the document saved now, as PDFBox reads it. */
    PDDocument saved() throws Exception {
        File copy = new File(activity.getCacheDir(), "saved.pdf");
        if (!reader.getPDFDocument().saveAs(copy.getAbsolutePath(), false, true)) {
            throw new AssertionError("not saved");
        }
        return Loader.loadPDF(copy);
    }

    /** The field's value as PDFBox reads it from a copy of the document saved now. */
    String savedValue(String name) throws Exception {
        try (PDDocument pd = saved()) {
            PDField field = pd.getDocumentCatalog().getAcroForm().getField(name);
            return field.getValueAsString();
        }
    }

    /** The centre of a widget in the reader's pixels. */
    PointF centre(CPDFBaseAnnotImpl impl) {
        RectF rect = view(impl.onGetAnnotation().getRect());
        return new PointF(rect.centerX(), rect.centerY());
    }

    /** A rect in page-0 space in the reader's pixels. */
    RectF view(RectF pageRect) {
        return viewer.onScreen(0, pageRect);
    }

    /** The page view drawn into a bitmap of its size. */
    Bitmap drawPage() {
        return Viewer.screenshot(page());
    }

    /** The colour the page view draws at the point, given in the reader's pixels. */
    int shown(PointF p) {
        return drawPage().getPixel((int) p.x - page().getLeft(), (int) p.y - page().getTop());
    }

    /** Waits until the page view draws a dark (on) or white (off) centre for the widget. */
    void waitShown(CPDFBaseAnnotImpl impl, boolean dark) throws InterruptedException {
        waitFor(() -> shown(centre(impl)) == (dark ? Color.BLACK : Color.WHITE));
    }

    void waitFor(BooleanSupplier condition) throws InterruptedException {
        Viewer.waitFor(30000, Viewer::idle, condition);
    }

    /** Runs the main looper's posts due within the given time. */
    void settle(long millis) {
        Viewer.idleFor(millis);
    }

    void touch(long downTime, long eventTime, int action, float x, float y) {
        viewer.touch(downTime, eventTime, action, x, y);
        Viewer.idle();
    }

    void tap(PointF p) {
        long down = SystemClock.uptimeMillis();
        touch(down, down, MotionEvent.ACTION_DOWN, p.x, p.y);
        touch(down, down + 50, MotionEvent.ACTION_UP, p.x, p.y);
        settle(400);
    }
}
