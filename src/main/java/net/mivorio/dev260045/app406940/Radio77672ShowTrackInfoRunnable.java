/*
 * Ends a pending lookup on Radio77672 by removing dialog 3 and clearing pendingTask and
 * pendingTrackItem. It then fills the track info fields from the item alone, with artist, album,
 * year and shoutcast emptied, resets the scroll and shows dialog 2.
 */
package net.mivorio.dev260045.app406940;

/**
 * Shows the info dialog with only title and description.
 */
final class Radio77672ShowTrackInfoRunnable implements Runnable {
	private final AudioItem item;
	private final Radio77672 radio;

	Radio77672ShowTrackInfoRunnable(Radio77672 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.pendingTask = null;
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
