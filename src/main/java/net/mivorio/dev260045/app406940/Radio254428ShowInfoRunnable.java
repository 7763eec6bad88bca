/*
 * Opens dialog 2 for a Radio254428 item without any fetched details, using the same steps as the
 * callback's null-result path: close dialog 3, drop the task and gettingTrackInfo, copy title and
 * description, blank the rest and reset the scroll.
 */
package net.mivorio.dev260045.app406940;

/**
 * Shows the item with empty track fields.
 */
final class Radio254428ShowInfoRunnable implements Runnable {
    final Radio254428 radio;
    final AudioItem item;

    Radio254428ShowInfoRunnable(Radio254428 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.gettingTrackInfo = null;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
