package net.mivorio.dev260045.app406940;

/** Instances of this class handle the result of an asynchronous request for track metadata.
 *
 */
final class TrackInfoCallbackImpl implements InfoCallback
{
	private final Radio77655 owner;
	private final AudioItem item;

	TrackInfoCallbackImpl(Radio77655 aOwner, AudioItem aItem)
	{
		this.owner = aOwner;
		this.item = aItem;
	}

	@Override
	public void onTrackInfo(TrackInfo aTrackInfo)
	{
		// The order is fixed: dialog 3 is removed and the lookup cleared, the fields are filled
		// and applied, and only then is dialog 2 shown.
		owner.removeDialog(3);
		owner.currentTask = null;
		owner.pendingTrack = null;
		owner.trackInfoTitle = this.item.title;
		if (aTrackInfo != null)
		{
			owner.trackInfoArtist = aTrackInfo.artist;
			owner.trackInfoAlbum = aTrackInfo.album;
			owner.trackInfoYear = aTrackInfo.year;
		}
		else
		{
			// A null result clears these fields, so values left from an earlier track are never
			// shown.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
