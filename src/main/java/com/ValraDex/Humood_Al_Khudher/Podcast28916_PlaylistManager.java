/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. A load reads a stored playlist, checks its age and,
 * when it is fresh, makes it the shared static current playlist. An expand builds a new playlist
 * from four string-array resources, using the current playlist's id, title and settings, and may
 * then save it. A save writes the current playlist to a file. Each status change is kept both in a
 * volatile field and in private shared preferences, so the static query methods can answer from
 * any component, and a cancel intent takes effect in onStartCommand on the main thread by flagging
 * the running store or builder.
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

public class Podcast28916_PlaylistManager extends IntentService
{
	private static final String PREFIX = "com.ValraDex.Humood_Al_Khudher.Podcast28916.PlaylistManager.";
	/**
	 * Extra keys use their own prefix, which differs from PREFIX, so senders and receivers must
	 * use these constants rather than rebuild the strings.
	 */
	private static final String EXTRA_PREFIX = "com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.";
	
	private static final String ACTION_LOAD_PLAYLIST      = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST    = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST      = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL_AUDIO_TASKS = PREFIX + "action.CANCEL";

	private static final String EXTRA_FILES_RES_ID              = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID             = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID       = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID        = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID               = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILENAME                  = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS         = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING      = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS                    = EXTRA_PREFIX + "STATUS";
	
	private static final String BROADCAST_PREFIX                = PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED       = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED   = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED     = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED        = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR                 = BROADCAST_PREFIX + "ERROR";
	
	private static final String PREFS_NAME                      = "com.ValraDex.Humood_Al_Khudher.Podcast28916.PlaylistManager";
	private static final String STATUS_PREF_NAME                = "STATUS";

	/**
	 * Mirrors the value last passed to setStatus; sendError and the not-loaded broadcast read it,
	 * so a status must be set before either is sent.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Static, so it outlives each service instance between intents; LOAD and EXPAND replace it on
	 * success, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist()
	{
		return Podcast28916_PlaylistManager.currentPlaylist;
	}

	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile, so a cancel reaches the store or builder now in use.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a cancel intent and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		Podcast28916_PlaylistManager.currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistManagerStatus storedStatus = readStoredStatus(context);
		return storedStatus == PlaylistManagerStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistManagerStatus storedStatus = readStoredStatus(context);
		return storedStatus == PlaylistManagerStatus.LOADING
			|| storedStatus == PlaylistManagerStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistManagerStatus storedStatus = readStoredStatus(context);
		return storedStatus == PlaylistManagerStatus.SAVING
			|| storedStatus == PlaylistManagerStatus.EXPANDING;
	}
	
	/**
	 * Reads the persisted copy rather than the instance field, since callers have no service
	 * instance, and returns UNKNOWN when nothing has been stored yet; valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistManagerStatus name.
	 */
	static PlaylistManagerStatus readStoredStatus(ContextWrapper context)
	{
		PlaylistManagerStatus storedStatus = PlaylistManagerStatus.UNKNOWN;
		
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(STATUS_PREF_NAME)) {
			String status = sp.getString(STATUS_PREF_NAME, PlaylistManagerStatus.UNKNOWN.name());
			storedStatus = PlaylistManagerStatus.valueOf(status);
		}
		return storedStatus;
	}
	
	public Podcast28916_PlaylistManager()
	{
		super("Podcast28916_PlaylistManager");
	}

	public static String getPrefix() {
		return PREFIX;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Runs on the worker thread one intent at a time, so a load, an expand and a save never
		// overlap within this instance.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistManagerStatus.LOADING);
				final String filename       = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to 86,400,000 ms, a 24-hour limit, when the sender gives no max age.
				final long   maxAgeMillis   = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after loading because a cancel arrives on the main thread while
					// loadPlaylist runs; any cancel flag turns the result into CANCELLED_LOADING,
					// even when a playlist came back.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						sendError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so a receiver that calls
							// getCurrentPlaylist already sees the new playlist.
							Podcast28916_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						else
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Holds STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist. It stays
							// LOADING when the store was cancelled without throwing.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
				else	// filename is not valid
				{
					// A null or empty filename means nothing is read.
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					sendError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistManagerStatus.EXPANDING);
				
				String errorPlaylistId = null;

				// Read once into a local, so the same base is used for the id, the builder
				// settings and the AudioService callback.
				final Playlist playlistBase = currentPlaylist;
				if (playlistBase != null) {
					errorPlaylistId = playlistBase.id;

					// Resource ids default to 0 when missing, and getStringArray throws
					// Resources.NotFoundException for an id that does not exist.
					final int filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename       = intent.getStringExtra(EXTRA_FILENAME);
					// True only with a non-empty filename and the flag set; a null filename passes
					// the empty check, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding
							= !"".equals(filename)
								&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						sendError(null, playlistBase.id);
						return;
					}
					else if (playlistBase != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Keeps the base's id and title; the builder is stored in the field so
							// onStartCommand or onDestroy can cancel it while addTracks runs.
							expander = new Playlist.PlaylistBuilder(playlistBase.id, playlistBase.title);
							if (expander != null)
							{
								final String[] files        = resources.getStringArray(filesResId);
								final String[] titles       = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes   = resources.getStringArray(trackTypesResId);

								final Playlist.PlaylistBuilder builder = expander;
								// Copies the base's source, shuffle, repeat and activity class
								// name so they carry over to the expanded playlist.
								builder.source = playlistBase.source;
								builder.shuffleMode = playlistBase.shuffleMode;
								builder.repeatMode = playlistBase.repeatMode;
								builder.activityClassName = playlistBase.activityClassName;
								
								expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel during the build takes precedence over a built playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						sendError(null, errorPlaylistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistManagerStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlistBase);
						
						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// As with loading, the shared playlist is replaced before the
							// broadcast goes out.
							Podcast28916_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding)
						{
							// Saving runs within the same intent, so its SAVING, SAVED or
							// ERROR_SAVING status replaces EXPANDED.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
						sendError(null, errorPlaylistId);
					}
				}
				else	// playlistBase was null
				{
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					sendError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// savePlaylist sets SAVING again itself, and it reports ERROR_SAVING for a null
				// playlist or filename.
				setStatus(PlaylistManagerStatus.SAVING);
				savePlaylist(Podcast28916_PlaylistManager.currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL_AUDIO_TASKS.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the store finished without cancel or failure and the file is
	 * young enough; every other path returns null, with the reason recorded as the status.
	 * Example: a start time of 10,000 and a file timestamp of 4,000 give an age of 6,000, which is
	 * FRESH for a limit of 6,000 or more and STALE for 5,000. A timestamp later than the start
	 * gives a negative age, which is STALE unless the limit is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		PlaylistManagerStatus status = null;
		loader = new Playlist.PlaylistStore();
		if (loader != null)
		{
			try {
				// Taken before load, so the age is measured from when reading began.
				final long loadStart = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileAge = loadStart - loader.timestamp;
					if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						status = PlaylistManagerStatus.FRESH;
						// Only a fresh playlist is handed to AudioService.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						status = PlaylistManagerStatus.STALE;
					}
				} else if (!loader.isCancelled()) {
					status = PlaylistManagerStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so it must be caught first to tell a
				// missing file apart from other read errors.
				status = PlaylistManagerStatus.NOT_FOUND;
			} catch (IOException e) {
				 e.printStackTrace();
				 status = PlaylistManagerStatus.ERROR_LOADING;
			}
			// Stays null when the store was cancelled without an exception, leaving the
			// caller's LOADING in place.
			if (status != null) {
				setStatus(status);
			}
		}
		return playlist;
	}
	
	/**
	 * Updates the field and the stored copy together, so in-process readers and readStoredStatus
	 * agree.
	 */
	private void setStatus(PlaylistManagerStatus status)
	{
		this.status = status;
		saveStatus(STATUS_PREF_NAME, status);
	}

	private void saveStatus(String prefName, PlaylistManagerStatus status)
	{
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(prefName, status.name());
				// commit writes synchronously, so the new status is stored before setStatus
				// returns.
				ed.commit();
			}
		}
	}
	
	/**
	 * Wraps the playlist in a new store held in loader, where onDestroy can find it. A null
	 * playlist, a null or empty filename, or an IOException ends as ERROR_SAVING, with an error
	 * broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistManagerStatus.SAVING);
			loader = new Playlist.PlaylistStore(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistManagerStatus.SAVED);
				saved = true;
				sendPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!saved) {
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			sendError(filename, null);
		}
	}
	
	private void sendPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Receivers tell failures apart by the EXTRA_STATUS value; the filename and playlist id are
	 * added only when they are non-null.
	 */
	private void sendError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Max age 0 makes loadPlaylist accept a stored playlist of any age.
	 */
	static Intent newLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST,
					null, context, Podcast28916_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL_AUDIO_TASKS.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// A store is left alone while the status is SAVING; otherwise an active load or save store
		// is marked cancelled, and a pending or running builder is cancelled.
		if (status != PlaylistManagerStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
}
