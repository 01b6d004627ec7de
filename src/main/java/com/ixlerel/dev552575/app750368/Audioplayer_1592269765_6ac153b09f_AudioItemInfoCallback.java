package com.ixlerel.dev552575.app750368;

final class Audioplayer_1592269765_6ac153b09f_AudioItemInfoCallback implements InfoTask.Listener
{

	final Audioplayer_1592269765_6ac153b09f this$0;

	Audioplayer_1592269765_6ac153b09f_AudioItemInfoCallback(Audioplayer_1592269765_6ac153b09f activity,
			AudioItem item)
	{
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void onTrackInfoReceived(AudioItem result)
	{
		// Dialog 3 is removed before the fields are reset and filled. Dialog 2 is shown only after
		// the views are updated.
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.trackInfoTitle = val$item.title;
		// A null result leaves artist, album and year empty; title and description always come
		// from the item.
		if (result != null)
		{
			this$0.trackInfoArtist = result.artist;
			this$0.trackInfoAlbum = result.album;
			this$0.trackInfoYear = result.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoViews();
		// The flag is set before refreshPlayerControls, so the controls reflect that track info is
		// showing.
		this$0.showingTrackInfo = true;
		this$0.refreshPlayerControls();
		this$0.showDialog(2);
	}

	final AudioItem val$item;
}
