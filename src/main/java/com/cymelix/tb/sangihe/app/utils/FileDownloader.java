package com.cymelix.tb.sangihe.app.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.ResponseBody;

/**
 * Saves a downloaded file into the public Downloads folder: through MediaStore on Android 10+,
 * as a plain file below that (which needs WRITE_EXTERNAL_STORAGE).
 */
public class FileDownloader {

    private static final String TAG = "FileDownloader";

    private final Context context;

    public FileDownloader(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Returns whether the whole body was written. A streamed body reads from the network, which
     * Android refuses on the main thread, so the copy runs on a worker thread and this waits for it.
     */
    public boolean saveToDownloads(ResponseBody body, String fileName) {
        AtomicBoolean saved = new AtomicBoolean(false);
        Thread worker = new Thread(() -> saved.set(write(body, fileName)));
        worker.start();
        try {
            worker.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return saved.get();
    }

    private boolean write(ResponseBody body, String fileName) {
        try (InputStream in = body.byteStream(); OutputStream out = openOutput(body, fileName)) {
            if (out == null) return false;
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            Log.d(TAG, "Saved " + fileName + " to Downloads");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Saving " + fileName + " failed", e);
            return false;
        }
    }

    private OutputStream openOutput(ResponseBody body, String fileName) throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
            values.put(MediaStore.Downloads.MIME_TYPE,
                    body.contentType() != null ? body.contentType().toString() : "application/octet-stream");
            values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            ContentResolver resolver = context.getContentResolver();
            Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            return uri != null ? resolver.openOutputStream(uri) : null;
        }
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!dir.exists() && !dir.mkdirs()) return null;
        return new FileOutputStream(new File(dir, fileName));
    }
}
