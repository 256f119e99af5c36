package com.telsafen.nehakakkar;

/**
 * Hears, on the main thread, the tags that AssetInfoTask or FileMetadataLoader read.
 */
public interface TrackInfoCallback {
    /** info is null when the track could not be read. */
    void onTrackInfo(TrackInfo info);
}
