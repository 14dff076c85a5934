/*
 * Bundles the three values onPostExecute needs, since only the file path is passed to the
 * background step.
 */
package freddy.van.denheede.douzimina;

/**
 * What DeleteFileTask needs: the service to report to, the entry's URI and the file to delete.
 */
class DeleteRequest {

    final AudioCacheService service;
    final String fromUri;
    final String file;

    DeleteRequest(AudioCacheService service, String fromUri, String file) {
        this.service = service;
        this.fromUri = fromUri;
        this.file = file;
    }
}
