/*
 * Completes a track-info request for Radio254427. It clears the activity's pending task and item,
 * copies title and description from the AudioItem and artist, album and year from the TrackInfo,
 * then opens dialog 2.
 */
package net.mivorio.dev260045.app406940;

final class Radio254427InfoCallback implements InfoCallback {
    final Radio254427     radio;
    final AudioItem         item;

    Radio254427InfoCallback(Radio254427 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. A null trackInfo leaves artist, album and
        // year blank instead of stale.
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        if (trackInfo!=null) {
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
        // A scroll offset of 0 makes the new content start from the top rather than where the
        // previous item was left.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
