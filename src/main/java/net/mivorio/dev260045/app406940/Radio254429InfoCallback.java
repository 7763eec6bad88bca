/*
 * Finishes a track-info lookup for Radio254429. Dialog 3 goes away, trackInfoTask and pendingItem
 * are cleared, the activity's trackInfo fields are filled from the AudioItem and the TrackInfo,
 * and dialog 2 opens on those values.
 */
package net.mivorio.dev260045.app406940;

// Invoked when new TrackInfo is available
final class Radio254429InfoCallback implements InfoCallback {

	final AudioItem item;
	final Radio254429 radio;

	Radio254429InfoCallback(final Radio254429 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before the info fields are filled.
        this.radio.removeDialog(3);
		this.radio.trackInfoTask = null;
		// Clearing pendingItem as well as the task leaves nothing of this request on the activity.
		this.radio.pendingItem = null;
		this.radio.trackInfoTitle = this.item.title;
		// A null trackInfo leaves empty strings rather than nulls.
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;	// artist
			this.radio.trackInfoAlbum = trackInfo.album;	// album
			this.radio.trackInfoYear = trackInfo.year; // year
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		// The stream status is always cleared, while the description comes from the item and not
		// from trackInfo.
		this.radio.trackInfoShoutcast = "";	// stream status
		this.radio.trackInfoDescription = this.item.description;	// description
		// The scroll offset returns to 0 so a previous item's position is not reused.
		this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
		// Shown last, so dialog 2 reads the fields set above.
		this.radio.showDialog(2);
	}
}
