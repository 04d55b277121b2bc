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
 * IntentService handles LOAD, EXPAND and SAVE one at a time on its worker thread, while CANCEL is
 * acted on in onStartCommand on the main thread. That is why the fields both threads touch are
 * volatile. Status is also written to shared preferences, so the static getters can read it
 * without a service instance.
 */
public class Podcast28924_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcastManager;

	private volatile PlaylistManagerStatus status =
		PlaylistManagerStatus.UNKNOWN;

	private volatile Playlist.PlaylistStore store;

	private volatile Playlist.PlaylistBuilder builder;

	private volatile boolean cancelled;

	/**
	 * This field is static, so it outlives the service instance. It is set after a fresh load or
	 * an expansion, and the SAVE and EXPAND actions read it.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Set the loaded playlist.
	 */
	static void setLoadedPlaylist(Playlist p) {
		loadedPlaylist = p;
	}

	/**
	 * Create an Intent to load a playlist
	 * @param context The context to use
	 * @param filename The file containing the playlist to load
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// This action string must match the LOAD check in onHandleIntent exactly, or the intent is
		// ignored.
		Intent result = new Intent(
			"com.ValraDex.Humood_Al_Khudher.Podcast28924.PlaylistManager.action.LOAD", 
			null, 
			context, Podcast28924_PlaylistManager.class
		);
		
		result.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME", filename);
		
		// A maximum age of 0 accepts a stored playlist of any age
		result.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return result;
	}
	
	/**
	 * Load a playlist
	 * @param filename The file containing the playlist to load
	 * @param maxAgeMillis The maximum age, in milliseconds, of a playlist to be used.
	 * An older playlist is reported as stale and not returned.
	 * A value of zero or less accepts a stored playlist of any age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		
		store = new Playlist.PlaylistStore();
		if (store != null) {
			try {
				// The clock is read before the load, so the playlist's age is measured from the
				// start of the request, not from when the load ends.
				long currentTimeMillis = System.currentTimeMillis();
				
				store.load(this, filename);

				// A cancelled load leaves the result null and the status unchanged here; a failed one
				// sets ERROR_LOADING.
				if (!store.isCancelled() && !store.hasFailed()) {
						// For example, with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms
						// old, the age exceeds the limit and the playlist is STALE. A timestamp in
						// the future gives a negative age, which is also STALE when a limit is
						// set.
						long playlistAgeMillis = 
							currentTimeMillis - store.timestamp;
						
						if (
							(maxAgeMillis > 0) &&
							(playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)
						) {
							setStatus(PlaylistManagerStatus.STALE);
				
						} else {
							result = store.getPlaylist(this);
							setStatus(PlaylistManagerStatus.FRESH);
							AudioService.onPlaylistLoaded(result);
						}
				} else if (!store.isCancelled()) {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}

	/**
	 * Save the given playlist to the specified file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename is reported before any store is created. The status is set
		// first because broadcastError sends the status field.
		if (
			playlist == null || 
			filename == null || 
			"".equals(filename)
		) {
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistManagerStatus.SAVING);
		store = new Playlist.PlaylistStore(playlist);
		if (store == null) {
			return;
		}
		try {
			store.save(this, filename);

			setStatus(PlaylistManagerStatus.SAVED);
			broadcastSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// This is reached only after store.save threw an IOException.
		setStatus(PlaylistManagerStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/*
	 * Updates both the status field and the corresponding shared preference.
	 */
	private void setStatus(PlaylistManagerStatus s) {
		// The field is set before the preference is written, so a following broadcastError sends
		// this new value.
		status = s;
		saveStatus("STATUS", s);
	}

	/**
	 * Retrieve the playlist manager's status from the shared preference.
	 * PlaylistManagerStatus.UNKNOWN is returned when no status has been saved.
	 */
	static PlaylistManagerStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistManagerStatus result = 
			PlaylistManagerStatus.UNKNOWN;
		
		SharedPreferences sharedPreferences =
			contextWrapper.getSharedPreferences(
				"com.ValraDex.Humood_Al_Khudher.Podcast28924.PlaylistManager",
				Context.MODE_PRIVATE
			);

		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				// A stored name that is not a current constant makes valueOf throw
				// IllegalArgumentException.
				result = PlaylistManagerStatus.valueOf(
					sharedPreferences.getString(
						"STATUS", 
						PlaylistManagerStatus.UNKNOWN.name()
					)
				);
			}
		}
		
		return result;
	}

	private void saveStatus(
		String statusKey, 
		PlaylistManagerStatus status
	) {
		SharedPreferences sharedPreferences =
		getSharedPreferences(
			"com.ValraDex.Humood_Al_Khudher.Podcast28924.PlaylistManager",
			Context.MODE_PRIVATE
		);
		
		if (sharedPreferences != null) {
			SharedPreferences.Editor sharedPreferencesEditor = 
				sharedPreferences.edit();
			if (sharedPreferencesEditor != null) {
				sharedPreferencesEditor.putString(statusKey, status.name());
				// commit writes before returning, so getStatus sees the new value as soon as
				// setStatus ends.
				sharedPreferencesEditor.commit();
			}
		}
	}

	/**
	 * Broadcast an action indicating a playlist has been saved.
	 */
	private void broadcastSaved(
		String filename
	) {
		Intent intent = new Intent();
		intent.setAction(
			"com.ValraDex.Humood_Al_Khudher.Podcast28924.PlaylistManager.broadcast.PLAYLIST_SAVED"
		);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
			"com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME", 
			filename
		);
		// LocalBroadcastManager delivers only to receivers registered in this app's process.
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(
		String filename,
		String sourcePlaylistId
	) {
		Intent intent = new Intent();
		intent.setAction(
			"com.ValraDex.Humood_Al_Khudher.Podcast28924.PlaylistManager.broadcast.ERROR"
		);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
			"com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.STATUS", 
			status.name()
		);
		if (filename != null) {
			intent.putExtra(
				"com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME", 
				filename
			);
		}
		if (sourcePlaylistId != null) {
			intent.putExtra(
				"com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.PLAYLIST_ID", 
				sourcePlaylistId
			);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	
	public static String getActionPrefix() {
		return "com.ValraDex.Humood_Al_Khudher.Podcast28924.PlaylistManager.";
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	

	/**
	 * Determine whether the playlist manager is EXPANDING a playlist
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING;
	}
	
	/**
	 * Determine whether the playlist manager is LOADING or EXPANDING a playlist
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistManagerStatus status = getStatus(contextWrapper);
		return (status == PlaylistManagerStatus.LOADING) || 
				(status == PlaylistManagerStatus.EXPANDING);
	}
	
	/**
	 * Determine whether the playlist manager is SAVING or EXPANDING a playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistManagerStatus status = getStatus(contextWrapper);
		return (status == PlaylistManagerStatus.SAVING) || 
				(status == PlaylistManagerStatus.EXPANDING);
	}
	
	
	public Podcast28924_PlaylistManager() {
		super("Podcast28924_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING, the store is left running so the write can finish. The builder is still
		// cancelled.
		if (status != PlaylistManagerStatus.SAVING) {
			if ((store != null) && (store.isLoading() || store.isSaving())) {

				// Stop the store's unfinished work
				store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
		}
		if ((builder != null) && (builder.isPending() || builder.isRunning())) {

			// Stop the builder's unfinished work
			builder.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save actions on the worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if ("com.ValraDex.Humood_Al_Khudher.Podcast28924.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is written before the filename is checked, so isLoading reports true for
				// the whole request.
				setStatus(PlaylistManagerStatus.LOADING);
	
				/*
				 * Parameter for the filename of the playlist file to load
				 */
				String assetFilename = 
						intent.getStringExtra(
								"com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME"
						);

				/*
				 * Parameter for the maximum age (in milliseconds) of the stored
				 * playlist. A value of zero or less accepts a playlist of any age.
				 */
				long maxAgeMillis = 
					intent.getLongExtra(
						"com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);

				if (assetFilename == null || "".equals(assetFilename)) {
					setStatus(
						PlaylistManagerStatus.ERROR_LOADING
						);
					broadcastError(
						assetFilename,
						null
					);
					return;
				}

				// Without the MAX_AGE extra, maxAgeMillis is 86,400,000 ms (24 hours). Intents
				// from createLoadIntent carry 0, which accepts any age.
				Playlist p = loadPlaylist(
					assetFilename,
					maxAgeMillis);

			
				// Cancellation is checked after the load, so a playlist loaded just before a
				// cancel is dropped. Note that && binds tighter than ||.
				if (
					cancelled ||
					(store != null) && (store.isCancelled()) ||
					(builder != null) && (builder.isCancelled())
				) {
			
					setStatus(
						PlaylistManagerStatus.CANCELLED_LOADING
						);
					broadcastError(
						assetFilename,
						null
						);
					return;
				
				}
		
				if (p != null) {
					if (p != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								"com.ValraDex.Humood_Al_Khudher.Podcast28924.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						/*
						 * The playlist itself is kept in the static field;
						 * only its id is passed in the broadcast.
						 */
						loadedPlaylist = p;
					
						broadcastIntent.putExtra(
								"com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME", 
								assetFilename);
						broadcastIntent.putExtra(
								"com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.PLAYLIST_ID", 
								p.id);
					
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					return;
				}

				// This is reached for STALE, NOT_FOUND or ERROR_LOADING, also when the store failed
				// without an exception.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(
					"com.ValraDex.Humood_Al_Khudher.Podcast28924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
					"com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.STATUS", 
					status.name());
				broadcastIntent.putExtra(
					"com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME", 
					assetFilename);
				broadcastManager.sendBroadcast(broadcastIntent);
			} else if ("com.ValraDex.Humood_Al_Khudher.Podcast28924.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistManagerStatus.EXPANDING);

				// Expands whatever the last successful LOAD or EXPAND left in the static field.
				Playlist source =  loadedPlaylist;

				if (source == null) {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(
						null,
						null
					);
					return;
				}

				String sourcePlaylistId = null;
				if (source != null) {
						sourcePlaylistId = source.id;
				}
	
				/*
				 * Resource ids of the string arrays used to expand the
				 * tracks of the source playlist
				 */
				int filesResourceId = 
					intent.getIntExtra(
						"com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILES_RES_ID",
						0
					);
				
				int titlesResourceId = 
					intent.getIntExtra(
						"com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.TITLES_RES_ID",
						0
					);
				
				int descriptionsResourceId = 
					intent.getIntExtra(
						"com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						0
					);
				
				int typesResourceId = 
					intent.getIntExtra(
						"com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						0
					);
								
				/*
				 * Parameter to indicate whether the expanded playlist should be saved or not
				 */				
				boolean saveExpandedFile = false;
				String expandedFilename = 
						intent.getStringExtra(
								"com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME"
						);

				// A null filename passes this check, so a save may be requested with null.
				// savePlaylist then reports ERROR_SAVING.
				if (!"".equals(expandedFilename)) {
					saveExpandedFile = intent.getBooleanExtra(
						"com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
						false);
				}

				Playlist expanded = null;
				 
				// Cancellation is checked here only once, before building. A cancel that arrives
				// during the build is caught through builder.isCancelled below.
				if (cancelled) {
					setStatus(
						PlaylistManagerStatus.CANCELLED_EXPANDING
					);
					broadcastError(
						null,
						source.id
					);
					return;
				} else if (source != null) {
					Resources resources = getResources();

					if (resources != null) {
						// The expanded playlist keeps the source playlist's id
						builder =
							new Playlist.PlaylistBuilder(
								source.id, source.title);
						if (builder != null) {
							// A missing resource-id extra leaves the id at 0, and getStringArray
							// then throws Resources.NotFoundException, which nothing here catches.
							String[] mediaFiles = 
								resources.getStringArray(
									filesResourceId
								);
							String[] mediaTitles = 
								resources.getStringArray(
									titlesResourceId
								);
							String[] mediaDescriptions = 
								resources.getStringArray(
									descriptionsResourceId
								);
							String[] mediaTypes = 
								resources.getStringArray(
									typesResourceId
								);
							Playlist.PlaylistBuilder builder =
								this.builder;
							builder.source =
								source.source;
							builder.shuffleMode =
								source.shuffleMode;
							builder.repeatMode = 
								source.repeatMode;
							builder.activityClassName =
								source.activityClassName;
							expanded =
								builder.addTracks(mediaFiles, mediaTitles, mediaDescriptions, mediaTypes).build();
						}
					}
				}
				
				/*
				 * The builder may have been cancelled while it was working.
				 */
				if (
					(builder != null) &&
					(builder.isCancelled())
				) {
					setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
					broadcastError(
						null,
						sourcePlaylistId
					);
				
				} else if (expanded != null) {
					setStatus(PlaylistManagerStatus.EXPANDED);
					// AudioService receives the source playlist. The expanded playlist replaces
					// loadedPlaylist just below.
					AudioService.onPlaylistExpanded(source); 

					if (expanded != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
							"com.ValraDex.Humood_Al_Khudher.Podcast28924.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
						);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = expanded;
						
						broadcastIntent.putExtra(
							"com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.PLAYLIST_ID", 
							expanded.id
						);
						
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// The save runs after the EXPANDED broadcast, so the status then moves on to
					// SAVED or ERROR_SAVING.
					if (saveExpandedFile) {
						savePlaylist(expanded, expandedFilename);
					}
				
					return;
				} else {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(
						null,
						sourcePlaylistId
					);
				}
			} else if ("com.ValraDex.Humood_Al_Khudher.Podcast28924.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistManagerStatus.SAVING);

				String filename = 
					intent.getStringExtra(
						"com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME"
					);
				// Saves the static playlist. If nothing has been loaded it is null and the result
				// is ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if ("com.ValraDex.Humood_Al_Khudher.Podcast28924.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Handles the cancel action as soon as it arrives, before queued
	 * intents are processed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if ("com.ValraDex.Humood_Al_Khudher.Podcast28924.PlaylistManager.action.CANCEL".equals(action)) {
				// This flag is never cleared, so it stays set for the rest of this service
				// instance.
				cancelled = true;

				if (store != null) {
					store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}

				// stopSelf leads to onDestroy, which cancels any store or builder still working.
				stopSelf();
			}
		}

		// CANCEL still goes through super, so it is queued and reaches the empty branch in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
