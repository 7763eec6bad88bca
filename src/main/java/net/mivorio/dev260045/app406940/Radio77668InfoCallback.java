/*
 * Delivers a tag lookup result for one item to Radio77668. It removes dialog 3, clears
 * metadataTask and pendingAudioItem, and fills the track info fields from the captured item and
 * the TrackInfo. It then resets the scroll to 0 and sets showingTrackInfo, and shows dialog 2 only
 * after that, so the dialog reads fields that already belong to this item.
 */
package net.mivorio.dev260045.app406940;

final class Radio77668InfoCallback implements InfoCallback {
    final Radio77668 owner;
    final AudioItem item;

    Radio77668InfoCallback(Radio77668 radio77668, AudioItem audioItem) {
        this.owner = radio77668;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.owner.removeDialog(3);
        this.owner.metadataTask = null;
        this.owner.pendingAudioItem = null;
        // Title and description always come from the item, never from ti.
        this.owner.trackInfoTitle = this.item.title;

		// A null result still shows dialog 2, with artist, album and year set to empty strings so
		// values from an earlier track do not remain.
		if (ti != null) {
            this.owner.trackInfoArtist = ti.artist;
            this.owner.trackInfoAlbum = ti.album;
            this.owner.trackInfoYear = ti.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        // Always cleared on this path.
        this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;

        // The scroll starts at the top for the new text.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
