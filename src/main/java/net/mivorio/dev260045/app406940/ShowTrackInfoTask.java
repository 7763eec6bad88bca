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
    * Closes dialog 3, stops the lookup, and shows dialog 2 with only the title and URL. Artist,
    * album, genre and comment stay blank.
    */
   @Override public void run() {
      owner.removeDialog(3);
      
      owner.stopTrackInfoLookup();
      
      owner.prepareTrackInfoDialog();
      
      owner.trackTitle = item.title;
      owner.trackArtist = "";
      owner.trackAlbum = "";
      owner.trackGenre = "";
      owner.trackComment = "";
      owner.trackUrl = item.url;
      
      owner.updateTrackInfoText();
      
      owner.trackInfoChanged = true;
      
      owner.showDialog(2);
   }
}
