package com.ValraDex.Humood_Al_Khudher;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A section's list of episodes with a cursor (the current index), its repeat and shuffle modes
 * and the playback state of its current item. The id names the list across instances.
 */
public class Playlist
{
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum PlaylistSource { MANUAL }

	/** Why the cursor moves on: a user's request, or the end of the current track. */
	public enum TrackAdvance { MANUAL, AUTOMATIC }

	public String id;
	public String title;
	/** asset sub-folder of the tracks; null or "" = the assets root */
	public String folder;
	public PlaylistSource source = PlaylistSource.MANUAL;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** the episode screen that shows this list's tracks */
	public String activityClassName;
	/** a part of the class name of the screens that show this list (by default the whole name) */
	public String activityClassFragment;
	public volatile AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	private int currentIndex = -1;
	private final Random random = new Random();

	Playlist(String id, String title, List<AudioItem> items)
	{
		this.id = id;
		this.title = title;
		this.items = items;
	}

	public synchronized int size()
	{
		return items.size();
	}

	/** The item at an index, null when the index is out of range. */
	public synchronized AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public synchronized AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	/** -1 when no track is current. */
	public synchronized int getCurrentIndex()
	{
		return currentIndex;
	}

	public synchronized void setCurrentIndex(int index)
	{
		currentIndex = index;
	}

	public synchronized boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public synchronized boolean isCurrentIndex(int index)
	{
		return index != -1 && index == currentIndex;
	}

	public synchronized int indexOf(AudioItem item)
	{
		for(int i = 0; i < items.size(); i++)
		{
			if(items.get(i).isSameAs(item))
				return i;
		}
		return -1;
	}

	public synchronized int indexOfUri(String uri)
	{
		for(int i = 0; i < items.size(); i++)
		{
			if(TextUtils.equals(items.get(i).uri, uri))
				return i;
		}
		return -1;
	}

	public synchronized String getUri(int index)
	{
		AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	/** Moves the cursor back one track (to the last one from the first when repeating all). */
	public synchronized boolean previous()
	{
		if(items.isEmpty())
			return false;
		if(currentIndex > 0)
			currentIndex--;
		else if(repeatMode == RepeatMode.ALL_TRACKS || currentIndex < 0)
			currentIndex = items.size() - 1;
		else
			return false;
		return true;
	}

	/**
	 * Moves the cursor on. At the end of a track a single-track repeat stays on it; past the last
	 * track the list starts over only when repeating all. Returns false when there is no next track.
	 */
	public synchronized boolean next(TrackAdvance advance)
	{
		if(items.isEmpty())
			return false;
		if(advance == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0)
			return true;
		if(shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1)
		{
			int next;
			do
				next = random.nextInt(items.size());
			while(next == currentIndex);
			currentIndex = next;
			return true;
		}
		if(currentIndex + 1 < items.size())
			currentIndex++;
		else if(repeatMode == RepeatMode.ALL_TRACKS)
			currentIndex = 0;
		else
			return false;
		return true;
	}

	/** The same list: both have the same id. */
	public boolean isSameAs(Playlist other)
	{
		return other != null && id != null && id.equals(other.id);
	}

	/** The same instance, or a list with the same id and the same tracks. */
	public boolean matches(Object o)
	{
		if(this == o)
			return true;
		if(!(o instanceof Playlist) || !isSameAs((Playlist) o))
			return false;
		Playlist other = (Playlist) o;
		List<AudioItem> otherItems = other.snapshot();
		synchronized(this)
		{
			return items.equals(otherItems);
		}
	}

	private synchronized List<AudioItem> snapshot()
	{
		return new ArrayList<AudioItem>(items);
	}

	/** Called before a list comparison; there is nothing to prepare. */
	public static void init()
	{
	}

	/** True when a section's arrays name a feed, so its list is expanded by the playlist manager. */
	public static boolean isExpandable(Context context, int typesId, int filesId)
	{
		String[] types = context.getResources().getStringArray(typesId);
		String[] files = context.getResources().getStringArray(filesId);
		for(int i = 0; i < types.length && i < files.length; i++)
		{
			if(AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.RSS)
				return true;
		}
		return false;
	}

	/**
	 * Builds a playlist from a section's arrays. addTracks expands feed entries over the network
	 * (run it off the main thread); fromResources takes the entries as they stand.
	 */
	public static class PlaylistBuilder
	{
		/** the list's id, also its asset folder */
		public String path;
		public String title;
		public PlaylistSource source = PlaylistSource.MANUAL;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String activityClassName;

		private final List<AudioItem> tracks = new ArrayList<AudioItem>();
		private volatile boolean cancelled;
		private volatile boolean running;
		private volatile boolean started;
		private boolean failed;
		private volatile HttpURLConnection connection;

		public PlaylistBuilder(Context context)
		{
		}

		public PlaylistBuilder(String id, String title)
		{
			this.path = id;
			this.title = title;
		}

		public PlaylistBuilder fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId)
		{
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesId);
			String[] titles = res.getStringArray(titlesId);
			String[] descriptions = res.getStringArray(descriptionsId);
			String[] types = res.getStringArray(typesId);
			for(int i = 0; i < files.length; i++)
				tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.TrackType.parse(at(types, i))));
			return this;
		}

		/** Adds the entries, each feed replaced by its episodes. A feed that fails fails the build. */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			started = true;
			running = true;
			try
			{
				for(int i = 0; i < files.length && !cancelled && !failed; i++)
				{
					AudioItem.TrackType type = AudioItem.TrackType.parse(at(types, i));
					if(type == AudioItem.TrackType.RSS)
						readFeed(files[i], at(titles, i));
					else
						tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
				}
			}
			finally
			{
				running = false;
			}
			return this;
		}

		private static String at(String[] values, int i)
		{
			return values != null && i < values.length ? values[i] : "";
		}

		private void readFeed(String url, String feedTitle)
		{
			try
			{
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				connection = conn;
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(15000);
				if(cancelled)
					return;
				int code = conn.getResponseCode();
				if(code != HttpURLConnection.HTTP_OK)
				{
					conn.disconnect();
					throw new IOException("HTTP " + code + " for " + url);
				}
				InputStream in = conn.getInputStream();
				try
				{
					parseRss(in, feedTitle);
				}
				finally
				{
					in.close();
					conn.disconnect();
				}
			}
			catch(IOException e)
			{
				failed = true;
			}
			catch(XmlPullParserException e)
			{
				failed = true;
			}
			finally
			{
				connection = null;
			}
		}

		/** RSS 2.0: each item's title, description, pubDate and enclosure url. */
		private void parseRss(InputStream in, String feedTitle) throws XmlPullParserException, IOException
		{
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);
			List<AudioItem> found = new ArrayList<AudioItem>();
			AudioItem item = null;
			for(int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
			{
				if(cancelled)
					return;
				if(event == XmlPullParser.START_TAG)
				{
					String name = parser.getName();
					if("item".equals(name))
						item = new AudioItem();
					else if(item != null && "title".equals(name))
						item.title = parser.nextText().trim();
					else if(item != null && "description".equals(name))
						item.description = parser.nextText().trim();
					else if(item != null && "pubDate".equals(name))
						item.date = parser.nextText().trim();
					else if(item != null && "enclosure".equals(name))
						item.uri = parser.getAttributeValue(null, "url");
				}
				else if(event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && item != null)
				{
					if(item.uri != null && item.uri.length() != 0)
					{
						item.album = feedTitle;
						found.add(item);
					}
					item = null;
				}
			}
			if(found.isEmpty())
				throw new XmlPullParserException("no episodes in " + feedTitle);
			tracks.addAll(found);
		}

		/** The playlist, or null when a feed failed or the build was cancelled. */
		public Playlist build()
		{
			if(cancelled || failed)
				return null;
			Playlist playlist = new Playlist(path, title, new ArrayList<AudioItem>(tracks));
			playlist.folder = path;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.activityClassName = activityClassName;
			playlist.activityClassFragment = activityClassName;
			return playlist;
		}

		/** Stops a running expansion; may be called from any thread. */
		public void cancel()
		{
			cancelled = true;
			HttpURLConnection conn = connection;
			if(conn != null)
				conn.disconnect();
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		public boolean isPending()
		{
			return !started;
		}

		public boolean isRunning()
		{
			return running;
		}
	}

	/**
	 * Saves a playlist with its save time as JSON in the app's files, and loads it back.
	 */
	public static class PlaylistStore
	{
		public enum StoreState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

		public volatile StoreState state = StoreState.IDLE;
		/** when the playlist was saved, epoch ms */
		public long timestamp;

		private Playlist playlist;
		private JSONObject stored;

		public PlaylistStore()
		{
		}

		public PlaylistStore(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/** Reads a saved playlist; a missing file throws FileNotFoundException. */
		public void load(Context context, String file) throws IOException
		{
			state = StoreState.LOADING;
			FileInputStream in;
			try
			{
				in = context.openFileInput(file);
			}
			catch(IOException e)
			{
				state = StoreState.FAILED;
				throw e;
			}
			try
			{
				String text = readAll(new InputStreamReader(in, "UTF-8"));
				if(state == StoreState.CANCELLED)
					return;
				stored = new JSONObject(text);
				timestamp = stored.getLong("timestamp");
				state = StoreState.DONE;
			}
			catch(JSONException e)
			{
				state = StoreState.FAILED;
				throw new IOException("unreadable playlist " + file, e);
			}
			catch(IOException e)
			{
				state = StoreState.FAILED;
				throw e;
			}
			finally
			{
				in.close();
			}
		}

		private static String readAll(Reader reader) throws IOException
		{
			StringBuilder text = new StringBuilder();
			char[] buffer = new char[4096];
			for(int n; (n = reader.read(buffer)) != -1; )
				text.append(buffer, 0, n);
			return text.toString();
		}

		/** The playlist that load read. */
		public Playlist getPlaylist(Context context) throws IOException
		{
			try
			{
				JSONObject json = stored.getJSONObject("playlist");
				JSONArray array = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for(int i = 0; i < array.length(); i++)
				{
					JSONObject o = array.getJSONObject(i);
					AudioItem item = new AudioItem(o.getString("uri"), o.optString("title"),
						o.optString("description"), AudioItem.TrackType.parse(o.optString("type")));
					item.album = o.optString("album");
					item.artist = o.optString("artist");
					item.date = o.optString("date");
					item.duration = o.optInt("duration");
					items.add(item);
				}
				Playlist loaded = new Playlist(json.optString("id", null), json.optString("title", null), items);
				loaded.folder = json.optString("folder", null);
				loaded.activityClassName = json.optString("activityClassName", null);
				loaded.activityClassFragment = loaded.activityClassName;
				loaded.source = PlaylistSource.valueOf(json.getString("source"));
				loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				return loaded;
			}
			catch(JSONException e)
			{
				throw new IOException("unreadable playlist", e);
			}
			catch(IllegalArgumentException e)
			{
				throw new IOException("unreadable playlist", e);
			}
		}

		/** Writes the playlist and the current time. */
		public void save(Context context, String file) throws IOException
		{
			state = StoreState.SAVING;
			try
			{
				JSONObject json = new JSONObject();
				json.put("id", playlist.id);
				json.put("title", playlist.title);
				json.put("folder", playlist.folder);
				json.put("activityClassName", playlist.activityClassName);
				json.put("source", playlist.source.name());
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				JSONArray array = new JSONArray();
				for(AudioItem item : playlist.snapshot())
				{
					JSONObject o = new JSONObject();
					o.put("uri", item.uri);
					o.put("title", item.title);
					o.put("description", item.description);
					o.put("album", item.album);
					o.put("artist", item.artist);
					o.put("date", item.date);
					o.put("duration", item.duration);
					o.put("type", item.type.name());
					array.put(o);
				}
				json.put("items", array);
				timestamp = System.currentTimeMillis();
				JSONObject root = new JSONObject();
				root.put("timestamp", timestamp);
				root.put("playlist", json);
				Writer out = new OutputStreamWriter(context.openFileOutput(file, Context.MODE_PRIVATE), "UTF-8");
				try
				{
					out.write(root.toString());
				}
				finally
				{
					out.close();
				}
				state = StoreState.DONE;
			}
			catch(JSONException e)
			{
				state = StoreState.FAILED;
				throw new IOException("cannot write playlist " + file, e);
			}
			catch(IOException e)
			{
				state = StoreState.FAILED;
				throw e;
			}
		}

		public boolean isCancelled()
		{
			return state == StoreState.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == StoreState.FAILED;
		}

		public boolean isLoading()
		{
			return state == StoreState.LOADING;
		}

		public boolean isSaving()
		{
			return state == StoreState.SAVING;
		}
	}
}
