/*
 * A callback that, when the track-info lookup finishes, removes dialog 3 and clears the radio's
 * pending task and item. It then fills the radio's track-info fields from the audio item's title
 * and description, resets the scroll position and shows dialog 2.
 */
package net.mivorio.dev260045.app406940;

final class ShowTrackInfoCallback implements InfoCallback {
	private final AudioItem item;
	private final Radio77672 radio;

	ShowTrackInfoCallback(Radio77672 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);

		radio.pendingTask = null;
		radio.pendingTrackItem = null;
		// With a result, the artist, album and year come from it; with null they become empty
		// strings. The Shoutcast field is always empty.
		if (trackInfo != null) {
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.trackInfoScrollY = 0;
			radio.showingTrackInfo = true;
			radio.showDialog(2);
		} else {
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


}
