/*
 * Opens dialog 2 for an item with no lookup result. After clearing dialog 3 and the pending
 * lookup, it shows the item's title and description, leaves artist, album, year and shoutcast
 * blank and scrolls to the top.
 */
package net.mivorio.dev260045.app406940;

final class Radio187501ShowInfoRunnable implements Runnable {
	final AudioItem item;
	final Radio187501 outer;
	
	Radio187501ShowInfoRunnable(Radio187501 radioMain, AudioItem audioItem) {
		outer = radioMain;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.infoTask = null;
		outer.trackInfoItem = null;
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
