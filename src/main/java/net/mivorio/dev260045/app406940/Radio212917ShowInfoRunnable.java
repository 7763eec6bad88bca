/*
 * Runs in a fixed order: it closes dialog 3, resets the fields, prepares the dialog, fills title
 * and description from the item, refreshes the views, and finally shows dialog 2.
 */
package net.mivorio.dev260045.app406940;

/**
 * Shows the track-info dialog with only the item's title and description. Artist, album, year and
 * shoutcast fields are blank.
 */
final class Radio212917ShowInfoRunnable implements Runnable {

    final Radio212917 outer;
    final AudioItem item;

    Radio212917ShowInfoRunnable(final Radio212917 context, final AudioItem item) {
        this.outer = context;
        this.item = item;
    }

    @Override
    public void run() {
        outer.removeDialog(3);

        // Reset runs before the fields are written here, so the values set below are the ones that
        // remain.
        Radio212917.resetTrackInfo(outer);

        // Prepared before the fields are filled. The views are refreshed once the fields are set
        // below.
        Radio212917.prepareTrackInfoDialog(outer);

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        Radio212917.refreshTrackInfoViews(outer);
        // Set before showDialog(2), which creates and prepares the dialog right away, so the flag
        // is true by then.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
