package med.lbenj.mix2018;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The start: runs AudioCacheService in its host, Robolectric, through the steps given in -Dsteps, and prints
// every broadcast that comes back, with its extras, until they stop. Left out of the plain test run:
//   mvn -q -B test -Dtest=Start -Dsteps=DOWNLOAD=http://127.0.0.1:8000/a.mp3,SAVE_CACHE=mine.dat
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        int printed = 0;
        // With no -Dsteps, a single START step runs.
        for (String step : System.getProperty("steps", "START").split(",")) {
            // Limit 2 keeps any later '=' in the value, so a URL with a query string survives; a
            // step with no '=' passes null.
            String[] parts = step.trim().split("=", 2);
            System.out.println("> " + parts[0] + (parts.length > 1 ? " " + parts[1] : ""));
            host.app.startService(host.step(parts[0], parts.length > 1 ? parts[1] : null));
            // The broadcasts have stopped after two seconds with none and with no service asked for.
            for (long quiet = System.currentTimeMillis() + 2000; System.currentTimeMillis() < quiet; Thread.sleep(10)) {
                if (host.run())
                    quiet = System.currentTimeMillis() + 2000;
                // printed is kept across steps, so each broadcast prints once, including ones that
                // arrive late from an earlier step.
                for (; printed < host.broadcasts.size(); printed++) {
                    Intent broadcast = host.broadcasts.get(printed);
                    // Actions and keys without these prefixes print whole.
                    StringBuilder line = new StringBuilder(broadcast.getAction().replace("med.lbenj.mix2018.AudioCache.broadcast.", ""));
                    for (String key : broadcast.getExtras().keySet())
                        line.append(' ').append(key.replace("med.lbenj.mix2018.extra.", "")).append('=').append(broadcast.getExtras().get(key));
                    System.out.println(line);
                    quiet = System.currentTimeMillis() + 2000;
                }
            }
        }
    }
}
