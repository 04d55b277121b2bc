/*
 * Loads, expands and saves playlists on the IntentService worker thread, taking one queued intent
 * at a time. Requests come in as intents whose actions are built from one shared prefix. Results
 * go out as local broadcasts, and the latest status is stored in SharedPreferences so other
 * components can query it through the static helpers. The current playlist is a static field
 * shared across requests: a load or an expand replaces it, while an expand or a save reads it.
 * Cancel is handled in onStartCommand on the main thread, which marks the volatile store and
 * builder that the worker checks after loading or building.
 */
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

public class Podcast28918_PlaylistManager extends
        IntentService {

    // Intent actions.
    public static String getActionPrefix() {
        // Every action name and broadcast name starts with this prefix, so senders and receivers
        // must use the constants below rather than literal strings.
        return "com.ValraDex.Humood_Al_Khudher.Podcast28918." +
                "PlaylistManager.";
    }

    /**
     * These are null until the static block below assigns them during class initialization.
     */
    private static String ACTION_LOAD_PLAYLIST = null;
    private static String ACTION_EXPAND_PLAYLIST = null;
    private static String ACTION_SAVE_PLAYLIST = null;
    private static String ACTION_CANCEL = null;

    // Intent broadcasts.
    private static String BROADCAST_PLAYLIST_LOADED = null;
    private static String BROADCAST_PLAYLIST_NOT_LOADED = null;
    private static String BROADCAST_PLAYLIST_EXPANDED = null;
    private static String BROADCAST_PLAYLIST_SAVED = null;
    private static String BROADCAST_ERROR = null;

    static {
        // For example, ACTION_LOAD_PLAYLIST becomes the prefix followed by "action.LOAD", and
        // BROADCAST_ERROR becomes the prefix followed by "broadcast.ERROR".
        String actionPrefix = getActionPrefix();
        ACTION_LOAD_PLAYLIST = actionPrefix + "action.LOAD";
        ACTION_EXPAND_PLAYLIST = actionPrefix + "action.EXPAND";
        ACTION_SAVE_PLAYLIST = actionPrefix + "action.SAVE";
        ACTION_CANCEL = actionPrefix + "action.CANCEL";

        String broadcastPrefix = actionPrefix + "broadcast.";
        BROADCAST_PLAYLIST_LOADED = broadcastPrefix
                + "PLAYLIST_LOADED";
        BROADCAST_PLAYLIST_NOT_LOADED = broadcastPrefix +
                "PLAYLIST_NOT_LOADED";
        BROADCAST_PLAYLIST_EXPANDED = broadcastPrefix +
                "PLAYLIST_EXPANDED";
        BROADCAST_PLAYLIST_SAVED = broadcastPrefix +
                "PLAYLIST_SAVED";
        BROADCAST_ERROR = broadcastPrefix + "ERROR";
    }

    // Intent extras.
    private static final String EXTRA_PREFIX = "com.ValraDex.Humood_Al_Khudher." +
            "PlaylistManager.extra.";

    private static String EXTRA_FILENAME = EXTRA_PREFIX +
            "FILENAME";
    private static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX +
            "PLAYLIST_ID";
    /**
     * Holds an age limit in milliseconds. Any value of 0 or less turns off the staleness check in
     * loadPlaylist.
     */
    private static String EXTRA_MAX_AGE = EXTRA_PREFIX +
            "MAX_AGE_MILLISECS";
    private static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
            "SAVE_AFTER_EXPANDING";
    private static String EXTRA_FILES_RES_ID = EXTRA_PREFIX +
            "FILES_RES_ID";
    private static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX +
            "TITLES_RES_ID";
    private static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + "DESCRIPTIONS_RES_ID";
    private static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +
            "TRACK_TYPES_RES_ID";
    private static String EXTRA_STATUS = EXTRA_PREFIX +
            "STATUS";

    // Shared preferences.
    private static String PREFS_NAME = "com.ValraDex.Humood_Al_Khudher.Podcast28918.PlaylistManager";
    private static String PREFS_STATUS = "STATUS";

    /**
     * Static, so its value outlives a single intent and can be read through getCurrentPlaylist by
     * other components.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the worker thread and read by onDestroy on the main thread.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    /**
     * Made volatile so that onStartCommand and onDestroy on the main thread see the store and
     * builder the worker is using now, and can cancel them.
     */
    private volatile Playlist.PlaylistStore playlistFile;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Podcast28918_PlaylistManager() {
        super("Podcast28918_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check, so a file loaded this way is accepted whatever
     * its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                Podcast28918_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. A cancelled
     * read throws nothing and leaves the status unchanged; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeInMilliseconds) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistStore();
        if (playlistFile != null) {
            try {
                // The current time is taken before the read, so the file's age is measured against
                // the moment loading started.
                long creationDate = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // For example, with a timestamp 1000 ms before the start and a limit of 500,
                    // the age is 1000, which exceeds 500, so the result is STALE. A timestamp in
                    // the future gives a negative age, which is also STALE.
                    long age = creationDate - playlistFile.timestamp;
                    if (maxAgeInMilliseconds > 0L
                            && (age < 0L || age > maxAgeInMilliseconds)) {
                        setStatus(PlaylistManagerStatus.STALE);
                    } else {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistManagerStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // makes it current and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!playlistFile.isCancelled()) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // or it would be reported as ERROR_LOADING.
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Because it reads the stored value, it
     * works from any component, even when the service is not running.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
        if (settings != null && settings.contains(PREFS_STATUS)) {
            status = PlaylistManagerStatus.valueOf(settings.getString(PREFS_STATUS,
                    PlaylistManagerStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * When the playlist is null or the filename is null or empty, no write is attempted. Otherwise
     * the status goes from SAVING to either SAVED, with a saved broadcast, or ERROR_SAVING, with
     * an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistManagerStatus.SAVING);
            // This replaces playlistFile, so a later cancel or onDestroy acts on this store.
            playlistFile = new Playlist.PlaylistStore(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistManagerStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistManagerStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Keeps the field and the stored preference in step. broadcastError reads the field, so
     * callers set the status before they broadcast.
     */
    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        writeStatus(PREFS_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String preference, PlaylistManagerStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(preference, status.name());
                // commit writes synchronously, so the new status is stored before the caller sends
                // its broadcast.
                editor.commit();
            }
        }
    }

    /**
     * The broadcast always carries the current status. The filename and playlist id are added only
     * when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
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

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Podcast28918_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * These helpers read the stored status. Nothing in this class ever resets it, so after the
     * service ends they still report the last status written.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = readStatus(contextWrapper);
        return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = readStatus(contextWrapper);
        return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts from onHandleIntent depend on this being set first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store that is loading is marked cancelled. While the status is SAVING it is left
        // alone, so a save that is under way can finish.
        if (status != PlaylistManagerStatus.SAVING && playlistFile != null
                && (playlistFile.isLoading() || playlistFile.isSaving())) {
            playlistFile.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is stored before the filename is checked, so any query made during the
                // load sees it.
                setStatus(PlaylistManagerStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the limit defaults to 86400000 ms, which is 24 hours.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE,
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename,
                            maxAge);
                    // Cancellation is checked after the load. It can come from the flag, from the
                    // store, or from a builder left by an earlier expansion.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is made current before the broadcast, so receivers that
                            // call getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);
                // The expansion works on whatever playlist was loaded or expanded last. With none
                // available, the result is ERROR_EXPANDING.
                Playlist simplePlaylist = currentPlaylist;
                if (simplePlaylist == null) {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String simplePlaylistId = simplePlaylist.id;
                    // A missing resource id defaults to 0.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding;
                    // An empty filename turns off saving. A null filename still reads the flag,
                    // and if the flag is true, savePlaylist then reports ERROR_SAVING.
                    if ("".equals(filename)) {
                        saveAfterExpanding = false;
                    } else {
                        saveAfterExpanding = intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING,
                                false);
                    }
                    Playlist expandedPlaylist = null;
                    // This check before building lets a cancel that arrived during earlier work
                    // skip the expansion.
                    if (cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, simplePlaylistId);
                        return;
                    } else if (simplePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder starts from the simple playlist's id and title, copies
                            // its source, shuffle mode, repeat mode and activity class, then adds
                            // the four parallel resource arrays.
                            expander = new Playlist.PlaylistBuilder(simplePlaylist.id, simplePlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions
                                        = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes
                                        = resources.getStringArray(trackTypesResourceId);
                                expander.source = simplePlaylist.source;
                                expander.shuffleMode = simplePlaylist.shuffleMode;
                                expander.repeatMode = simplePlaylist.repeatMode;
                                expander.activityClassName = simplePlaylist.activityClassName;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel that arrives while the builder runs is caught here, after build
                    // returns.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, simplePlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistManagerStatus.EXPANDED);
                        // AudioService receives the simple playlist, before currentPlaylist is
                        // replaced by the expanded one.
                        AudioService.onPlaylistExpanded(simplePlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            // A save after expanding takes the status from EXPANDED to SAVING,
                            // then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, simplePlaylistId);
                    }
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistManagerStatus.SAVING);
                // Saves whatever playlist is current at the moment this intent is handled.
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is never reset, so any later load handled by this instance reports
                // CANCELLED_LOADING.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on to the queue, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
