package com.telsafen.nehakakkar;

import android.media.MediaMetadataRetriever;

/**
 * A track's tags, as the track-info dialog shows them; any of them may be null.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
    /** The genre tag: the tags hold no other description of the track. */
    public String description;

    /** The tags of the source the retriever was set to. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        info.description = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        return info;
    }
}
