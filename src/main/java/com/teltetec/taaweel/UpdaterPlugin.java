/*
 * Lets the page update the app in three steps. info reports the installed version and the feed
 * address. latest fetches the feed text for the page to parse. install downloads the APK the page
 * picked, checks it and opens the system installer. Network and file work runs on one
 * single-thread worker, so queued calls run in order, while busy stops a second install from
 * starting while one is queued or running. Downloads live in the cache's updates folder, which
 * clear and every fresh download empty.
 */
package com.teltetec.taaweel;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads the APK, checks it and hands it to the system's own installer.
 * <p>
 * This plugin downloads, checks and opens; the installing is left to the system.
 */
@CapacitorPlugin(name = "Updater")
public class UpdaterPlugin extends Plugin {

    /**
     * Upper bound in bytes on the feed body; a larger response is rejected rather than buffered
     * whole.
     */
    private static final int MAX_JSON = 65_536;

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set by install before queueing and cleared in the worker's finally, so it covers the whole
     * download and handoff.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);

    @PluginMethod
    public void info(PluginCall call) {
        try {
            PackageInfo info = getContext()
                .getPackageManager()
                .getPackageInfo(getContext().getPackageName(), 0);
            JSObject result = new JSObject();
            // Reported as true unconditionally.
            result.put("enabled", true);
            // The full long version code, read through the compat helper rather than the older int
            // field.
            result.put("versionCode", PackageInfoCompat.getLongVersionCode(info));
            result.put("versionName", info.versionName);
            result.put("url", BuildConfig.UPDATE_URL);
            call.resolve(result);
        } catch (Exception error) {
            call.reject("no package info", error);
        }
    }

    @PluginMethod
    public void latest(PluginCall call) {
        worker.execute(() -> {
            try {
                HttpURLConnection connection = open(BuildConfig.UPDATE_URL);
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        // The size is checked before each write, so the buffer never exceeds
                        // MAX_JSON; a body of exactly that size is still accepted.
                        if (out.size() + read > MAX_JSON) {
                            throw new IOException("latest.json is too large");
                        }
                        out.write(buffer, 0, read);
                    }
                    JSObject result = new JSObject();
                    // Returned as text; parsing it and choosing a version are left to the page.
                    result.put("text", new String(out.toByteArray(), StandardCharsets.UTF_8));
                    call.resolve(result);
                } finally {
                    connection.disconnect();
                }
            } catch (Exception error) {
                call.reject("could not read latest.json", error);
            }
        });
    }

    @PluginMethod
    public void install(PluginCall call) {
        String url = call.getString("url");
        String sha256 = call.getString("sha256");
        // A size that is not a number yields 0 from optLong, which the check below rejects just
        // like a missing size.
        Long size = call.getData().has("size") ? call.getData().optLong("size") : null;
        // The digest must be exactly 64 hex digits, the length of a SHA-256 value written in hex.
        if (url == null || sha256 == null || !sha256.matches("[0-9a-fA-F]{64}") || size == null || size <= 0) {
            call.reject("bad update request");
            return;
        }
        if (!busy.compareAndSet(false, true)) {
            // A second install while one is pending is resolved, not rejected, with state
            // "running", and returns at once without waiting.
            resolveState(call, "running");
            return;
        }
        worker.execute(() -> {
            try {
                // Lower-cased because hash returns lowercase hex and the comparison is plain
                // string equality.
                File apk = download(url, sha256.toLowerCase(), size);
                // Checked after the download, so after granting permission a repeated install call
                // finds the kept file and reuses it instead of downloading again.
                if (!getContext().getPackageManager().canRequestPackageInstalls()) {
                    // Send the user to this app's screen for installing unknown apps.
                    Intent allow = new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getContext().getPackageName())
                    );
                    allow.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(allow);
                    resolveState(call, "permission");
                    return;
                }
                Uri uri = FileProvider.getUriForFile(
                    getContext(),
                    getContext().getPackageName() + ".fileprovider",
                    apk
                );
                Intent open = new Intent(Intent.ACTION_VIEW);
                // The read grant lets the installer open the cached file through the FileProvider
                // URI; the package-archive type routes it to the installer.
                open.setDataAndType(uri, "application/vnd.android.package-archive");
                open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                getContext().startActivity(open);
                // Resolves once the installer is opened; whether the user completes the install is
                // not reported.
                resolveState(call, "installer");
            } catch (Exception error) {
                call.reject(error.getMessage() == null ? "download failed" : error.getMessage(), error);
            } finally {
                // Cleared on every outcome, including the permission return and any failure.
                busy.set(false);
            }
        });
    }

    /** Removes what was downloaded. */
    @PluginMethod
    public void clear(PluginCall call) {
        worker.execute(() -> {
            // Deletes the files but keeps the folder. It runs on the worker, so it waits behind
            // any install already queued.
            File dir = new File(getContext().getCacheDir(), "updates");
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
            call.resolve();
        });
    }

    private static void resolveState(PluginCall call, String state) {
        JSObject result = new JSObject();
        result.put("state", state);
        call.resolve(result);
    }

    /**
     * Throws for any scheme other than https and for any status other than 200, disconnecting
     * first, so callers only ever get a successful connection to read.
     */
    private static HttpURLConnection open(String url) throws IOException {
        URL parsed = new URL(url);
        if (!parsed.getProtocol().equals("https")) {
            throw new IOException("not https");
        }
        HttpURLConnection connection = (HttpURLConnection) parsed.openConnection();
        // In milliseconds: 8 seconds to connect, and up to 20 seconds of silence between reads.
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(20000);
        connection.setUseCaches(false);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            int code = connection.getResponseCode();
            connection.disconnect();
            throw new IOException("HTTP " + code);
        }
        return connection;
    }

    /**
     * Downloads to a name that carries the digest, checks size and digest, then renames
     * into place.
     * <p>
     * A file already kept under that name with the announced size and digest is reused.
     */
    private File download(String url, String sha256, long size) throws Exception {
        File dir = new File(getContext().getCacheDir(), "updates");
        File apk = new File(dir, sha256 + ".apk");
        // A missing file has length 0, which never equals size because size is positive, so hash
        // runs only on a file that exists.
        if (apk.length() == size && sha256.equals(hash(apk))) {
            return apk;
        }
        // Every other file in the folder goes.
        File[] files = dir.listFiles();
        // This also removes a kept APK whose length or digest did not match, and any .part left by
        // an interrupted download.
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        // Created after the clean-up; listFiles returns null while the folder does not exist,
        // which the check above allows.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("no space for the update");
        }
        File part = new File(dir, sha256 + ".part");
        HttpURLConnection connection = open(url);
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[65536];
            long received = 0;
            int read;
            long lastReported = -1;
            while ((read = in.read(buffer)) > 0) {
                received += read;
                // A host that keeps sending is not to fill this disk before the
                // digest check gets to see it.
                if (received > size) {
                    throw new IOException("the download is not the announced file");
                }
                out.write(buffer, 0, read);
                // Progress is measured against the announced size. For size 1000 and 505 bytes
                // received it is 50. An event goes out only when this whole-number value changes,
                // so at most 101 events are sent.
                int percent = (int) (received * 100 / size);
                if (percent != lastReported) {
                    lastReported = percent;
                    JSObject progress = new JSObject();
                    progress.put("percent", percent);
                    notifyListeners("progress", progress);
                }
            }
        } finally {
            connection.disconnect();
        }
        // A short download passes the loop, so the length is checked again here along with the
        // digest; a part that fails is deleted.
        if (part.length() != size || !sha256.equals(hash(part))) {
            part.delete();
            throw new IOException("the download is damaged or not the announced file");
        }
        // The rename happens only after both checks pass, so any .apk this method leaves has the
        // announced size and digest.
        if (!part.renameTo(apk)) {
            throw new IOException("could not save the update");
        }
        return apk;
    }

    /**
     * Reads the file in 64 KiB chunks and returns lowercase hex, two digits per byte, 64
     * characters in all.
     */
    private static String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
