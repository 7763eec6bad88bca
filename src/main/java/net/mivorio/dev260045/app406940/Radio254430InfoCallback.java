/*
 * Completes a Radio254430 track-info lookup. Dialog 3 is removed, currentTask and pendingInfoItem
 * are dropped, and the activity's trackInfo fields are refilled from the AudioItem and, when
 * present, the TrackInfo before dialog 2 opens.
 */
package net.mivorio.dev260045.app406940;

final class Radio254430InfoCallback implements InfoCallback {
	final Radio254430 radio;
	final AudioItem item;
	
	Radio254430InfoCallback(Radio254430 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.currentTask = null;
		radio.pendingInfoItem = null;

		radio.trackInfoTitle = item.title;
		// Without track info, artist, album and year are cleared; title and description always
		// come from the item.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		// Shoutcast text is blanked on every call, whether or not trackInfo was supplied.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.trackInfoScrollY = 0;
		
		// All fields are set before showDialog(2) so the dialog can read them.
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
