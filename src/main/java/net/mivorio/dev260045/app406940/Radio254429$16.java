package net.mivorio.dev260045.app406940;

// Invoked when new TrackInfo is available
final class Radio254429$16 implements InfoCallback {

	final AudioItem item;
	final Radio254429 radio;

	Radio254429$16(final Radio254429 this$0, final AudioItem val$item) {
		this.radio = this$0;
		this.item = val$item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before the info fields are filled.
        this.radio.removeDialog(3);
		Radio254429.access$5300(this.radio);
		this.radio.infoItemTitle = this.item.title;
		// A null trackInfo leaves empty strings rather than nulls.
		if (trackInfo != null) {
			this.radio.infoTitle = trackInfo.title;	// title
			this.radio.infoDescription = trackInfo.description;	// desc
			this.radio.infoLink = trackInfo.link; // link
		} else {
			this.radio.infoTitle = "";
			this.radio.infoDescription = "";
			this.radio.infoLink = "";
		}
		// The image link is always cleared, while the icon comes from the item and not from
		// trackInfo.
		this.radio.infoImageLink = "";	// image link
		this.radio.infoIconLink = this.item.iconLink;	// icon link
		Radio254429.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        Radio254429.access$5500(this.radio);
		// Shown last, so dialog 2 reads the fields set above.
		this.radio.showDialog(2);
	}
}
