/*
 * Builds a multipart POST from a file description and extra form fields, sends it without
 * blocking, and reports the result to the UploadCallback given at construction. upload parses the
 * file object into a PaperUploadInfo and adds its metadata and each parameter as text parts. It
 * then attaches the file read from its path and enqueues the call through Firebase Performance's
 * OkHttp wrapper. The response arrives later on an OkHttp thread, where it becomes onComplete,
 * onError or onFailure.
 */
package com.ralbevik.plugin.imageuploader;

import com.getcapacitor.JSObject;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.File;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class UploadImplementation {

    /**
     * Receives every outcome; its methods are called on OkHttp's callback thread, not the main
     * thread.
     */
    private UploadCallback listener;

    public UploadImplementation(UploadCallback listener) {
        this.listener = listener;
    }

    public class PaperUploadInfo {
        private final String paperIdentifier;
        private final String paperPath;
        private final String uploadedOn;
        private final String uploadedBy;
        private final String uuid;

        public PaperUploadInfo(String paperPath, String paperIdentifier, String uploadedBy, String uploadedOn, String uuid) {
            this.paperPath = paperPath;
            this.uuid = uuid;
            this.paperIdentifier = paperIdentifier;
            this.uploadedBy = uploadedBy;
            this.uploadedOn = uploadedOn;
        }

        public String getPaperIdentifier() {
            return paperIdentifier;
        }

        public String getPaperPath() {
            return paperPath;
        }

        public String getUuid() {
            return uuid;
        }

        public String getUploadedBy() {
            return uploadedBy;
        }

        public String getUploadedOn() {
            return uploadedOn;
        }
    }

    /**
     * Returns the uuid as soon as the request is queued, before any response arrives, so the
     * outcome reaches the caller only through the listener.
     */
    public String upload(String serverUrl, String token, JSObject file, Map<String, String> parameters) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {

        PaperUploadInfo paperUploadInfo;

        final String uuid;

        try {
            // getString throws JSONException when any of the five keys is absent, and that
            // exception is rethrown unchecked, so startUpload rejects the call with its message.
            JSONObject fileObj = new JSONObject(file.toString());
            String paperPath = fileObj.getString("paperPath");
            uuid = fileObj.getString("uuid");
            String paperIdentifier = fileObj.getString("paperIdentifier");
            String uploadedBy = fileObj.getString("uploadedBy");
            String uploadedOn = fileObj.getString("uploadedOn");

            paperUploadInfo = new PaperUploadInfo(paperPath, paperIdentifier, uploadedBy, uploadedOn, uuid);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

        multipartBuilder.addFormDataPart("paperIdentifier", paperUploadInfo.getPaperIdentifier());
        multipartBuilder.addFormDataPart("uploadedBy", paperUploadInfo.getUploadedBy());
        multipartBuilder.addFormDataPart("uploadedOn", paperUploadInfo.getUploadedOn());
        multipartBuilder.addFormDataPart("uuid", paperUploadInfo.getUuid());

        // Extra parameters follow the fixed fields, and a key that repeats one of them adds a
        // second part of the same name rather than replacing it.
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            multipartBuilder.addFormDataPart(entry.getKey(), entry.getValue());
        }

        // The file is read from paperPath when the request body is written, not here, so a missing
        // or unreadable file shows up later as onFailure.
        RequestBody requestBody = RequestBody.create(new File(paperUploadInfo.getPaperPath()), MediaType.parse("image/*"));

        // paperIdentifier doubles as the filename of the uploadedFile part.
        multipartBuilder.addFormDataPart("uploadedFile", paperUploadInfo.getPaperIdentifier(), requestBody);

        MultipartBody multipartBody = multipartBuilder.build();

        Request request = new Request.Builder()
                .url(serverUrl)
                .addHeader("Authorization", "Bearer " + token)
                .addHeader("Content-Type", "multipart/form-data")
                .post(multipartBody)
                .build();


        // A new client is created for each upload, so no connection pool or settings are shared
        // between calls.
        OkHttpClient client = new OkHttpClient();

        FirebasePerfOkHttpClient.enqueue(client.newCall(request), new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // Success means a 2xx code, and then the body is closed unread; for other codes
                // the body text is read and passed on as the response.
                if (response.isSuccessful()) {
                    response.close();
                    listener.onComplete(uuid, response.code());
                } else {
                    listener.onError(uuid, response.code(), response.message(), response.body().string());
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // Reached when no HTTP response was obtained, such as a network or I/O error;
                // e.toString() keeps the exception class along with its message.
                listener.onFailure(uuid, e.toString());
            }
        });

        return uuid;
    }
}
