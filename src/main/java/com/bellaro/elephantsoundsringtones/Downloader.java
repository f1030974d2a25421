/*
 * Streams an HTTP response body into a local file on the calling thread, which blocks for the
 * whole copy and so cannot be the main thread on Android. The ProgressListener supplies the buffer
 * size, learns the total size before the first byte is read, and gets the running byte count after
 * each chunk. Its answer to each count can end the copy early.
 */
package com.bellaro.elephantsoundsringtones;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

final class Downloader {
    interface ProgressListener {
        int getBufferSize();

        /**
         * Returns true when the download is cancelled.
         */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    /**
     * Copies url into file. A content type in unacceptableMimeTypes (parameters ignored) fails with
     * an IOException before anything is written. The total is -1 when the server does not send it.
     */
    static void download(String url, File file, String accept, Collection<String> unacceptableMimeTypes,
                         ProgressListener listener) throws IOException {
        // openConnection does not contact the server yet, so request properties can still be set.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (null != accept) {
                connection.setRequestProperty("Accept", accept);
            }
            // Reading the content type makes the connection, so the Accept header has to be set
            // before this line.
            String type = connection.getContentType();
            // Only the media type is compared: "audio/mpeg; charset=x" splits to "audio/mpeg".
            if (null != type && null != unacceptableMimeTypes
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type: " + type);
            }
            listener.setTotalBytes(connection.getContentLength());
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[listener.getBufferSize()];
                long progress = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    progress += n;
                    // When the listener reports a cancel, the loop stops and the bytes written so
                    // far stay in the file.
                    if (listener.onProgress(progress)) {
                        break;
                    }
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
