package com.ralbevik;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.ralbevik.plugin.imageuploader.ImageUploaderPlugin;
import com.ralbevik.plugin.jwt.JWTHelperPlugin;
import com.ralbevik.plugin.papertrail.PaperTrailPlugin;

/** Registers the plugins as MainActivity does, until MainActivity is in the build. */
public class TestBridgeActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(JWTHelperPlugin.class);
        registerPlugin(PaperTrailPlugin.class);
        registerPlugin(ImageUploaderPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
