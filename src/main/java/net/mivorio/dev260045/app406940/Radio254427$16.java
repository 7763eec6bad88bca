package net.mivorio.dev260045.app406940;

final class Radio254427$16 implements InfoCallback {
    final Radio254427     radio;
    final AudioItem         item;

    Radio254427$16(Radio254427 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. A null trackInfo leaves artist, album and
        // genre blank instead of stale.
        radio.removeDialog(3);
        radio.clearExit();
        radio.infoTitle = item.title;
        if (trackInfo!=null) {
            radio.infoArtist = trackInfo.artist;
            radio.infoAlbum = trackInfo.album;
            radio.infoGenre = trackInfo.genre;
        } else {
            radio.infoArtist = "";
            radio.infoAlbum = "";
            radio.infoGenre = "";
        }
        radio.infoComment = "";
        radio.infoDescription = item.description;
        radio.onPlayingInfoReceived();
        radio.infoReady = true;
        radio.updateNotification();
        radio.showDialog(2);
    }
}
