package com.ralbevik.plugin.papertrail;

import com.getcapacitor.PluginMethod;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

import com.getcapacitor.annotation.CapacitorPlugin;

import org.tinylog.Logger;

@CapacitorPlugin(name = "PaperTrailPlugin")
public class PaperTrailPlugin extends Plugin {

    /**
     * Forwards the JS "payload" string as one info-level line under the fixed "RalbeVik App"
     * tag, then resolves the call.
     */
    @PluginMethod
    public void logToPaperTrail(PluginCall call) {
        String message = call.getString("payload");
        Logger.tag("RalbeVik App").info(message);
        call.resolve();
    }
}
