/*
 * Tests AudioCacheService by direct calls on the service object taken from its binder and by
 * intents started for it, with AudioServer supplying the files. Before each test, a receiver
 * records every local broadcast from the service. Host then makes the service bindable, and the
 * test binds and runs the looper until the connection hands over the service. Tests wait on the
 * recorded entries. After each test, the server closes and Host destroys the service and resets
 * the broadcast manager.
 */
package com.lorrolia.djmakebundemremixviral;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of AudioCacheService, bound and started as the app does, downloading from a loopback
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PACKAGE = "com.lorrolia.djmakebundemremixviral";
    private static final String FROM_URI = PACKAGE + ".extra.FROM_URI";
    private static final String FILENAME = PACKAGE + ".extra.FILENAME";

    private final Application context = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    /**
     * Holds one entry per received broadcast, such as "DOWNLOADED" or "STATUS_CHANGE QUEUED";
     * tests clear it before waiting for a name that may already be there.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private AudioServer server;
    private AudioCacheService service;

    @Before
    public void bind() throws Exception {
        server = new AudioServer();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"SAVED", "ALREADY_IN_CACHE", "LOADED", "DELETED", "CANCELLED", "ERROR", "DOWNLOADING", "DOWNLOADED", "STATUS_CHANGE"}) {
            filter.addAction(PACKAGE + ".AudioCache.broadcast." + name);
        }
        // An intent matches only if the filter has each of the intent's categories, so DEFAULT is
        // listed to let broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String status = intent.getStringExtra(PACKAGE + ".extra.STATUS");
                // Keeps the action's last dot-separated part plus any status extra: an action
                // ending in .STATUS_CHANGE with status QUEUED is recorded as "STATUS_CHANGE
                // QUEUED".
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
            }
        }, filter);
        // Must come before bindService so that the bind below is answered with the service's own
        // binder.
        host.bindable(AudioCacheService.class);
        context.bindService(new Intent(context, AudioCacheService.class), new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = ((ServiceBinder<AudioCacheService>) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection arrives only while the main looper runs, so the test drives the looper
        // here for up to five seconds.
        host.runUntil(() -> service != null, 5000);
    }

    @After
    public void stop() throws Exception {
        server.close();
        // Without Host.stop, the receiver registered above would stay in the shared
        // LocalBroadcastManager and record the next test's broadcasts.
        host.stop();
    }

    private void runUntil(String broadcast) throws Exception {
        // Returns as soon as the entry is present, even if it came from an earlier broadcast, and
        // the failure message lists all recorded entries.
        assertTrue(broadcast + " in " + broadcasts, host.runUntil(() -> broadcasts.contains(broadcast), 10000));
    }

    private Intent request(String action) {
        // Explicit intent whose action is the package name plus .AudioCache.action. and the given
        // name, such as DELETE; Host delivers it to onStartCommand.
        return new Intent(PACKAGE + ".AudioCache.action." + action, null, context, AudioCacheService.class);
    }

    /**
     * The service must accept the request, and the wait ends at the first DOWNLOADED recorded, so
     * callers use this helper before any other download.
     */
    private String download(String name) throws Exception {
        String uri = server.url(name);
        assertTrue(service.download(uri));
        runUntil("DOWNLOADED");
        return uri;
    }

    private static AudioCacheMap read(File file) throws Exception {
        return AudioCacheMap.readFrom(file, 10);
    }

    @Test
    public void downloadsIntoTheCacheInTheForeground() throws Exception {
        service.selectFile("download.json");
        String uri = server.url("slow track.mp3");
        // Its broadcast is looked for at the end among the context's system broadcasts, which the
        // local receiver does not record.
        PendingIntent autoplay = PendingIntent.getBroadcast(context, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        context.startService(request("DOWNLOAD").putExtra(FROM_URI, uri)
                .putExtra(PACKAGE + ".extra.AUTOPLAY", true).putExtra(PACKAGE + ".extra.AUTOPLAY_INTENT", autoplay));
        runUntil("DOWNLOADING");
        // Between DOWNLOADING and the release, the service must be in the foreground, showing a
        // notification titled Downloading.
        assertFalse(shadowOf(service).isForegroundStopped());
        assertEquals("Downloading", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        server.release.countDown();
        runUntil("DOWNLOADED");

        assertTrue(broadcasts.indexOf("DOWNLOADING") < broadcasts.indexOf("DOWNLOADED"));
        assertEquals(Arrays.asList("audio/*"), server.accepts);
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem(uri).status);
        // The stored name replaces the space: "slow track.mp3" becomes "slow_track.mp3".
        assertEquals("slow_track.mp3", service.getFileName(service.getPath(uri)));
        assertArrayEquals(AudioServer.AUDIO, Files.readAllBytes(new File(service.getPath(uri)).toPath()));
        assertEquals("autoplay", shadowOf(context).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        // A cached file is not fetched again, and the foreground is not entered for it
        assertTrue(service.download(uri));
        runUntil("ALREADY_IN_CACHE");
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(1, server.accepts.size());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String uri = server.url("slow.mp3");
        service.download(uri);
        service.cancelDownload(uri);
        // With a condition that is always true and no timeout, this delivers any pending started
        // intents and idles the looper for one 10 ms step, then returns.
        host.runUntil(() -> true, 0);
        server.release.countDown();
        // Waits on the item's status, since this test expects no particular broadcast for a
        // cancel.
        host.runUntil(() -> service.getCacheItem(uri).status == CacheItem.CacheStatus.CANCELLED, 10000);

        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getCacheItem(uri).status);
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getPath(uri)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deletesACachedDownload() throws Exception {
        String uri = download("delete.mp3");
        String path = service.getPath(uri);
        context.startService(request("DELETE").putExtra(FROM_URI, uri));
        runUntil("DELETED");
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void savesTheCacheWhenAskedOrWhenChanged() throws Exception {
        service.selectFile("save.json");
        service.setStatus("a", CacheItem.CacheStatus.QUEUED);
        context.startService(request("SAVE_CACHE").putExtra(FILENAME, "save.json"));
        runUntil("SAVED");
        assertTrue(read(context.getFileStreamPath("save.json")).contains("a"));

        broadcasts.clear();
        // With ONLY_IF_CHANGED and nothing changed since the last save, no SAVED may arrive during
        // a fixed 300 ms run.
        Intent ifChanged = request("SAVE_CACHE").putExtra(PACKAGE + ".extra.ONLY_IF_CHANGED", true);
        context.startService(ifChanged);
        host.runUntil(() -> false, 300);
        assertFalse(broadcasts.contains("SAVED"));

        Thread.sleep(2);
        // After this change the same request must bring SAVED, and the file must hold b with value
        // 7.
        service.setValueAndStatus("b", 7, CacheItem.CacheStatus.READY);
        context.startService(ifChanged);
        runUntil("SAVED");
        assertEquals(7, read(context.getFileStreamPath("save.json")).getItem("b").value);
    }

    @Test
    public void loadsTheCurrentCacheFile() throws Exception {
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.setPath("a", "/music/a.mp3");
        saved.writeTo(context.getFileStreamPath("load.json"));
        service.selectFile("load.json");
        runUntil("LOADED");
        assertEquals("/music/a.mp3", service.getPath("a"));

        saved.setPath("b", "/music/b.mp3");
        saved.writeTo(context.getFileStreamPath("load.json"));
        broadcasts.clear();
        // Without a FILENAME extra, the selected file is reloaded, so the entry written since then
        // becomes tracked.
        context.startService(request("LOAD_CACHE"));
        runUntil("LOADED");
        assertTrue(service.isTracked("b"));

        // A missing file is reported as an error
        context.startService(request("LOAD_CACHE").putExtra(FILENAME, "missing.json"));
        runUntil("ERROR");
    }

    @Test
    public void selectsAFileAndMergesAnotherIntoIt() throws Exception {
        // The first file selected keeps the entries set before it
        service.setValue("kept", 1);
        service.selectFile("first.json");
        assertEquals(1, service.getCacheItem("kept").value);
        // a is marked before the merge, so it stays cached but keeps an empty path rather than the
        // other file's /music/old-a.mp3, while untracked b takes its path from that file.
        service.setFlag("a", true);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setPath("b", "/music/b.mp3");
        other.setPath("a", "/music/old-a.mp3");
        File otherFile = context.getFileStreamPath("other.json");
        other.writeTo(otherFile);

        service.requestLoad("other.json");
        runUntil("LOADED");
        assertTrue(service.isCached("a"));
        assertEquals("", service.getPath("a"));
        assertEquals("/music/b.mp3", service.getPath("b"));
        assertTrue(host.runUntil(() -> !otherFile.exists(), 5000));

        // Switching files saves the current map into first.json, so b ends up there and leaves the
        // service's tracked set.
        service.selectFile("second.json");
        runUntil("SAVED");
        assertFalse(service.isTracked("b"));
        assertTrue(read(context.getFileStreamPath("first.json")).contains("b"));
    }

    @Test
    public void recordsADownloadForAnotherCacheFileThroughTheUpdater() throws Exception {
        service.selectFile("before.json");
        String uri = server.url("slow-update.mp3");
        service.download(uri);
        host.runUntil(() -> true, 0);
        // The download starts while before.json is selected and finishes after after.json is
        // selected; its result lands in before.json, with the file it names on disk, and not in
        // the current map.
        service.selectFile("after.json");
        server.release.countDown();
        runUntil("DOWNLOADED");

        assertFalse(service.isTracked(uri));
        AudioCacheMap before = read(context.getFileStreamPath("before.json"));
        assertTrue(before.isCached(uri));
        assertArrayEquals(AudioServer.AUDIO, Files.readAllBytes(new File(before.getPath(uri)).toPath()));
        assertTrue(host.runUntil(() -> shadowOf(service).isForegroundStopped(), 5000));
    }

    @Test
    public void readsAndSetsItemsThroughTheBinder() throws Exception {
        service.setStatus("a", CacheItem.CacheStatus.QUEUED);
        service.setValueAndStatus("a", 3, CacheItem.CacheStatus.ERROR);
        service.setValue("a", 4);
        service.setFlag("a", true);
        host.runUntil(() -> false, 50);
        // Only the two status changes broadcast; setValue and setFlag send nothing within the 50
        // ms run.
        assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE ERROR"), broadcasts);
        CacheItem item = service.getCacheItem("a");
        // setValue and setFlag leave the ERROR status set before them, and setFlag(true) shows as
        // downloaded.
        assertEquals(Arrays.asList(4, true, CacheItem.CacheStatus.ERROR), Arrays.asList(item.value, item.downloaded, item.status));
        assertTrue(service.isTracked("a") && service.isCached("a") && !service.isTracked("b"));
        assertEquals(CacheItem.CacheStatus.READY, service.getCacheItem("b").status);
        assertTrue(service.getCacheDirectory().endsWith("/Android/data/" + PACKAGE + "/cache/audio"));
        assertEquals("a.mp3", service.getFileName("/music/a.mp3"));
    }

    @Test
    public void failedDownloadsAreErrors() throws Exception {
        // Both names lead to failed downloads; each must end as ERROR with nothing cached or left
        // on disk.
        for (String name : new String[] {"missing.mp3", "page.mp3"}) {
            broadcasts.clear();
            String uri = server.url(name);
            service.download(uri);
            runUntil("ERROR");
            assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(uri).status);
            assertFalse(service.isCached(uri));
            assertFalse(new File(service.getPath(uri)).exists());
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void evictingTheEldestEntryDeletesItsFile() throws Exception {
        String uri = download("evicted.mp3");
        String path = service.getPath(uri);
        // Adds defaultCacheSize new keys after the one download, bringing the count to one more
        // than that size, after which the eldest entry, the download, is evicted and its file
        // deleted.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            service.setFlag("uri" + i, false);
        }
        runUntil("DELETED");
        assertFalse(service.isTracked(uri));
        assertFalse(new File(path).exists());
    }
}
