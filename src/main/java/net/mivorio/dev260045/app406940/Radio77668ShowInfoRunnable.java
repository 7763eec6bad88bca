/*
 * Runs on Radio77668 when the item's own data is to be shown without a lookup result. It removes
 * dialog 3, clears metadataTask and pendingAudioItem, fills the fields and resets the scroll to 0,
 * reaching the state Radio77668InfoCallback gives a null TrackInfo. Only then is dialog 2 shown.
 */
package net.mivorio.dev260045.app406940;

/**
 * Shows the track info dialog with only the item's title and description; every other info field
 * is cleared.
 */
final class Radio77668ShowInfoRunnable implements Runnable {
    final Radio77668 owner;
    final AudioItem item;

    Radio77668ShowInfoRunnable(Radio77668 radio77668, AudioItem audioItem) {
        this.owner = radio77668;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.metadataTask = null;
        this.owner.pendingAudioItem = null;

		this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;

        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        // The flag is set before the dialog is shown.
        this.owner.showDialog(2);
    }
}
