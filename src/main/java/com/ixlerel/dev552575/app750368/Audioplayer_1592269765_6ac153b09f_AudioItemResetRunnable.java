/*
 * Shows the track-info dialog for an item using only its title and description. It first removes
 * the downloading dialog and clears the artist, album, year and shoutcast fields.
 */
package com.ixlerel.dev552575.app750368;

final class Audioplayer_1592269765_6ac153b09f_AudioItemResetRunnable
	implements Runnable
{

	final Audioplayer_1592269765_6ac153b09f owner;

	@Override
	public final void run()
	{
		owner.removeDialog(Audioplayer_1592269765_6ac153b09f.DOWNLOADING_DIALOG);
		// The reset runs before the fields are filled, so it cannot wipe them. The dialog opens
		// last, after updateTrackInfoViews.
		owner.resetTrackInfo();
		owner.refreshPlayerControls();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(Audioplayer_1592269765_6ac153b09f.SHOW_TRACK_INFO_DIALOG);
	}

	Audioplayer_1592269765_6ac153b09f_AudioItemResetRunnable(Audioplayer_1592269765_6ac153b09f owner,
			AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	final AudioItem item;
}
