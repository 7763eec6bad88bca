/*
 * Shows dialog 2 for a Radio77644 item without a fetched result, in the same order as the info
 * callback: close dialog 3, clear trackInfoTask and trackInfoItem, fill the fields, reset the
 * scroll, set showingTrackInfo, then call showDialog(2).
 */
package net.mivorio.dev260045.app406940;

final class Radio77644ShowInfoRunnable implements Runnable {

    Radio77644ShowInfoRunnable(Radio77644 radio77644, AudioItem audioItem) {
        super();
        radio = radio77644;
        item = audioItem;
    }

    /**
     * Shows dialog 2 with only the item's title and description; the artist, album, year and
     * shoutcast fields are blanked.
     */
    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio77644 radio;
    final AudioItem item;
}
