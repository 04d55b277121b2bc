/*
 * Shows a podcast's episodes in a RecyclerView and drives their playback, downloads, track info
 * and ringtone export through two bound services and a playlist manager service. The playlist is
 * either built at once from resource arrays or, when expandable, requested from
 * Podcast28919_PlaylistManager, whose LOADED and EXPANDED broadcasts swap in the new list, hand it
 * to AudioService and reset the adapter. onStart binds AudioService and AudioCacheService and
 * registers four local broadcast receivers, and onStop saves state, unbinds and unregisters them,
 * so the service fields can be null while the activity is stopped or still connecting. Item
 * context menus carry the playlist position as the item id and the action as the group id, which
 * onContextItemSelected decodes. CacheSyncTask reconciles the cache listing with files on disk and
 * with the player's current track whenever a service connects or a listing loads.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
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

import com.ValraDex.Humood_Al_Khudher.AudioService.PlaybackState;
import com.ValraDex.Humood_Al_Khudher.CacheItem.CacheState;
import com.ValraDex.Humood_Al_Khudher.Playlist.PlaylistBuilder;
import com.ValraDex.Humood_Al_Khudher.Playlist.PlaylistSource;
import com.ValraDex.Humood_Al_Khudher.Playlist.RepeatMode;
import com.ValraDex.Humood_Al_Khudher.Playlist.ShuffleMode;
import com.ValraDex.Humood_Al_Khudher.Playlist.TrackAdvance;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Serves as its own click listener for the transport buttons and as the item-click and
 * context-menu listener passed to AudioListAdapter, so list rows route taps and long presses back
 * into this activity.
 */
public class Podcast28919 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	/* Static members start */

	/**
	 * A helper class to decide if the activity can be forwarded to main activity.
	 */
	private static ActivityHelper activityHelper = new ActivityHelper();
	/**
	 * Static and false here, so onCreateItemContextMenu adds neither "Download" nor "Download and
	 * play" to any row; the cancel, stream and playback items are added regardless of it.
	 */
	private static boolean downloadOptionsEnabled = false;

	/* Static members end */

	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Both dialog ids go through the managed-dialog calls: showDialog(PROGRESS_DIALOG_TRACK_INFO)
	 * makes onPrepareDialog start loading metadata, and the loaders end by showing
	 * DIALOG_TRACK_INFO.
	 */
	private static final int PROGRESS_DIALOG_TRACK_INFO = 3;

	/**
	 * Holds the ringtone kind (1 ringtone, 2 notification, 3 alarm) while a permission request is
	 * outstanding, and -1 when none is; the same value is passed as the permission request code so
	 * onRequestPermissionsResult can map the answer back.
	 */
	private int pendingPermissionType = -1;

	/**
	 * Playlist position of the track waiting to be set as a ringtone during the permission flow;
	 * -1 means no request is pending. Every exit of the flow resets it together with
	 * pendingPermissionType.
	 */
	private int pendingPermissionPosition = -1;

	/**
	 * Re-read from PodcastPreferences on every onStart, so a changed preference takes effect the
	 * next time the activity becomes visible.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;

	/**
	 * One Toast is created lazily and reused by setRepeatMode, so repeated taps on the repeat
	 * indicator replace the message text instead of queuing a new toast each time.
	 */
	private Toast toast = null;

	/**
	 * True if playback should start at the first track once the playlist is set up.
	 */
	private boolean startPlaybackOnLoad;

	/**
	 * True if recreating activity because of configuration change.
	 */
	private boolean retainingConfig;

	/**
	 * The list of items that are displayed in the main list.
	 */
	protected RecyclerView recyclerView;

	/**
	 * Layout manager of the list.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh action item. It is shown only if playlist is expandable.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * True if the refresh indicator should be started when the action item is ready.
	 */
	private boolean refreshing;

	/**
	 * Set to true if the current playlist can be refreshed.
	 * Shows/hides the refresh button.
	 */
	private boolean needRefresh;

	/**
	 * True if showing the Track Info dialog.
	 */
	boolean showingTrackInfo;

	/**
	 * Service that handles playback.
	 */
	private AudioService audioService;

	/**
	 * True if {@link AudioService} is bound.
	 */
	private boolean audioBound;

	/**
	 * True if {@link AudioService} is in the process of binding.
	 */
	private boolean audioBinding;

	/**
	 * Track Info dialog.
	 */
	private View trackInfoView;

	/**
	 * Cache service that provides access to downloaded audio files.
	 */
	private AudioCacheService cacheService;

	/**
	 * The background task used for synchronizing the cache states of the playlist items.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * True if the Audio Cache Service is bound.
	 */
	private boolean cacheBound;

	/**
	 * True if the Audio Cache Service is in the process of binding.
	 */
	private boolean cacheBinding;

	/**
	 * Broadcast receiver for the Audio Cache Service.
	 */
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Broadcast receiver for the Audio Service.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Broadcast receiver for Ringtone Service.
	 */
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Obtained once in onCreate; every receiver of this activity is registered on it in onStart
	 * and removed in onStop, so the broadcasts they handle are delivered within this process only.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Broadcast receiver for Podcast28919_PlaylistManager.
	 */
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Main handler.
	 */
	private final Handler handler = new Handler();

	/**
	 * -1 means not yet resolved; onCreate fills it from AppUtils.getAppTitleId, and it is used to
	 * look up the app name for the fallback share text.
	 */
	int themeId = -1;

	/**
	 * Last text passed to setTrackTitle, such as a player error message; it is saved in the
	 * instance state and re-applied in onCreate so the message survives recreation.
	 */
	private String statusText;

	/**
	 * Rotation of the default display recorded at the end of onCreate; it stays -1 when no display
	 * could be obtained.
	 */
	private int displayRotation = -1;

	/**
	 * Texts shown in the track info dialog.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
			trackInfoDescription;
	/**
	 * Vertical scroll offset of the track info dialog's scroll view. onSaveInstanceState reads it
	 * from the live view, onPrepareDialog reapplies it, and showTrackInfo resets it to 0 for newly
	 * loaded info.
	 */
	int trackInfoScrollY;

	/**
	 * Holds the item whose track info is being loaded.
	 */
	AudioItem pendingItem;

	/**
	 * Will hold a running task that obtains metadata, so it can be canceled if necessary.
	 */
	MetadataLoader pendingTask;

	/**
	 * Holds the URL of an HTML document that cannot be parsed for metadata.
	 */
	volatile String lastBadHtml;

	/**
	 * True if the playlist can be expanded from its track files.
	 */
	private boolean playlistExpandable;

	/**
	 * If set, indicates which track to play as soon as the service connects.
	 */
	private int autoPlayTrack = -1;

	/**
	 * The currently active playlist, or null if none.
	 */
	private Playlist playlist;

	/**
	 * The cache listing used by the adapter.
	 */
	private CacheListing adapterData;

	/**
	 * The seek bar, or null, to display the current position.
	 */
	private SeekBar seekBar;

	/**
	 * The view displaying the current position in elapsed time.
	 */
	private TextView currentTimeView;

	/**
	 * The view displaying the track title or status text.
	 */
	private TextView trackTitleView;

	/**
	 * Color of the toolbar.
	 */
	private int toolbarColor;

	/**
	 * True if Ringtone sharing option should be available.
	 */
	private boolean ringtoneEnabled = false;

	/**
	 * True if Notification ringtone sharing option should be available.
	 */
	private boolean notificationEnabled = false;

	/**
	 * True if Alarm sound sharing option should be available.
	 */
	private boolean alarmEnabled = false;

	/**
	 * True if Share song option should be available.
	 */
	private boolean shareEnabled = false;

	/**
	 * True if Share menu item is available.
	 */
	private boolean shareOptionEnabled = false;

	/**
	 * Visibility state of the blinking time text.
	 */
	private boolean trackTitleBlinkVisible;

	/**
	 * Toggles the visibility of the current time view, for blinking.
	 */
	private BlinkTimer trackTitleBlinker = new BlinkTimer(new Runnable() {
		// Each tick applies the current flag and then inverts it, so successive runs alternate the
		// time view between visible and invisible; with no time view the flag is left unchanged.
		public void run () {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(trackTitleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				trackTitleBlinkVisible = !trackTitleBlinkVisible;
			}
		}
	});

	private int savedSeekPosition = -536870913;

	private int savedDuration = -536870913;

	/**
	 * Periodically updates the seek bar and the current time while playing.
	 */
	private Runnable progressRunnable = new Runnable() {
		// Refreshes position and elapsed time from the player, then reposts itself after 1000 ms
		// only while the player reports playing, so the loop ends by itself once playback pauses
		// or stops and has to be posted again to resume.
		public void run () {
			if (audioService == null)
				return;
			if (seekBar == null)
				return;

			// -1 from getPosition means the player has no position; that branch still passes the
			// value to the seek bar but shows "0:00" instead of formatting it.
			int pos = audioService.getPosition();
			if (pos != -1) {
				seekBar.setProgress(pos);
				String timeString = TimeFormatter.format(pos);
				// The time view is looked up lazily because it may not exist in the layout; every
				// use is null-checked for that reason.
				if (currentTimeView == null)
					currentTimeView = (TextView)findViewById(R.id.time_current);
				if (currentTimeView != null)
					currentTimeView.setText(timeString);
			}
			else {
				seekBar.setProgress(pos);
				if (currentTimeView == null)
					currentTimeView = (TextView)findViewById(R.id.time_current);
				if (currentTimeView != null)
					currentTimeView.setText("0:00");
			}

			if (audioService.isPlaying())
				seekBar.postDelayed(progressRunnable, 1000);
		}
	};

	/**
	 * Connects to the Audio Service asynchronously.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder svc) {
			// The binder exposes the service through a reference whose get() may yield null, which
			// is why the following block re-checks audioService before using it.
			audioService = (AudioService) ((ServiceBinder) svc).serviceReference.get();
			audioBound = true;

			if (playlist != null && audioService != null) {
				Playlist currPlaylist = audioService.getPlaylist();
				// Three cases: an empty player receives this playlist; a player already holding
				// the same playlist keeps its own instance, which this activity adopts so the list
				// shows the player's current track and state; a player busy with a different
				// playlist is left alone and not activated.
				if (currPlaylist == null || currPlaylist.size() == 0) {
					// Nothing is loaded in the player, so give it this playlist.
					audioService.setPlaylist(playlist);
					// The value 2 is the same player type sent as the PLAYER_TYPE extra in this
					// activity's intents; it is set whenever the activity hands the service a
					// playlist.
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				else if (playlist.isSameAs(currPlaylist)) {
					// The player already has this playlist; use its instance.
					playlist = currPlaylist;
					audioService.playerType = 2;
					audioService.setActive(true);
					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(currPlaylist);
					}
				}

				// The sync runs here, after audioService is set, so it can mark the player's
				// current track as streaming, playing or paused instead of treating no track as
				// current.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null)
					cacheSyncTask.execute();

				// A track requested through the launch intent wins over startPlaybackOnLoad; both
				// are cleared so a later reconnect does not restart playback. When no playlist
				// exists yet, autoPlayTrack stays set and setupAdapter consumes it once the
				// playlist arrives.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					startPlaybackOnLoad = false;
				}
				else if (startPlaybackOnLoad) {
					playTrackAt(0);
					startPlaybackOnLoad = false;
				}
			}

			// Rebuilds the options menu so the "go to current track" item is re-evaluated now that
			// the service can be queried.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy sets
			// it to null.
			audioBound = false;
		}
	};

	/**
	 * Connects to the Audio Cache Service asynchronously.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder svc) {
			// Once connected, the shared cache listing is selected and the podcast-specific
			// listing file is handed to mergeAndDeleteFile before the adapter receives the service
			// as its cache listing.
			cacheService = (AudioCacheService) ((ServiceBinder) svc).serviceReference.get();
			cacheBound = true;

			// Load the shared and the podcast-specific cache listings.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDeleteFile("Podcast28919_cache.dat");

			// The player is activated only if it already holds this same playlist; a different
			// playlist in the player is not touched from here.
			if (audioService != null && playlist != null) {
				if (playlist.isSameAs(audioService.getPlaylist()))
					audioService.setActive(true);
			}

			// The adapter reads each row's cache state from the service, so it gets the listing
			// only after setCurrentFile and mergeAndDeleteFile have selected the files.
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCacheListing(cacheService);

			// Synchronize the list with the cache contents.
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null)
				cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// On disconnect the adapter's listing is cleared as well, so rows stop reading state
			// from a service that is gone; cacheService itself is only cleared in onStop.
			adapterData = null;

			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCacheListing(null);
		}
	};

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast28919_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Whether the parent activity can be reached is decided by the shared static
		// ActivityHelper for the "material" style.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int defaultColor)
	{
		// -1 means no swatch was found, in which case the toolbar color keeps its previous value.
		if (swatchColor != -1)
			toolbarColor = swatchColor;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Overridden with an empty body and without calling super, so the superclass's handling of
	 * this hint does not run for this activity.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as the RecyclerView's NO_POSITION of -1, are ignored.
		if (position < 0)
			return;

		Intent audioIntent = new Intent(this, Podcast28919_Episode.class);
		audioIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		audioIntent.putExtra("TRACK_INDEX", position);

		// The playlist is published through the manager's static holder so the episode activity
		// can read the same instance; the intent is only started after the interstitial flow
		// through AdIntentAction.
		Podcast28919_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new AdIntentAction(this, audioIntent));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg;
		final AlertDialog.Builder builder;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The inflated view is kept in trackInfoView because onPrepareDialog fills it on
				// every show and onSaveInstanceState reads its scroll position; both buttons and
				// cancel reset showingTrackInfo so the dialog is not reopened after recreation.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				builder = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});
				dlg = builder.create();
				break;
			case PROGRESS_DIALOG_TRACK_INFO:
				ProgressDialog dialog = new ProgressDialog(this);
				dlg = dialog;
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling aborts the running metadata loader and clears its item, then
						// removes the dialog so the managed-dialog cache does not keep this
						// instance; without a running task the cancel does nothing more.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(PROGRESS_DIALOG_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dlg = super.onCreateDialog(id);
				break;
		}
		return dlg;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Fills the track info dialog from the trackInfo fields only when showingTrackInfo is set
		// and the view exists. Each of artist, album, year, stream and description toggles its
		// heading, divider and text together and uses GONE when empty, so missing sections take no
		// space.
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				if (!showingTrackInfo || trackInfoView == null)
					break;

				// Track info available, show it.
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				// An empty or null title falls back to the "track has no title" string instead of
				// an empty line.
				if (titleView != null)
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.VISIBLE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.VISIBLE);
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.GONE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.GONE);
					if (artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}

				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.VISIBLE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.VISIBLE);
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.GONE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.GONE);
					if (albumTextView != null)
						albumTextView.setVisibility(View.GONE);
				}

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.VISIBLE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.VISIBLE);
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.GONE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.GONE);
					if (yearTextView != null)
						yearTextView.setVisibility(View.GONE);
				}

				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.GONE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.GONE);
					if (shoutcastTextView != null)
						shoutcastTextView.setVisibility(View.GONE);
				}

				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.VISIBLE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.VISIBLE);
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the description has been laid
							// out; scrolling the still-empty scroll view would clamp the offset to
							// 0.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.GONE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.GONE);
					if (descriptionTextView != null)
						descriptionTextView.setVisibility(View.GONE);
				}
				break;
			case PROGRESS_DIALOG_TRACK_INFO:
				// Starts loading metadata for pendingItem. With no pending item, for example after
				// the info has already been loaded, the track info dialog is shown instead, posted
				// so it runs after this prepare call returns.
				final AudioItem pending = pendingItem;
				if (pending == null) {
					if (handler != null) {
						handler.post(new Runnable() { public void run() {
							showDialog(DIALOG_TRACK_INFO);
						}});
					}
				}
				else {
					// Live streams are queried for listener statistics unless this URL is the one
					// recorded in lastBadHtml; a URL that failed before goes straight to the
					// dialog with empty statistics.
					if (pending.type.isLiveStream()) {
						// Playing from live stream, so does not have individualized metadata.
						if (isNewHtml(pending.uri)) {
							pendingItem = pending;
							final AudioItem toGo = pending;
							MetadataFetcher.LoadListener callback = new MetadataFetcher.LoadListener() {
								@Override
								public void onMetadataLoaded(ListenerStats stats) {
									showTrackInfo(toGo, stats, null);
								}

								@Override
								public void onLoadError(String uri, int code) {
									// Only codes -3 and -1 record the uri.
									if (code == -3 || code == -1)
										lastBadHtml = uri;
								}
							};
							// The loader is kept in pendingTask so cancelling the progress dialog
							// or destroying the activity can cancel it.
							MetadataFetcher mp3 = new MetadataFetcher(callback);
							pendingTask = mp3;
							mp3.execute(pending.uri);
						}
						else
							showTrackInfo(pending, ListenerStats.empty(), null);
						break;
					}

					pendingItem = pending;
					final AudioItem toGo = pending;
					TrackInfoListener callback = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							showTrackInfo(toGo, null, info);
						}
					};

					if (pending.isAsset()) {
						// Local asset track. Extract metadata from file.
						AssetMetadataTask assetTask = new AssetMetadataTask(callback);
						pendingTask = assetTask;
						try {
							String trackUrl = pending.uri;
							String basePath = playlist.folder;
							String filePath;
							// Asset path is the playlist folder joined with the track uri, or the
							// uri alone when the folder is null or empty; for example folder
							// "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
							if (basePath == null || "".equals(basePath))
								filePath = trackUrl;
							else
								filePath = basePath + "/" + trackUrl;
							AssetFileDescriptor afd = getAssets().openFd(filePath);
							assetTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();

							pendingTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										showTrackInfo(pending, ListenerStats.empty(), null);
									}
								});
							}
						}
					} else {
						// Not a live stream or asset; extract metadata from the file.
						RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
						// Any other track is treated as remote and its uri is handed to
						// RemoteMetadataTask, which reports back through the same
						// TrackInfoListener as the asset loader.
						pendingTask = remoteTask;
						remoteTask.execute(pending.uri);
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The "go to current track" item is visible only when the playlist and service both exist,
		// the service holds this same playlist and the playlist has a current index; with no
		// service it stays hidden.
		MenuItem menuItem = menu.findItem(R.id.goto_current_track);
		if (menuItem != null) {
			boolean visible = false;
			Playlist currPlaylist = playlist;
			if (currPlaylist != null && audioService != null) {
				visible = true;
				if (!playlist.isSameAs(audioService.getPlaylist()))
					visible = false;
				int trackIndex = playlist.getCurrentIndex();
				if (trackIndex == -1)
					visible = false;
			}
			menuItem.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

		// shareOptionEnabled is false here, so the share item is removed from the menu.
		if (shareOptionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}


		// The refresh item is kept only for expandable playlists. If a refresh began before the
		// menu existed, refreshing is still set and the progress view is started now that the item
		// is available.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshing)
				startRefreshProgress();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Branches that only set intent are launched by the common block at the end; handled stays
		// false for unmatched items, so the superclass gets them.
		Intent intent = null;
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.share:
			{
				// Share text comes from the active player's now-playing text plus its current item
				// uri, else from the playlist's current item, else "listening to" the app name.
				// For a title "Ep 3" and uri "ep3.mp3" the text is the listening_to string for "Ep
				// 3" followed by a space and "ep3.mp3".
				String message = "";
				if (audioService != null && audioService.isActive()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						message = getString(R.string.listening_to, title);
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (message.length() > 0)
							message += " ";
						message += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					message = getNowPlayingText(playlist.getCurrentItem());
				if (message.length() == 0)
					message = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				handled = true;
			}
			break;
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			break;
		case R.id.goto_current_track:
			{
				// The episode screen opens only when the service holds this playlist and it has a
				// current track; otherwise the break is skipped and a "no current track" toast is
				// shown instead.
				boolean showCurrentTrack = false;
				if (playlist != null && audioService != null) {
					if (playlist.isSameAs(audioService.getPlaylist())) {
						int trackIndex = playlist.getCurrentIndex();
						if (trackIndex != - 1) {
							showCurrentTrack = true;

							intent = new Intent(this, Podcast28919_Episode.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("TRACK_INDEX", trackIndex);
							Podcast28919_PlaylistManager.setCurrentPlaylist(playlist);

						}
					}
				}
				if (showCurrentTrack)
					break;

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
		case R.id.refresh:
			{
				// The scroll position is saved before refreshing because setupAdapter restores it
				// from preferences once the expanded playlist arrives.
				saveScrollPosition();
				refreshPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
			}
			break;
		case R.id.stop:
			// Stopping goes through startService with the service's stop action rather than a
			// direct call; without a bound service nothing is sent but the item still counts as
			// handled.
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;

		// The shuffle items leave handled false, so they fall through to the superclass.
		case R.id.shuffle_mode_off:
			break;
		case R.id.shuffle_mode_on:
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;


		default:
			break;
		}

		if (intent != null) {
			startActivity(intent);
			handled = true;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast28919_activity_title);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once, only while still at its -1 default.
		if (themeId == -1)
			themeId = AppUtils.getAppTitleId(this);

		// True when a track info load was in progress at save time; it forces the playlist to be
		// reloaded regardless of age.
		boolean restorePlayerState = false;
		if (state != null) {
			showingTrackInfo = state.getBoolean("ShowingTrackInfo");
			// The keys read here must match those written in onSaveInstanceState, including the
			// spelling "LastBad7Html".
			lastBadHtml = state.getString("LastBad7Html");
			pendingItem = state.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				restorePlayerState = true;
			trackInfoTitle = state.getString("TrackInfoTitle");
			trackInfoAlbum = state.getString("TrackInfoAlbum");
			trackInfoArtist = state.getString("TrackInfoArtist");
			trackInfoYear = state.getString("TrackInfoYear");
			trackInfoShoutcast = state.getString("TrackInfoShoutcast");
			trackInfoDescription = state.getString("TrackInfoDescription");
			trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

			statusText = state.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);


			// Refresh flags are restored so the refresh action and its progress view come back as
			// they were before recreation.
			refreshing = state.getBoolean("StartProgressWhenActionReady");
			needRefresh = state.getBoolean("NeedRefreshAction");

			playlistExpandable = state.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null && state == null) {
			// The autoplay request is read only on a fresh start, so a configuration change does
			// not replay the track.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// startPlaybackOnLoad starts false, so nothing plays automatically unless set elsewhere
		// before the playlist or service arrives.
		startPlaybackOnLoad = false;

		// When the manager is idle an expandable playlist is requested with a maximum age of
		// 86400000 ms (24 hours), or 0 to force a reload; otherwise a fixed playlist is built
		// directly from the resource arrays and the adapter is set up at once.
		if (!Podcast28919_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28919_track_types, R.array.Podcast28919_track_files);
			if (playlistExpandable) {
				needRefresh = true;

				long maxAge = 86400000L;
				if (showingTrackInfo || restorePlayerState)
					maxAge = 0;
				loadPlaylistIfStale(maxAge);
			}
			else {
				// The fixed playlist uses sequential order, no repeat, and names the episode
				// activity so other components can open it for this playlist.
				PlaylistBuilder builder = new PlaylistBuilder(this);
				builder.path = "Podcast28919/podcast_playlist_1";
				builder = builder.fromResources(this, R.array.Podcast28919_track_files, R.array.Podcast28919_track_titles, R.array.Podcast28919_track_descriptions, R.array.Podcast28919_track_types);
				builder.source = PlaylistSource.MANUAL;
				builder.shuffleMode = getPlaylistOrder();
				builder.repeatMode = RepeatMode.OFF;
				builder.activityClassName = "com.ValraDex.Humood_Al_Khudher.Podcast28919_Episode";
				playlist = builder.build();

				setupAdapter();
			}
		}
		else {
			// While the manager is still loading or expanding, no new request is sent; the
			// expandable flags are recomputed only on a fresh start, because restored state
			// already holds them, and the refresh indicator is started if an expansion is running.
			if (state == null)
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28919_track_types, R.array.Podcast28919_track_files);
			if (Podcast28919_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Set the volume control to track the music stream, regardless of which
		// component inside this app is playing it.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the ads, if enabled.
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Records the display rotation at creation; it stays -1 if the window manager returns no
		// display.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Fills in the track information for the item and shows the track info dialog.
	 * @param item the item to be shown.
	 * @param stats listener statistics of a live stream, or the empty statistics.
	 */
	private void showTrackInfo(final AudioItem item, final ListenerStats stats, final TrackInfo tags) {
		// May be called from a loader's callback; it clears the pending state at once, then posts
		// to the main handler, which removes the progress dialog, builds the text fields and shows
		// the track info dialog.
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(PROGRESS_DIALOG_TRACK_INFO);

					String shoutcastInfo = "";
					// Without statistics only the item title is used; with statistics the song
					// title is appended after two line breaks, for example "Show" plus "Song A"
					// gives "Show", a blank line, then "Song A".
					if (stats == null || stats == ListenerStats.empty())
						trackInfoTitle = item.title;
					else {
						String lineSep = System.getProperty("line.separator");

						if (stats.getSongTitle().length() > 0)
							trackInfoTitle = item.title + lineSep + lineSep + stats.getSongTitle();
						else
							trackInfoTitle = item.title;

						// Status 0 selects the offline text and any other value the online one;
						// the listener counts and bitrate follow, one per line with no separator
						// after the last.
						shoutcastInfo = getString(stats.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + lineSep;
						shoutcastInfo += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineSep;
						shoutcastInfo += getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineSep;
						shoutcastInfo += getString(R.string.metadata_max_listeners, stats.maxListeners) + lineSep;
						shoutcastInfo += getString(R.string.metadata_bitrate, stats.bitrate);
					}

					trackInfoShoutcast = shoutcastInfo;

					// Artist, album and year come from a file's tags. Without them they are blanked,
					// so those sections stay hidden and only title, stream and description show.
					trackInfoArtist = tags != null ? tags.artist : "";
					trackInfoAlbum = tags != null ? tags.album : "";
					trackInfoYear = tags != null ? tags.year : "";
					trackInfoDescription = item.description;

					// New info starts at the top of the description rather than at a scroll offset
					// left over from the previous track.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	@Override
	public void onDestroy() {
		// A still-running metadata loader is cancelled so its callback does not show dialogs for a
		// destroyed activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		audioService = null;
		super.onDestroy();
	}

	/**
	 * Returns "podcast_event", the lower-cased type name with a fixed suffix.
	 */
	private static String getEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Builds the share text as the title, an optional parenthesised part with album, artist and
	 * formatted date joined by ", ", then a space and the uri. For title "Ep 1", album "Show" and
	 * artist "Host" with no date the argument is "Ep 1 (Show, Host) " plus the uri.
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlaying = "";

		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.date;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// Dates are parsed with DateParser and formatted as an abbreviated date; the
				// leading ", " is used only when album or artist came before.
				if (haveAlbum || haveArtist || haveYear) {
					trackTitle += " (";
					if (haveAlbum) {
						trackTitle += album;
						if (haveArtist)
							trackTitle += ", " + artist;
						if (haveYear) {
							Date date = DateParser.parse(year);
							trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (haveArtist) {
						trackTitle += artist;
						if (haveYear) {
							Date date = DateParser.parse(year);
							trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (haveYear) {
						Date date = DateParser.parse(year);
						trackTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					trackTitle += ")";

				}
				// With no title the uri alone is used, and with neither the listening_to string is
				// formatted with an empty name.
				if (trackTitle.length() > 0)
					trackTitle += " ";
				trackTitle += item.uri;
				nowPlaying = trackTitle;
			}
			else if (item.uri != null && item.uri.length() > 0) {
				// Track title not available, use filename instead.
				nowPlaying = item.uri;
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Returns the shuffle mode to use for the playlist.
	 */
	private ShuffleMode getPlaylistOrder() {
		// The local starts as SEQUENTIAL and is returned unchanged, so every playlist built or
		// refreshed here is sequential.
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}


	/**
	 * Asks the manager service to load the saved JSON playlist, passing the maximum age it may
	 * have; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylistIfStale(long maxAge) {
		Intent loadIntent = new Intent("com.ValraDex.Humood_Al_Khudher.Podcast28919.PlaylistManager.action.LOAD", null, this, Podcast28919_PlaylistManager.class);
		loadIntent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME", "Podcast28919_playlist.json");
		loadIntent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Set up adapter after setting up playlist as needed.
	 */
	private void setupAdapter() {
		// Creates the adapter the first time and afterwards only swaps in the new playlist and
		// cache listing, then restores the saved scroll position and handles any pending autoplay.
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast28919);
			recyclerView.setAdapter(adapter);
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null)
					adapter.setCacheListing(cacheService);
			}
		}


		// Restore old scroll position if we have it.
		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Autoplay starts only when the player is stopped, or paused on a different
				// playlist. For example a player playing another podcast is neither, so it keeps
				// playing, yet autoPlayTrack is still cleared below.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!startPlaybackOnLoad)
					return;

				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
			}
			startPlaybackOnLoad = false;
		}
	}

	/**
	 * Starts playback of the indicated track of the current playlist through the audio service.
	 * @param trackIndex the index of the track within playlist.
	 */
	private void playTrackAt(int trackIndex) {
		// The index is set before the adapter is read, so the service receives the playlist
		// already pointing at the chosen track.
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		// Nothing is sent when the adapter has no item at that index or the service is not bound.
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(trackIndex);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", trackIndex);
			// The cache listing stores a resume position per uri; only values of 0 or more are
			// sent as SEEK_TO, so a negative value starts the track from the beginning.
			if (cacheService != null) {
				int seekPos = cacheService.getValue(item.uri);
				if (seekPos >= 0)
					intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_TO", seekPos);
			}
			startService(intent);

			trackTitleView = null;

			// If the binding was lost, the same play intent is used to bind again so later calls
			// find the service.
			if (!audioBound) {
				audioBinding = true;
				// Binding was apparently lost, so reconnecting.
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
		}
	}


	/**
	 * Used for "download and play": the cache service fires it when the download ends. Android
	 * treats PendingIntents that differ only in extras as the same, so each call gets its own
	 * request code to keep each track's intent separate.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
		Intent playIntent = createPlayIntent(context, playlist, trackIndex, trackTitle);
		PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, playIntent, 0);
		return pendingIntent;
	}

	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
		Intent playIntent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.PLAY", null, context, AudioService.class);
		playIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", trackIndex);
		playIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
		// Carries the playlist id and the manager's action prefix, plus the title only when it is
		// non-empty.
		if (playlist != null)
			playIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYLIST_ID", playlist.id);
		String prefix = Podcast28919_PlaylistManager.getActionPrefix();
		playIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYLIST_MANAGER_PREFIX", prefix);

		if (trackTitle != null && !trackTitle.isEmpty())
			playIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TITLE", trackTitle);

		// Also embeds a pending intent for the manager's load intent on the same JSON file, so the
		// receiver of this play intent is given a way to have that playlist loaded.
		Intent intent = Podcast28919_PlaylistManager.createLoadIntent(context, "Podcast28919_playlist.json");
		PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), intent, 0);
		playIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

		return playIntent;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Context items are added with the playlist position as their item id and the action as
		// their group id; -1 is left to the superclass.
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		switch (groupId) {
		case 1:
			// Groups 1, 2 and 3 are ringtone, notification and alarm. With write-settings access
			// the flow goes straight to the storage check, otherwise it asks for that access
			// first; with the option disabled the item does nothing but is still consumed.
			if (ringtoneEnabled) {
				if (canWriteSettings())
					requestStoragePermissionAndSetRingtone(1, position);
				else
					requestSettingsPermissionAndSetRingtone(1, position);
			}
			break;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings())
					requestStoragePermissionAndSetRingtone(2, position);
				else
					requestSettingsPermissionAndSetRingtone(2, position);
			}
			break;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings())
					requestStoragePermissionAndSetRingtone(3, position);
				else
					requestSettingsPermissionAndSetRingtone(3, position);
			}
			break;
		case 4:
			if (shareEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						String text = getNowPlayingText(trackItem);
						if (text.length() == 0)
							text = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null)
					startActivity(intent);
			}
			break;
		case 6:
			{
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						// Setting pendingItem before showDialog is required: onPrepareDialog for
						// the progress dialog reads it to choose and start the loader.
						pendingItem = trackItem;
						showDialog(PROGRESS_DIALOG_TRACK_INFO);
					}
				}
			}
			break;
		case 11:
			{
				if (playlist == null)
					break;

				AudioItem trackItem = playlist.getItem(position);
				// Download actions apply only to remote, non-live tracks. The play pending intent
				// is passed with the request so playback can start once the file is in the cache.
				if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
					int requestCode = RequestCodes.next();
					PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, position, trackItem.title, requestCode);
					if (pendingIntent != null) {
						if (cacheService != null) {
							cacheService.download(trackItem.uri, false, true, pendingIntent);
						}
						else {
							// When the cache service is not bound, the same request is sent as a
							// DOWNLOAD intent to start the service with the uri, autoplay flag and
							// play intent.
							Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", trackItem.uri);
							intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY", true);
							intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12:
			{
				if (playlist == null)
					break;
				AudioItem trackItem = playlist.getItem(position);
				// Plain download without autoplay, with the same bound or intent fallback as group
				// 11.
				if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.download(trackItem.uri, false);
					}
					else {
						Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", trackItem.uri);
						intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		// Cancelling needs the bound service; without it the item is consumed and nothing happens.
		case 13:
			{
				if (playlist != null && cacheService != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null)
						cacheService.cancelDownload(trackItem.uri);
				}
			}
			break;
		// Deletes the track's cached file through the bound service, or through a DELETE intent
		// when unbound.
		case TYPE_CACHE_REMOVE:
			{
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						if (cacheService != null)
							cacheService.delete(trackItem.uri);
						else {
							Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", trackItem.uri);
							startService(intent);
						}
					}
				}
			}
			break;
		case 14:
		// Streaming (group 14) and playing (TYPE_PLAYER_PLAY) share one path; playTrackAt lets the
		// player decide whether to read the cached file or the network.
		case TYPE_PLAYER_PLAY:
			{
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;
		case TYPE_PLAYER_PAUSE:
			{
				if (audioService != null && playlist != null) {
					// Pause and stop act only if this row is the current track of the playlist the
					// player holds; for any other row the item is consumed without effect.
					boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (isPlaying) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
			}
			break;
		case TYPE_PLAYER_STOP:
			{
				if (audioService != null && playlist != null) {
					boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (isPlaying) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
			}
			break;
		// Rewind resets the stored resume position to 0, the value playTrackAt later sends as
		// SEEK_TO, and for the current track also seeks the player; the list is redrawn only if
		// something was reset.
		case TYPE_PLAYER_REWIND:
			{
				if (audioService != null && playlist != null) {
					boolean changed = false;
					boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (isPlaying) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setValue(playlist.getUri(position), 0);
						changed = true;
					}
					else if (cacheService != null) {
						cacheService.setValue(playlist.getUri(position), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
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
	 * Group ids must not collide with the numbers 1 to 14 used directly in onContextItemSelected
	 * and onCreateItemContextMenu.
	 */
	private static final int TYPE_CACHE_REMOVE = 19;


	private static final int TYPE_PLAYER_PLAY = 15;
	private static final int TYPE_PLAYER_PAUSE = 16;
	private static final int TYPE_PLAYER_STOP = 17;
	private static final int TYPE_PLAYER_REWIND = 18;


	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		Playlist currPlaylist = playlist;
		// Builds the menu only for a valid position of the current playlist, so positions from a
		// stale list get an empty menu.
		if (currPlaylist != null && currPlaylist.isValidIndex(position)) {
			AudioItem trackItem = currPlaylist.getItem(position);

			if (trackItem != null) {
				menu.setHeaderTitle(trackItem.title);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// All cache and playback items depend on the bound cache service; share is added
			// independently below.
			if (cacheService != null) {
				boolean offerDownload = false;
				// Remote tracks that are not local files and not downloaded get download, cancel,
				// stream and playback items; any other track falls to the else branch with play,
				// pause, stop, rewind and delete.
				if (trackItem != null && trackItem.isRemote() && !trackItem.isLocalFile() && !cacheService.isDownloaded(trackItem.uri)) {
					// Download is offered only when the option is enabled and the track is not
					// already queued, downloading, downloaded or playing; "Download and play"
					// additionally requires that it is not being streamed.
					if (downloadOptionsEnabled) {
						offerDownload = true;
						if (offerDownload) {
							String uri = trackItem.uri;
							// Do not show download when already in queue, or downloading,
							// or download finished, or playing.
							CacheState cacheState = cacheService == null ? CacheState.NONE : cacheService.getState(uri);
							offerDownload = (cacheState != CacheState.QUEUED)
									&& (cacheState != CacheState.DOWNLOADING)
									&& (cacheState != CacheState.DOWNLOADED)
									&& (cacheState != CacheState.PLAYING)
									;
						}

						if (offerDownload) {
							// Show "Download and play" only if the file is not being streamed.
							if (cacheService.getState(trackItem.uri) != CacheState.STREAMING)
								menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}

					{
						String uri = trackItem.uri;
						// Cancel is offered only while the track is actually downloading.
						boolean offerCancel = cacheService == null ? false : cacheService.getState(uri) == CacheState.DOWNLOADING;
						if (offerCancel) {
							menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
						}
					}

					{
						String uri = trackItem.uri;
						// Stream is offered unless the track is already streaming, downloading,
						// downloaded or playing.
						boolean offerStream = false;
						if (cacheService != null) {
							CacheState cacheState = cacheService.getState(uri);
							offerStream = (cacheState != CacheState.STREAMING)
									&& (cacheState != CacheState.DOWNLOADING)
									&& (cacheState != CacheState.DOWNLOADED)
									&& (cacheState != CacheState.PLAYING);
						}
						if (offerStream)
							menu.add(14, position, 0, R.string.audio_context_menu_stream);
					}

					{
						// isPlaying here means this row is the current track of the player's
						// playlist, not that audio is running; pause needs the player to be
						// playing, stop needs playing or paused, and rewind needs a position above
						// 0.
						boolean isCurrent = (audioService == null ? false : playlist.isSameAs(audioService.getPlaylist()));
						boolean isPlaying = isCurrent && playlist.isCurrentIndex(position);
						if (isPlaying && audioService.isPlaying())
							menu.add(TYPE_PLAYER_PAUSE, position, 0, R.string.audio_context_menu_pause);
						if (isPlaying && (audioService.isPlaying() || audioService.isPaused())) {
							menu.add(TYPE_PLAYER_STOP, position, 0, R.string.audio_context_menu_stop);
							if (audioService != null && audioService.getPosition() > 0)
								menu.add(TYPE_PLAYER_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
						else if (cacheService.getValue(trackItem.uri) > 0)
							menu.add(TYPE_PLAYER_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else {
					boolean isCurrent = (audioService == null ? false : playlist.isSameAs(audioService.getPlaylist()));
					boolean isPlaying = isCurrent && playlist.isCurrentIndex(position);
					// This branch reads the state copied onto the playlist by
					// attachPlaylistToService rather than querying the service.
					PlaybackState playbackState = playlist.state;

					// Play is offered unless this row is current and its state is Playing, so a
					// paused current track offers both play and stop.
					if (!isPlaying || playbackState != PlaybackState.Playing)
						menu.add(TYPE_PLAYER_PLAY, position, 0, R.string.audio_context_menu_play);
					if (isPlaying) {
						if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
							menu.add(TYPE_PLAYER_PAUSE, position, 0, R.string.audio_context_menu_pause);
						}
						if (playbackState != PlaybackState.Stopped) {
							menu.add(TYPE_PLAYER_STOP, position, 0, R.string.audio_context_menu_stop);
						}

						if (audioService != null && audioService.getPosition() > 0)
							menu.add(TYPE_PLAYER_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
					else if (cacheService.getValue(trackItem.uri) > 0) {
						menu.add(TYPE_PLAYER_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}

					// Delete appears only when the cache service reports the track as downloaded.
					if (trackItem != null && cacheService.isDownloaded(trackItem.uri)) {
						// Add delete if this track is in the cache.
						menu.add(TYPE_CACHE_REMOVE, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		// The track being loaded is saved so onCreate can force a fresh playlist load when it
		// restarts.
		if (pendingItem != null)
			state.putParcelable("GettingTrackInfo", pendingItem);

		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// previous trackInfoScrollY is not written and a restore reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			// Track info is being shown. Save scroll position.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

		state.putBoolean("StartProgressWhenActionReady", refreshing);
		state.putBoolean("NeedRefreshAction", needRefresh);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);

		state.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are reconsidered on restart: an EXPANDED status triggers a new
		// expansion and a SAVED one a load if the file is older than 24 hours.
		if (playlistExpandable) {
			AdLoader.onActivityRestart();

			// Only reload playlist if it is older than the refresh interval.
			PlaylistManagerStatus status = Podcast28919_PlaylistManager.getStatus(this);
			if (status == PlaylistManagerStatus.EXPANDED)
				refreshPlaylist();
			else if (status == PlaylistManagerStatus.SAVED) {
				loadPlaylistIfStale(86400000L);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saving here keeps the list position even when the process ends before onStop.
		saveScrollPosition();
		retainingConfig = false;
	}

	/**
	 * Restores the list scroll position saved in the activity preferences.
	 */
	private void restoreScrollPosition() {
		// Reads the first fully visible row saved by saveScrollPosition, defaulting to the top
		// when nothing was saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = 0;

			if (prefs != null) {
				listIndex = prefs.getInt("listIndex", 0);
			}

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

	}

	private void saveScrollPosition()
	{
		if (layoutManager != null) {
			// NO_POSITION, returned when no row is fully visible, is stored as 0. The player state
			// name and current track index are written along with it, and commit writes them
			// synchronously.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type default is refreshed before the services are bound.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// The binding flags stop a second bind while one is pending or active; they are cleared in
		// onStop when the service is unbound.
		if (!audioBound && !audioBinding) {
			// Bind to started service.
			audioBinding = true;
			Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		// Audio Cache Service always should be started and bound.
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			Intent i = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(i);
			// Starting the cache service before binding keeps it running after onStop unbinds,
			// until it is stopped.
			bindService(i, cacheConnection, BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && cacheService != null) {
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDeleteFile("Podcast28919_cache.dat");
		}

		// Each receiver is created and registered only if missing, matching onStop, which
		// unregisters it and clears the field.
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DELETED");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.LOADED");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ValraDex.Humood_Al_Khudher.broadcast.STATE_CHANGED");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.POSITION_CHANGED");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.TRACK_CHANGED");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ValraDex.Humood_Al_Khudher.Podcast28919.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.Podcast28919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.Podcast28919.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.Podcast28919.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.Podcast28919.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}
	}

	/**
	 * True only when both exist and the player holds this same playlist; prev, next and the audio
	 * receiver use it to decide whether to talk to the player.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null ? playlist.isSameAs(audioService.getPlaylist()) : false);
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable) {
			if (!Podcast28919_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		// The sync task is cancelled first because it reads cacheService and audioService, which
		// are released below.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Now that activity is being hidden, allow audio service to unbind when
		// last client disconnects.
		if (audioBound || audioBinding) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
		}

		// The adapter drops its cache listing before the cache service is unbound, so rows no
		// longer read from it.
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheListing(null);
		}

		// Audio Cache Service can also unbind.
		AudioCacheService.requestSave(this, cacheService);
		// requestSave runs before the unbind, passing the service reference that is then cleared.
		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			cacheService = null;
		}

		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// View references are dropped here, and the lazy lookups find them again after the next
		// start.
		trackTitleView = null;


		seekBar = null;

		stopRefreshProgress();
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		final int id = view.getId();
		// Play hands this playlist to the service and plays its current index, or 0 when there is
		// no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			// Prev and next go to the player when it holds this playlist; otherwise only the
			// playlist's own current index moves and the list is redrawn, with no playback
			// started.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.next(TrackAdvance.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle) {
			if (getPlaylistOrder() == ShuffleMode.SEQUENTIAL)
				getString(R.string.audio_shuffle_is_on);
			else
				getString(R.string.audio_shuffle_is_off);
		}
		else if (id == R.id.indicator_repeat) {
			// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing the
			// matching message; without a playlist it starts from OFF.
			RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
			switch (repeatMode) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}


	/**
	 * Request codes 1 to 3 are the ringtone kinds passed as codes by
	 * requestStoragePermissionAndSetRingtone. Only a granted first result sets the ringtone, and
	 * the pending request is forgotten in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionPosition = -1;
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the code used when opening the system write-settings screen. Access is re-checked
		// on return because that screen returns no result of its own.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Once permission is granted, call permission and ringtone methods again to
				// move on to the storage permission.
				if (pendingPermissionType != -1 && pendingPermissionPosition != -1)
					requestStoragePermissionAndSetRingtone(pendingPermissionType, pendingPermissionPosition);
			}
			else {
				// If the user doesn't grant WRITE_SETTINGS permission, then forget
				// about the request.
				pendingPermissionType = -1;
				pendingPermissionPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}


	private String getRingtoneTypeName(int type) {
		String name;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			// Any type other than the three RingtoneManager kinds throws, so callers must pass one
			// of those constants.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}


	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}



	private boolean canWriteSettings() {

		boolean canWrite = true;
		// Before API 23 the write-settings access is granted at install time, so true is returned
		// without asking.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWrite = Settings.System.canWrite(this);
		return canWrite;
	}


	/**
	 * Sets the ringtone if the storage permission is granted, otherwise asks for it.
	 * @param type 1 for ringtone, 2 for notification sound, 3 for alarm sound.
	 * @param position the position of the item in the playlist.
	 */
	private void requestStoragePermissionAndSetRingtone(int type, int position) {
		// The pending fields are set first because the rationale dialog and the permission result
		// both arrive later and need the type and position.
		pendingPermissionType = type;
		pendingPermissionPosition = position;

		// With storage permission granted, kinds 1, 2 and 3 map to RINGTONE, NOTIFICATION and
		// ALARM, and the pending state is cleared at once.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			switch (type) {
			case 1:
				setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingPermissionType = -1;
			pendingPermissionPosition = -1;
		}
		else {

			// When the system advises a rationale, a dialog is shown first and only its OK button
			// makes the request; cancel, other buttons and back all clear the pending state.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								// Cancel
								pendingPermissionType = -1;
								pendingPermissionPosition = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// Request Permission
								ActivityCompat.requestPermissions(Podcast28919.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							default:
								pendingPermissionType = -1;
								pendingPermissionPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionPosition = -1;
					}
				});
			}
			else
				ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
		}
	}

	/**
	 * Asks the user to grant the Write Settings permission in the system settings, which
	 * is needed before the ringtone can be set.
	 *
	 * @param type 1 for ringtone, 2 for notification sound, 3 for alarm sound.
	 * @param position the position of the item in the playlist.
	 */
	private void requestSettingsPermissionAndSetRingtone(final int type, final int position) {
		// Sends the user to the system's write-settings page for this package; onActivityResult
		// with code 50 resumes the flow once access is granted.
		pendingPermissionType = type;
		pendingPermissionPosition = position;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						// Cancel
						pendingPermissionType = -1;
						pendingPermissionPosition = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						// Take user to system settings page to authorize it.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI makes the settings page open directly on this app's
						// entry.
						intent.setData(Uri.parse("package:com.ValraDex.Humood_Al_Khudher"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingPermissionType = -1;
						pendingPermissionPosition = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionPosition = -1;
			}
		});
	}


	private void showPermissionDialog(String maybeHtml, final DialogInterface.OnClickListener permissionCallback, final DialogInterface.OnCancelListener cancelCallback) {
		String html = maybeHtml;

		Context context = Podcast28919.this;

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// One listener serves both buttons, so callbacks tell OK from Cancel by the which
		// argument; the message is passed as plain text.
		builder.setMessage(html)
				.setPositiveButton(android.R.string.ok, permissionCallback)
				.setNegativeButton(android.R.string.cancel, permissionCallback)
				.setOnCancelListener(cancelCallback);
		Dialog dialog = builder.create();

		dialog.show();
	}



	/**
	 * Sets the indicated item from the playlist as the ringtone. Shows an error message if
	 * that is not possible.
	 * This does not check the WRITE_SETTINGS permission.
	 *
	 * @param position the position of the item in the playlist.
	 * @param ringtoneType any of {@link RingtoneManager#TYPE_NOTIFICATION},
	 * {@link RingtoneManager#TYPE_ALARM}, {@link RingtoneManager#TYPE_RINGTONE}.
	 */
	private void setAsRingtone(int position, int ringtoneType) {
		// Checks run in order: mounted external storage, a playlist, a valid item, not a live
		// stream, and telephony support when the target is the phone ringtone. Each failure shows
		// a toast and sends nothing.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		Playlist currPlaylist = playlist;

		if (currPlaylist != null) {
			AudioItem item = null;
			if (currPlaylist.isValidIndex(position))
				item = currPlaylist.getItem(position);
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				}
				else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				}
				else {
					// The item, playlist folder and ringtone kind are sent to SetRingtoneService,
					// which reports through the RINGTONE_SET or ERROR broadcast.
					Intent chooserIntent = new Intent(this, SetRingtoneService.class);
					chooserIntent.putExtra("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.AUDIO_ITEM", item);
					chooserIntent.putExtra("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.AUDIO_FOLDER", currPlaylist.folder);
					chooserIntent.putExtra("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(chooserIntent);
				}
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}


	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// True when no TelephonyManager is returned as well; false only when the phone type is
		// NONE, such as on a device without telephony.
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		String externalStorageState = Environment.getExternalStorageState();
		// Only the fully mounted state counts, so a read-only mount returns false.
		return Environment.MEDIA_MOUNTED.equals(externalStorageState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set just before the activity is recreated for a configuration change; onPause resets it.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}



	private void startRefreshProgress() {
		boolean refresh = true;

		// With the refresh item present its action view is expanded now and the flag cleared;
		// otherwise the flag is kept so onCreateOptionsMenu starts the progress once the item
		// exists.
		if (refreshMenuItem != null) {
			MenuItem swapIcon = refreshMenuItem;
			MenuItemCompat.expandActionView(swapIcon);
			refresh = false;
		}
		refreshing = refresh;
	}

	private void stopRefreshProgress() {
		// Collapsing is skipped when the menu is not built yet, but the flag is cleared either way
		// so a later menu does not start progress.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshing = false;
	}

	/**
	 * The playlist is published through the manager's static holder before the SAVE request, since
	 * the request carries only the file name.
	 */
	private void savePlaylist() {
		Intent loadIntent = new Intent("com.ValraDex.Humood_Al_Khudher.Podcast28919.PlaylistManager.action.SAVE", null, this, Podcast28919_PlaylistManager.class);
		loadIntent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME", "Podcast28919_playlist.json");
		Podcast28919_PlaylistManager.setCurrentPlaylist(playlist);
		startService(loadIntent);
	}

	private boolean isNewHtml(String url) {
		// Returns false for a null URL and for the URL recorded in lastBadHtml, and true for any
		// other.
		boolean newHtml = (url != null);
		if (newHtml) {
			if (url.equals(lastBadHtml))
				newHtml = false;
		}
		return newHtml;
	}


	private void setTrackTitle(String title) {
		// The text is stored before the view lookup, so it is kept for the instance state even
		// when the title view is absent.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void refreshPlaylist() {

		Intent refreshIntent = new Intent("com.ValraDex.Humood_Al_Khudher.Podcast28919.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast28919_PlaylistManager.class);
		// An empty base playlist with the same path and settings as the fixed one is published for
		// the manager, which expands it from the resource arrays sent in the intent.
		PlaylistBuilder builder = new PlaylistBuilder(this);
		builder.path = "Podcast28919/podcast_playlist_1";
		builder.source = PlaylistSource.MANUAL;
		builder.shuffleMode = getPlaylistOrder();
		builder.repeatMode = RepeatMode.OFF;
		builder.activityClassName = "com.ValraDex.Humood_Al_Khudher.Podcast28919_Episode";
		Playlist basePlaylist = builder.build();
		Podcast28919_PlaylistManager.setCurrentPlaylist(basePlaylist);

		refreshIntent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28919_track_files);
		refreshIntent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast28919_track_titles);
		refreshIntent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast28919_track_descriptions);
		refreshIntent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast28919_track_types);
		refreshIntent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME", "Podcast28919_playlist.json");
		// The expanded list is saved to the JSON file afterwards, and its PLAYLIST_EXPANDED
		// broadcast installs it and stops the progress.
		refreshIntent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(refreshIntent);

		startRefreshProgress();
	}

	/**
	 * Hands the playlist to the audio service, carrying over the service's current track
	 * and playback state when the service holds the same playlist.
	 * @param fromPlaylist the playlist to hand over.
	 */
	private void attachPlaylistToService(Playlist fromPlaylist) {
		// When the player holds the same playlist but not this instance, its current track is
		// carried over: the player's index is used if it still points at the player's current
		// item, otherwise the new list is searched by item and then by uri. For example index 3
		// that no longer matches, with the item found at 5, sets 5.
		if (audioService != null && fromPlaylist != null) {
			Playlist currPlaylist = audioService.getPlaylist();
			if (currPlaylist != null) {
				Playlist.init();
				// A player holding an unrelated playlist makes this return without handing
				// anything over, so it keeps its own list.
				if (!currPlaylist.matches(playlist)) {
					if (!currPlaylist.isSameAs(fromPlaylist))
						return;
					int trackIndex = currPlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(currPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							trackIndex = fromPlaylist.indexOf(item);
							if (trackIndex == -1)
								trackIndex = fromPlaylist.indexOfUri(item.uri);
						}
						else
							trackIndex = -1;
					}
					if (fromPlaylist.isValidIndex(trackIndex))
						fromPlaylist.setCurrentIndex(trackIndex);
				}
				// Playback state is copied in every case where the player holds a playlist, so the
				// context menu can read it from the playlist.
				fromPlaylist.state = audioService.getState();
			}

			audioService.setPlaylist(fromPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Sets the repeat mode of the player and the playlist, stores it, and briefly shows
	 * the message.
	 * @param repeatMode the {@link RepeatMode}.
	 * @param message the status message to display briefly, or null to show none.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		// The mode goes to both player and playlist and is stored under REPEAT_MODE in the shared
		// preferences file named here; a null or empty message shows no toast.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences prefs = getSharedPreferences("com.ValraDex.Humood_Al_Khudher.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Receives broadcasts from the Audio Cache Service and updates the list when
	 * cache changes are detected.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Status changes redraw the list; a LOADED broadcast for either listing file re-runs the
		 * cache sync and redraws; a deletion shows a toast only when the uri belongs to this
		 * playlist; errors show their message.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUrl = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0 && playlist != null)
					playlist.indexOfUri(fromUrl);
			}
			else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUrl = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0 && playlist != null) {
					int position = playlist.indexOfUri(fromUrl);
					if (position != -1) {
						Toast.makeText(Podcast28919.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.LOADED".equals(action)) {
				// A cache listing was loaded; synchronize and update the view.
				String filename = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FILENAME");
				if (filename != null) {
					if (filename.equals("audio_cache.dat") ||
							filename.equals("Podcast28919_cache.dat")) {
						cacheSyncTask = new CacheSyncTask();
						if (cacheSyncTask != null)
							cacheSyncTask.execute();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.CANCELLED".equals(action)) {
			}
			else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0)
					Toast.makeText(Podcast28919.this, errorMessage, Toast.LENGTH_LONG).show();
			}
		}
	}


	/**
	 * Handles player broadcasts only while the player holds this playlist: state changes redraw
	 * rows, position changes move the seek bar and time, and errors replace the title text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {

			String action = intent.getAction();

			// Do not display information about the player if the activity is showing a different
			// playlist.
			if (!isPlayingThisPlaylist())
				return;

			if ("com.ValraDex.Humood_Al_Khudher.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.STATE");
				intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.ValraDex.Humood_Al_Khudher.broadcast.POSITION_CHANGED".equals(action)) {
				// Without a seek bar the position update is dropped, including the time text.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String timeString = TimeFormatter.format(position);
					if (currentTimeView == null)
						currentTimeView = (TextView) findViewById(R.id.time_current);
					if (currentTimeView != null)
						currentTimeView.setText(timeString);
				}
			}
			else if ("com.ValraDex.Humood_Al_Khudher.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else if ("com.ValraDex.Humood_Al_Khudher.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.ValraDex.Humood_Al_Khudher.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Installs playlists produced by the manager. PLAYLIST_NOT_LOADED falls back to expanding from
	 * resources, and an ERROR_EXPANDING status stops the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ValraDex.Humood_Al_Khudher.Podcast28919.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// samePlaylist is computed against the old playlist before it is replaced; an
				// empty player counts as the same, so it also receives the new list.
				boolean samePlaylist = audioService == null ? false : (audioService.getPlaylist() == null ? true : audioService.getPlaylist().isSameAs(playlist));
				// A loaded playlist takes the stored repeat mode, with OFF when none is stored,
				// while an expanded one resets to OFF.
				RepeatMode repeatMode = AudioService.storedRepeatMode(Podcast28919.this, RepeatMode.OFF);
				ShuffleMode shuffleMode = getPlaylistOrder();
				Playlist newPlaylist = Podcast28919_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Now hook up audio service to list.
					attachPlaylistToService(playlist);

					setupAdapter();

					// A loaded playlist is saved straight back through the manager.
					savePlaylist();

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

			}
			else if ("com.ValraDex.Humood_Al_Khudher.Podcast28919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist from the list of tracks in the resource file.
				refreshPlaylist();
			}
			else if ("com.ValraDex.Humood_Al_Khudher.Podcast28919.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			}
			else if ("com.ValraDex.Humood_Al_Khudher.Podcast28919.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = audioService == null ? false : (audioService.getPlaylist() == null ? true : audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistOrder();
				Playlist newPlaylist = Podcast28919_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Now hook up audio service to list.
					attachPlaylistToService(playlist);

					setupAdapter();

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				stopRefreshProgress();
			}
			else if ("com.ValraDex.Humood_Al_Khudher.Podcast28919.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// valueOf throws for any status string that is not a PlaylistManagerStatus
					// constant.
					PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusStr);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Task that checks the cache state of the items in the playlist and synchronizes it
	 * with the contents of the {@link AudioCacheService}.
	 */
	final class CacheSyncTask extends AsyncTask {

		public CacheSyncTask() {
		}


		/**
		 * Runs on a worker thread and reads the activity's fields directly. It corrects downloaded
		 * flags against files on disk, requeues QUEUED items when auto download is on, demotes
		 * playing or streaming marks on non-current tracks, and marks the player's current track.
		 * The result tells onPostExecute whether anything changed.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			// cacheService is copied to a local because onStop can clear the field while the task
			// runs.
			final AudioCacheService cacheService = Podcast28919.this.cacheService;
			boolean changed = false;


			if (playlist != null && cacheService != null) {
				// When the device cannot cache, every downloaded entry is treated as having no
				// file.
				boolean deviceCanCache = StorageUtils.isExternalStorageAvailable();
				boolean autoDownloadEnabled = StorageUtils.isAutoDownloadEnabled();

				// If the audio service is running, then consider it when synchronizing states.
				if (audioService != null) {
					boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
					// When the player holds another playlist, a placeholder item is used in place
					// of the player's current item.
					AudioItem currItem = isCurrent ? audioService.getCurrentItem() : AudioItem.empty();

					int count = playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled())
							break;
						AudioItem item = playlist.getItem(i);
						if (item == null)
							continue;
						String fromUrl = item.uri;
						boolean isCurrentSong = item.isSameAs(currItem);

						// Synchronize deleted/undeleted download status to coincide with
						// detected presence/absence of file.
						if (cacheService.contains(fromUrl)) {
							CacheItem cacheItem = cacheService.getItem(fromUrl);
							// A downloaded entry whose file is gone is marked not downloaded. When
							// the device cannot cache, or the entry has no file name, the file
							// counts as missing.
							if (cacheItem.downloaded) {
								// A flagged download whose file is missing is marked not
								// downloaded; an unflagged DOWNLOADED entry gets the flag if the
								// file exists or falls back to NONE.
								boolean freshAvail = false;
								if (deviceCanCache && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									File file = new File(cacheService.getFilePath(cacheItem.fileName));
									freshAvail = file.exists();
								}
								if (!freshAvail) {
									cacheService.setDownloaded(fromUrl, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheState.DOWNLOADED) {
								boolean realAvail = false;
								if (deviceCanCache && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									File file = new File(cacheService.getFilePath(cacheItem.fileName));
									realAvail = file.exists();
								}
								if (realAvail)
									cacheService.setDownloaded(fromUrl, true);
								else
									cacheService.setState(fromUrl, CacheState.NONE);
								changed = true;
							}

							CacheState state = cacheItem.state;

							// A QUEUED entry is requested again so it is really in the download
							// queue, but only for remote, non-live tracks.
							if (autoDownloadEnabled && state == CacheState.QUEUED) {
								// If the state is QUEUED, then guarantee that it is
								// queued by requesting it.
								if (item.isRemote()) {
									if (!item.type.isLiveStream())
										cacheService.download(item.uri, false);
								}
							} else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
								// Don't display as playing or streaming if not current.
								if (!isCurrent || !isCurrentSong) {
									// Leftover playing or streaming marks on tracks that are not
									// the player's current one become STOPPED.
									cacheService.setState(fromUrl, CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// Synchronize the current track item so the list view shows its current state.
						if (isCurrent) {
							// The current track is marked STREAMING or PLAYING while the player
							// plays, PAUSED while paused, and is left as is when stopped.
							if (isCurrentSong) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming())
										cacheService.setState(fromUrl, CacheState.STREAMING);
									else
										cacheService.setState(fromUrl, CacheState.PLAYING);
									changed = true;
								}
								else if (audioService.isPaused()) {
									cacheService.setState(fromUrl, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// The audio service is not running, so no item is current.
					int count = playlist.size();
					// Without the player no track is current, so only the downloaded flags are
					// reconciled.
					for (int i = 0; i < count; ++i) {
						if (isCancelled())
							break;
						AudioItem item = playlist.getItem(i);
						if (item == null)
							continue;
						String fromUrl = item.uri;

						// Synchronize deleted/undeleted download status to coincide with
						// detected presence/absence of file.
						if (cacheService.contains(fromUrl)) {
							CacheItem cacheItem = cacheService.getItem(fromUrl);
							if (cacheItem.downloaded) {
								boolean freshAvail = false;
								if (deviceCanCache && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									File file = new File(cacheService.getFilePath(cacheItem.fileName));
									freshAvail = file.exists();
								}
								if (!freshAvail) {
									cacheService.setDownloaded(fromUrl, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheState.DOWNLOADED) {
								boolean realAvail = false;
								if (deviceCanCache && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									File file = new File(cacheService.getFilePath(cacheItem.fileName));
									realAvail = file.exists();
								}
								if (realAvail)
									cacheService.setDownloaded(fromUrl, true);
								else
									cacheService.setState(fromUrl, CacheState.NONE);
								changed = true;
							}
						}
					}
				}
			}
			else if (playlist != null) {
				AudioCacheService service = cacheService;
			}

			// Boxed into a Boolean that onPostExecute unboxes.
			return changed;
		}


		@Override
		protected void onCancelled()
		{
		}


		@Override
		protected void onPostExecute(Object o) {
			final Boolean changed = (Boolean)o;

			// Runs on the main thread and redraws only when the task was not cancelled and
			// something changed.
			if (!isCancelled()) {
				if (changed && recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
