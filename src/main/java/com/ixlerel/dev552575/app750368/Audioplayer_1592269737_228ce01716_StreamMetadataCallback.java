package com.ixlerel.dev552575.app750368;

final class Audioplayer_1592269737_228ce01716_StreamMetadataCallback
	implements HtmlInfoTask.LoadCallback
{

	/**
	 * Captures the item so the result goes to the item this callback was made for.
	 */
	Audioplayer_1592269737_228ce01716_StreamMetadataCallback(Audioplayer_1592269737_228ce01716 owner, AudioItem item)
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
		// Only a malformed or missing status page keeps the URL in owner.lastBadUrl; other codes are
		// ignored.
		switch (code) {
		case HtmlInfoTask.ERROR_MALFORMED:
		case HtmlInfoTask.ERROR_NO_PAGE:
			owner.lastBadUrl = url;
			return;
		default:

			return;
		}
	}

	final Audioplayer_1592269737_228ce01716 owner;
	final AudioItem item;
}
