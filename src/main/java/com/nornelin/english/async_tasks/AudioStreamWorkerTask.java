/*
 * Runs on a background thread and turns one path into an open FileInputStream. A path not starting
 * with "http" is opened directly. Otherwise the whole response is copied in 8 KB chunks into a
 * cache file, and that file is then opened. onPostExecute passes the stream or an error to the
 * callback; the receiver owns the stream and is responsible for closing it.
 */
package com.nornelin.english.async_tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.nornelin.english.interfaces.OnCacheCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens a sound for playing: a local path as it is, a remote url after downloading it into the
 * cache folder. The callback runs on the UI thread.
 */
public class AudioStreamWorkerTask extends AsyncTask<String, Void, FileInputStream> {

    private Context context;
    private OnCacheCallback callback;

    public AudioStreamWorkerTask(Context context, OnCacheCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected FileInputStream doInBackground(String... params) {
        String path = params[0];
        try {
            // Any "https" URL also starts with "http", so it takes the download branch.
            if (!path.startsWith("http")) {
                return new FileInputStream(path);
            }
            // The same URL always maps to the same file name, so each download overwrites the
            // previous copy.
            File cached = new File(context.getCacheDir(), "audio" + path.hashCode());
            HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(cached)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // After cancel(), AsyncTask calls onCancelled instead of onPostExecute, so the
                    // callback hears nothing.
                    if (isCancelled()) {
                        return null;
                    }
                    out.write(buffer, 0, read);
                }
            } finally {
                connection.disconnect();
            }
            return new FileInputStream(cached);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(FileInputStream stream) {
        if (stream != null) {
            callback.onSuccess(stream);
        } else {
            callback.onError();
        }
    }
}
