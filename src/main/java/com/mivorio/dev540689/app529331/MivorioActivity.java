package com.mivorio.dev540689.app529331;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/** The base of the audio screens: content view hook, toolbar with title and Up navigation to the home screen. */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Tells whether a screen has a parent to go Up to; one per screen class, the answer is kept. */
    static class ActivityHelper {
        private Boolean reachable;

        /** True if the screen's getParentClassNamesArray() names a screen other than itself. */
        boolean isReachable(Activity activity, String theme) {
            // The answer is worked out on the first call only. Later calls return it whatever
            // activity is passed, so one helper serves one screen class.
            if (reachable == null) {
                reachable = Boolean.FALSE;
                if (activity instanceof MivorioActivity) {
                    String[] parents = ((MivorioActivity) activity).getParentClassNamesArray();
                    if (parents != null) {
                        String self = activity.getClass().getName();
                        for (String parent : parents) {
                            // Parent names are relative to the package: in package "a.b", the
                            // parent "HomeActivity" is compared with "a.b.HomeActivity". A screen
                            // that lists only itself gets no Up arrow.
                            if (!self.equals(activity.getPackageName() + "." + parent)) {
                                reachable = Boolean.TRUE;
                                break;
                            }
                        }
                    }
                }
            }
            return reachable.booleanValue();
        }
    }

    /** Shows the Up arrow when true. */
    protected abstract boolean isParentReachable();

    /** The parent screens, as class names relative to the package. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    /** Sets the screen's layout; called by onCreate before the subclass looks up its views. */
    protected abstract void setContentView();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar is looked up. A layout without R.id.toolbar
        // keeps the window's own action bar.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    /** After the screen's own onCreate: hands the toolbar's background and title colours to onToolbarSwatchReady. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // This runs after the subclass's onCreate, so the colours come from the toolbar of its
        // final layout.
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            onToolbarSwatchReady(ThemeUtils.resolveColor(toolbar.getContext(), R.attr.colorPrimary), ThemeUtils.getPrimaryColor(toolbar.getContext()));
        }
    }

    void setToolbarTitle(int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        }
    }

    /** Called by subclasses once they have put their items into the menu (menuInflated). */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean menuInflated) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up always leads to HomeActivity, whatever the parents are. CLEAR_TOP with SINGLE_TOP
        // reuses a running home screen and drops the screens above it, and finish removes this
        // one.
        if (item.getItemId() == android.R.id.home) {
            Intent home = new Intent(this, HomeActivity.class);
            home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(home);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called when ads become available after the screen was created. */
    public void onDelayedAdLoad() {
    }

    /** Called with the toolbar's background and text colours once they are known. */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }
}
