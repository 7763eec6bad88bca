package net.mivorio.dev260045.app406940;

final class Radio187503$16 implements InfoCallback {
	final Radio187503 this$0;
	final AudioItem val$item;

	Radio187503$16(Radio187503 radio187503, AudioItem audioitem) {
		this$0 = radio187503;
		val$item = audioitem;
	}

	@Override
	public final void onInfo(TrackInfo trackInfo) {
		// If the lookup gives no result, artist, album and year are blanked. Title and description
		// always come from the item.
		this$0.removeDialog(3);
		Radio187503.cancelInfoLookup(this$0);
		this$0.trackTitle = val$item.title;
		if(trackInfo != null) {
			this$0.trackArtist = trackInfo.artist;
			this$0.trackAlbum = trackInfo.album;
			this$0.trackYear = trackInfo.year;
		} else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		// resetTrackInfo runs after the fields are filled here, while Radio187503$17 calls it
		// before filling them.
		this$0.trackShoutcast = "";
		this$0.trackDescription = val$item.description;
		Radio187503.prepareInfoView(this$0);
		this$0.showingTrackInfo = true;
		Radio187503.resetTrackInfo(this$0);
		this$0.showDialog(2);
	}
}
