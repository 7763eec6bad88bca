/*
 * Fills owner's track-info fields from an AudioItem alone and swaps dialog 3 for dialog 2, with
 * the scroll offset reset to 0.
 */
package net.mivorio.dev260045.app406940;

/**
 * Shows the info dialog with only the item's title and description.
 */
final class Radio77643ResetInfoRunnable
        implements Runnable
{
    @Override
    public final void run()
    {
        owner.removeDialog( 3 );
        owner.getActivityTitleForAnalytics();
        owner.trackInfoTitle       = item.title;
        // These fields are blanked so that no values from an earlier track show in the dialog.
        owner.trackInfoArtist      = "";
        owner.trackInfoAlbum       = "";
        owner.trackInfoYear        = "";
        owner.trackInfoShoutcast   = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY     = 0;
        owner.showingTrackInfo     = true;
        owner.showDialog( 2 );
    }

    Radio77643ResetInfoRunnable( final Radio77643 owner, final AudioItem item )
    {
        this.owner = owner;
        this.item  = item;
    }

    final Radio77643 owner;
    final AudioItem item;
}
