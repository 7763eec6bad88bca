package net.mivorio.dev260045.app406940;

/**
 * Shows dialog 2 with only the item's title and URL. All other fields are blank.
 */
final class DefaultTrackInfoRunnable implements Runnable {
	final Radio77646 owner;
	final AudioItem item;

	DefaultTrackInfoRunnable(Radio77646 activity, AudioItem track) {
		owner = activity;
		item = track;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed first so it is not left open behind dialog 2.
		owner.removeDialog(3);
		Radio77646.clearTrackInfoDialog(owner);
		Radio77646.prepareTrackInfoDialog(owner);
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
		owner.trackComment = "";
		owner.trackUrl = item.url;
		Radio77646.refreshTrackInfoViews(owner);
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}
}
