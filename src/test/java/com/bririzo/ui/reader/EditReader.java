package com.bririzo.ui.reader;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.bririzo.core.edit.CPDFEditArea;
import com.bririzo.core.edit.CPDFEditCharItem;
import com.bririzo.core.edit.CPDFEditImageArea;
import com.bririzo.core.edit.CPDFEditTextArea;
import com.ralbevik.PDFActivity;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BooleanSupplier;

import unnamed.PdfEditManager;

/**
 * PDFActivity on a two-page PDF, put into content editing behind the licence gate. Page 0 has
 * "Hello world" (72pt Helvetica at 72, 700) and a 40 x 20 image in red, blue / green, yellow
 * quarters at (200, 200, 320 x 200); page 1 has "Say hello and hello again" at (72, 700) in 36pt.
 */
final class EditReader {

    static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF, GREEN = 0xFF00FF00, YELLOW = 0xFFFFFF00;

    final Viewer viewer;
    final PDFActivity activity;
    final CPDFReaderView reader;
    final PdfEditManager manager;

    private EditReader(PDFActivity activity) {
        viewer = new Viewer(activity);
        this.activity = activity;
        reader = viewer.reader;
        manager = (PdfEditManager) reader.getEditManager();
    }

    static File pdf() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "edit.pdf");
        try (PDDocument pd = new PDDocument()) {
            BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < 20; y++) {
                for (int x = 0; x < 40; x++) {
                    image.setRGB(x, y, y < 10 ? (x < 20 ? RED : BLUE) : (x < 20 ? GREEN : YELLOW));
                }
            }
            PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            for (String text : new String[]{"Hello world", "Say hello and hello again"}) {
                PDPage page = new PDPage(PDRectangle.LETTER);
                pd.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(pd, page)) {
                    cs.beginText();
                    cs.setFont(font, pd.getNumberOfPages() == 1 ? 72 : 36);
                    cs.newLineAtOffset(72, 700);
                    cs.showText(text);
                    cs.endText();
                    if (pd.getNumberOfPages() == 1) {
                        cs.drawImage(LosslessFactory.createFromImage(pd, image), 200, 200, 320, 200);
                    }
                }
            }
            pd.save(file);
        }
        return file;
    }

    /** The viewer on the PDF once page 0 shows its bitmap; not yet editing. */
    static EditReader open() throws Exception {
        EditReader r = new EditReader(Viewer.launch(pdf()).windowFocusChanged(true).get());
        r.waitFor(() -> r.bitmap(0) != null);
        return r;
    }

    /**
     * Opens the viewer and begins content editing: beginEdit, which the stand-in's licence check
     * stops, then the steps beginEdit runs past its check, until each page view has its areas.
     */
    static EditReader editing() throws Exception {
        EditReader r = open();
        r.manager.enable();
        r.reader.setViewMode(CPDFReaderView.ViewMode.PDFEDIT);
        r.manager.beginEdit(3);
        r.reader.setTouchMode(CPDFReaderView.TouchMode.EDIT);
        r.reader.setLoadType(3);
        for (int i = 0; i < r.reader.getChildCount(); i++) {
            ((CPDFPageView) r.reader.getChildAt(i)).beginEdit(3);
        }
        r.waitFor(() -> r.ready(0));
        return r;
    }

    CPDFPageView page(int pageNum) {
        return viewer.page(pageNum);
    }

    /** Whether the page view has loaded its edit areas. */
    boolean ready(int pageNum) {
        return viewer.flag(pageNum, "editReady");
    }

    /** The whole-page render the page view got through Glide, or null. */
    Bitmap bitmap(int pageNum) {
        return viewer.bitmap(pageNum);
    }

    EditAreaController editor() {
        return manager.getEditor();
    }

    CPDFEditArea area(int pageNum, int index) {
        return page(pageNum).getEditAreas().get(index);
    }

    /** The area's frame (an image's clip) in the reader's pixels. */
    RectF viewFrame(int pageNum, CPDFEditArea area) {
        RectF frame = area instanceof CPDFEditImageArea
                ? ((CPDFEditImageArea) area).getClipRect() : ((CPDFEditTextArea) area).getFrame(false);
        return viewer.onScreen(pageNum, frame);
    }

    /** Runs the main looper, its clock along with the real one, until the condition holds. */
    void waitFor(BooleanSupplier condition) throws InterruptedException {
        Viewer.waitFor(10000, () -> settle(10), condition);
    }

    /** Runs the main looper's posts due within the given time. */
    void settle(long millis) {
        Viewer.idleFor(millis);
    }

    /**
     * Draws the reader as the screen would show it now. Robolectric draws no window, and the edit
     * controller hit-tests against the frames it drew last.
     */
    Bitmap frame() {
        Viewer.idle();
        return Viewer.screenshot(reader);
    }

    void touch(long downTime, long eventTime, int action, float x, float y) {
        viewer.touch(downTime, eventTime, action, x, y);
        frame();
    }

    /** A tap at (x, y) in the reader's pixels. */
    void tap(float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(down, down, MotionEvent.ACTION_DOWN, x, y);
        touch(down, down + 50, MotionEvent.ACTION_UP, x, y);
        settle(400);
    }

    /** A slow drag from (x, y) by (dx, dy). */
    void drag(float x, float y, float dx, float dy) {
        long down = SystemClock.uptimeMillis();
        touch(down, down, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 5; i++) {
            touch(down, down + 50L * i, MotionEvent.ACTION_MOVE, x + dx * i / 5, y + dy * i / 5);
        }
        touch(down, down + 800, MotionEvent.ACTION_UP, x + dx, y + dy);
        settle(400);
    }

    /** The editor's cursor: the char item text goes in at, or null. */
    CPDFEditCharItem cursor() {
        return ReflectionHelpers.getField(editor(), "currentCharItem");
    }

    /** The keyboard's connection to the reader, as the input method gets it. */
    InputConnection keyboard() {
        return reader.onCreateInputConnection(new EditorInfo());
    }

    /** A key press (down and up) through the keyboard's connection. */
    void key(InputConnection keyboard, int keyCode) {
        keyboard.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        keyboard.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        settle(100);
    }
}
