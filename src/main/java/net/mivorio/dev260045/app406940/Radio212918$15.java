package net.mivorio.dev260045.app406940;

final class Radio212918$15 implements StreamStatusTask.Callbacks
{
    final Radio212918 this$0;
    final AudioItem val$item;

    @Override
    public final void onError(String html, int code)
    {
        // Only codes -3 and -1 keep the failed URL; other status codes are ignored.
        if (code == -3 || code == -1)
        {
            this$0.lastTrackInfoHtml = html;
        }
    }

    @Override
    public final void handleStreamInfo(StreamInfo streamInfo)
    {
        // The captured item is passed along with the result.
        this$0.showTrackInfo(val$item, streamInfo);
    }

    Radio212918$15(Radio212918 radio, AudioItem item)
    {
        this$0 = radio;
        val$item = item;
    }
}
