package com.ixlerel.dev552575.app750368;

final class Audioplayer_1592269746_2c5d68ed85_AudioItemInfoCallback implements InfoTask.Listener
{
    final Audioplayer_1592269746_2c5d68ed85 this$0;
    final AudioItem item;
    
    Audioplayer_1592269746_2c5d68ed85_AudioItemInfoCallback(final Audioplayer_1592269746_2c5d68ed85 this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }
    
    /**
     * All fields are set before refreshTrackInfoViews so the views read the new values. Dialog 3
     * is removed before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfoReceived(final AudioItem trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.clearPendingTrackInfo();
        this.this$0.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year empty rather than keeping the previous
        // track's values.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is cleared on every call.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.stopTrackInfoLoading();
        this.this$0.showDialog(2);
    }
}
