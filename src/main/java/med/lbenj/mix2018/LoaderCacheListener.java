/*
 * Passes each status change to broadcastStatusChange of the service held by the receiver given at
 * construction, looked up when the change happens.
 */
package med.lbenj.mix2018;

public class LoaderCacheListener implements CacheListener {

    final AudioCacheService$AudioCacheLoaderReceiver receiver;

    public LoaderCacheListener(AudioCacheService$AudioCacheLoaderReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onStatusChange(String fromUri, CacheStatus status) {
        receiver.service.broadcastStatusChange(fromUri, status);
    }
}
