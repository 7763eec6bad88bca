/*
 * Runs on Radio247997 to end a pending lookup without a result. Dialog 3 is removed, and
 * trackInfoTask and pendingItem are cleared. The fields are filled from the item and blanks, the
 * scroll is reset, and showingTrackInfo is set before dialog 2 is shown.
 */
package net.mivorio.dev260045.app406940;

/**
 * Shows the same fields as TrackInfoResultCallback with null info: just the item's title and
 * description, with the other fields blank.
 */
final class ShowFallbackInfoRunnable implements Runnable {
	final Radio247997 activity;
	final AudioItem item;

	ShowFallbackInfoRunnable(Radio247997 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
