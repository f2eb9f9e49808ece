/*
 * Sets up the app's screens in a fixed order: onCreate calls the subclass's setContentView before
 * it looks up the toolbar, and onPostCreate runs after the subclass's own onCreate to hand over
 * the toolbar colours and schedule onDelayedAdLoad. Subclasses supply the answers through the
 * abstract methods, and whether the toolbar shows an up arrow follows isParentReachable. Pressing
 * that arrow finishes the screen rather than opening a parent activity.
 */
package com.ZALRERIA.DJdonal;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of the audio screens. onCreate lets the screen set its content, then puts up the layout's
 * toolbar; once the screen is built it is told the toolbar and title colours.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * An activity's parent can be reached when it names at least one parent class.
     */
    public static class NavigationHelper {
        /**
         * The style argument is never read. Only the activity's type and its parent-name array
         * decide, so any activity that is not an AndromoActivity gives false.
         */
        public boolean isReachable(Activity activity, String style) {
            return activity instanceof AndromoActivity
                    && ((AndromoActivity) activity).getParentClassNamesArray().length > 0;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    /**
     * Sets the screen's layout, which holds the view with id toolbar.
     */
    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    /**
     * swatchColor is the toolbar colour and titleTextColor its title colour; -1 means none.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int titleTextColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before findViewById, because the toolbar lives in the layout this call
        // sets. A layout without the id gives null, and then all toolbar steps are skipped.
        setContentView();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                setSupportActionBar(toolbar);
                // setSupportActionBar was just given the toolbar, so getSupportActionBar is not
                // null here.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                // The toolbar is hidden rather than removed: the view stays in the layout but
                // takes no space.
                toolbar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs after the screen's onCreate, when its controls exist.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary),
                    ThemeUtils.resolveThemeColor(this, ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme)));
        }
        // Posting to the decor view makes onDelayedAdLoad run on the main thread 1000 ms later.
        getWindow().getDecorView().postDelayed(new Runnable() {
            public void run() {
                onDelayedAdLoad();
            }
        }, 1000);
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * The screens inflate their own items; the flag asks for the app's shared items, of which
     * there are none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addSharedItems) {
        // The inflater and addSharedItems are not used. The result is the base activity's answer
        // for the menu alone.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home/up button always finishes this screen, which returns to whatever is below it in
        // the back stack.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called a second after the screen is built, for ads that load late.
     */
    public void onDelayedAdLoad() {
    }
}
