/*
 * Runs an Android service that keeps a map of audio uris to cached files and drives four helper
 * services around it: FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader write and
 * read the map under a cache file name, and AudioCacheUpdater records a finished download in a
 * cache file that is not current. Requests arrive as start intents or as calls on the bound
 * service. Each helper reports back through local broadcasts to one of four inner receivers
 * registered in onCreate, which update the current map and rebroadcast events to listeners. Maps
 * reach the helpers through a static registry keyed by cache file name. Each started download puts
 * the service in the foreground and is counted; when the last one finishes, is cancelled or fails,
 * the map is saved if it changed since the last save, and the service leaves the foreground.
 */
package com.lorrolia.djmakebundemremixviral;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements StatusNotifier
{
	/**
	 * Name of the cache file whose map is current; empty means none is selected yet. It is the
	 * default target of save and load requests, and it is stamped on downloader intents so that
	 * later broadcasts can be matched to the map that started them.
	 */
	private String currentFile = "";
	/**
	 * Load to run once a running save ends; the saver receiver starts it and clears it on every
	 * save outcome, and startLoad clears it when it starts that same file.
	 */
	private String pendingLoad = "";
	/**
	 * Stamped on every status change and on each completed load. With lastSaveTime below it drives
	 * needsSave: a change at 5000 ms after a save at 4000 ms means the map must be saved again.
	 */
	private long lastChangeTime;
	/**
	 * Stamped only when AudioCacheSaver reports SAVED for the file this service is waiting on.
	 */
	private long lastSaveTime;
	/**
	 * Number of showForeground calls not yet matched by finishDownload; finishDownload never lets
	 * it drop below zero.
	 */
	private int activeDownloads;
	/**
	 * Uris whose downloads this instance is tracking. Created on first use and set back to null
	 * when it empties, so null and empty mean the same thing.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Turns the map's own file deletions into DELETED broadcasts on success, or ERROR broadcasts
	 * carrying a readable message on failure.
	 */
	private AudioCacheMap.FileDeleteListener fileDeleteListener = new AudioCacheMap.FileDeleteListener()
	{
		@Override
		public void onFileDeleted(String uri, String path, boolean success)
		{
			if (success)
			{
				notifyDeleted(uri, path);
			}
			else
			{
				notifyError(uri, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Current map. It is built here, rebuilt in onCreate when it is null or the EMPTY sentinel,
	 * swapped by switchCache and mergeCache, and set to null in onDestroy.
	 */
	private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), fileDeleteListener);
	private StatusNotifier.StatusListener externalStatusListener;
	/**
	 * Attached to every map this service makes current. Each status change stamps lastChangeTime,
	 * which is what makes needsSave true, then broadcasts the uri and status name and forwards the
	 * change to externalStatusListener when one is set.
	 */
	private StatusNotifier.StatusListener statusListener = new StatusNotifier.StatusListener()
	{
		@Override
		public void onStatusChanged(String uri, CacheItem.CacheStatus status)
		{
			lastChangeTime = System.currentTimeMillis();
			Intent broadcastIntent = new Intent();

			broadcastIntent.setAction(BROADCAST_STATUS);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The enum name is sent, so receivers can rebuild the status with CacheStatus.valueOf.
			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			broadcastIntent.putExtra(EXTRA_FILE, uri);
			localBroadcastManager.sendBroadcast(broadcastIntent);

			if (externalStatusListener != null)
			{
				externalStatusListener.onStatusChanged(uri, status);
			}
		}
	};

	/**
	 * One receiver per helper service. A non-null field means that receiver is registered with
	 * localBroadcastManager.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	LocalBroadcastManager localBroadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * File name of the save in flight, empty when idle. startSave refuses a second save of the
	 * same name, and the saver receiver ignores results for any other name.
	 */
	private String savingFile;
	/**
	 * File name of the load in flight, empty when idle; it plays the same role for startLoad and
	 * the loader receiver as savingFile does for saves.
	 */
	private String loadingFile;

	/**
	 * Static registry of maps keyed by cache file name, shared across service instances. It is
	 * created lazily, and ConcurrentHashMap lets other threads read it while it changes.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	public AudioCacheService()
	{
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new ServiceBinder built around this instance, which lets clients
		// call the public methods directly.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind, rather than onBind, when clients bind
		// again after all of them have unbound.
		return true;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from API 26 on, and on those versions foreground
		// notifications must name one. This channel is low importance, hidden on the lock screen,
		// and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(AUDIO_CACHE_NOTIFICATION_CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);

			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		if (cache == null || cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap(defaultCacheSize(), fileDeleteListener);
		}

		// Without this listener, status changes in the initial map would neither stamp
		// lastChangeTime nor reach any broadcast listener.
		cache.statusListener = statusListener;

		if (downloaderReceiver == null)
		{
			// All five downloader actions go to one receiver. The category is added because an
			// IntentFilter rejects any intent that carries a category the filter lacks, and the
			// helpers' broadcasts may carry CATEGORY_DEFAULT.
			IntentFilter filter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);

			filter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
			filter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
			filter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
			filter.addAction(DOWNLOADER_BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			// Registration happens once per receiver because onDestroy nulls each field.
			localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter(SAVER_BROADCAST_SAVED);

			filter.addAction(SAVER_BROADCAST_CANCELLED);
			filter.addAction(SAVER_BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcastManager.registerReceiver(saverReceiver, filter);
			// Starting idle here ensures the first save of any file is not blocked by a stale
			// name.
			savingFile = "";
		}

		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter(LOADER_BROADCAST_LOADED);

			filter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
			filter.addAction(LOADER_BROADCAST_CANCELLED);
			filter.addAction(LOADER_BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcastManager.registerReceiver(loaderReceiver, filter);
			loadingFile = "";
		}

		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter(UPDATER_BROADCAST_SAVED);

			filter.addAction(UPDATER_BROADCAST_CANCELLED);
			filter.addAction(UPDATER_BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
		// Dispatches on the start intent's action. START and SET_ITEM only make sure the service
		// is running and do nothing else.
		String action = intent.getAction();

		if (action.equals(ACTION_START))
		{
			// Nothing to do
		}
		else if (action.equals(ACTION_SAVE_CACHE))
		{
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			// A missing or empty filename falls back to the current file. If both are empty,
			// startSave ignores the request.
			if ((filename == null || filename.length() == 0) &&
					(currentFile != null && currentFile.length() > 0))
			{
				filename = currentFile;
			}

			// With ONLY_IF_CHANGED set, the save runs only when a status change came after the
			// last completed save.
			boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);

			if (!onlyIfChanged || needsSave())
			{
				saveCache(filename);
			}
		}
		else if (action.equals(ACTION_LOAD_CACHE))
		{
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			if ((filename == null || filename.length() == 0) &&
					(currentFile != null && currentFile.length() > 0))
			{
				filename = currentFile;
			}

			startLoad(filename);
		}
		else if (action.equals(ACTION_SET_ITEM))
		{
			// Nothing to do
		}
		else if (action.equals(ACTION_DOWNLOAD))
		{
			String uri = intent.getStringExtra(EXTRA_FROM_URI);
			// OVERWRITE from the caller becomes download's refresh flag, which skips the
			// already-cached check.
			boolean refresh = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

			download(uri, refresh, autoplay, autoplayIntent);
		}
		else if (action.equals(ACTION_DELETE))
		{
			deleteCache(intent.getStringExtra(EXTRA_FROM_URI));
		}

		// START_NOT_STICKY: if the process is killed, the system does not restart the service just
		// to redeliver these commands.
		return START_NOT_STICKY;
    }

	/**
	 * Every call raises the count, but startForeground reuses one notification id, so only a
	 * single notification is shown, whatever the count.
	 */
	private void showForeground(Notification notification)
	{
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	@Override
	public void onDestroy()
	{
		// Receivers are removed before the final save below, so that save's result reaches no
		// receiver of this instance and lastSaveTime does not change.
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;

			savingFile = "";
		}

		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;

			loadingFile = "";
		}

		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfNeeded();
		if (cache != null)
		{
			// The map can outlive the service in the static registry, so its listeners are
			// detached to stop it from calling into this destroyed instance.
			cache.statusListener = null;
			cache.deleteListener = null;
		}

		cache = null;

		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * Saves the current map under currentFile only when it changed since the last completed save.
	 */
	private void saveIfNeeded()
	{
		if (needsSave())
		{
			startSave(currentFile, cache);
		}
	}

	/**
	 * Manual save requested
	 *
	 * @param filename The file where the cache should be saved
	 */
	private void saveCache(String filename)
	{
		startSave(filename, cache);
	}

	/**
	 * Skipped for an empty name, a null map, or a file whose save is already in flight. The intent
	 * carries only the filename, and the map is left in the static registry under that name. The
	 * saver is started as a foreground service, which on API 26 and later obliges it to call
	 * startForeground soon after starting.
	 */
	private void startSave(String filename, AudioCacheMap cache)
	{
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile))
		{
			Intent saverIntent = new Intent(this, AudioCacheSaver.class);

			putCache(filename, cache);
			saverIntent.putExtra(EXTRA_FILENAME, filename);
			savingFile = filename;
			ContextCompat.startForegroundService(this, saverIntent);
		}
	}

	/**
	 * Skipped for an empty name or a file already being loaded. The loader gets only the filename;
	 * its LOADED broadcast is handled by AudioCacheLoaderReceiver, which also clears loadingFile.
	 */
	final void startLoad(String filename)
	{
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFile))
		{
			Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

			loaderIntent.putExtra(EXTRA_FILENAME, filename);
			loadingFile = filename;
			startService(loaderIntent);
			if (filename.equals(pendingLoad))
			{
				pendingLoad = "";
			}
		}
	}

	/**
	 * A null map removes the key and an empty key is ignored. For example, putCache("a", m) stores
	 * m and putCache("a", null) then removes it.
	 */
	public static void putCache(String key, AudioCacheMap cache)
	{
		if (key != null && key.length() > 0)
		{
			if (cacheMaps == null)
			{
				cacheMaps = new ConcurrentHashMap<>();
			}

			if (cache != null)
			{
				cacheMaps.put(key, cache);
			}
			else
			{
				cacheMaps.remove(key);
			}
		}
	}

	/**
	 * Returns null when the key is empty, the registry was never created, or nothing is stored
	 * under the key.
	 */
	public static AudioCacheMap getCache(String key)
	{
		AudioCacheMap cache = null;

		if (key != null && key.length() > 0 && cacheMaps != null)
		{
			cache = cacheMaps.get(key);
		}

		return cache;
	}

	static int defaultCacheSize()
	{
		// Passed as the first constructor argument of every AudioCacheMap this service creates.
		return 1024;
	}

	/**
	 * Asks the loader to read another cache file and merge it into the current map; the LOADED
	 * broadcast that follows is routed to mergeCache by the MERGE_AND_DELETE flag. The file must
	 * not be null.
	 */
	public final void requestLoad(String file)
	{
		if (file.length() > 0)
		{
			boolean marked = false;
			SharedPreferences preferences = getSharedPreferences(MERGE_AND_DELETE_HISTORY, MODE_PRIVATE);

			if (preferences != null)
			{
				// Files that an earlier merge-and-delete load reported as missing, or that were
				// already merged, are marked under the prefix plus the name, e.g. "notfound_" +
				// "a", and are never requested again.
				marked = preferences.getBoolean(KEY_NOTFOUND_PREFIX + file, false);
			}

			if (!marked)
			{
				// The current file is never merged into itself.
				if (!file.equals(currentFile))
				{
					Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

					loaderIntent.putExtra(EXTRA_FILENAME, file);
					loaderIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
					startService(loaderIntent);
				}
			}
		}
	}

	/**
	 * With no registered map for the file, a new map is installed at once and filled by the
	 * LOADED broadcast that comes later. With merge set, entries of the previous map are merged
	 * into the new or registered one before it becomes current.
	 */
	private void switchCache(String file, boolean merge)
	{
		AudioCacheMap registered = getCache(file);
		if (registered == null)
		{
			// No cache exists for this file
			AudioCacheMap previous = cache;
			// The new map becomes current at once; the loader's LOADED broadcast for this file
			// later comes back through switchCache, which then finds it in the registry.
			cache = new AudioCacheMap(defaultCacheSize(), fileDeleteListener);
			cache.statusListener = statusListener;
			if (merge && previous != null)
			{
				cache.merge(previous);
			}
			// Registered before the load starts, so the file has a map in the registry while the
			// loader runs.
			putCache(file, cache);
			startLoad(file);
		}
		else
		{
			registered.deleteListener = fileDeleteListener;
			registered.statusListener = statusListener;
			// The identity check keeps a map from being merged into itself.
			if (merge && cache != null && registered != cache)
			{
				registered.merge(cache);
			}
			cache = registered;
		}

		// Set last, after the map has been swapped, so both branches leave currentFile naming the
		// map just made current.
		currentFile = file;
	}

	/**
	 * Does nothing for the current file. When no file is selected yet, the entries gathered so far
	 * are merged into the new file's map; otherwise the old map is registered and saved under its
	 * own name, and the new file's map replaces it without merging.
	 */
	public final void selectFile(String file)
	{
		if (file.length() > 0)
		{
			if (cache != null)
			{
				if (file.equals(currentFile))
				{
					return;
				}

				if (currentFile == null || currentFile.length() <= 0)
				{
					switchCache(file, true);
					return;
				}

				// startSave registers the map too, but it returns early while a save of this file
				// is in flight, so the map is registered here as well.
				putCache(currentFile, cache);
				saveCache(currentFile);
			}

			// Also reached when cache is null, and then there is nothing to save or merge.
			switchCache(file, false);
		}
	}

	private boolean needsSave()
	{
		// False until something changes after the last SAVED report; both times start at zero, so
		// a fresh instance needs no save.
		return lastChangeTime > lastSaveTime;
	}

	private void addPending(String uri)
	{
		if (pendingDownloads == null)
		{
			// ArraySet keeps the small number of uris in use compact.
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(uri);
	}

	final boolean isPending(String uri)
	{
		// Null-safe, so both a missing set and a null uri yield false.
		return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
	}

	private void removePending(String uri)
	{
		if (pendingDownloads != null)
		{
			pendingDownloads.remove(uri);
			if (pendingDownloads.isEmpty())
			{
				// Dropping the empty set restores the null state that addPending starts from.
				pendingDownloads = null;
			}
		}
	}

	/**
	 * Two downloads, for example, raise the count to 2; the first end leaves 1 and the service
	 * stays in the foreground; the second reaches 0, saves if needed and removes the notification.
	 */
	private void finishDownload()
	{
		activeDownloads--;

		if (activeDownloads <= 0)
		{
			activeDownloads = 0;
			saveIfNeeded();
			stopForeground(true); // Stops the foreground processing
		}
	}

	/**
	 * Plain download with no refresh and no autoplay.
	 */
	public final boolean download(String from)
	{
		return download(from, false, false, null);
	}

	/**
	 * Built once and reused, so progress updates edit the same notification, and setOnlyAlertOnce
	 * keeps those updates from alerting again.
	 */
	private NotificationCompat.Builder notificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_NOTIFICATION_CHANNEL_ID)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * Returns true when a download is already pending, the file is already cached on disk, or a
	 * download was started; false when offline or the input is unusable. Foreground is entered
	 * only where a download is started, which registers the pending uri that later calls
	 * finishDownload.
	 */
	public final boolean download(String from, boolean refresh, boolean autoplay, PendingIntent autoplayIntent)
	{
		// A second request for a uri already in flight returns true and starts nothing, so the
		// foreground count is raised once per uri.
		if (isPending(from))
		{
			return true;
		}

		if (cache != null && from != null && from.length() > 0)
		{
			// A cached entry whose file is gone from disk falls through and is downloaded again.
			if (!refresh && cache.isCached(from))
			{
				String path = cache.getPath(from);

				if (new File(path).exists())
				{
					cache.setStatus(from, CacheItem.CacheStatus.READY);
					notifyAlreadyCached(from, path);
					return true;
				}
			}

			// When offline, false is returned and the item's status is left unchanged.
			if (ConnectivityChecker.isOnline())
			{
				Intent downloaderIntent;
				ArrayList<String> mimeTypes;
				File cacheDirectory;

				// Setting QUEUED fires statusListener, which stamps lastChangeTime and broadcasts
				// the change.
				cache.setStatus(from, CacheItem.CacheStatus.QUEUED);
				cacheDirectory = new File(cache.getDirectory());
				cacheDirectory.mkdirs();
				// The target path is made and stored in the map first, and the intent then reads
				// it back from the map.
				String to = cache.createPath(from);
				cache.setPath(from, to);

				downloaderIntent = new Intent(this, FileDownloader.class);
				downloaderIntent.putExtra(EXTRA_FROM_URI, from);
				downloaderIntent.putExtra(EXTRA_TO_PATH, cache.getPath(from));
				downloaderIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
				downloaderIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
				// Tags the download with the file that is current now, so the receiver can tell
				// whether the result belongs to the current map after the user switches files.
				downloaderIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
				downloaderIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				if (autoplayIntent != null)
				{
					downloaderIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
				}
				downloaderIntent.putExtra(EXTRA_OVERWRITE, false);

				mimeTypes = new ArrayList<>();
				mimeTypes.add("text/html");

				downloaderIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, mimeTypes);
				startService(downloaderIntent);

				// Foreground starts only after the downloader was asked to run, and the uri is
				// marked pending last, so a later duplicate request stops at the isPending check.
				Notification notification = notificationBuilder().setContentText("").build();
				showForeground(notification);
				addPending(from);
				return true;
			}
		}

		return false;
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. The downloader's CANCELLED broadcast then
	 * sets the status and releases the foreground count in FileDownloaderReceiver.
	 */
	public final void cancelDownload(String uri)
	{
		if (cache != null && uri != null && uri.length() > 0)
		{
			CacheItem.CacheStatus status = cache.getStatus(uri);

			if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING)
			{
				Intent intent = new Intent(ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);

				intent.putExtra(EXTRA_FROM_URI, uri);
				intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
				startService(intent);
			}
		}
	}

	/**
	 * Runs only when filename, uri and path are all non-empty. All extras of the downloader's
	 * broadcast, autoplay ones included, are copied first, and the three keys are then set so they
	 * override any copies. The updater's SAVED reply is handled by AudioCacheUpdaterReceiver.
	 */
	private void startUpdater(String filename, String uri, String path, Intent intent)
	{
		if (filename != null && !filename.isEmpty())
		{
			if (uri != null && !uri.isEmpty())
			{
				if (path != null && !path.isEmpty())
				{
					Intent updaterIntent = new Intent(ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
					if (intent != null)
					{
						updaterIntent.putExtras(intent.getExtras());
					}
					updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
					updaterIntent.putExtra(EXTRA_KEY, uri);
					updaterIntent.putExtra(EXTRA_PATH, path);
					ContextCompat.startForegroundService(this, updaterIntent);
				}
			}
		}
	}

	/**
	 * Returns true once the uri is cached and the device is online, even when the path is empty
	 * and nothing is deleted. An existing file is removed on a DeleteTask and the item is updated
	 * in its callback; a file already gone is reset at once, without a DELETED broadcast.
	 */
	public final boolean deleteCache(final String uri)
	{
		boolean processed = false;

		if (cache != null && uri != null && uri.length() > 0)
		{
			if (ConnectivityChecker.isOnline())
			{
				if (cache.isCached(uri))
				{
					processed = true;

					final String path = cache.getPath(uri);

					if (path != null && path.length() > 0)
					{
						File file = new File(path);

						if (file.exists())
						{
							DeleteTask task = new DeleteTask(new DeleteTask.DeleteCallback()
							{
								@Override
								public void onDeleted(boolean success)
								{
									if (success)
									{
										// The downloaded flag is cleared and the status set to
										// READY, so the item can be downloaded again.
										cache.setDownloaded(uri, false);
										cache.setStatus(uri, CacheItem.CacheStatus.READY);
										notifyDeleted(uri, path);
									}
									else
									{
										notifyError(uri, getString(R.string.unable_to_delete_file, path));
									}
								}
							});

							task.execute(path);
						}
						else
						{
							cache.setDownloaded(uri, false);
							cache.setStatus(uri, CacheItem.CacheStatus.READY);
						}
					}
				}
			}
		}

		return processed;
	}

	/**
	 * These accessors fall back to defaults when the service has no map: an empty string,
	 * CacheItem.empty() or false.
	 */
	public final String getCacheDirectory()
	{
		String directory = "";

		if (cache != null)
		{
			directory = cache.getDirectory();
		}

		return directory;
	}

	public final CacheItem getCacheItem(String uri)
	{
		CacheItem item;

		if (cache != null)
		{
			item = cache.getItem(uri);
		}
		else
		{
			// An empty item rather than null, so callers need no null check.
			item = CacheItem.empty();
		}

		return item;
	}

	public final boolean isTracked(String uri)
	{
		boolean tracked = false;

		if (cache != null)
		{
			tracked = cache.contains(uri);
		}

		return tracked;
	}

	public final boolean isCached(String uri)
	{
		boolean cached = false;

		if (cache != null)
		{
			cached = cache.isCached(uri);
		}

		return cached;
	}

	/**
	 * The flag set here is the item's downloaded mark.
	 */
	public final void setFlag(String uri, boolean flagValue)
	{
		if (cache != null)
		{
			cache.setDownloaded(uri, flagValue);
		}
	}

	public final void setValue(String uri, int value)
	{
		if (cache != null)
		{
			cache.setValue(uri, value);
		}
	}

	@SuppressWarnings("unused")
	public final void setStatus(String uri, CacheItem.CacheStatus status)
	{
		if (cache != null)
		{
			cache.setStatus(uri, status);
		}
	}

	public final void setValueAndStatus(String uri, int value, CacheItem.CacheStatus status)
	{
		if (cache != null)
		{
			cache.setValueAndStatus(uri, value, status);
		}
	}

	public final String getPath(String uri)
	{
		String path = "";

		if (cache != null)
		{
			path = cache.getPath(uri);
		}

		return path;
	}

	public final String getFileName(String path)
	{
		String filename = "";

		if (cache != null)
		{
			filename = cache.getFileName(path);
		}

		return filename;
	}

	/**
	 * Event notification
	 */

	final void notifyDownloaded(String uri, String path)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void notifyDownloading(String uri, String path)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void notifyAlreadyCached(String uri, String path)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void notifyLoaded(String filename)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void notifyCancelled(String filename)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void notifyDeleted(String uri, String path)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends ERROR with an empty file and no message, for failures that have no detail.
	 */
	final void notifyError()
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void notifyError(String file, String errorMessage)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		intent.putExtra(EXTRA_FILE, file);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Writes true under the prefixed name in the service's private preferences so requestLoad
	 * skips that file from then on; apply writes asynchronously.
	 */
	private static void markNotFound(Context context, String file)
	{
		if (file != null && file.length() > 0)
		{
			SharedPreferences preferences = context.getSharedPreferences(MERGE_AND_DELETE_HISTORY, MODE_PRIVATE);

			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null)
				{
					editor.putBoolean(KEY_NOTFOUND_PREFIX + file, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Handles a merge-and-delete load. The loaded map must be in the registry under the file name,
	 * and the current file is refused. The current entries are merged into it, it becomes current
	 * and is registered under currentFile, and then the merged file is deleted, marked so it is
	 * never requested again, and removed from the registry. Returns false when nothing was merged.
	 */
	private boolean mergeCache(String file)
	{
		boolean merged = false;

		if (file != null && file.length() > 0)
		{
			if (!file.equals(currentFile))
			{
				AudioCacheMap loaded = getCache(file);

				if (loaded != null)
				{
					merged = true;

					loaded.deleteListener = fileDeleteListener;
					loaded.statusListener = statusListener;
					if (loaded != cache)
					{
						if (cache != null)
						{
							loaded.merge(cache);
						}
					}
					cache = loaded;

					// Put the merged cache again, since now it has all entries
					putCache(currentFile, cache);

					// getFileStreamPath resolves the name inside the app's private files
					// directory.
					final File loadedFile = getFileStreamPath(file);
					final String path = loadedFile.getAbsolutePath();
					if (loadedFile.exists())
					{
						DeleteTask task = new DeleteTask(new DeleteTask.DeleteCallback()
						{
							@Override
							public void onDeleted(boolean success)
							{
								// Nothing to do once the merged file is deleted
							}
						});

						task.execute(path);
					}

					markNotFound(this, file);

					// Remove the file from AudioCacheService's map
					if (cacheMaps != null)
					{
						cacheMaps.remove(file);
					}
				}
			}
		}

		return merged;
	}

	/**
	 * Retrieves the base name of a file from a file path
	 *
	 * @param path The file path
	 * @return The file's base name, without the path to the file
	 */
	private static String baseName(String path)
	{
		if (path == null)
		{
			return "";
		}

		int idx = path.lastIndexOf('/');
		if (idx < 0)
		{
			idx = path.lastIndexOf('\\');
		}

		String pathName;
		if (idx >= 0)
			pathName = path.substring(idx + 1);
		else
			pathName = path;

		return pathName;
	}

	/**
	 * Handles every downloader broadcast. A result applies when it carries the current file's
	 * name, or when the current map already tracks the uri, so downloads started under an earlier
	 * file still update matching entries.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			boolean isCurrent = filename != null && filename.equals(currentFile);

			if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action))
			{
				String uri = intent.getStringExtra(EXTRA_FROM_URI);

				if (uri != null && uri.length() > 0)
				{
					if (isCurrent || cache.contains(uri))
					{
						String path = intent.getStringExtra(EXTRA_TO_PATH);

						cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
						// Marks the uri pending again; the set ignores duplicates.
						addPending(uri);

						notifyDownloading(uri, path);
					}
				}
			}

			if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action))
			{
				String uri = intent.getStringExtra(EXTRA_FROM_URI);

				if (uri != null && uri.length() > 0)
				{
					boolean processed = false;

					// Can run together with the updater branch below when a non-current download's
					// uri is also in the current map.
					if (isCurrent || cache.contains(uri))
					{
						processed = true;
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						cache.setDownloaded(uri, true);
						cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
						if (autoplay)
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

							if (autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException ce)
								{
								}
							}
						}

						// The foreground count is released only for a download this instance
						// counted. isPending is read before removePending clears it, and a
						// current-file result is always released, relying on finishDownload's
						// floor of zero.
						if (!isCurrent && !isPending(uri))
						{
							processed = false;
						}
						removePending(uri);
						notifyDownloaded(uri, path);
						if (processed)
						{
							finishDownload();
						}
					}

					// Let AudioCacheUpdater record the download in the other cache file
					if (!isCurrent)
					{
						String path = intent.getStringExtra(EXTRA_TO_PATH);

						startUpdater(filename, uri, path, intent);
					}
				}
			}
			else if (DOWNLOADER_BROADCAST_PROGRESS.equals(action))
			{
				String uri = intent.getStringExtra(EXTRA_FROM_URI);

				if (uri != null && uri.length() > 0)
				{
					if (isCurrent || cache.contains(uri))
					{
						// Byte counts are longs but setProgress takes ints, so they are cast.
						long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
						long size = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						String msg = path != null ? baseName(path) : "";

						Notification notification = notificationBuilder()
								.setContentText(msg)
								.setProgress((int)size, (int)progress, false)
								.build();

						// Same id as startForeground, so this updates the foreground notification
						// in place.
						notificationManager.notify(AUDIO_DOWNLOAD_NOTIFICATION, notification);
					}
				}
			}
			else if (DOWNLOADER_BROADCAST_CANCELLED.equals(action))
			{
				String uri = intent.getStringExtra(EXTRA_FROM_URI);

				if (uri != null && uri.length() > 0)
				{
					if (isCurrent || cache.contains(uri))
					{
						cache.setStatus(uri, CacheItem.CacheStatus.CANCELLED);
						// The foreground count is released for the current file's downloads and
						// for any uri still pending.
						if (isCurrent || isPending(uri))
						{
							removePending(uri);
							finishDownload();
						}
					}
				}
			}
			else if (DOWNLOADER_BROADCAST_ERROR.equals(action))
			{
				String uri = intent.getStringExtra(EXTRA_FROM_URI);

				if (uri != null && uri.length() > 0)
				{
					if (isCurrent || cache.contains(uri))
					{
						cache.setStatus(uri, CacheItem.CacheStatus.ERROR);
						String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

						if (errorMessage != null && errorMessage.length() > 0)
						{
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(BROADCAST_ERROR);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The downloader's message is sent under EXTRA_FILE, so listeners read
							// it from there.
							broadcastIntent.putExtra(EXTRA_FILE, errorMessage);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						else
						{
							notifyError();
						}

						if (isCurrent || isPending(uri))
						{
							removePending(uri);
							finishDownload();
						}
					}
				}
			}
		}
	}

	/**
	 * Acts only on results for the save in flight. Every outcome clears savingFile and then starts
	 * the load that was waiting on the save; only SAVED stamps lastSaveTime, which makes needsSave
	 * false until the next change.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (SAVER_BROADCAST_SAVED.equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				if (filename != null && filename.equals(savingFile))
				{
					Intent broadcastIntent = new Intent();

					lastSaveTime = System.currentTimeMillis();

					broadcastIntent.setAction(BROADCAST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
					savingFile = "";
					if (pendingLoad != null && pendingLoad.length() > 0)
					{
						startLoad(pendingLoad);
						pendingLoad = "";
					}
				}
			}
			else if (SAVER_BROADCAST_CANCELLED.equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				if (filename != null && filename.equals(savingFile))
				{
					notifyCancelled(filename);

					savingFile = "";
					if (pendingLoad != null && pendingLoad.length() > 0)
					{
						startLoad(pendingLoad);
						pendingLoad = "";
					}
				}
			}
			else if (SAVER_BROADCAST_ERROR.equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				if (filename != null && filename.equals(savingFile))
				{
					notifyError();

					savingFile = "";
					if (pendingLoad != null && pendingLoad.length() > 0)
					{
						startLoad(pendingLoad);
						pendingLoad = "";
					}
				}
			}
		}
	}

	/**
	 * A merge-and-delete LOADED goes to mergeCache. A normal LOADED is applied only for the
	 * current file, where switchCache finds the loader's map in the registry and merges the
	 * current entries into it. Other outcomes end the load in flight, and failures of merge loads
	 * are never reported to listeners.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (LOADER_BROADCAST_LOADED.equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				if (filename != null && filename.length() > 0)
				{
					if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
					{
						if (mergeCache(filename))
						{
							lastChangeTime = System.currentTimeMillis();
							notifyLoaded(filename);
						}
					}
					else if (filename.equals(currentFile))
					{
						switchCache(filename, true);
						if (filename.equals(pendingLoad))
						{
							pendingLoad = "";
						}
						// Stamped so that the merged result counts as a change and is saved later.
						lastChangeTime = System.currentTimeMillis();
						notifyLoaded(filename);
						loadingFile = "";
					}
				}
			}
			else if (LOADER_BROADCAST_CANCELLED.equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				if (filename != null && filename.equals(loadingFile))
				{
					notifyCancelled(filename);
					loadingFile = "";
				}
			}
			else if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
				{
					// A merge source that is missing is marked so requestLoad stops asking for it.
					markNotFound(AudioCacheService.this, filename);
				}
				else
				{
					if (filename != null && filename.equals(loadingFile))
					{
						notifyError();

						loadingFile = "";
					}
				}
			}
			else if (LOADER_BROADCAST_ERROR.equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
				{
					if (filename != null && filename.equals(loadingFile))
					{
						notifyError();

						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater's replies after a download was recorded in another cache file.
	 * SAVED fires any autoplay intent and broadcasts DOWNLOADED; every outcome releases the
	 * foreground count if the uri is still pending here.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (UPDATER_BROADCAST_SAVED.equals(action))
			{
				String uri = intent.getStringExtra(EXTRA_KEY);

				if (uri != null && uri.length() > 0)
				{
					String path = intent.getStringExtra(EXTRA_PATH);
					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					if (autoplay)
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException ce)
							{
							}
						}
					}

					// A pending download's foreground count must now be released.
					boolean pending = false;
					if (isPending(uri))
					{
						pending = true;
						removePending(uri);
					}

					notifyDownloaded(uri, path);

					if (pending)
					{
						finishDownload();
					}
				}
			}
			else if (UPDATER_BROADCAST_CANCELLED.equals(action))
			{
				String uri = intent.getStringExtra(EXTRA_KEY);

				if (uri != null && uri.length() > 0)
				{
					if (isPending(uri))
					{
						removePending(uri);
						finishDownload();
					}
				}
			}
			else if (UPDATER_BROADCAST_ERROR.equals(action))
			{
				String uri = intent.getStringExtra(EXTRA_KEY);

				if (uri != null && uri.length() > 0)
				{
					if (isPending(uri))
					{
						removePending(uri);
						finishDownload();
					}
				}
			}
		}
	}

	/* AudioCache */
	private static final String PACKAGE = "com.lorrolia.djmakebundemremixviral";

	/**
	 * Actions of the local broadcasts this service sends to its listeners.
	 */
	private static final String BROADCAST_SAVED = PACKAGE + ".AudioCache.broadcast.SAVED";
	private static final String BROADCAST_ALREADY_IN_CACHE = PACKAGE + ".AudioCache.broadcast.ALREADY_IN_CACHE";
	private static final String BROADCAST_LOADED = PACKAGE + ".AudioCache.broadcast.LOADED";
	private static final String BROADCAST_DELETED = PACKAGE + ".AudioCache.broadcast.DELETED";
	private static final String BROADCAST_CANCELLED = PACKAGE + ".AudioCache.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = PACKAGE + ".AudioCache.broadcast.ERROR";
	private static final String BROADCAST_DOWNLOADING = PACKAGE + ".AudioCache.broadcast.DOWNLOADING";
	private static final String BROADCAST_DOWNLOADED = PACKAGE + ".AudioCache.broadcast.DOWNLOADED";
	/**
	 * Package-private, so other classes in the package can read these two extras.
	 */
	static final String EXTRA_FILENAME = PACKAGE + ".extra.FILENAME";
	static final String EXTRA_FILE = PACKAGE + ".extra.FILE";
	private static final String EXTRA_KEY = PACKAGE + ".extra.KEY";
	private static final String EXTRA_PATH = PACKAGE + ".extra.PATH";
	private static final String EXTRA_ONLY_IF_CHANGED = PACKAGE + ".extra.ONLY_IF_CHANGED";
	/**
	 * Start-intent actions dispatched by onStartCommand.
	 */
	private static final String ACTION_START = PACKAGE + ".AudioCache.action.START";
	private static final String ACTION_LOAD_CACHE = PACKAGE + ".AudioCache.action.LOAD_CACHE";
	private static final String ACTION_SAVE_CACHE = PACKAGE + ".AudioCache.action.SAVE_CACHE";
	private static final String ACTION_SET_ITEM = PACKAGE + ".AudioCache.action.SET_ITEM";
	private static final String ACTION_DELETE = PACKAGE + ".AudioCache.action.DELETE";
	private static final String ACTION_DOWNLOAD = PACKAGE + ".AudioCache.action.DOWNLOAD";

	/* AudioCacheLoader */
	private static final String LOADER_BROADCAST_LOADED = PACKAGE + ".AudioCacheLoader.broadcast.LOADED";
	/**
	 * Actions AudioCacheLoader broadcasts back.
	 */
	private static final String LOADER_BROADCAST_FILE_NOT_FOUND = PACKAGE + ".AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private static final String LOADER_BROADCAST_CANCELLED = PACKAGE + ".AudioCacheLoader.broadcast.CANCELLED";
	private static final String LOADER_BROADCAST_ERROR = PACKAGE + ".AudioCacheLoader.broadcast.ERROR";
	/**
	 * requestLoad sets this on the loader intent, and the loader receiver reads it from the
	 * loader's broadcasts to tell merge loads from normal ones.
	 */
	private static final String EXTRA_MERGE_AND_DELETE = PACKAGE + ".extra.MERGE_AND_DELETE";

	/* AudioCacheSaver */
	private static final String SAVER_BROADCAST_SAVED = PACKAGE + ".AudioCacheSaver.broadcast.SAVED";
	/**
	 * Actions AudioCacheSaver broadcasts back; each carries the saved file name.
	 */
	private static final String SAVER_BROADCAST_CANCELLED = PACKAGE + ".AudioCacheSaver.broadcast.CANCELLED";
	private static final String SAVER_BROADCAST_ERROR = PACKAGE + ".AudioCacheSaver.broadcast.ERROR";

	/* AudioCacheUpdater */
	private static final String UPDATER_BROADCAST_SAVED = PACKAGE + ".AudioCacheUpdater.broadcast.SAVED";
	/**
	 * Actions AudioCacheUpdater broadcasts back, keyed by the uri under EXTRA_KEY.
	 */
	private static final String UPDATER_BROADCAST_CANCELLED = PACKAGE + ".AudioCacheUpdater.broadcast.CANCELLED";
	private static final String UPDATER_BROADCAST_ERROR = PACKAGE + ".AudioCacheUpdater.broadcast.ERROR";
	private static final String ACTION_SET_DOWNLOADED = PACKAGE + ".AudioCacheUpdater.action.SET_DOWNLOADED";

	/* FileDownloader */
	private static final String DOWNLOADER_BROADCAST_DOWNLOADING = PACKAGE + ".FileDownloader.broadcast.DOWNLOADING";
	/**
	 * Actions FileDownloader broadcasts back, and extras used on both the request and the reply.
	 */
	private static final String DOWNLOADER_BROADCAST_DOWNLOADED = PACKAGE + ".FileDownloader.broadcast.DOWNLOADED";
	private static final String DOWNLOADER_BROADCAST_PROGRESS = PACKAGE + ".FileDownloader.broadcast.PROGRESS";
	private static final String DOWNLOADER_BROADCAST_ERROR = PACKAGE + ".FileDownloader.broadcast.ERROR";
	private static final String DOWNLOADER_BROADCAST_CANCELLED = PACKAGE + ".FileDownloader.broadcast.CANCELLED";
	private static final String EXTRA_FROM_URI = PACKAGE + ".extra.FROM_URI";
	private static final String EXTRA_TO_PATH = PACKAGE + ".extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = PACKAGE + ".extra.ACCEPT_HEADER";
	private static final String EXTRA_PROGRESS_BYTES = PACKAGE + ".extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = PACKAGE + ".extra.TOTAL_BYTES";
	/**
	 * Cache file name a download belongs to, compared with currentFile to decide how a result is
	 * applied.
	 */
	private static final String EXTRA_AUDIO_CACHE_FILENAME = PACKAGE + ".extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_ERROR_MESSAGE = PACKAGE + ".extra.ERROR_MESSAGE";
	private static final String EXTRA_AUTOPLAY = PACKAGE + ".extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = PACKAGE + ".extra.AUTOPLAY_INTENT";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PACKAGE + ".extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_OVERWRITE = PACKAGE + ".extra.OVERWRITE";
	private static final String EXTRA_TIMESTAMP = PACKAGE + ".extra.TIMESTAMP";
	private static final String ACTION_CANCEL = PACKAGE + ".FileDownloader.action.CANCEL";

	/* StatusNotifier */
	private static final String BROADCAST_STATUS = PACKAGE + ".AudioCache.broadcast.STATUS_CHANGE";
	/**
	 * Carries the CacheStatus name in STATUS_CHANGE broadcasts.
	 */
	private static final String EXTRA_STATUS = PACKAGE + ".extra.STATUS";

	/* Merge-and-delete history */
	private static final String MERGE_AND_DELETE_HISTORY = "AudioCacheService";
	/**
	 * Private preferences file and key prefix that markNotFound writes and requestLoad reads.
	 */
	private static final String KEY_NOTFOUND_PREFIX = "notfound_";

	/**
	 * Channel for the download notification, created in onCreate on API 26 and later.
	 */
	private static final String AUDIO_CACHE_NOTIFICATION_CHANNEL_ID = "audio_cache";
	/**
	 * Same id as the one startForeground uses, so progress updates replace the foreground
	 * notification.
	 */
	private static final int AUDIO_DOWNLOAD_NOTIFICATION = R.id.audio_download_notification; // ID of the download notification
}
