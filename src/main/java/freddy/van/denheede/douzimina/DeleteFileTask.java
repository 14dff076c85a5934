/*
 * Splits a delete into two steps. The background step only touches the disk. The main-thread step
 * updates the service's cache and sends the broadcast.
 */
package freddy.van.denheede.douzimina;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a cached file off the main thread, then marks its entry uncached and READY and
 * broadcasts DELETED, or broadcasts an error when the file could not be deleted.
 */
class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    private final DeleteRequest request;

    DeleteFileTask(DeleteRequest request) {
        this.request = request;
    }

    @Override
    protected Boolean doInBackground(String... files) {
        // Only the first path is used. delete returns false for a file that is already missing as
        // well as for one that could not be removed.
        return new File(files[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (deleted) {
            // Cached is cleared before the status change, so anything told of READY already sees
            // the entry as uncached.
            request.service.setCached(request.fromUri, false);
            request.service.setStatus(request.fromUri, DownloadStatus.READY);
            request.service.broadcastDeleted(request.fromUri, request.file);
        }
        else {
            request.service.broadcastErrorMessage(request.fromUri, "Could not delete " + request.file);
        }
    }
}
