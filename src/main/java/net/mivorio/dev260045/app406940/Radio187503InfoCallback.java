/*
 * Completes a Radio187503 track-info lookup for one item. It closes dialog 3, cancels the lookup,
 * fills the activity's track fields from the item and the result, and shows dialog 2.
 */
package net.mivorio.dev260045.app406940;

final class Radio187503InfoCallback implements InfoCallback {
	final Radio187503 radio;
	final AudioItem item;

	Radio187503InfoCallback(Radio187503 radio187503, AudioItem audioitem) {
		radio = radio187503;
		item = audioitem;
	}

	@Override
	public final void onInfo(TrackInfo trackInfo) {
		// If the lookup gives no result, artist, album and year are blanked. Title and description
		// always come from the item.
		radio.removeDialog(3);
		Radio187503.cancelInfoLookup(radio);
		radio.trackTitle = item.title;
		if(trackInfo != null) {
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackYear = trackInfo.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		// resetTrackInfo runs after the fields are filled here, while Radio187503ShowInfoRunnable calls it
		// before filling them.
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		Radio187503.prepareInfoView(radio);
		// Set before showDialog(2), which creates and prepares the dialog right away, so the flag
		// is already true at that point.
		radio.showingTrackInfo = true;
		Radio187503.resetTrackInfo(radio);
		radio.showDialog(2);
	}
}
