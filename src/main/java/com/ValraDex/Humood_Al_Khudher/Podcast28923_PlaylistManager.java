/*
 * Loads, expands and saves a playlist in the background and reports each outcome as an in-process
 * broadcast. Callers send intents with the LOAD, EXPAND, SAVE or CANCEL action. onHandleIntent
 * handles them one at a time on the IntentService worker thread, while onStartCommand catches
 * CANCEL on the main thread so it can stop work that is already running. Playlists pass through
 * the static sharedPlaylist: LOAD and EXPAND store their result there, and EXPAND and SAVE read
 * from it, so callers set it before those requests and read it after a LOADED or EXPANDED
 * broadcast. Each status change goes to a field and to private SharedPreferences, so the static
 * status queries work from any component.
 */
package com.ValraDex.Humood_Al_Khudher;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Podcast28923_PlaylistManager extends IntentService
{
    /**
     * Builds a LOAD request with a max age of 0. In loadPlaylist, maxAgeMillisecs <= 0 accepts any
     * age, so a stored file is returned however old it is.
     */
    static Intent createLoadIntent(Context context, String playlistFile)
    {
        Intent intent = 
            new Intent(ACTION_LOAD, null, context, Podcast28923_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFile);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
                        0L);
        return intent;
    }
    /**
     * Reads the persisted status, so this works without a running service. A stored value that is
     * not a PlaylistManagerStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistManagerStatus getStatus(ContextWrapper cw)
    {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences prefs = 
            cw.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY))
        {
            String statusName = 
            prefs.getString(STATUS_KEY, PlaylistManagerStatus.UNKNOWN.name());
            status = PlaylistManagerStatus.valueOf(statusName);
        }
        return status;
    }
	/**
	 * ACTION_PREFIX is a compile-time constant, so the ACTION_* initializers below can call this
	 * whatever order the fields are declared in.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}   
    /**
     * The worker thread reads this at the start of EXPAND and SAVE, so it must be set before those
     * intents are sent.
     */
    static void setSharedPlaylist(Playlist playlist)
    {
        sharedPlaylist = playlist;
    }
    static Playlist getSharedPlaylist()
    {
        return sharedPlaylist;
    }
    /**
     * Both this and isLoading count EXPANDING, so during an expand both return true at once.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        PlaylistManagerStatus status = getStatus(cw);
        return status == PlaylistManagerStatus.SAVING || 
               status == PlaylistManagerStatus.EXPANDING;
    }
    static boolean isLoading(ContextWrapper cw)
    {
        PlaylistManagerStatus status = getStatus(cw);
        return status == PlaylistManagerStatus.LOADING || 
               status == PlaylistManagerStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper cw)
    {
        PlaylistManagerStatus status = getStatus(cw);
        return status == PlaylistManagerStatus.EXPANDING;
    }
    public Podcast28923_PlaylistManager()
    {
        super("Podcast28923_PlaylistManager");
    }
    @Override public void onCreate()
    {
        super.onCreate();
        // Fetched here rather than in the field initializer because the service's Context is
        // attached only once it is created. Every broadcast helper uses this manager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    @Override public void onDestroy()
	{
        // A save is left alone only while status is still SAVING. Otherwise a store that is
        // loading or saving is marked CANCELLED so it stops.
        if (status != PlaylistManagerStatus.SAVING &&
            loader != null && 
            (loader.isLoading() || loader.isSaving()))
        {
            loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        // A pending expander is cancelled as well as a running one, so a build that has not
        // started yet will not go on.
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
		super.onDestroy();
	}
	@Override protected void onHandleIntent(Intent intent) 
    { 
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) 
            {
                // LOADING is persisted before the file is touched, so isLoading() reports true for
                // the whole load.
                setStatus(PlaylistManagerStatus.LOADING);
                final String filename = 
                    intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = 
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                                        MAX_AGE_MILLISECS_DEFAULT);
                Playlist newPlaylist = null;
                // A null or empty filename fails at once with ERROR_LOADING. A null name also
                // means the error broadcast has no filename extra.
                if (filename != null && !"".equals(filename))
                {
                    newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // This check runs after loadPlaylist returns because a cancelled store makes
                    // it return null without setting a status. Without the check, the caller would
                    // get a NOT_LOADED broadcast that still says LOADING.
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) || 
                        (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistManagerStatus.
                                  CANCELLED_LOADING);
                        // The filename is sent so receivers can match the error to their own load
                        // request.
                        broadcastError(filename, null);
                        return; // get out ASAP
                    }
                }
                else
                {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return; // get out ASAP
                }
                if (newPlaylist != null)
                {
                    broadcastLoaded(filename, newPlaylist);
                }
                else
                {
                    // The status is whatever loadPlaylist left: STALE, NOT_FOUND, or
                    // ERROR_LOADING, also when the store failed.
                    broadcastNotLoaded(filename);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                Playlist newPlaylist = null;
                boolean saveExpandedPlaylist = false;
                String saveFilename = null;
                // EXPANDING is set before the shared playlist is checked, so the nothing-to-expand
                // exit also moves from EXPANDING to ERROR_EXPANDING.
                setStatus(PlaylistManagerStatus.EXPANDING);
                // Read once into a local, so a later setSharedPlaylist call cannot change the
                // source while it is being expanded.
                Playlist shortPlaylist = sharedPlaylist;
                if (shortPlaylist != null)
                {
                    // Each resource ID defaults to 0 when its extra is missing. 0 is never a valid
                    // resource ID, so getStringArray below would then throw
                    // Resources.NotFoundException.
                    int filesArrayId = 
                        intent.getIntExtra(EXTRA_FILES_RES_ID,
                                           EXTRA_DEFAULT_FILES_RES_ID);
                    int titlesArrayId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 
                                           EXTRA_DEFAULT_TITLES_RES_ID);
                    int descriptionsArrayId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 
                                           EXTRA_DEFAULT_DESCRIPTIONS_RES_ID);
                    int trackTypesArrayId = 
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 
                                           EXTRA_DEFAULT_TRACK_TYPES_RES_ID);
                    saveFilename =
                        intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test, since "".equals(null) is false, so a
                    // save can still be requested. savePlaylist then rejects the null name with
                    // ERROR_SAVING.
                    if (!"".equals(saveFilename))
                    {
                        saveExpandedPlaylist = 
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
                                                   EXTRA_DEFAULT_SAVE_AFTER_EXPANDING);
                    }
                    Resources res = null;
                    // Checks the flag set by onStartCommand before any resource work, so a CANCEL
                    // that arrived while this intent was queued skips the expand.
                    if (cancelled)
                    {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, shortPlaylist.id);
                        return; // get out ASAP
                    }
                    else if (shortPlaylist != null &&
                        (res = getResources()) != null)
                    {
                        // Kept in the expander field so onStartCommand and onDestroy can cancel
                        // the build from the main thread.
                        expander = 
                            new Playlist.PlaylistBuilder(shortPlaylist.id, shortPlaylist.title);
                        if (expander != null)
                        {
                            String[] files = res.getStringArray(filesArrayId);
                            String[] titles = res.getStringArray(titlesArrayId);
                            String[] descriptions = 
                                res.getStringArray(descriptionsArrayId);
                            String[] trackTypes = 
                                res.getStringArray(trackTypesArrayId);
                            // Source, modes and episode class come from the short playlist; the tracks
                            // come from the resource arrays.
                            expander.source = shortPlaylist.source;
                            expander.shuffleMode = shortPlaylist.shuffleMode;
                            expander.repeatMode = shortPlaylist.repeatMode;
                            expander.activityClassName = shortPlaylist.activityClassName;
                            newPlaylist = 
                                expander.
                                    addTracks(files, titles, descriptions, trackTypes).
                                        build();
                        }
                    }
                }
                else
                {
                    // There is no shared playlist to expand, so the error carries neither a
                    // filename nor an id.
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return; // nothing to expand
                }
                // cancel() from onStartCommand or onDestroy can stop the build partway. This test
                // reports CANCELLED_EXPANDING instead of treating newPlaylist as a success.
                if (expander != null && (expander.isCancelled()))
                {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, shortPlaylist.id);
                    return; // this is a valid exit path when cancelled
                }
                if (newPlaylist != null)
                {
                    // EXPANDED is set before the broadcast. AudioService is told about the short
                    // playlist, not the expanded one. broadcastExpanded then puts the expanded
                    // playlist in sharedPlaylist, and a requested save moves status on to SAVING,
                    // then SAVED or ERROR_SAVING.
                    setStatus(PlaylistManagerStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(shortPlaylist);
                    broadcastExpanded(newPlaylist);
                    if (saveExpandedPlaylist)
                    {
                        savePlaylist(newPlaylist, saveFilename);
                    }
                }
                else
                {
                    setStatus(PlaylistManagerStatus.
                              ERROR_EXPANDING);
                    broadcastError(null, shortPlaylist.id);
                }
            }
            else if (ACTION_SAVE.equals(action)) 
            {
                // Saves whatever sharedPlaylist holds at this moment. A null playlist or filename
                // gives ERROR_SAVING.
                setStatus(PlaylistManagerStatus.SAVING);
                String filename = 
                    intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(sharedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand()
            }
        }
    }
    /**
     * Runs on the main thread before the intent is queued, so CANCEL reaches work already running
     * instead of waiting behind it in the IntentService queue.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) 
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // set the cancelled flag to true, which will immediately 
                // kill the load job  
                cancelled = true;
                // also stop the current queing operation immediately 
                // if this is in progress
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // stopSelf() is called without a start ID, so the stop request does not depend on
                // which start request is the latest. onDestroy then cancels any store or expander
                // still running.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed to super, which queues it. onHandleIntent later does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
    private void savePlaylist(Playlist playlist, String filename)
    {
        // Null or empty inputs fail with ERROR_SAVING and an error broadcast. A null filename
        // leaves the filename extra out of that broadcast.
        if (playlist == null || 
            filename == null || 
            "".equals(filename))
        {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return; // invalid filename/playlist: get out ASAP
        }
        else// valid playlist and filename: save status and try to save playlist 
        {
            // SAVING is set again here because this method is also reached from EXPAND, where
            // status is already EXPANDED.
            setStatus(PlaylistManagerStatus.SAVING);
            // Stored in the loader field so onStartCommand and onDestroy can mark the store
            // CANCELLED while it writes.
            loader = new Playlist.PlaylistStore(playlist);
            if (loader == null)
            {
                // failed to create file loader: get out ASAP
                return;
            }
            try
            {
                loader.save(this, filename);
                // Success returns here, so only the IOException path falls through to the error
                // status below.
                setStatus(PlaylistManagerStatus.SAVED);
                broadcastSaved(filename);
                return;
            }
            catch(IOException ioex)
            {
                ioex.printStackTrace();
            }
        }
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    } // savePlaylist()
    /**
     * Returns a playlist only when the store loads without failing or being cancelled and the file
     * is fresh enough. Otherwise it returns null and leaves a status for the caller: STALE,
     * NOT_FOUND, ERROR_LOADING, or LOADING unchanged when the store was cancelled.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMillisecs)
    {
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null)
        {
            try
            {
                // now is taken before loading starts, so the time spent reading the file does not
                // count toward its age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    final long fileAge = now - loader.timestamp;
                    // && binds tighter than ||, so a non-positive max age accepts any file;
                    // otherwise the age must lie in 0..maxAge. With the one-day default of
                    // 86,400,000 ms, a file stamped 2 hours earlier (age 7,200,000) is FRESH. One
                    // stamped 25 hours earlier (90,000,000) or in the future (negative age) is
                    // STALE.
                    if (maxAgeMillisecs <= 0 || fileAge >= 0 && 
                        fileAge <= maxAgeMillisecs)
                    {
                        newPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistManagerStatus.FRESH);
                        // AudioService hears of the new playlist before the caller sends the
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                    else
                    {
                        setStatus(PlaylistManagerStatus.STALE);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException fex)
            {
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            }
            catch(IOException ioex)
            {
                ioex.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }
    private void saveStatus(String key, PlaylistManagerStatus status)
    {
        SharedPreferences prefs = 
            getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor =
                prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit() writes synchronously, so a getStatus call from another component right
                // after setStatus sees the new value.
                editor.commit();
            }
        }
    }
    /**
     * The broadcast helpers read the status field, so setStatus must run before the matching
     * broadcast.
     */
    private void setStatus(PlaylistManagerStatus newStatus)
    {
        this.status = newStatus;
        saveStatus(STATUS_KEY, newStatus);
    }
    private void broadcastError(String filename, String id)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell a cancel from a failure. It is whatever setStatus
        // stored last.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        // Local broadcasts reach only receivers registered in this process.
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastNotLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        // The filename extra is put even when it is null, unlike in broadcastError.
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastLoaded(String filename, Playlist newPlaylist)
    {
        if (newPlaylist != null)
        {
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // sharedPlaylist is updated before sending, so a receiver that calls getSharedPlaylist
            // on this broadcast gets the new playlist. Only its id goes in the intent.
            sharedPlaylist = newPlaylist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
    private void broadcastExpanded(Playlist newPlaylist)
    {
        if (newPlaylist != null)
        {
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Same hand-off as broadcastLoaded: the expanded playlist replaces the short one in
            // sharedPlaylist, and only its id goes in the intent.
            sharedPlaylist = newPlaylist;
            intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * The action prefix ends with a dot, so suffixes such as action.LOAD join it directly. The
     * extra names below supply their own leading dot.
     */
    static final private String ACTION_PREFIX =
    "com.ValraDex.Humood_Al_Khudher.Podcast28923.PlaylistManager.";
    static final private String EXTRA_PREFIX =
    "com.ValraDex.Humood_Al_Khudher.PlaylistManager";

    final public static String ACTION_LOAD =
    getActionPrefix() + "action.LOAD";
    final public static String ACTION_SAVE =
    getActionPrefix() + "action.SAVE";
    final public static String ACTION_EXPAND =
    getActionPrefix() + "action.EXPAND";
    final public static String ACTION_CANCEL =
    getActionPrefix() + "action.CANCEL";

    final public static String ACTION_BROADCAST_PLAYLIST_LOADED = 
    getActionPrefix() + "broadcast." + "PLAYLIST_LOADED";
    final public static String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = 
    getActionPrefix() + "broadcast." + "PLAYLIST_NOT_LOADED";
    final public static String ACTION_BROADCAST_PLAYLIST_SAVED = 
    getActionPrefix() + "broadcast." + "PLAYLIST_SAVED";
    final public static String ACTION_BROADCAST_PLAYLIST_EXPANDED = 
    getActionPrefix() + "broadcast." + "PLAYLIST_EXPANDED";
    final public static String ACTION_BROADCAST_ERROR = 
    getActionPrefix() + "broadcast." + "ERROR";

	final public static String EXTRA_FILENAME =
    EXTRA_PREFIX + ".extra.FILENAME";
	final public static String EXTRA_PLAYLIST_ID =
    EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	final public static String EXTRA_MAX_AGE_MILLISECS =
    EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	/**
	 * One day, which is 86,400,000 ms. Used only when a LOAD intent has no max-age extra;
	 * createLoadIntent always puts 0.
	 */
	public final static long MAX_AGE_MILLISECS_DEFAULT = 
    TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);
	final public static String EXTRA_TITLES_RES_ID =
    EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	final public static String EXTRA_FILES_RES_ID =
    EXTRA_PREFIX + ".extra.FILES_RES_ID";
	final public static String EXTRA_DESCRIPTIONS_RES_ID =
    EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	final public static String EXTRA_TRACK_TYPES_RES_ID =
    EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	final public static String EXTRA_SAVE_AFTER_EXPANDING =
    EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	final public static boolean EXTRA_DEFAULT_SAVE_AFTER_EXPANDING = false;
	final public static int EXTRA_DEFAULT_TITLES_RES_ID = 0;
	final public static int EXTRA_DEFAULT_FILES_RES_ID = 0;
	final public static int EXTRA_DEFAULT_DESCRIPTIONS_RES_ID = 0;
	final public static int EXTRA_DEFAULT_TRACK_TYPES_RES_ID = 0;
	final public static String EXTRA_STATUS =
    EXTRA_PREFIX + ".extra.STATUS";
	/**
	 * setStatus stores the status name under this key and getStatus reads it back.
	 */
	static final private String STATUS_KEY = "STATUS";
	static final private String PREFS_FILE = "com.ValraDex.Humood_Al_Khudher.Podcast28923.PlaylistManager";
    
    /**
     * Static, so it outlives each service instance and is reachable through the static accessors.
     * It is the only route for playlists between callers and the worker.
     */
    static private Playlist sharedPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistStore loader = null;
    private volatile Playlist.PlaylistBuilder expander = null;
    /**
     * Set by CANCEL on the main thread and checked by the worker between steps.
     */
    private volatile boolean cancelled = false;
    private android.support.v4.content.LocalBroadcastManager broadcastManager = null;
    /**
     * In-memory copy of the latest status, used by the broadcasts. The static queries read the
     * persisted copy instead.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
}
