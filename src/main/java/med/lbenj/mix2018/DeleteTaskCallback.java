package med.lbenj.mix2018;

/**
 * Carries what onDeleted needs back to the service. toPath is only reported; the entry is found by
 * fromUri.
 */
public class DeleteTaskCallback {

    final AudioCacheService service;
    final String fromUri;
    final String toPath;

    public DeleteTaskCallback(AudioCacheService service, String fromUri, String toPath) {
        this.service = service;
        this.fromUri = fromUri;
        this.toPath = toPath;
    }

    // A deleted file leaves its entry as one whose file is missing: not complete, READY.
    public void onDeleted(boolean deleted) {
        if (deleted) {
            service.setComplete(fromUri, false);
            service.setStatus(fromUri, CacheStatus.READY);
            service.broadcastDeleted(fromUri, toPath);
        } else {
            service.broadcastErrorMessage(fromUri, "Could not delete " + toPath);
        }
    }
}
