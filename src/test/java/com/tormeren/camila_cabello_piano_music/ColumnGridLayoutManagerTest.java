package com.tormeren.camila_cabello_piano_music;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// A landscape screen 1920 pixels wide, so the portrait reference width is 1080.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-mdpi")
public class ColumnGridLayoutManagerTest {

    private int spanCountOnceLaidOut(Context context, boolean managerBeforeLayout) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(context == null ? activity : context);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        if (managerBeforeLayout) {
            view.setLayoutManager(manager);
        }
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        if (!managerBeforeLayout) {
            view.setLayoutManager(manager);
        }
        return manager.getSpanCount();
    }

    @Test
    public void wideViewGetsMoreColumnsOnceLaidOut() {
        assertEquals(4, spanCountOnceLaidOut(null, true));
        assertEquals(4, spanCountOnceLaidOut(null, false));
    }

    @Test
    public void switchedOffKeepsTheRequestedCount() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        final Resources base = activity.getResources();
        final Resources off = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                return id != R.bool.adaptive_columns && super.getBoolean(id);
            }
        };
        Context context = new ContextWrapper(activity) {
            @Override
            public Resources getResources() {
                return off;
            }
        };
        assertEquals(2, spanCountOnceLaidOut(context, true));
    }
}
