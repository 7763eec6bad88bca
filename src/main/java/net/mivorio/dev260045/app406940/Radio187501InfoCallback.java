/*
 * Handles a track lookup result by clearing dialog 3 and the pending lookup, then taking title and
 * description from the item and artist, album and year from the result before opening dialog 2 at
 * the top.
 */
package net.mivorio.dev260045.app406940;

final class Radio187501InfoCallback implements InfoCallback {
	final AudioItem item;
	final Radio187501 outer;
	
	Radio187501InfoCallback(Radio187501 radioMain, AudioItem audioItem) {
		outer = radioMain;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo result) {
		outer.removeDialog(3);
		outer.infoTask = null;
		outer.trackInfoItem = null;
		outer.trackTitle = item.title;
		if (result != null) {
			outer.trackArtist = result.artist;
			outer.trackAlbum = result.album;
			outer.trackYear = result.year;
		}
		else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
