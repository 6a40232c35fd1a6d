/*
 * Checks that ColumnGridLayoutManager raises the track grid's column count once the view has a
 * width, on the wide screen set by the Config qualifiers. It also checks that a false
 * adaptive_columns resource keeps the requested count. The first test uses the real activity's
 * grid, including a detach and reattach. The second builds a bare RecyclerView, lays it out, and
 * only then sets the manager on it.
 */
package com.tormeren.camila_cabello_piano_music;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

// A landscape screen 1920 pixels wide, so the portrait reference width is 1080.
@Config(qualifiers = "w1920dp-h1080dp-mdpi")
public class ColumnGridLayoutManagerTest extends AppHost {

    @Test
    public void theTrackGridGetsMoreColumnsOnceLaidOutWide() {
        // Started before the activity, whose setup binds it.
        service(AudioCacheService.class);
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        // Idling runs the layout pass, after which the grid holds 4 columns on this screen.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = activity.findViewById(R.id.tracks);
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // Attached again, the grid starts from the requested count, not from the one it adapted to.
        ViewGroup parent = (ViewGroup) grid.getParent();
        parent.removeView(grid);
        parent.addView(grid);
        // A new layout pass after reattaching brings the count back to 4.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    /**
     * The view is laid out before the manager is attached, so the manager has a width from the
     * start and its count is read without another pass. With null, the view uses the activity as
     * its context. The manager is always built from the activity and asks for 2 columns.
     */
    private int spanCountOnALaidOutView(Context context) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(context == null ? activity : context);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(manager);
        return manager.getSpanCount();
    }

    @Test
    public void aViewWithAWidthGetsItsCountAtOnceUnlessSwitchedOff() {
        assertEquals(4, spanCountOnALaidOutView(null));
        final Resources base = app.getResources();
        // A Resources copy that answers false for adaptive_columns only and defers every other
        // boolean to the app's resources.
        final Resources off = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                return id != R.bool.adaptive_columns && super.getBoolean(id);
            }
        };
        // Only the view's context carries the switched-off resources, and the count must stay at
        // the requested 2.
        assertEquals(2, spanCountOnALaidOutView(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return off;
            }
        }));
    }
}
