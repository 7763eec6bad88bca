/*
 * Runnable that closes the owner's dialog 3, clears its task and pending item, loads its
 * track-info fields from the item, then shows dialog 2.
 */
package net.mivorio.dev260045.app406940;

final class TrackInfoRunnable implements Runnable {
	final Radio77649 owner;
	final AudioItem item;

	TrackInfoRunnable(Radio77649 radio77649, AudioItem audioItem) {
		owner = radio77649;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.currentTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		// Only the title and description come from the item; the other fields are set to empty
		// strings and the scroll position to 0.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
