/*
 * Receives the track-info lookup result for one AudioItem, fills the owner's track-info fields and
 * shows the track-info dialog. The title and description come from the item itself, while artist,
 * album and year come from the received info, or are blank when nothing came back.
 */
package com.ixlerel.dev552575.app750368;

final class Audioplayer_1592269746_2c5d68ed85_AudioItemInfoCallback implements InfoTask.Listener
{
    final Audioplayer_1592269746_2c5d68ed85 owner;
    final AudioItem item;
    
    Audioplayer_1592269746_2c5d68ed85_AudioItemInfoCallback(final Audioplayer_1592269746_2c5d68ed85 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    /**
     * All fields are set before updateTrackInfoViews so the views read the new values. The
     * downloading dialog is removed before the track-info dialog is shown.
     */
    @Override
    public final void onTrackInfoReceived(final AudioItem trackInfo) {
        owner.removeDialog(Audioplayer_1592269746_2c5d68ed85.DOWNLOADING_DIALOG);
        owner.clearPendingTrackInfo();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is blanked here, since this path only shows file track info.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.stopTrackInfoLoading();
        owner.showDialog(Audioplayer_1592269746_2c5d68ed85.SHOW_TRACK_INFO_DIALOG);
    }
}
