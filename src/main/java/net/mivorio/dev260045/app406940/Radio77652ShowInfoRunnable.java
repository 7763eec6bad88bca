/*
 * Opens dialog 2 for a Radio77652 item without any fetched details. Dialog 3 closes, currentTask
 * and pendingTrackItem are cleared, title and description come from the item, the other fields are
 * blanked and scrolling restarts at 0.
 */
package net.mivorio.dev260045.app406940;

final class Radio77652ShowInfoRunnable
  implements Runnable
{
  final Radio77652 activity;
  final AudioItem item;
  
  Radio77652ShowInfoRunnable(Radio77652 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.currentTask = null;
    activity.pendingTrackItem = null;
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
