/*
 * Gives the string resource and the text of the default name a screen shares when it has no track,
 * which is the app's title.
 */
package com.telsafen.nehakakkar;

import android.content.Context;

/**
 * The default name a screen shares when it has no track to tell of ("Listening to ...").
 */
public final class ColorNames {

    /** The string resource of the default name: the app's title. */
    public static int getDefault(Context context) {
        return R.string.app_name;
    }

    /** The text of a name that getDefault gave. */
    public static String getName(Context context, int id) {
        return context.getString(id);
    }
}
