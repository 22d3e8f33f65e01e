/*
 * Writes the AudioCacheMap that AudioCacheService holds for a filename to that app-private file,
 * on the IntentService worker thread, then sends one local broadcast, SAVED or ERROR. Each start
 * command first puts the service in the foreground with a saving notification. reply is shared
 * with AudioCacheLoader and with the updater subclass.
 */
package com.lorrolia.djmakebundemremixviral;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a cache file's name to that file in the
 * app's files. Started as a foreground service; the reply carries back the request's extras.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		this("AudioCacheSaver");
	}

	/**
	 * Lets a subclass name its own worker thread.
	 */
	protected AudioCacheSaver(String name)
	{
		super(name);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread for every start command, before the intent is queued for
		// onHandleIntent.
		startForeground(R.id.audio_cache_notification,
				new NotificationCompat.Builder(this, AUDIO_CACHE_NOTIFICATION_CHANNEL_ID)
						.setContentTitle(getString(R.string.status_saving))
						.setSmallIcon(android.R.drawable.stat_sys_download_done)
						.build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}

		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCache(filename);
		String action = BROADCAST_ERROR;

		// When no map is registered under the name, nothing is written and ERROR is sent.
		if (map != null)
		{
			try
			{
				map.writeTo(getFileStreamPath(filename));
				action = BROADCAST_SAVED;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		reply(this, action, intent);
	}

	/**
	 * Broadcasts the action with the request's extras.
	 */
	static void reply(Context context, String action, Intent request)
	{
		// The broadcast stays inside the app and carries the DEFAULT category that
		// FileDownloader.reply adds.
		LocalBroadcastManager.getInstance(context).sendBroadcast(FileDownloader.reply(action, request));
	}

	private static final String PACKAGE = "com.lorrolia.djmakebundemremixviral";
	private static final String BROADCAST_SAVED = PACKAGE + ".AudioCacheSaver.broadcast.SAVED";
	private static final String BROADCAST_ERROR = PACKAGE + ".AudioCacheSaver.broadcast.ERROR";
	private static final String EXTRA_FILENAME = PACKAGE + ".extra.FILENAME";
	private static final String AUDIO_CACHE_NOTIFICATION_CHANNEL_ID = "audio_cache";
}
