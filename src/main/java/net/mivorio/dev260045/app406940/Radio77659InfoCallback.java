/*
 * Handles a finished tag lookup on Radio77659. The waiting dialog goes first, then infoTask and
 * trackInfoItem are cleared. Title and description are copied from the stored item, and artist,
 * album and year from the TrackInfo, or set to empty strings when it is null.
 */
package net.mivorio.dev260045.app406940;

/**
 * Fills the track info dialog for one item once the lookup finishes.
 */
final class Radio77659InfoCallback implements InfoCallback {

    Radio77659InfoCallback(final Radio77659 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // dialog 3: waiting for track information
        radio.removeDialog(3);

        radio.infoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Shoutcast text is emptied on this path whatever the result.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The scroll is reset so the dialog opens at the top of the new text.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;

        // dialog 2: track information
        radio.showDialog(2);
    }

    final Radio77659 radio;
    final AudioItem item;
}
