/*
 * Fetches a URL with HttpURLConnection on a new "download" thread and streams the body into
 * savePath. It reports start, progress and then either completion or an error message through the
 * callback, all on that thread. A status outside 200–299 fails before the file is opened. A stream
 * failure, or a body whose length does not match a known Content-Length, deletes the partial file
 * and fails. onError receives either "HTTP " plus the code or the exception's toString.
 */
package com.brivotro.uniapp.plugin.downloader;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP(S) GET into a file on a background thread. The callbacks run on that thread.
 */
public class Downloader {
    /**
     * The file goes where savePath says, so nothing is taken from the context.
     */
    public Downloader(Context context) {
    }

    /**
     * Returns at once; each call gets its own thread and connection.
     */
    public void startDownload(String url, String savePath, DownloadCallBack callBack) {
        new Thread(() -> download(url, savePath, callBack), "download").start();
    }

    private void download(String url, String savePath, DownloadCallBack callBack) {
        callBack.onStart();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // getResponseCode sends the request and blocks until the status arrives. A malformed
            // URL throws MalformedURLException, which is an IOException and so reaches the outer
            // catch.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                callBack.onError("HTTP " + code);
                return;
            }
            // This is -1 when the server sends no length. In that case progress stays -1, never
            // exceeds lastProgress, and onProgress is never called.
            long total = connection.getContentLengthLong();
            File file = new File(savePath);
            try (InputStream in = new BufferedInputStream(connection.getInputStream());
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int lastProgress = -1;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    // Example: total 100000, done 8192 gives 819200 / 100000 = 8. Since a value is
                    // reported only when it grows, there are at most 101 progress calls. The
                    // multiplication is done in long, so large files do not overflow.
                    int progress = total > 0 ? (int) (done * 100 / total) : -1;
                    if (progress > lastProgress) {
                        lastProgress = progress;
                        callBack.onProgress(progress);
                    }
                }
                if (total > 0 && done != total) {
                    throw new IOException("incomplete: " + done + " of " + total + " bytes");
                }
            } catch (IOException e) {
                file.delete();
                // The partial file is deleted first, then the exception is rethrown so the outer
                // catch sends onError.
                throw e;
            }
            callBack.onComplete(savePath);
        } catch (IOException | RuntimeException e) {
            callBack.onError(e.toString());
        } finally {
            // Runs on every path, including the early HTTP-error return.
            if (connection != null) connection.disconnect();
        }
    }

    public interface DownloadCallBack {
        void onStart();

        void onProgress(int progress);

        void onComplete(String path);

        void onError(String msg);
    }
}
