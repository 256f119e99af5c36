/*
 * Answers the audio cache's questions about the network and its download folder from one static
 * application Context. init must run before any other method, since each of them reads that
 * Context through getCacheDirectory or manager.
 */
package com.telsafen.nehakakkar;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * What the audio cache may do now: whether a network is there, whether downloads may run, and
 * whether the cache folder can be used. init() gives it the application's Context once, at start.
 */
public final class ConnectivityUtils {

    /**
     * Holds the application Context, which outlives any screen, so this static field ties up no
     * Activity.
     */
    private static Context context;

    private ConnectivityUtils() {
    }

    public static void init(Context app) {
        context = app.getApplicationContext();
    }

    /**
     * The folder in app storage that the cache's downloads go to.
     */
    static File getCacheDirectory() {
        return new File(context.getFilesDir(), "audio_cache");
    }

    private static ConnectivityManager manager() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * True when a network is connected.
     */
    public static boolean isAvailable() {
        NetworkInfo info = manager().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when the cache folder exists, or can be made, and can be written; otherwise no cached
     * file counts as there.
     */
    public static boolean isStorageReady() {
        File directory = getCacheDirectory();
        // isDirectory is tried first because mkdirs returns false for a folder that already
        // exists; a plain file with the folder's name fails both tests.
        return (directory.isDirectory() || directory.mkdirs()) && directory.canWrite();
    }

    /**
     * True when queued tracks may be downloaded now: a network is connected and it is not
     * metered.
     */
    public static boolean isDownloadAllowed() {
        return isAvailable() && !manager().isActiveNetworkMetered();
    }
}
