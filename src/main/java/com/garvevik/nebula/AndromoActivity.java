/*
 * Gives every screen a fixed onCreate order. The detail theme overlay goes on before any view is
 * inflated, then the subclass sets its content view, then Up is enabled on the action bar.
 * Subclasses answer the abstract questions: their parent class names, whether the parent is
 * reachable, and whether they are a detail screen. Pressing Up starts the first parent that
 * NavigationChecker finds, with CLEAR_TOP, and finishes this screen.
 */
package com.garvevik.nebula;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's content view, its title and, when its parent
 * screen can be reached, the action bar's Up button that returns there.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Finds a screen's parent among the class names of getParentClassNamesArray(): the first that
     * is another activity of this app.
     */
    public static class NavigationChecker {

        /**
         * Skips this screen's own class name. A name the package manager doesn't know throws
         * NameNotFoundException and is passed over, so an empty array or no match gives null.
         */
        static String findParent(AndromoActivity activity) {
            for (String name : activity.getParentClassNamesArray()) {
                if (name.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return name;
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
            return null;
        }

        /**
         * @param style the navigation style of the screen; every style reaches the same parent
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            return findParent(activity) != null;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    protected int getDetailOverridesResId() {
        return R.style.DetailOverrides_UnpinnedNoImage;
    }

    /**
     * Called when ads become available after the screen asked for its banner.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The overlay has to be on the theme before setContentView inflates views, or they would
        // be styled without it.
        if (isDetailActivity()) {
            getTheme().applyStyle(getDetailOverridesResId(), true);
        }
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is null when the theme has no action bar, so the Up flag is set only
        // when a bar exists and the parent is reachable.
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home (Up) item is handled here, and only under the same isParentReachable test
        // that enabled it in onCreate.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent up = new Intent().setClassName(this, NavigationChecker.findParent(this));
            // CLEAR_TOP brings an existing parent back from the back stack and removes the screens
            // above it, instead of stacking a new copy; finish() then removes this screen.
            up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(up);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
