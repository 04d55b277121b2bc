/*
 * Loads, expands and saves a playlist on an IntentService worker thread, keeps the current
 * playlist in a static field, and reports each outcome with local broadcasts. Each request writes
 * a status both to a volatile field and to private shared preferences, so the static getStatus
 * helpers can read it from any ContextWrapper without a reference to the service. LOAD reads a
 * PlaylistStore from a file and may reject it by age. EXPAND rebuilds the current playlist from
 * four string-array resources with a PlaylistBuilder and can then save it, and SAVE writes the
 * current playlist. CANCEL is acted on in onStartCommand, on the main thread, by setting flags
 * that the worker checks after a load or before and after an expand.
 */
package com.ValraDex.Humood_Al_Khudher;

import static com.ValraDex.Humood_Al_Khudher.PlaylistManagerStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast28925_PlaylistManager extends IntentService {
    private static final String PACKAGE_NAME = Podcast28925_PlaylistManager.class.getPackage().getName();

    /**
     * Request actions accepted by onHandleIntent; the package-name prefix keeps them distinct from
     * other apps' actions.
     */
    private static final String ACTION_LOAD = PACKAGE_NAME + ".Podcast28925.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE_NAME + ".Podcast28925.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE_NAME + ".Podcast28925.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE_NAME + ".Podcast28925.PlaylistManager.action.CANCEL";

    /**
     * Extra keys shared by request intents and the outgoing broadcasts, so receivers read results
     * with the same keys.
     */
    private static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Result actions sent only through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED = PACKAGE_NAME + ".Podcast28925.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".Podcast28925.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = PACKAGE_NAME + ".Podcast28925.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = PACKAGE_NAME + ".Podcast28925.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_MANAGER_ERROR = PACKAGE_NAME + ".Podcast28925.PlaylistManager.broadcast.ERROR";

    /**
     * Key for the status string inside the PREF_NAME preferences file; setStatus writes it and
     * getStatus reads it.
     */
    private static final String TAG_STATUS = "STATUS";
    private static final String PREF_NAME = PACKAGE_NAME + ".Podcast28925.PlaylistManager";

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy on the
     * main thread read them to cancel work in progress.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Only ever set to true, in onStartCommand, so every later LOAD or EXPAND handled by this same
     * service instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast
     * report it.
     */
    private volatile PlaylistManagerStatus status = UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static so the playlist outlives the service instance, which IntentService destroys once its
     * queue is empty; LOAD and EXPAND replace it only on success.
     */
    private static Playlist currentPlaylist = null;

    public Podcast28925_PlaylistManager() {
		super(Podcast28925_PlaylistManager.class.getSimpleName());
    }

    public static String getNamePrefix() {
    	// Preferences file name plus a trailing dot.
    	return PREF_NAME +  ".";
    }

    /**
     * Creates an intent that loads the playlist with no maximum age.
     *
     * @param argFilename the name of the file to load the playlist from
     *
     * @return An intent that can be fired to load the playlist.
     */
    static Intent createLoadIntent(Context argContext, String argFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, argContext, Podcast28925_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, argFilename);
        // A max age of 0 turns off the age check in loadPlaylist, whereas a LOAD intent without
        // this extra gets the one-day default in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null with status NOT_FOUND, ERROR_LOADING or STALE (or
     * unchanged on cancel); only a FRESH result is passed to AudioService.
     */
    private Playlist loadPlaylist(String argFilename, long argMaxAgeMillisecs) {
        Playlist result = null;
        
        // Stored in the field before load starts so onStartCommand or onDestroy can mark it
        // CANCELLED while load runs.
        playlistStore = new Playlist.PlaylistStore();
        
        if (playlistStore != null) {
            try {
                // Taken before load, so the time spent reading the file does not count toward the
                // playlist's age.
                long timeNow = System.currentTimeMillis();
                
            	playlistStore.load(this, argFilename);
                
                // On cancel or store error, null is returned. On cancel the status is left as it
                // was and the caller checks the cancel flags itself; on store error it becomes
                // ERROR_LOADING.
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    if (!playlistStore.isCancelled()) {
                        setStatus(ERROR_LOADING);
                    }
                    return result;
                }
                
                // Example: max age 86400000 and a timestamp 90000000 ms before timeNow give an age
                // of 90000000, which exceeds the limit, so the result is STALE; a timestamp in the
                // future gives a negative age and is STALE too.
                long playlistAge = timeNow - playlistStore.timestamp;
                
                if (argMaxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > argMaxAgeMillisecs)) {
                    setStatus(STALE);
                    return result;
                }
                
                result = playlistStore.getPlaylist(this);
                
                setStatus(FRESH);
                
                // AudioService hears of the playlist before onHandleIntent sets currentPlaylist
                // and sends PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(result);
            }
            catch (FileNotFoundException e) {
            	setStatus(NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        
        return result;
    }

    /**
     * Reads the persisted status, so it reflects the last status written by any instance, even one
     * that has since been destroyed.
     */
    static boolean isExpanding(ContextWrapper argContext) {
        return getStatus(argContext) == EXPANDING;
    }
    
    /**
     * Returns UNKNOWN if no status was ever stored. A stored string that names no PlaylistManagerStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistManagerStatus getStatus(ContextWrapper argContext) {
        PlaylistManagerStatus result = UNKNOWN;
        
        SharedPreferences sharedPref = argContext.getSharedPreferences(
                PREF_NAME, Context.MODE_PRIVATE);
        
        if (sharedPref != null) {
            if (sharedPref.contains(TAG_STATUS)) {
                result = PlaylistManagerStatus.valueOf(
                        sharedPref.getString(TAG_STATUS, UNKNOWN.name()));
            }   
        }
        
        return result;
    }

    /**
     * True while a load or expand is in progress according to the persisted status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper argContext) {
        PlaylistManagerStatus status = Podcast28925_PlaylistManager.getStatus(argContext);
        return status == LOADING || status == EXPANDING;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static void setPlaylist(Playlist argPlaylist) {
        currentPlaylist = argPlaylist;
    }

    /**
     * True while a save or expand is in progress according to the persisted status.
     */
    static boolean isSavingOrExpanding(ContextWrapper argContext) {
        PlaylistManagerStatus status = Podcast28925_PlaylistManager.getStatus(argContext);
        return status == SAVING || status == EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled; every broadcast method depends on it being set.
        localBroadcastManager =  LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store that is saving is not marked cancelled while the manager's status is SAVING, so
        // an active save can finish; in any other status a loading or saving store is marked
        // CANCELLED.
        if (status != SAVING) {
            if (playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
                playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
        }
        
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     *
     * @param argIntent The value passed to {@link android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent argIntent) {
        // Dispatches on the action; each branch first sets its in-progress status, which getStatus
        // callers can observe at once.
        if (argIntent != null) {
            final String action = argIntent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so even a request with a
                // missing name passes through LOADING before ERROR_LOADING.
                setStatus(LOADING);

                final String filename = argIntent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillisecs = argIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename != null && !"".equals(filename)) {

                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Any of the three cancel flags wins over the load result: status becomes
                    // CANCELLED_LOADING even if a playlist was returned, and currentPlaylist is
                    // left unchanged.
                    if (cancelled
                            || (playlistStore != null && playlistStore.isCancelled())
                            || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent localIntent = new Intent();
                                localIntent.setAction(ACTION_PLAYLIST_LOADED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                currentPlaylist = playlist;

                                localIntent.putExtra(EXTRA_FILENAME, filename);
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                localBroadcastManager.sendBroadcast(localIntent);
                            }
                        }
                        else {
                            // Carries the status loadPlaylist left (STALE, NOT_FOUND or
                            // ERROR_LOADING) so receivers can tell why nothing was loaded.
                            Intent localIntent = new Intent();
                            localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra(EXTRA_STATUS, status.name());
                            localIntent.putExtra(EXTRA_FILENAME, filename);

                            localBroadcastManager.sendBroadcast(localIntent);
                        }

                    }
                }
                else {
                    // Reached for a null or empty filename; the error broadcast then carries the
                    // filename only if it is non-null.
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // Expands whatever currentPlaylist holds, so a LOAD or setPlaylist must have run
                // first; otherwise ERROR_EXPANDING is broadcast with no id.
                setStatus(EXPANDING);

                final Playlist playlist = currentPlaylist;

                if (playlist != null) {

                    final String playlistId = playlist.id;

                    // A missing id defaults to 0, which is never a valid resource id, so
                    // getStringArray below would throw Resources.NotFoundException.
                    final int filesResId = argIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = argIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = argIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = argIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = argIntent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the extra set to true and a filename that is not empty; a null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && argIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    // A cancel that arrived before this request skips building entirely and
                    // returns without touching currentPlaylist.
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {

                        Resources resources = getResources();

                        if (resources != null) {

                            // Kept in the field so a CANCEL arriving during addTracks or build can
                            // reach it; the playlist's id, title and playback settings are copied
                            // so only the track list changes.
                            playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

                            if (playlistBuilder != null) {

                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                playlistBuilder.source = playlist.source;
                                playlistBuilder.shuffleMode = playlist.shuffleMode;
                                playlistBuilder.repeatMode = playlist.repeatMode;
                                playlistBuilder.activityClassName = playlist.activityClassName;

                                expandedPlaylist = playlistBuilder
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancelled builder wins even if build returned a playlist.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (expandedPlaylist != null) {
                        setStatus(EXPANDED);
                        // AudioService is passed the playlist as it was before expansion;
                        // currentPlaylist is replaced with the expanded one just after.
                        AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expandedPlaylist;

                            localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(localIntent);
                        }

                        // Runs after the EXPANDED broadcast, so receivers see PLAYLIST_EXPANDED
                        // first and then PLAYLIST_SAVED or an ERROR_SAVING error.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds when this request reaches the worker, which
                // may be the result of an earlier expand.
                setStatus(SAVING);

                final Playlist playlistToSave = currentPlaylist;
                final String saveFileName = argIntent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlistToSave, saveFileName);

            } else if (ACTION_CANCEL.equals(action)) {
                // see onStartCommand() for special handling of cancellations
            }

        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a CANCEL takes effect while the worker is
     * still busy with an earlier request; the intent is still queued by super and later reaches
     * onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }

            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }

            // Stopping the service triggers onDestroy, which cancels any store or builder still
            // marked as running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A null playlist or a null or empty name skips the store and goes straight to ERROR_SAVING;
     * an IOException from save ends the same way, and the error broadcast carries the filename
     * when it is non-null.
     */
    private void savePlaylist(Playlist argPlaylist, String argFileName) {
        boolean possibleError = argPlaylist == null || argFileName == null || "".equals(argFileName);

        if (!possibleError) {
            setStatus(SAVING);

            // Replaces the field so cancellation paths see the store doing the save rather than a
            // finished load store.
            playlistStore = new Playlist.PlaylistStore(argPlaylist);

            if (playlistStore != null) {
                try {
                    playlistStore.save(this, argFileName);
                    setStatus(SAVED);
                    broadcastPlaylistSaved(argFileName);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    possibleError = true;
                }
            }
        }

        if (possibleError) {
            setStatus(ERROR_SAVING);
            broadcastError(argFileName, null);
        }
    }

    private void setStatus(PlaylistManagerStatus argStatus) {
        // The field and the preference are updated together; commit writes synchronously, so
        // getStatus on another thread sees the new value once this returns.
        status = argStatus;

        putStatus(TAG_STATUS, status);
    }

    private void putStatus(String argTag, PlaylistManagerStatus argStatus) {
        SharedPreferences pref = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        if (pref != null) {
            SharedPreferences.Editor prefEdit = pref.edit();

            if (prefEdit != null) {
                prefEdit.putString(argTag, argStatus.name());
                prefEdit.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String argFileName) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, argFileName);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Reports the current status field, so callers set the status first; filename and playlist id
     * are added only when non-null.
     */
    private void broadcastError(String argFileName, String argPlaylistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_PLAYLIST_MANAGER_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        localIntent.putExtra(EXTRA_STATUS, status.name());

        if (argFileName != null) {
            localIntent.putExtra(EXTRA_FILENAME, argFileName);
        }

        if (argPlaylistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, argPlaylistId);
        }

        localBroadcastManager.sendBroadcast(localIntent);
    }


}
