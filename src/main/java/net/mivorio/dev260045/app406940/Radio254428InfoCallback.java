/*
 * Runs when a Radio254428 track-info lookup finishes. It first closes dialog 3, then drops the
 * task and the gettingTrackInfo reference, writes every trackInfo field and opens dialog 2 last.
 */
package net.mivorio.dev260045.app406940;

/**
 * Fills the track-info fields for one item and then shows dialog 2.
 */
final class Radio254428InfoCallback implements InfoCallback {
    final Radio254428 radio;
    final AudioItem item;

    Radio254428InfoCallback(Radio254428 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override // net.mivorio.dev260045.app406940.InfoCallback
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        // Both references are cleared before the fields change, so the activity holds no link to
        // the finished lookup once dialog 2 opens.
        this.radio.trackInfoTask = null;
        this.radio.gettingTrackInfo = null;
        this.radio.trackInfoTitle = this.item.title;
        // A null result gives empty strings, not null, for artist, year and album. Title and
        // description always come from the item.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoYear = trackInfo.year;
            this.radio.trackInfoAlbum = trackInfo.album;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoYear = "";
            this.radio.trackInfoAlbum = "";
        }
        // Shoutcast text is cleared on every call, even when trackInfo has data.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
