/*
 * Wraps the running AudioCacheService in a Binder, so a client that has bound to it gets the
 * service object and calls it directly.
 */
package freddy.van.denheede.douzimina;

import android.os.Binder;

/**
 * Handed to a bound client, which reaches the service itself through it.
 */
public class AudioCacheBinder extends Binder {

    private final AudioCacheService service;

    public AudioCacheBinder(AudioCacheService service) {
        this.service = service;
    }

    public AudioCacheService getService() {
        return service;
    }
}
