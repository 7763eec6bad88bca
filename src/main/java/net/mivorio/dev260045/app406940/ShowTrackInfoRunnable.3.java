/*
 * Fills the owner's track info panel from the audio item's own title and description, clears the
 * artist, album, year and shoutcast fields, then swaps dialog 3 for dialog 2.
 */
package net.mivorio.dev260045.app406940;

final class ShowTrackInfoRunnable implements Runnable
{
	final Radio77592 owner;
	
	final AudioItem item;
	
	ShowTrackInfoRunnable(Radio77592 radio77592, AudioItem item)
	{
		owner = radio77592; 
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Radio77592.hideInfoProgress(owner);
		Radio77592.showInfoPanel(owner);		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio77592.refreshTrackInfoFields(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
