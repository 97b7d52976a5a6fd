/*
 * Told the URI and new status whenever AudioCacheMap.setStatus runs.
 */
package med.lbenj.mix2018;

public interface CacheListener {
    void onStatusChange(String fromUri, CacheStatus status);
}
