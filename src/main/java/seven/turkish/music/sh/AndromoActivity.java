/*
 * Fixes the order in which every screen sets itself up: the content layout, then the title, then
 * the up button in onCreate. Toolbar colours come after creation, with no colours given, and ads
 * reload whenever a stopped screen returns. The Up item always finishes the screen. When the
 * manifest declares a parent, it first starts that parent with clear-top, so an existing parent is
 * brought forward rather than stacked again. Subclasses supply the layout, title, type and class
 * list, while colours, ads and menu handling do nothing by default.
 */
package seven.turkish.music.sh;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It calls the subclass's hooks: the content layout and title in
 * onCreate, the up button, the toolbar colours once created, and the ads on restart.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** A lazily computed flag shared by all instances of one activity class. */
    static class SharedState {
        boolean initialized;
        boolean value;
    }

    /** Whether the action bar shows the up button. */
    protected abstract boolean isUpNavigationEnabled();

    /** Sets the content view. */
    protected abstract void setContentLayout();

    protected abstract String getActivityType();

    protected abstract String getActivityTitle();

    /** Applies the toolbar's text and icon colours to the screen; -1 means no colour is given. */
    protected void applyToolbarColors(int textColor, int iconColor) {
    }

    public abstract String[] getActivityClasses();

    /** Loads the screen's ads again; the base has none. */
    public void reloadAds() {
    }

    /** Called by onCreateOptionsMenu once the menu is inflated; returns what the base returns. */
    protected boolean onMenuInflated(MenuInflater inflater, Menu menu) {
        // super here is AppCompatActivity, so this skips any onCreateOptionsMenu override in this
        // class or a subclass and returns the support base's answer for the menu.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view is set first so that a toolbar installed with it exists when the action
        // bar is fetched below. When there is no action bar, the up setting is simply skipped.
        setContentLayout();
        setTitle(getActivityTitle());
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isUpNavigationEnabled());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate has finished, both the base's and the subclass's. Passing -1 for
        // both means the hook gets no colour to apply.
        applyToolbarColors(-1, -1);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart runs only when a stopped screen comes back, not on the first start, so ads are
        // reloaded on return only.
        reloadAds();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes to the manifest's parent activity, or just leaves this screen.
            String parent = ActivityUtil.findParentActivity(this);
            if (parent != null) {
                Intent intent = new Intent();
                intent.setClassName(this, parent);
                // CLEAR_TOP reuses a parent instance already in the task and removes the screens
                // above it, instead of adding another copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            // Runs after the optional start, so this screen is removed whether or not a parent was
            // started.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
