/*
 * Runs each download on the IntentService worker thread. The uri is streamed to a .part file
 * beside the target, which is renamed into place on success, with local broadcasts for the start,
 * throttled progress and the outcome. Cancels are recorded on the main thread in cancels and
 * checked between chunks of the running download. Times are compared, so a cancel stops only
 * requests made before it.
 */
package com.lorrolia.djmakebundemremixviral;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a uri to a path with HttpURLConnection, one request at a time, reporting DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR. Each reply carries back the request's extras.
 */
public class FileDownloader extends IntentService
{
	// Cancel time by uri: a request made before it is cancelled
	private final Map<String, Long> cancels = new ConcurrentHashMap<>();

	public FileDownloader()
	{
		super("FileDownloader");
	}

	/**
	 * A cancel is taken here, on the main thread, since onHandleIntent would only reach it after
	 * the running download.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()) && intent.getStringExtra(EXTRA_FROM_URI) != null)
		{
			// Without a timestamp extra, the cancel takes the current time, so it stops every
			// request for the uri made up to now.
			cancels.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(String uri, long timestamp)
	{
		Long cancelled = cancels.get(uri);

		// For a request stamped 1000 and a cancel stamped 1500, 1500 >= 1000 cancels it, while a
		// request stamped 2000 runs. A request sent without a timestamp counts as 0 and is
		// cancelled by any cancel for its uri.
		return cancelled != null && cancelled >= timestamp;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Cancel intents were handled in onStartCommand; once they reach the queue, nothing is
		// left to do.
		if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
		{
			return;
		}

		String from = intent.getStringExtra(EXTRA_FROM_URI);
		long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		File to = new File(intent.getStringExtra(EXTRA_TO_PATH));
		// Bytes go to the .part file first, so the target path only appears once the download is
		// whole.
		File part = new File(to.getPath() + ".part");
		HttpURLConnection connection = null;

		send(reply(BROADCAST_DOWNLOADING, intent));
		try
		{
			String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);

			connection = (HttpURLConnection) new URL(from).openConnection();
			if (accept != null)
			{
				connection.setRequestProperty("Accept", accept);
			}

			int code = connection.getResponseCode();

			// A status of 400 or above becomes an IOException, handled like any other failure
			// below.
			if (code >= 400)
			{
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}

			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);

			// Only the media type is compared, lowercased: audio/MPEG; charset=x becomes
			// audio/mpeg, so the listed types must be lowercase to match.
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
			{
				throw new IOException("Unacceptable type " + type);
			}

			// This is -1 when the server sends no length, and it is passed on as the total
			// unchanged.
			long total = connection.getContentLength();
			long progress = 0;
			// Starting at 0 makes the first chunk report at once. Later reports come at least 250
			// ms apart, so the last bytes may go unreported before DOWNLOADED.
			long reported = 0;

			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
			{
				byte[] buffer = new byte[8192];
				int count;

				while ((count = in.read(buffer)) >= 0)
				{
					if (isCancelled(from, timestamp))
					{
						// Returning from inside the try still closes both streams and, through
						// finally, disconnects.
						part.delete();
						send(reply(BROADCAST_CANCELLED, intent));
						return;
					}
					out.write(buffer, 0, count);
					progress += count;
					if (System.currentTimeMillis() - reported >= 250)
					{
						reported = System.currentTimeMillis();
						send(reply(BROADCAST_PROGRESS, intent).putExtra(EXTRA_PROGRESS_BYTES, progress).putExtra(EXTRA_TOTAL_BYTES, total));
					}
				}
			}
			if (!part.renameTo(to))
			{
				// A failed rename goes through the catch, which deletes the .part file.
				throw new IOException("Unable to write " + to);
			}
			send(reply(BROADCAST_DOWNLOADED, intent));
		}
		catch (IOException e)
		{
			part.delete();
			send(reply(BROADCAST_ERROR, intent).putExtra(EXTRA_ERROR_MESSAGE, e.getMessage()));
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	/**
	 * A reply of the cache services: the action with the request's extras.
	 */
	static Intent reply(String action, Intent request)
	{
		Intent reply = new Intent(action);

		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// Every extra of the request is copied, so receivers can tell which uri and path a reply
		// is about.
		return reply.putExtras(request);
	}

	private void send(Intent reply)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	private static final String PACKAGE = "com.lorrolia.djmakebundemremixviral";
	private static final String BROADCAST_DOWNLOADING = PACKAGE + ".FileDownloader.broadcast.DOWNLOADING";
	private static final String BROADCAST_DOWNLOADED = PACKAGE + ".FileDownloader.broadcast.DOWNLOADED";
	private static final String BROADCAST_PROGRESS = PACKAGE + ".FileDownloader.broadcast.PROGRESS";
	private static final String BROADCAST_ERROR = PACKAGE + ".FileDownloader.broadcast.ERROR";
	private static final String BROADCAST_CANCELLED = PACKAGE + ".FileDownloader.broadcast.CANCELLED";
	private static final String EXTRA_FROM_URI = PACKAGE + ".extra.FROM_URI";
	private static final String EXTRA_TO_PATH = PACKAGE + ".extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = PACKAGE + ".extra.ACCEPT_HEADER";
	private static final String EXTRA_PROGRESS_BYTES = PACKAGE + ".extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = PACKAGE + ".extra.TOTAL_BYTES";
	private static final String EXTRA_ERROR_MESSAGE = PACKAGE + ".extra.ERROR_MESSAGE";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PACKAGE + ".extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_TIMESTAMP = PACKAGE + ".extra.TIMESTAMP";
	private static final String ACTION_CANCEL = PACKAGE + ".FileDownloader.action.CANCEL";
}
