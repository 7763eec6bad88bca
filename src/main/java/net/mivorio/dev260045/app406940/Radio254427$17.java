package net.mivorio.dev260045.app406940;

final class Radio254427$17 implements Runnable {
    final Radio254427     radio;
    final AudioItem         item;

    Radio254427$17(Radio254427 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same result as a callback with no track info, except the notification is updated before
        // the info fields are set.
        radio.removeDialog(3);
        radio.clearExit();
        radio.updateNotification();
        radio.infoTitle = item.title;
        radio.infoArtist = "";
        radio.infoAlbum = "";
        radio.infoGenre = "";
        radio.infoComment = "";
        radio.infoDescription = item.description;
        radio.onPlayingInfoReceived();
        radio.infoReady = true;
        radio.showDialog(2);
    }
}
