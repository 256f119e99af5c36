/*
 * Wraps MediaMetadataRetriever in a background task. The uri's scheme picks the setDataSource
 * overload, TrackInfo.read turns the retriever into a TrackInfo, and onPostExecute passes the
 * result to the callback.
 */
package com.telsafen.nehakakkar;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track given by a file path or an http(s) URL, off the main thread, and
 * hands them to the callback on the main thread (null when the track cannot be read). Its
 * parameter is typed Object, so that a screen holding it as a raw InfoTask can execute it.
 */
public class FileMetadataLoader extends InfoTask<Object, TrackInfo> {
    private final TrackInfoCallback callback;

    public FileMetadataLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(Object... uris) {
        // Only a String may be passed to execute; this cast runs before the try, so another type
        // is not caught there.
        String uri = (String) uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Web addresses use the overload that takes request headers, here an empty map;
            // anything else is opened as a local path.
            if (uri.startsWith("http://") || uri.startsWith("https://"))
                retriever.setDataSource(uri, new HashMap<String, String>());
            else
                retriever.setDataSource(uri);
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // An unreadable source makes setDataSource or the reads throw a runtime exception,
            // which the callback then receives as null.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing more to free.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
