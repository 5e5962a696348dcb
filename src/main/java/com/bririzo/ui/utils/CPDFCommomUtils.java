/*
 * Launches an activity for a link-action URI and reports through the callback whether it started.
 * The trimmed URI picks ACTION_SENDTO or ACTION_VIEW, is started as a new task, and the branch
 * taken plus the launch result choose one of four callback methods.
 */
package com.bririzo.ui.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the URI of a link action: mailto: links in an email app, anything else in a browser.
 */
public class CPDFCommomUtils {

    public interface OnUriActionCallback {
        void onGotoEmailSucc();

        void onGotoEmailFailed();

        void onGotoWebsiteSucc();

        void onGotoWebsiteFailed();
    }

    /**
     * A URI without a scheme is opened as http; a null URI opens nothing.
     */
    public static void doUriAction(Context context, String uri, OnUriActionCallback callback) {
        if (uri == null) {
            return;
        }
        String target = uri.trim();
        // Case-insensitive, so MAILTO:x also counts as email; a string shorter than seven
        // characters fails the match.
        boolean email = target.regionMatches(true, 0, "mailto:", 0, 7);
        Intent intent;
        if (email) {
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(target));
        } else {
            if (Uri.parse(target).getScheme() == null) {
                target = "http://" + target;
            }
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
        }
        // Starting an activity from a context that is not an Activity requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        boolean started;
        try {
            context.startActivity(intent);
            started = true;
        } catch (ActivityNotFoundException e) {
            started = false;
        }
        // For a non-null uri, exactly one callback method runs.
        if (email) {
            if (started) {
                callback.onGotoEmailSucc();
            } else {
                callback.onGotoEmailFailed();
            }
        } else {
            if (started) {
                callback.onGotoWebsiteSucc();
            } else {
                callback.onGotoWebsiteFailed();
            }
        }
    }
}
