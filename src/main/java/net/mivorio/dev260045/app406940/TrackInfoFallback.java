package net.mivorio.dev260045.app406940;

final class TrackInfoFallback implements Runnable
{
	final Radio212916 radio;
	final AudioItem item;

	TrackInfoFallback(Radio212916 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Unlike TrackInfoReceiver, this shows no tags. Only the
		// title and description come from the item.
		radio.removeDialog(3);
		radio.currentTask = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
