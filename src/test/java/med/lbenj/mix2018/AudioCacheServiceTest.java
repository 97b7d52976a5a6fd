/*
 * Robolectric tests that drive AudioCacheService only through Host: each step is a start intent,
 * and Host.await runs the services and the main looper until a condition holds. Results are read
 * from the broadcasts Host kept and from the service's AudioCache methods. Each test begins with
 * start, so the service exists before any other step.
 */
package med.lbenj.mix2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Only a key and a file name here; no test in this class fetches it.
     */
    private static final String URI = "http://127.0.0.1/music/a.mp3";
    private final Host host = new Host();

    /**
     * await with a condition that already holds runs exactly one turn, enough for the service to
     * be created and handle START.
     */
    private AudioCacheService start() throws Exception {
        host.app.startService(host.step("START", null));
        host.await(() -> true);
        return host.service();
    }

    /**
     * Counts registered receivers whose classes are nested in AudioCacheService, which leaves out
     * Host's own receiver.
     */
    private long serviceReceivers() {
        return shadowOf(host.app).getRegisteredReceivers().stream().map(ShadowApplication.Wrapper::getBroadcastReceiver)
                .filter(receiver -> receiver.getClass().getName().startsWith("med.lbenj.mix2018.AudioCacheService$")).count();
    }

    @Test
    public void startRegistersTheReceiversAndDestroySavesTheLoadedFile() throws Exception {
        AudioCacheService service = start();
        assertEquals(3, serviceReceivers());
        // mine.dat does not exist yet, so this load yields an empty cache and no file is written.
        host.app.startService(host.step("LOAD_CACHE", "mine.dat"));
        host.await(() -> host.received("LOADED").size() == 1);
        service.setComplete(URI, true);
        assertFalse(host.app.getFileStreamPath("mine.dat").exists());

        // Destroying must unregister all three receivers and save the loaded cache back to
        // mine.dat, which await then waits to see.
        host.destroyService();
        assertEquals(0, serviceReceivers());
        host.await(() -> host.app.getFileStreamPath("mine.dat").exists());
    }

    @Test
    public void aBoundClientReachesTheServiceAndItsStatusChangesAreBroadcast() throws Exception {
        AudioCacheService service = start();
        // onBind is called directly, as a bound client in the same process would receive the
        // binder.
        AudioCacheBinder binder = (AudioCacheBinder) service.onBind(new Intent(host.app, AudioCacheService.class));
        binder.getService().setStatus(URI, CacheStatus.READY);
        // The status set through the binder must come back as one STATUS_CHANGE whose FILE is the
        // URI and whose STATUS is the constant's name.
        host.await(() -> host.received("STATUS_CHANGE").size() == 1);
        Intent change = host.received("STATUS_CHANGE").get(0);
        assertEquals("READY", change.getStringExtra("med.lbenj.mix2018.extra.STATUS"));
        assertEquals(URI, change.getStringExtra("med.lbenj.mix2018.extra.FILE"));
        assertEquals(CacheStatus.READY, service.getStatus(URI));
    }

    @Test
    public void anEntryIsCachedOnlyOnceItsDownloadIsComplete() throws Exception {
        AudioCacheService service = start();
        // An unknown URI is absent and reads as NONE; a setter then creates the entry, but only
        // setComplete makes it cached.
        assertFalse(service.contains(URI));
        assertEquals(CacheStatus.NONE, service.getStatus(URI));
        service.setStatus(URI, CacheStatus.QUEUED);
        assertTrue(service.contains(URI));
        assertFalse(service.isCached(URI));
        service.setComplete(URI, true);
        assertTrue(service.isCached(URI));
    }

    @Test
    public void aNewPathIsNamedAfterTheUriAndTakesNoExistingFile() throws Exception {
        AudioCacheService service = start();
        assertEquals("a.mp3", service.getFileName(URI));
        File first = new File(service.generatePath(URI));
        assertEquals(new File(service.getCacheDirectory(), "a.mp3"), first);
        // generatePath creates nothing, so the directory and file are made here to take a.mp3.
        first.getParentFile().mkdirs();
        assertTrue(first.createNewFile());
        // With a.mp3 taken, the next free path is a-1.mp3 in the same directory.
        assertEquals(new File(service.getCacheDirectory(), "a-1.mp3").getPath(), service.generatePath(URI));
    }

    @Test
    public void deleteRemovesTheCachedFileAndLeavesTheEntryReady() throws Exception {
        AudioCacheService service = start();
        File file = new File(service.generatePath(URI));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] { 1, 2, 3 });
        service.setPath(URI, file.getPath());
        service.setComplete(URI, true);
        // deleteFile must refuse, with false, a URI the cache holds no entry for.
        assertFalse(service.deleteFile("http://127.0.0.1/music/other.mp3"));

        // DELETE must remove the file in the background and then broadcast DELETED with the URI
        // and the file's path.
        host.app.startService(host.step("DELETE", URI));
        host.await(() -> host.received("DELETED").size() == 1);
        Intent deleted = host.received("DELETED").get(0);
        assertEquals(URI, deleted.getStringExtra("med.lbenj.mix2018.extra.FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra("med.lbenj.mix2018.extra.TO_PATH"));
        assertFalse(file.exists());
        // The entry outlives its file: not cached, status READY.
        assertFalse(service.isCached(URI));
        assertEquals(CacheStatus.READY, service.getStatus(URI));
    }

    @Test
    public void aSavedCacheLoadsBackIntoAFreshServiceThatStillBroadcastsItsChanges() throws Exception {
        AudioCacheService service = start();
        service.setPath(URI, "/music/a.mp3");
        service.setProgressStatus(URI, 100, CacheStatus.DOWNLOADED);
        service.setComplete(URI, true);
        // With a null FILENAME the save must fall back to med.lbenj.mix2018_cache.dat.
        host.app.startService(host.step("SAVE_CACHE", null));
        host.await(() -> host.received("SAVED").size() == 1);
        assertEquals("med.lbenj.mix2018_cache.dat", host.received("SAVED").get(0).getStringExtra("med.lbenj.mix2018.extra.FILENAME"));

        // A destroyed service is replaced at the next start, so fresh is a new object that only
        // the load can have filled.
        host.destroyService();
        host.app.startService(host.step("LOAD_CACHE", null));
        host.await(() -> host.received("LOADED").size() == 1);
        AudioCacheService fresh = host.service();
        assertNotSame(service, fresh);
        assertEquals("/music/a.mp3", fresh.getPath(URI));
        assertEquals(CacheStatus.DOWNLOADED, fresh.getStatus(URI));
        assertEquals(100, fresh.getItem(URI).progress);
        assertTrue(fresh.isCached(URI));

        // The loaded map must still have a listener, so one more status change must give one more
        // STATUS_CHANGE.
        int changes = host.received("STATUS_CHANGE").size();
        fresh.setStatus(URI, CacheStatus.READY);
        host.await(() -> host.received("STATUS_CHANGE").size() == changes + 1);
    }

    @Test
    public void selectingAnotherCacheSavesTheLoadedOneThenLoadsTheChosenOne() throws Exception {
        AudioCacheService service = start();
        // first.dat does not exist yet, so its load gives an empty cache.
        service.selectCache("first.dat");
        host.await(() -> host.received("LOADED").size() == 1);
        service.setComplete(URI, true);

        // Selecting another cache must save first.dat before loading second.dat, so the first
        // SAVED names first.dat and the URI is gone from the map now in use.
        service.selectCache("second.dat");
        host.await(() -> host.received("LOADED").size() == 2);
        assertEquals("first.dat", host.received("SAVED").get(0).getStringExtra("med.lbenj.mix2018.extra.FILENAME"));
        assertFalse(service.contains(URI));

        // Returning to first.dat must load the entry saved with it.
        service.selectCache("first.dat");
        host.await(() -> host.received("LOADED").size() == 3);
        assertTrue(service.isCached(URI));
    }

    @Test
    public void aCacheFileThatCannotBeWrittenOrReadIsAnError() throws Exception {
        AudioCacheService service = start();
        // A name with a path separator is not a valid private file name, so both the save and the
        // load must end in ERROR.
        host.app.startService(host.step("SAVE_CACHE", "no/such.dat"));
        host.await(() -> host.received("ERROR").size() == 1);
        host.app.startService(host.step("LOAD_CACHE", "no/such.dat"));
        host.await(() -> host.received("ERROR").size() == 2);
        assertEquals("", service.loadedFile);
        // Neither failed step may report success.
        assertTrue(host.received("SAVED").isEmpty() && host.received("LOADED").isEmpty());
    }
}
