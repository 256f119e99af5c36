package com.telsafen.nehakakkar;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's status: fetches the status page of the stream's Shoutcast server
 * (7.html at the server's root, on the stream's host and port) and reads its seven
 * comma-separated fields. The listener hears, on the main thread, onError(url, -1) when the page
 * cannot be fetched or onError(url, -3) when it cannot be parsed, then one onResult with the
 * status or LoadResult.empty(); a cancelled lookup reports nothing.
 */
public class ResultCallback extends InfoTask<String, LoadResult> {

    /** Hears the outcome of one lookup. */
    public interface PlaylistListener {
        void onResult(LoadResult result);

        /** url is the stream URL that was looked up; code -1 = I/O failure, -3 = unparseable page. */
        void onError(String url, int code);
    }

    private static final int ERROR_IO = -1;
    private static final int ERROR_PARSE = -3;
    /** A status page is a few hundred bytes; reading stops here in case a stream is served instead. */
    private static final int MAX_PAGE_CHARS = 8192;

    private final PlaylistListener listener;
    private String url;
    private int error;

    public ResultCallback(PlaylistListener listener) {
        this.listener = listener;
    }

    @Override
    protected LoadResult doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            page = fetch(statusPageUrl(url));
        } catch (IOException e) {
            error = ERROR_IO;
            return null;
        }
        LoadResult result = parse(page);
        if (result == null)
            error = ERROR_PARSE;
        return result;
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        if (error != 0)
            listener.onError(url, error);
        listener.onResult(result != null ? result : LoadResult.empty());
    }

    /** The status page of the server that serves the stream: http://host:port/7.html. */
    private static URL statusPageUrl(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        return new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
    }

    private static String fetch(URL page) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        // A Shoutcast server answers other clients with the stream itself.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            char[] buffer = new char[MAX_PAGE_CHARS];
            int length = 0;
            int read;
            while (length < buffer.length && (read = reader.read(buffer, length, buffer.length - length)) != -1)
                length += read;
            return new String(buffer, 0, length);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The page's text, tags left out, holds: current listeners, status, peak listeners, max
     * listeners, unique listeners, bitrate, song title (which may itself hold commas).
     * Null when it is not such a page.
     */
    private static LoadResult parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length != 7)
            return null;
        LoadResult result = new LoadResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        result.songTitle = fields[6].trim();
        return result;
    }
}
