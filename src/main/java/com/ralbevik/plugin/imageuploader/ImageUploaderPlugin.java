/*
 * Exposes an ImageUploader plugin to the web layer. startUpload checks its call arguments,
 * converts the parameters object to a string map and hands everything to UploadImplementation,
 * which sends the request asynchronously. Results come back through the UploadCallback methods,
 * and each one emits an "events" notification named completed, error or failed, whose payload
 * carries the upload uuid. The call is rejected on bad input or a thrown exception; otherwise
 * outcomes reach the web side only through those events.
 */
package com.ralbevik.plugin.imageuploader;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

@CapacitorPlugin(name = "ImageUploader")
public class ImageUploaderPlugin extends Plugin implements UploadCallback {

    private UploadImplementation implementation = new UploadImplementation(this);

    /**
     * Copies each top-level key with its value read as a string; a null object gives an empty map.
     */
    private Map<String, String> JSObjectToMap(JSObject jsObject) {
        Map<String, String> map = new HashMap<>();
        if (jsObject != null) {
            Iterator<String> keys = jsObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = jsObject.getString(key);
                map.put(key, value);
            }
        }
        return map;
    }

    @PluginMethod
    public void startUpload(PluginCall call) {

        String erroMessage;

        String token = call.getString("token");
        JSObject file = call.getObject("file", new JSObject());
        String serverUrl = call.getString("serverUrl");
        JSObject parameters = call.getObject("parameters", new JSObject());

        // Checks run in order, and only the first failing one sets the rejection message. A
        // missing file falls back to an empty object, so the length check is what rejects it.
        if (token == null || token.isEmpty()) {
            erroMessage = "Invalid token: cannot be null or empty.";
        } else if (file == null || file.length() == 0) {
            erroMessage = "Invalid image: cannot be null or empty.";
        } else if (serverUrl == null || serverUrl.isEmpty()) {
            erroMessage = "Invalid server URL: cannot be null or empty.";
        } else if (!Pattern.matches("^(http|https)://.*$", serverUrl)) {
            erroMessage = "Invalid server URL: must start with http or https.";
        } else if (parameters == null || parameters.toString().isEmpty()) {
            erroMessage = "Invalid parameters: cannot be null or empty.";
        } else {
            Map<String, String> params = JSObjectToMap(parameters);
            // upload only queues the request, so exceptions caught here come from building it, for
            // example a file object without a required key. The return skips the final reject.
            try {
                implementation.upload(serverUrl, token, file, params);
            } catch (Exception e) {
                call.reject(e.getMessage());
            }
            return;
        }

        call.reject(erroMessage);
    }


    /**
     * Progress is not reported to JavaScript, and this method is not part of UploadCallback.
     */
    public void onProgress(int percent) {
    }

    /**
     * All outcome events share the "events" channel, so JavaScript listeners tell them apart by
     * the name field and match them to uploads by uuid.
     */
    @Override
    public void onComplete(String uuid, int statusCode) {
        JSObject successEvent = new JSObject();
        successEvent.put("name", "completed");

        JSObject payload = new JSObject();
        payload.put("statusCode", statusCode);
        payload.put("uuid", uuid);

        successEvent.put("payload", payload);

        notifyListeners("events", successEvent);
    }

    @Override
    public void onError(String uuid, int statusCode, String error, String response) {
        JSObject errorEvent = new JSObject();
        errorEvent.put("name", "error");

        JSObject payload = new JSObject();
        payload.put("error", error);
        payload.put("response", response);
        payload.put("statusCode", statusCode);
        payload.put("uuid", uuid);

        errorEvent.put("payload", payload);

        notifyListeners("events", errorEvent);
    }

    @Override
    public void onFailure(String uuid, String error) {
        JSObject failureEvent = new JSObject();
        failureEvent.put("name", "failed");

        JSObject payload = new JSObject();
        payload.put("error", error);
        payload.put("uuid", uuid);

        failureEvent.put("payload", payload);

        notifyListeners("events", failureEvent);
    }
}
