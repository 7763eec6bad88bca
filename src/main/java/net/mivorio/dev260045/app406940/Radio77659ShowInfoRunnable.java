/*
 * Runs on Radio77659 when the item's own data is to be shown without a lookup result. It removes
 * the waiting dialog, clears infoTask and trackInfoItem, fills the track info fields and sets
 * showingTrackInfo before showDialog(2). This is the same end state Radio77659InfoCallback reaches
 * for a null TrackInfo.
 */
package net.mivorio.dev260045.app406940;

/**
 * Fallback that shows only the item's own title and description, with every other field blank.
 */
final class Radio77659ShowInfoRunnable implements Runnable {

    Radio77659ShowInfoRunnable(final Radio77659 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // dialog 3: waiting for track information
        radio.removeDialog(3);

        radio.infoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // dialog 2: track information
        radio.showDialog(2);
    }

    final Radio77659 radio;
    final AudioItem item;
}
