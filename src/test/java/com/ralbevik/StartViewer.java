package com.ralbevik;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.bririzo.ui.reader.CPDFReaderView;
import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The README's start: plays the host's and the web page's part. It starts MainActivity, copies the
 * PDF named on the command line into the app's files folder, calls FoondaViewer.startViewer through
 * the bridge, starts the PDFActivity that the plugin asked for, waits until the document is shown,
 * prints what it shows and saves a screenshot of the activity.
 */
public class StartViewer {

    public static void main(String[] args) {
        System.setProperty("startviewer.pdf", new File(args[0]).getAbsolutePath());
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static void idle(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(millis);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {

        @Test
        public void start() throws Exception {
            File pdf = new File(System.getProperty("startviewer.pdf"));
            MainActivity main = BridgeCalls.start(MainActivity.class);
            Files.copy(pdf.toPath(), new File(main.getFilesDir(), pdf.getName()).toPath());
            JSObject reply = BridgeCalls.call(main, "FoondaViewer", "startViewer", new JSObject().put("fileUrl", pdf.getName()));
            if (!reply.getBool("success")) {
                throw new AssertionError("startViewer: " + reply.getJSObject("error").getString("message"));
            }
            Intent intent = shadowOf(main).getNextStartedActivity();
            PDFActivity viewer = Robolectric.buildActivity(PDFActivity.class, intent).setup().get();
            CPDFReaderView reader = viewer.findViewById(R.id.reader_view);
            for (long end = System.currentTimeMillis() + 30000; reader.getPDFDocument() == null; ) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the document was not shown");
                }
                idle(100);
            }
            // The page bitmaps load through Glide on its own threads.
            for (int i = 0; i < 30; i++) {
                idle(100);
            }
            System.out.println("title: " + viewer.getSupportActionBar().getTitle());
            System.out.println("pages: " + reader.getPageCount());
            System.out.println("shown page: " + (reader.getPageNum() + 1));

            View window = viewer.getWindow().getDecorView();
            Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(screenshot));
            File png = new File("target", pdf.getName() + ".png").getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(png)) {
                screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png);
        }
    }
}
