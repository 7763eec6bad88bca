/*
 * Applies the outcome of one item's track-info lookup to Radio247997. It ends the lookup by
 * nulling the activity's task and pending item, copies the result into the activity's track-info
 * fields and opens dialog 2.
 */
package net.mivorio.dev260045.app406940;

final class TrackInfoResultCallback implements InfoCallback {
	final Radio247997 activity;
	final AudioItem item;

	TrackInfoResultCallback(Radio247997 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo fromWhosampled) {
		// Removes dialog 3 and clears the old fields before filling new ones, so no values from a
		// previous track remain.
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingItem = null;
		// Title and description always come from the item, so they are shown even when the lookup
		// returned null.
		activity.trackInfoTitle = item.title;
		// With no info, artist, album and year are blanked instead of left at earlier values. The
		// shoutcast field is always empty on this path.
		if (fromWhosampled != null) {
			activity.trackInfoArtist = fromWhosampled.artist;
			activity.trackInfoAlbum = fromWhosampled.album;
			activity.trackInfoYear = fromWhosampled.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
