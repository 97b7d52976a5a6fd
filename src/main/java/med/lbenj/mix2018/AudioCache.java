/*
 * Records, for each source URI string, a download's progress, status, local path and completion,
 * and derives a local file name and a free path for it; every method takes that URI.
 */
package med.lbenj.mix2018;

public interface AudioCache {
    String getCacheDirectory();
    CacheItem getItem(String fromUri);
    void setProgress(String fromUri, int percentage);
    void setProgressStatus(String fromUri, int percentage, CacheStatus status);
    void setPath(String fromUri, String path);
    void setStatus(String fromUri, CacheStatus status);
    void setComplete(String fromUri, boolean complete);
    void setListener(CacheListener listener);
    boolean contains(String fromUri);
    boolean isCached(String fromUri);
    CacheStatus getStatus(String fromUri);
    String getPath(String fromUri);
    String getFileName(String fromUri);
    String generatePath(String fromUri);
}
