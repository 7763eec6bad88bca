/*
 * Completes a Radio212918 track-info lookup for one item. It clears the activity's task and item
 * references, copies the item and the result into the trackInfo fields, and shows dialog 2.
 */
package net.mivorio.dev260045.app406940;

final class Radio212918InfoCallback
    implements InfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        // Both references to the finished lookup and its item are dropped before the fields are
        // filled.
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values from an earlier item are not
        // shown.
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // This is always blank here; title and description come from the item.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Reset to 0 for the new item; Radio212918ShowInfoRunnable does the same.
        radio.trackInfoScrollY = 0;
        // Set before showDialog(2), which creates and prepares the dialog right away.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio212918InfoCallback(Radio212918 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    final Radio212918 radio;
    final AudioItem item;
}
