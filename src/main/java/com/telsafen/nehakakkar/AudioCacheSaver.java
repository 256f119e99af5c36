/*
 * Runs as an IntentService, so each save intent is handled on a worker thread, one at a time. It
 * takes the file name and the parcelled AudioCacheMap from the extras and writes the map through
 * writeTo into a private app file. It then broadcasts SAVED, or ERROR with the exception text, and
 * both carry the file name.
 */
package com.telsafen.nehakakkar;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache map it is given to its file in app storage, and tells how it went by
 * the SAVED or ERROR broadcast, with the file name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.telsafen.nehakakkar.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.telsafen.nehakakkar.extra.AUDIO_CACHE");
        // The result starts as SAVED, and only an IOException switches its action to ERROR.
        Intent result = new Intent("com.telsafen.nehakakkar.AudioCacheSaver.broadcast.SAVED");
        try {
            // MODE_PRIVATE replaces any earlier file of that name, and the buffer gathers the many
            // small writes.
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)));
            try {
                map.writeTo(out);
            } finally {
                // Closing flushes the buffered bytes. A failure while closing also lands in the
                // catch and is reported as ERROR.
                out.close();
            }
        } catch (IOException e) {
            result.setAction("com.telsafen.nehakakkar.AudioCacheSaver.broadcast.ERROR");
            result.putExtra("com.telsafen.nehakakkar.extra.ERROR_MESSAGE", e.toString());
        }
        // The category and the file name are added on both paths, so receivers can match either
        // outcome to its file.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.telsafen.nehakakkar.extra.FILENAME", fileName);
        sendBroadcast(result);
    }
}
