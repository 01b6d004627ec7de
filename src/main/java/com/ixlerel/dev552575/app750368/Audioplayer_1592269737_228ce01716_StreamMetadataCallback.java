package com.ixlerel.dev552575.app750368;

// Referenced classes of package com.ixlerel.dev552575.app750368:
// 		Audioplayer_1592269737_228ce01716, HtmlInfoTask, AudioItem, StreamMetadata

final class Audioplayer_1592269737_228ce01716_StreamMetadataCallback
	implements HtmlInfoTask.LoadCallback
{

	/**
	 * Captures the item so the result goes to the item this callback was made for.
	 */
	Audioplayer_1592269737_228ce01716_StreamMetadataCallback(Audioplayer_1592269737_228ce01716 audioplayer, AudioItem audioitem)
	{
		owner = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onLoaded(StreamMetadata mediaresult)
	{
		owner.showTrackInfo(item, mediaresult);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 keep the HTML in owner.lastBadHtml; other codes are ignored.
		switch (i) {
		case -3:
		case -1:
			owner.lastBadHtml = s;
			return;
		default:

			return;
		}
	}

	final Audioplayer_1592269737_228ce01716 owner;
	final AudioItem item;
}
