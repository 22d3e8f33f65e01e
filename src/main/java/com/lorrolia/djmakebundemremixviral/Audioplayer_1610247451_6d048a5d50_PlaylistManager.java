/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each request moves a PlaylistStatus through
 * its steps, and setStatus both keeps it in a field and commits it to private shared preferences,
 * so readStatus and the is... helpers can check progress from any context. A loaded or expanded
 * playlist goes into the static currentPlaylist, which later expand and save requests read, so an
 * expand needs an earlier load or setCurrentPlaylist. Cancel requests are caught in onStartCommand
 * on the main thread, where they flag the loader and expander that the worker checks.
 */
package com.lorrolia.djmakebundemremixviral;

import static com.lorrolia.djmakebundemremixviral.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.lorrolia.djmakebundemremixviral.Playlist.PlaylistExpander;
import com.lorrolia.djmakebundemremixviral.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1610247451_6d048a5d50_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives this service instance; a later start of the service can still expand
     * or save the last playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the worker thread but also read from the main thread in onDestroy, hence
     * volatile; broadcastError copies it into the STATUS extra.
     */
    private volatile PlaylistStatus status;
    /**
     * Set only by a cancel intent and never reset in this instance, so any later load or expand
     * this instance handles reports a cancel.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and by each save; onStartCommand and onDestroy read these two fields
     * from the main thread to cancel work the worker is doing.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1610247451_6d048a5d50_PlaylistManager() {
        super("Audioplayer_1610247451_6d048a5d50_PlaylistManager");
        // Only the in-memory status starts as UNKNOWN; the value persisted by an earlier instance
        // is left as it was.
        this.status = UNKNOWN;
    }

    /**
     * Lets other code supply the playlist that the next expand or save request works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched before any intent is handled, since every broadcast helper relies on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while status is SAVING so that a save in progress finishes; an
        // active expander is cancelled in every case.
        if (status != SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches a request
        // the worker is still busy with; the intent still goes to super below and, once queued,
        // falls into the empty cancel branch of onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(LOADING);
            String filename = intent.getStringExtra(extra.FILENAME);
            // The max age defaults to one day when the extra is absent; createLoadIntent sends
            // zero, which turns the age check off.
            long timeout = intent.getLongExtra(extra.MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            // A null or empty filename fails before any loader is made; broadcastError then drops
            // a null filename from the broadcast.
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, timeout);
                // Any cancel flag replaces whatever status loadPlaylist set with
                // CANCELLED_LOADING, even when a playlist was loaded, and nothing is stored in
                // currentPlaylist.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(broadcast.PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(extra.FILENAME, filename);
                        broadcastIntent.putExtra(extra.PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(broadcast.PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(extra.STATUS, status.name());
                        broadcastIntent.putExtra(extra.FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else {
                setStatus(ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(EXPANDING);
            // The static field is read once, so a setCurrentPlaylist call during the request does
            // not change which playlist is expanded.
            final Playlist current = currentPlaylist;
            String playlistId = null;
            final Playlist playlist;
            if (current != null) {
                playlistId = current.id;
                // Missing resource ids default to 0 and are passed on unchanged to getStringArray.
                int filesId = intent.getIntExtra(extra.FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(extra.TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(extra.DESCRIPTIONS_RES_ID, 0);
                int typesId = intent.getIntExtra(extra.TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(extra.FILENAME);
                // A null filename passes this test (only the empty string is excluded), and
                // savePlaylist then rejects it with ERROR_SAVING.
                boolean save = !"".equals(filename) && intent.getBooleanExtra(extra.SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    playlist = null;
                } else {
                    playlist = doExpandPlaylist(current, filesId, titlesId, descriptionsId, typesId);
                }
                // The expander check comes after expanding because cancel may land while setTracks
                // runs; an expansion skipped above has already reported its cancel.
                if (playlist != null && expander != null && expander.isCancelled()) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(EXPANDED);
                    // AudioService is told about the expanded playlist, which the static field is
                    // set to as well.
                    AudioService.onPlaylistExpanded(playlist);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(broadcast.PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(extra.PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                } else if (!cancelled) {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // With no current playlist, playlistId is still null, so the error broadcast has
                // no playlist id.
                setStatus(ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(SAVING);
            String filename = intent.getStringExtra(extra.FILENAME);
            // Saves whatever the static field holds now; a null playlist or filename ends in
            // ERROR_SAVING inside savePlaylist.
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Returns a playlist only when the load succeeds and is fresh enough, and null otherwise,
     * leaving the reason in status. For example, with a one-day timeout (86,400,000 ms) and a file
     * timestamp 90,000,000 ms before now, age exceeds the timeout and the status is STALE. A
     * timestamp later than now gives a negative age and is also stale, and a timeout of zero or
     * less skips the check. A loader that was cancelled but did not fail leaves status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long timeout) {
        loader = new PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before load, so time spent reading the file is not counted in
                // the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    if (timeout > 0 && (age < 0 || age > timeout)) {
                        setStatus(STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent checks
                        // the cancel flags, so it is told even about a load that is then reported
                        // as cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Builds a new expander from the playlist's id, name and metadata, fills it with four parallel
     * string arrays read from the given resource ids, and returns the expanded playlist. The
     * expander is stored in the field first, so a cancel that arrives while setTracks runs can
     * reach it. Returns null when there is no playlist or no Resources.
     */
    private Playlist doExpandPlaylist(Playlist playlist, int filesId, int titlesId, int descriptionsId, int typesId) {
        Playlist expandedPlaylist = null;
        Resources res = getResources();
        if (playlist != null && res != null) {
            expander = new PlaylistExpander(playlist.id, playlist.name);
            if (expander != null) {
                final String[] files = res.getStringArray(filesId);
                final String[] titles = res.getStringArray(titlesId);
                final String[] descriptions = res.getStringArray(descriptionsId);
                final String[] types = res.getStringArray(typesId);
                expander.title = playlist.title;
                expander.category = playlist.category;
                expander.description = playlist.description;
                expander.artwork = playlist.artwork;
                expandedPlaylist = expander.setTracks(files, titles, descriptions, types).getPlaylist();
            }
        }
        return expandedPlaylist;
    }

    /**
     * Wraps the playlist in a new PlaylistLoader held in the loader field; because status is
     * SAVING while it runs, onDestroy does not cancel it. Success sets SAVED and sends
     * PLAYLIST_SAVED; an IOException sets ERROR_SAVING and sends an error broadcast instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(SAVING);
        loader = new PlaylistLoader(playlist);

        boolean saved = false;

        try {
            loader.save(this, filename);
            saved = true;
            setStatus(SAVED);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        if (saved) {
            broadcastSaved(filename);
        } else {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set before the write, and commit is synchronous, so readStatus called elsewhere
     * sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it returns the last status
     * persisted, even if no service is running.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = wrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == EXPANDING;
    }

    /**
     * Each helper is a single comparison on the persisted status, not on any live service state.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == LOADING || status == EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == SAVING || status == EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent aimed at this service, so only this class receives the load action.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1610247451_6d048a5d50_PlaylistManager.class);
        intent.putExtra(extra.FILENAME, filename);
        // A max age of zero disables the staleness check when loading.
        intent.putExtra(extra.MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(broadcast.PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extra.FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The STATUS extra is read from the field, so callers must set the status before calling; null
     * filename or id values are left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(broadcast.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extra.STATUS, status.name());
        if (filename != null) {
            intent.putExtra(extra.FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(extra.PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        // Shared by the action and broadcast names; the extra keys use a different prefix.
        return "com.lorrolia.djmakebundemremixviral.Audioplayer_1610247451_6d048a5d50.PlaylistManager.";
    }

    public static final class broadcast {
        public static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
        public static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
        public static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
        public static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
        public static final String ERROR = getActionPrefix() + "broadcast.ERROR";
    }

    public static final class extra {
        public static final String FILENAME = "com.lorrolia.djmakebundemremixviral.PlaylistManager.extra.FILENAME";
        public static final String MAX_AGE_MILLISECS = "com.lorrolia.djmakebundemremixviral.PlaylistManager.extra.MAX_AGE_MILLISECS";
        public static final String SAVE_AFTER_EXPANDING = "com.lorrolia.djmakebundemremixviral.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        public static final String PLAYLIST_ID = "com.lorrolia.djmakebundemremixviral.PlaylistManager.extra.PLAYLIST_ID";
        public static final String STATUS = "com.lorrolia.djmakebundemremixviral.PlaylistManager.extra.STATUS";
        public static final String FILES_RES_ID = "com.lorrolia.djmakebundemremixviral.PlaylistManager.extra.FILES_RES_ID";
        public static final String TITLES_RES_ID = "com.lorrolia.djmakebundemremixviral.PlaylistManager.extra.TITLES_RES_ID";
        public static final String DESCRIPTIONS_RES_ID = "com.lorrolia.djmakebundemremixviral.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        public static final String TRACK_TYPES_RES_ID = "com.lorrolia.djmakebundemremixviral.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    }

    private static final String PREFERENCES_NAME = "com.lorrolia.djmakebundemremixviral.Audioplayer_1610247451_6d048a5d50.PlaylistManager";
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
}
