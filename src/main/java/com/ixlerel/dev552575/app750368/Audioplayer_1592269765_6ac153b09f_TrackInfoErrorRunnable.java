/*
 * Closes the owner's downloading dialog and shows a long toast with the unable_to_get_track_info
 * string; the owner also serves as the toast's Context.
 */
package com.ixlerel.dev552575.app750368;

import android.widget.Toast;

final class Audioplayer_1592269765_6ac153b09f_TrackInfoErrorRunnable
	implements Runnable
{

	final Audioplayer_1592269765_6ac153b09f owner;

	@Override
	public final void run()
	{
		// removeDialog, unlike dismissDialog, drops the dialog, so the next showDialog call builds
		// it anew.
		owner.removeDialog(Audioplayer_1592269765_6ac153b09f.DOWNLOADING_DIALOG);
		// The downloading dialog is removed before the toast.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audioplayer_1592269765_6ac153b09f_TrackInfoErrorRunnable(Audioplayer_1592269765_6ac153b09f owner)
	{
		this.owner = owner;
	}
}
