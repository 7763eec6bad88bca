/*
 * Opens dialog 2 for an AudioItem without waiting for track details. It drops the pending task and
 * item on Radio254427, fills title and description from the item, blanks the other fields and
 * resets scrolling.
 */
package net.mivorio.dev260045.app406940;

final class Radio254427ShowInfoRunnable implements Runnable {
    final Radio254427     radio;
    final AudioItem         item;

    Radio254427ShowInfoRunnable(Radio254427 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same result as a callback with no track info.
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
}
