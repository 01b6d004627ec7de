package com.ixlerel.dev552575.app750368;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AssetsTest {

    /** Every asset track of every screen opens with openFd, as MediaPlayer is handed it. */
    @Test
    public void assetTracksOpenAsFileDescriptors() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String[] screens = context.getResources().getStringArray(R.array.activity_000_classes);
        for (int n = 0; n < 5; n++) {
            String screen = screens[n].substring(screens[n].lastIndexOf('.') + 1);
            int files = context.getResources().getIdentifier(screen + "_track_files", "array", context.getPackageName());
            int types = context.getResources().getIdentifier(screen + "_track_types", "array", context.getPackageName());
            String[] fileNames = context.getResources().getStringArray(files);
            String[] typeNames = context.getResources().getStringArray(types);
            for (int i = 0; i < fileNames.length; i++) {
                if (typeNames[i].equals("asset")) {
                    AssetFileDescriptor fd = context.getAssets().openFd(screen + "/playlist_" + n + "/" + fileNames[i]);
                    assertTrue(fd.getLength() > 1000);
                    fd.close();
                }
            }
        }
    }
}
