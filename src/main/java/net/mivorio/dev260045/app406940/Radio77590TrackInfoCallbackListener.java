/*
 * Callback for a finished track-info lookup on Radio77590; it writes the result into the owner's
 * trackInfo fields and then switches from dialog 3 to dialog 2.
 */
package net.mivorio.dev260045.app406940;

final class Radio77590TrackInfoCallbackListener implements InfoCallback
{
   Radio77590 owner;
   AudioItem item;
   
   Radio77590TrackInfoCallbackListener(Radio77590 owner, AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }
   
   /**
    * Closes dialog 3 and stops the lookup. The title and description come from item; artist, album
    * and year come from the tags and are blank when data is null.
    */
   @Override
   public void onTrackInfo(TrackInfo data)
   {
      owner.removeDialog(3);
      
      // Both the task and the item reference are cleared, so the owner keeps no link to the
      // finished lookup.
      owner.trackInfoTask = null;
      owner.trackInfoItem = null;
      
      owner.trackInfoTitle = item.title;
      
      if(data != null) {
         owner.trackInfoArtist = data.artist;
         owner.trackInfoAlbum = data.album;
         owner.trackInfoYear = data.year;
      } else {
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
      }
      
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      
      // The scroll offset resets to 0 for each new item.
      owner.trackInfoScrollY = 0;
      
      owner.showingTrackInfo = true;
      
      owner.showDialog(2);
   }
}
