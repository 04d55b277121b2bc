/*
 * Shows a podcast's episodes as a scrolling list and drives their playback, downloading and
 * ringtone setting through separate services. In onStart the activity binds a playback service and
 * a cache service and registers local broadcast receivers. onStop saves state, unbinds those
 * services and unregisters the receivers, so the service references are only usable between those
 * two calls. The playlist is either built straight from resource arrays or loaded and expanded by
 * a playlist manager service. The manager's results come back as broadcasts and are passed on to
 * the list adapter and the playback service. A background CacheSyncTask matches each episode's
 * cache state to the files on storage and to what the playback service reports, and the list is
 * redrawn when that state changes.
 */
package com.ValraDex.Humood_Al_Khudher;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as its own row-click and context-menu listener. Row taps open the episode screen.
 * Long-press menu entries carry the chosen action in their group id and the track index in their
 * item id, and onContextItemSelected reads both back.
 */
public class Podcast28927 extends AndromoActivity
implements View.OnClickListener, AudioListAdapter.ItemClickListener,
	AudioListAdapter.ContextMenuListener {

	/**
	 * Gates the download and download-and-play context entries; while it is false, remote episodes
	 * can still be streamed from the menu.
	 */
	private static boolean downloadEnabled;

	/**
	 * Shared by all instances; it is only asked, in isParentReachable, whether the parent screen
	 * can be reached for the named theme.
	 */
	private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();
	/**
	 * Last status or error text put in the title view; it is saved in onSaveInstanceState and
	 * re-applied in onCreate, so it survives recreation.
	 */
	private String statusText;

	/**
	 * Set when the playback service binding connects and cleared in onDestroy; most handlers check
	 * it for null because clicks and broadcasts can arrive before the binding is made.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Bound and binding flags come in pairs for each service: binding is set when bindService is
	 * called and bound when the connection reports in. onStop unbinds if either one is set, so a
	 * bind that is still in flight is also released.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The latest sync task; onStop cancels it so a pass does not run on after the cache service it
	 * reads has been dropped.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated content of the track info dialog, kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Track info dialog state: prepareTrackInfo fills these texts, onPrepareDialog shows them, and
	 * they are round-tripped through the saved-instance bundle so the dialog can be rebuilt with
	 * the same content after rotation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched; it is non-null only while the progress dialog is up
	 * and is saved, so the fetch restarts after recreation.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running metadata task; it is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	MetadataLoader metadataLoader;
	/**
	 * Uri of the last stream whose metadata fetch failed with code -3 or -1. isNewStreamUri
	 * compares against it, so that stream is shown without another fetch. It is volatile so that a
	 * write made on another thread is seen by the main thread.
	 */
	volatile String lastBad7Html;
	/**
	 * True when the playlist manager can expand the track resources. It decides whether the
	 * playlist is loaded, saved and refreshed through that service or built directly from the
	 * resource arrays.
	 */
	private boolean playlistExpandable;
	/**
	 * Auto-play requests are consumed by the service connection or by updateList, whichever first
	 * finds both a playlist and a bound service.
	 */
	private boolean autoPlayFirstTrack;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action item; it is non-null only while the menu includes refresh, and
	 * showRefreshProgress expands it to show that work is in progress.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when progress has to be shown before the menu exists; onCreateOptionsMenu starts the
	 * progress once it finds the refresh item.
	 */
	private boolean startProgressWhenActionReady;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheListing cacheListing;
	/**
	 * Views looked up lazily; onStop clears the title view and the seek bar, so the next start
	 * looks them up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private int toolbarColor;
	/**
	 * -1 means not yet assigned. onCreate fills it once, and it is then passed to
	 * AppUtils.getAppName to build the fallback share text.
	 */
	int swatchColor = -1;
	/**
	 * Request code and track index of a ringtone, notification or alarm request that is waiting on
	 * a permission; -1 in both means nothing is pending. They carry the user's choice across the
	 * permission dialogs, the settings screen and their callbacks.
	 */
	private int pendingPermissionRequestCode = -1;
	private int pendingPermissionTrackIndex = -1;
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	/**
	 * setRepeatMode reuses one toast, so quick taps replace its text instead of queuing new
	 * toasts.
	 */
	private Toast toast = null;
	private int savedSeekPosition = -536870913;
	private int savedSeekDuration = -536870913;
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareMenuEnabled = false;
	private boolean blinkVisible = false;
	/**
	 * Created along with the activity, so posted runnables run on the main thread. It is used to
	 * move dialog work out of loader callbacks and out of onPrepareDialog.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra, or -1 for none.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Adopts or seeds the service's playlist when the playback service connects. If the service
	 * already holds a non-empty playlist that is the same as ours, its instance replaces ours so
	 * the index and state agree. If it holds a different one, the service is left untouched; if it
	 * holds an empty one, our playlist is handed over.
	 */
	private ServiceConnection audioServiceConnection =
		new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder carries a reference to the service; a null result leaves audioService
			// null and skips the playlist handling below.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			audioServiceBound = true;

			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					// The service already holds this playlist, adopt its state
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);

						AudioListAdapter adapter =
							(AudioListAdapter) recyclerView.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// The service is empty, so give it our playlist
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}

				// Now that the service is available, a sync can also mark the current item as
				// playing, paused or streaming.
				startCacheSync();

				// An explicit track from the intent wins over the play-first flag, and both are
				// cleared so the request fires only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirstTrack = false;
				}

				else if (autoPlayFirstTrack) {
					playTrack(0);
					autoPlayFirstTrack = false;
				}
			}

			// Re-runs onPrepareOptionsMenu so the go-to-current-track item reflects the newly
			// bound service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			audioServiceBound = false;
		}
	};

	/**
	 * Attaches the cache service's listing to the list so rows can show their download state, then
	 * syncs cache state with storage.
	 */
	private ServiceConnection audioCacheServiceConnection =
		new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;

			// Selects the shared cache file, then merges the older per-activity file into it and
			// deletes that file; onStart repeats this pair when the service is already bound.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteFile("Podcast28927_cache.dat");

			// The playback service is marked active here only when it already plays our playlist.
			if ((audioService != null) &&
				(playlist != null) &&
				playlist.isSameAs(audioService.getPlaylist())) {
				audioService.setActive(true);
			}

			AudioListAdapter adapter =
				(AudioListAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setCacheListing(audioCacheService);
			}

			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Removing the listing from the adapter stops rows from reading a service that is
			// gone.
			cacheServiceBound = false;
			cacheListing = null;

			AudioListAdapter adapter =
				(AudioListAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setCacheListing((CacheListing) null);
			}
		}
	};

	/**
	 * Each run flips the current-time view between visible and invisible, so repeated runs make it
	 * blink.
	 */
	private BlinkTimer blinkTimer =
		new BlinkTimer(
			new Runnable() {
			@Override
			public final void run() {
				if (currentTimeView != null) {
					currentTimeView.setVisibility(
						blinkVisible ? View.VISIBLE : View.INVISIBLE);

					blinkVisible = !blinkVisible;
				}
			}
		});

	/**
	 * Updates the seek bar and the time text from the service position, and reposts itself every
	 * 1000 ms while playback continues. Once playback stops, the next run does not repost, which
	 * ends the loop.
	 */
	private Runnable seekBarUpdater =
		new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();

					// A position of -1 is shown as 0:00 instead of being formatted.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(formatTime(position));
					}

					else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(Podcast28927.this.seekBarUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Callers pass a fresh request code from RequestCodes.next() on each call. With flags 0,
	 * PendingIntent.getService returns an existing matching PendingIntent that keeps its old
	 * extras, so a reused code could carry a different track.
	 */
	static PendingIntent buildPendingPlayIntent(Context context,
												Playlist playlist,
												int trackIndex,
												String downloadTitle,
												int requestCode) {
		return PendingIntent.getService(context, requestCode,
			buildPlayIntent(context, playlist, trackIndex, downloadTitle), 0);
	}

	/**
	 * Builds the play command for the playback service. Track index, player type, playlist id,
	 * manager prefix and an optional title go in as extras, along with a pending load intent. A
	 * null playlist just leaves out the id.
	 */
	private static Intent buildPlayIntent(Context context,
										  Playlist playlist,
										  int trackIndex,
										  String downloadTitle) {
		Intent intent = new Intent(
			"com.ValraDex.Humood_Al_Khudher.audio.action.PLAY", null, context,
			AudioService.class);

		intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);

		if (playlist != null) {
			intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYLIST_ID", playlist.id);
		}

		intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYLIST_MANAGER_PREFIX",
			Podcast28927_PlaylistManager.getPrefix());

		if ((downloadTitle != null) && !downloadTitle.isEmpty()) {
			intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TITLE", downloadTitle);
		}

		// Lets the service reload the saved playlist itself
		Intent loadIntent = Podcast28927_PlaylistManager.buildLoadIntent(
			context, "Podcast28927_playlist.json");

		intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYLIST_LOAD_INTENT",
			PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

		return intent;
	}

	/**
	Returns the "listening to" text describing the given track.
	*/
	private String describeTrack(AudioItem item) {
		// Example: title Ep 1, album A, artist B and a date give Ep 1 (A, B, formatted date)
		// followed by a space and the uri. A title alone gives Ep 1 and the uri; no title gives
		// the uri alone; a null item leaves the text empty. The result is always wrapped in the
		// listening_to string.
		String text = "";

		if (item != null) {
			String title = item.title;

			if ((title != null) && (title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String date = item.date;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasDate = (date != null) && (date.length() > 0);

				// Each detail that is present is comma-separated inside parentheses after the
				// title; a date alone gives Ep 1 (formatted date) with no leading comma.
				if (hasAlbum || hasArtist || hasDate) {
					String details = title + " (";

					if (hasAlbum) {
						String withAlbum = details + album;
						details = hasArtist ? withAlbum + ", " + artist : withAlbum;

						if (hasDate) {
							// Dates are parsed by DateParser and formatted by DateUtils as an
							// abbreviated date with no time.
							Date parsed = DateParser.parse(date);
							details = details + ", " + DateUtils.formatDateTime(this,
								parsed.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}

					else if (!hasArtist) {
						if (hasDate) {
							Date parsed = DateParser.parse(date);
							details = details + DateUtils.formatDateTime(this,
								parsed.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}

					else {
						details = details + artist;

						if (hasDate) {
							Date parsed = DateParser.parse(date);
							details = details + ", " + DateUtils.formatDateTime(this,
								parsed.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}

					title = details + ")";
				}

				text = (title.length() > 0 ? title + " " : title) + item.uri;
			}

			else {
				String uri = item.uri;

				if ((uri != null) && (uri.length() > 0)) {
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Second step of the ringtone chain, after write-settings access. It records the request, then
	 * needs WRITE_EXTERNAL_STORAGE. Without that permission it shows a rationale dialog or the
	 * system prompt, and the request code doubles as the permission request code so
	 * onRequestPermissionsResult can finish the job. With the permission already granted, the
	 * ringtone is set at once.
	 */
	private void requestStorageAndSave(int requestCode, int trackIndex) {
		pendingPermissionRequestCode = requestCode;
		pendingPermissionTrackIndex = trackIndex;

		// checkSelfPermission returns 0, PERMISSION_GRANTED, when the permission is already held.
		if (ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			// The rationale dialog appears only when the system says it should; otherwise the
			// permission is requested directly.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Only the positive button goes on to request the permission; the negative
						// button, any other button and cancelling all drop the pending request.
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionRequestCode = -1;
							pendingPermissionTrackIndex = -1;
							return;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Podcast28927.this,
								new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
								pendingPermissionRequestCode);
							return;
						default:
							pendingPermissionRequestCode = -1;
							pendingPermissionTrackIndex = -1;
							return;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequestCode = -1;
						pendingPermissionTrackIndex = -1;
					}
				});

				return;
			}

			ActivityCompat.requestPermissions(this,
				new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);

			return;
		}

		// Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4
		switch (requestCode) {
		case 1:
			setRingtone(trackIndex, 1);
			break;
		case 2:
			setRingtone(trackIndex, 2);
			break;
		case 3:
			setRingtone(trackIndex, 4);
			break;
		default:
			break;
		}

		// The pending pair is cleared here on the direct path; on the prompt paths the dialog and
		// result callbacks clear it.
		pendingPermissionRequestCode = -1;
		pendingPermissionTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist JSON, passing maxAge as the
	 * maximum age in milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast, which PlaylistManagerReceiver handles.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
			"com.ValraDex.Humood_Al_Khudher.Podcast28927.PlaylistManager.action.LOAD", null, this,
			Podcast28927_PlaylistManager.class);

		intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME",
			"Podcast28927_playlist.json");
		intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAge);

		startService(intent);
	}

	/**
	 * Clearing the loader and the pending item first means onSaveInstanceState no longer saves a
	 * fetch that is in progress. The rest is posted to the handler so it runs on the main thread,
	 * whatever thread the metadata callback used.
	 */
	private void showTrackInfo(final AudioItem track, final ListenerStats stats, final TrackInfo tags) {
		metadataLoader = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(
				new Runnable() {
				@Override
				public final void run() {
					// removeDialog also discards the managed instance, so the next showDialog
					// builds a fresh progress dialog.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					prepareTrackInfo(track, stats, tags);
					// The scroll offset resets to the top for a newly shown track; only a dialog
					// restored after recreation reuses a saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewStreamUri(track.uri);
				}
			});
		}
	}

	/**
	 * Applies a repeat mode to the service and the playlist, and stores its name under REPEAT_MODE
	 * in a private preferences file. A null or empty description, which the options menu passes,
	 * skips the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String modeDescription) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = getSharedPreferences(
			"com.ValraDex.Humood_Al_Khudher.SoundBoardActivity", Context.MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes the preference synchronously on the calling thread.
				editor.commit();
			}
		}

		if ((modeDescription != null) &&
			(modeDescription.length() > 0)) {
			if ((modeDescription != null) &&
				(modeDescription.length() > 0)) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

				if (toast != null) {
					toast.setText(modeDescription);
					toast.show();
				}
			}
		}
	}

	/**
	 * Artist, album and year come from a file's tags. Without them they are blanked, so those
	 * sections stay hidden in the info dialog.
	 */
	private void prepareTrackInfo(AudioItem item, ListenerStats stats, TrackInfo tags) {
		String shoutcastText;

		// Statistics other than the value ListenerStats.empty() returns (compared by reference)
		// add the current song under the title after a blank line. They also build a status block
		// with online or offline, current and unique listeners, peak, maximum and bitrate, one per
		// line. Otherwise the title stands alone and the statistics section is hidden.
		if ((stats != null) && (stats != ListenerStats.empty())) {
			String lineSeparator = System.getProperty("line.separator");

			trackInfoTitle = stats.getSongTitle().length() > 0
				? item.title + lineSeparator + lineSeparator + stats.getSongTitle()
				: item.title;

			// A stats.status of 0 reads as offline; any other value reads as online.
			shoutcastText =
				getString(stats.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline) + lineSeparator +
				getString(R.string.metadata_current_listeners,
					Integer.valueOf(stats.currentListeners),
					Integer.valueOf(stats.uniqueListeners)) + lineSeparator +
				getString(R.string.metadata_peak_listeners,
					Integer.valueOf(stats.peakListeners)) + lineSeparator +
				getString(R.string.metadata_max_listeners,
					Integer.valueOf(stats.maxListeners)) + lineSeparator +
				getString(R.string.metadata_bitrate,
					Integer.valueOf(stats.bitrate));
		}

		else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = tags != null ? tags.artist : "";
		trackInfoAlbum = tags != null ? tags.album : "";
		trackInfoYear = tags != null ? tags.year : "";
		trackInfoDescription = item.description;
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument; the cancel
	 * listener covers back presses and taps outside the dialog.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener click,
									  DialogInterface.OnCancelListener cancel) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, click).setNegativeButton(android.R.string.cancel, click)
			.setOnCancelListener(cancel).create().show();
	}

	/**
	 * False when the given cache service is null or the path is null or empty.
	 */
	private static boolean isCachedFilePresent(AudioCacheService service, String path) {
		// The cache service turns the stored file name into a full path, and the file must exist
		// at that path.
		return (service != null) && (path != null) && (path.length() > 0) &&
			new File(service.getFilePath(path)).exists();
	}

	private boolean isNewStreamUri(String uri) {
		// Any non-null uri other than the last failed stream counts as new; before any failure is
		// recorded, every non-null uri does.
		return (uri != null) && !uri.equals(lastBad7Html);
	}

	static String formatTime(int position) {
		// Delegates to TimeFormatter; the result feeds the seek bar's time text.
		return TimeFormatter.format(position);
	}

	/**
	 * First step of the ringtone chain, reached only when canWriteSettings is false, which can
	 * only happen from API 23 on. It explains the need, then opens the system write-settings
	 * screen for this app's package. The result returns to onActivityResult under
	 * REQUEST_WRITE_SETTINGS, which moves on to requestStorageAndSave if access was granted.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingPermissionRequestCode = requestCode;
		pendingPermissionTrackIndex = trackIndex;

		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE: {
					pendingPermissionRequestCode = -1;
					pendingPermissionTrackIndex = -1;
					return;
				}

				case DialogInterface.BUTTON_POSITIVE: {
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.ValraDex.Humood_Al_Khudher"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					return;
				}

				default: {
					pendingPermissionRequestCode = -1;
					pendingPermissionTrackIndex = -1;
					return;
				}
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionRequestCode = -1;
				pendingPermissionTrackIndex = -1;
			}
		});
	}

	/**
	Carries the service's current track and playback state over to a newly
	loaded playlist, then hands the playlist to the service.
	*/
	private void updateSelectionFromService(Playlist newPlaylist) {
		// Nothing happens without a bound service and a new playlist; the service is handed the
		// new playlist only inside this check.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.init();

				// When the service still holds our old playlist object, which matches checks, the
				// index is kept as it is and only the playback state is copied. Otherwise the new
				// playlist must be the same as the service's, or the method returns and the
				// service keeps its own playlist.
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// The service's index is trusted only if the item at it is the service's
					// current item; otherwise the current item is searched for in the new
					// playlist, first as an item and then by uri. Example: index 2 whose item
					// matches stays 2. An item found in neither search leaves -1, which
					// isValidIndex rejects, so the new playlist keeps its own index.
					int index = servicePlaylist.getCurrentIndex();

					if ((index == -1) ||
						!AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);

							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}

						else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The playback state is copied whenever the service had a playlist, so rows show
				// playing or paused correctly.
				newPlaylist.state = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	private void setStatusText(String text) {
		// Looks up the title view lazily and caches it; onStop and playTrack reset the cache so
		// the next call looks it up again.
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void playTrack(int index) {
		// Selects the index on our playlist even when nothing can be played. Playback needs both
		// an adapter row and a bound service: the playlist is handed over, the service is
		// activated and a play command is sent with the index.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item;

		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}

		else {
			item = null;
		}

		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);

			Intent intent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());

			intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", index);

			if (audioCacheService != null) {
				// A stored position of 0 or more is sent as SEEK_TO so playback continues from it;
				// negative values are not sent.
				int seekPosition = audioCacheService.getValue(item.uri);

				if (seekPosition >= 0) {
					intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_TO", seekPosition);
				}
			}

			startService(intent);

			trackTitleView = null;

			// Binding with the same intent connects if the binding is not already up, and the
			// connection callback then adopts the playlist.
			if (!audioServiceBound) {
				audioServiceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private void setRingtone(int trackIndex, int ringtoneType) {
		// Checks run in this order: storage mounted, playlist present, a valid index with an item,
		// not a live stream, and telephony present when setting a phone ringtone (type 1). The
		// first failure shows a toast and returns; passing every check starts SetRingtoneService
		// with the item, the folder and the type.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;

				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}

				else {
					item = null;
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
								ringtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasTelephony() && (ringtoneType == 1)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);

					intent.putExtra("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
					intent.putExtra("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.RINGTONE_TYPE",
						ringtoneType);

					startService(intent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this,
			getString(R.string.unable_to_set_no_external_storage,
				ringtoneTypeName(ringtoneType)),
			Toast.LENGTH_LONG).show();
	}

	private String ringtoneTypeName(int ringtoneType) {
		int nameId;

		// Maps the ringtone types used here, 1, 2 and 4, to the ringtone, notification sound and
		// alarm sound names; any other value throws.
		switch (ringtoneType) {
		case 1:
			nameId = R.string.ringtone;
			break;
		case 2:
			nameId = R.string.notification_sound;
			break;
		case 4:
			nameId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}

		return getString(nameId);
	}

	private static String getEventName() {
		// Returns podcast_event.
		return "Podcast".toLowerCase() + "_event";
	}

	private void refreshPlaylist() {
		// Starts a full rebuild: the manager expands the resource arrays and saves the result to
		// the playlist JSON. The spinner shown here is hidden by the PLAYLIST_EXPANDED broadcast,
		// by an ERROR_EXPANDING status, or in onStop.
		Intent intent = new Intent(
			"com.ValraDex.Humood_Al_Khudher.Podcast28927.PlaylistManager.action.EXPAND", null,
			getApplicationContext(),
			Podcast28927_PlaylistManager.class);

		// Keep a fallback playlist in case the files can't be expanded
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Podcast28927/podcast_playlist_12";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.activityClassName = "com.ValraDex.Humood_Al_Khudher.Podcast28927_Episode";

		// The fallback is set through the manager's static setter before startService, so it is in
		// place before the service handles the intent.
		Podcast28927_PlaylistManager.setLoadedPlaylist(builder.build());

		intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILES_RES_ID",
			R.array.Podcast28927_track_files);
		intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Podcast28927_track_titles);
		intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Podcast28927_track_descriptions);
		intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Podcast28927_track_types);
		intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME",
			"Podcast28927_playlist.json");
		intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);

		startService(intent);

		showRefreshProgress();
	}

	/**
	Utility method to update the list display.
	*/
	private void updateList() {
		// Returns at once when the list view is not set up.
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once, with the activity passed as its listeners; later calls only
		// swap in the current playlist and the cache listing.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
				new AudioListAdapter(
					this,
					this,
					this,
					playlist,
					audioCacheService,
					R.layout.podcast_list_row_podcast28927));
		}

		else {
			AudioListAdapter adapter =
				(AudioListAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);

				if (audioCacheService != null) {
					adapter.setCacheListing(audioCacheService);
				}
			}
		}

		// The scroll position saved in onPause or before a refresh is restored after every list
		// update.
		restoreScrollPosition();

		// Start a requested track only if the service is idle or playing
		// something else
		if ((playlist != null) && (audioService != null)) {
			// The explicit track index is consumed even when it is not played, for example when
			// the service is paused on this same playlist, so a later list update does not jump
			// away from the paused track.
			if (autoPlayTrack >= 0) {
				boolean active = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() ||
					(audioService.isPaused() && !active)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}

			else {
				if (!autoPlayFirstTrack) {
					return;
				}

				boolean active = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() ||
					(audioService.isPaused() && !active)) {
					playTrack(0);
				}
			}

			// Reached only when an auto-play request existed, so the first-track flag is cleared
			// once that request has been handled.
			autoPlayFirstTrack = false;
		}
	}

	private Playlist.ShuffleMode currentShuffleMode() {
		// Supplies the shuffle mode given to playlists built in this activity and to playlists
		// reloaded by PlaylistManagerReceiver.
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}

			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}

			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private void restoreScrollPosition() {
		// Reads listIndex from the activity's private preferences, defaulting to 0, and scrolls
		// there.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

		if (preferences != null) {
			int position = preferences.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void saveScrollPosition() {
		// Stores the first fully visible row under listIndex, using 0 when no row is fully
		// visible. When a playlist exists it also stores the playlist's state name and current
		// index.
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null) {
					editor.putInt("listIndex", position);

					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private boolean isPlaylistActive() {
		// True only when the service is bound and holds a playlist that is the same as ours;
		// broadcasts and the prev and next buttons act on the service only then.
		return (audioService != null) && (playlist != null) &&
			playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Below API 23 no special access is needed, so the result is true.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private void startCacheSync() {
		// Each call starts a new task on AsyncTask's default executor and keeps it for onStop to
		// cancel.
		cacheSyncTask = new CacheSyncTask();

		if (cacheSyncTask != null) {
			cacheSyncTask.execute(new Void[0]);
		}
	}

	private boolean hasTelephony() {
		// A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE marks a device
		// that cannot take a phone ringtone.
		TelephonyManager telephonyManager =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return (telephonyManager == null) ||
			(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			// Expanding the refresh item's action view shows the progress.
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenActionReady = false;
		}

		// The menu isn't ready yet, show the progress once it is
		else {
			startProgressWhenActionReady = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		// The deferred flag is always cleared, so a menu built later does not start the spinner
		// again.
		startProgressWhenActionReady = false;
	}

	private void savePlaylist() {
		// Passes the playlist through the manager's static holder, then saves it under the
		// playlist JSON name with the SAVE action. onStop calls this only when the manager is not
		// already saving or expanding.
		Intent intent = new Intent(
			"com.ValraDex.Humood_Al_Khudher.Podcast28927.PlaylistManager.action.SAVE", null, this,
			Podcast28927_PlaylistManager.class);

		intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME",
			"Podcast28927_playlist.json");

		Podcast28927_PlaylistManager.setLoadedPlaylist(playlist);

		startService(intent);
	}

	@Override
	public final void onItemClick(int index) {
		// Negative positions are ignored. The episode screen is opened with CLEAR_TOP and the
		// track index and reads the playlist from the manager's static holder. The launch is
		// handed to AdLoader.showInterstitial along with an action that wraps the intent.
		if (index < 0) {
			return;
		}

		Intent intent = new Intent(this, Podcast28927_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);

		Podcast28927_PlaylistManager.setLoadedPlaylist(playlist);

		AdLoader.showInterstitial(this, new AdIntentAction(this, intent));
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Builds the long-press menu for one row. Each entry uses its group id as the action code
		// (4 for share, 11 to 19 for cache and playback actions) and the row index as its item id.
		// Without a bound cache service, only the header and the share entry can appear.
		if ((playlist != null) && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);

			if (item != null) {
				menu.setHeaderTitle(item.title);
			}

			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null) {
				// isCurrent stays true only when the service is bound, holds our playlist and has
				// this row as current, so the later calls on audioService never see null.
				boolean isCurrent = true;

				// Remote items that aren't downloaded yet
				if ((item != null) && item.isRemote() && !item.isLocalFile() &&
					!audioCacheService.isDownloaded(item.uri)) {
					if (downloadEnabled) {
						String uri = item.uri;
						boolean canDownload = false;

						if (audioCacheService != null) {
							CacheItem.CacheState status = audioCacheService.getState(uri);

							// Downloads are offered only for rows that are not queued,
							// downloading, downloaded or playing; download-and-play is also hidden
							// while the row is streaming.
							canDownload = (status != CacheItem.CacheState.QUEUED) &&
								(status != CacheItem.CacheState.DOWNLOADING) &&
								(status != CacheItem.CacheState.DOWNLOADED) &&
								(status != CacheItem.CacheState.PLAYING);
						}

						if (canDownload) {
							if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
							}

							menu.add(12, index, 0, R.string.audio_context_menu_download);
						}
					}

					if ((audioCacheService != null) &&
						(audioCacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING)) {
						menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
					}

					boolean canStream = false;

					if (audioCacheService != null) {
						CacheItem.CacheState status = audioCacheService.getState(item.uri);

						// Streaming is offered unless the row is already streaming, downloading,
						// downloaded or playing.
						canStream = (status != CacheItem.CacheState.STREAMING) &&
							(status != CacheItem.CacheState.DOWNLOADING) &&
							(status != CacheItem.CacheState.DOWNLOADED) &&
							(status != CacheItem.CacheState.PLAYING);
					}

					if (canStream) {
						menu.add(14, index, 0, R.string.audio_context_menu_stream);
					}

					if (!((audioService != null) && playlist.isSameAs(audioService.getPlaylist())) ||
						!playlist.isCurrentIndex(index)) {
						isCurrent = false;
					}

					if (isCurrent && audioService.isPlaying()) {
						menu.add(16, index, 0, R.string.audio_context_menu_pause);
					}

					// Stop and rewind follow the live service state here; rewind for the current
					// row also needs a position above 0.
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, index, 0, R.string.audio_context_menu_stop);

						if ((audioService != null) && (audioService.getPosition() > 0)) {
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
						}
					}

					else if (audioCacheService.getValue(item.uri) > 0) {
						menu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}
				}

				else {
					// Local files and finished downloads use the playlist's recorded playback
					// state instead of asking the service.
					if (!((audioService != null) && playlist.isSameAs(audioService.getPlaylist())) ||
						!playlist.isCurrentIndex(index)) {
						isCurrent = false;
					}

					AudioService.PlaybackState state = playlist.state;

					// Play is offered unless this row is current and already playing. Pause
					// appears while the row is playing or preparing, and stop appears in any state
					// other than stopped.
					if (!isCurrent || (state != AudioService.PlaybackState.Playing)) {
						menu.add(15, index, 0, R.string.audio_context_menu_play);
					}

					if (isCurrent) {
						if ((state == AudioService.PlaybackState.Playing) ||
							(state == AudioService.PlaybackState.Preparing)) {
							menu.add(16, index, 0, R.string.audio_context_menu_pause);
						}

						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(17, index, 0, R.string.audio_context_menu_stop);
						}

						if ((audioService != null) && (audioService.getPosition() > 0)) {
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
						}
					}

					else if (audioCacheService.getValue(item.uri) > 0) {
						menu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}

					// Delete is offered only for rows the cache reports as downloaded.
					if ((item != null) && audioCacheService.isDownloaded(item.uri)) {
						menu.add(19, index, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			// Share depends only on its flag, not on the cache service.
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// The analytics title comes from the activity title string.
		return getString(R.string.Podcast28927_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared helper, passing the material theme name.
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result of the write settings permission request
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingPermissionRequestCode != -1) &&
					(pendingPermissionTrackIndex != -1)) {
					requestStorageAndSave(pendingPermissionRequestCode,
						pendingPermissionTrackIndex);
				}
			}

			else {
				pendingPermissionRequestCode = -1;
				pendingPermissionTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());

					intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);

					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
					return;
				}
			}

			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass()));
					return;
				}
			}

			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
					return;
				}
			}

			else {
				// Previous and next go to the service only when it plays this playlist. Otherwise
				// they move the playlist's own position and redraw the list, so a later play
				// starts from the new row.
				if (id == R.id.prev) {
					if (isPlaylistActive()) {
						startService(new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass()));
						return;
					}

					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}

						return;
					}

					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}

				if (id == R.id.next) {
					if (isPlaylistActive()) {
						startService(new Intent(audioService.getNextAction(), null, this,
							audioService.getClass()));
						return;
					}

					if (playlist != null) {
						playlist.next(Playlist.TrackAdvance.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}

						return;
					}

					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}

				if (id == R.id.indicator_shuffle) {
					if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
						getString(R.string.audio_shuffle_is_on);
						return;
					}

					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
					return;
				}

				// Repeat cycles off, one track, all tracks, then back to off, and the toast names
				// the new mode.
				if (id == R.id.indicator_repeat) {
					Playlist.RepeatMode repeatMode =
						(playlist != null) && (playlist.repeatMode != null)
							? playlist.repeatMode : Playlist.RepeatMode.OFF;

					switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						return;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
						break;
					default:
						break;
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		// Items with id -1 carry no track index, so they go to the base class.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		// Track info
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem selected = playlist.getItem(itemId);

				if (selected != null) {
					trackInfoItem = selected;
					// Only the progress dialog is shown here; onPrepareDialog starts the fetch for
					// trackInfoItem.
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}

			return true;
		}

		// Groups 1 to 3 set a ringtone, notification sound or alarm when that feature's flag is
		// on. The chain runs write-settings access first, then the storage permission, then
		// setRingtone with type 1, 2 or 4.
		switch (groupId) {
		case 1: {
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestStorageAndSave(1, itemId);
				}

				else {
					requestWriteSettingsPermission(1, itemId);
				}
			}

			break;
		}

		case 2: {
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestStorageAndSave(2, itemId);
				}

				else {
					requestWriteSettingsPermission(2, itemId);
				}
			}

			break;
		}

		case 3: {
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestStorageAndSave(3, itemId);
				}

				else {
					requestWriteSettingsPermission(3, itemId);
				}
			}

			break;
		}

		case 4: {
			if (shareEnabled) {
				Intent shareIntent = null;

				if (playlist != null) {
					AudioItem selected = playlist.getItem(itemId);

					if (selected != null) {
						// describeTrack already wraps its text in listening_to.
						String text = describeTrack(selected);
						String shareText = text.length() == 0
							? getString(R.string.listening_to,
								AppUtils.getAppName(this, swatchColor))
							: text;

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					}

					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
					}
				}

				else {
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}

			break;
		}

		// Download and play
		case 11: {
			if (playlist != null) {
				AudioItem selected = playlist.getItem(itemId);

				// Only remote items that are not live streams can be downloaded.
				if ((selected != null) && selected.isRemote() &&
					!selected.type.isLiveStream()) {
					// A fresh request code keeps this pending play intent separate from earlier
					// ones.
					int requestCode = RequestCodes.next();

					PendingIntent playIntent = buildPendingPlayIntent(
						this, playlist, itemId, selected.title, requestCode);

					if (playIntent != null) {
						// With the cache service bound, the download starts directly. Otherwise a
						// DOWNLOAD intent starts the service with the uri, autoplay on and the
						// pending play intent to fire.
						if (audioCacheService != null) {
							audioCacheService.download(selected.uri, false, true, playIntent);
						}

						else {
							Intent serviceIntent = new Intent(
								"com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);

							serviceIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI",
								selected.uri);
							serviceIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY",
								true);
							serviceIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY_INTENT",
								playIntent);

							startService(serviceIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}

					else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
					}
				}
			}

			break;
		}

		// Download
		case 12: {
			if (playlist != null) {
				AudioItem selected = playlist.getItem(itemId);

				if ((selected != null) && selected.isRemote() &&
					!selected.type.isLiveStream()) {
					// Uses the same bound or unbound split as download-and-play, but with autoplay
					// off.
					if (audioCacheService == null) {
						Intent serviceIntent = new Intent(
							"com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);

						serviceIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI",
							selected.uri);
						serviceIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY",
							false);

						startService(serviceIntent);
					}

					else {
						audioCacheService.download(selected.uri, false);
					}
				}
			}

			break;
		}

		// Cancel download
		case 13: {
			if ((playlist != null) && (audioCacheService != null)) {
				AudioItem selected = playlist.getItem(itemId);

				if (selected != null) {
					audioCacheService.cancelDownload(selected.uri);
				}
			}

			break;
		}

		// Stream, play
		case 14:
		case 15: {
			// playTrack resumes from the cached position when one is stored.
			playTrack(itemId);

			getEventName();
			getActivityTitleForAnalytics();
			break;
		}

		// Pause
		case 16: {
			// Pause and stop act only when the row is the service's current track in this
			// playlist.
			if ((audioService != null) && (playlist != null) &&
				playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.playerType = 2;
				audioService.setActive(true);

				startService(new Intent(audioService.getPauseAction(), null, this,
					audioService.getClass()));
			}

			break;
		}

		// Stop
		case 17: {
			if ((audioService != null) && (playlist != null) &&
				playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.playerType = 2;
				audioService.setActive(true);

				startService(new Intent(audioService.getStopAction(), null, this,
					audioService.getClass()));
			}

			break;
		}

		// Rewind
		case 18: {
			// Rewinding the current row seeks the service to 0. For any row, the cached resume
			// position is reset to 0 so a later play starts from the beginning. The list is
			// redrawn only if something changed.
			if ((audioService != null) && (playlist != null)) {
				boolean changed = false;

				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					audioService.seekTo(0);

					if (audioCacheService != null) {
						audioCacheService.setValue(playlist.getUri(itemId), 0);
					}

					changed = true;
				}

				else if (audioCacheService != null) {
					audioCacheService.setValue(playlist.getUri(itemId), 0);
					changed = true;
				}

				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}

			break;
		}

		// Delete
		case 19: {
			if (playlist != null) {
				AudioItem selected = playlist.getItem(itemId);

				if (selected != null) {
					// Deletion goes through the bound service, or starts the service with a DELETE
					// intent when it is not bound.
					if (audioCacheService == null) {
						Intent serviceIntent = new Intent(
							"com.ValraDex.Humood_Al_Khudher.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);

						serviceIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI",
							selected.uri);

						startService(serviceIntent);
					}

					else {
						audioCacheService.delete(selected.uri);
					}
				}
			}

			break;
		}

		// Unknown groups go to the base class; handled groups return true.
		default: {
			return super.onContextItemSelected(item);
		}
		}

		return true;
	}

	@Override
	public void onCreate(Bundle bundle) {
		// Sets up the list and restores the saved dialog and refresh state, then gets a playlist.
		// If the manager is busy, its broadcast will deliver one; otherwise it comes from the
		// saved JSON when the tracks are expandable, or is built straight from the resource
		// arrays.
		super.onCreate(bundle);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast28927_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Filled only once, since the field starts at -1.
		if (swatchColor == -1) {
			swatchColor = AppUtils.getAppTitleId(this);
		}

		boolean restoringTrackInfo;

		if (bundle != null) {
			restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBad7Html = bundle.getString("LastBad7Html");
			trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");

			// A fetch cut short by recreation also counts as restoring track info.
			if (trackInfoItem != null) {
				restoringTrackInfo = true;
			}

			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");

			if (statusText != null) {
				setStatusText(statusText);
			}

			startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}

		else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();

		// Auto-play extras are read only on a fresh start, so a rotation does not replay the
		// request.
		if ((intent != null) && (bundle == null)) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Play-first is always off here; only an explicit AutoPlayTrack index triggers playback.
		autoPlayFirstTrack = false;

		// When the manager is already busy its broadcast will deliver the playlist, so no new load
		// starts.
		if (!Podcast28927_PlaylistManager.isBusyLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Podcast28927_track_types,
				R.array.Podcast28927_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// The maximum age is one day (86400000 ms) normally, and 0 when track info is
				// being shown or restored.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}

			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Podcast28927/podcast_playlist_12";

				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
					R.array.Podcast28927_track_files,
					R.array.Podcast28927_track_titles,
					R.array.Podcast28927_track_descriptions,
					R.array.Podcast28927_track_types);

				resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
				resourceBuilder.shuffleMode = currentShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.activityClassName = "com.ValraDex.Humood_Al_Khudher.Podcast28927_Episode";

				playlist = resourceBuilder.build();

				// A resource-built playlist is shown at once; onServiceConnected later decides
				// whether the service adopts it.
				updateList();
			}
		}

		else {
			if (bundle == null) {
				// Expandability is recomputed only on a fresh start; after recreation the saved
				// flags are kept.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast28927_track_types,
					R.array.Podcast28927_track_files);
			}

			if (Podcast28927_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Sets which audio stream the hardware volume keys control while this activity is in
		// front.
		setVolumeControlStream(3);

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			// The display rotation is recorded once, at creation.
			displayRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DIALOG_TRACK_INFO: {
			// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
			// scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface di, int which) {
						// Closing the dialog clears the flag, so the dialog is not saved and
						// restored.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface di) {
						showingTrackInfo = false;
					}
				})
				.create();

			break;
		}

		case DIALOG_GETTING_TRACK_INFO: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface di) {
					// Cancelling stops the running loader and forgets the item, so the fetch is
					// not restarted after recreation.
					if (metadataLoader != null) {
						metadataLoader.cancel(true);
						metadataLoader = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});

			break;
		}

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenActionReady) {
				showRefreshProgress();
			}
		}

		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class's three-argument overload finishes building the menu.
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		if (metadataLoader != null) {
			metadataLoader.cancel(true);
			metadataLoader = null;
		}

		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Opens the episode screen for the current track only when the service plays this playlist
		// and has a current index; otherwise a toast says there is no current track.
		case R.id.goto_current_track: {
			if ((playlist != null) && (audioService != null)) {
				boolean active = playlist.isSameAs(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();

				if (active && (currentIndex != -1)) {
					Intent intent = new Intent(this, Podcast28927_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentIndex);

					Podcast28927_PlaylistManager.setLoadedPlaylist(playlist);

					startActivity(intent);
					return true;
				}
			}

			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			return true;
		}

		case R.id.preferences: {
			startActivity(new Intent(this, PodcastPreferences.class));
			return true;
		}

		case R.id.refresh: {
			// The scroll position is saved first so updateList can restore it when the refreshed
			// playlist arrives.
			saveScrollPosition();
			refreshPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			return true;
		}

		// Repeat choices from the menu pass no description, so no toast appears; without a
		// playlist they fall through to the base class.
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				return true;
			}

			break;
		}

		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				return true;
			}

			break;
		}

		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				return true;
			}

			break;
		}

		case R.id.share: {
			String text = "";

			// While the service is active, the share text is its now-playing text, unless that is
			// the no-track placeholder, followed by the current uri. Otherwise the playlist's
			// current track is described. With neither, the app name goes into the listening_to
			// text.
			if ((audioService != null) && audioService.isActive()) {
				String nowPlaying = audioService.getNowPlayingText();

				if ((nowPlaying != null) &&
					(nowPlaying.length() > 0) &&
					!nowPlaying.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, nowPlaying);
				}

				AudioItem currentItem = audioService.getCurrentItem();

				if (currentItem != null) {
					if (text.length() > 0) {
						text = text + " ";
					}

					text = text + currentItem.uri;
				}
			}

			else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				text = describeTrack(playlist.getCurrentItem());
			}

			String shareText = text.length() == 0
				? getString(R.string.listening_to, AppUtils.getAppName(this, swatchColor))
				: text;

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

			startActivity(shareIntent);
			return true;
		}

		// Shuffle choices change only the local playlist's mode.
		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

			if (playlist != null) {
				playlist.shuffleMode = shuffleMode;
				return true;
			}

			break;
		}

		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;

			if (playlist != null) {
				playlist.shuffleMode = shuffleMode;
				return true;
			}

			break;
		}

		case R.id.stop: {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this,
					audioService.getClass()));
			}

			return true;
		}

		default: {
			break;
		}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		saveScrollPosition();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// Skipped unless the dialog is meant to be showing and its view exists.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (titleText != null) {
					titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
						? trackInfoTitle
						: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

				// Artist, album, year, statistics and description each show their heading, divider
				// and text only when their text is non-empty, and hide all three otherwise.
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}

				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}

				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}

				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}

				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the saved scroll position
						final ScrollView scroller =
							(ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scroller != null) {
							// Posted so the saved offset is applied after the view has laid out
							// the new text.
							scroller.post(
								new Runnable() {
								@Override
								public final void run() {
									scroller.scrollTo(0, trackInfoScrollY);
								}
							});
						}

						return;
					}
				}

				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}

				return;
			}
		}

		else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Picks a fetcher by item kind: live streams, assets and other items each use their
			// own task, and all of them report back through showTrackInfo.
			final AudioItem pending = this.trackInfoItem;

			if (pending != null) {
				if (pending.type.isLiveStream()) {
					// A stream whose last fetch failed is shown at once with empty statistics
					// instead of being fetched again.
					if (isNewStreamUri(pending.uri)) {
						this.trackInfoItem = pending;

						MetadataFetcher fetcher = new MetadataFetcher(
							new MetadataFetcher.LoadListener() {
							@Override
							public void onMetadataLoaded(ListenerStats stats) {
								showTrackInfo(pending, stats, null);
							}

							@Override
							public void onLoadError(String uri, int code) {
								// Only codes -3 and -1 record the uri.
								if ((code == -3) || (code == -1)) {
									lastBad7Html = uri;
								}
							}
						});

						metadataLoader = fetcher;
						fetcher.execute(new String[] {pending.uri});
						return;
					}

					showTrackInfo(pending, ListenerStats.empty(), null);
					return;
				}

				this.trackInfoItem = pending;

				TrackInfoListener listener =
					new TrackInfoListener() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						showTrackInfo(pending, ListenerStats.empty(), info);
					}
				};

				// Assets are opened under the playlist folder when one is set; for example, folder
				// audio and uri a.mp3 give audio/a.mp3.
				if (pending.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(listener);
					metadataLoader = assetTask;

					try {
						String uri = pending.uri;
						String audioFolder = playlist.folder;
						String path = (audioFolder != null) && !"".equals(audioFolder)
							? audioFolder + "/" + uri
							: uri;

						assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						return;
					}

					catch (IOException exception) {
						// If the asset cannot be opened, the dialog still appears, without tags;
						// it is posted because this code runs inside onPrepareDialog.
						exception.printStackTrace();

						metadataLoader = null;
						this.trackInfoItem = null;

						if (handler != null) {
							handler.post(
								new Runnable() {
								@Override
								public void run() {
									showTrackInfo(pending, ListenerStats.empty(), null);
								}
							});
						}

						return;
					}
				}

				RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
				metadataLoader = remoteTask;
				remoteTask.execute(new String[] {pending.uri});
				return;
			}

			// With no pending item, the progress dialog is removed on a later pass of the message
			// loop rather than from inside its own prepare call.
			if (handler != null) {
				handler.post(
					new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoItem = menu.findItem(R.id.goto_current_track);

		if (gotoItem != null) {
			Playlist currentPlaylist = this.playlist;
			boolean visible = false;

			if ((currentPlaylist != null) && (audioService != null)) {
				boolean active = this.playlist.isSameAs(audioService.getPlaylist());
				int currentIndex = this.playlist.getCurrentIndex();

				if (active && (currentIndex != -1)) {
					visible = true;
				}
			}

			gotoItem.setVisible(visible);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if ((grantResults.length > 0) && (grantResults[0] == 0)) {
				setRingtone(pendingPermissionTrackIndex, 1);
			}

			break;
		case 2:
			if ((grantResults.length > 0) && (grantResults[0] == 0)) {
				setRingtone(pendingPermissionTrackIndex, 2);
			}

			break;
		case 3:
			if ((grantResults.length > 0) && (grantResults[0] == 0)) {
				setRingtone(pendingPermissionTrackIndex, 4);
			}

			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingPermissionRequestCode = -1;
		pendingPermissionTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.onActivityRestart();

			PlaylistManagerStatus status = Podcast28927_PlaylistManager.getStoredStatus(this);

			if (status == PlaylistManagerStatus.EXPANDED) {
				refreshPlaylist();
				return;
			}

			if (status == PlaylistManagerStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		if (trackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		bundle.putString("LastBad7Html", lastBad7Html);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog view only while the dialog is showing;
		// otherwise no offset is stored and onCreate falls back to 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);

			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The default play mode is reloaded from preferences on every start.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;

			Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.START", null, this,
				AudioService.class);

			intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);

			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;

			Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.START", null,
				getApplicationContext(), AudioCacheService.class);

			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it.
			startService(intent);
			// BIND_IMPORTANT raises the bound service's priority to match this foreground
			// activity.
			bindService(intent, audioCacheServiceConnection,
				Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}

		else if (cacheServiceBound && (audioCacheService != null)) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteFile("Podcast28927_cache.dat");
		}

		// Receivers are created and registered once per start, then unregistered and nulled in
		// onStop; the null check prevents a second registration.
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DELETED");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.LOADED");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();

			if (audioCacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ValraDex.Humood_Al_Khudher.broadcast.STATE_CHANGED");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.POSITION_CHANGED");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.TRACK_CHANGED");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ValraDex.Humood_Al_Khudher.Podcast28927.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.Podcast28927.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.Podcast28927.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.Podcast28927.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.Podcast28927.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Podcast28927_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

		if (adapter != null) {
			adapter.setCacheListing((CacheListing) null);
		}

		// requestSave receives the service reference before it is cleared below.
		AudioCacheService.requestSave(this, audioCacheService);

		if (cacheServiceBound || cacheServiceBinding) {
			unbindService(audioCacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			audioCacheService = null;
		}

		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int toolbarTitleColor) {
		// -1 means no color, so the previous toolbar color is kept.
		if (color != -1) {
			toolbarColor = color;
		}
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Ids of the managed track info and progress dialogs.
	 */
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the write-settings screen, checked in onActivityResult.
	 */
	private final static int REQUEST_WRITE_SETTINGS = 50;

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.ValraDex.Humood_Al_Khudher.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ValraDex.Humood_Al_Khudher.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Applies playlist manager results. A loaded or expanded playlist replaces the current
		 * one, takes over the service's selection and is shown. A failed load triggers a full
		 * rebuild, and ERROR_EXPANDING clears the spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean updateService = true;

			if ("com.ValraDex.Humood_Al_Khudher.Podcast28927.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service gets the new playlist below only if it is bound and holds either no
				// playlist or one that is the same as the current one; a service playing something
				// else is left alone.
				if ((audioService == null) ||
					((audioService.getPlaylist() != null) &&
					 !audioService.getPlaylist().isSameAs(playlist))) {
					updateService = false;
				}

				// The repeat mode comes from what the service stored, defaulting to off.
				Playlist.RepeatMode repeatMode = AudioService.storedRepeatMode(Podcast28927.this, Playlist.RepeatMode.OFF);
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist loaded = Podcast28927_PlaylistManager.getLoadedPlaylist();

				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateSelectionFromService(playlist);
					updateList();
					// The loaded playlist is saved straight back through the manager.
					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				return;
			}

			if ("com.ValraDex.Humood_Al_Khudher.Podcast28927.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// There is no usable saved playlist, so it is rebuilt from the resource arrays.
				refreshPlaylist();
				return;
			}

			if ("com.ValraDex.Humood_Al_Khudher.Podcast28927.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if ((audioService == null) ||
					((audioService.getPlaylist() != null) &&
					 !audioService.getPlaylist().isSameAs(playlist))) {
					updateService = false;
				}

				// An expanded playlist starts with repeat off. It is not saved here, because the
				// expand request already asked the manager to save after expanding.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist expanded = Podcast28927_PlaylistManager.getLoadedPlaylist();

				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateSelectionFromService(playlist);
					updateList();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				hideRefreshProgress();
				return;
			}

			// Only ERROR broadcasts reach this block. ERROR_EXPANDING clears the refresh spinner,
			// and other statuses are ignored. PlaylistManagerStatus.valueOf throws
			// IllegalArgumentException for a name it does not know.
			if (!"com.ValraDex.Humood_Al_Khudher.Podcast28927.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
				"com.ValraDex.Humood_Al_Khudher.Podcast28927.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.STATUS");

				if (status != null) {
					PlaylistManagerStatus playlistStatus = PlaylistManagerStatus.valueOf(status);

					switch (playlistStatus) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Reacts to cache service broadcasts. Status changes and reloaded cache files redraw the
		 * list, while deletions of this playlist's files and error messages show toasts.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}

			if (!"com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADED".equals(action) &&
				!"com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DELETED".equals(action)) {
					String uri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");

					// Deletions of files from other playlists raise no toast.
					if ((uri != null) && (uri.length() > 0) && (playlist != null) &&
						(playlist.indexOfUri(uri) != -1)) {
						Toast.makeText(Podcast28927.this, R.string.downloaded_file_deleted,
							Toast.LENGTH_LONG).show();
					}

					return;
				}

				if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.LOADED".equals(action)) {
					String filename = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FILENAME");

					// Only the two cache files this activity uses trigger a resync.
					if ((filename != null) &&
						(filename.equals("audio_cache.dat") || filename.equals("Podcast28927_cache.dat"))) {
						startCacheSync();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}

					return;
				}

				if (!"com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.CANCELLED".equals(action) &&
					"com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.ERROR_MESSAGE");

					if ((errorMessage != null) && (errorMessage.length() > 0)) {
						Toast.makeText(Podcast28927.this, errorMessage, Toast.LENGTH_LONG).show();
					}
				}

				return;
			}

			String uri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");

			if ((uri != null) && (uri.length() > 0) && (playlist != null)) {
				playlist.indexOfUri(uri);
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every playback broadcast is ignored unless the service is playing this playlist.
			if (!isPlaylistActive()) {
				return;
			}

			if ("com.ValraDex.Humood_Al_Khudher.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.STATE");
				intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}

			// Position broadcasts move the seek bar and the time text when a seek bar is set.
			if ("com.ValraDex.Humood_Al_Khudher.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTime(formatTime(position));
				}

				return;
			}

			if ("com.ValraDex.Humood_Al_Khudher.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				return;
			}

			if (!"com.ValraDex.Humood_Al_Khudher.broadcast.TRACK_CHANGED".equals(action) &&
				"com.ValraDex.Humood_Al_Khudher.broadcast.ERROR".equals(action)) {
				// A playback error replaces the status text.
				String errorMessage = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	Brings the cache states of the playlist items in line with the files on
	storage and the service's playback state.
	*/
	final class CacheSyncTask extends AsyncTask {
		public CacheSyncTask() {}

		@Override
		protected final Object doInBackground(Object[] params) {
			// Fields are copied to locals first, because the main thread can change or clear them
			// while this runs; onStop, for example, nulls the cache service.
			Playlist currentPlaylist = playlist;
			AudioService currentService = audioService;
			AudioCacheService currentCache = audioCacheService;
			boolean changed = false;

			if ((currentPlaylist != null) && (currentCache != null)) {
				// Storage availability and the auto-download setting are read once per pass.
				boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
				boolean networkAvailable = StorageUtils.isAutoDownloadEnabled();

				if (currentService != null) {
					boolean playlistActive = currentPlaylist.isSameAs(currentService.getPlaylist());
					// Rows are compared with the service's current item only when this playlist is
					// active; otherwise they are compared with AudioItem.empty().
					AudioItem currentItem = playlistActive ? currentService.getCurrentItem() : AudioItem.empty();
					int count = currentPlaylist.size();

					// The loop checks isCancelled before each item, so cancelling in onStop ends
					// the pass without visiting the remaining rows.
					for (int index = 0; (index < count) && !isCancelled(); index++) {
						AudioItem item = currentPlaylist.getItem(index);

						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);

							if (currentCache.contains(uri)) {
								CacheItem cacheItem = currentCache.getItem(uri);

								// A downloaded flag is cleared when storage is unavailable or the
								// file is gone. A DOWNLOADED state without the flag is confirmed
								// if the file exists, or reset to NONE if it does not.
								if (cacheItem.downloaded) {
									if (!(storageAvailable && isCachedFilePresent(currentCache, cacheItem.fileName))) {
										currentCache.setDownloaded(uri, false);
										changed = true;
									}
								}

								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && isCachedFilePresent(currentCache, cacheItem.fileName)) {
										currentCache.setDownloaded(uri, true);
									}

									else {
										currentCache.setState(uri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState status = cacheItem.state;

								// Queued remote items that are not live streams resume downloading
								// when auto-download is on.
								if (networkAvailable && (status == CacheItem.CacheState.QUEUED)) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										currentCache.download(item.uri, false);
									}
								}

								else if (((status == CacheItem.CacheState.PLAYING) ||
										  (status == CacheItem.CacheState.STREAMING)) &&
										 (!playlistActive || !isCurrent)) {
									// A row still marked playing or streaming that is no longer
									// the service's current track becomes STOPPED.
									currentCache.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current row's state follows the service: streaming or playing
							// while it plays, paused while it is paused, and left as it is in any
							// other state.
							if (playlistActive && isCurrent) {
								CacheItem.CacheState newStatus;

								if (currentService.isPlaying()) {
									if (currentService.isStreaming()) {
										newStatus = CacheItem.CacheState.STREAMING;
									}

									else {
										newStatus = CacheItem.CacheState.PLAYING;
									}
								}

								else {
									if (!currentService.isPaused()) {
										continue;
									}

									newStatus = CacheItem.CacheState.PAUSED;
								}

								currentCache.setState(uri, newStatus);
								changed = true;
							}
						}
					}
				}

				else {
					// Without a playback service, only the file checks run.
					int count = currentPlaylist.size();

					for (int index = 0; (index < count) && !isCancelled(); index++) {
						AudioItem item = currentPlaylist.getItem(index);

						if (item != null) {
							String uri = item.uri;

							if (currentCache.contains(uri)) {
								CacheItem cacheItem = currentCache.getItem(uri);

								if (cacheItem.downloaded) {
									if (storageAvailable && isCachedFilePresent(currentCache, cacheItem.fileName)) {
										continue;
									}

									currentCache.setDownloaded(uri, false);
								}

								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (storageAvailable && isCachedFilePresent(currentCache, cacheItem.fileName)) {
										currentCache.setDownloaded(uri, true);
									}

									else {
										currentCache.setState(uri, CacheItem.CacheState.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			}

			else if (playlist != null) {
				AudioCacheService service = audioCacheService;
			}

			// The Boolean result tells onPostExecute whether to redraw.
			return changed;
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;

			if (!isCancelled() && changed && (recyclerView != null)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
