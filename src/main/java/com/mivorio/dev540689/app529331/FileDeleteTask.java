/*
 * Deletes the given paths on an AsyncTask background thread and reports one combined result to an
 * optional callback.
 */
package com.mivorio.dev540689.app529331;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread; the callback hears on the main thread whether all are gone. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteFinished(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            // A path that does not exist counts as deleted. One failed delete makes the result
            // false, but the loop still tries the remaining paths. An empty argument list gives
            // true.
            if (file.exists() && !file.delete()) {
                deleted = false;
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // The callback is optional; with null, the result is simply dropped.
        if (callback != null) {
            callback.onDeleteFinished(deleted);
        }
    }
}
