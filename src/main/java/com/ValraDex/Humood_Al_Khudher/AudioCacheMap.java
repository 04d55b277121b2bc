/*
 * Keeps every entry in one access-ordered LinkedHashMap guarded by the map's own monitor. Each
 * setter creates a missing entry through item() and put(), so any write can evict the least
 * recently used entries. Getters hand out copies or plain values, never the stored CacheItem.
 * State changes reach the status listener only after the lock is released. read and write convert
 * the whole map to and from one JSON object, taking the lock only while touching the entries.
 */
package com.ValraDex.Humood_Al_Khudher;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache of AudioCacheService: episode uri -> CacheItem, safe to use from any thread.
 * Past maxEntries the least recently used entry is dropped and its downloaded file deleted. It also
 * reads and writes the cache files (a JSON object keyed by uri) for AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater.
 */
public class AudioCacheMap
{
	/**
	 * Called from put while the map's lock is held, once for each evicted entry that was
	 * downloaded and had a file name; deleted is true when the file no longer exists afterwards.
	 */
	public interface EntryRemovedListener
	{
		void onEntryRemoved(String uri, String path, boolean deleted);
	}

	/**
	 * With maxEntries 0, each put evicts the entry it just added (size 1 > 0), so this map always
	 * stays empty.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	// the folder of the downloaded files, shared by every map
	private static String directory = "";

	/**
	 * Each listener is read once into a local before use, so a concurrent change cannot null it
	 * between the check and the call.
	 */
	volatile AudioCacheListing.StatusListener listener;
	volatile EntryRemovedListener entryRemovedListener;

	private final int maxEntries;
	/**
	 * The access-order flag moves an entry to the end on get and put, so iteration starts at the
	 * least recently used entry; containsKey does not count as a use.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

	public AudioCacheMap(int maxEntries, EntryRemovedListener entryRemovedListener)
	{
		this.maxEntries = maxEntries;
		this.entryRemovedListener = entryRemovedListener;
	}

	static void setDirectory(File dir)
	{
		// A null folder resets the path to the empty string.
		directory = (dir != null ? dir.getPath() : "");
	}

	public String getDirectory()
	{
		return directory;
	}

	// the entry of uri, made if absent; the caller holds the lock
	private CacheItem item(String uri)
	{
		CacheItem item = items.get(uri);
		if (item == null)
		{
			item = new CacheItem();
			// Adding through put means that creating an entry can evict older ones.
			put(uri, item);
		}
		return item;
	}

	private void put(String uri, CacheItem item)
	{
		items.put(uri, item);
		// Removes from the front until the map is back at maxEntries. For example, with a limit of
		// 2 and entries a and b, putting c removes only a.
		Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
		while (items.size() > maxEntries && eldest.hasNext())
		{
			Map.Entry<String, CacheItem> entry = eldest.next();
			eldest.remove();
			CacheItem removed = entry.getValue();
			// Entries without a downloaded file are dropped silently; no listener call is made.
			if (removed.downloaded && removed.fileName.length() > 0)
			{
				File file = new File(directory, removed.fileName);
				// A file that was already missing counts as deleted.
				boolean deleted = file.delete() || !file.exists();
				EntryRemovedListener l = entryRemovedListener;
				if (l != null)
					l.onEntryRemoved(entry.getKey(), file.getPath(), deleted);
			}
		}
	}

	/**
	 * Copies the five fields that read and write persist, so callers cannot change a stored entry
	 * outside the lock.
	 */
	private static CacheItem copy(CacheItem from)
	{
		CacheItem item = new CacheItem();
		item.state = from.state;
		item.fileName = from.fileName;
		item.downloaded = from.downloaded;
		item.value = from.value;
		item.info = from.info;
		return item;
	}

	/**
	 * Called by setState and the three-argument setValue after they leave the synchronized block,
	 * so the listener never runs while the lock is held.
	 */
	private void changed(String uri, CacheItem.CacheState state)
	{
		AudioCacheListing.StatusListener l = listener;
		if (l != null)
			l.onStatusChanged(uri, state);
	}

	// copies the entries of other into this map; on the same uri other's entry wins
	public void merge(AudioCacheMap other)
	{
		// Snapshots the other map under its lock and only then locks this one. The two locks are
		// never held together, so two maps merging into each other cannot deadlock. Each copy goes
		// through put, so the limit and file deletion still apply.
		LinkedHashMap<String, CacheItem> from = new LinkedHashMap<String, CacheItem>();
		synchronized (other)
		{
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
				from.put(entry.getKey(), copy(entry.getValue()));
		}
		synchronized (this)
		{
			for (Map.Entry<String, CacheItem> entry : from.entrySet())
				put(entry.getKey(), entry.getValue());
		}
	}

	public synchronized boolean containsKey(String uri)
	{
		return items.containsKey(uri);
	}

	public synchronized CacheItem getItem(String uri)
	{
		CacheItem item = items.get(uri);
		// The get here counts as a use and moves the entry to the most recently used end.
		return (item != null ? copy(item) : CacheItem.empty());
	}

	public synchronized CacheItem.CacheState getState(String uri)
	{
		CacheItem item = items.get(uri);
		return (item != null ? item.state : CacheItem.CacheState.NONE);
	}

	public void setState(String uri, CacheItem.CacheState state)
	{
		synchronized (this)
		{
			item(uri).state = state;
		}
		changed(uri, state);
	}

	public synchronized boolean isDownloaded(String uri)
	{
		CacheItem item = items.get(uri);
		return (item != null && item.downloaded);
	}

	public synchronized void setDownloaded(String uri, boolean downloaded)
	{
		item(uri).downloaded = downloaded;
	}

	// the absolute path of uri's file, "" when it has none
	public synchronized String getPath(String uri)
	{
		CacheItem item = items.get(uri);
		if (item == null || item.fileName.length() == 0)
			return "";
		return new File(directory, item.fileName).getPath();
	}

	// the last segment of uri's path, numbered when another entry already uses that name
	public synchronized String makeFilename(String uri)
	{
		// For example, a uri whose path ends in ep.mp3 gets "ep.mp3". If another uri's entry
		// already uses that name, it tries "1_ep.mp3", then "2_ep.mp3", and so on. The uri's own
		// entry never blocks its name.
		String name = Uri.parse(uri).getLastPathSegment();
		if (name == null || name.length() == 0)
			name = "download";
		String fileName = name;
		for (int n = 1; isUsed(fileName, uri); n++)
			fileName = n + "_" + name;
		return fileName;
	}

	/**
	 * The caller holds the lock. This is a linear scan over every entry, and iterating does not
	 * change the access order.
	 */
	private boolean isUsed(String fileName, String uri)
	{
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			if (!entry.getKey().equals(uri) && entry.getValue().fileName.equals(fileName))
				return true;
		}
		return false;
	}

	public synchronized void setFilename(String uri, String fileName)
	{
		item(uri).fileName = fileName;
	}

	public synchronized int getValue(String uri)
	{
		CacheItem item = items.get(uri);
		// Returns -1 for an unknown uri, so callers can tell it apart from a stored 0.
		return (item != null ? item.value : -1);
	}

	public synchronized void setValue(String uri, int value)
	{
		item(uri).value = value;
	}

	public void setValue(String uri, int value, CacheItem.CacheState state)
	{
		synchronized (this)
		{
			CacheItem item = item(uri);
			item.value = value;
			item.state = state;
		}
		changed(uri, state);
	}

	public synchronized String getInfo(String uri)
	{
		CacheItem item = items.get(uri);
		return (item != null ? item.info : "");
	}

	// adds the entries of the app-private file fileName; FileNotFoundException when there is none
	public void read(Context context, String fileName) throws IOException
	{
		// A missing file throws FileNotFoundException unchanged, which lets AudioCacheLoader
		// report it apart from other read errors.
		InputStream in = context.openFileInput(fileName);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try
		{
			// Reads the whole file into memory before decoding it as UTF-8.
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; )
				bytes.write(buffer, 0, n);
		}
		finally
		{
			in.close();
		}
		try
		{
			JSONObject json = new JSONObject(bytes.toString("UTF-8"));
			// Parsing happens before the lock is taken, and only the inserts run under it.
			synchronized (this)
			{
				for (Iterator<String> uris = json.keys(); uris.hasNext(); )
				{
					String uri = uris.next();
					// A missing key throws JSONException, which is rethrown as IOException below.
					// Entries added before the bad one stay in the map.
					JSONObject o = json.getJSONObject(uri);
					CacheItem item = new CacheItem();
					item.state = CacheItem.CacheState.valueOf(o.getString("state"));
					item.downloaded = o.getBoolean("downloaded");
					item.fileName = o.getString("fileName");
					item.value = o.getInt("value");
					item.info = o.getString("info");
					// Entries from the file go through put like any other, so a file with more
					// entries than maxEntries keeps only the last ones inserted.
					put(uri, item);
				}
			}
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}
	}

	// writes every entry to the app-private file fileName
	public void write(Context context, String fileName) throws IOException
	{
		JSONObject json = new JSONObject();
		try
		{
			// The JSON is built under the lock, but the file is written after the lock is
			// released, so slow storage does not block other threads.
			synchronized (this)
			{
				for (Map.Entry<String, CacheItem> entry : items.entrySet())
				{
					CacheItem item = entry.getValue();
					JSONObject o = new JSONObject();
					o.put("state", item.state.name());
					o.put("downloaded", item.downloaded);
					o.put("fileName", item.fileName);
					o.put("value", item.value);
					o.put("info", item.info);
					json.put(entry.getKey(), o);
				}
			}
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}
		// MODE_PRIVATE replaces the file's previous content rather than appending to it.
		OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		try
		{
			out.write(json.toString().getBytes("UTF-8"));
		}
		finally
		{
			out.close();
		}
	}
}
