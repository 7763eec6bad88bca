package net.mivorio.dev260045.app406940;

/**
 * Fills the track fields from loaded info and replaces dialog 3 with dialog 2.
 */
final class TrackInfoLoadedCallback implements InfoCallback {
	final Radio77646 owner;
	final AudioItem item;

	TrackInfoLoadedCallback(Radio77646 activity, AudioItem track) {
		owner = activity;
		item = track;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		Radio77646.clearTrackInfoDialog(owner);
		owner.trackTitle = item.title;
		// With no info, artist, album and genre are blanked so values from an earlier track are
		// not shown.
		if (info == null) {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackGenre = "";
		} else {
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackGenre = info.genre;
		}
		owner.trackComment = "";
		owner.trackUrl = item.url;
		Radio77646.refreshTrackInfoViews(owner);
		// Set before the dialog is prepared and shown.
		owner.trackInfoReady = true;
		Radio77646.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
	}
}
