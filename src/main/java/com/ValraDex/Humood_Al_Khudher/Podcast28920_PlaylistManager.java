package com.ValraDex.Humood_Al_Khudher;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.ValraDex.Humood_Al_Khudher.Playlist.PlaylistBuilder;
import com.ValraDex.Humood_Al_Khudher.Playlist.PlaylistStore;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs load, expand and save requests one at a time on its worker thread and
 * reports each outcome by local broadcast. Status is kept in a field and in shared preferences, so
 * the static helpers can read it without an instance.
 */
public class Podcast28920_PlaylistManager extends IntentService {

	private static final String PACKAGE_PREFIX =
		"com.ValraDex.Humood_Al_Khudher.Podcast28920.PlaylistManager.";

	public static String getActionPrefix() { return PACKAGE_PREFIX; }
	
	/*
	 * INTENT ACTIONS
	 */
	
	// Intent action to load a playlist:
	static final String ACTION_LOAD =
		PACKAGE_PREFIX + "action.LOAD";
	
	// Intent action to expand the current playlist:
	static final String ACTION_EXPAND =
		PACKAGE_PREFIX + "action.EXPAND";
	
	// Intent action to save the current playlist to file:
	static final String ACTION_SAVE =
		PACKAGE_PREFIX + "action.SAVE";
	
	// Intent action to cancel the above long running operations:
	static final String ACTION_CANCEL =
		PACKAGE_PREFIX + "action.CANCEL";
	
	/*
	 * BROADCAST ACTIONS
	 */
	static final String PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String PLAYLIST_ERROR_ACTION = PACKAGE_PREFIX + "broadcast.ERROR";
	
	/*
	 * INTENT EXTRAS
	 */
	final static String EXTRA_FILENAME =
		"com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME";
	final static String EXTRA_STATUS =
		"com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.STATUS";
	final static String EXTRA_PLAYLIST_ID =
		"com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.PLAYLIST_ID";
	final static String EXTRA_FILES_RES_ID =
		"com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILES_RES_ID";
	final static String EXTRA_TITLES_RES_ID =
		"com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.TITLES_RES_ID";
	final static String EXTRA_DESCRIPTIONS_RES_ID =
		"com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID =
		"com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	final static String EXTRA_MAX_AGE_MILLISECS =
		"com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.MAX_AGE_MILLISECS";
	final static String EXTRA_SAVE_AFTER_EXPANDING =
		"com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFERENCES_STRING =
		"com.ValraDex.Humood_Al_Khudher.Podcast28920.PlaylistManager";
	private static final String STATUS = "STATUS";

    /*
     * MEMBERS
     */
	private volatile PlaylistManagerStatus status =
		PlaylistManagerStatus.UNKNOWN;
	private volatile PlaylistStore storage;
	private volatile PlaylistBuilder expander;
	/**
	 * Set by onStartCommand on the main thread and read by the worker thread, so it is volatile.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
    /**
     * Playlist shared with other components. Load and expand replace it, and expand and save read
     * it. It may be null until a load succeeds or setSharedPlaylist is called.
     */
    private static Playlist staticPlaylist;


	public Podcast28920_PlaylistManager() {
		super("Podcast28920_PlaylistManager");
	}
	
	/*
	 * LIFECYCLE METHODS
	 */
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		/*
		 * Get the LocalBroadcastManager instance.
		 */
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	

	@Override
	protected void onHandleIntent(Intent intent) {    // THIS method will run when the "startService(Intent)" method is invoked
		/*
		 * Handle the intent.
		 */
		if (intent != null) {
			/*
			 * Handle each kind of action accepted in the Intent action filter.
			 */
			final String action = intent.getAction();
			
			// Handle load playlist action:
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistManagerStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, playlists older than one day count as stale. createLoadIntent
				// passes 0, which turns the age check off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);
				
				// A null filename gives an error broadcast without a filename extra. An empty one
				// is still put in the broadcast.
				if (TextUtils.isEmpty(filename)) {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return; // stop loading
				}
                // Load the playlist
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancel can arrive while loading, so the flag and both helpers are checked
					// after load returns, not before it.
					if (cancelled || (storage != null && storage.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						// cancelled
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return; // stop loading
					}
					// else not cancelled
					
					if (null != playlist) {
						// broadcast playlist loaded intent
						broadcastPlaylistLoaded(filename, playlist);
						return; // stop loading
					}
					// else no playlist was loaded
	
                    // broadcast playlist not loaded intent
					broadcastPlaylistNotLoaded(filename);
					return; // stop loading
				
				}
			 
			// Handle expand action:
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistManagerStatus.EXPANDING);

				// Expansion works on the shared playlist, so a load or setSharedPlaylist must come
				// first.
				final Playlist playlist = getSharedPlaylist();
				if (playlist == null) {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return; // stop expanding
				}
				// else store existing playlist ID in case we encounter an error
				final String sourcePlaylistId = playlist.id;
				Playlist expandedPlaylist = null;
				
				// Get method arguments from intent extras
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String expandedFileName = intent.getStringExtra(EXTRA_FILENAME);		
				// Saving after expansion needs a non-empty filename and the flag. A null filename
				// passes this test, but savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(expandedFileName) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);						

				// If we were cancelled, don't expand the playlist:
				if (cancelled) {
					// can't construct a new expanded playlist if cancelled,
					// even though expander not constructed yet:
					setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
					return; // stop expanding
				}
				// else not cancelled
				
				// If we can't get a Resources instance, stop expanding.
				
				else if (playlist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						expander = new PlaylistBuilder(playlist.id, playlist.title);  //Here we run the PlaylistBuilder class defined in Playlist.java file
					
																						
						// Call the long-running expandPlaylist method:
						if (expander != null) {
							final String[] files = resources.getStringArray(
								filesResId);
							final String[] titles = resources.getStringArray(
								titlesResId);
							final String[] descriptions = resources.getStringArray(
								descriptionsResId);
							final String[] trackTypes = resources.getStringArray(
								trackTypesResId);
							// Copies the source metadata so the expanded playlist keeps the same
							// source, shuffle and repeat modes and episode class.
							expander.source = playlist.source;
							expander.shuffleMode = playlist.shuffleMode;
							expander.repeatMode = playlist.repeatMode;
							expander.activityClassName = playlist.activityClassName;
							expandedPlaylist = expander.addTracks(files, titles,
								descriptions, trackTypes).build();	//  var expandedPlaylist is assigned the return value
								
						}
					}
				}
				
				// If we were cancelled, stop expanding playlist:
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
					return; // stop expanding playlist
				}
				// else not cancelled

				// Handle success:
				if (expandedPlaylist != null) {
					setStatus(PlaylistManagerStatus.EXPANDED);
					
					// AudioService gets the source playlist. The broadcast below then replaces the
					// shared playlist with the expanded one.
					AudioService.onPlaylistExpanded(playlist); // Tell AudioService about the source playlist
					
					broadcastPlaylistExpanded(expandedPlaylist);
					
					
					// Saving runs after the expanded broadcast. Status moves EXPANDED, then
					// SAVING, then SAVED or ERROR_SAVING.
					if(saveAfterExpanding){    // save the playlist if required
						savePlaylist(expandedPlaylist, expandedFileName);
					}
				}
				else {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				}
			}
			
			//Handle save action
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistManagerStatus.SAVING);
				// savePlaylist reports ERROR_SAVING itself when there is no shared playlist.
				savePlaylist(getSharedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
		
			// Handle cancel action:
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelled status will be set by the long-running task(s)
				// being cancelled above.
			}
		}
	}

	
	/*
	 * LIFECYCLE METHODS
	 */
	
	/**
	 * Cancels any operations in progress.
 	 */
	@Override
	public void onDestroy() {
		// While status is SAVING the store is left alone, so a save in progress is not marked
		// cancelled.
		if (status != PlaylistManagerStatus.SAVING) {
			if (storage != null && (storage.isLoading() ||
				storage.isSaving())) {
				storage.state = PlaylistStore.StoreState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isRunning() ||
				expander.isPending())) {
	        expander.cancel();
	    }
		super.onDestroy();
	}
	
	/**
	 * Handles the cancel action as soon as it arrives.
 	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {

			final String action = intent.getAction();
			
			// Handle cancel playlist action:
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = PlaylistStore.StoreState.CANCELLED;
				}
				if (expander != null) {
	        		expander.cancel();
	        	}
	        	stopSelf();
	        }
		}
		// The superclass queues every intent for onHandleIntent, cancels included.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/*
	 * PRIVATE METHODS
	 */
	
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		
		// Kept in a field so onStartCommand and onDestroy can mark this store cancelled.
		storage = new PlaylistStore();   //Here we invoke the playlistStore class defined in Playlist.java file
		if (storage != null) {
			try {
				// Load the playlist:
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				// If either we were cancelled or an interrupt was received
				// while waiting for the playlist to load, stop this operation:
				if (storage.isCancelled() == true || storage.hasFailed() == true) {
					if (storage.isCancelled() == false) {
						setStatus(PlaylistManagerStatus.ERROR_LOADING);
					}
					return playlist; // stop loading playlist
				}
				// else not cancelled and no interrupt was received
				
				long age = now - storage.timestamp;
				// With maxAge 86,400,000 (one day), a timestamp 90,000,000 ms before now is stale.
				// A timestamp in the future gives a negative age and is also stale. A maxAge of 0
				// or less skips the check.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					// Playlist has expired:
					setStatus(PlaylistManagerStatus.STALE);
					return playlist; // stop loading playlist
				}
				// else playlist is either not stale, or we don't care about its age.

				// Get the resulting playlist:
				playlist = storage.getPlaylist(this);
				// Handle success:
				setStatus(PlaylistManagerStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist); 
			}
			catch (FileNotFoundException e) {
				// Playlist file not found:
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			}
			catch (IOException e) {
				// Handle failure:
				e.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}

		}
		return playlist;
	}
	
	//Method to save playlist
	private void savePlaylist(final Playlist playlist, final String filename) {
		
		// Rejects a null playlist, or a null or empty filename, before any store is made.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return; // stop saving
		}

		// Set SAVING status
		setStatus(PlaylistManagerStatus.SAVING);

		// Replaces the storage field, so later cancels target this save.
		storage = new PlaylistStore(playlist);           // Here we run the parameter-ized constructor in Playlist.java
		if (storage != null) {
			try {
				// Save the playlist
				
				storage.save(this, filename);
				
				// Handle success:
				setStatus(PlaylistManagerStatus.SAVED);
				
				// Broadcast playlist saved
				
				broadcastPlaylistSaved(filename);
				// Returning here skips the error report below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		// Store status
		setStatus(PlaylistManagerStatus.ERROR_SAVING);
		// Broadcast error
		broadcastError(filename, null);
		}
	
	}	

	/**
	 * Carries the current status name so receivers can tell which step failed. Filename and
	 * playlist ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
        i.setAction(PLAYLIST_ERROR_ACTION);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
	        i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
	        i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    broadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
            Intent i = new Intent();
            i.setAction(PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before sending, so receivers calling getSharedPlaylist see this playlist.
            staticPlaylist = playlist; // store loaded playlist statically
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent i = new Intent();
		i.setAction(PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * Keeps the field and the stored preference in step. Every status change goes through here.
	 */
	private void setStatus(PlaylistManagerStatus pms) {
		status = pms;
		storeStatus(STATUS, pms);
	}
	
	private void storeStatus(String key, PlaylistManagerStatus value) {
		String v = value.name();
		SharedPreferences pref = getSharedPreferences(PREFERENCES_STRING,
			MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString(key, v);
				// commit writes synchronously, so the status is stored before the next broadcast
				// is sent.
				edit.commit();
			}
		}
	}
	

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
            Intent i = new Intent();
            i.setAction(PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            staticPlaylist = playlist; // store expanded playlist statically replacing original one
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
		}
	}


	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
        i.setAction(PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
	}
	

	/*
	 * STATIC METHODS
	 */
    	
	static void setSharedPlaylist(Playlist playlist){
		staticPlaylist = playlist;
	}

	static Intent createLoadIntent(Context context, String filename) {
		final Intent i = new Intent(ACTION_LOAD, null, context,
				Podcast28920_PlaylistManager.class);
			i.putExtra(EXTRA_FILENAME, filename);
			// A max age of 0 turns off the staleness check for this load.
			i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return i;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistManagerStatus status = getStatus(contextWrapper);
		return (status == PlaylistManagerStatus.LOADING || status ==
			PlaylistManagerStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistManagerStatus status = getStatus(contextWrapper);
		return (status == PlaylistManagerStatus.SAVING || status ==
			PlaylistManagerStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN if no status was ever stored. valueOf throws IllegalArgumentException if the
	 * stored name is not a constant.
	 */
	static PlaylistManagerStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
		SharedPreferences pref = contextWrapper.getSharedPreferences(PREFERENCES_STRING,
			MODE_PRIVATE);
		if (pref != null && pref.contains(STATUS)) {
			String name = pref.getString(STATUS, status.name());
			status = PlaylistManagerStatus.valueOf(name);
		}
		return status;
	}

	static Playlist getSharedPlaylist(){
		return staticPlaylist;
	}
	

}
