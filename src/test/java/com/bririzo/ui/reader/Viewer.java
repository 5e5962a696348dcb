package com.bririzo.ui.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.bririzo.core.TestPdfs;
import com.bririzo.ui.proxy.CPDFBaseAnnotImpl;
import com.ralbevik.PDFActivity;
import com.ralbevik.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * Starts PDFActivity on a test PDF and waits for the reader, its worker and Glide. The other
 * reader helpers (EditReader, AnnotReader, FormReader) build on one, for what they share.
 */
public final class Viewer {

    public final Activity activity;
    public final CPDFReaderView reader;
    private Bitmap frame;

    /** The reader the activity shows. */
    public Viewer(Activity activity, CPDFReaderView reader) {
        this.activity = activity;
        this.reader = reader;
    }

    /** PDFActivity's reader. */
    public Viewer(PDFActivity activity) {
        this(activity, activity.findViewById(R.id.reader_view));
    }

    /** A PDF in the app's files folder with one page per text (see TestPdfs.make). */
    static File pdf(String... pageTexts) throws IOException {
        return TestPdfs.make(RuntimeEnvironment.getApplication().getFilesDir(), "reader.pdf", pageTexts);
    }

    static Viewer open(String... pageTexts) throws Exception {
        return open(pdf(pageTexts));
    }

    /** PDFActivity on the file, once its first page view has its bitmap. */
    static Viewer open(File pdf) throws Exception {
        Viewer viewer = new Viewer(launch(pdf).get());
        viewer.waitFor(() -> viewer.bitmap(0) != null);
        return viewer;
    }

    /** PDFActivity set up (created, started, resumed) on the file in the app's files folder, not waited for. */
    public static ActivityController<PDFActivity> launch(File pdf) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PDFActivity.class).putExtra("FILE_PATH", pdf.getName());
        return Robolectric.buildActivity(PDFActivity.class, intent).setup();
    }

    /**
     * Idles the main looper (and so the worker's and Glide's posts) and draws a frame until the
     * condition holds.
     */
    void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(10000, () -> {
            idle();
            frame();
        }, condition);
    }

    /** Runs the step and checks the condition, 10 ms apart, until it holds; fails after the timeout. */
    public static void waitFor(long timeoutMillis, Runnable step, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + timeoutMillis; System.currentTimeMillis() < end; ) {
            step.run();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** Runs the main looper's posts that are due now; its clock stays. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper's posts due within the given time, its clock moving on by that much. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the looper run for the given time, e.g. for a fling or a delayed post. */
    void settle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            idleFor(20);
            frame();
            Thread.sleep(5);
        }
    }

    /**
     * Draws the window as a device does each frame; Robolectric draws nothing itself, so a
     * running fling or jump (computeScroll) moves only here.
     */
    void frame() {
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight()) {
                frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            }
            root.draw(new Canvas(frame));
        }
    }

    public CPDFPageView page(int pageNum) {
        return (CPDFPageView) reader.getChild(pageNum);
    }

    /** The whole-page bitmap the page view got through Glide, or null. */
    public Bitmap bitmap(int pageNum) {
        return layer(pageNum, "normalTarget");
    }

    Bitmap layer(int pageNum, String target) {
        CPDFPageView page = page(pageNum);
        return page == null ? null : ReflectionHelpers.<PageBitmapTarget>getField(page, target).getBitmap();
    }

    /** Whether the page view is there with its AtomicBoolean field set, e.g. "annotsLoaded" or "editReady". */
    public boolean flag(int pageNum, String field) {
        CPDFPageView page = page(pageNum);
        return page != null && ReflectionHelpers.<AtomicBoolean>getField(page, field).get();
    }

    /** The page view's annotation impls. */
    public List<CPDFBaseAnnotImpl> impls(int pageNum) {
        return ReflectionHelpers.getField(page(pageNum), "annotImpls");
    }

    /** A rect in the page's space, in the reader's pixels. */
    public RectF onScreen(int pageNum, RectF pageRect) {
        CPDFPageView page = page(pageNum);
        RectF size = reader.getPageNoZoomSize(pageNum);
        RectF rect = reader.getPDFDocument().pageAtIndex(pageNum)
                .convertRectFromPage(false, size.width(), size.height(), pageRect);
        float scale = page.getScaleValue();
        return new RectF(rect.left * scale + page.getLeft(), rect.top * scale + page.getTop(),
                rect.right * scale + page.getLeft(), rect.bottom * scale + page.getTop());
    }

    /** The view drawn into a bitmap of its size. */
    public static Bitmap screenshot(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Sends one touch event to the reader at (x, y), in the reader's pixels. */
    public void touch(long downTime, long eventTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, eventTime, action, x, y, 0);
        reader.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * A drag from (x, y) by (dx, dy) in ten moves, one frame apart as on a device; without fling
     * the finger rests before it lifts.
     */
    void drag(float x, float y, float dx, float dy, boolean fling) {
        long down = SystemClock.uptimeMillis();
        touch(down, down, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 10; i++) {
            idleFor(fling ? 8 : 40);
            touch(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10);
        }
        for (int i = 0; !fling && i < 5; i++) {   // resting, the finger loses its speed
            idleFor(60);
            touch(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx, y + dy);
        }
        idleFor(fling ? 8 : 16);
        touch(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    /** Two fingers around (x, y), moved apart (or together) from one span to another. */
    void pinch(float x, float y, float fromSpan, float toSpan) {
        long down = SystemClock.uptimeMillis();
        pinchEvent(down, MotionEvent.ACTION_DOWN, 1, x, y, fromSpan);
        pinchEvent(down, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, x, y, fromSpan);
        for (int i = 1; i <= 10; i++) {
            idleFor(16);
            pinchEvent(down, MotionEvent.ACTION_MOVE, 2, x, y, fromSpan + (toSpan - fromSpan) * i / 10);
        }
        pinchEvent(down, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, x, y, toSpan);
        pinchEvent(down, MotionEvent.ACTION_UP, 1, x, y, toSpan);
    }

    private void pinchEvent(long downTime, int action, int pointers, float x, float y, float span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x + (i == 0 ? -span : span) / 2;
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, pointers, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
        reader.dispatchTouchEvent(event);
        event.recycle();
    }
}
