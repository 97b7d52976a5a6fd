/*
 * Keeps one CacheItem per source URI in a synchronized map and serves AudioCache from it: setters
 * create an entry on first use, getters fall back to an empty item they do not store, and only
 * status changes reach the listener. The map flattens itself to a Parcel and back, the form
 * AudioCacheSaver and AudioCacheLoader keep on disk. The cache directory is not part of that form;
 * each map works it out from external storage.
 */
package med.lbenj.mix2018;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AudioCacheMap implements AudioCache, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    final Map<String, CacheItem> items = Collections.synchronizedMap(new HashMap<>());
    private final String cacheDirectory;
    private CacheListener listener;

    public AudioCacheMap() {
        cacheDirectory = new File(Environment.getExternalStorageDirectory(), "med.lbenj.mix2018").getPath();
    }

    /**
     * Reads exactly what writeToParcel writes, in the same order, so the two must change together;
     * a count of zero or less gives an empty map, a repeated URI keeps its last item, and an
     * unknown status name makes valueOf throw IllegalArgumentException.
     */
    AudioCacheMap(Parcel in) {
        this();
        for (int count = in.readInt(); count > 0; count--) {
            String fromUri = in.readString();
            CacheItem item = new CacheItem();
            item.path = in.readString();
            item.status = CacheStatus.valueOf(in.readString());
            item.progress = in.readInt();
            item.complete = in.readInt() != 0;
            items.put(fromUri, item);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap(in);
        }
        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        ArrayList<Map.Entry<String, CacheItem>> entries;
        // Iterating a synchronized map needs its lock, so the entries are copied under it and the
        // parcel is then filled without holding it.
        synchronized (items) {
            entries = new ArrayList<>(items.entrySet());
        }
        out.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> entry : entries) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            out.writeString(item.status.name());
            out.writeInt(item.progress);
            out.writeInt(item.complete ? 1 : 0);
        }
    }

    private CacheItem item(String fromUri) {
        // computeIfAbsent on a synchronized map runs under its lock, so two threads touching a new
        // URI at once share one item.
        return items.computeIfAbsent(fromUri, uri -> new CacheItem());
    }

    @Override
    public String getCacheDirectory() {
        return cacheDirectory;
    }
    @Override
    public CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // An unknown URI reads as a fresh empty item that is not stored, so contains stays false
        // and anything written to it is lost.
        return item != null ? item : CacheItem.empty();
    }
    @Override
    public void setProgress(String fromUri, int percentage) {
        item(fromUri).progress = percentage;
    }
    @Override
    public void setProgressStatus(String fromUri, int percentage, CacheStatus status) {
        // Progress goes in before the status, so a listener called from setStatus already sees the
        // new percentage.
        setProgress(fromUri, percentage);
        setStatus(fromUri, status);
    }
    @Override
    public void setPath(String fromUri, String path) {
        item(fromUri).path = path;
    }
    @Override
    public void setStatus(String fromUri, CacheStatus status) {
        item(fromUri).status = status;
        // The listener hears of the change only after the item holds it, and on the caller's
        // thread.
        if (listener != null)
            listener.onStatusChange(fromUri, status);
    }
    @Override
    public void setComplete(String fromUri, boolean complete) {
        item(fromUri).complete = complete;
    }
    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }
    @Override
    public boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }
    @Override
    public boolean isCached(String fromUri) {
        return getItem(fromUri).complete;
    }
    @Override
    public CacheStatus getStatus(String fromUri) {
        return getItem(fromUri).status;
    }
    @Override
    public String getPath(String fromUri) {
        return getItem(fromUri).path;
    }
    // The file is named after the URI's last path segment, or after its hash when it has none.
    @Override
    public String getFileName(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        return name != null && name.length() > 0 ? name : Integer.toHexString(fromUri.hashCode());
    }
    // A path in the cache folder that no existing file holds: name.ext, then name-1.ext, name-2.ext...
    @Override
    public String generatePath(String fromUri) {
        String name = getFileName(fromUri);
        int dot = name.lastIndexOf('.');
        // Only a dot after the first character splits off an extension: a.tar.gz becomes
        // a.tar-1.gz, and .mp3 becomes .mp3-1.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(cacheDirectory, name);
        // Nothing is created here, so until a file appears at the returned path every call returns
        // that same path.
        for (int number = 1; file.exists(); number++)
            file = new File(cacheDirectory, base + "-" + number + extension);
        return file.getPath();
    }
}
