package net.mivorio.dev260045.app406940;

import android.widget.Toast;

final class Radio212918$18
    implements Runnable
{

    @Override
    public final void run()
    {
        // Dismisses dialog 3, then reports the failure with a long toast.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio212918$18(Radio212918 radio)
    {
        this$0 = radio;
    }

    final Radio212918 this$0;
}
