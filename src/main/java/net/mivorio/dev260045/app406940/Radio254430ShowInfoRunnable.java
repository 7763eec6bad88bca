/*
 * Opens dialog 2 for a Radio254430 item with no lookup result. It clears currentTask and
 * pendingInfoItem, takes title and description from the item and blanks artist, album, year and
 * shoutcast.
 */
package net.mivorio.dev260045.app406940;

/**
 * Same as the null-info path of Radio254430InfoCallback.
 */
final class Radio254430ShowInfoRunnable implements Runnable {
	final Radio254430 radio;
	final AudioItem item;
	
	Radio254430ShowInfoRunnable(Radio254430 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.currentTask = null;
		radio.pendingInfoItem = null;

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
