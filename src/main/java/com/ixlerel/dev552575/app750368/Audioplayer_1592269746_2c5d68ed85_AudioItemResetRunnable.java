/*
 * Shows the track-info dialog for one AudioItem with only its title and description, blanking
 * artist, album, year and Shoutcast fields. Unlike the info callback, it stops the loading before
 * filling the fields, then marks track info as showing and opens the dialog.
 */
package com.ixlerel.dev552575.app750368;

final class Audioplayer_1592269746_2c5d68ed85_AudioItemResetRunnable implements Runnable
{
    final Audioplayer_1592269746_2c5d68ed85 owner;
    final AudioItem item;
    
    Audioplayer_1592269746_2c5d68ed85_AudioItemResetRunnable(final Audioplayer_1592269746_2c5d68ed85 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(Audioplayer_1592269746_2c5d68ed85.DOWNLOADING_DIALOG);
        owner.clearPendingTrackInfo();
        owner.stopTrackInfoLoading();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(Audioplayer_1592269746_2c5d68ed85.SHOW_TRACK_INFO_DIALOG);
    }
}
