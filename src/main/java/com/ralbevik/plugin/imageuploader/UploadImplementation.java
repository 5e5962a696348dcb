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

import te.a0_2;
import te.b0_2;
import te.c0_2;
import te.e_2;
import te.f_2;
import te.w_2;
import te.x_2;
import te.y_2;

/**
 * Builds a multipart request from a file description and queues it. Outcomes go to the listener,
 * not back to the caller.
 */
public class UploadImplementation {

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
     * file must hold the string fields paperPath, uuid, paperIdentifier, uploadedBy and
     * uploadedOn. If any is missing, a RuntimeException is thrown before any request is built. The
     * uuid returned here is available immediately, before the upload completes.
     */
    public String upload(String serverUrl, String token, JSObject file, Map parameters) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {

        PaperUploadInfo paperUploadInfo;

        // Final so the anonymous callback below can capture it.
        final String uuid;

        try {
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

        x_2.a_2 multipartBuilder = new x_2.a_2().e(x_2.l);

        multipartBuilder.a("paperIdentifier", paperUploadInfo.getPaperIdentifier());
        multipartBuilder.a("uploadedBy", paperUploadInfo.getUploadedBy());
        multipartBuilder.a("uploadedOn", paperUploadInfo.getUploadedOn());
        multipartBuilder.a("uuid", paperUploadInfo.getUuid());

        for (Object entry : parameters.entrySet()) {
            // This is an unchecked cast. Keys and values are expected to be strings, as
            // JSObjectToMap produces.
            Map.Entry<String, String> _entry = (Map.Entry<String, String>) entry;
            multipartBuilder.a(_entry.getKey(), _entry.getValue());
        }

        // paperPath is used as given and is not resolved against app storage.
        b0_2 requestBody = b0_2.c(new File(paperUploadInfo.getPaperPath()), w_2.f("image/*"));

        multipartBuilder.b("uploadedFile", paperUploadInfo.getPaperIdentifier(), requestBody);

        x_2 requestBody_ = multipartBuilder.d();

        // The token is sent as a bearer credential, e.g. "abc" becomes "Authorization: Bearer
        // abc".
        a0_2 request = new a0_2.a_2()
                .m(serverUrl)
                .a("Authorization", "Bearer " + token)
                .a("Content-Type", "multipart/form-data")
                .g(requestBody_)
                .b();


        y_2 client = new y_2();

        FirebasePerfOkHttpClient.enqueue(client.z(request), new f_2() {
            @Override
            public void a(e_2 call, c0_2 response) {

                if (response.x()) {
                    listener.onComplete(uuid, response.h());
                } else {
                    listener.onError(uuid, response.h(), response.y(), response.b().h());
                }
            }

            @Override
            public void b(e_2 call, IOException e) {
                listener.onFailure(uuid, e.toString());
            }
        });

        return uuid;
    }
}
