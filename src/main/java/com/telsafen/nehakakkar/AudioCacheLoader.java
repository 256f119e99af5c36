/*
 * Runs as an IntentService, so requests are handled one at a time on its worker thread, and each
 * one is answered with a single broadcast.
 */
package com.telsafen.nehakakkar;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the audio cache map from its file in app storage, and hands it on by the LOADED
 * broadcast; a missing or unreadable file gives the ERROR broadcast. Both carry the file name.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The name is read from the request and echoed in the reply, so a receiver can tell which
        // file the reply concerns.
        String fileName = intent.getStringExtra("com.telsafen.nehakakkar.extra.FILENAME");
        Intent result = new Intent("com.telsafen.nehakakkar.AudioCacheLoader.broadcast.LOADED");
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
            try {
                result.putExtra("com.telsafen.nehakakkar.extra.AUDIO_CACHE", AudioCacheMap.readFrom(in));
            } finally {
                // Closing in finally frees the file even when readFrom throws.
                in.close();
            }
        } catch (IOException e) {
            // The action is swapped on the same intent; e.toString() keeps both the exception's
            // class and its message.
            result.setAction("com.telsafen.nehakakkar.AudioCacheLoader.broadcast.ERROR");
            result.putExtra("com.telsafen.nehakakkar.extra.ERROR_MESSAGE", e.toString());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.telsafen.nehakakkar.extra.FILENAME", fileName);
        sendBroadcast(result);
    }
}
