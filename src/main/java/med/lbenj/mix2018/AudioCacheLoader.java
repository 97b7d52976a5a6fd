/*
 * Takes a FILENAME extra naming one of the app's private files and rebuilds an AudioCacheMap from
 * its bytes through a Parcel. It answers with one broadcast carrying that FILENAME: LOADED with
 * the map under AUDIO_CACHE, or ERROR when reading or decoding throws.
 */
package med.lbenj.mix2018;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.IOException;
import java.io.InputStream;

// Reads a cache file that AudioCacheSaver wrote, off the main thread; a file not written yet loads as an empty cache.
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("med.lbenj.mix2018.extra.FILENAME");
        final Intent loaded = new Intent("med.lbenj.mix2018.AudioCacheLoader.broadcast.LOADED");
        final Parcel parcel = Parcel.obtain();
        try {
            AudioCacheMap cache = new AudioCacheMap();
            if (getFileStreamPath(fileName).exists()) {
                byte[] data;
                try (InputStream in = openFileInput(fileName)) {
                    data = in.readAllBytes();
                }
                parcel.unmarshall(data, 0, data.length);
                // unmarshall leaves the read position at the end of the data, so it is put back to
                // zero before the map reads from it.
                parcel.setDataPosition(0);
                cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
            }
            loaded.putExtra("med.lbenj.mix2018.extra.AUDIO_CACHE", cache);
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers a bad status name in the data and the
            // IllegalArgumentException Android throws for a name with a path separator; this
            // broadcast has no AUDIO_CACHE extra.
            loaded.setAction("med.lbenj.mix2018.AudioCacheLoader.broadcast.ERROR");
        } finally {
            parcel.recycle();
        }

        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        loaded.putExtra("med.lbenj.mix2018.extra.FILENAME", fileName);
        sendBroadcast(loaded);
    }
}
