package com.ixlerel.dev552575.app750368;

/**
 * Shows the track-info dialog with only the item's title and description, clearing the looked-up
 * fields. Here refreshPlayerControls runs before the fields are set, unlike AudioItemInfoCallback.
 */
final class AudioItemResetRunnable implements Runnable {
    final Audioplayer_1592269755_caf28c07ea owner;
    final AudioItem audioItem;
    
    AudioItemResetRunnable(
            Audioplayer_1592269755_caf28c07ea owner,
            AudioItem audioItem) {
        super();
        this.owner = owner;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(Audioplayer_1592269755_caf28c07ea.DOWNLOADING_DIALOG);
        
        owner.resetTrackInfo();
        owner.refreshPlayerControls();
        
        // Show the track info without any details
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        
        owner.trackInfoDescription = audioItem.description;
        
        owner.updateTrackInfoViews();
        
        owner.showingTrackInfo = true;
        
        owner.showDialog(Audioplayer_1592269755_caf28c07ea.SHOW_TRACK_INFO_DIALOG);
    }
}
