/*
 * Takes the AUDIO_CACHE map and a FILENAME from the intent, replaces that private file with the
 * map's marshalled Parcel bytes, and answers with a SAVED or ERROR broadcast that carries the
 * FILENAME.
 */
package med.lbenj.mix2018;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.IOException;
import java.io.OutputStream;

// Writes the cache, in its Parcel form, to a file among the app's private files, off the main thread.
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("med.lbenj.mix2018.extra.FILENAME");
        final AudioCacheMap cache = intent.getParcelableExtra("med.lbenj.mix2018.extra.AUDIO_CACHE");
        String result = "SAVED";
        final Parcel parcel = Parcel.obtain();
        try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
            cache.writeToParcel(parcel, 0);
            out.write(parcel.marshall());
        } catch (IOException | IllegalArgumentException e) {
            // openFileOutput throws IllegalArgumentException for a name with a path separator,
            // such as no/such.dat in the tests; this and a write failure both broadcast ERROR.
            result = "ERROR";
        } finally {
            parcel.recycle();
        }

        final Intent saved = new Intent("med.lbenj.mix2018.AudioCacheSaver.broadcast." + result);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra("med.lbenj.mix2018.extra.FILENAME", fileName);
        sendBroadcast(saved);
    }
}
