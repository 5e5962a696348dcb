package com.ralbevik;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays the web page's part: posts to the bridge's message handler the message that Capacitor's web
 * side sends for a plugin call, and reads the reply that the bridge evaluates in the WebView.
 */
public final class BridgeCalls {

    private static final AtomicInteger ids = new AtomicInteger();

    private BridgeCalls() {
    }

    /** Starts the activity on a device whose system WebView is recent enough for Capacitor. */
    public static <T extends BridgeActivity> T start(Class<T> activityClass) {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        return Robolectric.buildActivity(activityClass).setup().get();
    }

    /** Sends the call and returns its callback id; the reply is read with {@link #reply}. */
    public static String post(BridgeActivity activity, String pluginId, String method, JSObject options) {
        String callbackId = String.valueOf(ids.incrementAndGet());
        JSObject message = new JSObject();
        message.put("type", "message");
        message.put("callbackId", callbackId);
        message.put("pluginId", pluginId);
        message.put("methodName", method);
        message.put("options", options);
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return callbackId;
    }

    /** Waits up to ten seconds for the bridge's next reply to the given call. */
    public static JSObject reply(BridgeActivity activity, String callbackId) throws JSONException {
        WebView webView = activity.getBridge().getWebView();
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.startsWith("window.Capacitor.fromNative(")) {
                JSObject data = new JSObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
                if (callbackId.equals(data.getString("callbackId"))) {
                    webView.evaluateJavascript("", null);
                    return data;
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no reply to call " + callbackId);
            }
            sleep();
        }
    }

    public static JSObject call(BridgeActivity activity, String pluginId, String method, JSObject options) throws JSONException {
        return reply(activity, post(activity, pluginId, method, options));
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
