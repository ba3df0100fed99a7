/*
 * Calls the Files plugin through the bridge. Save writes base-64 data under a cleaned file name,
 * into Download/Taaweel from Android 10 or into the cache's exports folder below it, and share
 * starts a chooser with a read grant.
 */
package com.teltetec.taaweel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class FilesPluginTest extends AppTest {

    private static final byte[] CSV = "a,b\n1,2\n".getBytes();
    private static final String DATA = "YSxiCjEsMgo=";

    @Test
    public void savesIntoDownloadsFromAndroid10() throws Exception {
        // The slash and the colon in the name become underscores, giving report_1_a.csv.
        JSONObject data = call("Files", "save", "{name: 'report/1:a.csv', mime: 'text/csv', data: '" + DATA + "'}")
            .getJSONObject("data");
        assertEquals("Download/Taaweel/report_1_a.csv", data.getString("place"));
        // Reading the returned uri back through the content resolver must give the CSV bytes.
        try (InputStream in = activity.getContentResolver().openInputStream(Uri.parse(data.getString("uri")))) {
            assertArrayEquals(CSV, in.readAllBytes());
        }
    }

    @Test
    public void savesIntoTheCacheBelowAndroid10() throws Exception {
        // Faking SDK 28 takes the path for Android 9 and below.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        // A name that is only an extension, sent with no mime, comes out as mizan.csv.
        JSONObject data = call("Files", "save", "{name: '.csv', data: '" + DATA + "'}").getJSONObject("data");
        assertEquals("content://com.teltetec.taaweel.fileprovider/exports/mizan.csv", data.getString("uri"));
        // Below Android 10 no place is reported, only the FileProvider uri.
        assertTrue(data.isNull("place"));
        assertArrayEquals(CSV, Files.readAllBytes(new File(activity.getCacheDir(), "exports/mizan.csv").toPath()));
    }

    @Test
    public void refusesASaveWithNoDataOrBadBase64() throws Exception {
        assertEquals("nothing to save", call("Files", "save", "{name: 'a.csv'}").getJSONObject("error").getString("message"));
        // A single character can't be whole base-64, so it is refused separately from a missing
        // data field.
        assertEquals("bad base-64", call("Files", "save", "{data: 'Y'}").getJSONObject("error").getString("message"));
    }

    @Test
    public void sharesAContentUriThroughTheChooserWithAReadGrant() throws Exception {
        String uri = "content://com.teltetec.taaweel.fileprovider/exports/mizan.csv";
        assertTrue(call("Files", "share", "{uri: '" + uri + "', mime: 'text/csv'}").getBoolean("success"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("text/csv", send.getType());
        assertEquals(Uri.parse(uri), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        // The uri is carried twice, as the stream extra and in the clip data.
        assertEquals(Uri.parse(uri), send.getClipData().getItemAt(0).getUri());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
