package net.mivorio.dev260045.app406940;

/**
 * Shows the item with empty track fields.
 */
final class Radio254428$17 implements Runnable {
    final Radio254428 radio;
    final AudioItem item;

    Radio254428$17(Radio254428 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.radio.removeDialog(3);
        Radio254428.resetPlaybackState(this.radio);
        // refreshState runs before trackInfoShown is set, so it sees the earlier value.
        Radio254428.refreshState(this.radio);
        this.radio.infoStation = this.item.title;
        this.radio.infoArtist = "";
        this.radio.infoTrack = "";
        this.radio.infoAlbum = "";
        this.radio.infoComment = "";
        this.radio.infoDescription = this.item.description;
        Radio254428.updateDisplay(this.radio);
        this.radio.trackInfoShown = true;
        this.radio.showDialog(2);
    }
}
