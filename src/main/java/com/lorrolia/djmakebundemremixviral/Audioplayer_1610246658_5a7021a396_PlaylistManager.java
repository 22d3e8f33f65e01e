package com.lorrolia.djmakebundemremixviral;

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

/**
 * Loads playlists from files, expands partial playlists from string array resources
 * and saves playlists, as an {@link IntentService}. Status changes are kept in shared
 * preferences and reported through local broadcasts.
 */
public class Audioplayer_1610246658_5a7021a396_PlaylistManager extends IntentService {

    /**
     * The action prefix carries the class's odd name while the extra prefix does not, so extras
     * and actions live in different namespaces; senders must use these exact strings.
     */
    private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.lorrolia.djmakebundemremixviral.Audioplayer_1610246658_5a7021a396.PlaylistManager.";
    private static final String PLAYLIST_MANAGER_EXTRA_PREFIX = "com.lorrolia.djmakebundemremixviral.PlaylistManager.";
    /**
     * Status is persisted under this file name so other components can read it through getStatus
     * without binding to the service.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.lorrolia.djmakebundemremixviral.Audioplayer_1610246658_5a7021a396.PlaylistManager";
    private static final String PLAYLIST_MANAGER_STATUS_PREF = "STATUS";

    /**
     * For load playlist request: extra containing the (relative) path, or base filename,
     * of the playlist file to load
     */
    private static final String PLAYLIST_MANAGER_EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.FILENAME";

    /**
     * For load playlist request: extra containing the file "freshness" time in milliseconds
     * - if positive, we won't load any playlist file whose last modification time is older
     * than the current time minus this value
     */
    private static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * For expand partial playlist request: extra containing string array resource ID
     * of the track files
     */
    private static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID  = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.FILES_RES_ID";

    /**
     * For expand partial playlist request: extra containing string array resource ID for
     * track titles (in same order as corresponding files)
     */
    private static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID  = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.TITLES_RES_ID";

    /**
     * For expand partial playlist request: extra containing string array resource ID for
     * track descriptions (in same order as corresponding files)
     */
    private static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID  = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    /**
     * For expand partial playlist request: extra containing string array resource ID for
     * track types (in same order as corresponding files)
     */
    private static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID  = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * For expand partial playlist request: extra indicating that the expanded
     * playlist should be saved
     */
    private static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING  = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * For playlist manager actions: action name for operation to load playlists
     */
    private static final String PLAYLIST_MANAGER_ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";

    /**
     * For playlist manager actions: action name for operation to expand partial playlists
     */
    private static final String PLAYLIST_MANAGER_ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";

    /**
     * For playlist manager actions: action name for operation to cancel current operations
     */
    private static final String PLAYLIST_MANAGER_ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";

    /**
     * For playlist manager actions: action name for operation to save current playlist
     */
    private static final String PLAYLIST_MANAGER_ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";

    /**
     * Local broadcast intent prefix for playlist manager
     */
    private static final String PLAYLIST_MANAGER_BROADCAST_PREFIX = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.";

    /**
     * For playlist manager broadcasts: category for broadcasts from playlist manager
     */
    private static final String PLAYLIST_MANAGER_BROADCAST_CATEGORY = Intent.CATEGORY_DEFAULT;

    /**
     * For load playlist complete broadcast: action name for successful load response
     */
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED";

    /**
     * For load playlist complete broadcast: action name for unsuccessful load response
     */
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * For save playlist complete broadcast: action name for successful save response
     */
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * For expand playlist complete broadcast: action name for successful expand response
     */
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * For playlist manager error broadcasts: action name for error response
     */
    private static final String PLAYLIST_MANAGER_BROADCAST_ERROR = PLAYLIST_MANAGER_BROADCAST_PREFIX + "ERROR";

    /**
     * For load/save/expand complete broadcasts: extra containing playlist file name
     */
    private static final String PLAYLIST_MANAGER_BROADCAST_EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.FILENAME";

    /**
     * For load/save/expand complete broadcasts: extra containing playlist ID
     */
    private static final String PLAYLIST_MANAGER_BROADCAST_EXTRA_PLAYLIST_ID  = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * For error response broadcasts: extra containing playlist status (name of {@link PlaylistStatus} constant)
     */
    private static final String PLAYLIST_MANAGER_BROADCAST_EXTRA_STATUS  = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.STATUS";

    // Local broadcast manager (since we only want broadcasts originating from within the
    // same service or application)
    private LocalBroadcastManager broadcaster;

    // Task for loading from or saving to file
    private volatile PlaylistLoader fileTask;

    // Task for expanding playlist
    private volatile PlaylistExpander expandTask;

    // Whether any task has been cancelled
    private volatile boolean cancelled;

    // Current status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Currently loaded playlist
    private static Playlist currentPlaylist;

    /**
     * Package-private static holder shared with other classes; it survives only as long as the
     * process, not across restarts.
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /** Uses the class name as the name of the IntentService
     */
    public Audioplayer_1610246658_5a7021a396_PlaylistManager() {
        // IntentService needs a worker thread name; the simple class name is used for it.
        super(Audioplayer_1610246658_5a7021a396_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get handle to local broadcaster (gets broadcasts from within the same
        // application only)
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A save in progress is left to finish so the file is not cut off mid-write; only load or
     * pending file tasks are cancelled here.
     */
    @Override
    public void onDestroy() {
        // If service has been destroyed before initiating a
        // save operation, just cancel load task, if there is one
        if (status != PlaylistStatus.SAVING) {
            if (fileTask != null) {
                // If execution was pending or started, try to cancel task
                if (fileTask.isPending() || fileTask.isRunning()) {
                    // The loader is cancelled by setting its state field directly, unlike the
                    // expander, which has a cancel method.
                    fileTask.state = PlaylistLoader.State.CANCELLED;
                }
            }
        }
        // Cancel any in-progress expansion task
        if (expandTask != null) {
            if (expandTask.isPending() || expandTask.isRunning()) {
                expandTask.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Cancel requests are caught here, on the main thread, because onHandleIntent runs queued
     * intents one by one and would only reach a cancel after the current work ends.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Look for cancel requests
        if (intent != null) {
            if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(intent.getAction())) {
                // Mark as cancelled and cancel the file task, if there is one
                cancelled = true;
                if (fileTask != null) {
                    fileTask.state = PlaylistLoader.State.CANCELLED;
                }
                // Also cancel any in-progress playlist expansion task
                if (expandTask != null) {
                    expandTask.cancel();
                }
                // stopSelf lets onDestroy cancel what remains; the intent is still passed on to
                // the queue, where onHandleIntent ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // A null intent can arrive when the system restarts the service, so there is nothing to
        // do.
        if (workIntent == null) {
            return;
        }
        String action = workIntent.getAction();
        if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
            // Indicate that we're loading
            setStatus(PlaylistStatus.LOADING);
            // Gets data from the incoming Intent
            String filename = workIntent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
            // Default max age is one day
            long maxAge = workIntent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);
            // We must have a non-blank file name
            Playlist thePlaylist = null;
            // Both null and "" count as a missing file name and are reported as ERROR_LOADING
            // without touching the loader.
            if (filename != null && !"".equals(filename)) {
                // Try to load the playlist
                thePlaylist = loadPlaylist(filename, maxAge);
            }
            else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // If this request or a running task was cancelled, report the
            // cancellation instead of the load result
            if (cancelled || (fileTask != null && fileTask.isCancelled()) ||
                    (expandTask != null && expandTask.isCancelled())) {
                // So, set status to cancelled
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                // And broadcast the unsuccessful load
                broadcastError(filename, null);
                return;
            }
            // Alternatively, it's already complete
            else {
                // A null playlist here means the file was missing, stale, failed or unreadable;
                // loadPlaylist has already set the matching status, which the not-loaded broadcast
                // carries.
                if (thePlaylist != null) {
                    // broadcast the success of the load
                    broadcastPlaylistLoaded(filename, thePlaylist);
                }
                else {
                    // Let listeners know of the failure
                    broadcastPlaylistNotLoaded(filename);
                }
                return;
            }
        }
        if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // We can't expand a playlist that hasn't been loaded yet
            Playlist thePlaylist = null;
            // Expansion works on whatever playlist was last loaded or expanded, read once so a
            // concurrent change does not switch it mid-way.
            Playlist partialPlaylist = currentPlaylist;
            if (partialPlaylist == null) {
                // Let listeners know of the failure
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String partialPlaylistID = partialPlaylist.id;
            // Resource IDs default to 0; getStringArray on 0 throws rather than returning empty,
            // so every caller must supply all four IDs.
            int filesResId = workIntent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
            int titlesResId = workIntent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = workIntent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = workIntent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
            // The expanded playlist is saved afterwards only if the filename is not
            // empty and saving was requested
            String filename = workIntent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
            boolean saveAfterExpanding = false;
            // A null file name still passes this check; savePlaylist then rejects it and reports
            // ERROR_SAVING.
            if (!"".equals(filename)) {
                saveAfterExpanding = workIntent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);
            }
            // Skip expansion if the request was cancelled
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                // And broadcast the unsuccessful expansion
                broadcastError(null, partialPlaylistID);
                return;
            }
            else {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander keeps the partial playlist's id and name, so the expanded
                    // playlist replaces it under the same ID.
                    expandTask = new PlaylistExpander(partialPlaylist.id, partialPlaylist.name);
                    if (expandTask != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Carry the partial playlist's details over to the expanded one
                        expandTask.title = partialPlaylist.title;
                        expandTask.description = partialPlaylist.description;
                        expandTask.author = partialPlaylist.author;
                        expandTask.artwork = partialPlaylist.artwork;
                        expandTask.category = partialPlaylist.category;
                        // The four arrays are matched by index, so they must be in the same track
                        // order.
                        thePlaylist = expandTask.setTracks(files, titles, descriptions, trackTypes).getPlaylist();
                    }
                }
            }
            // If the expansion task was cancelled, report the cancellation
            if (expandTask != null && expandTask.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, partialPlaylistID);
                return;
            }
            if (thePlaylist != null) {
                // Update playlist status tracking
                setStatus(PlaylistStatus.EXPANDED);
                // Let the audio service know about the expansion
                AudioService.onPlaylistExpanded(thePlaylist);
                // broadcast the success of the expansion
                broadcastPlaylistExpanded(thePlaylist);
                // If requested, we save the expanded playlist automatically
                if (saveAfterExpanding) {
                    // Saving runs on the same worker thread right after the expanded broadcast, so
                    // listeners see EXPANDED before SAVED or the save error.
                    savePlaylist(thePlaylist, filename);
                }
                return;
            }
            else {
                // Let listeners know there was an error expanding playlist
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, partialPlaylistID);
                return;
            }
        }
        if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
            // Indicate that we're saving
            setStatus(PlaylistStatus.SAVING);
            // Gets data from the incoming Intent
            String filename = workIntent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
            // Use current playlist
            Playlist pl = currentPlaylist;
            // A null current playlist is accepted here; savePlaylist turns it into ERROR_SAVING
            // plus an error broadcast.
            savePlaylist(pl, filename);
            return;
        }
        if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand()
        }
    }

    /**
     * Loads playlist specified by given filename, as long as the last modified time
     * of the playlist file is no older than current time minus the max age value.
     *
     * @param filename name of the playlist
     * @param maxAge maximum age of the playlist file in milliseconds; if positive and the
     *               playlist file was last saved before (current time - this value), we
     *               won't load the playlist
     * @return the corresponding Playlist, or null if no playlist could be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Create new loader to load the playlist file
        Playlist thePlaylist = null;
        fileTask = new PlaylistLoader();
        if (fileTask != null) {
            try {
                // Time is taken before opening the file, so a slow open does not make the file
                // look younger than it is.
                long currentTime = System.currentTimeMillis();
                // Open the playlist file
                fileTask.load(this, filename);
                // Only go on if the loader was neither cancelled nor failed
                if (!fileTask.isCancelled() && !fileTask.isFailed()) {
                    // A non-positive max age accepts a file of any age
                    long fileAge = currentTime - fileTask.timestamp;
                    if (maxAge <= 0 ||
                            (fileAge >= 0 && fileAge <= maxAge)) {
                        // Status is FRESH even if read returns null; onHandleIntent then sends
                        // not-loaded with FRESH status.
                        thePlaylist = fileTask.createPlaylist(this);
                        // Update playlist status tracking
                        setStatus(PlaylistStatus.FRESH);
                        // Let the audio service know about the loaded playlist
                        AudioService.onPlaylistLoaded(thePlaylist);
                    }
                    else {
                        // Update playlist status tracking
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (fileTask.isFailed()) {
                    // A failed load reports an error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Playlist file was not found
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Any other I/O failure, including during read, leaves the playlist null and
                // status ERROR_LOADING.
                e.printStackTrace();
                // Update playlist status - problem with load
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // NOTE: We broadcast success, failure, etc., from onHandleIntent()
        return thePlaylist;
    }

    /**
     * Saves specified playlist.
     *
     * @param pl the Playlist
     * @param filename name of the playlist
     */
    private void savePlaylist(Playlist pl, String filename) {
        // We must have a playlist and non-blank file name
        if (pl != null && filename != null && !"".equals(filename)) {
            // SAVING is set before the write so onDestroy will not cancel the file task during it.
            setStatus(PlaylistStatus.SAVING);
            // Create new saver to save the playlist asset
            fileTask = new PlaylistLoader(pl);
            try {
                // Save the playlist file
                fileTask.save(this, filename);
                // Update playlist status tracking
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Update playlist status - problem with save
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Let listeners know there was an error saving the playlist
        broadcastError(filename, null);
    }

    /**
     * Sets current status of the service to the new status and updates the status in
     * shared prefs.
     *
     * @param theStatus the new status for the service
     */
    private void setStatus(PlaylistStatus theStatus) {
        status = theStatus;
        putStatusPref(PLAYLIST_MANAGER_STATUS_PREF, theStatus);
    }

    /**
     * Puts status as a preference in the manager's preferences
     * @param pref the preference name
     * @param stat the status value
     */
    private void putStatusPref(String pref, PlaylistStatus stat) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(pref, stat.name());
                // commit writes synchronously, so the status is on disk before the broadcast that
                // follows is sent.
                editor.commit();
            }
        }
    }

    /**
     * Gets the status of the playlist manager from shared prefs
     * @param context the activity context
     * @return the status fo the playlist manager
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus stat = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PLAYLIST_MANAGER_STATUS_PREF)) {
                // valueOf throws if the stored name no longer matches a PlaylistStatus constant.
                stat = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return stat;
    }

    /**
     * Determines wither there is a playlist expansion currently in progress
     * @param context the activity context
     * @return true if playlist expansion is in progress, false otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, which can stay EXPANDING if the process died mid-expansion.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines wither there is a playlist load or expansion currently in progress
     * @param context the activity context
     * @return true if playlist load or expansion is in progress, false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines wither there is a playlist save or expansion currently in progress
     * @param context the activity context
     * @return true if playlist save or expansion is in progress, false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets prefix for playlist manager actions
     * @return the prefix
     */
    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_ACTION_PREFIX;
    }

    /**
     * Creates a playlist load intent
     * @param context the calling application context
     * @param filename the playlist filename
     * @return a playlist load intent for the given filename
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit component plus action, so only this service receives it.
        Intent loadIntent = new Intent(Audioplayer_1610246658_5a7021a396_PlaylistManager.PLAYLIST_MANAGER_ACTION_LOAD,
                null, context, Audioplayer_1610246658_5a7021a396_PlaylistManager.class);
        loadIntent.putExtra(
                Audioplayer_1610246658_5a7021a396_PlaylistManager.PLAYLIST_MANAGER_EXTRA_FILENAME,
                filename);
        // Load the local playlist from the specified filename, no matter how old it is
        loadIntent.putExtra(
                Audioplayer_1610246658_5a7021a396_PlaylistManager.PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS,
                0L);
        return loadIntent;
    }

    /**
     * Broadcasts a playlist manager successful load event
     * @param filename the name of the playlist file
     * @param pl the loaded playlist
     */
    private void broadcastPlaylistLoaded(String filename, Playlist pl) {
        // Broadcast success of the load operation
        Intent broadIntent = new Intent();
        broadIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
        broadIntent.addCategory(PLAYLIST_MANAGER_BROADCAST_CATEGORY);
        // Save the current playlist
        currentPlaylist = pl;
        broadIntent.putExtra(PLAYLIST_MANAGER_BROADCAST_EXTRA_FILENAME, filename);
        // pl is never null here; onHandleIntent only calls this for a loaded playlist.
        broadIntent.putExtra(PLAYLIST_MANAGER_BROADCAST_EXTRA_PLAYLIST_ID, pl.id);
        broadcaster.sendBroadcast(broadIntent);
    }

    /**
     * Broadcasts a playlist manager unsuccessful load event
     * @param filename the name of the playlist file
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        // Let listeners know of the failure
        Intent broadIntent = new Intent();
        broadIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
        broadIntent.addCategory(PLAYLIST_MANAGER_BROADCAST_CATEGORY);
        // The status is the one left by loadPlaylist and tells why nothing was loaded, such as
        // NOT_FOUND or STALE.
        broadIntent.putExtra(PLAYLIST_MANAGER_BROADCAST_EXTRA_STATUS, status.name());
        broadIntent.putExtra(PLAYLIST_MANAGER_BROADCAST_EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadIntent);
    }

    /**
     * Broadcasts a playlist manager successful expand event
     * @param pl the expanded playlist
     */
    private void broadcastPlaylistExpanded(Playlist pl) {
        // Broadcast success of the expand operation
        Intent broadIntent = new Intent();
        broadIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
        broadIntent.addCategory(PLAYLIST_MANAGER_BROADCAST_CATEGORY);
        // Save the new current playlist
        currentPlaylist = pl;
        broadIntent.putExtra(PLAYLIST_MANAGER_BROADCAST_EXTRA_PLAYLIST_ID, pl.id);
        broadcaster.sendBroadcast(broadIntent);
    }

    /**
     * Broadcasts a playlist manager successful save event
     * @param filename the name of the playlist file
     */
    private void broadcastSaved(String filename) {
        // Broadcast success of the save operation
        Intent broadIntent = new Intent();
        broadIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
        broadIntent.addCategory(PLAYLIST_MANAGER_BROADCAST_CATEGORY);
        broadIntent.putExtra(PLAYLIST_MANAGER_BROADCAST_EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadIntent);
    }

    /**
     * Broadcasts a playlist manager error event with the current status
     * @param filename the name of the playlist file, if available, or null
     * @param playlistId the playlist ID, if known, or null
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast an error response
        Intent errorIntent = new Intent();
        errorIntent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
        errorIntent.addCategory(PLAYLIST_MANAGER_BROADCAST_CATEGORY);
        // Extras are added only when known, so receivers must allow for a missing file name or ID.
        errorIntent.putExtra(PLAYLIST_MANAGER_BROADCAST_EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(PLAYLIST_MANAGER_BROADCAST_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(PLAYLIST_MANAGER_BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

}
