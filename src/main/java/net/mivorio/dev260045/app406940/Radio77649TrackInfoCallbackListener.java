/*
 * Completes a Radio77649 track-info lookup. It clears currentTask and pendingItem so the owner
 * keeps no link to it, and takes title and description from the AudioItem rather than the
 * TrackInfo.
 */
package net.mivorio.dev260045.app406940;

/**
 * Fills the owner's track-info fields from a TrackInfo, using empty strings when the result is
 * null. Dialog 3 is removed before dialog 2 is shown.
 */
final class Radio77649TrackInfoCallbackListener implements InfoCallback {
	/**
	 * Activity whose trackInfo fields and dialogs this callback drives.
	 */
	final Radio77649 owner;
	final AudioItem item;

	Radio77649TrackInfoCallbackListener(Radio77649 radio77649, AudioItem audioItem) {
		owner = radio77649;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		owner.removeDialog(3);
		owner.currentTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Shoutcast text is blanked on every call, even when result has data.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The fields are assigned before showDialog so that onPrepareDialog sees the new values.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
