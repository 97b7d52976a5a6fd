/*
 * Copies download progress from the file downloader service into the service's cache map and
 * re-broadcasts it under the cache's own actions. Every branch ignores broadcasts whose source URI
 * is null, empty or not an entry of service.cache, so only known entries change state. A start
 * marks the entry DOWNLOADING. Completion marks it complete and DOWNLOADED, and forwards the
 * autoplay flag. Cancellation only sets CANCELLED and sends no broadcast from here. An error sets
 * ERROR and forwards the downloader's message, or sends a generic error when there is none.
 */
package med.lbenj.mix2018;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent downloaderStatus) {
        final String action = downloaderStatus.getAction();

        if ("med.lbenj.mix2018.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String fromUri = downloaderStatus.getStringExtra("med.lbenj.mix2018.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
                String toPath = downloaderStatus.getStringExtra("med.lbenj.mix2018.extra.TO_PATH");
                // The target path is not checked; it is passed through to listeners exactly as the
                // downloader reported it.
                service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
                service.broadcastDownloading(fromUri, toPath);
            }
        }
        if ("med.lbenj.mix2018.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String fromUri = downloaderStatus.getStringExtra("med.lbenj.mix2018.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
                String toPath = downloaderStatus.getStringExtra("med.lbenj.mix2018.extra.TO_PATH");
                service.cache.setComplete(fromUri, true);
                service.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
                // downloadFile passes autoplay to the downloader, which is expected to echo it
                // back here; if the extra is missing, the value defaults to false.
                boolean autoplay = downloaderStatus.getBooleanExtra("med.lbenj.mix2018.extra.AUTOPLAY", false);
                service.broadcastDownloaded(fromUri, toPath, autoplay);
            }

        } else
        if ("med.lbenj.mix2018.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String fromUri = downloaderStatus.getStringExtra("med.lbenj.mix2018.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
                service.cache.setStatus(fromUri, CacheStatus.CANCELLED);
            }
        }
        else
        if ("med.lbenj.mix2018.FileDownloader.broadcast.ERROR".equals(action)) {
            String fromUri = downloaderStatus.getStringExtra("med.lbenj.mix2018.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
                service.cache.setStatus(fromUri, CacheStatus.ERROR);
                String reason = downloaderStatus.getStringExtra("med.lbenj.mix2018.extra.ERROR_MESSAGE");
                // A missing or empty message falls back to the generic error, which puts an empty
                // FILE extra in place of this URI.
                if (reason != null && reason.length() > 0) {
                    service.broadcastErrorMessage(fromUri, reason);
                } else {
                    service.broadcastGenericError();
                }
            }
        }
    }
}
