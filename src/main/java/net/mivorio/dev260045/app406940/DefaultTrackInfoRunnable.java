/*
 * Runnable that closes dialog 3 and opens dialog 2 with minimal info for one AudioItem: its title,
 * its URL as the description, other fields blank and scroll reset.
 */
package net.mivorio.dev260045.app406940;

final class DefaultTrackInfoRunnable implements Runnable {
	final Radio77646 owner;
	final AudioItem item;

	DefaultTrackInfoRunnable(Radio77646 activity, AudioItem track) {
		owner = activity;
		item = track;
	}

	@Override
	public final void run() {
		// Clearing the pending task and item before filling fields means the info shown here
		// replaces any in-progress lookup.
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.url;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
