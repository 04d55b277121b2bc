/*
 * Lists a podcast's episodes and lets the user play, download, share or inspect them, while actual
 * playback happens in a bound audio service and download state lives in a bound audio cache
 * service. The episode list comes either straight from resource arrays or, when those arrays need
 * expanding, from a playlist manager service that loads, expands and saves it and replies through
 * local broadcasts. onStart binds both services and registers four broadcast receivers, and onStop
 * undoes all of it, so every action checks for a missing service or playlist, since binding
 * completes later. The shared playlist, audio service and cache service fields tie the pieces
 * together. The list adapter, the context menu, the options menu and a background sync task all
 * read them, and the connection callbacks and manager broadcasts replace them. Track info is
 * fetched asynchronously behind a progress dialog, and ringtone setting waits for storage and
 * system-settings permission results.
 */
package com.ValraDex.Humood_Al_Khudher;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
 * The activity is its own click listener for the transport buttons. It is also the adapter's
 * item-click and context-menu listener, which is why refreshList passes this three times to the
 * AudioListAdapter constructor.
 */
public class Podcast28918 extends AndromoActivity
	implements View.OnClickListener,
	AudioListAdapter.ItemClickListener,
	AudioListAdapter.ContextMenuListener
{
	// Dialogs
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Managed dialog ids for showDialog and removeDialog. The preparing dialog is shown first
	 * while metadata loads, and showTrackInfo then removes it and shows the track info dialog.
	 */
	private static final int DIALOG_AUDIO_PREPARING = 3;

	// Context menu groups; the item id of each entry is the track index
	private static final int PERMISSION_GROUP_1 = 1;        // set as ringtone
	/**
	 * The three permission groups also serve as request codes for requestPermissions, so
	 * onRequestPermissionsResult can tell which kind of sound to set from the code alone.
	 */
	private static final int PERMISSION_GROUP_2 = 2;        // set as notification sound
	private static final int PERMISSION_GROUP_3 = 3;        // set as alarm sound
	private static final int CONTEXT_SHARE = 4;
	private static final int CONTEXT_TRACK_INFO = 6;
	/**
	 * Download, cancel and stream entries are built only for remote items not yet downloaded;
	 * play, delete and most pause or stop entries belong to the other branch of
	 * onCreateItemContextMenu.
	 */
	private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_DOWNLOAD = 12;
	private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_STREAM = 14;
	private static final int CONTEXT_PLAY = 15;
	private static final int CONTEXT_PAUSE = 16;
	private static final int CONTEXT_STOP = 17;
	private static final int CONTEXT_REWIND = 18;
	private static final int CONTEXT_DELETE_FROM_CACHE = 19;

	/**
	 * Gates the download and download-and-play entries of the context menu; the other cache
	 * entries do not depend on it.
	 */
	private static boolean downloadsEnabled;

	// parent activity stuff
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	/**
	 * Last text put in the track title view, kept so it can be written to and restored from the
	 * saved instance state under the StatusText key.
	 */
	private String trackTitle;
	/**
	 * Taken from the binder when the audio connection completes. Because binding is asynchronous,
	 * every caller tests it for null before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	/**
	 * The requested flag blocks a second bindService call while the connection is still pending,
	 * and onStop unbinds when either flag is set.
	 */
	private boolean cacheBindRequested;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Holds only the most recently started sync task, which is the one onStop cancels.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated once when the track info dialog is first created; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset from it.
	 */
	private View infoDialogView;

	/**
	 * Track info dialog contents. They are filled by fillTrackInfo or restored from the saved
	 * bundle, and onPrepareDialog reads them when the dialog is shown.
	 */
	int infoScrollY;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * Item whose metadata is being fetched. Non-null marks the progress phase, and it is saved as
	 * a parcelable so the fetch restarts after the activity is recreated.
	 */
	AudioItem pendingInfoItem;
	/**
	 * Running metadata task; it is cancelled when the progress dialog is cancelled or the activity
	 * is destroyed.
	 */
	MetadataLoader infoTask;
	/**
	 * Volatile so that a value written by a loader callback is seen by the main thread. It holds
	 * the html from the last stats fetch that failed with code -3 or -1.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays need the playlist manager to expand them. The playlist then
	 * arrives by broadcast and is saved to JSON whenever the activity stops.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both the playlist and the service are ready. onCreate clears
	 * it, and the connection callback and refreshList clear it after acting on it.
	 */
	private boolean autoPlayPending;
	private boolean configRetained;

	protected RecyclerView records;
	protected LinearLayoutManager layoutManager;

	// Options menu
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that the refresh spinner should appear once the options menu exists; it is saved
	 * across recreation.
	 */
	private boolean progressVisible;
	/**
	 * Decides whether the refresh action stays in the options menu at all.
	 */
	private boolean needsRefresh;

	/**
	 * True from the moment the track info dialog is shown until its OK button or cancel clears it;
	 * it is saved so the dialog reopens after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Playlist shown by the list. When the service already holds an equivalent list, the service's
	 * instance replaces this one, so both share the same index and state.
	 */
	private Playlist playlist;
	private CacheListing playlistObserver;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;

	// custom toolbar color
	private int toolbarColor;
	/**
	 * -1 means not set yet. onCreate fills it once, and the share fallbacks pass it to
	 * AppUtils.getAppName.
	 */
	int defaultColor = -1;

	/**
	 * -1 in both fields means no ringtone request is pending. Each path that completes or abandons
	 * a request puts both back to -1.
	 */
	private int pendingPermissionGroup = -1;
	private int pendingPermissionItem = -1;
	/**
	 * Refreshed from the podcast preferences on every onStart.
	 */
	private PlaybackMode playMode = PlaybackMode.STREAM;
	/**
	 * A single reused toast, so repeated repeat-mode taps replace the text instead of queueing
	 * more toasts.
	 */
	private Toast toast = null;
	private int pendingColor = -536870913;
	private int appliedColor = -536870913;
	private boolean serviceBound = false;
	/**
	 * Same pattern as the cache flags: requested covers the gap between bindService and
	 * onServiceConnected.
	 */
	private boolean serviceBindRequested = false;
	private boolean storagePermissionPending = false;
	private boolean settingsPermissionPending = false;
	private boolean storagePermission3Pending = false;
	private boolean shareEnabled = false;
	private boolean shareMenuEnabled = false;
	private boolean titleBlinkVisible = false;
	/**
	 * Created on the main thread with the activity, so runnables posted from task callbacks change
	 * dialogs on the UI thread.
	 */
	private final Handler mainHandler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none. It is
	 * played once when both the playlist and the service are present, then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Reconciles this activity's playlist with whatever the audio service already holds, then
	 * starts a cache sync and carries out any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder is expected to be a ServiceBinder whose serviceReference points at an
			// AudioService; the cast fails for any other binder.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			// With no playlist loaded yet nothing is reconciled here; the manager broadcast
			// handlers and refreshList do it once the playlist arrives.
			if(playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service holding a different non-empty list is left alone, so another screen's
				// playback is not replaced. An empty or missing service list simply receives this
				// one.
				if(servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// Adopt the service's copy when it holds the same playlist
					if(playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						// The same player type 2 is written each time this activity hands the
						// service a playlist.
						audioService.playerType = 2;
						audioService.setActive(true);

						AudioListAdapter adapter = (AudioListAdapter) records.getAdapter();
						if(adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}

				// Re-run the sync now that the service's current item is known, so the playing row
				// is marked PLAYING, STREAMING or PAUSED.
				startCacheSync();

				// An explicit track from the intent wins over the generic track-0 request; both
				// are cleared after one play, so rebinding does not replay.
				if(autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if(autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Rebuilds the menu so onPrepareOptionsMenu can show goto_current_track now that the
			// service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared here, so playTrack binds again on its next call; the
			// audioService field keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			// Set the cache list to the correct files for this activity
			cacheService.setCurrentFile("audio_cache.dat");
			// Done on every connect, and again in onStart when the cache is already bound.
			cacheService.mergeAndDeleteFile("Podcast28918_cache.dat");

			// Reactivates the service when it is playing this activity's list, matching what the
			// audio connection does.
			if(audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()))
					audioService.setActive(true);

			// The adapter reads download state per row from the cache service, which it receives
			// as its CacheListing.
			AudioListAdapter adapter = (AudioListAdapter) records.getAdapter();
			if(adapter != null)
				adapter.setCacheListing(cacheService);

			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			playlistObserver = null;

			// Detaching the listing stops rows from querying a service that is no longer
			// connected.
			AudioListAdapter adapter = (AudioListAdapter) records.getAdapter();
			if(adapter != null)
				adapter.setCacheListing((CacheListing) null);
		}
	};

	/**
	 * Each tick flips the current-time view between visible and invisible. Because the flag starts
	 * false, the first tick hides it.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if(currentTimeView != null)
			{
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and time text from the service. It reposts itself every 1000 ms only
	 * while playing, so the loop ends by itself once playback stops.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int seekPos = audioService.getPosition();
					// -1 means the service has no position, so the time reads 0:00 instead of
					// formatting -1.
					if(seekPos != -1)
					{
						seekBar.setProgress(seekPos);
						setCurrentTimeText(getTimeText(seekPos));
					}
					else
					{
						seekBar.setProgress(seekPos);
						setCurrentTimeText("0:00");
					}

					// Keep updating once a second while playing
					if(audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Wraps buildPlayIntent for the cache service to fire after a download. Callers pass a fresh
	 * request code because PendingIntent ignores extras when matching, so two tracks sharing a
	 * code would collapse into one intent.
	 */
	static PendingIntent getPlayPendingIntent(Context context,
		Playlist newList,
		int trackIndex,
		String title,
		int requestCode)
	{
		return PendingIntent.getService(context, requestCode, buildPlayIntent(context, newList, trackIndex, title), 0);
	}

	/**
	 * Builds the PLAY intent the service receives. It carries the track index, player type 2, the
	 * playlist id when present, the manager's action prefix, an optional non-empty title, and a
	 * PendingIntent that starts a load of the saved playlist JSON.
	 */
	private static Intent buildPlayIntent(Context context,
		Playlist newList,
		int trackIndex,
		String title)
	{
		Intent playIntent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.PLAY", null, context, AudioService.class);
		playIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", trackIndex);
		playIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);

		if(newList != null)
			playIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYLIST_ID", newList.id);

		playIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYLIST_MANAGER_PREFIX",
			Podcast28918_PlaylistManager.getActionPrefix());

		if(title != null && !title.isEmpty())
			playIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TITLE", title);

		Intent loadIntent = Podcast28918_PlaylistManager.createLoadIntent(context, "Podcast28918_playlist.json");
		playIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYLIST_LOAD_INTENT",
			PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

		return playIntent;
	}

	/**
	 * Returns a string describing the given audio item for sharing.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		// Worked example with title "Ep 1", album "A", artist "Sam", no date and uri u: the text
		// becomes "Ep 1 (A, Sam) u", wrapped in listening_to. With only an artist it is "Ep 1
		// (Sam) u", and with no title it is just u.
		String msg = "";

		if(item != null)
		{
			String title = item.title;
			if(title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String yearStr = item.date;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (yearStr != null && yearStr.length() > 0);

				if(hasAlbum || hasArtist || hasYear)
				{
					title += " (";

					if(hasAlbum)
					{
						title += album;

						if(hasArtist)
							title += ", " + artist;

						if(hasYear)
						{
							// The date string goes through DateParser and is then shown as an
							// abbreviated date in the device's locale.
							Date yearDate = DateParser.parse(yearStr);
							title += ", " + DateUtils.formatDateTime(this,
									yearDate.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if(hasArtist)
					{
						title += artist;

						if(hasYear)
						{
							Date yearDate = DateParser.parse(yearStr);
							title += ", " + DateUtils.formatDateTime(this,
									yearDate.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if(hasYear)
					{
						Date yearDate = DateParser.parse(yearStr);
						title += DateUtils.formatDateTime(this,
								yearDate.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}

					title += ")";
				}

				msg = (title.length() > 0 ? title + " " : title) + item.uri;
			}
			else
			{
				// Fallback to URL
				String uri = item.uri;
				if(uri != null && uri.length() > 0)
					msg = item.uri;
			}
		}

		return getString(R.string.listening_to, msg);
	}

	/**
	 * Asks for storage permission first. If it is missing, this shows the rationale or requests
	 * the permission directly, using the group as request code, and onRequestPermissionsResult
	 * continues from there. If it is granted, the group maps to a RingtoneManager type at once.
	 */
	private void applyRingtoneAfterPermission(int permissionGroup, int trackIndex)
	{
		pendingPermissionGroup = permissionGroup;
		pendingPermissionItem = trackIndex;

		if(ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation
				showPermissionRationale
				(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch(which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								// Reads the group from the field at click time, because this
								// listener runs after the method has returned.
								ActivityCompat.requestPermissions(Podcast28918.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingPermissionGroup);
								break;

							default:
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionGroup = -1;
								pendingPermissionItem = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingPermissionGroup = -1;
							pendingPermissionItem = -1;
						}
					}
				);
				// The pending fields stay set on purpose: the permission result handler reads
				// pendingPermissionItem to know which track to use.
				return;
			}

			ActivityCompat.requestPermissions(this,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				permissionGroup);
			return;
		}

		// Permission already granted
		switch(permissionGroup)
		{
		case PERMISSION_GROUP_1:
			setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;

		case PERMISSION_GROUP_2:
			setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case PERMISSION_GROUP_3:
			setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
			break;

		default:
			break;
		}

		pendingPermissionGroup = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * Asks the playlist manager to read the saved playlist JSON, passing a maximum age in
	 * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void requestPlaylistLoad(long maxAgeMilliSecs)
	{
		Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.Podcast28918.PlaylistManager.action.LOAD", null,
			this, Podcast28918_PlaylistManager.class);
		intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME", "Podcast28918_playlist.json");
		intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * Displays and populates the Track Info modal dialog.
	 */
	private void showTrackInfo(final AudioItem item, final ListenerStats stats, final TrackInfo tags)
	{
		infoTask = null;
		pendingInfoItem = null;

		if(mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_AUDIO_PREPARING);
					fillTrackInfo(item, stats, tags);
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and to the playlist and stores its enum name under
	 * REPEAT_MODE. A null or empty message skips the toast, which the options-menu variants rely
	 * on.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if(audioService != null)
			audioService.setRepeatMode(repeatMode);

		if(playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences prefs = getSharedPreferences("com.ValraDex.Humood_Al_Khudher.SoundBoardActivity", Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the mode is on disk before this method returns.
				editor.commit();
			}
		}

		if(message != null && message.length() > 0)
		{
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * When real stats are present, the stream's song title goes under the item title after two
	 * line breaks ("Live" plus song "S" gives "Live", blank line, "S"). Five status lines then
	 * make up the stream section.
	 */
	private void fillTrackInfo(AudioItem item, ListenerStats stats, TrackInfo tags)
	{
		String shoutcastText;
		// The empty sentinel is compared by reference, so only the object returned by
		// ListenerStats.empty() counts as having no stats.
		if(stats != null && stats != ListenerStats.empty())
		{
			String newLine = System.getProperty("line.separator");
			infoTitle = (stats.getSongTitle().length() > 0 ?
				item.title + newLine + newLine + stats.getSongTitle() :
				item.title);

			// A non-zero status counts as online.
			shoutcastText = getString(stats.status != 0 ?
					R.string.metadata_status_online
					: R.string.metadata_status_offline)
				+ newLine
				+ getString(R.string.metadata_current_listeners,
					Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))
				+ newLine
				+ getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners))
				+ newLine
				+ getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners))
				+ newLine
				+ getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate));
		}
		else
		{
			infoTitle = item.title;
			shoutcastText = "";
		}

		infoShoutcast = shoutcastText;
		// Artist, album and year come from a file's tags. Without them they are blanked, so those
		// sections of the dialog stay hidden.
		infoArtist = tags != null ? tags.artist : "";
		infoAlbum = tags != null ? tags.album : "";
		infoYear = tags != null ? tags.year : "";
		infoDescription = item.description;
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument;
	 * dismissing the dialog goes to the cancel listener instead.
	 */
	private void showPermissionRationale(String message,
		DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * False when the given cache service is null or the name is null or empty.
	 */
	private boolean cachedFileExists(AudioCacheService service, String fileName)
	{
		return service != null &&
			fileName != null &&
			fileName.length() > 0 &&
			new File(service.getFilePath(fileName)).exists();
	}

	/**
	 * True for any non-null uri unless it equals the recorded html. With lastBadHtml still null,
	 * every non-null uri passes.
	 */
	private boolean hasNewHtml(String uri)
	{
		return
			(uri != null && !uri.equals(lastBadHtml));
	}

	static String getTimeText(int seconds)
	{
		return TimeFormatter.format(seconds);
	}

	/**
	 * From Android M on, writing system settings needs the user to switch it on in a settings
	 * screen. This opens that screen for the app's own package with request code 50, and
	 * onActivityResult resumes from there.
	 */
	private void requestWriteSettingsPermission(int permissionGroup, int trackIndex)
	{
		pendingPermissionGroup = permissionGroup;
		pendingPermissionItem = trackIndex;

		showPermissionRationale(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch(which)
					{
					default:
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionGroup = -1;
						pendingPermissionItem = -1;
						break;

					case DialogInterface.BUTTON_POSITIVE:
						Intent openSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						openSettingsIntent.setData(Uri.parse("package:com.ValraDex.Humood_Al_Khudher"));
						startActivityForResult(openSettingsIntent, 50);
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingPermissionGroup = -1;
					pendingPermissionItem = -1;
				}
			});
	}

	/**
	 * Hands the new playlist to the service, keeping the service's current
	 * track and playback state when it is playing the same playlist.
	 */
	private void syncWithServicePlaylist(Playlist newList)
	{
		if(audioService != null && newList != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				Playlist.init();
				if(!servicePlaylist.matches((Object) playlist))
				{
					if(!servicePlaylist.isSameAs(newList))
						return;

					// Example: the service index is 3, but the playing item now sits at 5 in the
					// new list. The item check fails, and indexOf finds 5.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if(trackIndex == -1 ||
						!AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null)
						{
							trackIndex = newList.indexOf(currentItem);
							if(trackIndex == -1)
								trackIndex = newList.indexOfUri(currentItem.uri);
						}
						else
						{
							trackIndex = -1;
						}
					}

					// An index of -1 or out of range is not applied, so the new list keeps its own
					// current index.
					if(newList.isValidIndex(trackIndex))
						newList.setCurrentIndex(trackIndex);
				}

				newList.state = audioService.getState();
			}

			audioService.setPlaylist(newList);
			audioService.playerType = 2;
		}
	}

	/**
	 * Looks the view up lazily, since it may not exist yet when the title is restored in onCreate.
	 */
	private void setTrackTitle(String title)
	{
		trackTitle = title;
		if(titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if(titleView != null)
			titleView.setText(title);
	}

	/**
	 * The adapter position is used as the playlist index. The service gets this playlist and a
	 * PLAY intent, and startService keeps it running beyond the binding. If the activity is
	 * unbound, it binds with the same intent.
	 */
	private void playTrack(int trackIndex)
	{
		if(playlist != null)
			playlist.setCurrentIndex(trackIndex);

		AudioListAdapter adapter = (AudioListAdapter) records.getAdapter();
		AudioItem audioItem =
			(adapter != null ?
				(AudioItem) adapter.getItem(trackIndex) :
				null);

		if(audioItem != null &&
				audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", trackIndex);

			// Resume from the stored position, if any
			if(cacheService != null)
			{
				// A negative stored value means no saved position, so playback starts at the
				// beginning.
				int seekPos = cacheService.getValue(audioItem.uri);
				if(seekPos >= 0)
					playIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_TO", seekPos);
			}

			startService(playIntent);
			titleView = null;

			if(!serviceBound)
			{
				serviceBindRequested = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks run in order: storage is mounted, a playlist exists, the index is valid, the item is
	 * not a live stream, and for the ringtone type the device has telephony. Each failure shows
	 * its own toast. On success, SetRingtoneService does the work and answers by broadcast.
	 */
	private void setRingtone(int trackIndex, int ringtoneType)
	{
		if(isExternalStorageMounted())
		{
			if(playlist != null)
			{
				AudioItem item = (playlist.isValidIndex(trackIndex) ?
					playlist.getItem(trackIndex) :
					null);

				if(item != null)
				{
					if(item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}

					if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// Start service to convert file and set ringtone
					Intent ringtoneService = new Intent(this, SetRingtoneService.class);
					ringtoneService.putExtra("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.AUDIO_ITEM", item);
					ringtoneService.putExtra("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneService.putExtra("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(ringtoneService);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
			ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Used for freshly expanded playlists; loaded playlists take the stored repeat mode instead.
	 */
	private static Playlist.RepeatMode getDefaultRepeatMode()
	{
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Throws for any type other than the three RingtoneManager constants, which are the only ones
	 * the callers in this activity pass.
	 */
	private String ringtoneTypeName(int ringtoneType)
	{
		int typeStringId;
		switch(ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			typeStringId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			typeStringId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			typeStringId = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}

		return getString(typeStringId);
	}

	private static String getPodcastEventName()
	{
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Registers a template playlist through the manager's static holder, because the intent
	 * carries only resource ids and a file name. The manager builds the list from the four arrays
	 * and saves it. The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void requestPlaylistExpand()
	{
		Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.Podcast28918.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Podcast28918_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Podcast28918/podcast_playlist_2";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = currentPlaybackMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.activityClassName = "com.ValraDex.Humood_Al_Khudher.Podcast28918_Episode";
		Podcast28918_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILES_RES_ID",
			R.array.Podcast28918_track_files);
		intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Podcast28918_track_titles);
		intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Podcast28918_track_descriptions);
		intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Podcast28918_track_types);
		intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME", "Podcast28918_playlist.json");
		intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshSpinner();
	}

	/**
	 * Creates the adapter on first use and otherwise updates its playlist and cache listing. It
	 * then restores the saved scroll position and handles auto-play.
	 */
	private void refreshList()
	{
		if(records == null)
			return;

		if(records.getAdapter() == null)
		{
			records.setAdapter(new AudioListAdapter(this, this, this, playlist, cacheService,
				R.layout.podcast_list_row_podcast28918));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter) records.getAdapter();
			if(adapter != null)
			{
				adapter.setPlaylist(playlist);
				if(cacheService != null)
					adapter.setCacheListing(cacheService);
			}
		}

		restoreListPosition();

		if(playlist != null && audioService != null)
		{
			if(autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so playback starts only when the service is stopped,
				// or paused on a different list. Example: paused on this same list means no
				// auto-play, which avoids restarting the user's paused track.
				if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				if(!autoPlayPending)
					return;

				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	private Playlist.ShuffleMode currentPlaybackMode()
	{
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		if(mode == null)
		{
			if(playlist != null)
				mode = playlist.shuffleMode;
			else if(audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Scrolls to the index saved by saveListPosition, or to the top when none is stored.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if(currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if(currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Stores the first fully visible row. When no row is fully visible the result is -1 and 0 is
	 * stored instead. The playlist's state name and current index are saved alongside.
	 */
	private void saveListPosition()
	{
		if(layoutManager != null)
		{
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(firstVisible == -1)
				firstVisible = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", firstVisible);
					if(playlist != null)
					{
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Routes prev and next to the service, and filters the audio broadcasts.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before Android M the settings permission is granted at install time, so only newer versions
	 * need the runtime check.
	 */
	private boolean canWriteSettings()
	{
		return
			(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
				Settings.System.canWrite(this) : true);
	}

	/**
	 * Each call creates a new task because an AsyncTask instance can only be executed once. The
	 * field then refers to the latest task.
	 */
	private void startCacheSync()
	{
		cacheSyncTask = new CacheSyncTask();
		if(cacheSyncTask != null)
			cacheSyncTask.execute(new Void[0]);
	}

	/**
	 * Returns whether this device has telephony.
	 */
	private boolean hasTelephony()
	{
		// A missing telephony manager counts as telephony, so only a reported PHONE_TYPE_NONE
		// blocks setting a ringtone.
		TelephonyManager telManager =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Returns whether external storage is mounted.
	 */
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expanding the refresh item's action view shows the spinner. Without the item, the flag tells
	 * onCreateOptionsMenu to call this again once the item exists.
	 */
	private void showRefreshSpinner()
	{
		boolean showRefreshSpinner;

		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			showRefreshSpinner = false;
		}
		else
		{
			// Show it once the options menu exists
			showRefreshSpinner = true;
		}

		progressVisible = showRefreshSpinner;
	}

	private void hideRefreshSpinner()
	{
		if(refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

		progressVisible = false;
	}

	/**
	 * The playlist is handed over through the manager's static holder before the service starts,
	 * because the intent carries only the file name. Completion comes back as PLAYLIST_SAVED.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.Podcast28918.PlaylistManager.action.SAVE", null,
			this, Podcast28918_PlaylistManager.class);
		intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME", "Podcast28918_playlist.json");
		Podcast28918_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Opens the episode screen for the tapped position. The playlist is shared through the static
	 * holder, and the launch runs after any interstitial ad. CLEAR_TOP reuses an episode screen
	 * already on the back stack.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if(position < 0)
			return;

		Intent detailIntent = new Intent(this, Podcast28918_Episode.class);
		detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		detailIntent.putExtra("TRACK_INDEX", position);

		Podcast28918_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new AdIntentAction(this, detailIntent));
	}

	/**
	 * Each entry's item id is the track index, which onContextItemSelected reads back. Remote
	 * items not yet downloaded get cache actions; local or downloaded items get player actions.
	 * Example: a remote item in DOWNLOADING gets neither download nor stream, only cancel
	 * download.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
	{
		if(playlist != null &&
			playlist.isValidIndex(trackIndex))
		{
			AudioItem item = playlist.getItem(trackIndex);
			if(item != null)
				menu.setHeaderTitle(item.title);
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if(cacheService != null)
			{
				if(item != null &&
					item.isRemote() &&
					!item.isLocalFile() &&
					!cacheService.isDownloaded(item.uri))
				{
					if(downloadsEnabled)
					{
						boolean canDownload = false;
						if(cacheService != null)
						{
							CacheItem.CacheState state = cacheService.getState(item.uri);
							// STREAMING is allowed for a plain download. Download-and-play is
							// excluded just below while streaming.
							canDownload = (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING &&
								state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING);
						}

						if(canDownload)
						{
							if(cacheService.getState(item.uri) != CacheItem.CacheState.STREAMING)
							{
								menu.add(CONTEXT_DOWNLOAD_AND_PLAY, trackIndex,
									0, R.string.audio_context_menu_download_and_play);
							}

							menu.add(CONTEXT_DOWNLOAD, trackIndex,
								0, R.string.audio_context_menu_download);
						}
					}

					boolean forCancelDownload = (cacheService != null &&
						cacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING);
					if(forCancelDownload)
					{
						menu.add(CONTEXT_CANCEL_DOWNLOAD, trackIndex,
							0, R.string.audio_context_menu_cancel_download);
					}

					boolean canStream = false;
					if(cacheService != null)
					{
						CacheItem.CacheState state = cacheService.getState(item.uri);
						canStream = (state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING &&
								state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING);
					}

					if(canStream)
					{
						menu.add(CONTEXT_STREAM, trackIndex,
							0, R.string.audio_context_menu_stream);
					}

					// Pause, stop and rewind are tied to the service only when it plays this list
					// and this row is its current track.
					boolean onPlaylist = (audioService != null &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(trackIndex));

					if(onPlaylist && audioService.isPlaying())
					{
						menu.add(CONTEXT_PAUSE, trackIndex,
							0, R.string.audio_context_menu_pause);
					}

					// Rewind needs a position above zero. For a row that is not current, a stored
					// cache position above zero offers rewind instead.
					if(onPlaylist && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(CONTEXT_STOP, trackIndex,
							0, R.string.audio_context_menu_stop);

						if(audioService != null && audioService.getPosition() > 0)
						{
							menu.add(CONTEXT_REWIND, trackIndex,
								0, R.string.audio_context_menu_rewind);
						}
					}
					else if(cacheService.getValue(item.uri) > 0)
					{
						menu.add(CONTEXT_REWIND, trackIndex,
							0, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					boolean onPlaylist = (audioService != null &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(trackIndex));
					// Uses the playlist's recorded state rather than asking the service. Preparing
					// counts as pausable, and any non-stopped state can be stopped.
					AudioService.PlaybackState state = playlist.state;

					if(!onPlaylist || state != AudioService.PlaybackState.Playing)
					{
						menu.add(CONTEXT_PLAY, trackIndex,
							0, R.string.audio_context_menu_play);
					}

					if(onPlaylist)
					{
						if(state == AudioService.PlaybackState.Playing ||
							state == AudioService.PlaybackState.Preparing)
						{
							menu.add(CONTEXT_PAUSE, trackIndex,
								0, R.string.audio_context_menu_pause);
						}

						if(state != AudioService.PlaybackState.Stopped)
						{
							menu.add(CONTEXT_STOP, trackIndex,
								0, R.string.audio_context_menu_stop);
						}

						if(audioService != null && audioService.getPosition() > 0)
						{
							menu.add(CONTEXT_REWIND, trackIndex,
								0, R.string.audio_context_menu_rewind);
						}
					}
					else if(cacheService.getValue(item.uri) > 0)
					{
						menu.add(CONTEXT_REWIND, trackIndex,
							0, R.string.audio_context_menu_rewind);
					}

					if(item != null && cacheService.isDownloaded(item.uri))
					{
						menu.add(CONTEXT_DELETE_FROM_CACHE, trackIndex,
							0, R.string.audio_context_menu_delete);
					}
				}
			}

			// Sharing is offered whether or not the cache service is bound.
			if(shareEnabled)
				menu.add(CONTEXT_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast28918_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Parent activity classes come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		Resources res = this.getResources();
		String[] resArr = res.getStringArray(R.array.activity_000_classes);
		return resArr;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request code 50 comes from the write-settings screen. The ringtone flow resumes only if the
	 * permission is now granted and both pending fields are still set; otherwise both are cleared.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == 50)
		{
			if(canWriteSettings())
			{
				if(pendingPermissionGroup != -1 && pendingPermissionItem != -1)
					applyRingtoneAfterPermission(pendingPermissionGroup, pendingPermissionItem);
			}
			else
			{
				pendingPermissionGroup = -1;
				pendingPermissionItem = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play sends the playlist's current index, or 0 without a playlist. Prev and next go to the
	 * service only when it plays this list; otherwise they move the local cursor and redraw the
	 * list. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a null mode treated as
	 * OFF.
	 */
	@Override
	public void onClick(View view)
	{
		if(view == null)
			return;

		int id = view.getId();

		if(id == R.id.play)
		{
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
				startService(playIntent);

				getPodcastEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if(id == R.id.pause)
		{
			if(audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if(id == R.id.stop)
		{
			if(audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if(id == R.id.prev)
		{
			if(isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if(playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = records.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if(id == R.id.next)
		{
			if(isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if(playlist != null)
			{
				playlist.next(Playlist.TrackAdvance.MANUAL);
				RecyclerView.Adapter adapter = records.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if(id == R.id.indicator_shuffle)
		{
			boolean shuffle =
				(currentPlaybackMode() !=
					Playlist.ShuffleMode.SEQUENTIAL);

			Playlist.ShuffleMode newMode;
			int userMessageId;

			if(!shuffle)
			{
				newMode = Playlist.ShuffleMode.SHUFFLE;
				userMessageId = R.string.audio_shuffle_is_on;
			}
			else
			{
				newMode = Playlist.ShuffleMode.SEQUENTIAL;
				userMessageId = R.string.audio_shuffle_is_off;
			}

			String toastMsg = getString(userMessageId);
		}
		else if(id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null ?
				playlist.repeatMode : Playlist.RepeatMode.OFF);
			switch(repeatMode)
			{
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;

			default:
				break;
			}
		}
	}

	/**
	 * An item id of -1 is not a track entry, and neither is an unknown group; both go to the
	 * superclass. Every handled group returns true, even when nothing could be done.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int trackIndex = item.getItemId();
		if(trackIndex == -1)
			return super.onContextItemSelected(item);

		AudioItem audioItem;
		int group = item.getGroupId();
		switch(group)
		{
		case CONTEXT_TRACK_INFO:
			if(playlist != null)
			{
				audioItem = playlist.getItem(trackIndex);
				if(audioItem != null)
				{
					// Only stores the item and shows the progress dialog; onPrepareDialog starts
					// the actual fetch.
					pendingInfoItem = audioItem;
					showDialog(DIALOG_AUDIO_PREPARING);
				}
			}
			break;

		case PERMISSION_GROUP_1:
			if(storagePermissionPending)
			{
				if(canWriteSettings())
					applyRingtoneAfterPermission(PERMISSION_GROUP_1, trackIndex);
				else
					requestWriteSettingsPermission(PERMISSION_GROUP_1, trackIndex);
			}
			break;

		case PERMISSION_GROUP_2:
			if(settingsPermissionPending)
			{
				if(canWriteSettings())
					applyRingtoneAfterPermission(PERMISSION_GROUP_2, trackIndex);
				else
					requestWriteSettingsPermission(PERMISSION_GROUP_2, trackIndex);
			}
			break;

		case PERMISSION_GROUP_3:
			if(storagePermission3Pending)
			{
				if(canWriteSettings())
					applyRingtoneAfterPermission(PERMISSION_GROUP_3, trackIndex);
				else
					requestWriteSettingsPermission(PERMISSION_GROUP_3, trackIndex);
			}
			break;

		case CONTEXT_SHARE:
			if(shareEnabled)
			{
				Intent shareIntent = null;
				audioItem = (playlist != null ?
					playlist.getItem(trackIndex) : null);
				int errorMsgId = -1;

				if(audioItem != null)
				{
					String msg = buildNowPlayingText(audioItem);

					if(msg.length() == 0)
						msg = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));

					shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
				}
				else
				{
					errorMsgId =
						(playlist == null ?
							R.string.error_no_playlist :
							R.string.error_could_not_get_selected_item);
				}

				if(shareIntent != null)
				{
					startActivity(shareIntent);
				}
				else if(errorMsgId != -1)
				{
					Toast.makeText(this, errorMsgId, Toast.LENGTH_LONG).show();
				}
			}
			break;

		case CONTEXT_DOWNLOAD_AND_PLAY:
			if(playlist != null)
			{
				audioItem = playlist.getItem(trackIndex);
				if(audioItem != null &&
					audioItem.isRemote() &&
					!audioItem.type.isLiveStream())
				{
					// A fresh request code keeps this PendingIntent apart from ones made for other
					// tracks.
					int requestCode = RequestCodes.next();
					PendingIntent playIntent =
						getPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
					if(playIntent != null)
					{
						// When bound, the service is called directly; otherwise an equivalent
						// DOWNLOAD intent carrying the same uri and auto-play intent starts it.
						if(cacheService != null)
						{
							cacheService.download(audioItem.uri, false, true, playIntent);
						}
						else
						{
							Intent download = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							download.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", audioItem.uri);
							download.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY", true);
							download.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY_INTENT", playIntent);
							startService(download);
						}

						getPodcastEventName();
						getActivityTitleForAnalytics();
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		case CONTEXT_DOWNLOAD:
			if(playlist != null)
			{
				audioItem = playlist.getItem(trackIndex);
				if(audioItem != null &&
					audioItem.isRemote() &&
					!audioItem.type.isLiveStream())
				{
					if(cacheService == null)
					{
						Intent download = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
						download.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", audioItem.uri);
						download.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY", false);
						startService(download);
					}
					else
					{
						cacheService.download(audioItem.uri, false);
					}
				}
			}
			break;

		case CONTEXT_CANCEL_DOWNLOAD:
			if(playlist != null &&
				cacheService != null)
			{
				audioItem = playlist.getItem(trackIndex);
				if(audioItem != null)
					cacheService.cancelDownload(audioItem.uri);
			}
			break;

		case CONTEXT_STREAM:
		case CONTEXT_PLAY:
			playTrack(trackIndex);
			getPodcastEventName();
			getActivityTitleForAnalytics();
			break;

		case CONTEXT_PAUSE:
			if(audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()) &&
				playlist.isCurrentIndex(trackIndex))
			{
				audioService.playerType = 2;
				audioService.setActive(true);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;

		case CONTEXT_STOP:
			if(audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()) &&
				playlist.isCurrentIndex(trackIndex))
			{
				audioService.playerType = 2;
				audioService.setActive(true);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;

		case CONTEXT_REWIND:
			// For the current track this seeks the service to 0 and clears the stored position.
			// For another track only the stored position is reset, which needs the cache service;
			// without it nothing is redrawn.
			if(audioService != null && playlist != null)
			{
				boolean rewound = false;
				if(playlist.isSameAs(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(trackIndex))
				{
					audioService.playerType = 2;
					audioService.setActive(true);
					audioService.seekTo(0);
					if(cacheService != null)
						cacheService.setValue(playlist.getUri(trackIndex), 0);
					rewound = true;
				}
				else if(cacheService != null)
				{
					cacheService.setValue(playlist.getUri(trackIndex), 0);
					rewound = true;
				}

				if(rewound)
				{
					RecyclerView.Adapter adapter = records.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;

		case CONTEXT_DELETE_FROM_CACHE:
			if(playlist != null)
			{
				audioItem = playlist.getItem(trackIndex);
				if(audioItem != null)
				{
					// When the cache service is not bound, a DELETE intent carries the uri to it
					// instead.
					if(cacheService == null)
					{
						Intent delete = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
						delete.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", audioItem.uri);
						startService(delete);
					}
					else
					{
						cacheService.delete(audioItem.uri);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * The recycler and its layout manager are set up before anything that calls refreshList. Saved
	 * state is then restored. After that the playlist either waits for a manager broadcast, is
	 * requested from the saved file, or is built straight from resources.
	 */
	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast28918_activity_title);

		records = (RecyclerView) findViewById(R.id.recycler);
		records.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		records.setLayoutManager(layoutManager);

		if(defaultColor == -1)
			defaultColor = AppUtils.getAppTitleId(this);

		boolean restoringInfo;
		if(bundle != null)
		{
			restoringInfo = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringInfo;
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			// A pending metadata fetch also counts as restoring, so the playlist load asks for a
			// maximum age of 0.
			if(pendingInfoItem != null)
				restoringInfo = true;

			infoTitle = bundle.getString("TrackInfoTitle");
			infoAlbum = bundle.getString("TrackInfoAlbum");
			infoArtist = bundle.getString("TrackInfoArtist");
			infoYear = bundle.getString("TrackInfoYear");
			infoShoutcast = bundle.getString("TrackInfoShoutcast");
			infoDescription = bundle.getString("TrackInfoDescription");
			infoScrollY = bundle.getInt("TrackInfoScrollY", 0);

			trackTitle = bundle.getString("StatusText");
			if(trackTitle != null)
				setTrackTitle(trackTitle);

			progressVisible = bundle.getBoolean("StartProgressWhenActionReady");
			needsRefresh = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringInfo = false;
		}

		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh launch, so recreating the activity does not
		// replay the track.
		if(intent != null && bundle == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// While the manager is already loading or expanding, no new request is sent; its broadcast
		// will deliver the playlist.
		if(!Podcast28918_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28918_track_types,
				R.array.Podcast28918_track_files);
			if(playlistExpandable)
			{
				needsRefresh = true;
				// Accept a day-old playlist unless restoring track info
				requestPlaylistLoad(!showingTrackInfo && !restoringInfo ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Podcast28918/podcast_playlist_2";
				Playlist.PlaylistBuilder resBuilder = builder.fromResources(this, R.array.Podcast28918_track_files,
					R.array.Podcast28918_track_titles,
					R.array.Podcast28918_track_descriptions,
					R.array.Podcast28918_track_types);
				resBuilder.source = Playlist.PlaylistSource.MANUAL;
				resBuilder.shuffleMode = currentPlaybackMode();
				resBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resBuilder.activityClassName = "com.ValraDex.Humood_Al_Khudher.Podcast28918_Episode";
				playlist = resBuilder.build();
				refreshList();
			}
		}
		else
		{
			if(bundle == null)
			{
				// These flags are computed only on a fresh launch; otherwise the values restored
				// from the bundle stand.
				needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28918_track_types,
					R.array.Podcast28918_track_files);
			}

			if(Podcast28918_PlaylistManager.isExpanding(this))
				showRefreshSpinner();
		}

		// Volume keys adjust music volume while this screen is showing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(defaultDisplay != null)
			lastRotation = defaultDisplay.getRotation();
	}

	/**
	 * Managed dialogs are created once per id and prepared on every show. removeDialog discards
	 * one, so the next showDialog creates it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch(id)
		{
		case DIALOG_TRACK_INFO:
			infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(infoDialogView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface di, int which)
					{
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface di)
					{
						showingTrackInfo = false;
					}
				})
				.create();
			break;

		case DIALOG_AUDIO_PREPARING:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface di)
					{
						// Cancelling only aborts a running fetch; without a task the dialog just
						// closes.
						if(infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(DIALOG_AUDIO_PREPARING);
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

	/**
	 * The share item is shown as an action or removed, depending on shareMenuEnabled. The refresh
	 * item is kept only when needsRefresh is set, and a spinner requested before the menu existed
	 * starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

		if(shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if(needsRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(progressVisible)
				showRefreshSpinner();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		if(infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
		// The episode screen opens only when the service plays this list with a current index;
		// otherwise a toast reports that there is no current track.
		case R.id.goto_current_track:
			if(playlist != null && audioService != null)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if(samePlaylist && currentIndex != -1)
				{
					Intent detailIntent = new Intent(this, Podcast28918_Episode.class);
					detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					detailIntent.putExtra("TRACK_INDEX", currentIndex);
					Podcast28918_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(detailIntent);
					return true;
				}
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			return true;

		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			return true;

		case R.id.refresh:
			// The scroll position is saved first so refreshList can restore it after the expanded
			// list arrives.
			saveListPosition();
			requestPlaylistExpand();
			getPodcastEventName();
			getActivityTitleForAnalytics();
			return true;

		case R.id.repeat_mode_all:
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				return true;
			}
			break;

		case R.id.repeat_mode_off:
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				return true;
			}
			break;

		case R.id.repeat_mode_single:
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				return true;
			}
			break;

		// Prefers the service's now-playing text, skipping the no_track placeholder, and appends
		// the current uri. Otherwise it builds the text from the playlist's current item. An empty
		// result falls back to the app name.
		case R.id.share:
			{
				String msg = "";
				if(audioService != null && audioService.isActive())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if(nowPlaying != null && nowPlaying.length() > 0 &&
						!nowPlaying.equals(getString(R.string.no_track)))
					{
						msg = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null)
					{
						if(msg.length() > 0)
							msg = msg + " ";
						msg = msg + currentItem.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					msg = buildNowPlayingText(playlist.getCurrentItem());
				}

				String text = (msg.length() == 0 ?
					getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor)) : msg);

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				return true;
			}

		// Shuffle changes apply to the playlist object only.
		case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				if(playlist != null)
				{
					playlist.shuffleMode = mode;
					return true;
				}
				break;
			}

		case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				if(playlist != null)
				{
					playlist.shuffleMode = mode;
					return true;
				}
				break;
			}

		case R.id.stop:
			if(audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			return true;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position on every pause, so refreshList can restore it later.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListPosition();
		configRetained = false;
	}

	/**
	 * For the info dialog, each of the five sections is shown only when its text is non-empty, and
	 * the title falls back to a placeholder. For the preparing dialog, this picks the fetch that
	 * fits the item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if(id == DIALOG_TRACK_INFO)
		{
			if(showingTrackInfo && infoDialogView != null)
			{
				TextView titleText = (TextView) infoDialogView.findViewById(R.id.title_text);
				if(titleText != null)
				{
					titleText.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle
						: getString(R.string.track_has_no_title));
				}

				View artistHeading = infoDialogView.findViewById(R.id.artist_heading);
				View artistLine = infoDialogView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) infoDialogView.findViewById(R.id.artist_text);
				if(infoArtist != null && infoArtist.length() > 0)
				{
					if(artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if(artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if(artistText != null)
					{
						artistText.setText(infoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if(artistLine != null)
						artistLine.setVisibility(View.GONE);
					if(artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = infoDialogView.findViewById(R.id.album_heading);
				View albumLine = infoDialogView.findViewById(R.id.album_line);
				TextView albumText = (TextView) infoDialogView.findViewById(R.id.album_text);
				if(infoAlbum != null && infoAlbum.length() > 0)
				{
					if(albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if(albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if(albumText != null)
					{
						albumText.setText(infoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if(albumLine != null)
						albumLine.setVisibility(View.GONE);
					if(albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = infoDialogView.findViewById(R.id.year_heading);
				View yearLine = infoDialogView.findViewById(R.id.year_line);
				TextView yearText = (TextView) infoDialogView.findViewById(R.id.year_text);
				if(infoYear != null && infoYear.length() > 0)
				{
					if(yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if(yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if(yearText != null)
					{
						yearText.setText(infoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if(yearLine != null)
						yearLine.setVisibility(View.GONE);
					if(yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
				if(infoShoutcast != null && infoShoutcast.length() > 0)
				{
					if(shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if(shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if(shoutcastText != null)
					{
						shoutcastText.setText(infoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if(shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if(shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = infoDialogView.findViewById(R.id.description_heading);
				View descriptionLine = infoDialogView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) infoDialogView.findViewById(R.id.description_text);
				if(infoDescription != null && infoDescription.length() > 0)
				{
					if(descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if(descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if(descriptionText != null)
					{
						descriptionText.setText(infoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the scroll position after layout
						final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
						if(scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, infoScrollY);
								}
							});
						}
						return;
					}
				}
				else
				{
					if(descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if(descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if(descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
				return;
			}
		}
		else if(id == DIALOG_AUDIO_PREPARING)
		{
			// The final local copy lets the listeners below refer to the item after the field has
			// been cleared.
			final AudioItem infoItem = this.pendingInfoItem;
			if(infoItem != null)
			{
				// Live streams get listener stats. A uri equal to the recorded html skips the
				// fetch and shows empty stats at once.
				if(infoItem.type.isLiveStream())
				{
					if(hasNewHtml(infoItem.uri))
					{
						this.pendingInfoItem = infoItem;
						MetadataFetcher statsTask = new MetadataFetcher(new MetadataFetcher.LoadListener()
						{
							@Override
							public void onMetadataLoaded(ListenerStats stats)
							{
								showTrackInfo(infoItem, stats, null);
							}

							@Override
							public void onLoadError(String html, int code)
							{
								// Only codes -3 and -1 record the html.
								if(code == -3 || code == -1)
									lastBadHtml = html;
							}
						});
						infoTask = statsTask;
						statsTask.execute(new String[] { infoItem.uri });
						return;
					}

					showTrackInfo(infoItem, ListenerStats.empty(), null);
					return;
				}

				this.pendingInfoItem = infoItem;
				TrackInfoListener listener = new TrackInfoListener()
				{
					@Override
					public void onTrackInfo(TrackInfo info)
					{
						showTrackInfo(infoItem, null, info);
					}
				};

				if(infoItem.isAsset())
				{
					AssetMetadataTask assetTask = new AssetMetadataTask(listener);
					infoTask = assetTask;
					try
					{
						String uri = infoItem.uri;
						String folder = playlist.folder;
						// Example: folder "f" and uri "a.mp3" open "f/a.mp3" from the assets; a
						// null or empty folder opens the uri as it stands.
						String path = (folder != null && !"".equals(folder) ? folder + "/" + uri : uri);
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					}
					catch(IOException e)
					{
						// If the asset cannot be opened, the dialog is still shown, without tags,
						// and the pending state is cleared so a later save does not retry.
						e.printStackTrace();
						infoTask = null;
						this.pendingInfoItem = null;
						if(mainHandler != null)
						{
							mainHandler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									showTrackInfo(infoItem, null, null);
								}
							});
						}
						return;
					}
				}

				RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
				infoTask = remoteTask;
				remoteTask.execute(new String[] { infoItem.uri });
				return;
			}

			// Nothing is pending, so the progress dialog is removed. The removal is posted because
			// this runs while the dialog is being prepared.
			if(mainHandler != null)
			{
				mainHandler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(DIALOG_AUDIO_PREPARING);
					}
				});
			}
		}
	}

	/**
	 * goto_current_track shows only when the service plays this list and the list has a current
	 * index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if(item != null)
		{
			boolean visible = false;
			if(playlist != null && audioService != null)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if(samePlaylist && currentIndex != -1)
					visible = true;
			}
			item.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request codes are the permission groups. A grant sets the stored track as that kind of
	 * sound. The pending fields are cleared afterwards in every case, including denial and unknown
	 * codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
		case PERMISSION_GROUP_1:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
			break;

		case PERMISSION_GROUP_2:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case PERMISSION_GROUP_3:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingPermissionGroup = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * For an expandable playlist, the manager's last status decides what happens: EXPANDED expands
	 * again, and SAVED reloads with a one-day maximum age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if(playlistExpandable)
		{
			AdLoader.onActivityRestart();
			PlaylistManagerStatus status = Podcast28918_PlaylistManager.readStatus(this);
			if(status == PlaylistManagerStatus.EXPANDED)
			{
				requestPlaylistExpand();
				return;
			}
			if(status == PlaylistManagerStatus.SAVED)
				requestPlaylistLoad(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The pending item is saved only when set; onCreate treats its presence as a fetch to restart.
	 * The scroll offset is read from the live dialog view, since that is the only place it is
	 * kept.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);

		if(pendingInfoItem != null)
			bundle.putParcelable("GettingTrackInfo", pendingInfoItem);

		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if(showingTrackInfo && infoDialogView != null)
		{
			View scrollView = infoDialogView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
				infoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", infoScrollY);
			}
		}

		bundle.putString("TrackInfoTitle", infoTitle);
		bundle.putString("TrackInfoAlbum", infoAlbum);
		bundle.putString("TrackInfoArtist", infoArtist);
		bundle.putString("TrackInfoYear", infoYear);
		bundle.putString("TrackInfoShoutcast", infoShoutcast);
		bundle.putString("TrackInfoDescription", infoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", progressVisible);
		bundle.putBoolean("NeedRefreshAction", needsRefresh);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", trackTitle);
	}

	/**
	 * The cache service is both started and bound, so it keeps running after onStop unbinds. Each
	 * receiver is registered only when its field is null, and onStop nulls it again, so repeated
	 * starts never register twice.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playMode = PodcastPreferences.getDefaultPlayMode(this);

		if(!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.START", null, this,
				AudioService.class);
			intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if(!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.START", null,
				getApplicationContext(), AudioCacheService.class);
			startService(intent);
			// BIND_IMPORTANT asks the system to treat the cache service as important to this
			// client while bound.
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if(cacheBound && cacheService != null)
		{
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDeleteFile("Podcast28918_cache.dat");
		}

		if(cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DELETED");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.LOADED");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if(cacheReceiver != null)
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
		}

		if(audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ValraDex.Humood_Al_Khudher.broadcast.STATE_CHANGED");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.POSITION_CHANGED");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.TRACK_CHANGED");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, filter);
		}

		if(ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if(playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ValraDex.Humood_Al_Khudher.Podcast28918.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.Podcast28918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.Podcast28918.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.Podcast28918.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.Podcast28918.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is busy, and cancels the sync task. It then
	 * unbinds both services and unregisters every receiver that onStart registered.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if(playlistExpandable && !Podcast28918_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if(serviceBound || serviceBindRequested)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		AudioListAdapter adapter = (AudioListAdapter) records.getAdapter();
		if(adapter != null)
			adapter.setCacheListing((CacheListing) null);

		// Runs before cacheService is nulled below, so the save request still receives the bound
		// instance.
		AudioCacheService.requestSave(this, cacheService);

		if(cacheBound || cacheBindRequested)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		if(cacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if(audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if(ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		// A color of -1 is ignored, keeping the previous toolbar color.
		if(color != -1)
			toolbarColor = color;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Runs on the main thread, since LocalBroadcastManager delivers there, so it can update the
	 * list directly.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.ValraDex.Humood_Al_Khudher.Podcast28918.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced. It is true when the service exists and
				// either has no list or has one equivalent to the old playlist, so the new list is
				// pushed only to a service that was following this screen.
				boolean pushToService = !(audioService == null ||
					audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = AudioService.storedRepeatMode(Podcast28918.this, Playlist.RepeatMode.OFF);
				Playlist.ShuffleMode shuffleMode = currentPlaybackMode();

				Playlist newList = Podcast28918_PlaylistManager.getCurrentPlaylist();
				if(newList != null)
				{
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);
					refreshList();
					savePlaylist();

					if(pushToService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if("com.ValraDex.Humood_Al_Khudher.Podcast28918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no usable saved playlist, the list is expanded from the resource arrays
				// instead.
				requestPlaylistExpand();
			}
			else if("com.ValraDex.Humood_Al_Khudher.Podcast28918.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean pushToService = !(audioService == null ||
					audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

				// An expanded list starts with the default repeat mode. It is not saved here,
				// since the expand request asked the manager to save after expanding.
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentPlaybackMode();

				Playlist newList = Podcast28918_PlaylistManager.getCurrentPlaylist();
				if(newList != null)
				{
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);
					refreshList();

					if(pushToService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				// Remove the refresh progress spinner
				hideRefreshSpinner();
			}
			else if("com.ValraDex.Humood_Al_Khudher.Podcast28918.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("com.ValraDex.Humood_Al_Khudher.Podcast28918.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.STATUS");
				if(status != null)
				{
					PlaylistManagerStatus pmStatus = PlaylistManagerStatus.valueOf(status);

					// Only an expansion error needs handling here, because it stops the refresh
					// spinner.
					switch(pmStatus)
					{
					case ERROR_EXPANDING:
						hideRefreshSpinner();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Redraws rows on status changes and reports deletions only for uris in this playlist. When
	 * either cache file finishes loading it re-syncs, and it shows any non-empty error text as a
	 * toast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = records.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 &&
						playlist != null)
				{
					playlist.indexOfUri(fromUri);
				}
			}
			else if("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 &&
						playlist != null &&
						playlist.indexOfUri(fromUri) != -1)
				{
					Toast.makeText(Podcast28918.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
			else if("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FILENAME");
				if(fileName != null &&
						(fileName.equals("audio_cache.dat") ||
						fileName.equals("Podcast28918_cache.dat")))
				{
					// Cache list loaded; bring its status flags in line with the playlist
					startCacheSync();

					RecyclerView.Adapter adapter = records.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			else if("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ERROR".equals(action))
			{
				String msg = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.ERROR_MESSAGE");
				if(msg != null && msg.length() > 0)
					Toast.makeText(Podcast28918.this, msg, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Broadcasts are ignored unless the service plays this playlist. A state change redraws the
	 * list, and a position change moves the seek bar. An error message replaces the track title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String msg = null;

			if(!isPlayingThisPlaylist())
				return;

			if("com.ValraDex.Humood_Al_Khudher.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.STATE");
				intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = records.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if("com.ValraDex.Humood_Al_Khudher.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					int seekPos = intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(getTimeText(seekPos));
				}
			}
			else if("com.ValraDex.Humood_Al_Khudher.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if("com.ValraDex.Humood_Al_Khudher.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if("com.ValraDex.Humood_Al_Khudher.broadcast.ERROR".equals(action))
			{
				msg = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.ERROR_MESSAGE");
			}

			if(msg != null)
				setTrackTitle(msg);
		}
	}

	/**
	 * Brings the cache states of the playlist's items in line with the
	 * files on disk and with what the audio service is playing.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		public CacheSyncTask()
		{
		}

		/**
		 * Works on the playlist and cache service as they are when the task runs. The loop checks
		 * isCancelled before each item, so onStop's cancel ends it early. Example: an item flagged
		 * downloaded whose file is gone gets the flag cleared and save set, so onPostExecute
		 * redraws.
		 */
		@Override
		protected final Object doInBackground(Object[] args)
		{
			Playlist current = playlist;
			AudioCacheService cache = cacheService;
			boolean save = false;

			if(current != null && cache != null)
			{
				boolean externalStorageOk = StorageUtils.isExternalStorageAvailable();
				boolean autoDownload = StorageUtils.isAutoDownloadEnabled();

				if(audioService != null)
				{
					boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// When another list is playing, the empty item stands in as current, so no row
					// of this list matches it.
					AudioItem currentItem = (playingThisPlaylist ?
						audioService.getCurrentItem() : AudioItem.empty());

					int count = playlist.size();
					for(int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = playlist.getItem(i);
						if(audioItem != null)
						{
							String uri = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);

							if(cache.contains(uri))
							{
								CacheItem cacheItem = cache.getItem(uri);
								if(cacheItem.downloaded)
								{
									if(!(externalStorageOk && cachedFileExists(cache, cacheItem.fileName)))
									{
										cache.setDownloaded(uri, false);
										save = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if(externalStorageOk && cachedFileExists(cache, cacheItem.fileName))
										cache.setDownloaded(uri, true);
									else
										cache.setState(uri, CacheItem.CacheState.NONE);
									save = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading only when auto-download is on,
								// and only if they are remote and not live. Rows left PLAYING or
								// STREAMING that are no longer current become STOPPED.
								if(autoDownload && state == CacheItem.CacheState.QUEUED)
								{
									if(audioItem.isRemote() && !audioItem.type.isLiveStream())
										cache.download(audioItem.uri, false);
								}
								else if((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) &&
									(!playingThisPlaylist || !isCurrentItem))
								{
									cache.setState(uri, CacheItem.CacheState.STOPPED);
									save = true;
								}
							}

							// The row the service is actually playing is marked STREAMING or
							// PLAYING, or PAUSED when paused.
							if(playingThisPlaylist && isCurrentItem)
							{
								if(audioService.isPlaying())
								{
									if(audioService.isStreaming())
										cache.setState(uri, CacheItem.CacheState.STREAMING);
									else
										cache.setState(uri, CacheItem.CacheState.PLAYING);
									save = true;
								}
								else if(audioService.isPaused())
								{
									cache.setState(uri, CacheItem.CacheState.PAUSED);
									save = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the file checks run; playback states are left
					// untouched.
					int count = playlist.size();
					for(int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = playlist.getItem(i);
						if(audioItem != null)
						{
							String uri = audioItem.uri;
							if(cache.contains(uri))
							{
								CacheItem cacheItem = cache.getItem(uri);
								if(cacheItem.downloaded)
								{
									if(externalStorageOk && cachedFileExists(cache, cacheItem.fileName))
										continue;

									cache.setDownloaded(uri, false);
								}
								else
								{
									if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;

									if(externalStorageOk && cachedFileExists(cache, cacheItem.fileName))
										cache.setDownloaded(uri, true);
									else
										cache.setState(uri, CacheItem.CacheState.NONE);
								}
								save = true;
							}
						}
					}
				}
			}
			else if(playlist != null)
			{
				AudioCacheService service = cacheService;
			}

			return save;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// doInBackground returns a boxed boolean, and only a change leads to a redraw.
			Boolean changed = (Boolean) result;
			if(!isCancelled() && changed && records != null)
			{
				RecyclerView.Adapter adapter = records.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
