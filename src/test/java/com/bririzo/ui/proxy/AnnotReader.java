package com.bririzo.ui.proxy;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.bririzo.core.TestPdfs;
import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.Viewer;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * A CPDFReaderView set up as PDFActivity sets it up, in annotation view mode, on one test PDF.
 * Records the annotation types whose focus the page views report.
 */
final class AnnotReader {

    final Activity activity;
    final CPDFReaderView reader;
    final Viewer viewer;
    final CPDFDocument document;
    final List<CPDFAnnotation.Type> focused = new ArrayList<>();
    /** Run on the reader's worker thread where a job there asks for a page's size, e.g. to hold the job. */
    volatile Runnable onWorker = () -> { };

    private AnnotReader(Activity activity, CPDFDocument document) {
        this.activity = activity;
        this.document = document;
        this.reader = new CPDFReaderView(activity) {
            @Override
            public void notifyAnnotationFocused(CPDFAnnotation.Type type, boolean isLongPress) {
                focused.add(type);
            }

            @Override
            public RectF getPageNoZoomSize(int pageNum) {
                if (Thread.currentThread().getName().equals("CPDFWorker")) {
                    onWorker.run();
                }
                return super.getPageNoZoomSize(pageNum);
            }
        };
        this.viewer = new Viewer(activity, reader);
    }

    /** Opens the file, lets prepare change the document, and waits until page 0 shows with its annotations. */
    static AnnotReader open(File pdf, Consumer<CPDFDocument> prepare) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CPDFDocument document = TestPdfs.open(activity, pdf);
        prepare.accept(document);
        AnnotReader v = new AnnotReader(activity, document);
        activity.setContentView(v.reader);
        v.reader.setDoublePageMode(false);
        v.reader.setContinueMode(true);
        v.reader.setPDFDocument(document);
        v.reader.setViewMode(CPDFReaderView.ViewMode.ANNOT);
        v.waitFor(() -> v.viewer.flag(0, "annotsLoaded"));
        return v;
    }

    CPDFPageView page() {
        return viewer.page(0);
    }

    CPDFPage pdfPage() {
        return document.pageAtIndex(0);
    }

    List<CPDFBaseAnnotImpl> impls() {
        return viewer.impls(0);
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
        Viewer.waitFor(30000, () -> {
            Viewer.idleFor(10);
            if (reader.getWidth() > 0) {
                draw();
            }
        }, condition);
    }

    /** Lets posted and worker work finish, drawing as a screen would. */
    void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Viewer.idleFor(10);
            draw();
            Thread.sleep(10);
        }
    }

    Bitmap draw() {
        return Viewer.screenshot(reader);
    }

    /** The annotation's rect in the reader's pixels. */
    RectF onScreen(CPDFAnnotation annotation) {
        return onScreen(annotation.getRect());
    }

    /** A rect in page space, in the reader's pixels. */
    RectF onScreen(RectF pageRect) {
        return viewer.onScreen(0, pageRect);
    }

    void touch(long downTime, long eventTime, int action, float x, float y) {
        viewer.touch(downTime, eventTime, action, x, y);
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
        Viewer.idleFor(1000);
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
