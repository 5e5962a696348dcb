/*
 * Tests the Capacitor bridge that MainActivity starts. The tests check which plugins it registers
 * and that its WebView client serves the bundled page from the app URL. They also check that
 * outside links go to other apps through a view intent and that page events reach bridge
 * listeners. Each test starts the activity through BridgeCalls.start and calls the shadow
 * WebView's client callbacks directly, with no real page load.
 */
package com.ralbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.Bridge;
import com.getcapacitor.WebViewListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A main-frame GET of the URL with no headers, no redirect and no gesture, which is enough for
     * the client's request callbacks.
     */
    private static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void startsTheBridgeWithThePluginsAndServesThePage() throws Exception {
        MainActivity activity = BridgeCalls.start(MainActivity.class);
        Bridge bridge = activity.getBridge();
        // Each plugin must be registered under this exact name. The name doubles as the failure
        // message when one is missing.
        for (String plugin : new String[] {"JWTHelper", "PaperTrailPlugin", "FoondaViewer", "ImageUploader"}) {
            assertNotNull(plugin, bridge.getPlugin(plugin));
        }
        WebView webView = bridge.getWebView();
        // Starting the bridge loads the app URL into the WebView.
        assertEquals(bridge.getAppUrl(), shadowOf(webView).getLastLoadedUrl());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The client answers requests under the app URL itself. index.html comes back as a
        // response whose data stream holds the page.
        WebResourceResponse page = client.shouldInterceptRequest(webView, get(bridge.getAppUrl() + "/index.html"));
        ByteArrayOutputStream html = new ByteArrayOutputStream();
        try (InputStream in = page.getData()) {
            in.transferTo(html);
        }
        assertEquals("text/html", page.getMimeType());
        // The bundled page is recognised by its title.
        assertTrue(html.toString(StandardCharsets.UTF_8.name()).contains("<title>RalbeVik</title>"));
    }

    @Test
    public void urlsOutsideTheAppGoToLaunchIntent() {
        MainActivity activity = BridgeCalls.start(MainActivity.class);
        WebView webView = activity.getBridge().getWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // false leaves the load to the WebView, so pages under the app URL stay inside it.
        assertFalse(client.shouldOverrideUrlLoading(webView, get(activity.getBridge().getAppUrl() + "/next.html")));
        // true means the client handled the URL itself: an outside URL must start a view intent
        // carrying it.
        assertTrue(client.shouldOverrideUrlLoading(webView, get("https://example.org/help")));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/help", view.getDataString());
    }

    @Test
    public void webViewListenersHearStartFinishAndErrors() {
        MainActivity activity = BridgeCalls.start(MainActivity.class);
        WebView webView = activity.getBridge().getWebView();
        List<String> heard = new ArrayList<>();
        activity.getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onPageStarted(WebView view) { heard.add("started"); }
            @Override
            public void onPageLoaded(WebView view) { heard.add("loaded"); }
            @Override
            public void onReceivedError(WebView view) { heard.add("error"); }
            @Override
            public void onReceivedHttpError(WebView view) { heard.add("http error"); }
        });
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String url = activity.getBridge().getAppUrl();

        // A WebView whose progress reads 100, used to finish a load on a fully loaded page.
        WebView loaded = new WebView(activity) {
            @Override
            public int getProgress() {
                return 100;
            }
        };

        // The callbacks are called in the order a page load goes through them.
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
        // There are two finished calls that differ only in the view's progress, yet the expected
        // list holds a single "loaded".
        client.onPageFinished(loaded, url);
        client.onReceivedError(webView, get(url), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "no host"; }
        });
        // A 404 response with no body drives the HTTP error callback.
        client.onReceivedHttpError(webView, get(url), new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null));

        // List equality checks the order as well as the entries.
        assertEquals(List.of("started", "loaded", "error", "http error"), heard);
    }
}
