/*
 * Describes one playlist track as a set of public fields, with its kind as a TrackType. The kind
 * decides whether the track is an asset, can be cached, or has a shareable web uri. Track identity
 * compares kind, uri and title, and treats the shared empty() item as equal to nothing. The item
 * crosses components as a Parcelable whose write and read orders must match.
 */
package com.telsafen.nehakakkar;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: where it is (an asset name, a file path or a URL), its kind and its
 * tags. Handed to other components as a Parcelable.
 */
public class AudioItem implements Parcelable {
    /** The kinds of playlist entries; their names are the values of the track_types arrays. */
    public enum TrackType {
        /**
         * isLiveStream is true only for LIVE_STREAM.
         */
        ASSET, FILE, URL, LIVE_STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * isSameTrack compares by identity against this object.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String title, description, artist, album, year, uri;
    /**
     * A new item is a FILE until its type is set.
     */
    public TrackType type = TrackType.FILE;

    /** A shared item that is the same track as no other. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** A track that can be downloaded to the cache: a URL that is not a live stream. */
    public boolean isCacheable() {
        // True only for URL, so LIVE_STREAM, ASSET, FILE and PLAYLIST items are never cached.
        return type == TrackType.URL;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Whether the uri is a web address worth sharing as it is. */
    public boolean hasShareableUri() {
        return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Same place, kind and title; never the same as empty(). */
    public boolean isSameTrack(AudioItem other) {
        // The identity checks make empty() unequal even to itself. TextUtils.equals counts two
        // null uris or titles as equal, and description, artist, album and year are not compared.
        return other != null && this != EMPTY && other != EMPTY && type == other.type
                && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    /** isSameTrack that also takes nulls: two nulls are the same. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // A null on one side only is false: a null a needs b null, and a null b fails the null
        // check in isSameTrack.
        return a == null ? b == null : a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The fields are written in this order, and createFromParcel reads them back in the same
        // order.
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(uri);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.uri = in.readString();
            // The type travels by name(), and valueOf throws for a name that is not a TrackType.
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
