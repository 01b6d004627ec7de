/*
 * Checks which link each of the two Googleplay classes opens. It registers a single activity that
 * resolves one VIEW link, then reads back the started activity.
 */
package com.ixlerel.dev552575.app750368;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GoogleplayTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // With checks on, starting an activity that nothing resolves throws instead of being
        // recorded.
        shadowOf(app).checkActivities(true);
    }

    /**
     * Only this exact VIEW intent with this URI resolves, to a made-up store activity.
     */
    private void handle(String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "store";
        info.activityInfo.name = "store.View";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    @Test
    public void detailsLinkOpensTheStoreApp() {
        handle("market://details?id=com.ixlerel.dev552575.app750368");
        new Googleplay_1590030837_01a9fe6e26().runIntent(app);
        assertEquals("market://details?id=com.ixlerel.dev552575.app750368",
                shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void withoutStoreAppDeveloperLinkOpensTheWebPage() {
        handle("http://play.google.com/store/apps/developer?id=Ixlerel");
        // Only the web link resolves here, so this class falls back to it.
        new Googleplay_1590030837_7bf1bd2934().runIntent(app);
        assertEquals("http://play.google.com/store/apps/developer?id=Ixlerel",
                shadowOf(app).getNextStartedActivity().getDataString());
    }
}
