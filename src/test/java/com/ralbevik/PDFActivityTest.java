/*
 * Robolectric tests of PDFActivity on PDFs that PDFBox writes into the app's files folder. Each
 * test writes a file, starts the activity on its name through the FILE_PATH extra, and waits with
 * shown until the reader has a document or an error is logged. It then checks the reader, the
 * action bar, the log or the keyboard-tracking singleton.
 */
package com.ralbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.bririzo.core.utils.keyboard.SystemUiController;
import com.bririzo.ui.reader.CPDFReaderView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PDFActivityTest {

    /**
     * Writes a two-page PDF of blank pages under the given name in the files folder. A non-null
     * user password encrypts it with that password and the owner password "owner"; null leaves it
     * unencrypted.
     */
    private static File pdf(String name, String userPassword) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.addPage(new PDPage());
            if (userPassword != null) {
                document.protect(new StandardProtectionPolicy("owner", userPassword, new AccessPermission()));
            }
            document.save(file);
        }
        return file;
    }

    /**
     * Takes a name in the files folder, as pdf writes it, not a full path; setup creates, starts
     * and resumes the activity before it is returned.
     */
    private static PDFActivity start(String filePath) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PDFActivity.class).putExtra("FILE_PATH", filePath);
        ActivityController<PDFActivity> controller = Robolectric.buildActivity(PDFActivity.class, intent);
        return controller.setup().get();
    }

    /**
     * Idles the main looper every 20 ms for up to ten seconds, until the reader has a document or,
     * when expectDocument is false, a log under the tag "ERROR" appears. It never fails on
     * timeout, so the caller's assertions report what was reached.
     */
    private static CPDFReaderView shown(PDFActivity activity, boolean expectDocument) throws Exception {
        CPDFReaderView reader = activity.findViewById(R.id.reader_view);
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            // && binds tighter than ||, so an error log ends the wait only when no document is
            // expected; while a document should come, the loop keeps waiting.
            if (reader.getPDFDocument() != null || !expectDocument && !ShadowLog.getLogsForTag("ERROR").isEmpty()) {
                break;
            }
            Thread.sleep(20);
        }
        return reader;
    }

    @Test
    public void opensTheFileInContinuousSinglePageMode() throws Exception {
        pdf("docs.pdf", null);
        PDFActivity activity = start("docs.pdf");
        CPDFReaderView reader = shown(activity, true);

        assertEquals("RalbeVik Viewer", activity.getSupportActionBar().getTitle());
        assertEquals(2, reader.getPDFDocument().getPageCount());
        assertTrue(reader.isContinueMode());
        assertFalse(reader.isDoublePageMode());

        // Selecting the home item must be handled, and it must finish the activity.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void keyboardTrackingStaysWithTheViewerUnderAClosedOne() throws Exception {
        // Clears the singleton so the instance the assertion reads is the one these two activities
        // set up, not one left by an earlier test.
        ReflectionHelpers.setStaticField(SystemUiController.class, "instance", null);
        pdf("docs.pdf", null);
        PDFActivity viewer = start("docs.pdf");
        shown(viewer, true);
        ActivityController<PDFActivity> over = Robolectric.buildActivity(PDFActivity.class,
                new Intent(viewer, PDFActivity.class).putExtra("FILE_PATH", "docs.pdf")).setup();
        shown(over.get(), true);
        // Tearing down the activity on top must hand tracking back to the one below rather than
        // leave it on the destroyed window.
        over.pause().stop().destroy();

        assertSame(viewer.getWindow().getDecorView(), SystemUiController.getInstance().getLifecycleCallbacks().getDecorView());
    }

    @Test
    public void opensAFileProtectedWithTheViewersPassword() throws Exception {
        pdf("locked.pdf", "password");
        // The intent carries only the file name, so the activity opens the encrypted file with a
        // password it supplies itself.
        CPDFReaderView reader = shown(start("locked.pdf"), true);

        assertEquals(2, reader.getPDFDocument().getPageCount());
    }

    @Test
    public void aDamagedFileLeavesTheViewerEmpty() throws Exception {
        // Text bytes that are not a PDF, so opening fails and shown stops waiting on the error
        // log.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "bad.pdf").toPath(), "not a pdf".getBytes());
        CPDFReaderView reader = shown(start("bad.pdf"), false);

        assertNull(reader.getPDFDocument());
        // The first entry under the tag "ERROR" is this message, logged at INFO level.
        assertEquals(Log.INFO, ShadowLog.getLogsForTag("ERROR").get(0).type);
        assertEquals("failed to open document", ShadowLog.getLogsForTag("ERROR").get(0).msg);
    }
}
