/*
 * Completes a tag lookup on Radio77658 for the item given at construction. It clears trackInfoTask
 * and trackInfoItem, sets the track info fields from the item and the TrackInfo, resets the scroll
 * to 0 and sets showingTrackInfo, so when dialog 2 is shown those fields already hold this item's
 * values.
 */
package net.mivorio.dev260045.app406940;

final class Radio77658InfoCallback implements InfoCallback {

	Radio77658InfoCallback(Radio77658 radio, AudioItem audioItem) {
		this.radio = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Removes dialog 3, fills the track fields, then shows dialog 2.
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
		radio.trackInfoTitle = item.title;
		// A null info gives empty strings rather than nulls. Title and description always come
		// from the item.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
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

	final AudioItem item;

	final Radio77658 radio;
}
