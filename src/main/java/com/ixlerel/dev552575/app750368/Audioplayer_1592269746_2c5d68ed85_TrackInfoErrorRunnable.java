package com.ixlerel.dev552575.app750368;

import android.widget.Toast;

final class Audioplayer_1592269746_2c5d68ed85_TrackInfoErrorRunnable implements Runnable
{
    final Audioplayer_1592269746_2c5d68ed85 this$0;
    
    Audioplayer_1592269746_2c5d68ed85_TrackInfoErrorRunnable(final Audioplayer_1592269746_2c5d68ed85 this$0) {
        this.this$0 = this$0;
    }
    
    /**
     * Removes dialog 3, then shows a long toast (1 is Toast.LENGTH_LONG).
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
