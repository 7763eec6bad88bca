/*
 * Completes a Radio77644 track-info lookup. It clears trackInfoTask and trackInfoItem, fills the
 * activity's trackInfo fields from the AudioItem and TrackInfo, and opens dialog 2 once they are
 * all set.
 */
package net.mivorio.dev260045.app406940;

final class Radio77644InfoCallback implements InfoCallback {

    Radio77644InfoCallback(Radio77644 radio77644, AudioItem audioItem) {
        super();
        radio = radio77644;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        // Dropping both references detaches the finished lookup from the activity.
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        // A null trackInfo still opens dialog 2, with artist, album and year left blank.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Shoutcast text and scroll offset are reset on every call, whatever trackInfo holds.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio77644 radio;
    final AudioItem item;
}
