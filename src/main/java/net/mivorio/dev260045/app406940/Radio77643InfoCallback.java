package net.mivorio.dev260045.app406940;

/**
 * Fills owner's track-info fields from the result, then shows dialog 2 in place of dialog 3.
 */
final class Radio77643InfoCallback
        implements InfoCallback
{
    @Override
    public final void onTrackInfo( TrackInfo trackInfo )
    {
        owner.removeDialog( 3 );
        owner.getActivityTitleForAnalytics();
        owner.trackInfoTitle       = item.title;
        // A null result blanks the fields, so the dialog does not carry values from the previous
        // track.
        if ( trackInfo != null )
        {
            owner.trackInfoArtist      = trackInfo.artist;
            owner.trackInfoAlbum       = trackInfo.album;
            owner.trackInfoYear        = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist      = "";
            owner.trackInfoAlbum       = "";
            owner.trackInfoYear        = "";
        }

        owner.trackInfoShoutcast   = "";
        owner.trackInfoDescription = item.description;
        // onPrepareDialog(2) fills the views from the fields, scrolled to the top.
        owner.trackInfoScrollY     = 0;
        owner.showingTrackInfo     = true;
        owner.showDialog( 2 );
    }

    Radio77643InfoCallback( final Radio77643 owner, final AudioItem item )
    {
        this.owner = owner;
        this.item  = item;
    }

    final Radio77643 owner;
    final AudioItem item;
}
