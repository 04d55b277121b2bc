/*
 * Stand-in for the podcast host (not part of the app): a small static file server on localhost
 * that serves the feeds and the audio files in stubs/podcast-host/, which the sections'
 * track_files arrays point at. The start command and the tests run it.
 */
package podcasthost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class PodcastHost
{
	public static final int PORT = 18089;
	private static HttpServer server;

	private PodcastHost()
	{
	}

	/** Starts the server once per JVM; the files come from stubs/podcast-host under the project. */
	public static synchronized void start() throws IOException
	{
		if(server != null)
			return;
		final File root = new File(System.getProperty("podcast.host.root", "stubs/podcast-host"));
		try
		{
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		}
		catch(BindException e)
		{
			// Another copy (another class loader or build on this machine) already serves the files.
			return;
		}
		server.createContext("/", exchange -> serve(root, exchange));
		server.start();
	}

	/** Serves a file; with the query "slow" it trickles out, so a download can be cancelled. */
	private static void serve(File root, HttpExchange exchange) throws IOException
	{
		try
		{
			File file = new File(root, exchange.getRequestURI().getPath());
			if(!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath()))
			{
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			boolean slow = "slow".equals(exchange.getRequestURI().getQuery());
			String name = file.getName();
			exchange.getResponseHeaders().set("Content-Type", name.endsWith(".xml") ? "application/rss+xml"
				: name.endsWith(".wav") ? "audio/wav" : name.endsWith(".html") ? "text/html" : "application/octet-stream");
			exchange.sendResponseHeaders(200, slow ? 0 : file.length());
			byte[] buffer = new byte[slow ? 64 : 8192];
			try(InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody())
			{
				for(int n; (n = in.read(buffer)) != -1; )
				{
					out.write(buffer, 0, n);
					if(slow)
					{
						out.flush();
						Thread.sleep(200);
					}
				}
			}
		}
		catch(InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		finally
		{
			exchange.close();
		}
	}
}
