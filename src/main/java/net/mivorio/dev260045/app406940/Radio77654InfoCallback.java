/*
 * Turns a finished tag lookup for one audio item into the track info dialog on radio. It clears
 * the pending lookup references infoTask and gettingTrackInfo, copies title and description from
 * the captured item and artist, album and year from the result, resets the scroll to the top and
 * sets showingTrackInfo, so every field dialog 2 reads already belongs to this item.
 */
package net.mivorio.dev260045.app406940;

final class Radio77654InfoCallback implements InfoCallback {
    final Radio77654 radio;

    /**
     * The item the lookup was made for; title and description are taken from it, never from the
     * TrackInfo.
     */
    final AudioItem audioItem;

    Radio77654InfoCallback(Radio77654 radio, AudioItem audioItem)
    {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    /**
     * Closes dialog 3 and ends the lookup before filling the fields and showing dialog 2.
     */
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.gettingTrackInfo = null;
        radio.trackInfoTitle = audioItem.title;
        // A null info blanks artist, album and year rather than leaving earlier values.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Shoutcast text is always cleared, and the description always comes from the item.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
