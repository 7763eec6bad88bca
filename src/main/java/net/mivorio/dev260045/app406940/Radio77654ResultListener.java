/*
 * Receives a StreamStatusTask outcome for one audio item on radio. Every result, null included,
 * goes to radio.showTrackInfo with the item captured at construction. onError keeps the text it is
 * given only for codes -1 (no status page) and -3 (HTTP status other than 200).
 */
package net.mivorio.dev260045.app406940;

/**
 * Result listener that forwards stream info to radio for the given audioItem.
 */
final class Radio77654ResultListener implements StreamStatusTask.Callbacks {
    final Radio77654 radio;

    final AudioItem audioItem;

    Radio77654ResultListener(Radio77654 radio, AudioItem audioItem)
    {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onError(String badHtml, int errorType)
    {
        switch (errorType)
        {
        default:
            break;

        // Only error types -1 and -3 keep the returned HTML in lastBadHtml. Other types are
        // ignored.
        case -1:
        case -3:
            radio.lastBadHtml = badHtml;
            break;
        }
    }

    @Override
    public final void handleStreamInfo(StreamInfo item)
    {
        radio.showTrackInfo(audioItem, item);
    }
}
