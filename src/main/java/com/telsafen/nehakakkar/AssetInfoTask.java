/*
 * Turns one asset descriptor, given as the task's execute argument, into a TrackInfo through
 * MediaMetadataRetriever.
 */
package com.telsafen.nehakakkar;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads the tags of a track packed in the app's assets, off the main thread, and hands them to
 * the callback on the main thread (null when the asset cannot be read). The asset's descriptor is
 * closed afterwards. Its parameter is typed Object, so that a screen holding it as a raw InfoTask
 * can execute it with the descriptor.
 */
public class AssetInfoTask extends InfoTask<Object, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(Object... assets) {
        // Only the first argument is read, and it must be an AssetFileDescriptor.
        AssetFileDescriptor asset = (AssetFileDescriptor) assets[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to this asset's slice, since a packed asset's
            // descriptor points into the larger package file.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // A retriever that cannot parse the data throws a RuntimeException such as
            // IllegalArgumentException, and the callback then gets null.
            return null;
        } finally {
            // Runs on both paths; the retriever is released before the descriptor it reads from is
            // closed.
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing more to free.
            }
            try {
                asset.close();
            } catch (IOException e) {
                // Already unusable.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
