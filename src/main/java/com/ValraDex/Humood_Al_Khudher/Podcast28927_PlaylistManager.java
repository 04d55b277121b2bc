/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread. The
 * Intent action picks the path, and its extras carry the filename, the age limit and resource
 * array ids. Each step records progress through setStatus, which keeps the value in a field and
 * commits it to private shared preferences, so the static isExpanding, isBusyLoading and
 * isSavingOrExpanding checks can read it without the service. Results go out as local broadcasts
 * carrying the status name, and the playlist itself is handed over through the static
 * loadedPlaylist field.
 */
package com.ValraDex.Humood_Al_Khudher;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast28927_PlaylistManager extends IntentService {
	public static final String PREFIX = "com.ValraDex.Humood_Al_Khudher.Podcast28927.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.";
	private static final String PREFS_NAME = "com.ValraDex.Humood_Al_Khudher.Podcast28927.PlaylistManager";
	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Process-wide handoff slot. Load and expand results are placed here just before their
	 * broadcasts, and the EXPAND and SAVE actions take their input from it, so with nothing here
	 * those actions end in ERROR_EXPANDING or ERROR_SAVING.
	 */
	private static Playlist loadedPlaylist = null; 
	
	/**
	 * This field and the ones below are volatile because onStartCommand and onDestroy run on the
	 * main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	private volatile Playlist.PlaylistStore store;
	private volatile Playlist.PlaylistBuilder builder;

	public Podcast28927_PlaylistManager() {
		super("Podcast28927_PlaylistManager");
	}
	
	static Intent buildLoadIntent(Context context, String filename) {
		//builds an intent that loads the given playlist file without an age limit
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast28927_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns the age check off, because loadPlaylist only applies a limit above zero;
		// without this extra, onHandleIntent would default to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	/**
	 * Returns the playlist only when the file loads and is fresh; otherwise it returns null and
	 * leaves the reason in status. A load cancelled inside the store sets no status here, so
	 * status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist resultingPlaylist = null; 
		
		store = new Playlist.PlaylistStore();
		
		if (null != store) {
			try {
				// The time is taken before loading so that a slow read does not add to the
				// measured age.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				
				if (!store.isCancelled() && !store.hasFailed()) {
					// Example: with the default one-day limit, a file stamped 30 hours ago gives
					// 108,000,000 ms, above 86,400,000, so status becomes STALE and null is
					// returned; a timestamp in the future gives a negative age and is treated the
					// same way.
					long playlistAge = now - store.timestamp;
					//the playlist could be loaded, now if a max age is specified
					//check whether the playlist is too old
					if ((maxAgeMillis > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMillis))) {
						//the playlist is too old, just remember its state
						setStatus(PlaylistManagerStatus.STALE);
					}
					else {
						resultingPlaylist = store.getPlaylist(this);
						setStatus(PlaylistManagerStatus.FRESH);
						AudioService.onPlaylistLoaded(resultingPlaylist);
					}
				}
				else if (!store.isCancelled()) {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnf) {
				// A missing file gets its own NOT_FOUND status so receivers of the not-loaded
				// broadcast can tell it apart from a read error.
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}
		
		return resultingPlaylist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, skips the write and falls through to
	 * ERROR_SAVING; an IOException does the same. Each failure is followed by an error broadcast
	 * that carries that status.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if ((null != playlist) && ((null != filename) && (!"".equals(filename)))) {
			setStatus(PlaylistManagerStatus.SAVING);
			store = new Playlist.PlaylistStore(playlist);
			if (null != store) {
				try {
					store.save(this, filename);
					setStatus(PlaylistManagerStatus.SAVED);
					saved = true;
					
					//broadcast that the playlist had been saved
					sendSavedBroadcast(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (!saved) {
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}
	
	/**
	 * Every status change goes through here so the field read by the broadcasts and the stored
	 * copy read by getStoredStatus stay in step.
	 */
	private void setStatus(PlaylistManagerStatus status) {
		this.status = status;
		persistStatus(PREF_STATUS, status);
	}
	
	static PlaylistManagerStatus getStoredStatus(ContextWrapper context) {
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);		
		if ((null != prefs) && prefs.contains(PREF_STATUS)) {
			// With no stored value, UNKNOWN is returned; valueOf throws if the stored text names
			// no constant.
			status = PlaylistManagerStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistManagerStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	public static String getPrefix() {
		return PREFIX;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		Podcast28927_PlaylistManager.loadedPlaylist = playlist;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistManagerStatus status = getStoredStatus(context);
		return (status == PlaylistManagerStatus.EXPANDING);
	}
	
	static boolean isBusyLoading(ContextWrapper context) {
		PlaylistManagerStatus status = getStoredStatus(context);
		return (status == PlaylistManagerStatus.LOADING) || (status == PlaylistManagerStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistManagerStatus status = getStoredStatus(context);
		return (status == PlaylistManagerStatus.SAVING) || (status == PlaylistManagerStatus.EXPANDING);
	}
		
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Otherwise a store still loading or saving is
		// marked cancelled, which the load path sees through isCancelled.
		if ((status != PlaylistManagerStatus.SAVING) && (null != store)) {
			if (store.isLoading() || store.isSaving()) {
				store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
		}
		
		if ((null != builder) && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {		
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistManagerStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing age extra defaults to one day; buildLoadIntent sends zero to turn the
				// check off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((null != filename) && (!"".equals(filename))) {
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation can come from three places: the flag set by onStartCommand, the
					// store's own state, or the builder. Any one of them turns the result into
					// CANCELLED_LOADING and an error broadcast, even when a playlist was loaded.
					if (!cancelled && ((null == store) || !store.isCancelled()) && ((null == builder) || !builder.isCancelled())) {
						if (null != loadedPlaylist) {
							sendLoadedBroadcast(filename, loadedPlaylist);
						}
						else {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// On this path status is one of STALE, NOT_FOUND or ERROR_LOADING,
							// which tells receivers why nothing was loaded.
							loadedIntent.putExtra(EXTRA_STATUS, status.name());
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
					else {
						//the loading has been cancelled, update status and
						//send cancelled broadcast
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
				}
				else {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistManagerStatus.EXPANDING);
				
				// Expansion starts from the compact playlist left in loadedPlaylist by an earlier
				// load; if that is null, playlist stays null and the request ends in
				// ERROR_EXPANDING.
				Playlist compactPlaylist = loadedPlaylist;
				Playlist playlist = null;
				
				String compactPlaylistId = null;
				String filename = null;
				boolean saveAfterExpanding = false;
				
				if (null != compactPlaylist) {
					compactPlaylistId = compactPlaylist.id;
					
					// Each id names a string array that is passed, in order, to addTracks; an
					// absent extra gives 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this empty-string test, and savePlaylist then rejects
					// it and reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before expansion began stops here, before any resource
					// is read.
					if (cancelled) {
						//cancelled, send cancelled broadcast
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, compactPlaylist.id);
						return;
					}
					else if (null != compactPlaylist) {
						final Resources resources = getResources();
											
						if (null != resources) {
							builder = new Playlist.PlaylistBuilder(compactPlaylist.id, compactPlaylist.title);
							
							if (builder != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// The expanded playlist keeps the compact one's source, shuffle
								// and repeat modes and activity class name; only the tracks come
								// from the resources.
								builder.source = compactPlaylist.source;
								builder.shuffleMode = compactPlaylist.shuffleMode;
								builder.repeatMode = compactPlaylist.repeatMode;
								builder.activityClassName = compactPlaylist.activityClassName;

								
								playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				
				//the expansion may have been cancelled meanwhile
				if ((null != compactPlaylist) && (null != builder) && builder.isCancelled()) {
					setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, compactPlaylistId);
					return;
				}
				
				if (playlist != null) {
					setStatus(PlaylistManagerStatus.EXPANDED);
					AudioService.onPlaylistExpanded(compactPlaylist);
					
					if (playlist != null) {
						// sendExpandedBroadcast replaces loadedPlaylist with the expanded
						// playlist, so a later SAVE action writes the expanded version.
						sendExpandedBroadcast(playlist);
					}
					
					if (saveAfterExpanding) {
						// Saving runs after the expanded broadcast, so receivers get EXPANDED
						// first, followed by SAVED or an error broadcast.
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, compactPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistManagerStatus.SAVING);
				// Saves whatever loadedPlaylist holds now; if it is null, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((null != intent) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (null != store) {
				store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
			if (null != builder) {
				builder.cancel();
			}
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void persistStatus(String key, PlaylistManagerStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);		
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the status is stored before the caller goes on
				// to send its broadcast.
				editor.commit();
			}
		}
	}
	
	private void sendLoadedBroadcast(String filename, Playlist loadedPlaylist) {
		if (null != loadedPlaylist) {
			Intent loadedIntent = new Intent();
			loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist travels through the static field, since the broadcast carries only the
			// filename and the id.
			Podcast28927_PlaylistManager.setLoadedPlaylist(loadedPlaylist);
			loadedIntent.putExtra(EXTRA_FILENAME, filename);
			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			broadcastManager.sendBroadcast(loadedIntent);
		}
	}
	
	private void sendExpandedBroadcast(Playlist playlist) {
		if (null != playlist) {
			Intent expandedIntent = new Intent();
			expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			Podcast28927_PlaylistManager.setLoadedPlaylist(playlist);
			expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(expandedIntent);
		}
	}
	
	private void sendSavedBroadcast(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);			
	}

	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the current status field, so callers set the status first to give receivers the
		// reason.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
}
