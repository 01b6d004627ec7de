package com.ixlerel.dev552575.app750368;

/**
 * Forwards loaded metadata to the owner. On error codes -3 and -1 it keeps the HTML snippet in the
 * owner; any other code is ignored.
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
        Audioplayer_1592269755_caf28c07ea.onStreamMetadataLoaded(owner,
                audioItem, metadata);
    }
    
    @Override
    public final void onError(String htmlSnippet, int error) {
        switch(error) {
            case -3:
            case -1: {
                owner.lastBadHtml = htmlSnippet;
                break;
            }
        }
    }
}
