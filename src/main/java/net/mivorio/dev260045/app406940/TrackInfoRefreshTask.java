package net.mivorio.dev260045.app406940;

/** Instances of this class show the track info dialog without any fetched metadata.
 *
 */
final class TrackInfoRefreshTask implements Runnable
{
    private final Radio77655 owner;
    private final AudioItem item;

    TrackInfoRefreshTask(Radio77655 aOwner, AudioItem aItem)
    {
        this.owner = aOwner;
        this.item = aItem;
    }

    @Override
    public void run()
    {
        // The lookup is cleared and every field is reset before dialog 2 opens. Only the
        // title and description come from the item.
        this.owner.removeDialog(3);
        this.owner.currentTask = null;
        this.owner.pendingTrack = null;
        this.owner.trackInfoTitle = item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
