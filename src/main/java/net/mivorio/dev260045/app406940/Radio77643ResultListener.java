/*
 * Error content is kept in owner.lastBadHtml only for status -3 or -1, and stream info goes to
 * owner.loadTrackInfo together with the item passed to the constructor.
 */
package net.mivorio.dev260045.app406940;

/**
 * Forwards StreamStatusTask results to owner for one AudioItem.
 */
final class Radio77643ResultListener
        implements StreamStatusTask.Callbacks
{
    @Override
    public final void onError( String content, int status)
    {
        switch ( status )
        {
            case -3:
            case -1:
                owner.lastBadHtml     = content;
                break;
            // Any other status leaves lastBadHtml unchanged.
            default:
                // no-op
        }
    }

    @Override
    public final void handleStreamInfo( StreamInfo streamInfo )
    {
        owner.loadTrackInfo( item, streamInfo );
    }

    Radio77643ResultListener( final Radio77643 owner, final AudioItem item )
    {
        this.owner = owner;
        this.item  = item;
    }

    final Radio77643 owner;
    final AudioItem item;
}
