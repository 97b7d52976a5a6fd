/*
 * Handles the cache saver service's result broadcasts for an AudioCacheService, acting only when
 * the reported file name equals service.savingFile. Each handled outcome (saved, cancelled or
 * error) is re-broadcast under the service's own action, the saving state is cleared, and
 * service.pendingFile is loaded if one is queued. This completes the switch started by
 * selectCache, which saves the loaded cache first and records the target file as pending. The
 * queued load therefore goes ahead whether the save succeeded, was cancelled or failed.
 */
package med.lbenj.mix2018;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent saverStatus) {
        final String action = saverStatus.getAction();

        if ("med.lbenj.mix2018.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String fileName = saverStatus.getStringExtra("med.lbenj.mix2018.extra.FILENAME");
            // A null name, or the reply to a save that savingFile has since replaced, is ignored.
            if (fileName != null && fileName.equals(service.savingFile)) {
                service.broadcastSaved(fileName);

                service.saving = false;
                service.savingFile = "";

                if (service.pendingFile != null && service.pendingFile.length() > 0) {
                    service.loadCache(service.pendingFile);
                    // loadCache clears pendingFile itself, except when it returns early because
                    // the name already equals loadingFile, so it is reset here as well.
                    service.pendingFile = "";
                }
            }
        }
        else
        if ("med.lbenj.mix2018.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String fileName = saverStatus.getStringExtra("med.lbenj.mix2018.extra.FILENAME");
            if (fileName != null && fileName.equals(service.savingFile)) {
                service.broadcastCancelled(fileName);

                service.saving = false;
                service.savingFile = "";

                if (service.pendingFile != null && service.pendingFile.length() > 0) {
                    service.loadCache(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        }
        else
        if ("med.lbenj.mix2018.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String fileName = saverStatus.getStringExtra("med.lbenj.mix2018.extra.FILENAME");
            if (fileName != null && fileName.equals(service.savingFile)) {
                service.broadcastGenericError();

                service.saving = false;
                service.savingFile = "";

                if (service.pendingFile != null && service.pendingFile.length() > 0) {
                    service.loadCache(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        }
    }
}
