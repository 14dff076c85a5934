/*
 * Adds only a constructor that takes the service from the loader receiver's service field. Status
 * changes are handled as in the parent.
 */
package freddy.van.denheede.douzimina;

/**
 * The listener of a freshly loaded cache: it does for the loader receiver's service what
 * ServiceCacheListener does.
 */
class LoaderCacheListener extends ServiceCacheListener {

    LoaderCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
        super(receiver.service);
    }
}
