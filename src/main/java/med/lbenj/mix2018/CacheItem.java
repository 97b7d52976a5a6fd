/*
 * One URI's mutable record, starting as empty path, NONE, progress 0 and not complete.
 */
package med.lbenj.mix2018;

public class CacheItem {

    public String path = "";
    public CacheStatus status = CacheStatus.NONE;
    public int progress;
    public boolean complete;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
