/*
 * Drives the player activity under Robolectric against a fresh AudioServer per test. launch saves
 * a playlist whose track paths point at that server, makes AudioCacheService bindable through
 * Host, builds the activity and waits for grid rows and a bound cache service. cachedFirst builds
 * on launch, long-pressing the first row to download it and seeding ShadowMediaMetadataRetriever
 * for the cached file. tapFirst then taps the row and reads the info dialog. The current playlist
 * is cleared before each test, because it is static and outlives one test.
 */
package com.lorrolia.djmakebundemremixviral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The player screen's jobs, with the services run as the system would and tracks downloaded from a
 * loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private AudioServer server;
    private Audioplayer_1610247451_6d048a5d50 player;
    private RecyclerView grid;

    @Before
    public void serve() throws Exception {
        server = new AudioServer();
        // Static playlist state survives between tests in one run, so it is reset before each
        // launch.
        Audioplayer_1610247451_6d048a5d50_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void stop() throws Exception {
        server.close();
        host.stop();
    }

    /**
     * Launches the screen, with a saved playlist of the given track files when there are any, and
     * returns the titles that the grid shows.
     */
    private List<String> launch(String... files) throws Exception {
        // With no files no playlist file is written, so the screen takes its first-start path.
        // firstStartExpandsThePlaylistArraysAndSavesThem expects the placeholder tracks in that
        // case.
        if (files.length > 0) {
            Playlist playlist = new Playlist();
            playlist.id = "saved";
            for (String file : files) {
                AudioItem item = new AudioItem();
                item.title = "Title of " + file;
                // Every track path is a URL on this test's server, so downloads stay on loopback.
                item.path = server.url(file);
                playlist.tracks.add(item);
            }
            new Playlist.PlaylistLoader(playlist).save(context, Audioplayer_1610247451_6d048a5d50.PLAYLIST_FILE);
        }
        // Registered before the activity is built so its bind to the cache service can succeed
        // during setup.
        host.bindable(AudioCacheService.class);
        player = Robolectric.buildActivity(Audioplayer_1610247451_6d048a5d50.class).setup().get();
        grid = (RecyclerView) player.findViewById(R.id.track_grid);
        // Both conditions are needed: rows alone do not mean the cache service is bound, and later
        // helpers call through player.cacheService.
        assertTrue(host.runUntil(() -> grid.getChildCount() > 0 && player.cacheService != null, 10000));
        List<String> titles = new ArrayList<>();
        // Only attached children are read, so the list holds the titles of rows actually laid out.
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /**
     * Launches the screen with one track, downloads it with a long press, gives its cached file
     * the metadata keys and values, and returns the file.
     */
    private String cachedFirst(Object... metadata) throws Exception {
        launch("first.mp3");
        String uri = server.url("first.mp3");
        // performLongClick returns true only when a listener handled the press.
        assertTrue(grid.getChildAt(0).performLongClick());
        assertTrue(host.runUntil(() -> player.cacheService.isCached(uri), 10000));
        String path = player.cacheService.getPath(uri);
        // Arguments come in key/value pairs, so the array must have even length. For example
        // (METADATA_KEY_ARTIST, "The Artist") puts the key at index 0 and the value at index 1.
        for (int i = 0; i < metadata.length; i += 2) {
            ShadowMediaMetadataRetriever.addMetadata(path, (Integer) metadata[i], (String) metadata[i + 1]);
        }
        return path;
    }

    /**
     * Taps the first track and returns the info dialog's texts once it shows.
     */
    private List<String> tapFirst() throws Exception {
        grid.getChildAt(0).performClick();
        // The screen sets trackInfoReady once the info is gathered, so the dialog is checked only
        // after that.
        assertTrue(host.runUntil(() -> player.trackInfoReady, 10000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<String> texts = new ArrayList<>();
        // The order of ids fixes the list positions: index 5 is always the clip text.
        for (int id : new int[] {R.id.info_title, R.id.info_artist, R.id.info_album, R.id.info_genre, R.id.info_path, R.id.info_clip}) {
            texts.add(((TextView) dialog.findViewById(id)).getText().toString());
        }
        return texts;
    }

    @Test
    public void showsTheSavedPlaylist() throws Exception {
        assertEquals(Arrays.asList("Title of first.mp3", "Title of second.mp3"), launch("first.mp3", "second.mp3"));
    }

    @Test
    public void firstStartExpandsThePlaylistArraysAndSavesThem() throws Exception {
        assertEquals(Arrays.asList("Placeholder Track 1", "Placeholder Track 2"), launch());
        // Saving the expanded playlist happens after the grid fills, so the test waits up to 5
        // seconds for the file.
        assertTrue(host.runUntil(() -> context.getFileStreamPath(Audioplayer_1610247451_6d048a5d50.PLAYLIST_FILE).exists(), 5000));
    }

    @Test
    public void longPressDownloadsTheTrack() throws Exception {
        String path = cachedFirst();
        // A complete download must match the server's 20000-byte body exactly.
        assertEquals(AudioServer.AUDIO.length, new File(path).length());
    }

    @Test
    public void tapShowsTheCachedTracksInfo() throws Exception {
        cachedFirst(MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist",
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album", MediaMetadataRetriever.METADATA_KEY_GENRE, "Remix");
        // subList(0, 5) leaves out the clip text, which tapFirst's wait does not cover.
        assertEquals(Arrays.asList("Title: Title of first.mp3", "Artist: The Artist", "Album: The Album", "Genre: Remix",
                "Path: " + server.url("first.mp3")), tapFirst().subList(0, 5));
    }

    @Test
    public void tapShowsTitleAndPathOnlyForAStream() throws Exception {
        launch("first.mp3");
        // A track that was never downloaded has no cached file, so only title and path are filled
        // and the clip reads "none".
        assertEquals(Arrays.asList("Title: Title of first.mp3", "Artist: ", "Album: ", "Genre: ",
                "Path: " + server.url("first.mp3"), "Video clip: none"), tapFirst());
    }

    @Test
    public void aTrackThatCannotBeReadShowsAToast() throws Exception {
        String path = cachedFirst();
        // Registered for the cached file's data source, so the retriever throws when the screen
        // reads that file.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("unreadable"));
        grid.getChildAt(0).performClick();
        assertTrue(host.runUntil(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // A failed read must leave the flag unset while the error text keeps the exception's
        // message.
        assertFalse(player.trackInfoReady);
        assertTrue(player.lastErrorMessage.contains("unreadable"));
    }

    @Test
    public void theInfoShowsAVideoClipWhenTheMediaHasOne() throws Exception {
        cachedFirst(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes",
                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640", MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
        tapFirst();
        TextView clip = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.info_clip);
        // The clip text can change after the dialog first shows, so it is polled rather than read
        // once. 640 and 360 come from the width and height keys seeded above.
        assertTrue(host.runUntil(() -> clip.getText().toString().equals("Video clip: 640×360"), 5000));
    }

    @Test
    public void theInfoShowsNoClipWhenTheMediaHasNone() throws Exception {
        cachedFirst();
        assertEquals("Video clip: none", tapFirst().get(5));
        // With no video keys seeded the screen records an error starting "No video clip". The test
        // waits for it rather than reading it at once.
        assertTrue(host.runUntil(() -> player.lastErrorMessage != null && player.lastErrorMessage.startsWith("No video clip"), 5000));
    }

    private int columns() throws Exception {
        launch("first.mp3");
        // A condition that is never true makes runUntil run the full 200 ms, giving layout time to
        // settle; the result is ignored.
        host.runUntil(() -> false, 200);
        return ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void aNarrowScreenKeepsTwoColumns() throws Exception {
        assertEquals(2, columns());
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp")
    public void aWideScreenFitsColumnsToTheGridsWidth() throws Exception {
        // At 800dp wide the grid is expected to fit 3 columns where 360dp keeps 2.
        assertEquals(3, columns());
        // Attached again, the grid fits its columns from the same base count
        ViewGroup parent = (ViewGroup) grid.getParent();
        // Removing and re-adding the grid detaches and reattaches it, running its column fitting
        // again.
        parent.removeView(grid);
        parent.addView(grid);
        host.runUntil(() -> false, 100);
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    public void thePreferenceTitleWraps() {
        assertFalse(PreferenceExample.firstTitle().isSingleLine());
    }
}
