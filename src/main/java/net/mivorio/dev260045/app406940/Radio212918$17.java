package net.mivorio.dev260045.app406940;

/**
 * Shows the track info dialog with only the item's title and description. Every other field is
 * blanked so earlier values do not show.
 */
final class Radio212918$17
    implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Radio212918$17(Radio212918 radio, AudioItem item)
    {
        this$0 = radio;
        val$item = item;
    }

    final Radio212918 this$0;
    final AudioItem val$item;
}
