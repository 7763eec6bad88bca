/*
 * Takes the result of a track info lookup for one item, fills the owner's info fields, refreshes
 * the panel and swaps dialog 3 for dialog 2.
 */
package net.mivorio.dev260045.app406940;

final class TrackInfoCallbackHandler implements InfoCallback
{
	final Radio77592 owner;
	
	final AudioItem item;
	
	TrackInfoCallbackHandler(Radio77592 radio77592, AudioItem item)
	{
		owner = radio77592;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		Radio77592.hideInfoProgress(owner);

		owner.trackInfoTitle = item.title;
		if (null != info)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
		{
			// A null result clears these fields to empty strings, so values from an earlier track
			// are not shown.
			owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio77592.refreshTrackInfoFields(owner);
		owner.showingTrackInfo = true;
		Radio77592.showInfoPanel(owner);
		owner.showDialog(2);
	}
}
