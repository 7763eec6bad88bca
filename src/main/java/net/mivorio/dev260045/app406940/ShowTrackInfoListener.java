package net.mivorio.dev260045.app406940;

final class ShowTrackInfoListener implements StreamStatusTask.Callbacks
{
	final Radio212916 radio;
	final AudioItem item;

	ShowTrackInfoListener(Radio212916 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String html, int status)
	{
		// Only statuses -3 and -1 keep the failed URL on radio.lastHtml; other statuses ignore it.
		switch (status)
		{
			case -3:
			case -1:
				radio.lastHtml = html;
				break;
			default:
		}
	}

	@Override
	public final void handleStreamInfo(StreamInfo info)
	{
		radio.showTrackInfo(item, info);
	}
}
