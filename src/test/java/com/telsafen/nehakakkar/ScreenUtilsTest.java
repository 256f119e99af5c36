/*
 * Checks, under Robolectric, the pieces the audio screens share. It confirms that their layouts
 * inflate with views of the types the screens cast them to, and that the list options menu carries
 * a collapsible refresh spinner and checkable mode items. It also checks that theme lookups
 * resolve the toolbar theme and two distinct text colours, that millisecond times format as
 * minutes and seconds, and that BlinkTimer ticks on the main looper. Each test stands alone, and
 * the only shared state is the themed context.
 */
package com.telsafen.nehakakkar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v7.view.SupportMenuInflater;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The parts every audio screen shares: its layouts and menu as the screens cast them, and timers. */
@RunWith(RobolectricTestRunner.class)
public class ScreenUtilsTest {
    /**
     * Wrapped in AppTheme so that attribute lookups and inflated views see that theme's values
     * rather than whatever the application itself carries.
     */
    private final Context context =
            new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    @Test
    public void screenLayoutsHoldTheViewsTheScreensCast() {
        // Inflated without a parent, so no root layout params apply; only the view tree and its
        // types matter here.
        View main = LayoutInflater.from(context).inflate(R.layout.audio_main, null);
        // The controls sit behind a ViewStub, which must be given its layout and inflated before
        // any of its buttons can be found.
        ViewStub stub = (ViewStub) main.findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        // -1 is View.NO_ID, so the inflated root keeps the id from its own layout; the lookup
        // below then finds a LinearLayout, because the stub replaces itself in the tree when
        // inflated.
        stub.setInflatedId(-1);
        stub.inflate();
        assertTrue(main.findViewById(R.id.music_controls) instanceof LinearLayout);
        assertTrue(main.findViewById(R.id.recycler) instanceof RecyclerView);
        assertTrue(main.findViewById(R.id.contentAdLayout) instanceof LinearLayout);
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle,
                R.id.indicator_repeat})
            assertTrue(main.findViewById(id) instanceof ImageButton);
        for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total})
            assertTrue(main.findViewById(id) instanceof TextView);
        assertTrue(main.findViewById(R.id.seekbar) instanceof SeekBar);

        View info = LayoutInflater.from(context).inflate(R.layout.audio_track_info, null);
        assertTrue(info.findViewById(R.id.scrollview) instanceof ScrollView);
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text})
            assertTrue(info.findViewById(id) instanceof TextView);
        // Headings and divider lines are only required to exist; their view type is not checked.
        for (int id : new int[] {R.id.artist_heading, R.id.artist_line, R.id.description_heading,
                R.id.description_line})
            assertTrue(info.findViewById(id) != null);
    }

    @Test
    public void refreshItemCarriesTheSpinnerThatExpandsAndCollapses() {
        // The support inflater is used because it reads the app-namespace action view and collapse
        // attributes from the menu XML.
        MenuBuilder menu = new MenuBuilder(context);
        new SupportMenuInflater(context).inflate(R.menu.audio_list_options_menu, menu);
        // Cast to the implementation class because hasCollapsibleActionView is not on the MenuItem
        // interface.
        MenuItemImpl refresh = (MenuItemImpl) menu.findItem(R.id.refresh);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        assertTrue(refresh.hasCollapsibleActionView());
        assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on).isCheckable());
        assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_all).isCheckable());
    }

    @Test
    public void controlColoursComeFromTheToolbarTheme() {
        // resolveResourceId returns the resource id an attribute points to in the context's theme.
        int toolbarTheme = ThemeUtils.resolveResourceId(context, R.attr.toolbar_theme);
        assertEquals(R.style.ToolbarTheme, toolbarTheme);
        // An attribute the theme does not set, here duration, resolves to 0 rather than throwing,
        // so callers must treat 0 as absent.
        assertEquals(0, ThemeUtils.resolveResourceId(context, R.attr.duration));
        Context themed = ThemeUtils.getThemedContext(context, toolbarTheme);
        // Active and inactive indicators must differ, and a set colour wins over the fallback.
        int active = ThemeUtils.getTextColor(themed);
        int inactive = ThemeUtils.getSecondaryTextColor(themed, active);
        assertTrue(active != inactive);
    }

    @Test
    public void timesShowAsMinutesAndSeconds() {
        // 59999 ms shows 0:59, so partial seconds are dropped, not rounded. 3723000 ms is 62 min 3
        // s and shows 62:03, so minutes never roll over into hours and seconds are padded to two
        // digits.
        assertEquals("0:00", TimeFormat.format(0));
        assertEquals("0:59", TimeFormat.format(59999));
        assertEquals("1:01", TimeFormat.format(61000));
        assertEquals("62:03", TimeFormat.format(3723000));
    }

    @Test
    public void blinkTimerTicksOnceEachIntervalUntilStopped() {
        // A one-element array, because the lambda cannot assign a captured local but can change an
        // array slot.
        final int[] ticks = {0};
        BlinkTimer timer = new BlinkTimer(() -> ticks[0]++);
        timer.start();
        // Starting twice must not schedule a second chain of ticks: three intervals must still
        // give three ticks, not six.
        timer.start();
        // idleFor moves the paused main looper's clock forward and runs every task falling due, so
        // the timer must post its ticks there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MILLIS * 3));
        assertEquals(3, ticks[0]);
        timer.stop();
        // After stop, a further three intervals add no ticks, so stop removes the pending post
        // rather than letting one more fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MILLIS * 3));
        assertEquals(3, ticks[0]);
    }
}
