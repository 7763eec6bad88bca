/*
 * Shows dialog 2 for one item with only its title and description, after it closes dialog 3 and
 * cancels any pending lookup; artist, album, year and shoutcast are blanked.
 */
package net.mivorio.dev260045.app406940;

final class Radio187503ShowInfoRunnable implements Runnable {
	final Radio187503 radio;
	final AudioItem item;

	Radio187503ShowInfoRunnable(Radio187503 radio187503, AudioItem audioitem) {
		radio = radio187503;
		item = audioitem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio187503.cancelInfoLookup(radio);
		Radio187503.resetTrackInfo(radio);
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		Radio187503.prepareInfoView(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
