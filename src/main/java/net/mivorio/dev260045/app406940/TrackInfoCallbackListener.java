package net.mivorio.dev260045.app406940;

final class TrackInfoCallbackListener implements InfoCallback
{
   Radio77590 owner;
   AudioItem item;
   
   TrackInfoCallbackListener(Radio77590 owner, AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }
   
   /**
    * Closes dialog 3 and stops the lookup. The title and URL come from item, and the other fields
    * are blank when data is null.
    */
   @Override
   public void onTrackInfo(TrackInfo data)
   {
      owner.removeDialog(3);
      
      owner.stopTrackInfoLookup();
      
      owner.trackTitle = item.title;
      
      if(data != null) {
         owner.trackArtist = data.artist;
         owner.trackAlbum = data.album;
         owner.trackGenre = data.genre;
      } else {
         owner.trackArtist = "";
         owner.trackAlbum = "";
         owner.trackGenre = "";
      }
      
      owner.trackComment = "";
      owner.trackUrl = item.url;
      
      owner.updateTrackInfoText();
      
      owner.trackInfoChanged = true;
      
      // Prepared after the fields and text are set, and before dialog 2 is shown.
      owner.prepareTrackInfoDialog();
      
      owner.showDialog(2);
   }
}
