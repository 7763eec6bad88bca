package net.mivorio.dev260045.app406940;

import android.os.AsyncTask;

/**
 * Base of the background lookups behind the track-info dialog (stream status, file tags). The
 * screens hold the running one under this type to cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
