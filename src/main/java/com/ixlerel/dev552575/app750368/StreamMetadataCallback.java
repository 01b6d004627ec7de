package com.ixlerel.dev552575.app750368;

/**
 * Forwards loaded metadata to the owner. For a malformed or missing status page it keeps the URL in
 * the owner; any other code is ignored.
 */
final class StreamMetadataCallback implements HtmlInfoTask.LoadCallback {
    final Audioplayer_1592269755_caf28c07ea owner;
    final AudioItem audioItem;
    
    StreamMetadataCallback(
            Audioplayer_1592269755_caf28c07ea owner,
            AudioItem audioItem) {
        super();
        this.owner = owner;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onLoaded(StreamMetadata metadata) {
        owner.showTrackInfo(audioItem, metadata);
    }
    
    @Override
    public final void onError(String url, int code) {
        switch(code) {
            case HtmlInfoTask.ERROR_MALFORMED:
            case HtmlInfoTask.ERROR_NO_PAGE: {
                owner.lastBadUrl = url;
                break;
            }
        }
    }
}
