/*
 * Connects a cache to its service. It reads service.listener at every call, so a client listener
 * set after the cache was created still hears later changes.
 */
package freddy.van.denheede.douzimina;

/**
 * Broadcasts each status change of the service's cache as STATUS_CHANGE and hands it to the
 * listener that a client set on the service.
 */
class ServiceCacheListener implements CacheListener {

    private final AudioCacheService service;

    ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String fromUri, DownloadStatus status) {
        service.broadcastStatusChange(fromUri, status);
        // The client listener is optional; the broadcast is sent before it either way.
        if (service.listener != null) {
            service.listener.onStatusChanged(fromUri, status);
        }
    }
}
