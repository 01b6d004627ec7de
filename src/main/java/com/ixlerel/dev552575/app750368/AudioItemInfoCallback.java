package com.ixlerel.dev552575.app750368;

/**
 * Fills the owner's track-info fields from the lookup result, then swaps the downloading dialog
 * for the track-info dialog.
 * Title and description always come from audioItem.
 */
final class AudioItemInfoCallback implements InfoTask.Listener {
    final Audioplayer_1592269755_caf28c07ea owner;
    final AudioItem audioItem;
    
    AudioItemInfoCallback(
            Audioplayer_1592269755_caf28c07ea owner,
            AudioItem audioItem) {
        super();
        this.owner = owner;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onTrackInfoReceived(AudioItem info) {
        owner.removeDialog(Audioplayer_1592269755_caf28c07ea.DOWNLOADING_DIALOG);
        
        owner.resetTrackInfo();
        
        owner.trackInfoTitle = audioItem.title;
        // A null result gives empty strings, so the track-info dialog never gets null for these
        // three fields.
        if(info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        
        owner.trackInfoDescription = audioItem.description;
        
        owner.updateTrackInfoViews();
        
        owner.showingTrackInfo = true;
        
        owner.refreshPlayerControls();
        
        owner.showDialog(Audioplayer_1592269755_caf28c07ea.SHOW_TRACK_INFO_DIALOG);
    }
}
