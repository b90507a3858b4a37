/*
 * Opens the URL, accepts only a 200 response, and streams the body to path in chunks of up to 8192
 * bytes, adding each chunk to a running total. The listener receives exactly one of onError or
 * onComplete(path), and onProgress only when the body length is known.
 */
package com.weldeza.tao_ke.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file over HTTP on the calling thread, reporting progress as the bytes arrive.
 */
public final class VideoDownloader {

    public interface DownloadListener {
        void onProgress(int completeSize, int totalSize);

        void onError(Exception exception);

        void onComplete(Object o);
    }

    public static void download(String url, String path, DownloadListener listener) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Any other status, for example 404, is reported through onError as an IOException
                // with the message "HTTP 404".
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                // getContentLength returns -1 when the header is missing or the length does not
                // fit in an int.
                int total = connection.getContentLength();
                int done = 0;
                byte[] buffer = new byte[8192];
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(path)) {
                    // read may return fewer bytes than the buffer holds. For a 200,000-byte body,
                    // done grows chunk by chunk until it equals total.
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        // The size is unknown without a Content-Length header.
                        if (total > 0) {
                            listener.onProgress(done, total);
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            listener.onError(e);
            return;
        }
        // This runs outside the try, so an exception thrown by onComplete is not turned into an
        // onError call.
        listener.onComplete(path);
    }
}
