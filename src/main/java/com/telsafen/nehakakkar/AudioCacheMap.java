/*
 * Holds the audio cache in memory as one CacheItem per uri, kept in a concurrent map. Setters that
 * go through entry() (setStatus, setPath, setStatusWithPriority) create a missing entry, while
 * setPriority and setDownloaded only change an entry that already exists. Getters never return
 * null: an unknown uri reads as CacheItem.empty(). The map is written in two matching layouts:
 * writeToParcel with CREATOR for intents, and writeTo with readFrom for the cache file. Each pair
 * must keep the same field order.
 */
package com.telsafen.nehakakkar;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import com.telsafen.nehakakkar.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache in memory: one CacheItem per uri. It travels in intents to and from
 * AudioCacheSaver and AudioCacheLoader, and is written to and read from the cache file.
 */
public class AudioCacheMap implements CacheManager, Parcelable {

    /**
     * A shared instance that starts with no entries.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // Reads the count, then each entry in the order writeToParcel writes it: uri, path,
            // fileName, priority, downloaded, state name.
            for (int count = in.readInt(); count > 0; count--) {
                // Going through entry() means a uri that appears twice yields one item, and the
                // later values overwrite the earlier ones.
                CacheItem item = map.entry(in.readString());
                item.path = in.readString();
                item.fileName = in.readString();
                item.priority = in.readInt();
                // downloaded travels as an int, and any nonzero value reads as true.
                item.downloaded = in.readInt() != 0;
                // valueOf throws IllegalArgumentException for a name that is not a CacheState
                // constant.
                item.state = CacheState.valueOf(in.readString());
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    /** The screens read the map from their own threads while the service writes it. */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
    /**
     * Only one listener is held; setListener replaces it, and null silences status callbacks.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * The entry of the uri, made when there is none.
     */
    private CacheItem entry(String uri) {
        // The created item is stored, so later setters and getters work on this same object.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        // Because getItem falls back to the empty entry, an unknown uri reads as not downloaded,
        // with state NONE and an empty path.
        return getItem(uri).downloaded;
    }

    @Override
    public CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    @Override
    public String getPath(String uri) {
        return getItem(uri).path;
    }

    @Override
    public String getFileName(String uri) {
        return getItem(uri).fileName;
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        return ConnectivityUtils.getCacheDirectory().getPath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setPriority(String uri, int priority) {
        // A uri with no entry is ignored here, unlike setStatusWithPriority, which creates one.
        CacheItem item = items.get(uri);
        if (item != null) {
            item.priority = priority;
        }
    }

    @Override
    public void setStatusWithPriority(String uri, int priority, CacheState state) {
        // entry() creates the item first, so the priority is stored even for a new uri before
        // setStatus runs.
        entry(uri).priority = priority;
        setStatus(uri, state);
    }

    @Override
    public void setStatus(String uri, CacheState state) {
        CacheItem item = entry(uri);
        // Setting the state an entry already has changes nothing and does not call the listener.
        if (item.state != state) {
            item.state = state;
            if (listener != null) {
                listener.onStatusChanged(uri, state);
            }
        }
    }

    @Override
    public void setPath(String uri, String path) {
        CacheItem item = entry(uri);
        item.path = path;
        // fileName is the last component of the path, so "/cache/a1b2.mp3" gives "a1b2.mp3".
        item.fileName = new File(path).getName();
    }

    @Override
    public void setDownloaded(String uri, boolean downloaded) {
        CacheItem item = items.get(uri);
        if (item != null) {
            item.downloaded = downloaded;
        }
    }

    /**
     * The name is made from the uri, with its extension; a number is added while that name is
     * taken.
     */
    @Override
    public String generatePath(String uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        String base = Integer.toHexString(uri.hashCode());
        String suffix = extension.length() > 0 ? "." + extension : "";
        File file = new File(getCacheDirectory(), base + suffix);
        // If hex.mp3 exists it tries hex_1.mp3, then hex_2.mp3, and so on, until a name has no
        // file.
        for (int n = 1; file.exists(); n++) {
            file = new File(getCacheDirectory(), base + "_" + n + suffix);
        }
        return file.getPath();
    }

    /**
     * Writes every entry to the cache file's stream; readFrom reads them back.
     */
    void writeTo(DataOutputStream out) throws IOException {
        // The count comes first so readFrom knows how many entries follow. Strings use writeUTF,
        // which readFrom reads with readUTF, in the same order.
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeUTF(item.uri);
            out.writeUTF(item.path);
            out.writeUTF(item.fileName);
            out.writeInt(item.priority);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.state.name());
        }
    }

    /**
     * Reads a stream written by writeTo into a fresh map with no listener.
     */
    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = map.entry(in.readUTF());
            item.path = in.readUTF();
            item.fileName = in.readUTF();
            item.priority = in.readInt();
            item.downloaded = in.readBoolean();
            item.state = CacheState.valueOf(in.readUTF());
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same layout as writeTo, except downloaded becomes 1 or 0, and CREATOR must read the
        // fields in this order.
        dest.writeInt(items.size());
        for (CacheItem item : items.values()) {
            dest.writeString(item.uri);
            dest.writeString(item.path);
            dest.writeString(item.fileName);
            dest.writeInt(item.priority);
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.state.name());
        }
    }
}
