/*
 * Fills Radio212917's trackInfo fields from the item and the lookup result, then refreshes the
 * views, prepares the dialog and shows dialog 2 in place of dialog 3.
 */
package net.mivorio.dev260045.app406940;

/**
 * Shows the track-info dialog with details for one item once its info arrives.
 */
final class Radio212917InfoCallback implements InfoCallback {

    final Radio212917 outer;
    final AudioItem item;

    Radio212917InfoCallback(final Radio212917 context, final AudioItem item) {
        this.outer = context;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        outer.removeDialog(3);

        // Reset first so fields this method does not set are not left over from the previous
        // track.
        Radio212917.resetTrackInfo(outer);
        outer.trackInfoTitle = item.title;

        // A null result blanks artist, album and year instead of leaving them null.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Shoutcast is always blank on this path, whatever the lookup returned.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        // Views are refreshed only after every field is set; Radio212917ShowInfoRunnable prepares
        // the dialog before filling them instead.
        Radio212917.refreshTrackInfoViews(outer);
        // Set before showDialog(2), which creates and prepares the dialog right away.
        outer.showingTrackInfo = true;
        Radio212917.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
    }

}
