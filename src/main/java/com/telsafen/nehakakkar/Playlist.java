/*
 * Holds an ordered list of AudioItems and a cursor, currentIndex, that advance and previous move
 * through a play order. In SEQUENTIAL mode that order is list order; in SHUFFLE mode it is an
 * index array, rebuilt whenever its length differs from the list. PlaylistBuilder turns parallel
 * arrays into items, expanding .m3u entries from assets or HTTP, and build copies them into a new
 * Playlist. PlaylistFile writes a Playlist's fields and items to a private JSON file and reads
 * them back. Positions in play order and indexes into items differ, and itemAt and positionOf
 * convert between them.
 */
package com.telsafen.nehakakkar;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a screen with a play cursor that follows the shuffle and repeat modes. Made by
 * PlaylistBuilder, which expands .m3u entries, and kept in app storage by PlaylistFile.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** How the list is made: AUTOMATIC = from the screen's track arrays. */
    public enum PlaylistKind { AUTOMATIC }

    /** Why the cursor moves on: the user asked for the next track, or the current one ended. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    private static final String TAG = "Playlist";

    /** The application, for reading asset .m3u files while a builder made without it expands. */
    private static Context appContext;

    /**
     * folder is the only one of these with a default (""); the rest stay null until a builder or a
     * loaded file sets them.
     */
    public String id, name, folder = "", description, author, category, artwork, ownerClassName;
    public PlaylistKind kind;
    /**
     * PlaylistFile neither writes nor reads shuffleMode, repeatMode or playbackState, so a loaded
     * list starts with these defaults.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /** Item indexes in shuffled play order, made when first needed in SHUFFLE mode. */
    private int[] shuffled;
    /** Index of the current item; -1 = none (not started, or past the end). */
    private int currentIndex = -1;

    private Playlist(List<AudioItem> items) {
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index, e.g. 5 in a 3-item list, is stored as -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        // Compares with AudioItem.isSameTrack, so when a track appears twice the first index wins.
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).isSameTrack(item))
                return i;
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; uri != null && i < items.size(); i++)
            if (uri.equals(items.get(i).uri))
                return i;
        return -1;
    }

    /** The same logical list: the same id. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** This very list. */
    public boolean matches(Object other) {
        return other == this;
    }

    /** This list, or one that plays in the same order, so that it need not be shuffled again. */
    public boolean sharesOrderWith(Playlist other) {
        // In SEQUENTIAL mode both order() calls return null and Arrays.equals of two nulls is
        // true, so equal mode and size suffice; in SHUFFLE mode the index arrays must match
        // element by element, and order() may reshuffle either list first.
        return other == this || other != null && shuffleMode == other.shuffleMode
                && size() == other.size() && Arrays.equals(order(), other.order());
    }

    /**
     * Nothing needs setting up before lists are compared; callers may call it any number
     * of times.
     */
    public static void ensureInitialized() {
    }

    /**
     * Moves to the next track in play order. Past the last one the list ends (-1) unless all
     * tracks repeat; a track that ends (not MANUAL) is played again under ONE_TRACK.
     */
    public void advance(AdvanceReason reason) {
        int count = items.size();
        if (count == 0)
            return;
        // A list not yet started goes to the first track in play order, whatever the reason or
        // repeat mode.
        if (currentIndex == -1) {
            currentIndex = itemAt(0);
            return;
        }
        // Under ONE_TRACK, a track that ended keeps the cursor where it is; a MANUAL skip still
        // moves on.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK)
            return;
        // Example: SEQUENTIAL with 3 items at index 2 gives next = 3, which is not below 3, so the
        // cursor becomes -1, or 0 under ALL_TRACKS. In SHUFFLE with order [2,0,1] at index 0,
        // positionOf gives 1, so the next item is order[2] = 1.
        int next = positionOf(currentIndex) + 1;
        if (next < count)
            currentIndex = itemAt(next);
        else
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? itemAt(0) : -1;
    }

    /**
     * Moves to the previous track in play order; from the first to the last only when all tracks
     * repeat, and from none (past the end) to the last.
     */
    public void previous() {
        int count = items.size();
        if (count == 0)
            return;
        // With no current track the position is count, one past the end, so position - 1 lands on
        // the last track. With 3 items in list order, none goes to 2 and 1 goes to 0; 0 stays put
        // unless ALL_TRACKS wraps it to 2.
        int position = currentIndex == -1 ? count : positionOf(currentIndex);
        if (position > 0)
            currentIndex = itemAt(position - 1);
        else if (repeatMode == RepeatMode.ALL_TRACKS)
            currentIndex = itemAt(count - 1);
    }

    /** Makes a new random play order that starts with the current track. */
    public void shuffle() {
        // Shuffles the indexes 0 to size-1, then moves the current index to the front, so
        // advancing from the current track walks the rest of the new order.
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++)
            order.add(i);
        Collections.shuffle(order);
        if (currentIndex != -1) {
            // Integer.valueOf selects remove(Object), which takes out the value currentIndex;
            // remove(int) would drop whatever sits at that position.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffled = new int[order.size()];
        for (int i = 0; i < shuffled.length; i++)
            shuffled[i] = order.get(i);
    }

    /** The shuffled order in SHUFFLE mode, else null (list order). */
    private int[] order() {
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return null;
        // A missing array, or one whose length differs from the list, is rebuilt here, and the
        // rebuilt order starts with the current track.
        if (shuffled == null || shuffled.length != items.size())
            shuffle();
        return shuffled;
    }

    /**
     * itemAt maps a play-order position to an item index; positionOf does the reverse and returns
     * -1 for an index the order does not hold.
     */
    private int itemAt(int position) {
        int[] order = order();
        return order == null ? position : order[position];
    }

    private int positionOf(int index) {
        int[] order = order();
        if (order == null)
            return index;
        for (int position = 0; position < order.length; position++)
            if (order[position] == index)
                return position;
        return -1;
    }

    /**
     * True when some entry of the types array is PLAYLIST: then the list must come from the
     * screen's playlist manager.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        int count = Math.min(types.length, res.getStringArray(filesArrayRes).length);
        for (int i = 0; i < count; i++)
            if (AudioItem.TrackType.PLAYLIST.name().equals(types[i]))
                return true;
        return false;
    }

    private static boolean isWebAddress(String uri) {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    /**
     * Takes ownership of the stream and closes it even when reading fails; the whole body is
     * decoded as UTF-8.
     */
    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Makes a playlist from parallel arrays of locations, titles, descriptions and types; a PLAYLIST
     * entry is an .m3u (an asset, or read over HTTP) whose entries are added in its place. The
     * expansion may be cancelled from another thread; it stops before the next entry.
     */
    public static class PlaylistBuilder {
        public String id, name, ownerClassName, description, author, category, artwork;
        public Playlist.PlaylistKind kind;
        public Playlist.ShuffleMode shuffleMode;
        public Playlist.RepeatMode repeatMode;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile because cancel and the status getters may run on a thread other than the one
         * running addTracks; started stays true once addTracks has begun.
         */
        private volatile boolean started, running, cancelled;

        /**
         * Stores the application Context in the static appContext, which every builder shares, so
         * builders made with the (id, name) constructor can still open asset .m3u files. The given
         * context is kept only when it has no application Context.
         */
        public PlaylistBuilder(Context context) {
            Context app = context.getApplicationContext();
            appContext = app != null ? app : context;
        }

        /**
         * Leaves appContext as the last Context-taking builder set it; if none ever set it,
         * expanding an asset .m3u throws, and the failure is logged.
         */
        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes,
                                         int typesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /**
         * The four arrays are read in step, so titles, descriptions and types need at least as
         * many entries as files, and each type must name a TrackType exactly or valueOf throws.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            try {
                // cancelled is checked again before each entry; running is cleared in finally, so
                // isRunning returns false after a cancel or an exception.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                    if (type == AudioItem.TrackType.PLAYLIST)
                        addEntriesOf(files[i]);
                    else
                        items.add(item(files[i], titles[i], descriptions[i], type));
                }
            } finally {
                running = false;
            }
            return this;
        }

        /** Adds the entries of an .m3u; one that cannot be read adds none. */
        private void addEntriesOf(String location) {
            try {
                String text;
                if (isWebAddress(location)) {
                    text = fetch(location);
                } else {
                    if (appContext == null)
                        throw new IOException("no context to read assets with");
                    text = readAll(appContext.getAssets().open(location));
                }
                String title = null;
                // Lines are split on LF or CRLF. The text after the first comma of an #EXTINF line
                // titles the next entry only, because title is cleared after each entry.
                for (String line : text.split("\r?\n")) {
                    if (cancelled)
                        return;
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        title = line.indexOf(',') < 0 ? null : line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String uri = resolve(location, line);
                        items.add(item(uri, title != null ? title : uri.substring(uri.lastIndexOf('/') + 1), null,
                                isWebAddress(uri) ? AudioItem.TrackType.URL : AudioItem.TrackType.ASSET));
                        title = null;
                    }
                }
            } catch (IOException e) {
                // A failed read or URL resolution keeps the entries already added from this .m3u,
                // and addTracks goes on with its next array entry.
                Log.w(TAG, "Cannot read the playlist " + location, e);
            }
        }

        /** An entry as written, or relative to the folder of the .m3u that lists it. */
        private static String resolve(String m3u, String entry) throws IOException {
            // Example: in the asset "lists/a.m3u" the entry "b.mp3" becomes "lists/b.mp3"; an
            // asset .m3u with no slash gives the entry unchanged, since lastIndexOf returns -1.
            // For a web .m3u, java.net.URL resolves the entry against the .m3u's address.
            if (isWebAddress(entry))
                return entry;
            if (isWebAddress(m3u))
                return new URL(new URL(m3u), entry).toString();
            return m3u.substring(0, m3u.lastIndexOf('/') + 1) + entry;
        }

        private static String fetch(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and each read give up after 15000 ms, so a silent server cannot hold up
            // the expansion.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() >= 400)
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                return readAll(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        }

        private static AudioItem item(String uri, String title, String description, AudioItem.TrackType type) {
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            item.type = type;
            return item;
        }

        public Playlist build() {
            // Copies the items, so later addTracks calls on this builder do not change lists
            // already built; a null name falls back to the id, and null modes keep the Playlist
            // defaults.
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = id;
            playlist.name = name != null ? name : id;
            playlist.ownerClassName = ownerClassName;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.kind = kind;
            if (shuffleMode != null)
                playlist.shuffleMode = shuffleMode;
            if (repeatMode != null)
                playlist.repeatMode = repeatMode;
            return playlist;
        }

        public boolean isPending() {
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Only sets the flag; a running addTracks stops before its next entry or .m3u line.
         */
        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * A playlist kept as a JSON file in app storage, with the time it was saved. Made with a
     * playlist to save it, or without one to load a file and read the playlist from it. A load
     * ends at once when the state has been set to CANCELLED.
     */
    public static class PlaylistFile {
        public enum PlaylistFileState { IDLE, PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Another thread cancels by assigning CANCELLED here; volatile makes that write visible to
         * load and end.
         */
        public volatile PlaylistFileState state = PlaylistFileState.IDLE;
        /** When the file was saved, epoch ms. */
        public long lastModified;

        private final Playlist toSave;
        /**
         * Set only by a load that parsed the file and found savedAt; readPlaylist throws until
         * then.
         */
        private JSONObject loaded;

        public PlaylistFile() {
            toSave = null;
        }

        public PlaylistFile(Playlist toSave) {
            this.toSave = toSave;
            state = PlaylistFileState.PENDING;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void load(Context context, String fileName) throws IOException {
            // A load on a CANCELLED instance returns without reading or throwing and leaves loaded
            // null, so a later readPlaylist throws.
            synchronized (this) {
                if (state == PlaylistFileState.CANCELLED)
                    return;
                state = PlaylistFileState.RUNNING;
            }
            try {
                JSONObject json = new JSONObject(readAll(context.openFileInput(fileName)));
                // A file without a numeric savedAt throws JSONException here, before loaded is
                // set, and the load ends FAILED.
                lastModified = json.getLong("savedAt");
                loaded = json;
                end(PlaylistFileState.DONE);
            } catch (JSONException e) {
                end(PlaylistFileState.FAILED);
                throw new IOException("Unreadable playlist file " + fileName, e);
            } catch (IOException e) {
                end(PlaylistFileState.FAILED);
                throw e;
            }
        }

        public Playlist readPlaylist(Context context) throws IOException {
            if (loaded == null)
                throw new IOException("No playlist file loaded");
            try {
                // Each item needs a type naming a TrackType; other fields may be missing or null,
                // and they then read as null.
                JSONArray array = loaded.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = PlaylistBuilder.item(text(o, "uri"), text(o, "title"),
                            text(o, "description"), AudioItem.TrackType.valueOf(o.getString("type")));
                    item.artist = text(o, "artist");
                    item.album = text(o, "album");
                    item.year = text(o, "year");
                    items.add(item);
                }
                Playlist playlist = new Playlist(items);
                playlist.id = text(loaded, "id");
                playlist.name = text(loaded, "name");
                // optString makes a missing folder read as "", the same as the field's default.
                playlist.folder = loaded.optString("folder");
                playlist.kind = loaded.isNull("kind") ? null : PlaylistKind.valueOf(loaded.getString("kind"));
                playlist.ownerClassName = text(loaded, "ownerClassName");
                playlist.description = text(loaded, "description");
                playlist.author = text(loaded, "author");
                playlist.category = text(loaded, "category");
                playlist.artwork = text(loaded, "artwork");
                return playlist;
            } catch (JSONException e) {
                throw new IOException("Unreadable playlist", e);
            }
        }

        private static String text(JSONObject o, String key) {
            // A missing key and a JSON null both come back as Java null; any other value is read
            // through optString.
            return o.isNull(key) ? null : o.optString(key);
        }

        /** Writes the playlist given to the constructor, with the time now. */
        public void save(Context context, String fileName) throws IOException {
            if (toSave == null)
                throw new IOException("No playlist to save");
            // save sets RUNNING without looking at the current state; a cancel made while it
            // writes is kept by end.
            state = PlaylistFileState.RUNNING;
            try {
                long now = System.currentTimeMillis();
                JSONArray array = new JSONArray();
                for (AudioItem item : toSave.items)
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", item.type.name()));
                // JSONObject.put with a null value stores no key, so null fields are saved as
                // absent keys, which text() reads back as null.
                JSONObject json = new JSONObject().put("savedAt", now).put("id", toSave.id)
                        .put("name", toSave.name).put("folder", toSave.folder)
                        .put("kind", toSave.kind == null ? null : toSave.kind.name())
                        .put("ownerClassName", toSave.ownerClassName).put("description", toSave.description)
                        .put("author", toSave.author).put("category", toSave.category)
                        .put("artwork", toSave.artwork).put("items", array);
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // Takes the same instant as the file's savedAt, so it matches what a later load
                // reads.
                lastModified = now;
                end(PlaylistFileState.DONE);
            } catch (JSONException e) {
                end(PlaylistFileState.FAILED);
                throw new IOException("Cannot write the playlist", e);
            } catch (IOException e) {
                end(PlaylistFileState.FAILED);
                throw e;
            }
        }

        /** Sets the final state unless the work was cancelled meanwhile. */
        private synchronized void end(PlaylistFileState result) {
            // A CANCELLED state is never replaced here, so a cancel made during load or save still
            // shows after the work ends.
            if (state != PlaylistFileState.CANCELLED)
                state = result;
        }

        public boolean isPending() {
            return state == PlaylistFileState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFileState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == PlaylistFileState.FAILED;
        }
    }
}
