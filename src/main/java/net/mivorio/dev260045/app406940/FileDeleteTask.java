/*
 * doInBackground deletes each path passed to execute in turn and folds the outcomes into one flag.
 * onPostExecute then hands that flag to the callback on the main thread.
 */
package net.mivorio.dev260045.app406940;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    /**
     * A file counts as deleted when it no longer exists afterwards, so one already gone succeeds.
     */
    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // The only failure is delete() returning false while the file still exists. One
            // failure does not stop the remaining paths.
            if (!file.delete() && file.exists()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // A null callback is allowed: the files are still deleted and the result is dropped.
        if (callback != null) {
            callback.onResult(success);
        }
    }
}
