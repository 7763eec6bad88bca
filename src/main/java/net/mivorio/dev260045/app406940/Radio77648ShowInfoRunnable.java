/*
 * Opens dialog 2 for a Radio77648 item without a lookup result, mirroring the null-result branch
 * of Radio77648InfoCallback: dialog 3 closes, infoTask and pendingInfoItem are cleared, and
 * scrolling restarts at 0.
 */
package net.mivorio.dev260045.app406940;

final class Radio77648ShowInfoRunnable implements Runnable {
	Radio77648ShowInfoRunnable(final Radio77648 radio, final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}
	
	final AudioItem item;
	final Radio77648 radio;

	/**
	 * Fallback used when no track details are available. Only the item's own title and description
	 * are shown, and every other field is cleared.
	 */
	@Override
	public void run() {
		this.radio.removeDialog(3);
		this.radio.infoTask = null;
		this.radio.pendingInfoItem = null;
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
		// Set before showDialog(2), in the same order the callback uses.
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
