package com.bririzo.ui.proxy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * A CPDFReaderView set up as PDFActivity sets it up, in annotation view mode, on one test PDF.
 * Records the annotation types whose focus the page views report.
 */
final class AnnotReader {

    final Activity activity;
    final CPDFReaderView reader;
    final CPDFDocument document;
    final List<CPDFAnnotation.Type> focused = new ArrayList<>();

    private AnnotReader(Activity activity, CPDFDocument document) {
        this.activity = activity;
        this.document = document;
        this.reader = new CPDFReaderView(activity) {
            @Override
            public void notifyAnnotationFocused(CPDFAnnotation.Type type, boolean isLongPress) {
                focused.add(type);
            }
        };
    }

    /** Opens the file, lets prepare change the document, and waits until page 0 shows with its annotations. */
    static AnnotReader open(File pdf, Consumer<CPDFDocument> prepare) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CPDFDocument document = new CPDFDocument(activity);
        assertEquals(CPDFDocument.PDFDocumentError.PDFDocumentErrorSuccess, document.open(pdf.getAbsolutePath()));
        prepare.accept(document);
        AnnotReader v = new AnnotReader(activity, document);
        activity.setContentView(v.reader);
        v.reader.setDoublePageMode(false);
        v.reader.setContinueMode(true);
        v.reader.setPDFDocument(document);
        v.reader.setViewMode(CPDFReaderView.ViewMode.ANNOT);
        v.waitFor(() -> v.page() != null
                && ReflectionHelpers.<AtomicBoolean>getField(v.page(), "annotsLoaded").get());
        return v;
    }

    CPDFPageView page() {
        return (CPDFPageView) reader.getChild(0);
    }

    CPDFPage pdfPage() {
        return document.pageAtIndex(0);
    }

    List<CPDFBaseAnnotImpl> impls() {
        return ReflectionHelpers.getField(page(), "annotImpls");
    }

    CPDFBaseAnnotImpl impl(CPDFAnnotation annotation) {
        for (CPDFBaseAnnotImpl impl : impls()) {
            if (impl != null && impl.onGetAnnotation().equal(annotation)) {
                return impl;
            }
        }
        return null;
    }

    /**
     * Lets time pass on the main looper (with the worker's and Glide's posts and the frames) and
     * draws, until the condition holds.
     */
    void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (reader.getWidth() > 0) {
                draw();
            }
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** Lets posted and worker work finish, drawing as a screen would. */
    void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            draw();
            Thread.sleep(10);
        }
    }

    Bitmap draw() {
        Bitmap bitmap = Bitmap.createBitmap(reader.getWidth(), reader.getHeight(), Bitmap.Config.ARGB_8888);
        reader.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The annotation's rect in the reader's pixels. */
    RectF onScreen(CPDFAnnotation annotation) {
        return onScreen(annotation.getRect());
    }

    /** A rect in page space, in the reader's pixels. */
    RectF onScreen(RectF pageRect) {
        CPDFPageView page = page();
        RectF size = reader.getPageNoZoomSize(0);
        RectF rect = pdfPage().convertRectFromPage(false, size.width(), size.height(), pageRect);
        float scale = page.getScaleValue();
        return new RectF(rect.left * scale + page.getLeft(), rect.top * scale + page.getTop(),
                rect.right * scale + page.getLeft(), rect.bottom * scale + page.getTop());
    }

    /** Pixels in the rect (reader pixels) that are not white. */
    static int inked(Bitmap bitmap, RectF rect) {
        int inked = 0;
        for (int y = Math.max(0, (int) rect.top); y < Math.min(bitmap.getHeight(), rect.bottom); y++) {
            for (int x = Math.max(0, (int) rect.left); x < Math.min(bitmap.getWidth(), rect.right); x++) {
                if (bitmap.getPixel(x, y) != Color.WHITE) {
                    inked++;
                }
            }
        }
        return inked;
    }

    void touch(long downTime, long eventTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, eventTime, action, x, y, 0);
        reader.dispatchTouchEvent(event);
        event.recycle();
        draw();
    }

    void tap(float x, float y) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        touch(down, down, MotionEvent.ACTION_DOWN, x, y);
        touch(down, down + 50, MotionEvent.ACTION_UP, x, y);
        settle();
    }

    /** Holds the finger down past the long-press timeout. */
    void longPress(float x, float y) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        touch(down, down, MotionEvent.ACTION_DOWN, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        touch(down, down + 1000, MotionEvent.ACTION_UP, x, y);
        settle();
    }

    /** A slow drag from (x, y) by (dx, dy) in steps. */
    void drag(float x, float y, float dx, float dy) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        touch(down, down, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 10; i++) {
            touch(down, down + 50L * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10);
        }
        touch(down, down + 1000, MotionEvent.ACTION_UP, x + dx, y + dy);
        settle();
    }

    /** What the reader's context menu helper was last asked for: its annotation impl, or null when dismissed. */
    Object menuImpl() {
        Object helper = reader.getContextMenuShowListener();
        return ReflectionHelpers.<Boolean>getField(helper, "showing") ? ReflectionHelpers.getField(helper, "annotImpl") : null;
    }
}
