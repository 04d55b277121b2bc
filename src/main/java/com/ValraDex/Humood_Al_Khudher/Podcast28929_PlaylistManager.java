/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * persisting each status change to a private preferences file and reporting outcomes through local
 * broadcasts. A load reads a stored playlist through a PlaylistStore, rejects it when too old and
 * hands it to AudioService. An expand builds a playlist from four string-array resources with a
 * PlaylistBuilder, copying settings from the static current playlist, and may then save it. A
 * CANCEL intent is acted on in onStartCommand on the main thread, flagging and cancelling the
 * store or builder in use, and the worker checks these once its step returns.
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

public class Podcast28929_PlaylistManager extends IntentService {

    /**
     * Set in onCreate, which runs before any onHandleIntent; every broadcast helper sends through
     * it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Store of the current load or save, replaced by each loadPlaylist and savePlaylist call;
     * volatile because onStartCommand and onDestroy mark it cancelled from the main thread while
     * the worker uses it.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and
     * broadcastPlaylistNotLoaded put its name into their intents.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent in onStartCommand; the LOAD path checks it after loading and the
     * EXPAND path checks it before building.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives any one service instance; written by setCurrentPlaylist and by the
     * loaded and expanded broadcasts, read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    public Podcast28929_PlaylistManager() {
        super("Podcast28929_PlaylistManager");
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, so the one-day default in
     * onHandleIntent applies only to LOAD intents that lack this extra.
     */
    static Intent createLoadIntent(Context context, String fileName) {

        Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.Podcast28929.PlaylistManager.action.LOAD", null,
        context, Podcast28929_PlaylistManager.class);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled or interrupted, stale, not found, or fails. A cancel
     * leaves the status as LOADING; an interrupt sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {

        long age;
        PlaylistManagerStatus newStatus = null;
        Playlist playlist = null;

        // A new store for every load replaces the field, so a CANCEL arriving now marks this load
        // rather than an earlier one.
        loader = new Playlist.PlaylistStore();

        if (loader != null) {

            try {
                long now = System.currentTimeMillis();
                // FileNotFoundException is caught before IOException because it is a subclass: a
                // missing file gives NOT_FOUND and any other I/O failure gives ERROR_LOADING, and
                // both return null.
                loader.load(this, fileName);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Cancelled or interrupted: nothing to read.
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    }
                } else {
                    // now was taken before load. Example: maxAgeMillis 86400000 and a timestamp
                    // 172800000 ms before now give an age of 172800000, which exceeds the limit
                    // and returns null as STALE. A timestamp after now gives a negative age, which
                    // is also STALE, and maxAgeMillis 0 skips the check.
                    age = now - loader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {

                        // Stale
                        setStatus(PlaylistManagerStatus.STALE);
                        return playlist;
                    }
                    // FRESH is persisted and AudioService is told before onHandleIntent broadcasts
                    // the result.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistManagerStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                newStatus = PlaylistManagerStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistManagerStatus.ERROR_LOADING;
            }
            // Reached only after one of the catches above; every other path returns inside the try
            // block.
            setStatus(newStatus);
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus committed, so components outside the service can query it,
     * and returns UNKNOWN when nothing is stored. The stored string is turned back with valueOf,
     * so it has to be a PlaylistManagerStatus constant name.
     */
    static PlaylistManagerStatus loadStatus(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                "com.ValraDex.Humood_Al_Khudher.Podcast28929.PlaylistManager", 0);
        if (preferences != null) {
            if (preferences.contains("STATUS"))
                status =
                    PlaylistManagerStatus.valueOf(preferences.getString("STATUS",
                            PlaylistManagerStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (loadStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING);
    }

    /**
     * Each of these helpers reads preferences afresh, so the answer reflects the last committed
     * status even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistManagerStatus status = loadStatus(contextWrapper);
        return ((status == PlaylistManagerStatus.LOADING) || (status == PlaylistManagerStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistManagerStatus status = loadStatus(contextWrapper);
        return ((status == PlaylistManagerStatus.SAVING) || (status == PlaylistManagerStatus.EXPANDING));
    }

    /**
     * This name ends with a dot, unlike the file name that loadStatus and persistStatus open.
     */
    public static String getPreferencesName() {
        return "com.ValraDex.Humood_Al_Khudher.Podcast28929.PlaylistManager.";
    }

    /**
     * Lets callers seed the playlist that a later EXPAND or SAVE intent works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish.
        if (status != PlaylistManagerStatus.SAVING) {
            // The store is cancelled by writing its state directly, the same way onStartCommand
            // does.
            if (loader != null) {
                if ((loader.isLoading()) || (loader.isSaving())) {
                    loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String intentAction;

        if (intent != null) {

            intentAction = intent.getAction();
            if ("com.ValraDex.Humood_Al_Khudher.Podcast28929.PlaylistManager.action.LOAD".equals(intentAction)) {

                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistManagerStatus.LOADING);
                String fileName = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME");
                // Defaults to one day
                long maxAgeMillis = intent.getLongExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // A null or empty file name skips the load and reports ERROR_LOADING.
                if ((fileName != null) && !"".equals(fileName)) {

                    // A null result, from a stale, missing or failed load, is broadcast as
                    // PLAYLIST_NOT_LOADED carrying whatever status loadPlaylist left, such as
                    // STALE or NOT_FOUND.
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                    // Cancellation wins over the result: even a playlist that loaded is dropped
                    // and reported as CANCELLED_LOADING with an error broadcast.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }

                    // Broadcast
                    if (playlist != null)
                        broadcastPlaylistLoaded(fileName, playlist);
                    else
                        broadcastPlaylistNotLoaded(fileName);

                } else {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ("com.ValraDex.Humood_Al_Khudher.Podcast28929.PlaylistManager.action.EXPAND".equals(intentAction)) {

                Playlist playlist = null;
                setStatus(PlaylistManagerStatus.EXPANDING);
                // This local shadows the static field; the static one is replaced only when
                // broadcastPlaylistExpanded runs.
                Playlist currentPlaylist = getCurrentPlaylist();
                String playlistId = null;
                Resources resources;
                int filesRes, titlesRes, descriptionsRes, trackTypesRes;
                String[] arrayFiles, arrayTitles, arrayDescriptions, arraytrackTypes;
                boolean savePlaylist;
                String fileName;

                if (currentPlaylist != null) {

                    playlistId = currentPlaylist.id;

                    // Missing resource extras default to 0, which is not a valid resource ID, so
                    // getStringArray throws Resources.NotFoundException for it.
                    filesRes = intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesRes = intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsRes = intent.getIntExtra(
                            "com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesRes = intent.getIntExtra(
                            "com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    fileName = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME");
                    // A null name passes this test. With SAVE_AFTER_EXPANDING true, savePlaylist
                    // then rejects the null and reports ERROR_SAVING after the EXPANDED broadcast.
                    savePlaylist = !"".equals(fileName) && intent.getBooleanExtra(
                            "com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL received before building stops here, before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        resources = getResources();
                        if (resources != null) {
                            expander =
                                    new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                arrayFiles = resources.getStringArray(filesRes);
                                arrayTitles = resources.getStringArray(titlesRes);
                                arrayDescriptions = resources.getStringArray(descriptionsRes);
                                arraytrackTypes = resources.getStringArray(trackTypesRes);

                                // The expanded playlist takes its source, modes and episode class
                                // from the current one.
                                expander.source = currentPlaylist.source;
                                expander.shuffleMode = currentPlaylist.shuffleMode;
                                expander.repeatMode = currentPlaylist.repeatMode;
                                expander.activityClassName = currentPlaylist.activityClassName;

                                playlist =
                                        expander.addTracks(arrayFiles, arrayTitles, arrayDescriptions, arraytrackTypes)
                                                .build();
                            }
                        }
                    }

                    // onStartCommand may cancel the builder during addTracks or build, and that
                    // outcome overrides any playlist it returned.
                    if (expander != null && expander.isCancelled()) {
                        // Cancelled while expanding.
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {

                        setStatus(PlaylistManagerStatus.EXPANDED);
                        // AudioService receives the playlist that was current before expanding;
                        // the broadcast that follows makes the expanded one current.
                        AudioService.onPlaylistExpanded(currentPlaylist);

                        // Broadcast
                        if (playlist != null) {
                            broadcastPlaylistExpanded(playlist);
                        }
                        // Saving follows the broadcast, so receivers see EXPANDED before SAVING
                        // and then SAVED or ERROR_SAVING.
                        if (savePlaylist)
                            savePlaylist(playlist, fileName);
                    } else {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a file name nor an ID.
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.ValraDex.Humood_Al_Khudher.Podcast28929.PlaylistManager.action.SAVE".equals(intentAction)) {

                setStatus(PlaylistManagerStatus.SAVING);
                String fileName = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME");

                // Saves the static current playlist; if none was set, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);

            } else if ("com.ValraDex.Humood_Al_Khudher.Podcast28929.PlaylistManager.action.CANCEL".equals(intentAction)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches the
     * store and builder while the worker is still busy. The CANCEL intent still goes to super and
     * later reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            if ("com.ValraDex.Humood_Al_Khudher.Podcast28929.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The file name and playlist ID are added only when non-null, so load and save errors carry
     * the name and expand errors carry the ID.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.ValraDex.Humood_Al_Khudher.Podcast28929.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.ValraDex.Humood_Al_Khudher.Podcast28929.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The playlist becomes current before sending, so receivers that call getCurrentPlaylist get
     * the one just loaded.
     */
    private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction("com.ValraDex.Humood_Al_Khudher.Podcast28929.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same order as the loaded broadcast: the expanded playlist becomes current before receivers
     * hear of it.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction("com.ValraDex.Humood_Al_Khudher.Podcast28929.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ValraDex.Humood_Al_Khudher.Podcast28929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Needs a non-null playlist and a non-empty name. Any failed check, or an IOException from
     * save, falls through to ERROR_SAVING and an error broadcast with the name, and only a
     * successful save returns early with SAVED.
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {

            setStatus(PlaylistManagerStatus.SAVING);
            // A new store wraps the playlist and replaces the field, so a CANCEL during the save
            // reaches this store.
            loader = new Playlist.PlaylistStore(playlist);

            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistManagerStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void setStatus(PlaylistManagerStatus status) {
        // The field is set before the write, so broadcasts sent right afterwards on this thread
        // carry the new status.
        this.status = status;
        persistStatus("STATUS", status);
    }

    private void persistStatus(String pref, PlaylistManagerStatus status) {

        // Mode 0 is MODE_PRIVATE, and this is the same file that loadStatus reads.
        SharedPreferences preferences = getSharedPreferences(
                "com.ValraDex.Humood_Al_Khudher.Podcast28929.PlaylistManager", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(pref, status.name());
                // commit writes synchronously, so loadStatus in another component sees the new
                // status as soon as setStatus returns.
                editor.commit();
            }
        }
    }
}
