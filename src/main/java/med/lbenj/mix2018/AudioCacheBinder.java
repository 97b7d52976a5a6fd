/*
 * Hands a client that binds within the same process the AudioCacheService object itself through
 * getService.
 */
package med.lbenj.mix2018;

import android.os.Binder;

public class AudioCacheBinder extends Binder {

    final AudioCacheService service;

    public AudioCacheBinder(AudioCacheService service) {
        this.service = service;
    }

    public AudioCacheService getService() {
        return service;
    }
}
