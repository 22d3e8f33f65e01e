/*
 * Runs each request on the IntentService worker thread: reads the named cache file from
 * app-private storage into an AudioCacheMap sized by AudioCacheService.defaultCacheSize, registers
 * that map with AudioCacheService, then sends one local broadcast naming the outcome.
 */
package com.lorrolia.djmakebundemremixviral;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's files and registers its map with AudioCacheService.putCache
 * under the file's name. The reply carries back the request's extras.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}

		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// ERROR stays the outcome for any IOException other than a missing file, such as malformed
		// JSON that readFrom wraps.
		String action = BROADCAST_ERROR;

		try
		{
			AudioCacheMap map = AudioCacheMap.readFrom(getFileStreamPath(filename), AudioCacheService.defaultCacheSize());

			AudioCacheService.putCache(filename, map);
			action = BROADCAST_LOADED;
		}
		catch (FileNotFoundException e)
		{
			// Caught before IOException, which it extends, so a missing file is reported apart
			// from other read failures.
			action = BROADCAST_FILE_NOT_FOUND;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		AudioCacheSaver.reply(this, action, intent);
	}

	private static final String PACKAGE = "com.lorrolia.djmakebundemremixviral";
	private static final String BROADCAST_LOADED = PACKAGE + ".AudioCacheLoader.broadcast.LOADED";
	private static final String BROADCAST_FILE_NOT_FOUND = PACKAGE + ".AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private static final String BROADCAST_ERROR = PACKAGE + ".AudioCacheLoader.broadcast.ERROR";
	private static final String EXTRA_FILENAME = PACKAGE + ".extra.FILENAME";
}
