package com.ixlerel.dev552575.app750368;

final class Audioplayer_1592269765_6ac153b09f_AudioItemResetRunnable
	implements Runnable
{

	final Audioplayer_1592269765_6ac153b09f this$0;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		// Unlike the listener path, controls refresh before showingTrackInfo becomes true, so they
		// see the earlier flag value.
		this$0.refreshPlayerControls();
		this$0.trackInfoTitle = val$item.title;
		// Only title and description are known here; the other fields stay empty.
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	Audioplayer_1592269765_6ac153b09f_AudioItemResetRunnable(Audioplayer_1592269765_6ac153b09f activity,
			AudioItem item)
	{
		this$0 = activity;
		val$item = item;
	}

	final AudioItem val$item;
}
