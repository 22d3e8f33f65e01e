/*
 * Shows the current playlist's tracks in a two-column grid and, for a tapped track, reads its info
 * and video clip to fill an info dialog. onCreate registers for playlist broadcasts, starts a
 * playlist load and binds AudioCacheService. When no playlist is loaded, the receiver asks for one
 * to be expanded from resources and saved; each loaded or expanded playlist refills tracks. Track
 * info and the clip come back through listener objects whose fields feed dialog 2, while dialog 3
 * shows progress meanwhile.
 */
package com.lorrolia.djmakebundemremixviral;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: a grid of the playlist's tracks. A tap shows a track's info, a long press
 * downloads the track into the audio cache.
 */
public class Audioplayer_1610247451_6d048a5d50 extends Activity
{
    static final String PLAYLIST_FILE = "playlist.json";
    static final String CACHE_FILE = "audio_cache.json";
    private static final String PLAYLIST_ID = "remix";

    String lastErrorMessage;
    /**
     * Info fields for dialog 2, filled by InfoListener or FallbackInfo before the dialog is shown
     * or refreshed.
     */
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoGenre = "";
    String infoComment = "";
    String infoPath = "";
    boolean trackInfoReady;
    /**
     * Cleared at each tap so that a clip found for an earlier track is not shown for the next one.
     */
    VideoResult videoResult;
    /**
     * Null until the binding connects and after it drops; each use checks for null.
     */
    AudioCacheService cacheService;

    /**
     * The track whose info is pending. onVideoAvailable compares by identity to drop results for
     * an earlier tap.
     */
    private AudioItem infoItem;
    private Dialog infoDialog;
    private final List<AudioItem> tracks = new ArrayList<>();
    /**
     * Made on the main thread with the activity, so posts from the reading thread run there.
     */
    private final Handler handler = new Handler();
    private final TrackAdapter adapter = new TrackAdapter();

    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // Passes this screen's cache file name to the service as soon as it is bound.
            cacheService.selectFile(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheService = null;
        }
    };

    /**
     * With no saved playlist, a partial one is expanded from the app's playlist arrays and saved;
     * a loaded or expanded playlist fills the grid.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (Audioplayer_1610247451_6d048a5d50_PlaylistManager.broadcast.PLAYLIST_NOT_LOADED.equals(intent.getAction()))
            {
                Playlist partial = new Playlist();
                partial.id = PLAYLIST_ID;
                partial.name = getString(R.string.playlist_title);
                partial.title = partial.name;
                // The partial playlist becomes current before the expand request is sent.
                Audioplayer_1610247451_6d048a5d50_PlaylistManager.setCurrentPlaylist(partial);
                Intent expand = new Intent(Audioplayer_1610247451_6d048a5d50_PlaylistManager.ACTION_EXPAND, null,
                        context, Audioplayer_1610247451_6d048a5d50_PlaylistManager.class);
                expand.putExtra(Audioplayer_1610247451_6d048a5d50_PlaylistManager.extra.FILES_RES_ID, R.array.playlist_files);
                expand.putExtra(Audioplayer_1610247451_6d048a5d50_PlaylistManager.extra.TITLES_RES_ID, R.array.playlist_titles);
                expand.putExtra(Audioplayer_1610247451_6d048a5d50_PlaylistManager.extra.DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
                expand.putExtra(Audioplayer_1610247451_6d048a5d50_PlaylistManager.extra.TRACK_TYPES_RES_ID, R.array.playlist_track_types);
                // Asks the manager to write the expanded playlist to PLAYLIST_FILE, so a later
                // start can load it.
                expand.putExtra(Audioplayer_1610247451_6d048a5d50_PlaylistManager.extra.SAVE_AFTER_EXPANDING, true);
                expand.putExtra(Audioplayer_1610247451_6d048a5d50_PlaylistManager.extra.FILENAME, PLAYLIST_FILE);
                startService(expand);
            }
            else
            {
                // Both LOADED and EXPANDED end here. With no current playlist, the grid is
                // emptied.
                Playlist playlist = Audioplayer_1610247451_6d048a5d50_PlaylistManager.getCurrentPlaylist();
                tracks.clear();
                if (playlist != null)
                {
                    tracks.addAll(playlist.tracks);
                }
                onRefreshAudioState();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        RecyclerView grid = findViewById(R.id.track_grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(adapter);

        IntentFilter filter = new IntentFilter(Audioplayer_1610247451_6d048a5d50_PlaylistManager.broadcast.PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1610247451_6d048a5d50_PlaylistManager.broadcast.PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1610247451_6d048a5d50_PlaylistManager.broadcast.PLAYLIST_EXPANDED);
        // Lets broadcasts that carry the default category match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts so that its reply cannot arrive unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        startService(Audioplayer_1610247451_6d048a5d50_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // Pairs with the bind in onCreate.
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * Dialog 3 shows while the info of a cached track and its video clip are read off the main
     * thread; a track with no local file shows title and path only.
     */
    void showTrackInfo(final AudioItem item)
    {
        infoItem = item;
        videoResult = null;
        trackInfoReady = false;
        showDialog(3);
        // Only a downloaded cache entry gives a local file. Otherwise, or with no bound service,
        // the fallback runs.
        final String file = cacheService != null && cacheService.isCached(item.path) ? cacheService.getPath(item.path) : null;
        if (file == null || !new File(file).exists())
        {
            handler.post(new FallbackInfo(this, item));
            return;
        }
        // The clip search runs apart from the info read. A result that comes before dialog 2 shows
        // is kept in videoResult for onPrepareDialog; one that comes later updates the shown
        // dialog.
        new VideoFinder(new ClipListener(this, item)).find(file);
        // TrackInfo.read runs off the main thread. Its result or failure is posted back because
        // the dialogs and info fields are used on the main thread.
        new Thread(() -> {
            try
            {
                TrackInfo info = TrackInfo.read(file);
                handler.post(() -> new InfoListener(this, item).onTrackInfo(info));
            }
            catch (RuntimeException e)
            {
                // Only a RuntimeException from the read lands here; it ends in a toast instead of
                // dialog 2.
                handler.post(new InfoError(this));
            }
        }).start();
    }

    void onVideoAvailable(AudioItem item, VideoResult result)
    {
        // A result for a track tapped earlier is ignored.
        if (item == infoItem)
        {
            videoResult = result;
            onVideoClipReady();
        }
    }

    void onRefreshAudioState()
    {
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows the video clip, if one was found, in dialog 2 while it shows.
     */
    void onVideoClipReady()
    {
        if (infoDialog != null && infoDialog.isShowing())
        {
            showClip(infoDialog);
        }
    }

    /**
     * For a 1280 by 720 clip, the info_clip string gets 1280 and 720 as its arguments. With no
     * clip found, the info_no_clip text shows.
     */
    private void showClip(Dialog dialog)
    {
        ((TextView) dialog.findViewById(R.id.info_clip)).setText(videoResult != null
                ? getString(R.string.info_clip, videoResult.width, videoResult.height) : getString(R.string.info_no_clip));
    }

    /**
     * Updates dialog 2 from the info fields while it shows.
     */
    void refreshTrackInfo()
    {
        if (infoDialog != null && infoDialog.isShowing())
        {
            // Re-running onPrepareDialog rewrites the shown dialog's views from the current
            // fields.
            onPrepareDialog(2, infoDialog);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        if (id == 2)
        {
            infoDialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(R.layout.track_info).create();
            // Its views exist from here on, for onPrepareDialog
            infoDialog.create();
            return infoDialog;
        }
        if (id == 3)
        {
            // Indeterminate, as the read reports no progress.
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            progress.setIndeterminate(true);
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            ((TextView) dialog.findViewById(R.id.info_title)).setText(getString(R.string.info_title, infoTitle));
            ((TextView) dialog.findViewById(R.id.info_artist)).setText(getString(R.string.info_artist, infoArtist));
            ((TextView) dialog.findViewById(R.id.info_album)).setText(getString(R.string.info_album, infoAlbum));
            ((TextView) dialog.findViewById(R.id.info_genre)).setText(getString(R.string.info_genre, infoGenre));
            ((TextView) dialog.findViewById(R.id.info_comment)).setText(getString(R.string.info_comment, infoComment));
            ((TextView) dialog.findViewById(R.id.info_path)).setText(getString(R.string.info_path, infoPath));
            // The clip line is refreshed with the other fields, so a clip found before the dialog
            // showed still appears.
            showClip(dialog);
        }
    }

    /**
     * Static, and holds the player explicitly. It forwards the finder's result together with the
     * item it was asked about.
     */
    static final class ClipListener implements VideoFinder.Listener
    {
        final AudioItem item;
        final Audioplayer_1610247451_6d048a5d50 player;

        ClipListener(Audioplayer_1610247451_6d048a5d50 audioplayer, AudioItem audioitem)
        {
            player = audioplayer;
            item = audioitem;
        }

        @Override
        public final void onFound(VideoResult result)
        {
            player.onVideoAvailable(item, result);
        }

        @Override
        public final void onError(String message, int code)
        {
            // Only the codes UNREADABLE and NOT_FOUND record the message; any other code is
            // dropped silently.
            if (code == VideoFinder.UNREADABLE || code == VideoFinder.NOT_FOUND)
            {
                player.lastErrorMessage = message;
            }
        }
    }

    static final class InfoListener implements TrackInfoListener
    {
        final AudioItem item;
        final Audioplayer_1610247451_6d048a5d50 player;

        InfoListener(Audioplayer_1610247451_6d048a5d50 audioplayer, AudioItem audioitem)
        {
            player = audioplayer;
            item = audioitem;
        }

        @Override
        public final void onTrackInfo(TrackInfo info)
        {
            // removeDialog drops dialog 3 entirely, so the next tap builds a fresh progress
            // dialog.
            player.removeDialog(3);
            player.onRefreshAudioState();
            player.infoTitle = item.title;
            // With no info read, the artist, album and genre fields are blanked rather than
            // keeping the previous track's values.
            if (info != null) {
                player.infoArtist = info.artist;
                player.infoAlbum = info.album;
                player.infoGenre = info.genre;
            } else {
                player.infoArtist = "";
                player.infoAlbum = "";
                player.infoGenre = "";
            }
            player.infoComment = "";
            // The path shown is the track's playlist path, not the local cached file.
            player.infoPath = item.path;
            player.onVideoClipReady();
            // refreshTrackInfo updates a dialog 2 still showing from an earlier tap. showDialog(2)
            // then shows it and prepares it again from the same fields.
            player.trackInfoReady = true;
            player.refreshTrackInfo();
            player.showDialog(2);
        }
    }

    static final class FallbackInfo implements Runnable
    {
        final AudioItem item;
        final Audioplayer_1610247451_6d048a5d50 player;

        FallbackInfo(Audioplayer_1610247451_6d048a5d50 audioplayer, AudioItem audioitem)
        {
            player = audioplayer;
            item = audioitem;
        }

        /**
         * Fallback with only title and path known; refreshTrackInfo runs once the fields are filled
         * and trackInfoReady is set.
         */
        @Override
        public final void run()
        {
            player.removeDialog(3);
            player.onRefreshAudioState();
            player.infoTitle = item.title;
            // Blanks the tag fields so that none carry over from a previous track.
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoGenre = "";
            player.infoComment = "";
            player.infoPath = item.path;
            player.onVideoClipReady();
            player.trackInfoReady = true;
            player.refreshTrackInfo();
            player.showDialog(2);
        }
    }

    static final class InfoError implements Runnable
    {
        final Audioplayer_1610247451_6d048a5d50 player;

        InfoError(Audioplayer_1610247451_6d048a5d50 audioplayer)
        {
            player = audioplayer;
        }

        @Override
        public final void run()
        {
            // Only the progress dialog is closed; dialog 2 is not shown for this track.
            player.removeDialog(3);
            Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // An empty anonymous subclass, as RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(R.layout.track_item, parent, false))
            {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // Listeners are set on each bind, so a recycled view acts on the track now at its
            // position.
            holder.itemView.setOnClickListener(v -> showTrackInfo(item));
            // Returning download's result tells the view whether the long press was consumed. With
            // no bound service it is false and no download is asked for.
            holder.itemView.setOnLongClickListener(v -> cacheService != null && cacheService.download(item.path));
        }

        @Override
        public int getItemCount()
        {
            return tracks.size();
        }
    }
}
