package com.ixlerel.dev552575.app750368;

final class Audioplayer_1592269765_6ac153b09f_AudioItemInfoCallback implements InfoTask.Listener
{

	final Audioplayer_1592269765_6ac153b09f owner;

	Audioplayer_1592269765_6ac153b09f_AudioItemInfoCallback(Audioplayer_1592269765_6ac153b09f owner,
			AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReceived(AudioItem trackInfo)
	{
		// The downloading dialog is removed before the fields are reset and filled. The track-info
		// dialog is shown only after the views are updated.
		owner.removeDialog(Audioplayer_1592269765_6ac153b09f.DOWNLOADING_DIALOG);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty; title and description always come
		// from the item.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		// The flag is set before refreshPlayerControls, so the controls reflect that track info is
		// showing.
		owner.showingTrackInfo = true;
		owner.refreshPlayerControls();
		owner.showDialog(Audioplayer_1592269765_6ac153b09f.SHOW_TRACK_INFO_DIALOG);
	}

	final AudioItem item;
}
