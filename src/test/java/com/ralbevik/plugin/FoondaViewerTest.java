/*
 * Tests FoondaViewer.startViewer through the Capacitor bridge of a MainActivity. A valid file name
 * in the files folder makes the plugin reply with success and start PDFActivity with that name in
 * FILE_PATH; bad names are rejected with a message and start no activity.
 */
package com.ralbevik.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.ralbevik.BridgeCalls;
import com.ralbevik.MainActivity;
import com.ralbevik.PDFActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FoondaViewerTest {

    private MainActivity activity;

    @Before
    public void start() {
        activity = BridgeCalls.start(MainActivity.class);
    }

    private JSObject startViewer(String fileUrl) throws Exception {
        return BridgeCalls.call(activity, "FoondaViewer", "startViewer", new JSObject().put("fileUrl", fileUrl));
    }

    private String rejection(String fileUrl) throws Exception {
        return startViewer(fileUrl).getJSObject("error").getString("message");
    }

    @Test
    public void startViewerOpensPdfActivityOnAFileOfTheFilesFolder() throws Exception {
        // A header line alone is enough content for startViewer to succeed.
        Files.write(new File(activity.getFilesDir(), "paper.pdf").toPath(), "%PDF-1.4".getBytes());

        assertTrue(startViewer("paper.pdf").getBool("success"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PDFActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("paper.pdf", intent.getStringExtra("FILE_PATH"));
    }

    @Test
    public void startViewerRejectsBadNames() throws Exception {
        Files.write(new File(activity.getFilesDir(), "empty.pdf").toPath(), new byte[0]);

        // One message per check: an empty name, a name that climbs out of the folder, a missing
        // file and a zero-byte file.
        assertEquals("Filename is required", rejection(""));
        assertEquals("Invalid file path", rejection("../x"));
        assertEquals("File does not exist", rejection("missing.pdf"));
        assertEquals("File is empty", rejection("empty.pdf"));
        // None of the four rejected calls queued an intent.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
