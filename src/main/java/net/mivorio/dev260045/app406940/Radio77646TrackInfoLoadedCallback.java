package net.mivorio.dev260045.app406940;

/**
 * Fills the track fields from loaded info and replaces dialog 3 with dialog 2.
 */
final class Radio77646TrackInfoLoadedCallback implements InfoCallback {
	final Radio77646 owner;
	final AudioItem item;

	Radio77646TrackInfoLoadedCallback(Radio77646 activity, AudioItem track) {
		owner = activity;
		item = track;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		// With no info, artist, album and year are blanked so values from an earlier track are
		// not shown.
		if (info == null) {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		} else {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		// Set before the dialog is prepared and shown.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
