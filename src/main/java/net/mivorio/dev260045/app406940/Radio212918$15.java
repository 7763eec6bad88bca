package net.mivorio.dev260045.app406940;

final class Radio212918$15 implements StreamInfoTask2.ResultListener
{
    final Radio212918 this$0;
    final AudioItem val$item;

    @Override
    public final void onStatus(String html, int code)
    {
        // Only codes -3 and -1 keep the HTML; other status codes are ignored.
        if (code == -3 || code == -1)
        {
            this$0.lastTrackInfoHtml = html;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        // The captured item is passed along with the result.
        Radio212918.access$3100(this$0, val$item, streamInfo);
    }

    Radio212918$15(Radio212918 radio, AudioItem item)
    {
        this$0 = radio;
        val$item = item;
    }
}
