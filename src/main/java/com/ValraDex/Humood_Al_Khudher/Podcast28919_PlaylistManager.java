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
 * Helper class to manage playlists (i.e. loading, saving, expanding).
 */
public class Podcast28919_PlaylistManager extends IntentService {
    /**
     * The action, extra and broadcast strings are built from three separate roots, so action,
     * extra and broadcast names never coincide.
     */
    private static final String ACTION_ROOT =
                  "com.ValraDex.Humood_Al_Khudher.Podcast28919.PlaylistManager.";
    private static final String INTENT_EXTRA_ROOT =
                  "com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.";
    private static final String BROADCAST_ROOT =
                  "com.ValraDex.Humood_Al_Khudher.Podcast28919.PlaylistManager.broadcast.";

    public static String getActionPrefix() { return ACTION_ROOT; }

    /** Action = load playlist. */
    public static final String ACTION_LOAD = ACTION_ROOT + "action.LOAD";
    /** Action = expand playlist. */
    public static final String ACTION_EXPAND = ACTION_ROOT + "action.EXPAND";
    /** Action = save playlist. */
    public static final String ACTION_SAVE = ACTION_ROOT + "action.SAVE";
    /** Action = cancel (stop) loading/expanding/saving. */
    public static final String ACTION_CANCEL = ACTION_ROOT + "action.CANCEL";

    /** Broadcast action = playlist loaded. */
    public static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_ROOT + "PLAYLIST_LOADED";
    /** Broadcast action = playlist not loaded. */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_ROOT + "PLAYLIST_NOT_LOADED";
    /** Broadcast action = playlist saved. */
    public static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_ROOT + "PLAYLIST_SAVED";
    /** Broadcast action = playlist expanded. */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_ROOT + "PLAYLIST_EXPANDED";
    /** Broadcast action = error loading/expanding/saving playlist. */
    public static final String BROADCAST_ERROR = BROADCAST_ROOT + "ERROR";

    /** Name of extra = filename to load/save. */
    public static final String EXTRA_FILENAME = INTENT_EXTRA_ROOT + "FILENAME";
    /** Name of extra = int resource ID of array of file URLs (for expansion). */
    public static final String EXTRA_FILES_RES_ID = INTENT_EXTRA_ROOT + "FILES_RES_ID";
    /** Name of extra = int resource ID of array of titles (for expansion). */
    public static final String EXTRA_TITLES_RES_ID = INTENT_EXTRA_ROOT +
                                                     "TITLES_RES_ID";
    /** Name of extra = int resource ID of array of descriptions (for expansion). */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = INTENT_EXTRA_ROOT +
                                                           "DESCRIPTIONS_RES_ID";
    /** Name of extra = int resource IDs of array of track types (for expansion). */
    public static final String EXTRA_TRACK_TYPES_RES_ID = INTENT_EXTRA_ROOT +
                                                          "TRACK_TYPES_RES_ID";
    /** Name of extra = whether to save newly expanded playlist to file. */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = INTENT_EXTRA_ROOT +
                                                            "SAVE_AFTER_EXPANDING";
    /** Name of extra = maximum age of saved playlist file, after which loading stops. */
    public static final String EXTRA_MAX_AGE_MILLISECS = INTENT_EXTRA_ROOT +
                                                         "MAX_AGE_MILLISECS";
    /** Name of extra = playlist ID to load/save. */
    public static final String EXTRA_PLAYLIST_ID = INTENT_EXTRA_ROOT + "PLAYLIST_ID";
    /** Name of extra = status as string of PlaylistManagerStatus. */
    public static final String EXTRA_STATUS = INTENT_EXTRA_ROOT + "STATUS";

    // Preference storage files and property names
    private static final String PLAYLISTMANAGER_STORAGE =
            "com.ValraDex.Humood_Al_Khudher.Podcast28919.PlaylistManager";
    /**
     * The value is stored as the enum's name() and read back with valueOf() in getStatus, so
     * renaming a status constant makes older stored values throw on read.
     */
    private static final String PREFSPROPERTY_STATUS = "STATUS";

    // Broadcast Intents
    private LocalBroadcastManager broadcastManager;

    // Manager status
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    // True if loading or expanding was cancelled
    private volatile boolean cancelled;

    // Current main playlist
    private static Playlist currentPlaylist;

    // Playlist loader/store
    private volatile Playlist.PlaylistStore loader;

    // Playlist builder
    private volatile Playlist.PlaylistBuilder builder;

    /**
     * Create playlist loading intent with given filename.
     * @param context Context of caller
     * @param filename Name of file to load
     * @return Playlist loading intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                                   Podcast28919_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the staleness check off in loadPlaylist, so this load accepts a
        // saved file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Create new PlaylistManager.
     */
    public Podcast28919_PlaylistManager() {
        // IntentService uses this name for its single worker thread.
        super("Podcast28919_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread while the worker may still be inside load, build or save. Loading
     * and expanding are stopped here; a save in progress is left to finish.
     */
    @Override
    public void onDestroy() {
        // Stop loading playlist, unless it is being saved
        if ((status != PlaylistManagerStatus.SAVING) && (loader != null) &&
                (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }

        // Cancel expanding
        if ((builder != null) && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread as soon as the intent arrives, before earlier queued intents reach
     * onHandleIntent. This lets CANCEL interrupt work that is already running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests to quickly stop service
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // Cancel loading by `onHandleIntent()`
            cancelled = true;

            // Stop loading or saving playlist
            if (loader != null) {
                loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }

            // Stop expanding playlist
            if (builder != null) {
                builder.cancel();
            }

            // Stop service
            stopSelf();
        }

        // CANCEL is also queued here, so onHandleIntent must accept it as a no-op.
        return(super.onStartCommand(intent, flags, startId));
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order. Status changes are
     * persisted so that the static is... helpers can read them from other components.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intent: sanity check
        if (intent == null) {
            // A null intent leaves the stored status unchanged.
            return;
        }

        // Load playlist from given storage file
        final String action = intent.getAction();
        Playlist playlist = null;
        if (ACTION_LOAD.equals(action)) {
            // STATE = LOADING
            setStatus(PlaylistManagerStatus.LOADING);

            // Get given filename and how old saved playlist file may be
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With the extra missing, the default is 86,400,000 ms, which is 24 hours.
            // createLoadIntent always sends 0 instead.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                             86400000L);

            // Invalid filename?
            if ((filename == null) || "".equals(filename)) {
                // STATE = ERROR_LOADING
                setStatus(PlaylistManagerStatus.ERROR_LOADING);

                // Notify UI that loading playlist failed
                broadcastError(filename, null);
                return;
            }

            // Load playlist
            playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Cancelled?
            if (cancelled || ((loader != null) && loader.isCancelled()) ||
                    ((builder != null) && builder.isCancelled())) {
                // STATE = CANCELLED_LOADING
                setStatus(PlaylistManagerStatus.CANCELLED_LOADING);

                // Notify UI that loading playlist was cancelled
                broadcastError(filename, null);
                // Loader and builder are checked as well because onDestroy and CANCEL set their
                // state directly, without going through the flag.
                return;
            }

            // currentPlaylist is replaced only on a successful load. A failed or stale load keeps
            // the previous main playlist.
            if (playlist != null) {
                // Notify UI that loaded playlist and make it main playlist
                if (playlist != null) {
                    final Intent intent1 = new Intent();
                    intent1.setAction(BROADCAST_PLAYLIST_LOADED);
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    intent1.putExtra(EXTRA_FILENAME, filename);
                    intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(intent1);
                }
            } else {
                // Notify UI that loading playlist failed
                final Intent intent1 = new Intent();
                intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                intent1.addCategory(Intent.CATEGORY_DEFAULT);
                // The status set by loadPlaylist (for example STALE, NOT_FOUND or ERROR_LOADING)
                // tells receivers why nothing was loaded.
                intent1.putExtra(EXTRA_STATUS, status.name());
                intent1.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent1);
            }
        // Expand main playlist
        } else if (ACTION_EXPAND.equals(action)) {
            // STATE = EXPANDING
            setStatus(PlaylistManagerStatus.EXPANDING);

            // Get main playlist
            playlist = currentPlaylist;

            // No main playlist?
            if (playlist == null) {
                // STATE = ERROR_EXPANDING
                setStatus(PlaylistManagerStatus.ERROR_EXPANDING);

                // Notify UI that expanding playlist failed
                broadcastError(null, null);
                return;
            }

            // Get main playlist's ID, in case we need it later
            final String playlistId = playlist.id;

            // Get IDs of resources holding track files, titles, descriptions and track types
            final int filesResId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            // All four resource IDs default to 0 when absent, and getStringArray(0) throws
            // Resources.NotFoundException. Senders must supply every one.
            final int titlesResId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            // Get filename after expanding playlist, and whether to save it to a file
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Only "" disables saving here. A null filename passes this test, and savePlaylist
            // then reports ERROR_SAVING after EXPANDED has already been broadcast.
            final boolean saveAfterExpanding =
                    !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // Expand main playlist
            Playlist expandedPlaylist = null;
            // This only catches a CANCEL that arrived before expanding began. A cancel during
            // building is caught after build().
            if (cancelled) {
                // STATE = CANCELLED_EXPANDING
                setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);

                // Notify UI that expanding playlist was cancelled
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                // Expand playlist
                final Resources resources = getResources();
                if (resources != null) {
                    // The builder is kept in a field so that onDestroy and CANCEL can reach it
                    // while addTracks/build run.
                    builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                    if (builder != null) {
                        // Get all URLs, titles and descriptions
                        final String[] filenames = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions =
                                resources.getStringArray(descriptionsResId);
                        final String[] trackTypes =
                                resources.getStringArray(trackTypesResId);
                        // The expanded playlist inherits source, modes and episode class from
                        // the playlist it replaces.
                        builder.source = playlist.source;
                        builder.shuffleMode = playlist.shuffleMode;
                        builder.repeatMode = playlist.repeatMode;
                        builder.activityClassName = playlist.activityClassName;
                        expandedPlaylist =
                                builder.addTracks(filenames, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Cancelled?
            if ((builder!= null) && builder.isCancelled()) {
                // STATE = CANCELLED_EXPANDING
                setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);

                // Notify UI that expanding playlist was cancelled
                broadcastError(null, playlistId);
                // Cancellation wins even when build() returned a playlist. currentPlaylist then
                // stays unexpanded.
                return;
            }

            // AudioService receives the pre-expansion playlist, notified before currentPlaylist is
            // swapped.
            if (expandedPlaylist != null) {
                // STATE = EXPANDED
                setStatus(PlaylistManagerStatus.EXPANDED);

                // Notify audio service of original playlist
                AudioService.onPlaylistExpanded(playlist);

                // Notify UI that expanded playlist and make it main playlist
                if (expandedPlaylist != null) {
                    final Intent intent1 = new Intent();
                    intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    intent1.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(intent1);
                }

                // Save playlist?
                if (saveAfterExpanding) {
                    // Saving runs synchronously on this worker thread, after the EXPANDED
                    // broadcast.
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                // STATE = ERROR_EXPANDING
                setStatus(PlaylistManagerStatus.ERROR_EXPANDING);

                // Notify UI that expanding playlist failed
                broadcastError(null, playlistId);
            }
        // Save main playlist to given storage file
        } else if (ACTION_SAVE.equals(action)) {
            // STATE = SAVING
            setStatus(PlaylistManagerStatus.SAVING);

            // Get given filename
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Save playlist
            savePlaylist(currentPlaylist, filename);
        // Cancel request for loading, expanding or saving to stop loading, expanding or saving
        } else if (ACTION_CANCEL.equals(action)) {
            // Empty action is a no-op. Actual cancel request was handled in
            // `onStartCommand()`
        }
    }

    /**
     * Save given playlist, under given filename in storage folder.
     * @param playlist Playlist to save
     * @param filename Name of file with playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist (nothing loaded yet) or a missing or empty filename ends in ERROR_SAVING
        // with no save attempt.
        if ((playlist == null) || (filename == null) ||
                "".equals(filename)) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set again because the expand path arrives with status EXPANDED. onDestroy spares the
        // loader only while the status is SAVING.
        setStatus(PlaylistManagerStatus.SAVING);

        // This replaces any loader from an earlier load, so CANCEL and onDestroy act on this save
        // from now on.
        loader = new Playlist.PlaylistStore(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);  // blocking save, wrapped in IntentService
            setStatus(PlaylistManagerStatus.SAVED);

            // Notify UI that saved playlist
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistManagerStatus.ERROR_SAVING);

            // Notify UI that saving playlist failed
            broadcastError(filename, null);
        }
    }

    /**
     * Reads the persisted status rather than the field, so it works without a service instance and
     * after the service is gone. It returns UNKNOWN if nothing was ever stored.
     */
    static PlaylistManagerStatus getStatus(ContextWrapper context) {
        final SharedPreferences preferences =
                context.getSharedPreferences(PLAYLISTMANAGER_STORAGE, Context.MODE_PRIVATE);
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        if ((preferences != null) && preferences.contains(PREFSPROPERTY_STATUS)) {
            // valueOf throws IllegalArgumentException on a value that is not a constant name.
            // putStatus only ever writes name().
            status = PlaylistManagerStatus.valueOf(preferences.getString(PREFSPROPERTY_STATUS,
                    PlaylistManagerStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The field serves onDestroy and broadcasts in this instance; the preference serves the static
     * readers.
     */
    private void setStatus(PlaylistManagerStatus newStatus) {
        status = newStatus;
        putStatus(PREFSPROPERTY_STATUS, newStatus);
    }

    private void putStatus(String name, PlaylistManagerStatus value) {
        final SharedPreferences preferences =
                getSharedPreferences(PLAYLISTMANAGER_STORAGE, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(name, value.name());
                // commit() writes synchronously, so a getStatus call made right after this one
                // sees the new value.
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Broadcast that loading, expanding or saving failed or was cancelled.
     * @param filename Playlist filename, or null
     * @param playlistId Playlist ID, or null
     */
    private void broadcastError(String filename, String playlistId) {
        // EXTRA_STATUS carries whatever status was set just before this call, such as
        // CANCELLED_LOADING or ERROR_EXPANDING.
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that main playlist was saved.
     * @param filename Name of saved playlist file
     */
    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Load playlist with items defined by given preference storage filename.
     * @param filename Filename of preference storage file with saved playlist
     * @param maxPlaylistAgeMillisecs How many milliseconds saved playlist may be old
     * @return Loaded playlist
     */
    private Playlist loadPlaylist(
            String filename, long maxPlaylistAgeMillisecs) {
        // The new loader is stored in the field before loading so that CANCEL and onDestroy can
        // stop it midway.
        loader = new Playlist.PlaylistStore();
        if (loader == null) {
            return(null);
        }

        Playlist playlist = null;
        try {
            // Keep time just before starting loading
            final long loadStartTime = System.currentTimeMillis();

            // Load saved playlist
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                // On cancel this returns null without setting a status. The caller then
                // checks for cancellation. A failure sets ERROR_LOADING.
                if (!loader.isCancelled()) {
                    // STATE = ERROR_LOADING
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                }
                return(playlist);
            }

            // Stop loading playlist if it is too old
            final long playlistAge = loadStartTime - loader.timestamp;
            // A negative age (saved time after now) also counts as stale. Example: max 86,400,000
            // with age 90,000,000 gives STALE and returns null.
            if ((maxPlaylistAgeMillisecs > 0) &&
                    ((playlistAge < 0) || (playlistAge > maxPlaylistAgeMillisecs))) {
                // STATE = STALE
                setStatus(PlaylistManagerStatus.STALE);
            } else {
                // Load playlist
                playlist = loader.getPlaylist(this);

                // STATE = FRESH
                setStatus(PlaylistManagerStatus.FRESH);

                // Notify audio service of loaded playlist
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            // STATE = NOT_FOUND
            setStatus(PlaylistManagerStatus.NOT_FOUND);
        } catch (IOException e) {
            // A missing file has already been caught above as NOT_FOUND. Only other I/O errors
            // become ERROR_LOADING.
            e.printStackTrace();
            // STATE = ERROR_LOADING
            setStatus(PlaylistManagerStatus.ERROR_LOADING);
        }

        return(playlist);
    }

    /**
     * Get current (loaded or expanded) main playlist.
     * @return Current main playlist
     */
    static Playlist getCurrentPlaylist() {
        // This is static, so it is shared by all service instances and by callers, and it outlives
        // a single service run.
        return currentPlaylist;
    }

    /**
     * Whether playlist manager is expanding a playlist.
     * @return Whether playlist manager is busy expanding a playlist
     */
    static boolean isExpanding(ContextWrapper context) {
        // The stored status stays as it is until the next setStatus. If the process dies
        // mid-expand, EXPANDING remains stored.
        return getStatus(context) == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * Whether playlist manager is busy loading or expanding a playlist.
     * @return Whether playlist manager is busy loading or expanding a playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistManagerStatus status = getStatus(context);
        return (status == PlaylistManagerStatus.LOADING) ||
               (status == PlaylistManagerStatus.EXPANDING);
    }

    /**
     * Whether playlist manager is busy saving or expanding a playlist.
     * @return Whether playlist manager is busy saving or expanding a playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistManagerStatus status = getStatus(context);
        return (status == PlaylistManagerStatus.SAVING) ||
               (status == PlaylistManagerStatus.EXPANDING);
    }

    /**
     * Set given playlist up as main playlist.
     * @param aCurrentPlaylist Main playlist
     */
    static void setCurrentPlaylist(Playlist aCurrentPlaylist) {
        currentPlaylist = aCurrentPlaylist;
    }
}
