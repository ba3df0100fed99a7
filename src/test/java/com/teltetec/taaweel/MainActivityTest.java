/*
 * Starts the app and checks that the window draws into the display cutout and that both Updater
 * and Files answer through the bridge.
 */
package com.teltetec.taaweel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void startsEdgeToEdgeWithBothPluginsOnTheBridge() throws Exception {
        assertEquals(
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS,
            activity.getWindow().getAttributes().layoutInDisplayCutoutMode
        );
        assertTrue(call("Updater", "info", "{}").getBoolean("success"));
        // The Files plugin itself refuses a file uri, which still shows that the plugin is
        // registered.
        JSONObject files = call("Files", "share", "{uri: 'file:///sdcard/a.csv'}");
        assertEquals("nothing to share", files.getJSONObject("error").getString("message"));
    }
}
