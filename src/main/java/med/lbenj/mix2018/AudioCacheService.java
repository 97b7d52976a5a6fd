/*
 * Keeps a map of audio files keyed by source URI and drives three helper services. A downloader
 * fetches files, and a saver and a loader write the map to and read it from a named file. Requests
 * arrive through onStartCommand or through the binder returned by onBind, and work is handed to
 * the helpers with startService. Results come back through the three receivers registered in
 * onCreate, which update the package-private state fields and re-broadcast outcomes under
 * AudioCache actions. Switching files is a save of the current file followed by a load, linked
 * through pendingFile.
 */
package med.lbenj.mix2018;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCache {

    /**
     * Set by saveCache and cleared by the saver receiver or onDestroy; savingFile is matched
     * against the name in saver broadcasts and is "" when no save is running.
     */
    boolean saving;
    String savingFile;
    /**
     * The loading counterpart of the saving pair, set by loadCache and cleared by the loader
     * receiver or onDestroy.
     */
    boolean loading;
    String loadingFile;

    /**
     * Name of the file whose contents are in cache; only the loader receiver sets it, and it is
     * saved again on switching files and in onDestroy.
     */
    String loadedFile = "";
    /**
     * File to load once the running save finishes; any empty value means nothing is queued.
     */
    String pendingFile = "";

    /**
     * Replaced by the map the loader delivers and set to null in onDestroy, which is why every
     * delegating method checks it for null.
     */
    AudioCache cache = new AudioCacheMap();

    private final Handler handler = new Handler();

    private AudioCacheService$AudioCacheSaverReceiver saverReceiver;
    private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheService$FileDownloaderReceiver downloaderReceiver;

    CacheListener listener;

    public AudioCacheService() { }

    /**
     * Hands the whole map to the saver service. The saving state is set before startService so the
     * saver's reply can be matched against savingFile.
     */
    private void saveCache(String fileName) {

        if (fileName == null || fileName.length() <= 0)
            return;

        if (cache == null)
            return;
        // Repeating the name already being saved is dropped; a different name overwrites
        // savingFile, so the earlier save's reply no longer matches.
        if (fileName.equals(savingFile))
            return;

        final Intent saver = new Intent(this, AudioCacheSaver.class);
        // The extra needs a Parcelable, so cache must really be an AudioCacheMap here; the loader
        // receiver reads it back with the same type.
        saver.putExtra("med.lbenj.mix2018.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        saver.putExtra("med.lbenj.mix2018.extra.FILENAME", fileName);
        saving = true;
        savingFile = fileName;

        startService(saver);
    }

    /**
     * Each AudioCache method forwards to cache; once cache is null they do nothing or return "",
     * CacheItem.empty(), CacheStatus.NONE or false.
     */
    @Override
    public final String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory() : "";
    }
    @Override
    final public CacheItem getItem(String fromUri) {
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }
    @Override
    final public void setProgress(String fromUri, int percentage) {
        if (cache != null) {
            cache.setProgress(fromUri, percentage);
        }
    }
    @Override
    final public void setProgressStatus(String fromUri, int percentage, CacheStatus status) {
        if (cache != null) {
            cache.setProgressStatus(fromUri, percentage, status);
        }
    }
    @Override
    final public void setPath(String fromUri, String path) {
        if (cache != null) {
            cache.setPath(fromUri, path);
        }
    }

    final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        final Intent downloaded = new Intent();
        downloaded.setAction("med.lbenj.mix2018.AudioCache.broadcast.DOWNLOADED");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        downloaded.putExtra("med.lbenj.mix2018.extra.FROM_URI", fromUri);
        downloaded.putExtra("med.lbenj.mix2018.extra.TO_PATH", toPath);
        downloaded.putExtra("med.lbenj.mix2018.extra.AUTOPLAY", autoplay);
        sendBroadcast(downloaded);
    }
    @Override
    final public void setStatus(String fromUri, CacheStatus status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }
    @Override
    final public void setComplete(String fromUri, boolean complete) {
        if (cache != null) {
            cache.setComplete(fromUri, complete);
        }
    }
    @Override
    final public void setListener(CacheListener listener) {
        this.listener = listener;
    }
    /**
     * Returns true when the file is already on disk or a download was started. Returns false for a
     * null cache, an empty URI or no network.
     */
    final public boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay) {
        if (cache == null)
            return false;
        if (fromUri == null || fromUri.length() <= 0)
            return false;

        // With overwrite off, a cached entry whose file still exists is reset to READY and
        // reported as ALREADY_IN_CACHE without downloading; if the file has gone, a new download
        // follows.
        if (!overwrite && cache.isCached(fromUri)) {
            String path = cache.getPath(fromUri);
            if (new File(path).exists()) {
                cache.setStatus(fromUri, CacheStatus.READY);

                final Intent alreadyInCache = new Intent();
                alreadyInCache.setAction("med.lbenj.mix2018.AudioCache.broadcast.ALREADY_IN_CACHE");
                alreadyInCache.addCategory(Intent.CATEGORY_DEFAULT);
                alreadyInCache.putExtra("med.lbenj.mix2018.extra.FROM_URI", fromUri);
                alreadyInCache.putExtra("med.lbenj.mix2018.extra.TO_PATH", path);
                alreadyInCache.putExtra("med.lbenj.mix2018.extra.AUTOPLAY", autoplay);
                sendBroadcast(alreadyInCache);

                return true;
            }
        }

        if (NetworkChecker.isAvailable()) {
            cache.setStatus(fromUri, CacheStatus.QUEUED);
            // The directory must exist before the downloader writes into it; mkdirs also returns
            // false when the directory already exists, so its result is not checked.
            new File(cache.getCacheDirectory()).mkdirs();
            // The generated path is stored on the entry first, and the downloader is given the
            // value read back with getPath.
            String toPath = cache.generatePath(fromUri);
            cache.setPath(fromUri, toPath);
            final Intent downloader = new Intent(this, FileDownloader.class);
            downloader.putExtra("med.lbenj.mix2018.extra.FROM_URI", fromUri);
            downloader.putExtra("med.lbenj.mix2018.extra.TO_PATH", cache.getPath(fromUri));
            downloader.putExtra("med.lbenj.mix2018.extra.ACCEPT_HEADER", "audio/*");
            downloader.putExtra("med.lbenj.mix2018.extra.AUTOPLAY", autoplay);
            downloader.putExtra("med.lbenj.mix2018.extra.OVERWRITE", false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            downloader.putStringArrayListExtra("med.lbenj.mix2018.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            startService(downloader);
            return true;
        }

        return false;
    }
    final void broadcastGenericError() {
        final Intent error = new Intent();
        error.setAction("med.lbenj.mix2018.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("med.lbenj.mix2018.extra.FILE", "");
        sendBroadcast(error);
    }
    final void broadcastDownloading(String fromUri, String toPath) {
        final Intent downloading = new Intent();
        downloading.setAction("med.lbenj.mix2018.AudioCache.broadcast.DOWNLOADING");
        downloading.addCategory(Intent.CATEGORY_DEFAULT);
        downloading.putExtra("med.lbenj.mix2018.extra.FROM_URI", fromUri);
        downloading.putExtra("med.lbenj.mix2018.extra.TO_PATH", toPath);
        sendBroadcast(downloading);
    }
    /**
     * The status is sent as its enum name, and the URI goes under FILE rather than FROM_URI.
     */
    final void broadcastStatusChange(String fromUri, CacheStatus status) {
        final Intent statusChange = new Intent();
        statusChange.setAction("med.lbenj.mix2018.AudioCache.broadcast.STATUS_CHANGE");
        statusChange.addCategory(Intent.CATEGORY_DEFAULT);
        statusChange.putExtra("med.lbenj.mix2018.extra.STATUS", status.name());
        statusChange.putExtra("med.lbenj.mix2018.extra.FILE", fromUri);
        sendBroadcast(statusChange);
    }
    @Override
    final public boolean contains(String fromUri) {
        return cache != null ? cache.contains(fromUri) : false;
    }
    final void broadcastDeleted(String fromUri, String toPath) {
        final Intent deleted = new Intent();
        deleted.setAction("med.lbenj.mix2018.AudioCache.broadcast.DELETED");
        deleted.addCategory(Intent.CATEGORY_DEFAULT);
        deleted.putExtra("med.lbenj.mix2018.extra.FROM_URI", fromUri);
        deleted.putExtra("med.lbenj.mix2018.extra.TO_PATH", toPath);
        sendBroadcast(deleted);
    }
    @Override
    final public boolean isCached(String fromUri) {
        return cache != null ? cache.isCached(fromUri) : false;
    }
    @Override
    final public CacheStatus getStatus(String fromUri) {
        return cache != null ? cache.getStatus(fromUri) : CacheStatus.NONE;
    }
    /**
     * Shares the ERROR action with broadcastGenericError and broadcastError; only this one adds
     * ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String fromUri, String reason) {
        final Intent error = new Intent();
        error.setAction("med.lbenj.mix2018.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("med.lbenj.mix2018.extra.ERROR_MESSAGE", reason);
        error.putExtra("med.lbenj.mix2018.extra.FILE", fromUri);
        sendBroadcast(error);
    }
    @Override
    final public String getPath(String fromUri) {
        return cache != null ? cache.getPath(fromUri) : "";
    }
    @Override
    final public String getFileName(String fromUri) {
        return cache != null ? cache.getFileName(fromUri) : "";
    }
    @Override
    final public String generatePath(String fromUri) {
        return cache != null ? cache.generatePath(fromUri) : "";
    }
    /**
     * Starts the loader service for a named file; the map itself arrives later through the loader
     * receiver. The guards match saveCache: an empty name, a null cache or the name already
     * loading stops it.
     */
    final void loadCache(String fileName) {
        if (fileName == null || fileName.length() <= 0)
            return;

        if (cache == null)
            return;

        if (fileName.equals(loadingFile))
            return;

        final Intent loader = new Intent(this, AudioCacheLoader.class);
        loader.putExtra("med.lbenj.mix2018.extra.FILENAME", fileName);
        loading = true;
        loadingFile = fileName;

        startService(loader);

        // If this load is the pending one, it is unqueued so the saver receiver does not start it
        // a second time.
        if (fileName.equals(pendingFile))
            pendingFile = "";
    }
    // Switching to another cache file saves the current one first; the load follows once saving ends.
    final public void selectCache(String fileName) {
        if (fileName == null || fileName.length() <= 0)
            return;

        // For example, with "a" loaded, selecting "b" sets pendingFile to "b" and saves "a", and
        // SAVED for "a" then loads "b". Selecting "a" again before that reply clears pendingFile,
        // so the save finishes without a load.
        if (loadedFile == null || loadedFile.length() == 0) {
            loadCache(fileName);
        } else if (!fileName.equals(loadedFile)) {
            pendingFile = fileName;
            saveCache(loadedFile);
        } else {
            pendingFile = "";
        }
    }
    /**
     * Only an entry in DOWNLOADING status gets a CANCEL sent to the downloader; every other status
     * is left unchanged. The CANCELLED status is set later, when the downloader's broadcast
     * reaches the receiver.
     */
    final public void cancelDownload(String fromUri) {
        if (cache == null)
            return;

        if (fromUri == null || fromUri.length() <= 0)
            return;

        CacheStatus status = cache.getStatus(fromUri);
        if (status == CacheStatus.QUEUED) {
        }
        else if (status == CacheStatus.DOWNLOADING) {
            Intent downloader = new Intent("med.lbenj.mix2018.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
            downloader.putExtra("med.lbenj.mix2018.extra.FROM_URI", fromUri);
            startService(downloader);
        }
    }
    /**
     * Returns false for a null cache, an empty URI or an entry that is not cached, and true
     * otherwise, including when no path is recorded.
     */
    final public boolean deleteFile(String fromUri) {
        if (cache == null)
            return false;

        if (fromUri == null || fromUri.length() <= 0)
            return false;

        if (!cache.isCached(fromUri))
            return false;

        final String toPath = cache.getPath(fromUri);
        if (toPath == null || toPath.length() <= 0)
            return true;

        // An existing file is deleted asynchronously, and DeleteTaskCallback receives the URI and
        // path for the follow-up. If the file is already gone, the entry is immediately marked
        // incomplete and READY.
        if (new File(toPath).exists()) {
            new FileDeleteTask(new DeleteTaskCallback(this, fromUri, toPath)).execute(toPath);
        } else {
            cache.setComplete(fromUri, false);
            cache.setStatus(fromUri, CacheStatus.READY);
        }

        return true;
    }
    final void broadcastSaved(String fileName) {
        final Intent saved = new Intent();
        saved.setAction("med.lbenj.mix2018.AudioCache.broadcast.SAVED");
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra("med.lbenj.mix2018.extra.FILENAME", fileName);
        sendBroadcast(saved);
    }
    final void broadcastLoaded(String fileName) {
        final Intent loaded = new Intent();
        loaded.setAction("med.lbenj.mix2018.AudioCache.broadcast.LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        loaded.putExtra("med.lbenj.mix2018.extra.FILENAME", fileName);
        sendBroadcast(loaded);
    }
    final void broadcastCancelled(String fileName) {
        final Intent cancelled = new Intent();
        cancelled.setAction("med.lbenj.mix2018.AudioCache.broadcast.CANCELLED");
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        cancelled.putExtra("med.lbenj.mix2018.extra.FILENAME", fileName);
        sendBroadcast(cancelled);
    }
    final void broadcastError(String fileName) {
        final Intent error = new Intent();
        error.setAction("med.lbenj.mix2018.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("med.lbenj.mix2018.extra.FILE", fileName);
        sendBroadcast(error);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new AudioCacheBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {

        // Starts from a fresh map when the current one is null or the shared EMPTY instance, then
        // attaches this service's listener.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();
        cache.setListener(new ServiceCacheListener(this));

        // Each receiver is created and registered only once, and the matching in-progress state is
        // reset so that no earlier save or load name blocks new requests.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("med.lbenj.mix2018.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("med.lbenj.mix2018.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("med.lbenj.mix2018.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("med.lbenj.mix2018.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
            if (downloaderReceiver != null)
                registerReceiver(downloaderReceiver, downloaderFilter);
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("med.lbenj.mix2018.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("med.lbenj.mix2018.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("med.lbenj.mix2018.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerReceiver(saverReceiver, saverFilter);
                saving = false;
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("med.lbenj.mix2018.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("med.lbenj.mix2018.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("med.lbenj.mix2018.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerReceiver(loaderReceiver, loaderFilter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    @Override
    public int onStartCommand(Intent workIntent, int flags, int startId) {
        final String action = workIntent.getAction();
        // START and SET_ITEM only start the service; SAVE_CACHE and LOAD_CACHE fall back to the
        // default file name when none is given.
        if (action.equals("med.lbenj.mix2018.AudioCache.action.START")) {

        }
        else if (action.equals("med.lbenj.mix2018.AudioCache.action.SAVE_CACHE")) {
            String fileName = workIntent.getStringExtra("med.lbenj.mix2018.extra.FILENAME");
            if (fileName == null || fileName.length() == 0)
                fileName = "med.lbenj.mix2018_cache.dat";
            saveCache(fileName);
        }
        else if (action.equals("med.lbenj.mix2018.AudioCache.action.LOAD_CACHE")) {
            String fileName = workIntent.getStringExtra("med.lbenj.mix2018.extra.FILENAME");
            if (fileName == null || fileName.length() == 0)
                fileName = "med.lbenj.mix2018_cache.dat";
            loadCache(fileName);
        }
        else if (action.equals("med.lbenj.mix2018.AudioCache.action.SET_ITEM")) {

        }
        else if (action.equals("med.lbenj.mix2018.AudioCache.action.DOWNLOAD")) {
            final String fromUri = workIntent.getStringExtra("med.lbenj.mix2018.extra.FROM_URI");
            boolean overwrite = workIntent.getBooleanExtra("med.lbenj.mix2018.extra.OVERWRITE", false);
            boolean autoplay = workIntent.getBooleanExtra("med.lbenj.mix2018.extra.AUTOPLAY", false);
            downloadFile(fromUri, overwrite, autoplay);
        }
        else if (action.equals("med.lbenj.mix2018.AudioCache.action.DELETE")) {
            final String fromUri = workIntent.getStringExtra("med.lbenj.mix2018.extra.FROM_URI");
            deleteFile(fromUri);
        }
        // If the system kills the service, it is not recreated unless new start intents are
        // pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {

        // The receivers are unregistered before the final save, so that save's result is not
        // handled by this instance.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            // Clearing savingFile here means a save of loadedFile that was already running does
            // not make the final saveCache call return early.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }

        // The save must run before cache is set to null, because saveCache returns early when
        // cache is null. It also returns early when loadedFile is empty.
        saveCache(loadedFile);

        if (cache != null)
            cache.setListener(null);
        cache = null;
    }

}
