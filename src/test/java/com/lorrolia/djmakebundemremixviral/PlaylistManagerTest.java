/*
 * Runs the same tests against two playlist manager services, each paired with the name of its
 * status-reading method. Their static methods are reached by reflection through call(), and
 * requests are intents built from the manager's own action prefix. A local broadcast receiver
 * collects every result broadcast. run() then turns those into names such as "ERROR ERROR_LOADING"
 * for comparison. The current playlist is cleared before each test, so a test starts with none
 * unless it sets one.
 */
package com.lorrolia.djmakebundemremixviral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.lorrolia.djmakebundemremixviral.Audioplayer_1610247451_6d048a5d50_PlaylistManager.extra;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each job of both playlist managers, through their intents and local broadcasts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * One day in milliseconds, used to backdate files and set maximum ages.
     */
    private static final long DAY = 86400000L;

    /**
     * The service class under test, supplied by managers() for each parameter row.
     */
    private final Class<? extends Service> manager;
    private final String statusReader;
    private final String prefix;
    private final ContextWrapper context = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private final List<Intent> broadcasts = new ArrayList<>();

    public PlaylistManagerTest(Class<? extends Service> manager, String statusReader) throws Exception {
        this.manager = manager;
        this.statusReader = statusReader;
        // Each manager supplies its own prefix, so actions, broadcasts and the preferences name
        // all derive from it.
        prefix = (String) call("getActionPrefix");
    }

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // The first element of each row names the run; the second is the status method, which
        // differs between the two managers.
        return Arrays.asList(new Object[][] {
                {Audioplayer_1610246658_5a7021a396_PlaylistManager.class, "getStatus"},
                {Audioplayer_1610247451_6d048a5d50_PlaylistManager.class, "readStatus"}});
    }

    @Before
    public void listen() throws Exception {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // An intent matches only if every one of its categories is in the filter, so DEFAULT is
        // added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The cast to Object passes one null argument instead of a null varargs array, so the
        // one-parameter setter is found.
        call("setCurrentPlaylist", (Object) null);
    }

    @After
    public void stop() throws Exception {
        host.stop();
    }

    private Object call(String name, Object... args) throws Exception {
        // The first declared method matching by name and argument count is picked, without
        // checking parameter types. invoke(null, ...) means only static methods can be called this
        // way.
        for (Method method : manager.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private Intent request(String action, String filename) {
        // The explicit component sends the request straight to the manager class under test.
        return new Intent(prefix + "action." + action, null, context, manager).putExtra(extra.FILENAME, filename);
    }

    /**
     * Starts the intents and returns the names of the broadcasts that follow, with each status.
     */
    private List<String> run(int count, Intent... intents) throws Exception {
        // Cleared first so each result holds only the broadcasts caused by these intents.
        broadcasts.clear();
        for (Intent intent : intents) {
            context.startService(intent);
        }
        // Waits for at least count broadcasts or 10 seconds; on timeout the shorter list is
        // returned, so the assertion shows what arrived.
        host.runUntil(() -> broadcasts.size() >= count, 10000);
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String status = intent.getStringExtra(extra.STATUS);
            // Strips prefix plus "broadcast." and appends any status. For example prefix +
            // "broadcast.PLAYLIST_NOT_LOADED" with status STALE becomes "PLAYLIST_NOT_LOADED
            // STALE".
            names.add(intent.getAction().substring(prefix.length() + "broadcast.".length()) + (status != null ? " " + status : ""));
        }
        return names;
    }

    private static Playlist playlist(String id, String... titles) {
        Playlist playlist = new Playlist();
        playlist.id = id;
        for (String title : titles) {
            AudioItem item = new AudioItem();
            item.title = title;
            // These URLs are only stored in the playlist; no test here fetches them.
            item.path = "http://localhost/" + title + ".mp3";
            playlist.tracks.add(item);
        }
        return playlist;
    }

    private File save(String filename, Playlist playlist, long age) throws Exception {
        new Playlist.PlaylistLoader(playlist).save(context, filename);
        File file = context.getFileStreamPath(filename);
        // Backdating the modification time makes the file appear that old to age checks: 2 * DAY
        // makes it two days old.
        file.setLastModified(System.currentTimeMillis() - age);
        return file;
    }

    @Test
    public void loadsAPlaylistFile() throws Exception {
        save("load.json", playlist("saved", "One", "Two"), 0);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(1, (Intent) call("createLoadIntent", context, "load.json")));
        assertEquals("saved", broadcasts.get(0).getStringExtra(extra.PLAYLIST_ID));
        Playlist current = (Playlist) call("getCurrentPlaylist");
        assertEquals("Two", current.tracks.get(1).title);
        assertSame(current, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, call(statusReader, context));
    }

    @Test
    public void loadRejectsMissingStaleAndUnnamedFiles() throws Exception {
        // The file is two days old, so each maximum age below is compared against that.
        save("old.json", playlist("old", "One"), 2 * DAY);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(1, request("LOAD", "missing.json")));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run(1, request("LOAD", "old.json").putExtra(extra.MAX_AGE_MILLISECS, DAY)));
        // With no maximum age the two-day-old file is still stale, so the default limit the test
        // expects is under two days.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run(1, request("LOAD", "old.json")));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(1, request("LOAD", "old.json").putExtra(extra.MAX_AGE_MILLISECS, 3 * DAY)));
        // A maximum age of 0 loads the two-day-old file, so zero turns the age check off.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(1, request("LOAD", "old.json").putExtra(extra.MAX_AGE_MILLISECS, 0L)));
        // An empty filename reports ERROR with ERROR_LOADING rather than NOT_FOUND.
        assertEquals(Arrays.asList("ERROR ERROR_LOADING"), run(1, request("LOAD", "")));
    }

    @Test
    public void expandsThePartialPlaylistAndSavesIt() throws Exception {
        Intent expand = request("EXPAND", "expanded.json")
                .putExtra(extra.FILES_RES_ID, R.array.playlist_files)
                .putExtra(extra.TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(extra.DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(extra.TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(extra.SAVE_AFTER_EXPANDING, true);
        // No current playlist exists yet, since @Before cleared it, so expansion fails.
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), run(1, expand));

        Playlist partial = playlist("partial");
        partial.name = "Mix";
        partial.title = "Mix title";
        call("setCurrentPlaylist", partial);
        // SAVE_AFTER_EXPANDING makes a second broadcast follow, hence waiting for 2.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(2, expand));
        Playlist current = (Playlist) call("getCurrentPlaylist");
        // Expansion fills in tracks from the resource arrays but keeps the partial playlist's id,
        // name and title.
        assertEquals(Arrays.asList("partial", "Mix", "Mix title"), Arrays.asList(current.id, current.name, current.title));
        assertSame(current, AudioService.playlist);
        AudioItem second = current.tracks.get(1);
        assertEquals(Arrays.asList("Placeholder Track 2", "https://example.com/audio/placeholder-2.mp3", "Second placeholder track", "audio/mpeg"),
                Arrays.asList(second.title, second.path, second.description, second.type));

        // Reading the file back checks that the saved copy holds the expanded tracks, not just the
        // in-memory playlist.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "expanded.json");
        Playlist saved = loader.createPlaylist(context);
        assertEquals(Arrays.asList("Mix", "Mix title", "Placeholder Track 1"), Arrays.asList(saved.name, saved.title, saved.tracks.get(0).title));
    }

    @Test
    public void savesTheCurrentPlaylistWhenThereIsOneAndAName() throws Exception {
        // Without a current playlist the save fails and, as checked below, writes no file.
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), run(1, request("SAVE", "none.json")));
        call("setCurrentPlaylist", playlist("current", "One"));
        // A null filename fails even with a current playlist.
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), run(1, request("SAVE", null)));
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(1, request("SAVE", "current.json")));
        assertEquals(PlaylistStatus.SAVED, call(statusReader, context));
        assertFalse(context.getFileStreamPath("none.json").exists());

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "current.json");
        assertEquals("One", loader.createPlaylist(context).tracks.get(0).title);
    }

    /**
     * The load blocks on a named pipe until the cancel is in; the expansion queued behind it is
     * cancelled too.
     */
    @Test
    public void cancelStopsARunningLoadAndAQueuedExpansion() throws Exception {
        // A named pipe makes the load block on opening it until a writer opens the other end,
        // holding the load running while more requests arrive.
        File pipe = context.getFileStreamPath("pipe.json");
        pipe.getParentFile().mkdirs();
        // mkfifo is an external command and must exit 0, so this test needs a system that provides
        // it.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        call("setCurrentPlaylist", playlist("partial"));
        Service service = host.service(manager);
        // Calling onStartCommand directly with start ids 1, 2 and 3 queues load, expand and cancel
        // in that order on one service instance.
        service.onStartCommand(request("LOAD", "pipe.json"), 0, 1);
        service.onStartCommand(request("EXPAND", null), 0, 2);
        service.onStartCommand(request("CANCEL", null), 0, 3);
        // Opening and closing the writer end unblocks the reader and gives it end of file, after
        // the cancel is already in.
        new FileOutputStream(pipe).close();
        // run(2) with no intents only waits for the two cancellation broadcasts already on their
        // way.
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), run(2));
    }

    @Test
    public void statusIsReadWithoutBinding() throws Exception {
        for (PlaylistStatus status : PlaylistStatus.values()) {
            // The preferences name is the prefix without its last character. commit() writes at
            // once, so the reads that follow see the new value.
            context.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE)
                    .edit().putString("STATUS", status.name()).commit();
            assertEquals(status, call(statusReader, context));
            assertEquals(status == PlaylistStatus.EXPANDING, call("isExpanding", context));
            // Each helper must be true exactly for its listed statuses; EXPANDING counts toward
            // all three.
            assertEquals(status == PlaylistStatus.EXPANDING || status == PlaylistStatus.LOADING, call("isLoadingOrExpanding", context));
            assertEquals(status == PlaylistStatus.EXPANDING || status == PlaylistStatus.SAVING, call("isSavingOrExpanding", context));
        }
    }
}
