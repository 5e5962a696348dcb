package com.ralbevik.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.getcapacitor.JSObject;
import com.ralbevik.BridgeCalls;
import com.ralbevik.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PaperTrailPluginTest {

    @Test
    public void logToPaperTrailWritesOneInfoLineTagged() throws Exception {
        MainActivity activity = BridgeCalls.start(MainActivity.class);
        JSObject reply = BridgeCalls.call(activity, "PaperTrailPlugin", "logToPaperTrail", new JSObject().put("payload", "paper 7 opened"));
        assertTrue(reply.getBool("success"));

        List<ShadowLog.LogItem> lines = ShadowLog.getLogsForTag("RalbeVik App");
        for (long end = System.currentTimeMillis() + 10000; lines.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            lines = ShadowLog.getLogsForTag("RalbeVik App");
        }
        assertEquals(1, lines.size());
        assertEquals(Log.INFO, lines.get(0).type);
        assertEquals("paper 7 opened", lines.get(0).msg);
    }
}
