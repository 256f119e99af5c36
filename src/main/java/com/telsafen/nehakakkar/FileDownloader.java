/*
 * Handles download requests one at a time on the IntentService worker thread. The body is streamed
 * into path + ".part" and renamed onto the target only when the copy was neither refused nor
 * cancelled. A CANCEL intent is caught in onStartCommand on the main thread and sets the shared
 * volatile cancelled flag, which the copy loop polls between reads; downloadingUri tells which
 * request a cancel applies to.
 */
package com.telsafen.nehakakkar;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads one uri over HTTP(S) to a file per start intent, one after the other, and tells how
 * it went by the DOWNLOADING, DOWNLOADED, CANCELLED and ERROR broadcasts. The CANCEL action stops
 * the download of its uri that is running.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.telsafen.nehakakkar.FileDownloader.action.CANCEL";
    /**
     * Prefix of every extra name, shared by the start intents and the broadcasts, so receivers
     * read FROM_URI, TO_PATH, AUTOPLAY and ERROR_MESSAGE under the same keys; BROADCAST is
     * suffixed with the outcome name.
     */
    private static final String EXTRA = "com.telsafen.nehakakkar.extra.";
    private static final String BROADCAST = "com.telsafen.nehakakkar.FileDownloader.broadcast.";

    /**
     * Written by the worker thread and read on the main thread, hence volatile; it is null while
     * nothing downloads, so a CANCEL then matches nothing.
     */
    private volatile String downloadingUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A CANCEL is marked here, while the worker may be busy with the download it stops.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())
                && intent.getStringExtra(EXTRA + "FROM_URI").equals(downloadingUri)) {
            cancelled = true;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        String path = intent.getStringExtra(EXTRA + "TO_PATH");
        boolean autoPlay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
        File target = new File(path);
        // An existing target counts as done unless OVERWRITE is set, and is reported DOWNLOADED
        // without any network access.
        if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast("DOWNLOADED", uri, path, autoPlay, null);
            return;
        }
        // Reset before downloadingUri names the new uri, so a cancel meant for an earlier download
        // does not stop this one.
        cancelled = false;
        downloadingUri = uri;
        File part = new File(path + ".part");
        try {
            broadcast("DOWNLOADING", uri, path, autoPlay, null);
            String error = download(uri, part, intent.getStringExtra(EXTRA + "ACCEPT_HEADER"),
                    intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES"));
            // cancelled is checked first because a stopped copy returns null just like a finished
            // one; without this check a partial body would be renamed onto the target.
            if (cancelled) {
                part.delete();
                broadcast("CANCELLED", uri, path, autoPlay, null);
            } else if (error != null) {
                part.delete();
                broadcast("ERROR", uri, path, autoPlay, error);
            } else if (!part.renameTo(target)) {
                part.delete();
                broadcast("ERROR", uri, path, autoPlay, "Unable to write " + path);
            } else {
                broadcast("DOWNLOADED", uri, path, autoPlay, null);
            }
        } catch (IOException e) {
            part.delete();
            broadcast("ERROR", uri, path, autoPlay, e.toString());
        } finally {
            downloadingUri = null;
        }
    }

    /**
     * Fetches the uri into the file. Returns the reason when the server's answer is refused, else
     * null; stops early once cancelled.
     */
    private String download(String uri, File file, String accept, ArrayList<String> unacceptable)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // Any status but 200, e.g. 206 or 404, is refused with a message such as "HTTP 404
                // Not Found: " followed by the uri.
                return "HTTP " + code + " " + connection.getResponseMessage() + ": " + uri;
            }
            String type = connection.getContentType();
            // Keeps only the media type before any parameters, trimmed and lower-cased, e.g.
            // "Audio/MPEG; charset=x" gives "audio/mpeg", so it compares with the list's entries;
            // a missing Content-Type becomes "".
            String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                return "Unacceptable MIME type " + mimeType + ": " + uri;
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                // cancelled is tested before every read, so a cancel ends the loop at the next 8
                // KB buffer as if the stream had ended, and download returns null.
                for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            return null;
        } finally {
            connection.disconnect();
        }
    }

    private void broadcast(String what, String uri, String path, boolean autoPlay, String error) {
        Intent intent = new Intent(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", uri);
        intent.putExtra(EXTRA + "TO_PATH", path);
        intent.putExtra(EXTRA + "AUTOPLAY", autoPlay);
        if (error != null) {
            intent.putExtra(EXTRA + "ERROR_MESSAGE", error);
        }
        sendBroadcast(intent);
    }
}
