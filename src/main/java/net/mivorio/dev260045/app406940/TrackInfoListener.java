/*
 * Receives looked-up track info, copies it together with the item's title and description into the
 * owning Radio247996's fields, then removes dialog 3 and shows dialog 2.
 */
package net.mivorio.dev260045.app406940;

final class TrackInfoListener implements InfoCallback {

	final Radio247996 outer;
	final AudioItem item;
	
	TrackInfoListener(Radio247996 _outer, AudioItem itemToShow) {
		this.outer = _outer;
		this.item = itemToShow;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);

		// Clearing these marks the lookup as finished.
		outer.trackInfoTaskRef = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		// A null result blanks artist, album and year instead of keeping the previous track's
		// values.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;

		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
