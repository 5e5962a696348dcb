/*
 * Opens a file from the app's private files directory in PDFActivity when called from JS. The
 * relative path is checked in order: it must be non-empty, resolve inside the files directory,
 * exist and have non-zero length. Any failed check rejects the call and stops, and only then is
 * the activity started.
 */
package com.ralbevik.plugin.viewer;

import android.content.Intent;

import com.ralbevik.PDFActivity;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

import java.io.File;

import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "FoondaViewer")
public class FoondaViewer extends Plugin {
    private Intent createDocumentViewerIntent(String fileUrl) {
        Intent intent = new Intent(getContext(), PDFActivity.class);
        intent.putExtra("FILE_PATH", fileUrl);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @PluginMethod
    public void startViewer(PluginCall call) {
        String fileUrl = call.getString("fileUrl");

        if (fileUrl == null || fileUrl.isEmpty()) {
            call.reject("Filename is required");
            return;
        }
        try {
            File filesDir = getContext().getFilesDir();
            File f=new File(filesDir,fileUrl);

            String basePath = filesDir.getCanonicalPath();
            String targetPath = f.getCanonicalPath();
            // Canonical paths collapse ".." and symlinks, so "../shared_prefs/x" resolves outside
            // filesDir and fails. The added separator also rejects a sibling such as "files2" and
            // the bare directory itself.
            if (!targetPath.startsWith(basePath + File.separator)) {
                call.reject("Invalid file path");
                return;
            }

            if (!f.exists()) {
                call.reject("File does not exist");
                return;
            }

            if(f.length()==0L){
                call.reject("File is empty");
                return;
            }
        } catch (Exception e) {
            call.reject(e.getMessage());
            return;
        }

        try {
            // The extra carries fileUrl exactly as given, not the canonical path checked above.
            Intent viewerIntent = createDocumentViewerIntent(fileUrl);
            getContext().startActivity(viewerIntent);
            call.resolve();
        } catch (IllegalArgumentException ex) {
            call.reject("Invalid fileUrl format: " + ex.getMessage());
        }
    }
}
