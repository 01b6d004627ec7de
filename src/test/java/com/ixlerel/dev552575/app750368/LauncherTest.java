/*
 * Starts MainActivity and taps each of its seven list rows, checking the title shown and the
 * intent each tap starts.
 */
package com.ixlerel.dev552575.app750368;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /** The launcher lists the seven entries by title; a tap starts the screen or opens the store link. */
    @Test
    public void listsAllEntriesAndOpensEach() {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        // The list is the first child of the content view, not found by id.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        String[] classes = launcher.getResources().getStringArray(R.array.activity_000_classes);
        assertEquals(7, list.getAdapter().getCount());
        for (int i = 0; i < 7; i++) {
            assertEquals(launcher.getResources().getStringArray(R.array.activity_000_titles)[i], list.getAdapter().getItem(i));
            // A null view is enough for the click; only the position and id are passed.
            list.performItemClick(null, i, i);
            Intent started = shadowOf(launcher).getNextStartedActivity();
            // Rows 0 to 4 start the class named in activity_000_classes; rows 5 and 6 send a VIEW
            // intent with a market URI.
            if (i < 5) {
                assertEquals(classes[i], started.getComponent().getClassName());
            } else {
                assertEquals(Intent.ACTION_VIEW, started.getAction());
                assertEquals("market", started.getData().getScheme());
            }
        }
    }
}
