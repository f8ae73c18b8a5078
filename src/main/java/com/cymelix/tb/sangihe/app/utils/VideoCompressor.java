package com.cymelix.tb.sangihe.app.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.otaliastudios.transcoder.Transcoder;
import com.otaliastudios.transcoder.TranscoderListener;
import com.otaliastudios.transcoder.strategy.DefaultVideoStrategies;
import com.otaliastudios.transcoder.validator.WriteAlwaysValidator;

import java.io.File;
import java.util.concurrent.CancellationException;

/**
 * Compresses a recorded video to at most 720x1280 with the device's codecs. The work runs on a
 * background thread and every callback arrives on the main thread. Where the device cannot
 * transcode the video, onFailure is called and the caller keeps the original.
 */
public class VideoCompressor {

    private static final String TAG = "VideoCompressor";

    public interface CompressionCallback {
        void onStart();

        /** Progress as a fraction from 0 to 1. */
        void onProgress(double progress);

        void onSuccess(File compressedFile);

        void onFailure(Throwable error);
    }

    /** A new file in the app's cache for one compressed video. */
    public static File getCompressedFile(Context context) {
        return new File(context.getCacheDir(), "edot_" + System.currentTimeMillis() + ".mp4");
    }

    public static void compress(Context context, Uri input, File output, CompressionCallback callback) {
        callback.onStart();
        Transcoder.into(output.getAbsolutePath())
                .addDataSource(context, input)
                .setVideoTrackStrategy(DefaultVideoStrategies.for720x1280())
                // Writes the output even when the video is already small, so onSuccess always
                // has a file to hand over.
                .setValidator(new WriteAlwaysValidator())
                .setListenerHandler(new Handler(Looper.getMainLooper()))
                .setListener(new TranscoderListener() {
                    @Override
                    public void onTranscodeProgress(double progress) {
                        callback.onProgress(progress);
                    }

                    @Override
                    public void onTranscodeCompleted(int successCode) {
                        Log.d(TAG, "Compressed to " + output.length() + " bytes");
                        callback.onSuccess(output);
                    }

                    @Override
                    public void onTranscodeCanceled() {
                        callback.onFailure(new CancellationException("Kompresi dibatalkan"));
                    }

                    @Override
                    public void onTranscodeFailed(Throwable exception) {
                        Log.d(TAG, "Compression failed: " + exception);
                        callback.onFailure(exception);
                    }
                })
                .transcode();
    }
}
