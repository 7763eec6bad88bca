package net.mivorio.dev260045.app406940;

/**
 * Fills the track-info fields for one item and then shows dialog 2.
 */
final class Radio254428$16 implements InfoCallback {
    final Radio254428 radio;
    final AudioItem item;

    Radio254428$16(Radio254428 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override // net.mivorio.dev260045.app406940.InfoCallback
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio254428.resetPlaybackState(this.radio);
        this.radio.infoStation = this.item.title;
        // A null result gives empty strings, not null, for artist, track and album. Station and
        // description always come from the item.
        if (trackInfo != null) {
            this.radio.infoArtist = trackInfo.artist;
            this.radio.infoTrack = trackInfo.title;
            this.radio.infoAlbum = trackInfo.album;
        } else {
            this.radio.infoArtist = "";
            this.radio.infoTrack = "";
            this.radio.infoAlbum = "";
        }
        this.radio.infoComment = "";
        this.radio.infoDescription = this.item.description;
        Radio254428.updateDisplay(this.radio);
        // Set before refreshState so that call sees the info as shown.
        this.radio.trackInfoShown = true;
        Radio254428.refreshState(this.radio);
        this.radio.showDialog(2);
    }
}
