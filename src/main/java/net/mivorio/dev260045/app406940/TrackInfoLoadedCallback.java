/*
 * Callback that shows the track-info dialog once a lookup finishes. It takes the title and
 * description from the item and the artist, album and year from the returned TrackInfo.
 */
package net.mivorio.dev260045.app406940;

final class TrackInfoLoadedCallback implements InfoCallback {

    final Radio187500 radio;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio187500 radio, AudioItem item) {
        this.radio = radio; this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        // Dismiss the progress dialog before showing the result
        radio.removeDialog(3); // TRACK_INFO_PROGRESS_DIALOG

        Radio187500.access$5300(radio);
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings,
        // so a failed lookup looks like one with no details.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio187500.access$5000(radio);
        radio.showingTrackInfo = true;
        // Unlike ShowTrackInfoRunnable, this calls access$5500 after the fields are filled rather
        // than before.
        Radio187500.access$5500(radio);
        radio.showDialog(2); // TRACK_INFO_DIALOG
    }

}
