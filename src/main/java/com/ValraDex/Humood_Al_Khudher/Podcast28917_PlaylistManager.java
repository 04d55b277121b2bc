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
 * PlaylistManager is an IntentService that loads, expands and saves Playlist
 * objects and notifies listeners via local broadcasts. If it can't read from or
 * write to the Playlist storage, it broadcasts an error. Most intents passed to
 * the service or published via the service's broadcasts have extras that the
 * receiver can use to discover information like the Playlist file name. A sticky
 * SharedPreference indicates the PlaylistManager's current status, so that a
 * rebinding Activity can enable and disable task buttons appropriately.<p>
 * 
 * PlaylistManager broadcasts intents when:<br> 
 *   <br>  -- a Playlist is loaded into memory and can be queried, or could not be loaded<br> 
 *   <br>  -- a Playlist that has been loaded into memory is expanded with the
 *           resource arrays of its tracks<br> 
 *   <br>  -- a Playlist has been saved to permanent storage<br> 
 *   <br>  -- an error occurs or a task is cancelled<br>  
 *
 * PlaylistManager operates like this:<p>
 * 
 * 1. Receive request to do a task, either load, expand, save, or cancel.<br>
 * 
 * 2. As the request is processed, the status indicates LOADING, EXPANDING, 
 * CANCELLED_LOADING, CANCELLED_EXPANDING, SAVING, etc.<br> 
 * 
 * 3. A cancel request marks the service as cancelled, cancels the running
 * store and builder work and stops the service.
 *
 */
public class Podcast28917_PlaylistManager extends IntentService 
{
	
	// IntentService intents sent to this app asking for a task
    public static final String ACTION_LOAD 
	  = getActionPrefix() + "action.LOAD";
    
    public static final String ACTION_SAVE 
	  = getActionPrefix() + "action.SAVE";
    
    public static final String ACTION_CANCEL 
	  = getActionPrefix() + "action.CANCEL";
    
    public static final String ACTION_EXPAND 
	  = getActionPrefix() + "action.EXPAND";
    
    // Extras passed with intents and broadcasts
	public static final String EXTRA_FILENAME 
	  = "com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME";    	
	public static final String EXTRA_PLAYLIST_ID 
	  = "com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.PLAYLIST_ID";    	

	  // PlaylistBuilder input; resource ID of String array
	public static final String EXTRA_FILES_RES_ID 
	  = "com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILES_RES_ID";    	
	  
    // PlaylistBuilder input; resource ID of String array    
	public static final String EXTRA_TITLES_RES_ID
	  = "com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.TITLES_RES_ID";    	
	
	  // PlaylistBuilder input; resource ID of String array
	public static final String EXTRA_DESCRIPTIONS_RES_ID
	  = "com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.DESCRIPTIONS_RES_ID";     
	  
	// PlaylistBuilder input; resource ID of String array  
	public static final String EXTRA_TRACK_TYPES_RES_ID
	  = "com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	  
	// Maximum age of the store before it counts as stale; 0 means no limit
	public static final String EXTRA_MAX_AGE_MILLISECS
	  = "com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Whether to save the Playlist after expanding it
	public static final String EXTRA_SAVE_AFTER_EXPANDING  
	  = "com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Status name, returned in an Intent
	public static final String EXTRA_STATUS
	  = "com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.STATUS";
	
	// Broadcast intents sent when an action is complete
    public static final String BROADCAST_PLAYLIST_LOADED 
      = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    
    public static final String BROADCAST_PLAYLIST_NOT_LOADED 
      = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    
    public static final String BROADCAST_PLAYLIST_SAVED 
      = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    
    public static final String BROADCAST_PLAYLIST_EXPANDED 
      = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    
    public static final String BROADCAST_ERROR 
      = getActionPrefix() + "broadcast.ERROR";
	
	// Name of the SharedPreferences holding the sticky status
	private static final String PREFS_NAME
	  = "com.ValraDex.Humood_Al_Khudher.Podcast28917.PlaylistManager";
	
	// Local broadcast manager for the PlaylistManager broadcasts
	private LocalBroadcastManager broadcastManager;
    
	// The runtime status of the last action attempted by this service
	private static final String STATUS = "STATUS";	
	
	// Default age of the store at which the loaded Playlist counts as stale
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;	
	
	// The loaded Playlist is kept across service instances
	private static Playlist loadedPlaylist; 
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; a cancel marks the store or cancels the builder while the work runs.
	 */
	private volatile Playlist.PlaylistStore playlistFile;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	
	/**
	 * In-memory copy of the last status, read by the broadcasts; getStatus reads the persisted
	 * copy instead.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	
	// Allow cancellation of requests
	private volatile boolean cancelled;   
	
	/**
	 * @return intent action String prefix
	 */
	public static String getActionPrefix() 
	{
		return "com.ValraDex.Humood_Al_Khudher.Podcast28917.PlaylistManager.";
	}
	
	/**
	 * Constructor
	 */
	public Podcast28917_PlaylistManager()
	{
		super("Podcast28917_PlaylistManager");
	}
	
	/**
	 * Create a load intent with no maximum store age
	 *  
	 * @param app Context
	 * @param filename name of the store file to load
	 * @return Intent signalling start of a Store load
	 */
	static Intent createLoadIntent(Context app, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, 
				                   app, Podcast28917_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0L switches off the staleness check in loadPlaylist.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Load the Playlist stored under filename, 
	 * or return null if cannot load
	 * 
	 * @param filename name of the store file
	 * @param maxAgeMillisecs maximum age of the store, or 0 for no limit
	 * @return Playlist or null, if load failed
	 */
	private Playlist loadPlaylist(
			String filename, long maxAgeMillisecs) {
		playlistFile = new Playlist.PlaylistStore();
		// This local shadows the static loadedPlaylist; only the caller updates the static field.
		Playlist loadedPlaylist = null;
        if (playlistFile != null) {
            try {
                // The time is taken before the load, so the age is measured from the
                // request.
                long timeStamp = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() &&
                		!playlistFile.hasFailed()) 
                {
                	// Example: a store stamped 25 hours ago with a limit of 86,400,000 ms gives an
                	// age of 90,000,000, which is over the limit, so STALE and null. A negative
                	// age (a store stamped in the future) also counts as stale. A limit of 0 skips
                	// the check.
                	long age = timeStamp - playlistFile.timestamp;
                	if (maxAgeMillisecs > 0L && 
                		(age < 0 || age > maxAgeMillisecs))
                	{	              
                		setStatus(PlaylistManagerStatus.STALE);
                	}
                	else {
                		// Only a fresh store is turned into a playlist, and AudioService is told
                		// only after that succeeds.
                		loadedPlaylist = playlistFile.getPlaylist(this);
                		setStatus(PlaylistManagerStatus.FRESH);
                		AudioService.onPlaylistLoaded(loadedPlaylist);
                	}
                } else if (!playlistFile.isCancelled()) {
                	setStatus(PlaylistManagerStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
            	// FileNotFoundException extends IOException, so this catch must stay before the
            	// IOException one or NOT_FOUND is never set.
            	setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
            	setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        // Null on a stale, missing, unreadable or cancelled store; the status says which.
        return loadedPlaylist;
	}  
    
    /**
     * Get the sticky runtime status of the PlaylistManager service.
     * @param anyContext 
     * 
     * @return runtime status of last action requested
     */
    static PlaylistManagerStatus getStatus(
    		ContextWrapper anyContext) 
    {	
        PlaylistManagerStatus lastStatus = 
        	PlaylistManagerStatus.UNKNOWN;
    	SharedPreferences prefs =
    		anyContext.getSharedPreferences(PREFS_NAME, 
    				                        Context.MODE_PRIVATE);
    	if (prefs != null) {
    		if (prefs.contains(STATUS)) {
    			// valueOf throws IllegalArgumentException if the stored name matches no
    			// PlaylistManagerStatus constant, so renaming a constant breaks reading a status
    			// saved earlier.
    			lastStatus = PlaylistManagerStatus.valueOf(
    					prefs.getString(STATUS, PlaylistManagerStatus.UNKNOWN.name()));
    		}
    	}
    	return lastStatus;
    }
    
    /**
     * Set the sticky runtime status of the PlaylistManager service.
     * @param newStatus 
     * 
     */
    private void setStatus(PlaylistManagerStatus newStatus) {    	
		status = newStatus;
		// Every change is persisted so that a rebinding Activity sees it through getStatus.
		saveStatus(STATUS, status);
    }
    
    /**
     * @param anyContext
     * @return getStatus is EXPANDING
     */
    static boolean isExpanding(ContextWrapper anyContext) {
    	return getStatus(anyContext) == PlaylistManagerStatus.EXPANDING;
    }
    
    /**
     * @param anyContext
     * @return getStatus is LOADING or EXPANDING
     */
    static boolean isLoadingOrExpanding(ContextWrapper anyContext) {
    	PlaylistManagerStatus status = getStatus(anyContext);
    	boolean isLoadingOrExpanding = 
    		status == PlaylistManagerStatus.LOADING ||
    		status == PlaylistManagerStatus.EXPANDING;
    	return isLoadingOrExpanding;
    }
    
    /**
     * @param anyContext
     * @return getStatus is SAVING or EXPANDING
     */
    static boolean isSavingOrExpanding(ContextWrapper anyContext) {
    	PlaylistManagerStatus status = getStatus(anyContext);
    	boolean isLoadingOrExpanding = 
    		status == PlaylistManagerStatus.SAVING ||
    		status == PlaylistManagerStatus.EXPANDING;
    	return isLoadingOrExpanding;
    }
    
	static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }
    
	static void setLoadedPlaylist(Playlist plist) {
        loadedPlaylist = plist;
    }
	
	@Override
	public void onCreate () {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy () {
		// The store is marked cancelled only when the status is not SAVING, so destroying the
		// service does not interrupt a running save.
		if (status != PlaylistManagerStatus.SAVING &&
		    playlistFile != null && 
		      (playlistFile.isLoading() ||
		       playlistFile.isSaving())) {
			playlistFile.state = 
				Playlist.PlaylistStore.StoreState.CANCELLED;
		}
		if (playlistBuilder != null && 
		      (playlistBuilder.isPending() ||
		       playlistBuilder.isRunning()) )
		{
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Process the intent received from load, expand, save,... interface method.
	 * 
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored without touching the status.
		if (intent == null) { return; }
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			
			setStatus(PlaylistManagerStatus.LOADING);
			String filename = 
				intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra falls back to 24 * 60 * 60 * 1000 = 86,400,000 ms, one day;
			// createLoadIntent always passes 0L, which disables the age check.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					                                   DEFAULT_MAX_AGE_MILLISECS);
			// A missing or empty filename fails before any store is created, so playlistFile keeps
			// its previous value.
			if (filename == null || "".equals(filename)) {
				setStatus(
						PlaylistManagerStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}			
			Playlist newPlaylist = 
				loadPlaylist(filename, maxAgeMillisecs);
			
			// User-canceled loading leaves the previously-loaded Playlist intact
			// if the PlaylistManager can help it.
			if (cancelled || 
			    ((playlistFile != null && playlistFile.isCancelled()) || 
				((playlistBuilder != null && playlistBuilder.isCancelled()) ))) {
				// Cancellation is checked before the result is used, so a cancelled load never
				// replaces the static loadedPlaylist.
				setStatus(
						PlaylistManagerStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (newPlaylist != null) {
								
				// Broadcast a local intent announcing that a new Playlist
				// instance is in memory.
				if (newPlaylist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static Playlist is replaced only after a successful, uncancelled load.
					setLoadedPlaylist(newPlaylist);
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
			} else {
				Intent errorIntent = new Intent();
				errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Receivers tell STALE, NOT_FOUND and ERROR_LOADING apart through this extra.
                errorIntent.putExtra(EXTRA_STATUS, status.name());
				errorIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(errorIntent);
			}	
			
		} else if (ACTION_EXPAND.equals(action)) {
			
			// Stage data for a PlaylistBuilder call that will expand the
			// loaded Playlist
			setStatus(PlaylistManagerStatus.EXPANDING);
			Playlist expandee = 
				getLoadedPlaylist();			
			// Expanding needs a Playlist loaded earlier by ACTION_LOAD or setLoadedPlaylist.
			if (expandee == null) {
				setStatus(
						PlaylistManagerStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = expandee.id; 
			// All four array IDs must name string-array resources; a missing extra gives 0, and
			// getStringArray throws Resources.NotFoundException for it, which is not caught here.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 
										  		      0);
    		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 
								     		           0);	
    		final int descriptionsResId = 
    			intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    		final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);	 
    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
    		// A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING.
    		final boolean isFileNameGood = !"".equals(filename);
			final boolean doSave = 
			  isFileNameGood &&	intent.getBooleanExtra(
			  EXTRA_SAVE_AFTER_EXPANDING, 
			                         false);
			
			Playlist expandedPlaylist = null;
			if (cancelled) {

				setStatus(
						PlaylistManagerStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);	
				return;
			} else {
				if (expandee != null) {				
					Resources res = getResources();
					if (res != null) {
						playlistBuilder = 
							new Playlist.PlaylistBuilder(expandee.id,
								                expandee.title);
						if (playlistBuilder != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descs = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(typesResId);
							// Fields not passed through addTracks are copied from the loaded
							// Playlist so the expanded one keeps them.
							playlistBuilder.source = expandee.source;
							playlistBuilder.shuffleMode = expandee.shuffleMode;
							playlistBuilder.repeatMode = expandee.repeatMode;
							playlistBuilder.activityClassName = expandee.activityClassName;
							expandedPlaylist = 
								playlistBuilder.addTracks(files, titles, descs, trackTypes)
								               .build();
						}
					}
				}
			}
			// A builder cancelled during the build reports CANCELLED_EXPANDING even if build
			// returned a Playlist.
			if (playlistBuilder != null && playlistBuilder.isCancelled()) {				
				setStatus(
						PlaylistManagerStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);	
				return;
			} else if (expandedPlaylist != null) {	
				setStatus(
						PlaylistManagerStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandee);
				if (expandedPlaylist != null) {
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static Playlist is replaced before the broadcast, so receivers calling
					// getLoadedPlaylist see the expanded one.
					setLoadedPlaylist(expandedPlaylist);
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(expandedIntent);
				}
				
				// Save the expanded Playlist if asked to
				if (doSave) {
					// Runs in the same worker call, so the status moves from EXPANDED to SAVING,
					// then to SAVED or ERROR_SAVING.
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(
						PlaylistManagerStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);	
			}
			
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistManagerStatus.SAVING);
			String filename = 
				intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever Playlist is in memory; with none, savePlaylist reports ERROR_SAVING.
			savePlaylist(getLoadedPlaylist(), filename);
			
		} else if (ACTION_CANCEL.equals(action)) {
			
			// Cancellation is handled in onStartCommand
			
		}
	}
	
    /**
	 * Save the playlist to the file with the designated filename.
	 * 
     * @param playlist
     * @param filename name of the store file
     */
    private void savePlaylist(Playlist playlist, String filename) 
    {
    	// Rejected input is reported before playlistFile is replaced.
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistManagerStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
    	
    	setStatus(PlaylistManagerStatus.SAVING);
    	playlistFile = new Playlist.PlaylistStore(playlist);
    	if (playlistFile == null) { return; }
    	try {
    		playlistFile.save(this, filename);	        
    		setStatus(PlaylistManagerStatus.SAVED);
    		broadcastPlaylistSaved(filename);
    	} catch (IOException e) {
    		e.printStackTrace();
    		setStatus(PlaylistManagerStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
    }
    
    /**
     * Store the status in SharedPreferences
     * @param key
     * @param anyEnum PlaylistManagerStatus enum
     */
    private void saveStatus(String key, Enum<?> anyEnum) {
		SharedPreferences prefs =
			getSharedPreferences(PREFS_NAME, 
				                 Context.MODE_PRIVATE);
		if (prefs != null) {
    	    SharedPreferences.Editor prefsEditor = prefs.edit();
    	    if (prefsEditor != null) {
                prefsEditor.putString(key, anyEnum.name());
                // commit writes synchronously, so the status is stored before the worker
                // continues.
                prefsEditor.commit();
            }
    	}
    }

	/**
     * Send a local error broadcast with the current status
     * @param filename name of the store file, or null
     * @param playlistId Playlist id, or null 
     */
    private void broadcastError(String filename, String playlistId) 
    {
    	Intent errorIntent = new Intent();
    	errorIntent.setAction(BROADCAST_ERROR);
    	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status last set, so callers set the status before calling this.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
		    errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {    	
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
    }
    
    /* Broadcast intent with extras to inform about a successful save.
     * @param filename name of the store file
     */
    private void broadcastPlaylistSaved(String filename) {
    	Intent savedIntent = new Intent();
    	savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    	savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	savedIntent.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(savedIntent);
    }
    
    /**
	 * Handle a cancel request before the intent is queued
    */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
		// A cancel request stops the running store and builder work
		final String action = 
			(intent == null) ? null : intent.getAction();
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while onHandleIntent is still busy with an earlier request.
		if (intent != null) {
			if (ACTION_CANCEL.equals(action)) {
				// Nothing in this class resets cancelled; only a new service instance starts with
				// it false.
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = 
						Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
			    // Stop the service
				stopSelf();
			}
		}
	    // The cancel intent is still queued; onHandleIntent does nothing for ACTION_CANCEL.
	    return super.onStartCommand(intent, flags, startId);
    }
	
}
