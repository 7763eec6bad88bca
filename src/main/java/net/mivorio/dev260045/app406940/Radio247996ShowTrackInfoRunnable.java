/*
 * Shows Radio247996's track-info dialog with only the item's title and description. It clears
 * trackInfoTaskRef and pendingItem and blanks the other fields.
 */
package net.mivorio.dev260045.app406940;

/**
 * UI Runnable to show track info dialog
 */
final class Radio247996ShowTrackInfoRunnable implements Runnable {
	
	final Radio247996 outer;
	final AudioItem item;
	
	Radio247996ShowTrackInfoRunnable(Radio247996 _outer, AudioItem itemToShow) {
		this.outer = _outer;
		this.item = itemToShow;
	}
	
	@Override
	public final void run() {
				
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);

		outer.trackInfoTaskRef = null;
		outer.pendingItem = null;

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// Reset to 0 for the new item before dialog 2 is shown.
		outer.trackInfoScrollY = 0;

		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
	
}
