/*
 * Runs on radio when no lookup result is to be used. It removes dialog 3, drops the pending lookup
 * references infoTask and gettingTrackInfo, fills the track info fields, resets the scroll to 0
 * and sets showingTrackInfo before showDialog(2). This is the same screen Radio77654InfoCallback
 * gives for a null result.
 */
package net.mivorio.dev260045.app406940;

/**
 * Fallback that shows dialog 2 with only the item's own title and description.
 */
final class Radio77654ShowInfoRunnable implements Runnable {
    final Radio77654 radio;

    final AudioItem audioItem;

    Radio77654ShowInfoRunnable(Radio77654 radio, AudioItem audioItem)
    {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.gettingTrackInfo = null;
        radio.trackInfoTitle = audioItem.title;
        // Artist, album, year and shoutcast are blanked so values from a previous track are not
        // shown.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
