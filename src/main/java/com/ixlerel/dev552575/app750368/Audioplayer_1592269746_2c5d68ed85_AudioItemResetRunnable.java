package com.ixlerel.dev552575.app750368;

final class Audioplayer_1592269746_2c5d68ed85_AudioItemResetRunnable implements Runnable
{
    final Audioplayer_1592269746_2c5d68ed85 this$0;
    final AudioItem item;
    
    Audioplayer_1592269746_2c5d68ed85_AudioItemResetRunnable(final Audioplayer_1592269746_2c5d68ed85 this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }
    
    /**
     * Fallback that shows only the item's own title and description. Loading is stopped before the
     * fields are reset.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearPendingTrackInfo();
        this.this$0.stopTrackInfoLoading();
        this.this$0.trackInfoTitle = this.item.title;
        // Cleared so values from the previous track are not shown.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
