/*
 * Completes a Radio77648 track-info lookup. After closing dialog 3 it clears infoTask and
 * pendingInfoItem, copies title and description from the AudioItem and artist, album and year from
 * the TrackInfo, then opens dialog 2.
 */
package net.mivorio.dev260045.app406940;

final class Radio77648InfoCallback implements InfoCallback {
	Radio77648InfoCallback(final Radio77648 radio, final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}
	
	final AudioItem item;
	final Radio77648 radio;

	@Override
	public void onTrackInfo(final TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		this.radio.infoTask = null;
		this.radio.pendingInfoItem = null;
		this.radio.trackInfoTitle = this.item.title;
		// A missing result leaves artist, album and year as empty strings, never null.
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		}
		else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		// Shoutcast text and scroll offset are reset on every call, whatever trackInfo holds.
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
		// showingTrackInfo is set before showDialog(2) is called.
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
