/*
 * Starts the Capacitor bridge activity with four native plugins registered, so the web layer can
 * reach them by their plugin names.
 */
package com.ralbevik;

import android.os.Bundle;

import com.ralbevik.plugin.imageuploader.ImageUploaderPlugin;
import com.ralbevik.plugin.jwt.JWTHelperPlugin;
import com.ralbevik.plugin.papertrail.PaperTrailPlugin;
import com.ralbevik.plugin.viewer.FoondaViewer;
import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(JWTHelperPlugin.class);
        registerPlugin(PaperTrailPlugin.class);
        registerPlugin(FoondaViewer.class);
        registerPlugin(ImageUploaderPlugin.class);
        // Registration must come first because BridgeActivity builds its bridge from the
        // registered plugins during super.onCreate.
        super.onCreate(savedInstanceState);
    }
}
