/*
 * The owner is used both to remove its downloading dialog and as the Context from which the
 * toast's string resource and display come; the runnable keeps no other state.
 */
package com.ixlerel.dev552575.app750368;

import android.widget.Toast;

/**
 * Closes the downloading dialog and reports the failure with a long toast.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1592269755_caf28c07ea owner;
    
    TrackInfoErrorRunnable(
            Audioplayer_1592269755_caf28c07ea owner) {
        super();
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(Audioplayer_1592269755_caf28c07ea.DOWNLOADING_DIALOG);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG)
                .show();
    }
}
