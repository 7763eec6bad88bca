package net.mivorio.dev260045.app406940;

final class Radio254429$17 implements Runnable {

	final AudioItem item;
	final Radio254429 radio;

	Radio254429$17(final Radio254429 this$0, final AudioItem val$item87) {
		this.radio = this$0;
		this.item = val$item87;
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
        this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
