/*
 * Stand-in for the ad service, which is not rebuilt here: it loads no ads and leaves the
 * screens' ad container empty.
 */
package com.telsafen.nehakakkar;

import android.app.Activity;
import android.widget.LinearLayout;

/** Where the screens ask for their ads. */
public final class AdLoader {

    /** Would show an ad in the container (which may be null); it stays empty. */
    public static void load(Activity activity, LinearLayout container) {
    }

    /** Would resume the ads after a pause; there are none. */
    public static void resume() {
    }
}
