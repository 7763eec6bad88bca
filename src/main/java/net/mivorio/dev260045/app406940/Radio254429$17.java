package net.mivorio.dev260045.app406940;

final class Radio254429$17 implements Runnable {

	final AudioItem item;
	final Radio254429 radio;

	Radio254429$17(final Radio254429 this$0, final AudioItem val$item87) {
		this.radio = this$0;
		this.item = val$item87;
	}

	@Override
	public final void run() {
        // The same info dialog as for a track, but only the item title and icon are filled.
        this.radio.removeDialog(3);
		Radio254429.access$5300(this.radio);
        Radio254429.access$5500(this.radio);
		this.radio.infoItemTitle = this.item.title;
		this.radio.infoTitle = "";
		this.radio.infoDescription = "";
		this.radio.infoLink = "";
		this.radio.infoImageLink = "";
		this.radio.infoIconLink = this.item.iconLink;
		Radio254429.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
