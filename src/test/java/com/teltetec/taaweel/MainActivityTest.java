package com.teltetec.taaweel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.json.JSONObject;
import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void startsEdgeToEdgeWithBothPluginsOnTheBridge() throws Exception {
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
        assertTrue(call("Updater", "info", "{}").getBoolean("success"));
        JSONObject files = call("Files", "share", "{}");
        assertEquals("nothing to share", files.getJSONObject("error").getString("message"));
    }
}
