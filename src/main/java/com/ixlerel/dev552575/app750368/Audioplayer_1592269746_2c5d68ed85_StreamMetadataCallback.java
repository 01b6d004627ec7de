/*
 * Connects a stream status-page lookup for one AudioItem to its owner: parsed metadata is passed
 * on to showTrackInfo with that item, and some failures record the URL in lastBadUrl.
 */
package com.ixlerel.dev552575.app750368;

final class Audioplayer_1592269746_2c5d68ed85_StreamMetadataCallback implements HtmlInfoTask.LoadCallback
{
    final Audioplayer_1592269746_2c5d68ed85 owner;
    final AudioItem item;
    
    Audioplayer_1592269746_2c5d68ed85_StreamMetadataCallback(final Audioplayer_1592269746_2c5d68ed85 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(final StreamMetadata metadata) {
        // The item captured at construction is passed along, so the metadata is shown against the
        // track that started the lookup.
        owner.showTrackInfo(item, metadata);
    }
    
    @Override
    public final void onError(final String url, final int code) {
        // Only a malformed or missing status page keeps the failing URL; other codes drop it.
        if (code == HtmlInfoTask.ERROR_MALFORMED || code == HtmlInfoTask.ERROR_NO_PAGE) {
            owner.lastBadUrl = url;
        }
    }
}
