/*
 * Starts the app the way the system does: it gets the package's launch intent, loads that activity
 * class by name, and runs it through Robolectric setup. It then reads the ListView that is the
 * content view's only shown child, prints the title and items, and checks the title and the eight
 * playlist entries.
 */
package com.telsafen.nehakakkar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start: the manifest's LAUNCHER activity, created and shown as the system starts it;
 * it prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @SuppressWarnings("unchecked")
    static Activity startLauncher() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // This is null when no activity in the manifest declares LAUNCHER, and the assert that
        // follows catches that case.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("no LAUNCHER activity in the manifest", launch);
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() takes the activity through create, start and resume to visible, as a real launch
        // would.
        return Robolectric.buildActivity(launcher, launch).setup().get();
    }

    static ListView screenList(Activity launcher) {
        // The list must be the first child of the content frame; any other layout fails here with
        // a ClassCastException.
        return (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void launcherStartsAndListsTheScreens() throws Exception {
        Activity launcher = startLauncher();
        ListView list = screenList(launcher);
        System.out.println("Started " + launcher.getClass().getSimpleName() + ": " + launcher.getTitle());
        List<Object> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            shown.add(list.getAdapter().getItem(i));
        System.out.println("  " + shown);
        assertEquals("Playlists", launcher.getTitle().toString());
        assertEquals(Arrays.asList("Playlist 1", "Playlist 2", "Playlist 3", "Playlist 4", "Playlist 5",
                "Playlist 6", "Playlist 7", "Playlist 8"), shown);
    }
}
