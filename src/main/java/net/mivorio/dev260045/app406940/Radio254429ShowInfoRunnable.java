/*
 * Mirrors the null-result path of Radio254429InfoCallback without any lookup result: it closes
 * dialog 3, drops the task and pendingItem, and resets the scroll before dialog 2 opens.
 */
package net.mivorio.dev260045.app406940;

final class Radio254429ShowInfoRunnable implements Runnable {

	final AudioItem item;
	final Radio254429 radio;

	Radio254429ShowInfoRunnable(final Radio254429 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
        // The same info dialog as for a track, but only the item title and description are filled.
        this.radio.removeDialog(3);
		this.radio.trackInfoTask = null;
		this.radio.pendingItem = null;
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
        // The flag is set before showDialog(2), in the same order the callback uses.
        this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
