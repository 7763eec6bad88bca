/*
 * Shows the item without lookup data: it closes dialog 3, drops the task and item references,
 * fills title and description, resets trackInfoScrollY and then shows dialog 2.
 */
package net.mivorio.dev260045.app406940;

/**
 * Shows the track info dialog with only the item's title and description. Every other field is
 * blanked so earlier values do not show.
 */
final class Radio212918ShowInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        // Set before showDialog(2), which creates and prepares the dialog right away, so it is
        // already true.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio212918ShowInfoRunnable(Radio212918 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    final Radio212918 radio;
    final AudioItem item;
}
