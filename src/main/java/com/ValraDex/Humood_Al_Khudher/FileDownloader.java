/*
 * Runs each download request on a new thread and counts live downloads in running, which only the
 * main thread changes: onStartCommand raises it, and each thread posts its decrement back through
 * handler. The service stops itself when that count falls to zero, or at once when a request
 * leaves nothing running. Cancellation goes through the shared synchronized set cancelled, which
 * the download loop polls between reads. download checks the HTTP status and content type before
 * it writes, then copies the body in 8 KB chunks with throttled progress.
 */
package com.ValraDex.Humood_Al_Khudher;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads an uri (FROM_URI) to a file (TO_PATH) on its own thread for AudioCacheService, with
 * DOWNLOADING and PROGRESS broadcasts and one final DOWNLOADED, CANCELLED or ERROR. Every reply
 * carries the request's extras. The action CANCEL stops the download of FROM_URI.
 */
public class FileDownloader extends Service
{
	private static final String PREFIX = "com.ValraDex.Humood_Al_Khudher.";

	/**
	 * Uris whose download should stop; onStartCommand writes it on the main thread and the
	 * download threads read it.
	 */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
	private Handler handler;
	private int running = 0;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created in onCreate, so it posts to the main thread, where running is kept.
		handler = new Handler();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId)
	{
		String uri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
		if ((PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction()))
		{
			cancelled.add(uri);
		}
		else
		{
			// Drops a cancel left from an earlier request, so this new download is not aborted at
			// its first chunk.
			cancelled.remove(uri);
			running++;
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					download(intent);
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							if (--running == 0) stopSelf();
						}
					});
				}
			}).start();
		}
		// A CANCEL that arrives when no download runs stops the service here.
		if (running == 0) stopSelf();
		return START_NOT_STICKY;
	}

	private void reply(Intent request, String broadcast, Intent extras)
	{
		Intent i = new Intent(PREFIX + "FileDownloader.broadcast." + broadcast);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The request's extras go in first, so an extra of the same key in extras overrides them.
		i.putExtras(request);
		if (extras != null) i.putExtras(extras);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	private void error(Intent request, String message)
	{
		reply(request, "ERROR", new Intent().putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.download_failed, message)));
	}

	private void download(Intent request)
	{
		String uri = request.getStringExtra(PREFIX + "extra.FROM_URI");
		File file = new File(request.getStringExtra(PREFIX + "extra.TO_PATH"));
		String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
		ArrayList<String> unacceptable = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
		HttpURLConnection connection = null;
		boolean writing = false;
		try
		{
			connection = (HttpURLConnection)new URL(uri).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if (accept != null) connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
			{
				error(request, code + " " + connection.getResponseMessage());
				return;
			}
			String type = connection.getContentType();
			// Only the media type is compared, lower-cased: "Audio/MPEG; charset=x" is checked as
			// "audio/mpeg".
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
			{
				error(request, type);
				return;
			}
			// getContentLength gives -1 when the length is unknown, which becomes a total of 0.
			long total = Math.max(connection.getContentLength(), 0);
			reply(request, "DOWNLOADING", null);
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			writing = true;
			long done = 0;
			long lastProgress = 0;
			try
			{
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; )
				{
					// remove consumes the cancel, and the cancel is only seen once the next chunk
					// has been read.
					if (cancelled.remove(uri))
					{
						out.close();
						file.delete();
						reply(request, "CANCELLED", null);
						return;
					}
					out.write(buffer, 0, n);
					done += n;
					long now = System.currentTimeMillis();
					// lastProgress starts at 0, so the first chunk always reports; after that
					// there is at most one PROGRESS per 500 ms.
					if (now - lastProgress >= 500)
					{
						lastProgress = now;
						reply(request, "PROGRESS", new Intent().putExtra(PREFIX + "extra.PROGRESS_BYTES", done).putExtra(PREFIX + "extra.TOTAL_BYTES", total));
					}
				}
			}
			finally
			{
				out.close();
				in.close();
			}
			reply(request, "DOWNLOADED", null);
		}
		catch (IOException e)
		{
			// Only a file this request opened is deleted; a failure before that leaves any
			// existing file at TO_PATH alone.
			if (writing) file.delete();
			error(request, e.getMessage() != null ? e.getMessage() : e.toString());
		}
		finally
		{
			if (connection != null) connection.disconnect();
		}
	}
}
