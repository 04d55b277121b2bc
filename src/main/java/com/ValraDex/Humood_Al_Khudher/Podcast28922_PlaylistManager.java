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
 * Podcast28922_PlaylistManager is a service, running off the main thread, that manages loading, 
 * expanding and saving an audio playlist.
 */
public class Podcast28922_PlaylistManager extends IntentService {
    /**
     * Every broadcast action this service sends is this prefix plus "broadcast.<NAME>". The
     * EXTRA_* keys below use a different prefix, so receivers must read extras with these exact
     * keys.
     */
    private static final String ACTION_PREFIX = 
            "com.ValraDex.Humood_Al_Khudher.Podcast28922.PlaylistManager.";
    private static final String ACTION_LOAD = 
            "com.ValraDex.Humood_Al_Khudher.Podcast28922.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = 
            "com.ValraDex.Humood_Al_Khudher.Podcast28922.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = 
            "com.ValraDex.Humood_Al_Khudher.Podcast28922.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = 
            "com.ValraDex.Humood_Al_Khudher.Podcast28922.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = 
            "com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = 
            "com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = 
            "com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = 
            "com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = 
            "com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = 
            "com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = 
            "com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = 
            "com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = 
            "com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PREFS_NAME = 
            "com.ValraDex.Humood_Al_Khudher.Podcast28922.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Static so that it outlives each service instance. An IntentService is destroyed once its
     * queue is empty, and getCurrentPlaylist() is called without one.
     */
    private static Playlist currentPlaylist;
    
    /**
     * These fields are volatile because onStartCommand() writes them on the main thread while
     * onHandleIntent() reads them on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Never reset once set. Any later LOAD or EXPAND handled by this same instance therefore
     * reports cancellation.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistStore loader;
    private volatile PlaylistManagerStatus status;
    private LocalBroadcastManager broadcastManager;

    /**
     * <p>Create a PlaylistManager that executes off the main thread. The worker method for the 
     * thread is onHandleIntent().</p>
     */
    public Podcast28922_PlaylistManager() {
        super("Podcast28922_PlaylistManager");
        // Only this instance's field. The stored status that getStatus() reads changes only
        // through setStatus().
        status = PlaylistManagerStatus.UNKNOWN;
    }
    
    /**
     * <p>Static method to create an Intent that's used to invoke the service. The local copy is 
     * loaded regardless of its age.</p>
     * @param context The context that we use for creating the Intent.
     * @param aPlaylistFileName The file name the content in the file is loaded from.
     * @return An Intent that can be passed to Context.startService().
     */
    static Intent createLoadIntent(Context context, String aPlaylistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast28922_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, aPlaylistFileName);
        // 0 turns off the age check in loadPlaylist(), which tests aMaxAgeMilliSecs > 0. Leaving
        // this extra out gives the one-day default in onHandleIntent() instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Load a playlist from local storage.
     * @param aPlaylistFileName The file name the content in the file is loaded from.
     * @param aMaxAgeMilliSecs If greater than zero, a copy older than this is reported as stale 
     * and not loaded.
     * @return The loaded Playlist, or null if it wasn't loaded.
     */
    private Playlist loadPlaylist(String aPlaylistFileName, long aMaxAgeMilliSecs) {
        Playlist playlist = null;
        long contentAge;
        long now;
        
        loader = new Playlist.PlaylistStore();
        if (loader == null) {
            return playlist;
        }
        try {
            // The clock is read before load(), so the age is measured against the start of the
            // load.
            now = System.currentTimeMillis();
            loader.load(this, aPlaylistFileName);
            if (loader.isCancelled() || loader.hasFailed()) {
                if (!loader.isCancelled()) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                }
                return playlist;
            }
            // A negative age means a modification time in the future, which is treated as stale
            // too. Example: with a limit of 86,400,000 ms, a copy modified 90,000,000 ms before
            // now is stale.
            contentAge = now - loader.timestamp;
            if (aMaxAgeMilliSecs > 0 && (contentAge < 0 || contentAge > aMaxAgeMilliSecs)) {
                // No read happens and null is returned, so onHandleIntent() broadcasts
                // PLAYLIST_NOT_LOADED carrying STALE.
                setStatus(PlaylistManagerStatus.STALE);
            } else {
                // Status becomes FRESH here, not after a later cancellation check.
                // onHandleIntent() overrides it with CANCELLED_LOADING when needed.
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistManagerStatus.FRESH);
                // Make the loaded playlist available to the audio service.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            // Must stay ahead of the IOException catch, because FileNotFoundException is its
            // subclass.
            setStatus(PlaylistManagerStatus.NOT_FOUND);
        } catch (IOException e) {
            // An unset status here would still read LOADING in the broadcast sent by the caller.
            e.printStackTrace();
            setStatus(PlaylistManagerStatus.ERROR_LOADING);
        }
        return playlist;
    }
    
    /**
     * <p>Save the playlist.</p>
     * @param playlist The Playlist content that must be saved.
     * @param aPlaylistFile The playlist file name.
     */
    private void savePlaylist(Playlist playlist, String aPlaylistFile) {
        // A null playlist, or a null or empty name, falls through to ERROR_SAVING without
        // attempting a write.
        if (playlist != null && aPlaylistFile != null && !"".equals(aPlaylistFile)) {
            setStatus(PlaylistManagerStatus.SAVING);
            loader = new Playlist.PlaylistStore(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, aPlaylistFile);
                setStatus(PlaylistManagerStatus.SAVED);
                broadcastPlaylistSaved(aPlaylistFile);
                // Returning here keeps a successful save from reaching the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both for invalid arguments and for a failed write.
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(aPlaylistFile, null);
    }
    
    /**
     * <p>Get the current PlaylistManager status.</p>
     * @param aContext The context requesting the status.
     * @return The PlaylistManagerStatus that was last stored, or UNKNOWN if there is none.
     */
    static PlaylistManagerStatus getStatus(ContextWrapper aContext) {
        // Reads the persisted value, so any context can query the state without a reference to the
        // running service.
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences prefs;
        String statusName;
        
        prefs = aContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            // The default is never used because contains() was checked. A stored name with no
            // matching constant makes valueOf() throw IllegalArgumentException.
            statusName = prefs.getString(PREF_KEY_STATUS, PlaylistManagerStatus.UNKNOWN.name());
            status = PlaylistManagerStatus.valueOf(statusName);
        }
        return status;
    }
    
    /**
     * <p>Return the prefix used for all Intent actions supported by the PlaylistManager.</p>
     * @return The prefix, without any quotes.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    /**
     * Get the Playlist that's currently being managed.
     * @return A Playlist instance, or null if it hasn't been initialized yet.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * <p>Returns true if the manager is currently expanding, false otherwise.</p>
     * @param aContext The context that's requesting the status information.
     * @return true if the status is PlaylistManagerStatus.EXPANDING, false otherwise.
     */
    static boolean isExpanding(ContextWrapper aContext) {
        return (getStatus(aContext) == PlaylistManagerStatus.EXPANDING);
    }
    
    /**
     * <p>Indicate if the PlaylistManager is currently loading or expanding a playlist.</p>
     * @param aContext The context that's requesting the status information.
     * @return true if PlaylistManagerStatus.LOADING or PlaylistManagerStatus.EXPANDING, false 
     * otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper aContext) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        
        status = getStatus(aContext);
        return (status == PlaylistManagerStatus.EXPANDING || status == PlaylistManagerStatus.LOADING);
    }
    
    /**
     * <p>Indicate if the PlaylistManager is saving or expanding the current playlist and audio 
     * track metadata.</p>
     * @param aContext The context that's requesting the status information.
     * @return true if status is PlaylistManagerStatus.SAVING or PlaylistManagerStatus.EXPANDING, 
     * false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper aContext) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        
        status = getStatus(aContext);
        return (status == PlaylistManagerStatus.EXPANDING || status == PlaylistManagerStatus.SAVING);
    }
    
    /**
     * <p>Set the Playlist that's currently being managed.</p>
     */
    static void setCurrentPlaylist(Playlist aPlaylist) {
        currentPlaylist = aPlaylist;
    }
    
    /**
     * <p>Internal method used to set the status of the PlaylistManager and store it in the 
     * shared preferences.</p>
     * @param aStatus The new status.
     */
    private void setStatus(PlaylistManagerStatus aStatus) {
        // Every status change goes through here so the field and the stored preference stay equal.
        status = aStatus;
        putStatus(PREF_KEY_STATUS, status);
    }
    
    /**
     * <p>Emit a PLAYLIST SAVED Intent so other components of the app know the playlist was saved.</p>
     * @param aPlaylistFileName The filename the playlist was saved in.
     */
    private void broadcastPlaylistSaved(String aPlaylistFileName) {
        Intent savedIntent = new Intent();
        
        savedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, aPlaylistFileName);
        broadcastManager.sendBroadcast(savedIntent);
    }
    
    /**
     * <p>Save the specified PlaylistManagerStatus as a value that the caller identifies with 
     * a simple key name String.</p>
     * @param aKeyName The name of the key token that's supposed to be used to retrieve the 
     * preference / status at a later stage.
     * @param aStatus The status that must be saved.
     */
    private void putStatus(String aKeyName, PlaylistManagerStatus aStatus) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor;
        if (prefs != null) {
            prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(aKeyName, aStatus.name());
                // commit() writes synchronously, so a getStatus() call made after this returns
                // sees the new value. It blocks the calling thread, which is the worker thread for
                // all calls here.
                prefsEditor.commit();
            }
        }
    }
    
    /**
     * <p>Broadcasts an error status.</p>
     * <b>Intent Action: com.ValraDex.Humood_Al_Khudher.Podcast28922.PlaylistManager.broadcast.ERROR</b>
     * @param aPlaylistFile The name of the file that we were working on. If null, no such 
     * extra is added to the error Intent.
     * @param aPlaylistID The ID of the playlist that we were working on. If null, no such 
     * extra is added to the error Intent.
     */
    private void broadcastError(String aPlaylistFile, String aPlaylistID) {
        Intent errorIntent = new Intent();

        errorIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current field value, so callers must call setStatus() before broadcastError().
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (aPlaylistFile != null) {
            errorIntent.putExtra(EXTRA_FILENAME, aPlaylistFile);
        }
        if (aPlaylistID != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, aPlaylistID);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any Intent is handled. Every broadcast method dereferences it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only a load or save still running on the store is
        // marked cancelled.
        if (status != PlaylistManagerStatus.SAVING && loader != null && 
                (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    
    /**
     * Cancellation requests are acted upon here, on the main thread, because the queued 
     * Intents are only handled one at a time by onHandleIntent().
     * @param aStartId A unique integer representing this specific request to start.
     */
    @Override
    public int onStartCommand(Intent aIntent, int flags, int aStartId) {
        String action;
        
        if (aIntent != null) {
            action = aIntent.getAction();
            // onStartCommand() runs on the main thread as soon as the Intent arrives, while the
            // worker may still be busy with an earlier Intent. Flagging here lets that running
            // work see the cancellation.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (expander != null)  {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL Intent is still queued and reaches onHandleIntent(), which ignores it.
        return super.onStartCommand(aIntent, flags, aStartId);
    }
    
    /**
     * Workhorse worker method. onCreate() is called before this, and onDestroy() soon after 
     * this.
     */
    @Override
    protected void onHandleIntent(Intent aIntent) {
        String action = null;
        String fileName = null;
        long maxAgeMilliSecs;
        Playlist playlist = null;
        Playlist expandedPlaylist = null;
        Resources resources;
        String[] urls;
        String[] titles;
        String[] descriptions;
        String[] trackTypeLabels;
        String playlistID;
        Intent loadedIntent;
        
        if (aIntent != null) {
            action = aIntent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored first so that isLoadingOrExpanding() reports true for the whole load.
                setStatus(PlaylistManagerStatus.LOADING);
                fileName = aIntent.getStringExtra(EXTRA_FILENAME);
                // Default when the extra is absent: 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
                maxAgeMilliSecs = aIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    playlist = loadPlaylist(fileName, maxAgeMilliSecs);
                    // Checked after loading, so a playlist that was read is still reported as
                    // cancelled and is not made current.
                    if (cancelled || (loader != null && loader.isCancelled()) || 
                            (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before sending so receivers calling getCurrentPlaylist()
                            // see the new playlist.
                            Podcast28922_PlaylistManager.currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries NOT_FOUND, STALE or ERROR_LOADING, also when the store failed
                        // without throwing.
                        loadedIntent.putExtra(EXTRA_STATUS, status.name());
                        loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // This only expands the playlist already held in currentPlaylist. Without an
                // earlier load or setCurrentPlaylist(), it ends in ERROR_EXPANDING.
                setStatus(PlaylistManagerStatus.EXPANDING);
                // Expand the playlist that's currently being managed.
                playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistID = playlist.id;
                    // All four resource ids must be supplied. 0 is never a valid resource id, and
                    // getStringArray() throws Resources.NotFoundException for it.
                    int urlResId = aIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = aIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = aIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeLabelsResId = aIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistFile = aIntent.getStringExtra(EXTRA_FILENAME);
                    // An empty name disables saving. A null name passes this test, and
                    // savePlaylist() then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(playlistFile) ? aIntent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                    if (cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        resources = getResources();
                        if (resources != null) {
                            // The builder takes only the id and name. The other playlist fields
                            // are copied across below.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {
                                urls = resources.getStringArray(urlResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypeLabels = resources.getStringArray(trackTypeLabelsResId);
                                expander.source = playlist.source;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;
                                expander.activityClassName = playlist.activityClassName;
                                expandedPlaylist = expander.addTracks(urls, 
                                        titles, descriptions, trackTypeLabels).build();
                            }
                        }
                    }
                    // onStartCommand() cancels the builder, and this check runs after build(), so
                    // a cancel during the build wins over its result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistManagerStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting so receivers see the expanded playlist.
                            Podcast28922_PlaylistManager.currentPlaylist = expandedPlaylist;
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                        // Runs after the EXPANDED broadcast. savePlaylist() then moves the status
                        // to SAVING and on to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, playlistFile);
                        }
                    } else {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist() sets SAVING again and then stores SAVED or ERROR_SAVING. A null
                // current playlist or an empty file name gives ERROR_SAVING.
                setStatus(PlaylistManagerStatus.SAVING);
                // Save the current playlist to local storage.
                savePlaylist(Podcast28922_PlaylistManager.currentPlaylist, 
                        aIntent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }
}
