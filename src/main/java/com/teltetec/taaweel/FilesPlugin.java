/*
 * Exposes two calls to the web layer. save decodes base64 data and writes it under a cleaned file
 * name. share opens the chooser for a content URI. On Android 10 and later, save inserts the file
 * into the shared Downloads collection under a Taaweel folder. On earlier versions it writes to an
 * exports folder in the cache and returns a FileProvider URI. Either way, the uri that save
 * returns is a content URI that share accepts.
 */
package com.teltetec.taaweel;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves exported files and shares them.
 * <p>
 * From Android 10 the file goes to the Downloads collection; below that it is kept
 * in the app's cache and handed out through the FileProvider.
 */
@CapacitorPlugin(name = "Files")
public class FilesPlugin extends Plugin {

    /** Write a file where the user finds it. */
    @PluginMethod
    public void save(PluginCall call) {
        // The defaults apply only when a key is missing. data has no default, because a save with
        // no data is refused.
        String name = call.getString("name", "mizan-export");
        String mime = call.getString("mime", "application/octet-stream");
        String data = call.getString("data");
        if (data == null) {
            call.reject("nothing to save");
            return;
        }
        // Replace characters that are not safe in a file name.
        String filename = name.replaceAll("[^\\p{L}\\p{N}._ ()-]", "_");
        // A leading dot would make a hidden file, so the prefix is added: ".csv" becomes
        // "mizan.csv".
        if (filename.startsWith(".")) {
            filename = "mizan" + filename;
        }
        try {
            // Invalid base64 throws IllegalArgumentException, which reaches the catch below and
            // rejects the call.
            byte[] content = Base64.decode(data, Base64.DEFAULT);
            JSObject result = new JSObject();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver resolver = getContext().getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, filename);
                values.put(MediaStore.Downloads.MIME_TYPE, mime);
                values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Taaweel");
                Uri file = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                // A null from insert or from openOutputStream is turned into an IOException, so
                // both follow the same reject path.
                if (file == null) {
                    throw new IOException("the Downloads folder refused the file");
                }
                try (OutputStream out = resolver.openOutputStream(file)) {
                    if (out == null) {
                        throw new IOException("the Downloads folder refused the file");
                    }
                    out.write(content);
                }
                result.put("uri", file.toString());
                // place is a readable location the page can show; the older branch sends null
                // because the cache is not visible to the user.
                result.put("place", "Download/Taaweel/" + filename);
            } else {
                // Below 10 the file stays in the app's cache and is reached through
                // the share sheet.
                File dir = new File(getContext().getCacheDir(), "exports");
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("no space for the file");
                }
                // An existing file of the same name in the exports folder is overwritten.
                File file = new File(dir, filename);
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(content);
                }
                // The authority is the package name plus ".fileprovider"; UpdaterPlugin builds its
                // URIs with the same authority.
                Uri uri =
                    FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", file);
                result.put("uri", uri.toString());
                result.put("place", JSObject.NULL);
            }
            call.resolve(result);
        } catch (Exception error) {
            // Any failure rejects the call: decoding, I/O or FileProvider. The exception's message
            // is used when it has one.
            call.reject(error.getMessage() == null ? "could not save the file" : error.getMessage(), error);
        }
    }

    /** Open the system share sheet for a content URI. */
    @PluginMethod
    public void share(PluginCall call) {
        String uri = call.getString("uri");
        // Only content URIs are shared.
        if (uri == null || !uri.startsWith("content://")) {
            call.reject("nothing to share");
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(call.getString("mime", "application/octet-stream"));
        send.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
        // The URI is also set as clip data, so the read grant reaches the app picked in the
        // chooser and not only the chooser itself.
        send.setClipData(ClipData.newRawUri("", Uri.parse(uri)));
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        getActivity().startActivity(Intent.createChooser(send, null));
        // Resolves as soon as the chooser is started; it reports nothing about which app, if any,
        // received the file.
        call.resolve();
    }
}
