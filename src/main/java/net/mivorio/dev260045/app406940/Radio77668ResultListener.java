/*
 * Connects a StreamStatusTask to Radio77668 for one item. Results, null included, go to
 * owner.prepareTrackInfo together with that item. Errors with codes -3 (HTTP status not 200) or -1
 * (no status page) store their text in lastBadHtml.
 */
package net.mivorio.dev260045.app406940;

final class Radio77668ResultListener implements StreamStatusTask.Callbacks {
    final Radio77668 owner;
    final AudioItem item;

    Radio77668ResultListener(Radio77668 radio77668, AudioItem audioItem) {
        this.owner = radio77668;
        this.item = audioItem;
    }

    @Override
    public final void handleStreamInfo(StreamInfo streamInfo) {
        // The item this listener was created with is passed along with the result.
        this.owner.prepareTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String html, int errCode) {
        // Codes -3 and -1 keep the returned HTML in lastBadHtml. Any other code leaves the
        // previous value.
        if (errCode == -3 || errCode == -1) {
            this.owner.lastBadHtml = html;
        }
    }
}
