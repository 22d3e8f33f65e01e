package com.lorrolia.djmakebundemremixviral;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: in the map registered
 * under its name, else in the map read from the file, or a new one, then writes the file. Started
 * as a foreground service like the saver; the reply carries back the request's extras.
 */
public class AudioCacheUpdater extends AudioCacheSaver
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Any other action, or no intent, ends here with no reply at all.
		if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
		{
			return;
		}

		String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String uri = intent.getStringExtra(EXTRA_KEY);
		File file = getFileStreamPath(filename);
		String action = BROADCAST_ERROR;

		try
		{
			// A registered map is changed in place, so memory and file agree. A map read or
			// created here is dropped after it is written.
			AudioCacheMap map = AudioCacheService.getCache(filename);

			if (map == null)
			{
				// A missing file starts a new empty map. A file that exists but cannot be parsed
				// ends in ERROR with nothing written.
				map = file.exists() ? AudioCacheMap.readFrom(file, AudioCacheService.defaultCacheSize())
						: new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			}
			map.setPath(uri, intent.getStringExtra(EXTRA_PATH));
			map.setDownloaded(uri, true);
			// This notifies the map's statusListener, and a map read or created here has none.
			map.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
			map.writeTo(file);
			action = BROADCAST_SAVED;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		reply(this, action, intent);
	}

	private static final String PACKAGE = "com.lorrolia.djmakebundemremixviral";
	private static final String BROADCAST_SAVED = PACKAGE + ".AudioCacheUpdater.broadcast.SAVED";
	private static final String BROADCAST_ERROR = PACKAGE + ".AudioCacheUpdater.broadcast.ERROR";
	private static final String ACTION_SET_DOWNLOADED = PACKAGE + ".AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = PACKAGE + ".extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = PACKAGE + ".extra.KEY";
	private static final String EXTRA_PATH = PACKAGE + ".extra.PATH";
}
