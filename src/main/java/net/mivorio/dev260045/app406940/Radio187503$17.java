package net.mivorio.dev260045.app406940;

final class Radio187503$17 implements Runnable {
	final Radio187503 this$0;
	final AudioItem val$item;

	Radio187503$17(Radio187503 radio187503, AudioItem audioitem) {
		this$0 = radio187503;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Radio187503.cancelInfoLookup(this$0);
		Radio187503.resetTrackInfo(this$0);
		this$0.trackTitle = val$item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackShoutcast = "";
		this$0.trackDescription = val$item.description;
		Radio187503.prepareInfoView(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
