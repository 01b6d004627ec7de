/*
 * Runnable that removes the owner's downloading dialog, then tells the user with a long toast that
 * track info could not be fetched.
 */
package com.ixlerel.dev552575.app750368;

import android.widget.Toast;

final class Audioplayer_1592269746_2c5d68ed85_TrackInfoErrorRunnable implements Runnable
{
    final Audioplayer_1592269746_2c5d68ed85 owner;
    
    Audioplayer_1592269746_2c5d68ed85_TrackInfoErrorRunnable(final Audioplayer_1592269746_2c5d68ed85 owner) {
        this.owner = owner;
    }
    
    /**
     * Removes the downloading dialog, then shows a long toast.
     */
    @Override
    public final void run() {
        owner.removeDialog(Audioplayer_1592269746_2c5d68ed85.DOWNLOADING_DIALOG);
        // The owner also serves as the toast's Context.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
