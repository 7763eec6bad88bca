package net.mivorio.dev260045.app406940;

/**
 * Shows the info dialog with only title and description. Here refreshTrackInfoState runs before
 * showingTrackInfo is set.
 */
final class ShowTrackInfoRunnable implements Runnable {
	private final AudioItem item;
	private final Radio77672 radio;

	ShowTrackInfoRunnable(Radio77672 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.dismissTrackInfo();
		radio.refreshTrackInfoState();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.createTrackInfoDialog();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}


}
