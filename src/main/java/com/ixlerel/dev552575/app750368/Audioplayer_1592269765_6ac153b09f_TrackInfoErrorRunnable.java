package com.ixlerel.dev552575.app750368;

import android.widget.Toast;

final class Audioplayer_1592269765_6ac153b09f_TrackInfoErrorRunnable
	implements Runnable
{

	final Audioplayer_1592269765_6ac153b09f this$0;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// 1 equals Toast.LENGTH_LONG. Dialog 3 is removed before the toast.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	Audioplayer_1592269765_6ac153b09f_TrackInfoErrorRunnable(Audioplayer_1592269765_6ac153b09f activity)
	{
		this$0 = activity;
	}
}
