package net.mivorio.dev260045.app406940;

final class TrackInfoReceiver implements InfoCallback
{
	final Radio212916 radio;
	final AudioItem item;

	TrackInfoReceiver(Radio212916 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Removes dialog 3 and fills the track fields, with artist, album and year blank when info is
	 * null. Then dialog 2 opens.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		radio.removeDialog(3);
		radio.currentTask = null;
		radio.pendingTrackItem = null;

		radio.trackInfoTitle = item.title;
		if (info != null)
		{
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
