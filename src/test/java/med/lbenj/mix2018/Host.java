package med.lbenj.mix2018;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

// Plays Android's part: starts each service asked for with startService (one instance a class),
// runs the main looper, and keeps every AudioCache broadcast that comes back.
class Host {

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * One controller per service class, so each class has a single instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Each start gets a new start id.
     */
    private int startId;

    Host() {
        IntentFilter filter = new IntentFilter();
        // A broadcast that is not listed here is never recorded.
        for (String broadcast : new String[] { "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR" })
            filter.addAction("med.lbenj.mix2018.AudioCache.broadcast." + broadcast);
        // The services add CATEGORY_DEFAULT, and an intent matches only if the filter lists every
        // category the intent has.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    // The intent for a step: med.lbenj.mix2018.AudioCache.action.<step> to AudioCacheService.
    Intent step(String step, String value) {
        Intent intent = new Intent("med.lbenj.mix2018.AudioCache.action." + step, null, app, AudioCacheService.class);
        // Both extras hold the value, so one helper serves steps keyed by URI and steps keyed by
        // file name.
        intent.putExtra("med.lbenj.mix2018.extra.FROM_URI", value);
        intent.putExtra("med.lbenj.mix2018.extra.FILENAME", value);
        return intent;
    }

    // Starts what was asked for and runs the main looper, until done holds (ten seconds at most).
    void await(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        // run comes before the first check, so intents started just before await are always
        // delivered.
        for (run(); !done.getAsBoolean(); run()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(5);
        }
    }

    // The AudioCache broadcasts <broadcast> received so far, oldest first.
    List<Intent> received(String broadcast) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts)
            if (intent.getAction().equals("med.lbenj.mix2018.AudioCache.broadcast." + broadcast))
                found.add(intent);
        return found;
    }

    // One turn: starts the services asked for and idles the main looper; false when nothing was asked for.
    boolean run() throws ClassNotFoundException {
        // Idling first handles pending broadcasts, which may start services, before the queue is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        boolean started = false;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; started = true) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                // Built and created once; later intents reuse this instance.
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, controller);
            }
            // Idling after each command lets its broadcasts start further services within the same
            // turn.
            controller.withIntent(intent).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return started;
    }

    AudioCacheService service() {
        // Throws if AudioCacheService has not been started.
        return (AudioCacheService) services.get(AudioCacheService.class.getName()).get();
    }

    // Android destroys the service; a later start makes a new one.
    void destroyService() {
        // Throws if the service was never started.
        services.remove(AudioCacheService.class.getName()).destroy();
    }
}
