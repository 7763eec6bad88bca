/*
 * Runnable that closes the track-info progress dialog and opens the track-info dialog for an item.
 * It takes the title and description from the item and clears the artist, album, year and
 * shoutcast text.
 */
package net.mivorio.dev260045.app406940;

final class ShowTrackInfoRunnable implements Runnable {

    final Radio187500 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio187500 radio, AudioItem item) {
        this.radio = radio; this.item = item;
    }

    @Override
    public final void run() {

        // Dismiss the progress dialog before showing the result
        radio.removeDialog(3); // TRACK_INFO_PROGRESS_DIALOG

        // access$5300 and access$5500 run before the fields are filled, and access$5000 runs after
        // them, just before the dialog is shown.
        Radio187500.access$5300(radio);
        Radio187500.access$5500(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio187500.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2); // TRACK_INFO_DIALOG
    }

}
