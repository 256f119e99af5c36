package com.telsafen.nehakakkar;

import android.os.AsyncTask;

/**
 * Common type of the background lookups behind the track-info dialog (a live stream's status,
 * an asset's or a file's tags), so a screen can hold and cancel whichever one is running.
 */
public abstract class InfoTask<P, R> extends AsyncTask<P, Void, R> {
}
