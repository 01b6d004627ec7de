package com.ixlerel.dev552575.app750368;

final class Audioplayer_1592269765_6ac153b09f_StreamMetadataCallback implements HtmlInfoTask.LoadCallback
{

	final Audioplayer_1592269765_6ac153b09f this$0;
	final AudioItem val$item;

	Audioplayer_1592269765_6ac153b09f_StreamMetadataCallback(Audioplayer_1592269765_6ac153b09f activity,
			AudioItem item)
	{
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void onLoaded(StreamMetadata info)
	{
		this$0.showTrackInfo(val$item, info);
	}

	@Override
	public final void onError(String error, int code)
	{
		// Only codes -3 and -1 keep the error text in lastBadHtml; any other code is ignored.
		if (code == -3 || code == -1)
		{
			this$0.lastBadHtml = error;
		}
	}
}
