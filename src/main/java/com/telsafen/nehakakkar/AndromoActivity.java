/*
 * Gives every screen the same start: onCreate lets the subclass set its layout through the
 * abstract setContentView(), then either hides the support action bar or turns on the Up arrow
 * when isParentReachable() allows it. onPostCreate reports a toolbar swatch of -1, -1. An Up press
 * becomes an explicit intent for the first parent class name, and the current screen finishes.
 * Subclasses supply the layout, the analytics title and type, and the parent class names;
 * ParentChecker is the helper a subclass can use to answer isParentReachable().
 */
package com.telsafen.nehakakkar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the content view, the action bar (the toolbar) with its title and
 * the Up button to the screen's parent.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether the parents of a screen can be opened: every class named by
     * getParentClassNamesArray() exists, and the screen uses the material flavour.
     */
    public static class ParentChecker {
        /**
         * Any flavour other than "material", or an activity outside this hierarchy, is unreachable
         * at once. Otherwise every name must load through Class.forName, so one bad name among
         * several makes the whole array fail.
         */
        boolean isReachable(Activity activity, String flavour) {
            if (!"material".equals(flavour) || !(activity instanceof AndromoActivity))
                return false;
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            // A null or empty array means there is no parent to go Up to, which also keeps
            // onOptionsItemSelected from indexing element 0.
            if (parents == null || parents.length == 0)
                return false;
            try {
                for (String parent : parents)
                    Class.forName(parent);
            } catch (ClassNotFoundException e) {
                return false;
            }
            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConnectivityUtils.init(getApplicationContext());
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar() returns null when the theme gives no action bar; then neither the
        // Up arrow nor hiding applies.
        if (actionBar != null) {
            if (isToolbarEnabled())
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            else
                actionBar.hide();
        }
    }

    /**
     * The subclass's onCreate has returned here, so the views it set up exist. No swatch is taken
     * from an image: -1 tells the subclass to use its theme's colors.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String[] getParentClassNamesArray();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Defaults to false, so the Up arrow stays off and Up presses fall through to the superclass
     * unless a subclass overrides this, for example with ParentChecker.
     */
    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    protected void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    /**
     * The screens inflate their own menu and call this last; the base adds no items of its own.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommon) {
        return true;
    }

    /**
     * Up opens the first parent, bringing it back to the top when it is already running.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // Only element 0 is used, resolved as a class name in this app's package context;
            // finish() removes the current screen so Back does not return to it.
            startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0])
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
