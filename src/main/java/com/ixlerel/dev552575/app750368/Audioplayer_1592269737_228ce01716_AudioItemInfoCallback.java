/*
 * Copies the result of a track-info lookup into the owner activity's fields and shows the
 * track-info dialog. Title and description always come from the stored item; artist, album and
 * year come from the received info, or are set to empty strings when it is null. The shoutcast
 * field is always cleared.
 */
package com.ixlerel.dev552575.app750368;

final class Audioplayer_1592269737_228ce01716_AudioItemInfoCallback
	implements InfoTask.Listener
{

	Audioplayer_1592269737_228ce01716_AudioItemInfoCallback(Audioplayer_1592269737_228ce01716 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReceived(AudioItem trackInfo)
	{
		// The downloading dialog is removed before the fields are filled and the track-info dialog
		// is shown from them.
		owner.removeDialog(Audioplayer_1592269737_228ce01716.DOWNLOADING_DIALOG);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.refreshPlayerControls();
		owner.showDialog(Audioplayer_1592269737_228ce01716.SHOW_TRACK_INFO_DIALOG);
	}

	final Audioplayer_1592269737_228ce01716 owner;
	final AudioItem item;
}
