/*
 * Handles HtmlTask results for one audio item: stream info is passed on to owner.showTrackInfo,
 * content from errors -3 and -1 is kept in owner.lastBadHtml, and other error codes are ignored.
 */
package net.mivorio.dev260045.app406940;

import net.mivorio.dev260045.app406940.HtmlTask.ResultListener;

final class StreamInfoResultListener implements ResultListener
{
	final Radio77592 owner;
	
	final AudioItem item;

	StreamInfoResultListener(Radio77592 radio77592, AudioItem item)
	{
		owner = radio77592; 
		this.item = item;
	}

	@Override
	public final void onError(String content, int errorCode)
	{
		switch (errorCode)
		{
		case -3:
		case -1:
			owner.lastBadHtml = content;
			break;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		owner.showTrackInfo(item, streamInfo);
	}
}
