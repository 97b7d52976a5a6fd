/*
 * Download stages; saved caches store them by name, so renaming one breaks loading.
 */
package med.lbenj.mix2018;

public enum CacheStatus {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
}
