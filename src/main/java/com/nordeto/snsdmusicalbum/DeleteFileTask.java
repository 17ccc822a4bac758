/*
 * Deletes the given paths on AsyncTask's background thread and reports one combined result to the
 * listener on the main thread.
 */
package com.nordeto.snsdmusicalbum;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the listener, on the main thread, whether all went.
 */
final class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteFileListener {
        void onDeleted(boolean deleted);
    }

    private final DeleteFileListener listener;

    DeleteFileTask(DeleteFileListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // The &= keeps deleting after a failure. One failed delete makes the result false, and
            // an empty list of paths gives true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onDeleted(deleted);
    }
}
