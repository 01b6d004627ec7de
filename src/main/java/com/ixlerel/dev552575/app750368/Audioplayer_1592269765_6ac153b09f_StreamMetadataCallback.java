package com.ixlerel.dev552575.app750368;

final class Audioplayer_1592269765_6ac153b09f_StreamMetadataCallback implements HtmlInfoTask.LoadCallback
{

	final Audioplayer_1592269765_6ac153b09f owner;
	final AudioItem item;

	Audioplayer_1592269765_6ac153b09f_StreamMetadataCallback(Audioplayer_1592269765_6ac153b09f owner,
			AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamMetadata metadata)
	{
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only a malformed or missing status page keeps the URL in lastBadUrl; any other code is
		// ignored.
		if (code == HtmlInfoTask.ERROR_MALFORMED || code == HtmlInfoTask.ERROR_NO_PAGE)
		{
			owner.lastBadUrl = url;
		}
	}
}
