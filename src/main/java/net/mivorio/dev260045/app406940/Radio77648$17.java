package net.mivorio.dev260045.app406940;

final class Radio77648$17 implements Runnable {
	Radio77648$17(final Radio77648 param1, final AudioItem param2) {
		super();
		this.radio = param1;
		this.item = param2;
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
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
