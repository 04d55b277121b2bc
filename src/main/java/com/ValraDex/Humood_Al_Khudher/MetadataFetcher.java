package com.ValraDex.Humood_Al_Khudher;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Reads a live stream's status from its SHOUTcast server's 7.html page
 * ("current,status,peak,max,unique,bitrate,song title" in the body).
 */
public class MetadataFetcher extends MetadataLoader<String, ListenerStats>
{
	/** Error codes: the reply is not a status page, the server could not be reached, it refused. */
	static final int ERROR_NOT_A_STATUS_PAGE = -1;
	static final int ERROR_UNREACHABLE = -2;
	static final int ERROR_HTTP = -3;

	public interface LoadListener
	{
		void onMetadataLoaded(ListenerStats stats);

		/** The uri that gave no status, and why; onMetadataLoaded still follows with empty stats. */
		void onLoadError(String uri, int code);
	}

	private final LoadListener listener;

	public MetadataFetcher(LoadListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected ListenerStats doInBackground(String... uris)
	{
		String uri = uris[0];
		try
		{
			URL url = new URL(new URL(uri), "/7.html");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			try
			{
				if(conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					listener.onLoadError(uri, ERROR_HTTP);
					return ListenerStats.empty();
				}
				InputStream in = conn.getInputStream();
				String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
				in.close();
				ListenerStats stats = parse(page);
				if(stats == null)
				{
					listener.onLoadError(uri, ERROR_NOT_A_STATUS_PAGE);
					return ListenerStats.empty();
				}
				return stats;
			}
			finally
			{
				conn.disconnect();
			}
		}
		catch(IOException e)
		{
			listener.onLoadError(uri, ERROR_UNREACHABLE);
			return ListenerStats.empty();
		}
		catch(RuntimeException e)
		{
			listener.onLoadError(uri, ERROR_NOT_A_STATUS_PAGE);
			return ListenerStats.empty();
		}
	}

	/** The stats in a 7.html page, or null when it is not one. */
	static ListenerStats parse(String page)
	{
		String body = page.replaceAll("(?s)<[^>]*>", "").trim();
		String[] fields = body.split(",", 7);
		if(fields.length < 7)
			return null;
		try
		{
			ListenerStats stats = new ListenerStats();
			stats.currentListeners = Integer.parseInt(fields[0].trim());
			stats.status = Integer.parseInt(fields[1].trim());
			stats.peakListeners = Integer.parseInt(fields[2].trim());
			stats.maxListeners = Integer.parseInt(fields[3].trim());
			stats.uniqueListeners = Integer.parseInt(fields[4].trim());
			stats.bitrate = Integer.parseInt(fields[5].trim());
			stats.songTitle = fields[6].trim();
			return stats;
		}
		catch(NumberFormatException e)
		{
			return null;
		}
	}

	@Override
	protected void onPostExecute(ListenerStats stats)
	{
		listener.onMetadataLoaded(stats);
	}
}
