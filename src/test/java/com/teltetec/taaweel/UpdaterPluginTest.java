/*
 * Runs the Updater plugin through the bridge against a local HTTPS server that serves
 * target/served. The server is started once for the class from stubs/UpdateServer.java with a
 * freshly made key. Each test writes the feed or APK files it needs under SERVED before calling
 * info, latest, install or clear. The install tests check the progress events, the started
 * activities and what stays in the cache's updates folder.
 */
package com.teltetec.taaweel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Updater through the bridge, against the stand-in update server of stubs/ on this machine. */
public class UpdaterPluginTest extends AppTest {

    /**
     * The server's root is target/served, so a URL path /app/name maps to a file in this folder.
     */
    private static final Path SERVED = Path.of("target/served/app");
    private static Process server;

    @BeforeClass
    public static void startTheUpdateServer() throws Exception {
        String bin = System.getProperty("java.home") + "/bin/";
        Path keystore = Path.of("target/updates.p12");
        // keytool refuses to generate a key pair under an alias that already exists, so an old
        // keystore is removed first.
        Files.deleteIfExists(keystore);
        // Makes a self-signed RSA key for updates.example, with the name also given as a subject
        // alternative name, valid for two days.
        Process keytool = new ProcessBuilder(bin + "keytool", "-genkeypair", "-alias", "updates", "-keyalg", "RSA",
            "-dname", "CN=updates.example", "-ext", "SAN=dns:updates.example", "-validity", "2",
            "-keystore", keystore.toString(), "-storepass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        Files.createDirectories(SERVED);
        // Runs the server as a single source file on the same JDK, with its output kept in
        // target/update-server.log.
        server = new ProcessBuilder(bin + "java", "stubs/UpdateServer.java", "target/served", "443", keystore.toString(), "changeit")
            .redirectErrorStream(true)
            .redirectOutput(new File("target/update-server.log"))
            .start();
        // Polls the port every 100 ms and gives up after 301 failed tries, about 30 seconds,
        // rethrowing the last connection error.
        for (int tries = 0; ; tries++) {
            try (Socket accepted = new Socket("127.0.0.1", 443)) {
                return;
            } catch (IOException notYet) {
                if (tries == 300) {
                    throw notYet;
                }
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopTheUpdateServer() {
        server.destroy();
    }

    @Test
    public void infoReportsTheInstalledVersionAndTheFeed() throws Exception {
        JSONObject data = call("Updater", "info", "{}").getJSONObject("data");
        assertTrue(data.getBoolean("enabled"));
        assertEquals(2, data.getLong("versionCode"));
        assertEquals("1.1.0", data.getString("versionName"));
        assertEquals("https://updates.example/app/latest.json", data.getString("url"));
    }

    @Test
    public void latestReturnsTheFeedText() throws Exception {
        Files.writeString(SERVED.resolve("latest.json"), "{\"versionCode\":3}");
        assertEquals("{\"versionCode\":3}", call("Updater", "latest", "{}").getJSONObject("data").getString("text"));
    }

    @Test
    public void latestRejectsAnOversizedFeedAndAStatusOtherThan200() throws Exception {
        // 65,537 bytes is one byte past 64 KiB, which the plugin must treat as too large.
        Files.write(SERVED.resolve("latest.json"), new byte[65_537]);
        assertEquals("could not read latest.json", call("Updater", "latest", "{}").getJSONObject("error").getString("message"));
        // With the file gone the server answers 404, which gives the same error.
        Files.delete(SERVED.resolve("latest.json"));
        assertEquals("could not read latest.json", call("Updater", "latest", "{}").getJSONObject("error").getString("message"));
    }

    @Test
    public void installRejectsABadRequest() throws Exception {
        // 64 hex digits, the length of a SHA-256 digest.
        String sha256 = "ab".repeat(32);
        // The requests lack the url, lack the size, and carry a hash one digit short.
        for (String options : List.of(
            "{sha256: '" + sha256 + "', size: 10}",
            "{url: 'https://updates.example/app/a.apk', sha256: '" + sha256 + "'}",
            "{url: 'https://updates.example/app/a.apk', sha256: '" + sha256.substring(1) + "', size: 10}"
        )) {
            assertEquals("bad update request", call("Updater", "install", options).getJSONObject("error").getString("message"));
        }
    }

    @Test
    public void installReportsProgressAsksForPermissionThenOpensTheKeptApk() throws Exception {
        String request = apk("taaweel.apk", 2_000_000);
        String listener = post("Updater", "addListener", "{eventName: 'progress'}");
        // This call is posted without waiting, so the next one arrives while it is still running.
        String first = post("Updater", "install", request);
        assertEquals("running", call("Updater", "install", request).getJSONObject("data").getString("state"));
        // Installs from unknown sources are not yet allowed, so the first call ends by asking for
        // that permission.
        assertEquals("permission", answer(first).getJSONObject("data").getString("state"));
        // Progress events come back under the listener's callback id, and the last one must reach
        // 100 percent.
        List<JSONObject> progress = answers(listener);
        assertEquals(100, progress.get(progress.size() - 1).getJSONObject("data").getInt("percent"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:com.teltetec.taaweel"), settings.getData());

        // Allowed now; the server no longer has the file, so only the kept one can be opened.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        Files.delete(SERVED.resolve("taaweel.apk"));
        assertEquals("installer", call("Updater", "install", request).getJSONObject("data").getString("state"));
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/vnd.android.package-archive", open.getType());
        // The opened file is the cached copy, named by its announced SHA-256 under the updates
        // path.
        assertEquals(
            "content://com.teltetec.taaweel.fileprovider/updates/" + new JSONObject(request).getString("sha256") + ".apk",
            open.getData().toString()
        );
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void installRejectsADownloadThatIsNotTheAnnouncedFileAndKeepsNoPart() throws Exception {
        JSONObject request = new JSONObject(apk("short.apk", 1000));
        // The served file is 1000 bytes, so announcing 1001 must fail; the second request has the
        // right size but a wrong hash.
        request.put("size", 1001);
        assertEquals(
            "the download is damaged or not the announced file",
            call("Updater", "install", request.toString()).getJSONObject("error").getString("message")
        );
        request.put("size", 1000).put("sha256", "ab".repeat(32));
        assertEquals(
            "the download is damaged or not the announced file",
            call("Updater", "install", request.toString()).getJSONObject("error").getString("message")
        );
        // Neither failed download may leave a partial file behind.
        assertEquals(0, new File(activity.getCacheDir(), "updates").list().length);
    }

    @Test
    public void clearEmptiesTheUpdatesFolder() throws Exception {
        File dir = new File(activity.getCacheDir(), "updates");
        assertTrue(dir.mkdirs() && new File(dir, "old.apk").createNewFile());
        assertTrue(call("Updater", "clear", "{}").getBoolean("success"));
        assertEquals(0, dir.list().length);
    }

    /** Serves an APK of random bytes and returns the install request that announces it. */
    private static String apk(String name, int size) throws Exception {
        byte[] content = new byte[size];
        // Seeding with the size makes the bytes the same on every run for a given size.
        new Random(size).nextBytes(content);
        Files.write(SERVED.resolve(name), content);
        // The announced hash is the hex of the SHA-256 of exactly the served bytes.
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content));
        return new JSONObject()
            .put("url", "https://updates.example/app/" + name)
            .put("sha256", sha256)
            .put("size", size)
            .toString();
    }
}
