/*
 * Handles the cache loader service's result broadcasts for an AudioCacheService, reading and
 * writing the service's package-private loading fields directly. A broadcast is acted on only when
 * its file name equals service.loadingFile, so results for a file no longer being loaded are
 * ignored. On success, the received map becomes the service's cache and gets a new listener.
 * Cancel and error results are re-broadcast under the service's own actions. Each handled outcome
 * ends by clearing loading and loadingFile, so a later loadCache call for the same name is not
 * dropped as a duplicate.
 */
package med.lbenj.mix2018;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent loaderStatus) {
        final String action = loaderStatus.getAction();

        if ("med.lbenj.mix2018.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String fileName = loaderStatus.getStringExtra("med.lbenj.mix2018.extra.FILENAME");
            // This check also drops a null name and stale results: after loadCache("a") and then
            // loadCache("b"), a late LOADED for "a" no longer matches.
            if (fileName != null && fileName.equals(service.loadingFile)) {
                service.loadedFile = fileName;
                service.cache = (AudioCacheMap) loaderStatus.getParcelableExtra("med.lbenj.mix2018.extra.AUDIO_CACHE");
                // If the file was also queued as pending, it is unqueued here so that a later save
                // result does not start loading it again.
                if (fileName.equals(service.pendingFile))
                    service.pendingFile = "";
                // The listener set in onCreate was attached to the map being replaced, so the new
                // map needs its own.
                service.cache.setListener(new LoaderCacheListener(this));

                service.broadcastLoaded(fileName);

                service.loading = false;
                service.loadingFile = "";
            }
        }
        else
        if ("med.lbenj.mix2018.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String fileName = loaderStatus.getStringExtra("med.lbenj.mix2018.extra.FILENAME");
            if (fileName != null && fileName.equals(service.loadingFile)) {
                service.broadcastCancelled(fileName);

                service.loading = false;
                service.loadingFile = "";
            }
        }
        else
        if ("med.lbenj.mix2018.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String fileName = loaderStatus.getStringExtra("med.lbenj.mix2018.extra.FILENAME");
            if (fileName != null && fileName.equals(service.loadingFile)) {
                service.broadcastGenericError();

                service.loading = false;
                service.loadingFile = "";
            }
        }
    }
}
