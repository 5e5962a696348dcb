/*
 * Receives the three outcomes of an asynchronous upload, each keyed by the upload's uuid.
 */
package com.ralbevik.plugin.imageuploader;

interface UploadCallback {
    public void onComplete(String uuid, int statusCode);
    public void onError(String uuid, int statusCode, String error, String response);
    public void onFailure(String uuid, String error);
}
