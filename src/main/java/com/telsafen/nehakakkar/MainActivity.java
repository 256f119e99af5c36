/*
 * Builds the launcher's list when setContentView runs, resolving each title string into a plain
 * list row, and starts the screen class at the tapped position. The remaining overrides give
 * AndromoActivity the analytics name and type, and an empty parent list because nothing sits above
 * this screen.
 */
package com.telsafen.nehakakkar;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the audio screens by title and opens the tapped one. It is the parent of
 * every screen (R.array.activity_000_classes).
 */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
    /** The screens, each beside its title. */
    static final Class<?>[] SCREENS = {
            Audio215655.class,
            Audio215664.class,
            Audio215670.class,
            Audio215675.class,
            Audio215677.class,
            Audio215678.class,
            Audio218480.class,
            Audio215660.class,
    };
    /**
     * Must keep the same length and order as SCREENS: the rows show these titles, and onItemClick
     * uses the tapped row's position to index SCREENS.
     */
    static final int[] SCREEN_TITLES = {
            R.string.Audio215655_activity_title,
            R.string.Audio215664_activity_title,
            R.string.Audio215670_activity_title,
            R.string.Audio215675_activity_title,
            R.string.Audio215677_activity_title,
            R.string.Audio215678_activity_title,
            R.string.Audio218480_activity_title,
            R.string.Audio215660_activity_title,
    };

    @Override
    protected void setContentView() {
        String[] titles = new String[SCREEN_TITLES.length];
        for (int i = 0; i < titles.length; i++)
            titles[i] = getString(SCREEN_TITLES[i]);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter has exactly one row per title, so position is also a valid index into
        // SCREENS.
        startActivity(new Intent(this, SCREENS[position]));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Main";
    }

    @Override
    protected String[] getParentClassNamesArray() {
        return new String[0];
    }
}
