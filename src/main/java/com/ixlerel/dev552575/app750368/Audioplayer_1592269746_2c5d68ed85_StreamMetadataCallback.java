package com.ixlerel.dev552575.app750368;

/**
 * Callback for the HTML info lookup of one item.
 */
final class Audioplayer_1592269746_2c5d68ed85_StreamMetadataCallback implements HtmlInfoTask.LoadCallback
{
    final Audioplayer_1592269746_2c5d68ed85 this$0;
    final AudioItem item;
    
    Audioplayer_1592269746_2c5d68ed85_StreamMetadataCallback(final Audioplayer_1592269746_2c5d68ed85 this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(final StreamMetadata mediaResult) {
        this.this$0.showTrackInfo(this.item, mediaResult);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int code) {
        // Only codes -3 and -1 keep the failing HTML; other codes drop it.
        if (code == -3 || code == -1) {
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }
}
