package com.belvotor.laguexolengkap;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the content view through the setContentView() hook, makes
 * the toolbar the action bar, and tells the screen the toolbar's colours once its content exists.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * One second after onCreate, onDelayedAdLoad runs once for each created screen.
     */
    private static final long DELAYED_AD_LOAD_MILLIS = 1000L;

    private final Handler handler = new Handler();

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hook must run before findViewById; a layout without a view of id toolbar leaves the
        // toolbar null, and then it is neither set up nor hidden.
        setContentView();
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // Up leads back to a parent screen, so it shows only where there is one.
                    actionBar.setDisplayHomeAsUpEnabled(isDetailActivity()
                            || (isParentReachable() && getParentClassNamesArray().length > 0));
                }
            } else {
                // A disabled toolbar is hidden rather than removed, so no action bar is set and
                // setToolbarTitle falls back to the window title.
                toolbar.setVisibility(Toolbar.GONE);
            }
        }
        // The runnable is removed again in onDestroy, so it never runs for a screen that is
        // already destroyed.
        handler.postDelayed(delayedAdLoad, DELAYED_AD_LOAD_MILLIS);
    }

    /**
     * The screen's own onCreate has built its views by now, so the toolbar colours are handed on here.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
        // Stays -1 when the theme has no toolbar_theme attribute (0).
        int textColor = -1;
        int toolbarTheme = ThemeUtils.getToolbarThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, toolbarTheme));
        }
        // Window.setStatusBarColor exists only from Lollipop (API 21) on.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(toolbarColor);
        }
        onToolbarSwatchReady(toolbarColor, textColor);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.trackAction(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy() so a pending ad load cannot run during or after
        // teardown.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Runs once, a moment after the screen was created, for ads that are loaded late.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * toolbarColor is the theme's colorPrimary; textColor the toolbar theme's text colour, or -1.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * The screen inflates its own items; showMenu tells whether the menu is shown at all.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        // False, and so no menu, when either the superclass declines or showMenu is false.
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up behaves like Back and returns to the previous screen rather than starting the parent
        // class.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether the app's theme is of a given kind, by its name.
     */
    static class ThemeChecker {
        boolean isTheme(Context context, String name) {
            int theme = context.getApplicationInfo().theme;
            // Theme 0 means the application has no theme; getResourceEntryName would throw for it.
            // The match ignores case, so "Dark" matches an entry such as apptheme_dark.
            return theme != 0 && context.getResources().getResourceEntryName(theme).toLowerCase()
                    .contains(name.toLowerCase());
        }
    }
}
