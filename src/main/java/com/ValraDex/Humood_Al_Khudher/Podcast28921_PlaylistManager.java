/*
 * Runs playlist work on the IntentService worker thread, which handles one queued intent at a
 * time: LOAD reads a file through PlaylistStore and may reject it as too old, EXPAND builds a new
 * Playlist from the static currentPlaylist plus four string-array resources through
 * PlaylistBuilder and may then save it, and SAVE writes currentPlaylist to a file. Each step sets
 * a status that is kept in a volatile field and also persisted to shared preferences, so other
 * components can poll it through readStatus and the is... helpers without binding. Results leave
 * as local broadcasts carrying the filename, the playlist id or the status name. ACTION_CANCEL is
 * handled in onStartCommand instead, where it flags the service, cancels the live store and
 * builder, and stops the service.
 */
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
import com.ValraDex.Humood_Al_Khudher.Playlist.PlaylistStore.StoreState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Podcast28921_PlaylistManager is an IntentService that loads, saves and expands playlists.
 *
 * loadPlaylist() loads a Playlist from a file.
 *
 * savePlaylist() saves a Playlist to a file.
 *
 * ACTION_EXPAND adds items to a playlist.
 * The items are based on the Arrays of Strings that are in resources.
 */

public class Podcast28921_PlaylistManager extends IntentService {
	// IntentService can perform, e.g. ACTION_LOAD
	private static final String PREFS_NAME 							= "com.ValraDex.Humood_Al_Khudher.Podcast28921.PlaylistManager";
	/**
	 * Every ACTION_ and BROADCAST_ name is built on this prefix, and getActionPrefix exposes it to
	 * other classes.
	 */
	private static final String ACTION_PREFIX 						= "com.ValraDex.Humood_Al_Khudher.Podcast28921.PlaylistManager" + ".";
	private static final String ACTION_LOAD 						= ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL 						= ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND 						= ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE 							= ACTION_PREFIX + "action.SAVE";

	// IntentService can append data to the Intents
	public static final String EXTRA_FILENAME 						= "com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME";
	/**
	 * Holds PlaylistManagerStatus.name() of the status at the moment an error or not-loaded
	 * broadcast is sent.
	 */
	public static final String EXTRA_STATUS 						= "com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID 					= "com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID 					= "com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID 			= "com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID 			= "com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Read only when EXTRA_FILENAME is not the empty string; a missing filename still lets the
	 * flag through, and savePlaylist then ends in ERROR_SAVING.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING 			= "com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private final static String EXTRA_PLAYLIST_ID 					= "com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Maximum accepted age of a loaded file in milliseconds; a value of 0 or less turns the age
	 * check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS 			= "com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// IntentService can broadcast Intents
	private static final String BROADCAST_PREFIX 					= ACTION_PREFIX + "broadcast" + ".";
	public static final String BROADCAST_PLAYLIST_LOADED			= BROADCAST_PREFIX	+ "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED 		= BROADCAST_PREFIX	+ "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED 			= BROADCAST_PREFIX	+ "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED 			= BROADCAST_PREFIX	+ "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR 							= BROADCAST_PREFIX 	+ "ERROR";

	/**
	 * Set in onCreate; every broadcast helper uses it, so none of them may run before onCreate.
	 */
	private LocalBroadcastManager broadcastManager;

	// Using volatile ensures that changes made to things (e.g. status) made by any thread are guaranteed to be immediately
	// visible to other threads.
	// currentPlaylist is static and is read through Podcast28921_PlaylistManager.getCurrentPlaylist()
	private volatile PlaylistManagerStatus status 					= PlaylistManagerStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance; EXPAND and SAVE take it as their input, and a
	 * successful LOAD or EXPAND replaces it.
	 */
	private static Playlist currentPlaylist 						= null;
	/**
	 * The most recent PlaylistStore, replaced by each load and save; it is kept in a field so
	 * onStartCommand and onDestroy can mark it CANCELLED from the main thread while the worker
	 * thread uses it.
	 */
	private volatile PlaylistStore loader;
	private volatile PlaylistBuilder expander;
	/**
	 * Set only by ACTION_CANCEL and never reset, so once true every later LOAD or EXPAND on this
	 * instance ends as cancelled; SAVE does not check it.
	 */
	private volatile boolean cancelled;

	public Podcast28921_PlaylistManager() {
		super("Podcast28921_PlaylistManager");
	}

	/**
	 * The max age of 0 means the file is used however old its timestamp is, unlike an intent
	 * without the extra, which gets the 24-hour default in onHandleIntent.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast28921_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// Load a playlist from a file
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist returnPlaylist = null;
		try {
			loader = new PlaylistStore();
			if (loader != null) {
				// The time is taken before load runs, so the time spent reading does not count
				// toward the file's age.
				long timeNow = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					boolean useExistingFile = true;
					// Example: with maxAgeMillisecs 86400000 and a timestamp 90000000 ms old, the
					// age exceeds the limit and the file is STALE; a timestamp in the future gives
					// a negative age and is rejected as well.
					long dataAgeMillisecs = timeNow - loader.timestamp;
					if (maxAgeMillisecs > 0) {
						if (dataAgeMillisecs < 0 || dataAgeMillisecs > maxAgeMillisecs) {
							useExistingFile = false;
						}
					}
					if (useExistingFile) {
						returnPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistManagerStatus.FRESH);
						// AudioService is told here, before onHandleIntent stores the playlist as
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(returnPlaylist);
					}
					else {
						setStatus(PlaylistManagerStatus.STALE);
					}
				}
				else if (!loader.isCancelled()) {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
				}
			}
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistManagerStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistManagerStatus.ERROR_LOADING);
		}
		return returnPlaylist;
	}

	/**
	 * Reads the status that setStatus persisted, so any component with a Context can see the
	 * service's state; returns UNKNOWN when nothing has been written yet.
	 */
	static PlaylistManagerStatus readStatus(ContextWrapper wrapper) {
		PlaylistManagerStatus readStatus = PlaylistManagerStatus.UNKNOWN;
		SharedPreferences sharedPreferences = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			readStatus = PlaylistManagerStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
		}
		return readStatus;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist changedPlaylist) {
		currentPlaylist = changedPlaylist;
	}

	// Save a playlist to a file
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the write and falls through to
		// ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistManagerStatus.SAVING);
			try {
				loader = new PlaylistStore(playlist);
				if (loader != null) {
					loader.save(this, filename);
					setStatus(PlaylistManagerStatus.SAVED);
					broadcastSaved(filename);
				}
				// Returning here keeps a successful save away from the error path below; an
				// IOException skips this return and reaches it.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistManagerStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates both the field that the broadcasts read and the persisted copy that readStatus
	 * reads.
	 */
	private void setStatus(PlaylistManagerStatus newStatus) {
		status = newStatus;
		writeStatus("STATUS", newStatus);
	}

	private void broadcastSaved(String filename) {
		Intent filecreated = new Intent();
		filecreated.setAction(BROADCAST_PLAYLIST_SAVED);
		filecreated.addCategory(Intent.CATEGORY_DEFAULT);
		filecreated.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(filecreated);
	}

	/**
	 * writeStatus() writes a PlaylistManagerStatus to the shared preferences under the given field.
	 */
	private void writeStatus(String field, PlaylistManagerStatus writeValue) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(field, writeValue.name());
				// commit() writes synchronously on the calling thread, so the stored status is
				// current before the broadcast that follows is sent.
				editor.commit();
			}
		}
	}

	/**
	 * Receivers tell failure kinds apart by the status extra; filename and playlist id are
	 * attached only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent loaderror = new Intent();
		loaderror.setAction(BROADCAST_ERROR);
		loaderror.addCategory(Intent.CATEGORY_DEFAULT);
		loaderror.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			loaderror.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			loaderror.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(loaderror);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistManagerStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistManagerStatus status = readStatus(wrapper);
		return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistManagerStatus status = readStatus(wrapper);
		return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel Loader if necessary
		if (status != PlaylistManagerStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = StoreState.CANCELLED;
			}
		}
		// Cancel Expander if necessary
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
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
				// Without the extra, a file whose timestamp is more than 86400000 ms, that is 24
				// hours, old is rejected as stale.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel overrides any result: even a fully loaded playlist is then neither
					// stored as currentPlaylist nor broadcast.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist == null) {
						// Reached for STALE, NOT_FOUND and ERROR_LOADING, and the status extra
						// tells receivers which one.
						Intent loadMissing = new Intent();
						loadMissing.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						loadMissing.addCategory(Intent.CATEGORY_DEFAULT);
						loadMissing.putExtra(EXTRA_STATUS, status.name());
						loadMissing.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(loadMissing);
					}
					else if (loadedPlaylist != null) {
						Intent loadedPlaylistIntent = new Intent();
						loadedPlaylistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast, so a receiver calling
						// getCurrentPlaylist sees the new playlist.
						setCurrentPlaylist(loadedPlaylist);
						loadedPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
						loadedPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(loadedPlaylistIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistManagerStatus.EXPANDING);
				// Note: an intent to the PlaylistManager uses existing values of currentPlaylist as
				// the basis for a newly expanded currentPlaylist
				final Playlist basePlaylist = currentPlaylist;
				if (basePlaylist == null) {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String basePlaylistId = basePlaylist.id;
				// Extract the resource ids of the four Arrays of strings that provide
				// data for the new items added to currentPlaylist
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				Playlist expanded = null;
				if (cancelled) {
					setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				}
				else if (basePlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// The builder starts from the base playlist's id and title, and the copied
						// fields keep its source, modes and activity class, so the expanded
						// playlist replaces the base one under the same id.
						expander = new PlaylistBuilder(basePlaylist.id, basePlaylist.title);
						if (expander != null) {
							// Copy the source, modes and episode class of the currentPlaylist into expander:
							expander.source = basePlaylist.source;
							expander.shuffleMode = basePlaylist.shuffleMode;
							expander.repeatMode = basePlaylist.repeatMode;
							expander.activityClassName = basePlaylist.activityClassName;
							// Take the Files, Titles, Descriptions and TrackTypes from resources:
							String[] newFiles = res.getStringArray(filesResId);
							String[] newTitles = res.getStringArray(titlesResId);
							String[] newDescriptions = res.getStringArray(descriptionsResId);
							String[] newTrackTypes = res.getStringArray(trackTypesResId);
							expanded = expander.addTracks(newFiles, newTitles, newDescriptions, newTrackTypes).build();
						}
					}
				}
				// The builder can be cancelled from onStartCommand while build runs, so that is
				// checked before the result is used.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylistId);
				}
				else if (expanded != null) {
					setStatus(PlaylistManagerStatus.EXPANDED);
					// AudioService is handed the base playlist, not the expanded one.
					AudioService.onPlaylistExpanded(basePlaylist);
					if (expanded != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expanded);
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					// If the expanded playlist should be saved at filename, it is:
					if (saveAfterExpanding) {
						savePlaylist(expanded, filename);
					}
				}
				else {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistManagerStatus.SAVING);
				// Note: an intent to the PlaylistManager uses existing values of currentPlaylist to
				// save a file with name filename.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// See onStartCommand() for ACTION_CANCEL processing
			}
		}
	}

	// onStartCommand() runs before onHandleIntent().  ACTION_CANCEL marks the service as cancelled,
	// cancels the current Loader and Expander and then calls stopSelf().
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService calls onStartCommand on the main thread as each intent arrives, before
		// queuing it, so a cancel reaches the store and builder while an earlier intent is still
		// running on the worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = StoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
