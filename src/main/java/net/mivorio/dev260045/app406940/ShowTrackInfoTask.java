package net.mivorio.dev260045.app406940;

final class ShowTrackInfoTask implements Runnable
{
   Radio77590 owner;
   AudioItem item;
   
   ShowTrackInfoTask(Radio77590 owner, AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }
   
   /**
    * Closes dialog 3, stops the lookup, and shows dialog 2 with only the title and description.
    * Artist, album, year and the stream block stay blank.
    */
   @Override public void run() {
      owner.removeDialog(3);
      
      owner.trackInfoTask = null;
      owner.trackInfoItem = null;
      
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      
      owner.trackInfoScrollY = 0;
      
      owner.showingTrackInfo = true;
      
      owner.showDialog(2);
   }
}
