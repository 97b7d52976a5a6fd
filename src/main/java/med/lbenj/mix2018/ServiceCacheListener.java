/*
 * Passes each status change straight to the service's broadcastStatusChange, on the thread that
 * set the status.
 */
package med.lbenj.mix2018;

public class ServiceCacheListener implements CacheListener {

    final AudioCacheService service;

    public ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChange(String fromUri, CacheStatus status) {
        service.broadcastStatusChange(fromUri, status);
    }
}
