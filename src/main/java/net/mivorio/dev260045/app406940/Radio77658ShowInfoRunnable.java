/*
 * Shows dialog 2 on Radio77658 without lookup data. After dialog 3 is removed and trackInfoTask
 * and trackInfoItem are cleared, artist, album, year and shoutcast become empty strings, so an
 * earlier track's values cannot show.
 */
package net.mivorio.dev260045.app406940;

/**
 * Shows only the item's title and description.
 */
final class Radio77658ShowInfoRunnable implements Runnable {

	Radio77658ShowInfoRunnable(Radio77658 radio, AudioItem audioItem) {
		this.radio = radio;
		item = audioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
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

	final AudioItem item;

	final Radio77658 radio;
}
