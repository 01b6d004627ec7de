/*
 * Closes the downloading dialog and shows the owner's track-info dialog with only the item's title
 * and description, clearing artist, album, year and shoutcast.
 */
package com.ixlerel.dev552575.app750368;

final class Audioplayer_1592269737_228ce01716_AudioItemResetRunnable
	implements Runnable
{

	Audioplayer_1592269737_228ce01716_AudioItemResetRunnable(Audioplayer_1592269737_228ce01716 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(Audioplayer_1592269737_228ce01716.DOWNLOADING_DIALOG);
		owner.resetTrackInfo();
		// Here controls are refreshed before the fields are filled and before showingTrackInfo is
		// set.
		owner.refreshPlayerControls();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(Audioplayer_1592269737_228ce01716.SHOW_TRACK_INFO_DIALOG);
	}

	final Audioplayer_1592269737_228ce01716 owner;
	final AudioItem item;
}
