/*
 * Each queued intent names a source URI and a TO_PATH. The worker checks the target, sends the
 * HTTP request, vets the status and content type and streams the body into the file. It reports by
 * broadcast, each with FROM_URI: DOWNLOADING once the body starts, then DOWNLOADED, CANCELLED or
 * ERROR. A cancelled URI goes into a set on the main thread, which copy polls between chunks on
 * the worker.
 */
package med.lbenj.mix2018;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Downloads one URI at a time off the main thread; a CANCEL intent is taken at once, not queued behind them.
public class FileDownloader extends IntentService {

    /**
     * Concurrent because the main thread adds while the worker reads and removes; a URI leaves it
     * when that URI's download ends, whatever the outcome.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ("med.lbenj.mix2018.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra("med.lbenj.mix2018.extra.FROM_URI"));
            // Returning without super keeps the cancel out of the worker's queue, so it takes
            // effect during a running download.
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fromUri = intent.getStringExtra("med.lbenj.mix2018.extra.FROM_URI");
        final String toPath = intent.getStringExtra("med.lbenj.mix2018.extra.TO_PATH");
        final File file = new File(toPath);
        boolean writing = false;
        try {
            // Checked before writing is set, so an existing file that blocks the download is never
            // deleted by the error path.
            if (file.exists() && !intent.getBooleanExtra("med.lbenj.mix2018.extra.OVERWRITE", false))
                throw new IOException("File already exists: " + toPath);

            // new URL throws MalformedURLException, an IOException, so a bad URI also ends in
            // ERROR.
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            try {
                String accept = intent.getStringExtra("med.lbenj.mix2018.extra.ACCEPT_HEADER");
                if (accept != null)
                    connection.setRequestProperty("Accept", accept);
                int code = connection.getResponseCode();
                // Only 2xx passes: 404 / 100 is 4 and fails, 204 / 100 is 2 and passes, and the -1
                // for a reply that is not valid HTTP gives 0 and fails.
                if (code / 100 != 2)
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                String type = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra("med.lbenj.mix2018.extra.UNACCEPTABLE_MIME_TYPES");
                // Parameters and case are dropped first, so text/html; charset=utf-8 is looked up
                // as text/html; the list must hold bare lowercase types.
                if (type != null && unacceptable != null
                        && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
                    throw new IOException("Unacceptable content type: " + type);

                sendBroadcast(status("DOWNLOADING", fromUri).putExtra("med.lbenj.mix2018.extra.TO_PATH", toPath));
                // From here on a partial file may exist, so the error path deletes it.
                writing = true;
                if (!copy(connection.getInputStream(), file, fromUri)) {
                    file.delete();
                    sendBroadcast(status("CANCELLED", fromUri));
                    return;
                }
            } finally {
                // Runs on every way out, including the cancel return and thrown errors.
                connection.disconnect();
            }
            sendBroadcast(status("DOWNLOADED", fromUri)
                    .putExtra("med.lbenj.mix2018.extra.TO_PATH", toPath)
                    .putExtra("med.lbenj.mix2018.extra.AUTOPLAY", intent.getBooleanExtra("med.lbenj.mix2018.extra.AUTOPLAY", false)));
        } catch (IOException e) {
            if (writing)
                file.delete();
            // A message-less exception is named by its class, so every ERROR broadcast carries
            // some reason.
            String reason = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            sendBroadcast(status("ERROR", fromUri).putExtra("med.lbenj.mix2018.extra.ERROR_MESSAGE", reason));
        } finally {
            cancelled.remove(fromUri);
        }
    }

    // Copies the body into the file; false when the download is cancelled on the way.
    private boolean copy(InputStream body, File file, String fromUri) throws IOException {
        try (InputStream in = body; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) {
                // Checked after each read, so a cancel is seen at the next chunk of up to 8192
                // bytes and that chunk is not written.
                if (cancelled.contains(fromUri))
                    return false;
                out.write(buffer, 0, read);
            }
        }
        return true;
    }

    private static Intent status(String broadcast, String fromUri) {
        // Every action is med.lbenj.mix2018.FileDownloader.broadcast.<broadcast> in the default
        // category with FROM_URI set; callers add other extras.
        final Intent status = new Intent("med.lbenj.mix2018.FileDownloader.broadcast." + broadcast);
        status.addCategory(Intent.CATEGORY_DEFAULT);
        status.putExtra("med.lbenj.mix2018.extra.FROM_URI", fromUri);
        return status;
    }
}
