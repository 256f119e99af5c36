/*
 * Each request runs on the IntentService's worker thread, one at a time. onHandleIntent reads the
 * track, its asset folder and the RingtoneManager type from the intent. copyToMediaStore then
 * makes a media store entry and streams the track's bytes into it, and open chooses where those
 * bytes come from. The entry's URI becomes the type's default sound, and the request ends with one
 * broadcast: RINGTONE_SET on success, or ERROR with the failure's message.
 */
package com.telsafen.nehakakkar;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the phone's ringtone, notification or alarm sound: copies it (an asset under the
 * playlist's folder, a file or a URL) into the shared Ringtones, Notifications or Alarms folder
 * through the media store, and sets it as the default sound of that RingtoneManager type. Answers
 * with a RINGTONE_SET broadcast, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The Parcelable AudioItem to set; if it is missing, or its uri is null, the request answers
     * ERROR.
     */
    static final String EXTRA_AUDIO_ITEM = "com.telsafen.nehakakkar.SetRingtoneService.AUDIO_ITEM";
    /**
     * The asset folder that an asset track's uri is relative to; null or empty means the root of
     * the assets.
     */
    static final String EXTRA_AUDIO_FOLDER = "com.telsafen.nehakakkar.SetRingtoneService.AUDIO_FOLDER";
    /**
     * A RingtoneManager type; when the extra is missing, TYPE_RINGTONE is used.
     */
    static final String EXTRA_RINGTONE_TYPE = "com.telsafen.nehakakkar.SetRingtoneService.RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = "com.telsafen.nehakakkar.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.telsafen.nehakakkar.SetRingtoneService.ERROR";
    static final String EXTRA_ERROR_MESSAGE = "com.telsafen.nehakakkar.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Any type other than notification or alarm is stored under Ringtones, but it is still
        // passed unchanged to setActualDefaultRingtoneUri.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The success answer is built first and is replaced by an ERROR answer only if a step
        // throws.
        Intent answer = new Intent(ACTION_RINGTONE_SET).addCategory(Intent.CATEGORY_DEFAULT);
        try {
            if (item == null || item.uri == null)
                throw new IOException("No track to set");
            RingtoneManager.setActualDefaultRingtoneUri(this, type, copyToMediaStore(item, folder, type));
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns a null message into the text "null", so the extra is always
            // present.
            answer = new Intent(ACTION_ERROR).addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
        }
        sendBroadcast(answer);
    }

    /** Copies the track into the shared folder of the type and returns its media store entry. */
    private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
        // The last path segment names the copy: "tones/low.wav" gives "low.wav". A uri with no
        // slash is used whole, because lastIndexOf returns -1 and -1 + 1 is 0.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        ContentValues values = new ContentValues();
        // A track without a title is listed under its file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // For each of the three known types exactly one flag is true; for any other type all three
        // are false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        // From Android 10 the media store picks the file itself and places it by the relative path
        // under the shared folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            // Before Android 10 the entry names the file, which the media store then writes.
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            // The copy stops only when the folder is missing and cannot be made; a folder that
            // already exists passes.
            if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs())
                throw new IOException("Cannot make " + file.getParent());
            values.put(MediaStore.MediaColumns.DATA, file.getPath());
            // An earlier entry for the same file path is removed, so the insert makes a fresh
            // entry for the file written now.
            resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?",
                    new String[]{file.getPath()});
        }
        // The source is opened before the entry is inserted, so a track that cannot be opened
        // leaves no entry behind.
        InputStream in = open(item, folder);
        try {
            Uri entry = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (entry == null)
                throw new IOException("The media store did not take " + name);
            OutputStream out = resolver.openOutputStream(entry);
            if (out == null)
                throw new IOException("Cannot write " + entry);
            try {
                // The copy runs in 8 KiB blocks until read returns -1 at the end of the source.
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; )
                    out.write(buffer, 0, n);
            } finally {
                // The output is closed before the entry is returned, so all bytes are written by
                // the time the default sound is set.
                out.close();
            }
            return entry;
        } finally {
            // The source is closed whether the insert, the output open or the copy failed.
            in.close();
        }
    }

    /**
     * Picks the source by kind: an asset first, then a shareable URI read over the network, and
     * anything else as a local file path. An asset in folder "tones" with uri "a.wav" opens
     * "tones/a.wav".
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset())
            return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
        if (item.hasShareableUri())
            return new URL(item.uri).openStream();
        return new FileInputStream(item.uri);
    }
}
