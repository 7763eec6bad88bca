/*
 * Completes a Radio77652 track-info lookup. It closes dialog 3, clears currentTask and
 * pendingTrackItem, fills the activity's trackInfo fields from the AudioItem and, when present,
 * the TrackInfo, and opens dialog 2 last.
 */
package net.mivorio.dev260045.app406940;

final class Radio77652InfoCallback implements InfoCallback
{
  final Radio77652 activity;
  final AudioItem item;
  
  Radio77652InfoCallback(Radio77652 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.currentTask = null;
    this.activity.pendingTrackItem = null;
    this.activity.trackInfoTitle = this.item.title;
    // A null trackInfo still opens dialog 2, with artist, album and year as empty strings rather
    // than null.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // The shoutcast field is always cleared for this path.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
