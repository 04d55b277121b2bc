package com.ValraDex.Humood_Al_Khudher;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, save and expand requests one at a time on the IntentService worker thread. The status
 * is also persisted in shared preferences, so the static query methods can read it from other
 * components without a service instance.
 */
public class Podcast28926_PlaylistManager extends IntentService
{	
	// Prefix of the actions and broadcasts of this service.
	private static final String ACTION_PREFIX = "com.ValraDex.Humood_Al_Khudher.Podcast28926.PlaylistManager.";
	
	// Loads a playlist.
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	// Saves a playlist.
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	// Expands the last loaded Playlist object.
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	// Cancels an expensive action underway.
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	static final String EXTRA_PREFIX = "com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.";

	// File name.
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	
	// Maximum age of the playlist.
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	// Resource IDs of the string arrays for playlist expansion.
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	// Whether the playlist is to be saved after expansion.
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// Status of the Playlist Manager.
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	// ID of a playlist object.
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	// Broadcast action: successfully loaded a playlist.
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	
	// Broadcast action: a playlist was not successfully loaded.
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
	// Broadcast action: successfully saved a playlist.
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	// Broadcast action: successfully expanded a playlist.
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	// A generic error condition occurred.
	// The status extra tells more.
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	// Shared preferences holding the status of the Playlist Manager.
	private static final String PREFS_NAME = "com.ValraDex.Humood_Al_Khudher.Podcast28926.PlaylistManager";
	
	// Key of the status in the shared preferences.
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Set only by a CANCEL intent in onStartCommand, on the main thread, and read on the worker
	 * thread. It is never reset, so it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Volatile because onStartCommand and onDestroy cancel the store from the main thread while
	 * the worker thread uses it.
	 */
	private volatile Playlist.PlaylistStore loader;
	
	private volatile Playlist.PlaylistBuilder expander;
	
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives the service instance. EXPAND and SAVE act on it; loading, expanding
	 * and setLastPlaylist replace it.
	 */
	private static Playlist lastPlaylist;
	
	// Local Broadcast manager
	private LocalBroadcastManager lbManager;
	
	/**
	 * This is just a boilerplate constructor that makes a call to
	 * the base class, IntentService.
	 * 
	 * When this class is created, a worker thread that uses the
	 * 'name' value is created. This thread operates separately
	 * and in addition to any main thread.
	 *
	 */
	public Podcast28926_PlaylistManager()
	{
		super("Podcast28926_PlaylistManager");
	}

	/**
	 * A maximum age of 0 turns off the age check in loadPlaylist, so any saved playlist is
	 * accepted.
	 */
	static Intent createLoadIntent(Context ctx, String filename)
	{
		Intent loader = new Intent(ACTION_LOAD, null, ctx,
				Podcast28926_PlaylistManager.class);
		loader.putExtra(EXTRA_FILENAME, filename);
		
		// Force the loading.
		loader.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loader;
	}

	/**
	 * Returns null when the read is cancelled, fails, is stale, is not found or throws. A
	 * cancelled read that throws nothing leaves the status unchanged; a failed one sets
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistStore();
		if (loader != null)
		{
			try
			{
				// Taken before the read, so the time spent reading does not count toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if ( !loader.isCancelled() && !loader.hasFailed() )
				{
					long age = now - loader.timestamp;
					
					// Example: with a max age of 86,400,000 and a file saved 25 hours ago, the age
					// is 90,000,000, so the result is STALE. A negative age means the timestamp
					// lies after now.
					if (maxAgeMillis > 0)
					{
						if (age < 0 || age > maxAgeMillis)
						{
							// Too old, or saved in the future.
							setStatus(PlaylistManagerStatus.STALE);
							return playlist;
						}
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistManagerStatus.FRESH);
					
					// Hand the playlist to AudioService.
					AudioService.onPlaylistLoaded(playlist);
				}
				else if ( !loader.isCancelled() )
				{
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e)
			{
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * UNKNOWN when nothing is stored. valueOf needs the exact enum name, which saveStatus writes
	 * with name().
	 */
	static PlaylistManagerStatus getStatus(ContextWrapper cw)
	{
		PlaylistManagerStatus psa = PlaylistManagerStatus.UNKNOWN;
		
		SharedPreferences sp =
			cw.getSharedPreferences(PREFS_NAME,
					Context.MODE_PRIVATE);
		if (sp != null)
		{
			if (sp.contains(STATUS_KEY))
			{
				String ps = sp.getString(STATUS_KEY,
						PlaylistManagerStatus.UNKNOWN.name());
				psa = PlaylistManagerStatus.valueOf(ps);
			}
		}
		
		return psa;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	static void setLastPlaylist(Playlist playlist)
	{
		lastPlaylist = playlist;
	}
	
	/**
	 * Null or empty input gives ERROR_SAVING. The error broadcast then carries the filename, which
	 * may be null.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null
				|| filename == null || "".equals(filename))
		{
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistManagerStatus.SAVING);
		loader = new Playlist.PlaylistStore(playlist);
		if (loader == null)
		{
			return;
		}
		
		try
		{
			loader.save(this, filename);
			setStatus(PlaylistManagerStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Kept in memory for the status extra of broadcasts and persisted for getStatus.
	 */
	private void setStatus( PlaylistManagerStatus psu )
	{
		status = psu;
		saveStatus( STATUS_KEY, psu );
	}
	
	private void broadcastPlaylistSaved( String filename )
	{
		Intent bi = new Intent();
		bi.setAction(BROADCAST_PLAYLIST_SAVED);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra(EXTRA_FILENAME, filename);
		lbManager.sendBroadcast(bi);
	}
	
	private void saveStatus( String key, PlaylistManagerStatus value )
	{
		SharedPreferences sp = getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so getStatus sees the new value before any
				// broadcast that follows. That blocking is acceptable on the worker thread.
				editor.commit();
			}
		}
	}

	// For pending intents and broadcast receivers, this will let them know
	// that an action did not get done for a given intent that they possess.
	// The broadcast can also carry the filename or the playlist ID,
	// thus letting them know which one it was about.
	private void broadcastError(String filename, String playlistId)
	{
		Intent bi = new Intent();
		bi.setAction(BROADCAST_ERROR);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			bi.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			bi.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		lbManager.sendBroadcast(bi);
	}
	
	static Playlist getLastPlaylist()
	{
		return lastPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw)
	{
		return getStatus(cw) == PlaylistManagerStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistManagerStatus pl = getStatus(cw);
		return pl == PlaylistManagerStatus.LOADING || pl == PlaylistManagerStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistManagerStatus pl = getStatus(cw);
		return pl == PlaylistManagerStatus.SAVING || pl == PlaylistManagerStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		lbManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A store that is saving is not marked cancelled, so a write already underway can finish.
		if (status != PlaylistManagerStatus.SAVING
				&& loader != null && (loader.isLoading() || loader.isSaving()))
		{
			loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * IntentService calls this on its worker thread for each intent.
	 */
	@Override
	protected void onHandleIntent( Intent workIntent )
	{
		if( workIntent == null )
		{
			return;
		}

		String action = workIntent.getAction();
		if( ACTION_LOAD.equals(action) )
		{
			setStatus(PlaylistManagerStatus.LOADING);
			
			String filename = workIntent.getStringExtra(EXTRA_FILENAME);
			
			// Maximum age in milliseconds, one day by default.
			long maxAgeMillis =
				workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			
			// Load the playlist at the given path.
			if( filename == null || "".equals(filename))
			{
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);

			// Checked after loading, so a cancel that arrives mid-load ends as CANCELLED_LOADING
			// and replaces FRESH, even if a playlist was returned.
			if (cancelled
				|| (loader != null && loader.isCancelled())
				|| (expander != null && expander.isCancelled()))
			{
				// Don't leave weird status in there.
				setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if( playlist != null )
			{
				if (playlist != null)
				{
					// Successful loading.
					Intent bi = new Intent();
					bi.setAction(BROADCAST_PLAYLIST_LOADED);
					bi.addCategory(Intent.CATEGORY_DEFAULT);
					lastPlaylist = playlist;
					
					// The caller may want to know which resource has become fresh.
					bi.putExtra(EXTRA_FILENAME, filename);
					
					bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					
					lbManager.sendBroadcast(bi);
				}
			}
			else
			{
				Intent bi = new Intent();
				bi.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				bi.addCategory(Intent.CATEGORY_DEFAULT);
				bi.putExtra(EXTRA_STATUS, status.name());
				
				// The caller may want to know which resource not there.
				bi.putExtra(EXTRA_FILENAME, filename);
				
				lbManager.sendBroadcast(bi);
			}
		}
		else if(ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistManagerStatus.EXPANDING);
			
			Playlist playlist = null;
			Playlist toExpand = lastPlaylist;
			if (toExpand == null)
			{
				setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = toExpand.id;
			
			// Resource IDs of the string arrays to expand the playlist with.
			int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			String playlistFile = workIntent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = false;
			// A null filename passes this test. savePlaylist then rejects it with ERROR_SAVING.
			if (!"".equals(playlistFile))
			{
				saveAfterExpanding = workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			
			if (cancelled)
			{
				// Don't leave weird status in there.
				setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			else if( toExpand != null)
			{
				Resources resources = getResources();
				if( resources != null )
				{
					expander = 
						new Playlist.PlaylistBuilder(toExpand.id, toExpand.title);
	
					if (expander != null)
					{
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions =
							resources.getStringArray(descriptionsResId);
						String[] trackTypes =
							resources.getStringArray(trackTypesResId);
						
						expander.source = toExpand.source;
						expander.shuffleMode = toExpand.shuffleMode;
						expander.repeatMode = toExpand.repeatMode;
						expander.activityClassName = toExpand.activityClassName;
						
						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// Checked after build, so a cancel during the build wins over a returned playlist.
			if (expander != null && expander.isCancelled())
			{
				// The expansion build was cancelled.
				setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if( playlist != null )
			{
				setStatus(PlaylistManagerStatus.EXPANDED);
				
				// Hand the playlist to AudioService.
				AudioService.onPlaylistExpanded(toExpand);
				
				if( playlist != null)
				{
					Intent bi = new Intent();
					bi.setAction(BROADCAST_PLAYLIST_EXPANDED);
					bi.addCategory(Intent.CATEGORY_DEFAULT);
					// A following SAVE writes the expanded playlist, not the loaded one.
					lastPlaylist = playlist;
					bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					lbManager.sendBroadcast(bi);
				}
				
				if (saveAfterExpanding)
				{
					// savePlaylist sets its own status, replacing EXPANDED with SAVING and then
					// SAVED or ERROR_SAVING.
					savePlaylist(playlist, playlistFile);
				}
			}
			else
			{
				setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if( ACTION_SAVE.equals(action) )
		{
			setStatus(PlaylistManagerStatus.SAVING);
			savePlaylist(lastPlaylist,
					workIntent.getStringExtra(EXTRA_FILENAME));
		}
		else if(ACTION_CANCEL.equals(action))
		{
			// Cancelling is handled in onStartCommand.
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the running load or
	 * build at once. stopSelf also leads to onDestroy, which cancels as well.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if( intent != null )
		{
			String action = intent.getAction();
			
			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (loader != null)
				{
					loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// The CANCEL intent is still queued and later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
