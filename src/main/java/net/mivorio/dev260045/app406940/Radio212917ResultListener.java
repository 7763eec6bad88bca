/*
 * Passes a stream-info result for its item on to Radio212917.onTrackInfoReady and records the
 * error HTML on the activity for codes -1 and -3.
 */
package net.mivorio.dev260045.app406940;

/*
 * Callbacks and event listeners for app
 */


final class Radio212917ResultListener implements StreamStatusTask.ResultListener {

    /**
     * Result listener for one stream-info request. It forwards the result for the item it was
     * created with.
     */
    final Radio212917 outer;
    /**
     * Fixed at construction, so the result is always reported with the item the request was made
     * for.
     */
    final AudioItem item;

    Radio212917ResultListener(final Radio212917 context, final AudioItem item) {
        this.outer = context;
        this.item = item;
    }

    @Override
    public final void onResult(final StreamInfo info) {
        outer.onTrackInfoReady(item, info);
    }

    @Override
    public final void onError(final String html, final int rc) {
        // HTML is kept only for codes -1 and -3. All other error codes are dropped.
        switch (rc) {
            case -1:
            case -3:
                outer.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
