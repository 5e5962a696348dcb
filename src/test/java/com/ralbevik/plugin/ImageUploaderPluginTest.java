/*
 * Tests the ImageUploader plugin's startUpload against a MockWebServer on the loopback address.
 * Results arrive as events on a listener that start registers through addListener; event() posts
 * startUpload and waits for the next reply carrying that listener's callback id, whose data holds
 * the event name and payload. Validation failures instead come back as the error of the
 * startUpload call itself, which rejection reads.
 */
package com.ralbevik.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;
import com.ralbevik.BridgeCalls;
import com.ralbevik.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class ImageUploaderPluginTest {

    private MainActivity activity;
    private MockWebServer server;
    private String events;
    private File image;

    @Before
    public void start() throws Exception {
        activity = BridgeCalls.start(MainActivity.class);
        server = new MockWebServer();
        // Port 0 lets the system pick a free port; server.url then builds URLs with it.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // Keeps the callback id of the addListener call, because event() matches the plugin's
        // event replies by it.
        events = BridgeCalls.post(activity, "ImageUploader", "addListener", new JSObject().put("eventName", "events"));
        // A small file in the files folder; upload passes its absolute path as paperPath.
        image = new File(activity.getFilesDir(), "page.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        }
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /**
     * Builds startUpload options: the token, the server URL, the paper's metadata under file, and
     * parameters, whose course entry is expected to arrive as one more form field.
     */
    private JSObject upload(String token, String serverUrl) {
        JSObject file = new JSObject()
                .put("paperPath", image.getAbsolutePath())
                .put("uuid", "u-1")
                .put("paperIdentifier", "paper-9")
                .put("uploadedBy", "ann")
                .put("uploadedOn", "2026-12-16");
        return new JSObject().put("token", token).put("file", file).put("serverUrl", serverUrl)
                .put("parameters", new JSObject().put("course", "math"));
    }

    private JSObject event(JSObject options) throws Exception {
        // The startUpload call's own reply is not awaited; only the event reply on the listener is
        // read.
        BridgeCalls.post(activity, "ImageUploader", "startUpload", options);
        return BridgeCalls.reply(activity, events).getJSObject("data");
    }

    @Test
    public void uploadPostsMultipartAndReportsCompleted() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(201));
        JSObject event = event(upload("abc", server.url("/papers").toString()));

        assertEquals("completed", event.getString("name"));
        assertEquals(201, event.getJSObject("payload").getInt("statusCode"));
        assertEquals("u-1", event.getJSObject("payload").getString("uuid"));
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("/papers", request.getPath());
        // The token goes into a bearer Authorization header.
        assertEquals("Bearer abc", request.getHeader("Authorization"));
        String body = request.getBody().readUtf8();
        for (String part : new String[] {"name=\"paperIdentifier\"", "paper-9", "name=\"uploadedBy\"", "ann",
                "name=\"uploadedOn\"", "2026-12-16", "name=\"uuid\"", "u-1", "name=\"course\"", "math",
                "name=\"uploadedFile\"; filename=\"paper-9\"", "Content-Type: image/*"}) {
            assertTrue(part, body.contains(part));
        }
    }

    @Test
    public void serverErrorReportsError() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500).setBody("boom"));
        JSObject event = event(upload("abc", server.url("/papers").toString()));

        assertEquals("error", event.getString("name"));
        JSObject payload = event.getJSObject("payload");
        assertEquals(500, payload.getInt("statusCode"));
        // On status 500 the error event carries the status code and the response body.
        assertEquals("boom", payload.getString("response"));
        assertEquals("u-1", payload.getString("uuid"));
    }

    @Test
    public void noConnectionReportsFailed() throws Exception {
        String url = server.url("/papers").toString();
        // Shutting down before the call leaves the URL pointing at a closed port. The request
        // cannot connect, so the event is named failed rather than error.
        server.shutdown();
        JSObject event = event(upload("abc", url));

        assertEquals("failed", event.getString("name"));
        assertEquals("u-1", event.getJSObject("payload").getString("uuid"));
    }

    @Test
    public void validationMessagesComeInOrder() throws Exception {
        // Both values are empty here, so the token message coming first shows that the token is
        // checked before the URL.
        assertEquals("Invalid token: cannot be null or empty.", rejection(upload("", "")));
        assertEquals("Invalid server URL: cannot be null or empty.", rejection(upload("abc", "")));
        assertEquals("Invalid server URL: must start with http or https.", rejection(upload("abc", "ftp://127.0.0.1/x")));
        // None of the rejected calls reached the server.
        assertEquals(0, server.getRequestCount());
    }

    private String rejection(JSObject options) throws Exception {
        JSObject reply = BridgeCalls.call(activity, "ImageUploader", "startUpload", options);
        return reply.getJSObject("error").getString("message");
    }
}
