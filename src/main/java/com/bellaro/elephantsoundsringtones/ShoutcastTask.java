/*
 * Runs in the background to fetch a stream server's status page, parse its seven comma-separated
 * fields into a MediaResult and hand that result to the listener on the main thread through
 * onPostExecute. A failed read reports -1 or -3 through onStatus first and still delivers
 * MediaResult.empty(), so onResult is called once per run either way.
 */
package com.bellaro.elephantsoundsringtones;

import android.text.Html;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;

/**
 * Reads a live stream's status from its SHOUTCAST server's /7.html, whose body is one line:
 * "current listeners,stream status,peak,max,unique listeners,bitrate,song title".
 */
final class ShoutcastTask extends AudioTagTask<String, MediaResult> {
    /** Also hears a failed read: -1 the page could not be read, -3 it holds no status line. */
    interface Listener extends AudioTagTask.Listener {
        void onStatus(String fileName, int status);
    }

    private final Listener listener;

    ShoutcastTask(Listener listener) {
        this.listener = listener;
    }

    /** Returns the status, or MediaResult.empty() after telling the listener why there is none. */
    @Override
    protected MediaResult doInBackground(String... urls) {
        try {
            // The absolute path replaces whatever path the stream URL has, so only its scheme,
            // host and port are kept.
            URLConnection connection = new URL(new URL(urls[0]), "/7.html").openConnection();
            // the server sends a client that is not a browser the stream instead of the page
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // The \\A delimiter makes the whole body one token; an empty body makes next() throw,
            // which ends as -3.
            Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
            String page = scanner.next();
            scanner.close();
            // The limit of 7 keeps commas inside the song title, so "5,1,9,100,7,128,A, B" gives
            // the title "A, B"; a missing body tag, too few fields or a non-number throws and ends
            // as -3.
            String[] fields = page.substring(page.indexOf("<body>") + 6, page.indexOf("</body>")).split(",", 7);
            MediaResult result = new MediaResult();
            result.currentListeners = Integer.parseInt(fields[0]);
            result.streamStatus = Integer.parseInt(fields[1]);
            result.peakListeners = Integer.parseInt(fields[2]);
            result.maxListeners = Integer.parseInt(fields[3]);
            result.uniqueListeners = Integer.parseInt(fields[4]);
            result.bitrate = Integer.parseInt(fields[5]);
            result.songTitle = Html.fromHtml(fields[6]).toString();
            return result;
        } catch (IOException e) {
            listener.onStatus(urls[0], -1);
        } catch (RuntimeException e) {
            listener.onStatus(urls[0], -3);
        }
        return MediaResult.empty();
    }

    @Override
    protected void onPostExecute(MediaResult result) {
        listener.onResult(result);
    }
}
