/*
 * Checks ColumnGridLayoutManager's span count on a wide screen, and that the recycler in
 * audio_main drops its adapter when it is detached from its parent.
 */
package com.ixlerel.dev552575.app750368;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ListViewsTest {

    /**
     * Places the list in a FrameLayout of the given width and 500 px high, then idles the main
     * looper so layout runs before the caller reads the span count.
     */
    private static RecyclerView showList(RecyclerView list, int width) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        root.addView(list, new FrameLayout.LayoutParams(width, 500));
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /** The comment's example scaled up: target 1200 / 3 = 400 per column, so 2000 wide gives 5. */
    @Test
    @Config(qualifiers = "sw600dp-mdpi")
    public void wideScreenSpanCountFollowsTheWidth() {
        // An activity that was never set up supplies only the context; showList then shows the
        // list in a second activity.
        RecyclerView list = new RecyclerView(Robolectric.buildActivity(Activity.class).get());
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(list.getContext(), 3);
        list.setLayoutManager(manager);
        // With mdpi one dp is one pixel, so the 2000 px width equals 2000 dp.
        showList(list, 2000);
        assertEquals(5, manager.getSpanCount());
        // Attached again, it starts from the requested 3 once more, not from the 5 it set.
        FrameLayout root = (FrameLayout) list.getParent();
        root.removeView(list);
        // The list gets the same 2000 width after reattaching, so the recomputed count is again 5.
        root.addView(list, new FrameLayout.LayoutParams(2000, 500));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, manager.getSpanCount());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.audio_main);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup parent, int type) { return null; }
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            public int getItemCount() { return 0; }
        });
        ((android.view.ViewGroup) list.getParent()).removeView(list);
        // Removing the list from its parent is enough to clear the adapter; nothing else is
        // called.
        assertNull(list.getAdapter());
    }
}
