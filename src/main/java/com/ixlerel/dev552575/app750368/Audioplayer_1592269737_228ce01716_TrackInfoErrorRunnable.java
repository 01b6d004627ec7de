package com.ixlerel.dev552575.app750368;

import android.widget.Toast;

final class Audioplayer_1592269737_228ce01716_TrackInfoErrorRunnable
	implements Runnable
{

	Audioplayer_1592269737_228ce01716_TrackInfoErrorRunnable(Audioplayer_1592269737_228ce01716 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// Dismisses the downloading dialog and reports the failure with a long toast instead of
		// showing info.
		owner.removeDialog(Audioplayer_1592269737_228ce01716.DOWNLOADING_DIALOG);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audioplayer_1592269737_228ce01716 owner;
}
