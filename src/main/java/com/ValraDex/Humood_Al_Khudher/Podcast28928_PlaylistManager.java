package com.ValraDex.Humood_Al_Khudher;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ValraDex.Humood_Al_Khudher.Playlist.PlaylistBuilder;
import com.ValraDex.Humood_Al_Khudher.Playlist.PlaylistStore;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * A service in charge of managing playlists.
 */
public class Podcast28928_PlaylistManager extends IntentService
{
    /**
     * This is the common prefix for PlaylistManager action names
     */
    private static final String  ACTION_PREFIX                       = "com.ValraDex.Humood_Al_Khudher.Podcast28928.PlaylistManager.";

    /**
     * Builds an intent asking this service to perform action LOAD with the given parameters.
     * 
     * @param context    the calling context
     * @param filename   the name of the file containing the playlist to be loaded
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        // The action and extra key strings must match those tested in onHandleIntent exactly. The
        // extra keys do not use ACTION_PREFIX.
        Intent intent = new Intent(ACTION_PREFIX+"action.LOAD", null, context, Podcast28928_PlaylistManager.class);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);  // zero disables the maximum age check
        return intent;
    }

    /**
     * Returns the common prefix used by all PlaylistManager action names
     *
     * @return   the action prefix
     */
    public static String getActionPrefix() { return ACTION_PREFIX; }

    /**
     * The current status of the playlist manager
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    /**
     * The PlaylistStore used for both storing and loading playlists
     */
    private volatile PlaylistStore playlistStore;

    /**
     * The PlaylistBuilder used for expanding playlists
     */
    private volatile PlaylistBuilder playlistExpander;

    /**
     * LocalBroadcastManager used to send local broadcasts
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Flag set once a cancel request has been received.
     */
    private volatile boolean cancelled;

    /**
     * Static reference to the last loaded playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates an IntentService.
     */
    public Podcast28928_PlaylistManager()
    {
        super("Podcast28928_PlaylistManager");
    }

    /**
     * Loads the playlist from the specified file. When {@code maxAge} is positive, a playlist whose
     * stored timestamp is older than {@code maxAge} is not returned.
     * 
     * @param filename   name of file with the persisted playlist data.
     * @param maxAge     the maximum allowed age in milliseconds
     * */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;  // may be null after load operation (if data could not be loaded or if it's out-of-date)

        // A new store for each load, so a later CANCEL or onDestroy acts on this load and not an
        // earlier one.
        playlistStore = new PlaylistStore();
        
        if (playlistStore != null)
        {
            try
            {
            	// Taken before load, so time spent reading the file does not count toward the
            	// playlist's age.
            	long now = System.currentTimeMillis();                
            	playlistStore.load(this, filename);
                // On cancel the status is left as LOADING, set by the caller, and null is
                // returned. On failure the status is ERROR_LOADING.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
                {
                	// This is the playlist's age. For example, with maxAge 86400000 and a stored
                	// timestamp 90000000 ms before now, the age exceeds maxAge, so the result is
                	// STALE. A negative age, meaning a timestamp in the future, is also STALE.
                	long timeRemaining = now - playlistStore.timestamp;  // ignored when maxAge is not positive
                	if (maxAge > 0 && (timeRemaining < 0 || timeRemaining > maxAge))
                    {
                		setStatus(PlaylistManagerStatus.STALE); // just return null value
                    }
                    else
                    {
	                    playlist = playlistStore.getPlaylist(this);
	                
	                    setStatus(PlaylistManagerStatus.FRESH); // return full playlist
		                // This runs before onHandleIntent stores the result with
		                // setCurrentPlaylist.
		                AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (playlistStore.hasFailed())
                {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fileNotFound)
            {
            	// This catch must stay before the IOException one, since FileNotFoundException is
            	// its subclass. A missing file then reports NOT_FOUND rather than ERROR_LOADING.
            	setStatus(PlaylistManagerStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }
    
    /**
     * Updates the specified shared preference with the given status
     * 
     * @param propertyName   the name of the shared property to be updated
     * @param status         the status that saved as a shared property
     */
    private void saveStatus(String propertyName, PlaylistManagerStatus status)
    {
    	SharedPreferences pref;
        // Must match the preference file name used in readStatus.
        pref = getSharedPreferences("com.ValraDex.Humood_Al_Khudher.Podcast28928.PlaylistManager", Context.MODE_PRIVATE);

        if (pref != null)
        {
            SharedPreferences.Editor editor = pref.edit();
            
            if (editor != null)
            {
                editor.putString(propertyName, status.name());
                // commit writes synchronously, so the new status is stored before this worker
                // thread goes on.
                editor.commit();
            }
        }    	
    }

    /**
     * Update the current status. Each status change updates shared preferences.
     * 
     * @param newStatus   the new status to be saved
     */
    private void setStatus(PlaylistManagerStatus newStatus)
    {
    	status = newStatus; // volatile
    	saveStatus("STATUS", newStatus);
    }
    
    /**
     * Retrieves the currently saved playlist status, obtained from shared preferences.
     * 
     * @param contextWrapper    a context wrapper object to allow access to the shared preferences
     * */
    static PlaylistManagerStatus readStatus(ContextWrapper contextWrapper)
    {
        SharedPreferences pref;
        
        pref = contextWrapper.getSharedPreferences("com.ValraDex.Humood_Al_Khudher.Podcast28928.PlaylistManager", Context.MODE_PRIVATE);
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        
        if (pref != null && pref.contains("STATUS"))
        {
            // valueOf throws IllegalArgumentException for a name with no matching constant.
            // Renaming a PlaylistManagerStatus constant breaks values already stored.
            status = PlaylistManagerStatus.valueOf(pref.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
        }
        
        return status;
    }

    /**
     * Returns (a reference to) the current playlist loaded in memory
     *
     * @return   the current playlist
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Sets (a reference to) the current playlist in memory to be that specified
     *
     * @param playlist   the new current playlist
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Convenience method to return true if playlist is currently being expanded
     * 
     * @param contextWrapper
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistManagerStatus status = readStatus(contextWrapper);
        
    	return status == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * Convenience method to return true if playlist is currently being loaded or expanded
     * 
     * @param contextWrapper
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistManagerStatus status = readStatus(contextWrapper);
        
    	return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * Convenience method to return true if playlist is currently being written to storage or expanded
     * 
     * @param contextWrapper
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistManagerStatus status = readStatus(contextWrapper);
        
    	return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
    }

    /** 
     * Called during startup, after onCreate but before any task has been started.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast helper uses broadcaster, so no intent may be handled before this runs.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /*
     * Called when this service is no longer needed.
     */
    @Override
    public void onDestroy()
    {
        // While the status is SAVING, the store is not marked cancelled, so a save under way is
        // not flagged.
        if (status != PlaylistManagerStatus.SAVING && playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving()))
        {
            playlistStore.state = PlaylistStore.StoreState.CANCELLED; // cancel the store operation
        }
        
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel(); // cancel the expand operation
        }
    	super.onDestroy();
    }

    /**
     * Performs a task asked by another thread.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            
            if ((ACTION_PREFIX + "action.LOAD").equals(action))
            {
                // Set first, so the static isLoadingOrExpanding reports true while the load runs.
                setStatus(PlaylistManagerStatus.LOADING);
                Playlist playlist;
                final String filename = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME");
                // Intents from createLoadIntent always carry 0, so this default applies only to
                // intents built elsewhere.
                long maxAge = intent.getLongExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000l); // 1 days if not supplied
                
                // A null or empty filename never reaches the store and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAge);                
                    
                    // Checked after the load because a CANCEL arrives through onStartCommand on
                    // another thread. playlistExpander may still hold the builder from an earlier
                    // EXPAND on this instance.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        
                        // broadcastError sends the current status, so setStatus must come first.
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent loadedIntent = new Intent();
                            
                            loadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                            // Set before the broadcast, so receivers calling getCurrentPlaylist
                            // get the new playlist.
                            setCurrentPlaylist(playlist);

                            loadedIntent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    }
                    else
                    {
                        Intent errorIntent = new Intent();
                        
                        errorIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                        errorIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING after a cancelled store.
                        errorIntent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.STATUS", status.name());
                        errorIntent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME", filename);
                        
                        broadcaster.sendBroadcast(errorIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    
                    broadcastError(filename, null);
                }
            }
            else if ((ACTION_PREFIX + "action.EXPAND").equals(action))
            {
                setStatus(PlaylistManagerStatus.EXPANDING);
                
                Playlist playlist = null;
                
                // Needs a prior successful LOAD, or an EXPAND, to have set the current playlist.
                Playlist simpleList = getCurrentPlaylist(); // the simple not expanded list that was previously loaded
                
                if (simpleList == null)
                {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    
                    broadcastError(null, null);
                    return;
                }
                
                String unexpandedPlaylistId = simpleList.id;
                // All four resource IDs must be supplied. The default 0 is never a valid resource
                // ID.
                int filesResId = intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String playlistFilename = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME");                

                // "".equals(null) is false, so a null filename with the flag set still reaches
                // savePlaylist, which reports ERROR_SAVING.
                boolean saveAfterExpand = (!"".equals(playlistFilename) && intent.getBooleanExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
              
                if (cancelled)
                {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    
                    broadcastError(null, simpleList.id);
                    return;
                }
                else if (simpleList != null)
                {
                    Resources resources = getResources();
                    
                    if (resources != null)
                    {
                        // Only id and name go through the constructor. The other metadata is
                        // copied from the unexpanded list below.
                        playlistExpander = new PlaylistBuilder(simpleList.id, simpleList.title); 
                        if (playlistExpander != null)
                        {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                                                        
                            playlistExpander.source = simpleList.source;
                            playlistExpander.shuffleMode = simpleList.shuffleMode;
                            playlistExpander.repeatMode = simpleList.repeatMode;
                            playlistExpander.activityClassName = simpleList.activityClassName;
                                                        
                            playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build() ;
                        }
                    }
                }
                
                if (playlistExpander != null && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    
                    broadcastError(null, unexpandedPlaylistId);
                }
                else if (playlist != null)
                {
                    setStatus(PlaylistManagerStatus.EXPANDED);

                    // AudioService is given the unexpanded list, before the current playlist is
                    // replaced.
                    AudioService.onPlaylistExpanded(simpleList);
                    
                    if (playlist != null)
                    {
                        Intent expandedIntent = new Intent();
                        
                        expandedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                        // Replaced before the broadcast, so receivers see the expanded playlist.
                        setCurrentPlaylist(playlist);
                        
                        expandedIntent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        
                        broadcaster.sendBroadcast(expandedIntent);
                    }
                    
                    /*
                     * Has flag been set to persist expanded playlist on local storage?
                     */
                    if (saveAfterExpand)
                    {
                        // savePlaylist sets its own status, so EXPANDED is overwritten by SAVED or
                        // ERROR_SAVING.
                        savePlaylist(playlist, playlistFilename);
                    }
                }
                else
                {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    
                    broadcastError(null, unexpandedPlaylistId);
                }
            }
            else if ((ACTION_PREFIX + "action.SAVE").equals(action))
            {
                setStatus(PlaylistManagerStatus.SAVING);
                
                Playlist playlist = getCurrentPlaylist();
                
                String filename = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME");
                
                // With no current playlist or filename, savePlaylist reports ERROR_SAVING.
                savePlaylist(playlist, filename);
            }
            else if ((ACTION_PREFIX + "action.CANCEL").equals(action))
            {
            	// nothing to do here, cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Saves the specified playlist, sending either a saved or an error notification as apt.
     * 
     * @param playlist
     * @param filename
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
    	if (playlist == null || filename == null || "".equals(filename))
    	{
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            
            broadcastError(filename, null);    		
    	}
    	else
    	{
    	    setStatus(PlaylistManagerStatus.SAVING);
    		
            // Replaces playlistStore, so a CANCEL or onDestroy during the save acts on this store.
            playlistStore = new PlaylistStore(playlist);
            
            if (playlistStore != null)
            {
                try
                {
                    playlistStore.save(this, filename);
                    
                    // SAVED is set only if save returns without throwing.
                    setStatus(PlaylistManagerStatus.SAVED);
        	    	
                    broadcastSaved(filename);
            	}
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistManagerStatus.ERROR_SAVING);
        	            
                    broadcastError(filename, null);    		
                }
            }
    	}    	
    }

    /**
     * Broadcasts saved intent with specified filename.
     * 
     * @param filename
     */
    private void broadcastSaved(String filename)
    {
        Intent savedIntent = new Intent();
        
        savedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

        savedIntent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME", filename);
        
        broadcaster.sendBroadcast(savedIntent);    	
    }

    /**
     * Builds and broadcasts message with unsuccessful operation status.
     * 
     * @param filename      name of the file associated with playlist (if applicable)
     * @param playlistId    unique ID associated with playlist (if applicable)
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent errorIntent = new Intent();
        
        errorIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        errorIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

        // Receivers tell failures apart by this status, so callers set it before calling.
        errorIntent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.STATUS", status.name());
        
        if (filename != null)
        {
            errorIntent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME", filename);
        }
        
        if (playlistId != null)
        {
            errorIntent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        
        broadcaster.sendBroadcast(errorIntent);
    }

    /*
     * Handles cancel action.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

             // Handled here because onStartCommand runs on the main thread while onHandleIntent
             // may be busy. Handled there, the flag would be seen only after the current job ends.
             if ((ACTION_PREFIX + "action.CANCEL").equals(action))
             {
                 // Never reset, so every later LOAD or EXPAND handled by this instance also
                 // reports cancellation.
                 cancelled = true;
                 if (playlistStore != null)
                 {
                     playlistStore.state = PlaylistStore.StoreState.CANCELLED; // cancel the store operation
                 }
                 if (playlistExpander != null)
                 {
                     playlistExpander.cancel(); // cancel the expand operation
                 }
                 stopSelf();
             }
         }
        // Still called for CANCEL, so the intent is queued as usual. onHandleIntent then ignores
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
