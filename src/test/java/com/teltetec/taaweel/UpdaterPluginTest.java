package com.teltetec.taaweel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;

public class UpdaterPluginTest extends AppTest {

    @Test
    public void infoReportsTheInstalledVersionAndTheFeed() throws Exception {
        JSONObject data = call("Updater", "info", "{}").getJSONObject("data");
        assertTrue(data.getBoolean("enabled"));
        assertEquals(2, data.getLong("versionCode"));
        assertEquals("1.1.0", data.getString("versionName"));
        assertEquals("https://updates.example/app/latest.json", data.getString("url"));
    }

    @Test
    public void clearEmptiesTheUpdatesFolder() throws Exception {
        File dir = new File(activity.getCacheDir(), "updates");
        assertTrue(dir.mkdirs() && new File(dir, "old.apk").createNewFile());
        assertTrue(call("Updater", "clear", "{}").getBoolean("success"));
        assertEquals(0, dir.list().length);
    }
}
