/*
 * Keeps one CacheItem per uri in insertion order and caps their count. Each put goes through
 * removeEldestEntry, which drops the earliest uri once the size passes maxEntries; if that entry
 * was downloaded, its file is deleted on a DeleteTask and deleteListener is told. Public accessors
 * lock on the map, while setStatus and setValueAndStatus call statusListener only after the lock
 * is released. writeTo and readFrom keep the JSON order equal to the map order, so eviction order
 * survives a save and reload.
 */
package com.lorrolia.djmakebundemremixviral;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by uri, oldest first. It holds at most maxEntries:
 * the eldest entry is then dropped and its downloaded file deleted by a DeleteTask. It is read from and written to
 * its file as JSON.
 */
public class AudioCacheMap
{
	public interface FileDeleteListener
	{
		void onFileDeleted(String uri, String path, boolean success);
	}

	/**
	 * With maxEntries 0, any new entry is evicted at once because size 1 > 0, so setters on EMPTY
	 * leave it holding nothing.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public StatusNotifier.StatusListener statusListener;
	public FileDeleteListener deleteListener;

	private final int maxEntries;
	/**
	 * Insertion-ordered, not access-ordered: updating an existing uri does not move it, so the
	 * eldest entry is the one added first.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>()
	{
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
		{
			// Runs after each put. With maxEntries 3, the fourth distinct uri makes the size 4 and
			// evicts the first.
			if (size() <= maxEntries)
			{
				return false;
			}

			final String uri = eldest.getKey();
			final String path = eldest.getValue().path;

			if (eldest.getValue().downloaded && path != null && path.length() > 0)
			{
				// deleteListener is read when the delete finishes, not when the entry is evicted.
				new DeleteTask(success -> {
					if (deleteListener != null)
					{
						deleteListener.onFileDeleted(uri, path, success);
					}
				}).execute(path);
			}
			return true;
		}
	};

	public AudioCacheMap(int maxEntries, FileDeleteListener deleteListener)
	{
		this.maxEntries = maxEntries;
		this.deleteListener = deleteListener;
	}

	public synchronized boolean contains(String uri)
	{
		return items.containsKey(uri);
	}

	public synchronized boolean isCached(String uri)
	{
		CacheItem item = items.get(uri);

		return item != null && item.downloaded;
	}

	/**
	 * A missing uri yields a fresh empty item that is not stored, so writing to it changes
	 * nothing. A present uri yields the live item.
	 */
	public synchronized CacheItem getItem(String uri)
	{
		CacheItem item = items.get(uri);

		return item != null ? item : CacheItem.empty();
	}

	/**
	 * Callers must hold the map's lock. Inserting a new uri can evict the eldest entry.
	 */
	private CacheItem item(String uri)
	{
		CacheItem item = items.get(uri);

		if (item == null)
		{
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	public synchronized String getPath(String uri)
	{
		return getItem(uri).path;
	}

	public synchronized void setPath(String uri, String path)
	{
		item(uri).path = path;
	}

	public synchronized CacheItem.CacheStatus getStatus(String uri)
	{
		return getItem(uri).status;
	}

	public void setStatus(String uri, CacheItem.CacheStatus status)
	{
		synchronized (this)
		{
			item(uri).status = status;
		}
		notifyStatus(uri, status);
	}

	public synchronized void setDownloaded(String uri, boolean downloaded)
	{
		item(uri).downloaded = downloaded;
	}

	public synchronized void setValue(String uri, int value)
	{
		item(uri).value = value;
	}

	public void setValueAndStatus(String uri, int value, CacheItem.CacheStatus status)
	{
		synchronized (this)
		{
			CacheItem item = item(uri);

			item.value = value;
			item.status = status;
		}
		notifyStatus(uri, status);
	}

	private void notifyStatus(String uri, CacheItem.CacheStatus status)
	{
		// Copied to a local so that a concurrent change of the field cannot make it null between
		// the check and the call.
		StatusNotifier.StatusListener listener = statusListener;

		if (listener != null)
		{
			listener.onStatusChanged(uri, status);
		}
	}

	/**
	 * The app's own folder for audio on the device's external storage.
	 */
	public String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.lorrolia.djmakebundemremixviral/cache/audio").getPath();
	}

	/**
	 * A file in getDirectory named after the uri's last segment that no entry and no file holds
	 * yet, so a refresh downloads anew.
	 */
	public synchronized String createPath(String uri)
	{
		String name = Uri.parse(uri).getLastPathSegment();

		if (name == null || name.length() == 0)
		{
			name = "audio";
		}
		name = name.replaceAll("[^A-Za-z0-9._-]", "_");

		int dot = name.lastIndexOf('.');
		String stem = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		File file = new File(getDirectory(), name);

		// For a uri ending in my song.mp3, the name becomes my_song.mp3, then my_song-1.mp3,
		// my_song-2.mp3 and so on while the file exists or an entry holds that path. A name like
		// .mp3 has its dot at 0 and so no extension, giving .mp3-1.
		for (int i = 1; file.exists() || isTaken(file.getPath()); i++)
		{
			file = new File(getDirectory(), stem + "-" + i + extension);
		}
		return file.getPath();
	}

	private boolean isTaken(String path)
	{
		for (CacheItem item : items.values())
		{
			if (path.equals(item.path))
			{
				return true;
			}
		}
		return false;
	}

	public String getFileName(String path)
	{
		return path == null ? "" : new File(path).getName();
	}

	/**
	 * Takes in the other map's entries; they are newer, so they replace this map's ones.
	 */
	public void merge(AudioCacheMap other)
	{
		List<Map.Entry<String, CacheItem>> entries;

		// Other's entries are copied under its lock and applied under this map's lock; the two
		// locks are never held at once. Fields are set directly, so no status listener is told,
		// and new uris can evict this map's eldest entries.
		synchronized (other)
		{
			entries = new ArrayList<>(other.items.entrySet());
		}
		synchronized (this)
		{
			for (Map.Entry<String, CacheItem> entry : entries)
			{
				CacheItem item = item(entry.getKey());

				item.path = entry.getValue().path;
				item.downloaded = entry.getValue().downloaded;
				item.value = entry.getValue().value;
				item.status = entry.getValue().status;
			}
		}
	}

	public static AudioCacheMap readFrom(File file, int maxEntries) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap(maxEntries, null);

		try (DataInputStream in = new DataInputStream(new FileInputStream(file)))
		{
			byte[] data = new byte[(int) file.length()];

			in.readFully(data);
			JSONArray entries = new JSONObject(new String(data, StandardCharsets.UTF_8)).getJSONArray("entries");

			for (int i = 0; i < entries.length(); i++)
			{
				JSONObject entry = entries.getJSONObject(i);
				// A uri listed twice keeps its first position and takes the later entry's fields.
				// Entries beyond maxEntries evict earlier ones while loading, and a downloaded one
				// still has its file deleted.
				CacheItem item = map.item(entry.getString("uri"));

				item.path = entry.optString("path");
				item.downloaded = entry.optBoolean("downloaded");
				item.value = entry.optInt("value");
				// A missing status reads as READY. An unknown name throws
				// IllegalArgumentException, which the catch turns into an IOException.
				item.status = CacheItem.CacheStatus.valueOf(entry.optString("status", "READY"));
			}
		}
		catch (JSONException | IllegalArgumentException e)
		{
			throw new IOException(e);
		}
		return map;
	}

	public synchronized void writeTo(File file) throws IOException
	{
		JSONArray entries = new JSONArray();

		try
		{
			for (Map.Entry<String, CacheItem> entry : items.entrySet())
			{
				entries.put(new JSONObject()
						.put("uri", entry.getKey())
						.put("path", entry.getValue().path)
						.put("downloaded", entry.getValue().downloaded)
						.put("value", entry.getValue().value)
						.put("status", entry.getValue().status.name()));
			}
			// The JSON is built in full before the file is opened, since opening truncates it; a
			// JSONException therefore leaves the old file untouched.
			byte[] data = new JSONObject().put("entries", entries).toString().getBytes(StandardCharsets.UTF_8);

			try (OutputStream out = new FileOutputStream(file))
			{
				out.write(data);
			}
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}
	}
}
