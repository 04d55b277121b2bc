/*
 * Shows one episode of a podcast playlist and controls its playback and offline caching through
 * two bound services: an audio playback service and an audio cache service. onStart fetches the
 * shared loaded playlist, binds both services and registers three local broadcast receivers;
 * onStop saves the cache, unbinds and unregisters them, so both service references stay null until
 * the next connection arrives. The displayed episode is the item at trackIndex, and getCurrentFile
 * turns it into the item URI that each receiver compares against incoming broadcasts. Play, pause,
 * download, cancel and delete requests go straight to a bound service or, when it is not bound,
 * out as start intents. Status text, seek bar, play/pause buttons and menu items are then
 * refreshed from the broadcasts that come back.
 */
package com.ValraDex.Humood_Al_Khudher;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ValraDex.Humood_Al_Khudher.AudioService.PlaybackState;
import com.ValraDex.Humood_Al_Khudher.CacheItem.CacheState;

import java.util.Date;

/** Podcast episode player activity
 */
public class Podcast28917_Episode extends AndromoActivity
{
	// Static variables
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
	/**
	 * Static flag shared by every instance of this activity. It gates the Download entries in the
	 * context menu and the whole download, cancel and delete group in onPrepareOptionsMenu; when
	 * it is false, onPrepareOptionsMenu hides all three option items.
	 */
	private static boolean downloadsEnabled;

	// Instance variables
	private AudioService audioService;
	/**
	 * Null until audioCacheConnection connects, and set back to null in onStop, so every use here
	 * first checks it or falls back to sending a start intent.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * serviceBound becomes true only when the connection callback delivers a service, while
	 * serviceStarted becomes true as soon as a bind is requested. onStop unbinds when either flag
	 * is set, which also covers a bind whose connection has not yet arrived.
	 */
	private boolean serviceBound;
	private boolean serviceStarted;
	/**
	 * Same pair of flags as serviceBound and serviceStarted, but for the cache service binding.
	 */
	private boolean cacheBound;
	private boolean cacheStarted;
	/**
	 * Episode list shared with the playback service; once the service holds an equal playlist,
	 * onServiceConnected replaces this with the service's own instance so both sides see the same
	 * current index.
	 */
	private Playlist playlist = null;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView statusTextView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Toggled by the blink runnable on each tick, so the current-time text alternates between
	 * visible and invisible.
	 */
	private boolean titleVisible;
	/**
	 * Created in onCreate and used by onStart and onStop to register and unregister the three
	 * receivers; broadcasts through it stay inside this app's process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager = null;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Index of the displayed episode in playlist, with -1 meaning none. loadTrack only assigns it
	 * after getItem returns a non-null item for the new index.
	 */
	private int trackIndex = -1;
	private boolean shareEnabled = false;
	private MenuItem goToCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;
	/**
	 * Default playback mode for the play button and the Play context entry. onStart re-reads it
	 * from PodcastPreferences, so this initial STREAM value lasts only until the first onStart.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;
	/**
	 * Created when the activity is constructed, so the delayed status restore after a delete runs
	 * on the main thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Tint for controls and texts. applyControlColor replaces it with an explicit color or the
	 * theme's contrast color, and keeps this value when the theme attribute does not resolve.
	 */
	private int controlColor = 0xdfffffff; // 87% white
	/**
	 * Resolved once in onCreate through AppUtils.getActivityId when still -1, then used to build
	 * the page name in loadTrack.
	 */
	int episodeIndexArg = -1;
	private int toolbarColor;

	// on-click listeners
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	// Blinks the current time text
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		// Each tick first applies the current flag and then inverts it. Starting from false, the
		// ticks go invisible, visible, invisible, and so on. Nothing happens before
		// timeCurrentView has been looked up.
		public final void run()
		{
			if ( timeCurrentView != null )
			{
				timeCurrentView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	// Updates progress bar
	private Runnable progressUpdater = new Runnable()
	{
		// Moves the seek bar to the service's live position and schedules itself again one second
		// later for as long as the service reports playing. A pause or stop ends the loop, and
		// setupSeekBar starts it again.
		public final void run()
		{
			if ( seekBar != null )
			{
				if ( audioService != null &&
					(audioService.isPlaying() || audioService.isPaused()) )
				{
					// The bar belongs to the displayed episode only when the service holds an
					// equal playlist and its current track index matches trackIndex; otherwise the
					// position is left alone, but the loop still continues while the service
					// plays.
					boolean playingThisTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
					if ( playingThisTrack )
					{
						int seekPos = audioService.getPosition();
						// Zero or negative positions are shown as 0:00 with an empty bar rather
						// than formatted.
						if ( seekPos > 0 )
						{
							seekBar.setProgress(seekPos);
							setCurrentTimeText(TimeFormatter.format(seekPos));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
					// Posting through the seek bar ties the repeat to that view; onStop drops the
					// seekBar reference, and the null check above then ends the chain.
					if ( audioService.isPlaying() )
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	// Tints the player controls and texts
	private void applyControlColor(int controlColor)
	{
		// -1 asks for the theme default: the toolbar theme attribute is resolved, and the color
		// that contrasts with that toolbar's color becomes the tint. Opaque white (0xffffffff)
		// equals -1 as an int, so it always takes this path rather than being used as given.
		if ( controlColor == -1 ) // use default theme control color
		{
			int controlColorTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			// A theme attribute that resolves to 0 leaves this.controlColor unchanged, so the
			// tints below use the previous or initial value.
			if ( controlColorTheme != 0 )
			{
				controlColor = ThemeUtils.getContrastColor(ThemeUtils.getToolbarColor(this, controlColorTheme));
				this.controlColor = controlColor;
			}
		}
		else
		{
			this.controlColor = controlColor;
		}

		// Set tints
		ImageView playImageView = (ImageView)findViewById(R.id.play);
		if ( playImageView != null )
			playImageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
		if ( pauseImageView != null )
			pauseImageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);

		// Episode controls
		TextView timeCurrentTextView = (TextView)findViewById(R.id.time_current);
		if ( timeCurrentTextView != null )
			timeCurrentTextView.setTextColor(this.controlColor);

		TextView statusView = (TextView)findViewById(R.id.status_text);
		if ( statusView != null )
			statusView.setTextColor(this.controlColor);

		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if ( totalTimeView != null )
			totalTimeView.setTextColor(this.controlColor);

		// Track info
		TextView trackTextView = (TextView)findViewById(R.id.track_text);
		if ( trackTextView != null )
			trackTextView.setTextColor(this.controlColor);

		TextView dateTextView = (TextView)findViewById(R.id.date_text);
		if ( dateTextView != null )
			dateTextView.setTextColor(this.controlColor);
	}

	/**
	 * Looks up the seek bar lazily, because onStop clears the field and the view has to be found
	 * again after a restart.
	 */
	private SeekBar getSeekBar()
	{
		if ( seekBar == null )
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}

	// Play on-click listener
	final class PlayClickListener implements View.OnClickListener
	{
		/**
		 * Plays the displayed episode in the mode chosen in preferences. The title lookup result
		 * is not used.
		 */
		public final void onClick(View view)
		{
			playWithType(playerType);
			getActivityTitleForAnalytics();
		}
	}

	// Pause on-click listener
	final class PauseClickListener implements View.OnClickListener
	{
		public final void onClick(View view)
		{
			// Only pauses when the service is on the displayed episode; see pausePlayback.
			pausePlayback();
		}
	}

	// Receives messages from audio service
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Handles playback service broadcasts for state, position, track and error changes,
			// and applies them only when they concern the displayed episode.
			String action = intent.getAction();
					
			if ( "com.ValraDex.Humood_Al_Khudher.broadcast.STATE_CHANGED".equals(action) )
			{
				String stateString = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.STATE");
				// 2 is the player type this activity puts in every intent and assigns to the
				// service, so state broadcasts from any other player type fall into the
				// other-track branch below.
				int playerType = intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.ValraDex.Humood_Al_Khudher.extra.CURRENT_ITEM");
				// The state applies here only if it comes from this player type, the playlist's
				// current index is the displayed index, and the broadcast item equals the
				// playlist's current item.
				boolean isSameTrack = playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem());
				if ( isSameTrack )
				{
					// Based on state preference
					PlaybackState state = PlaybackState.valueOf(stateString);
					updateControls(state == PlaybackState.Playing);
					if ( state == PlaybackState.Playing )
					{
						setupSeekBar();
						startBlink();
						// A real cache state such as DOWNLOADED is shown in preference to PLAYING;
						// PLAYING appears only when the cache reports NONE or is unbound.
						setStatusText(getCacheStatusOr(getCurrentFile(), CacheState.PLAYING));
						updateGoToItem();
					}
					else if ( state == PlaybackState.Paused )
					{
						stopBlink();
						setStatusText(CacheState.PAUSED);
					}
					else if ( state == PlaybackState.Stopped )
					{
						// A stopped track restarts the blink and shows 0:00 with an empty bar.
						resetSeekBar();
						startBlink();
						setStatusText(getCacheStatusOr(getCurrentFile(), CacheState.STOPPED));
					}
					else if ( state == PlaybackState.Preparing )
					{
						startBlink();
						if ( playlist != null )
						{
							AudioItem item = playlist.getItem(trackIndex);
							if ( item != null )
							{
								if ( item.isRemote() )
								{
									// With the cache service unbound the item counts as not
									// cached, so a remote item always shows the buffering message.
									boolean isCached = audioCacheService != null ? audioCacheService.isDownloaded(item.uri) : false;
									if ( isCached == false )
										setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
				}
				else
				{
					// A state for some other track resets this screen to idle: empty bar, Play
					// button visible, blinking time.
					resetSeekBar();
					updateControls(false);
					startBlink();
				}				
			}
			else if ( "com.ValraDex.Humood_Al_Khudher.broadcast.POSITION_CHANGED".equals(action) )
			{
				// Position updates are matched by file URI rather than index, and each matching
				// one is also stored in the cache service as the episode's resume point.
				String filename = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FILE");
				if ( isCurrentFile(filename) )
				{
					int position = intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_POSITION", 0);
					if ( getSeekBar() != null )
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					if ( audioCacheService != null )
						audioCacheService.setValue(filename, position);
				}
			}
			else if ( "com.ValraDex.Humood_Al_Khudher.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
			{
				// Now playing text is not shown here
			}
			else if ( "com.ValraDex.Humood_Al_Khudher.broadcast.TRACK_CHANGED".equals(action) )
			{
				// When the service moves to another track of the same playlist, the screen follows
				// it. The default -1 is passed on to loadTrack when the extra is missing.
				int playingTrackIndex = intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", -1);
				if ( playingTrackIndex != trackIndex && isPlaylistPlaying() )
				{
					loadTrack(playingTrackIndex);
				}
			}
			else if ( "com.ValraDex.Humood_Al_Khudher.broadcast.ERROR".equals(action) )
			{
				// Any service error shows the ERROR label without checking which episode failed.
				if ( audioService != null )
					setStatusText(CacheState.ERROR);
			}
		}
	}

	// Receives messages from File Downloader service
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Tracks downloader progress, cancellation and errors for the displayed episode only,
			// matched on the FROM_URI extra.
			String action = intent.getAction();

			if ( "com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.PROGRESS".equals(action) )
			{
				String fromUri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
				// Empty or missing URIs are rejected before comparison, so the empty string that
				// getCurrentFile returns when no episode is shown never matches.
				if ( fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()) )
				{
					long progress = intent.getLongExtra("com.ValraDex.Humood_Al_Khudher.extra.PROGRESS_BYTES", 0);
					long maxProgress = intent.getLongExtra("com.ValraDex.Humood_Al_Khudher.extra.TOTAL_BYTES", 0);
					// A total of 0 means the size is unknown, so only the byte count is shown and
					// the progress bar is left as it is.
					if ( maxProgress > 0 )
					{
						setStatusMessage(TimeFormatter.formatProgress(context, progress, maxProgress, context.getString(R.string.downloading_x_of_y_bytesize)));
						// ProgressBar takes int values, so both long byte counts go through
						// toProgressUnits.
						setDownloadProgress(TimeFormatter.toProgressUnits(progress), TimeFormatter.toProgressUnits(maxProgress));
					}
					else
					{
						setStatusMessage(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}
					// Refreshes the menu on every progress tick, so the Download and Cancel
					// entries follow the cache state while bytes arrive.
					updateMenuItems();
				}
			}
			else if ( "com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.CANCELLED".equals(action) )
			{
				String fromUri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
				if ( fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()) )
				{
					setStatusText(CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ( "com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.ERROR".equals(action) )
			{
				String fromUri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
				// Broadcasts for other files, or without a URI, are dropped here before any view
				// is touched.
				if ( fromUri == null || fromUri.length() <= 0 || fromUri.equals(getCurrentFile()) == false )
					return;

				String errorMessage = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.ERROR_MESSAGE");
				// A non-empty message from the downloader is shown inside the error_message
				// template; otherwise the generic ERROR label is used.
				if ( errorMessage != null && errorMessage.length() > 0 )
					setStatusMessage(context.getString(R.string.error_message, errorMessage));
				else
					setStatusText(CacheState.ERROR);

				hideDownloadProgress();
				updateMenuItems();
			}
		}
	}

	// Receives messages from Audio Cache service
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Follows cache service events for the displayed file: load, download start and end,
			// deletion, cancel, errors and status changes.
			String action = intent.getAction();

			if ( "com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.LOADED".equals(action) )
			{
				String filename = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FILENAME");
				if ( filename != null )
				{
					// These are the two cache file names this activity selects and merges in
					// onStart and in the cache connection, so only loads of those refresh the
					// menu.
					if ( filename.equals("audio_cache.dat") || filename.equals("Podcast28917_cache.dat") )
						updateMenuItems();
				}
			}
			else if ( "com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADING".equals(action) )
			{
				String fromUri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
				if ( fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()) )
				{
					updateMenuItems();
				}
			}
			else if ( "com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action) )
			{
				String fromUri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
				if ( fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()) )
				{
					hideDownloadProgress();
					updateMenuItems();

					// Both DOWNLOADED and ALREADY_IN_CACHE end here, so either one hides the
					// progress bar and shows the downloaded label.
					setStatusText(CacheState.DOWNLOADED);

					// Store the status, with the service seek position if there is one
					if ( fromUri != null && audioCacheService != null && playlist != null )
					{
						// A value of -1 means no audio service holds this track. In that case only the
						// status is stored, and any earlier saved position is kept.
						int position = -1;
						// isPlayingCurrent is true only with a bound service on the same playlist
						// and track, which guarantees audioService is non-null for getPosition.
						if ( isPlayingCurrent() )
							position = audioService.getPosition();
						if ( position != -1 )
							audioCacheService.setValue(fromUri, position, CacheState.DOWNLOADED);
						else
							audioCacheService.setState(fromUri, CacheState.DOWNLOADED);
					}
				}
			}
			else if ( "com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DELETED".equals(action) )
			{
				String fromUri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
				if ( fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()) )
				{
					// Shows a deleted message and, 4500 ms later, replaces it with the current
					// playback or cache status.
					setStatusMessage(context.getString(R.string.status_deleted));
					if ( handler != null )
					{
						handler.postDelayed(new Runnable()
						{
							public final void run()
							{
								// The services are checked again when the delayed runnable runs
								// because onStop may have cleared them in the meantime; if both
								// are null, only the menu is refreshed.
								if ( audioService != null )
								{
									if ( audioService.isPlaying() )
										setStatusText(CacheState.PLAYING);
									else if ( audioService.isPaused() )
										setStatusText(CacheState.PAUSED);
									else if ( audioCacheService != null )
										setStatusText(audioCacheService.getState(getCurrentFile()));
								}
								else if ( audioCacheService != null )
								{
									setStatusText(audioCacheService.getState(getCurrentFile()));
								}
								updateMenuItems();
							}
						}, 4500);
					}
					// The toast appears at once, independent of the delayed status update.
					Toast.makeText(Podcast28917_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();

				}
			}
			else if ( "com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.CANCELLED".equals(action) )
			{
				String fromUri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
				if ( fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()) )
				{
					setStatusText(CacheState.CANCELLED);
					updateMenuItems();
				}
			}
			else if ( "com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ERROR".equals(action) )
			{
				String fromUri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
				if ( fromUri == null || fromUri.length() <= 0 || fromUri.equals(getCurrentFile()) == false )
					return;

				String errorMessage = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.ERROR_MESSAGE");
				if ( errorMessage != null && errorMessage.length() > 0 )
					setStatusMessage(context.getString(R.string.error_message, errorMessage));
				else
					setStatusText(CacheState.ERROR);

				updateMenuItems();
			}
			else if ( "com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.STATUS_CHANGE".equals(action) )
			{
				String filename = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FILE");
				// Status changes carry the file under the FILE extra rather than FROM_URI, and the
				// same empty-string guard applies.
				if ( filename != null && filename.length() > 0 && filename.equals(getCurrentFile()) )
				{
					String statusString = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.STATUS");
					if ( statusString != null )
					{
						// valueOf throws IllegalArgumentException when the status name is not a
						// CacheState constant.
						CacheState cacheStatus = CacheState.valueOf(statusString);
						setStatusText(cacheStatus);
						updateMenuItems();
					}
				}
			}
		}
	}
	
	// action_back key pressed
	@Override
	public void onBackPressed()
	{
		// Ends the activity directly in addition to the default back handling.
		finish();

		// Call super to finish
		super.onBackPressed();
	}

	// Creates context menu
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Builds the long-press menu for the play, pause and button views that onCreate registers.
		// Item ids 11 to 19 are handled in onContextItemSelected, and nothing is added while the
		// cache service or playlist is missing.
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if ( menu == null )
			return;
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if ( audioCacheService != null && playlist != null )
		{
			AudioItem item = playlist.getItem(trackIndex);
			// This branch covers remote items that are not yet downloaded; cached or local items
			// fall through to the plain play/pause/stop choices.
			if ( item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentFile()) )
			{
				// Uncached downloadable items only
				if ( downloadsEnabled == true && canDownload(getCurrentFile()) == true )
				{
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if ( isQueuedOrDownloading(getCurrentFile()) == true )
				{
					// Queued or downloading
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				String filename = getCurrentFile();
				boolean isStreamable = true;
				if ( audioCacheService != null )
				{
					CacheState status = audioCacheService.getState(filename);
					// Stream is offered only while the cache state shows no activity. For example,
					// a file in DOWNLOADING state gets no Stream entry, while one in NONE or
					// CANCELLED does.
					if ( status == CacheState.STREAMING ||
						status == CacheState.DOWNLOADING ||
						status == CacheState.DOWNLOADED ||
						status == CacheState.PLAYING ||
						status == CacheState.PAUSED )
						isStreamable = false;
				}
				if ( isStreamable )
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				if ( isPlayingCurrent() && audioService.isPlaying() )
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				if ( isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused()) )
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
			else if ( audioService == null )
			{
				// Cached items and items that are not downloadable
				if ( !(isPlayingCurrent() && audioService.isPlaying()) )
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
			}
			else
			{
				if ( !(isPlayingCurrent() && audioService.isPlaying()) )
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				if ( isPlayingCurrent() && audioService.isPlaying() )
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				if ( isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused()) )
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
			// Rewind appears only when the bar shows a position above zero.
			if ( seekBar != null && seekBar.getProgress() > 0 )
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			
			// Delete file
			if ( audioCacheService.isDownloaded(getCurrentFile()) == true )
			{
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	// Handles context item selections
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Based on item ID
		switch ( item.getItemId() )
		{
			// Download and play: the cache service gets a PendingIntent built by Podcast28917 for
			// this playlist and track, with a request code from RequestCodes.next(), to start
			// playback when the download completes.
			case 11:
			{
				AudioItem audioItem = null;
				if ( playlist != null )
					audioItem = playlist.getItem(trackIndex);
				if ( audioItem == null )
					return true;

				int requestCode = RequestCodes.next();
				PendingIntent pendingIntent = Podcast28917.buildPlayPendingIntent
				(
					this,
					playlist,
					trackIndex,
					audioItem.title,
					requestCode
				);

				if ( audioCacheService != null )
				{
					audioCacheService.download(getCurrentFile(), false, true, pendingIntent);
				}
				else
				{
					// Without a bound cache service the same request goes out as a start intent,
					// with the autoplay flag and the PendingIntent as extras.
					Intent serviceIntent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", getCurrentFile());
					serviceIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY", true);
					serviceIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY_INTENT", pendingIntent);

					startService(serviceIntent);
				}
				// Cases 11, 14 and 15 break out of the switch to reach the analytics call and
				// return true; the other cases return directly.
				break;
			}
			case 12:
			{
				if ( audioCacheService != null )
				{
					audioCacheService.download(getCurrentFile(), false);
				}
				else
				{
					Intent serviceIntent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", getCurrentFile());
					serviceIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY", false);

					startService(serviceIntent);
				}
				return true;
			}
			case 13:
			{
				// Cancel is a no-op while the cache service is unbound; unlike download and
				// delete, there is no start-intent fallback.
				if ( audioCacheService != null )
				{
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
			}
			case 14:
			{
				// Forces streaming, whatever mode the preferences set.
				playWithType(PlaybackMode.STREAM);
				break;
			}
			case 15:
			{
				playWithType(playerType);
				break;
			}
			case 16:
			{
				if ( isPlayingCurrent() )
					pausePlayback();
				return true;
			}
			case 17:
			{
				// Stop playback
				if ( isPlaylistPlaying() )
				{
					Intent serviceIntent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(serviceIntent);
				}
				return true;
			}
			case 18:
			{
				// Rewind
				if ( isPlaylistPlaying() )
				{
					// Seeks the service to the start and stores 0 for the playlist's current item,
					// which may differ from the displayed one. The visible bar is reset only when
					// the service is on the displayed track.
					audioService.seekTo(0);

					if ( audioCacheService != null && playlist != null )
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if ( currentItem != null )
							audioCacheService.setValue(currentItem.uri, 0);
					}

					if ( getSeekBar() != null && isPlayingCurrent() )
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			}
			case 19:
			{
				// Delete file
				if ( audioCacheService != null )
				{
					// Deletion is confirmed asynchronously by the DELETED broadcast, which shows
					// the message and the toast.
					audioCacheService.delete(getCurrentFile());
				}
				else
				{
					Intent serviceIntent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", getCurrentFile());
					startService(serviceIntent);
				}
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}

		// The returned title is not used.
		getActivityTitleForAnalytics();
        
    	// Return handled result
    	return true;
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		// A reused activity takes the shared loaded playlist again when one exists and shows the
		// TRACK_INDEX extra; a missing extra keeps the current episode.
		if ( intent != null )
		{
			setIntent(intent);

			Playlist intentPlaylist = Podcast28917_PlaylistManager.getLoadedPlaylist();
			if ( intentPlaylist != null )
				playlist = intentPlaylist;

			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if ( trackIndex != -1 )
				loadTrack(trackIndex);
		}
	}

	// Creates menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
	    // Keeps references to four option items so updateMenuItems and updateGoToItem can change
	    // their visibility later, between calls to onPrepareOptionsMenu.
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.podcast_episode_options_menu, menu);

	    goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
	    downloadItem = menu.findItem(R.id.download);
	    cancelDownloadItem = menu.findItem(R.id.cancel_download);
	    deleteItem = menu.findItem(R.id.delete);
    	
	    // With sharing disabled, the share item is removed from the inflated menu altogether.
	    if ( shareEnabled )
	    {
	        MenuItem shareItem = menu.findItem(R.id.share);
			if ( shareItem != null )
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if ( shareItem != null )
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
        
		return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    // Handles menu selections
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        
    	// Based on item ID
    	switch ( item.getItemId() )
		{
			case R.id.goto_current_track:
			{
				// Jumps to the playlist's current index. For example, viewing episode 3 while
				// index 5 is current loads index 5; an index of -1 or a missing playlist shows a
				// toast instead.
				int msgId;
				if ( playlist != null )
				{
					int currentIndex = playlist.getCurrentIndex();
					if ( currentIndex != -1 )
					{
						loadTrack(currentIndex);
						return true;
					}
					msgId = R.string.no_current_track;
				}
				else
				{
					msgId = R.string.error_no_playlist;
				}
				Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
				return true;
			}
			case R.id.download:
			{
				if ( audioCacheService != null )
				{
					audioCacheService.download(getCurrentFile(), false);
				}
				else
				{
					Intent serviceIntent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", getCurrentFile());
					serviceIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY", false);

					startService(serviceIntent);
				}

				return true;
			}
			case R.id.cancel_download:
			{
				if ( audioCacheService != null )
				{
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
			}
			case R.id.delete:
			{
				if ( audioCacheService != null )
				{
					audioCacheService.delete(getCurrentFile());
				}
				else
				{
					Intent serviceIntent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", getCurrentFile());
					startService(serviceIntent);
				}
				return true;
			}
			case R.id.share:
			{
				// Build text
				String shareText = "";

				// Whenever a playlist exists, this activity title is replaced by shareText, which
				// stays empty when no item sits at trackIndex.
				String title = getTitle().toString();

				if ( playlist != null )
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if ( audioItem != null )
					{
						String infoText = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String year = audioItem.date;

						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						// A date counts only if DateParser can read it, so an unparseable date
						// adds no bracketed part.
						boolean hasYear = year != null && year.length() > 0 && DateParser.parse(year) != null;

						// The bracket holds the parts present, joined by ", ". For title "Ep 5",
						// artist "A", no album and a readable date, the text is "Ep 5 (A,
						// <abbreviated date>) <uri>".
						if ( hasArtist || hasAlbum || hasYear )
						{
							infoText += " (";
							if ( hasArtist )
							{
								infoText += artist;
								if ( hasAlbum )
									infoText += ", " + album;
								if ( hasYear )
								{
									Date date = DateParser.parse(year);
									if ( date != null )
										infoText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if ( hasAlbum )
							{
								infoText += album;
								if ( hasYear )
								{
									Date date = DateParser.parse(year);
									if ( date != null )
										infoText += ", " +DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if ( hasYear )
							{
								Date date = DateParser.parse(year);
								if ( date != null )
									infoText += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
							}

							infoText += ")";
						}

						// The item URI is always appended after a space, so the shared text
						// contains the episode link.
						infoText += " ";

						String url = audioItem.uri;
						infoText += url;
						shareText = infoText;
					}

					title = shareText;
				}

				// Create intent
	        	intent = new Intent(Intent.ACTION_SEND);
	        	intent.setType("text/plain");
				// The built text is placed inside the listening_to template as plain text for
				// ACTION_SEND.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				
				startActivity(intent);
				
	        	return true;
			}
			case R.id.stop:
			{
				// Same stop rule as context item 17: only with a service holding an equal
				// playlist.
				if ( isPlaylistPlaying() )
				{
					intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}

				return true;
			}
			case R.id.rewind:
			{
				if ( isPlaylistPlaying() )
				{
					// Same rewind as context item 18: the service and the playlist's current item
					// go back to 0, and the visible bar is reset only when it shows the playing
					// track.
					audioService.seekTo(0);

					if ( audioCacheService != null && playlist != null )
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if ( currentItem != null )
							audioCacheService.setValue(currentItem.uri, 0);
					}

					if ( getSeekBar() != null && isPlayingCurrent() )
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			}
			case R.id.preferences:
			{
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			}
		}
    	
    	// No action taken, return
        return super.onOptionsItemSelected(item);
    }
    
	// Prepares menu
    @Override
	public boolean onPrepareOptionsMenu(Menu menu)
    {
		// Go-to-current is visible only when the service holds an equal playlist whose current
		// index is set and differs from the displayed index.
		if ( goToCurrentTrackItem != null )
		{
			boolean visible = false;
			if ( playlist != null && audioService != null )
			{
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				visible = isSamePlaylist && currentIndex != -1 && currentIndex != trackIndex;
			}
			goToCurrentTrackItem.setVisible(visible);
		}
	    
		// Download options depend on downloads being enabled, the cache service being bound and a
		// playlist being present; otherwise all three are hidden.
		if ( downloadsEnabled && audioCacheService != null && playlist != null )
		{
			String filename = getCurrentFile();

			// Downloads enabled
			boolean isDownloadable = false;
			AudioItem item = playlist.getItem(trackIndex);
			if ( item != null && item.isRemote() && !audioCacheService.isDownloaded(filename) )
			{
				// Not cached and downloadable
				isDownloadable = true;
			}
			
			if ( downloadItem != null )
				downloadItem.setVisible(isDownloadable && canDownload(filename));	    
			if ( cancelDownloadItem != null )
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(filename));	    
	    	if ( deleteItem != null )
				deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentFile()));
		}
		else
		{
			// Downloads disabled
			if ( downloadItem != null )
				downloadItem.setVisible(false);	    
	    	if ( cancelDownloadItem != null )
				cancelDownloadItem.setVisible(false);
	    	if ( deleteItem != null )
				deleteItem.setVisible(false);
		}
	    
	    return super.onPrepareOptionsMenu(menu);
	}

	/** Handle custom Activity window color?
	 * @return True for custom color
	 */
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	/** Returns parent class names
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent class names come from the activity_000_classes string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/** Gets whether hierarchical (has parent)
	 * @return True for hierarchical
	 */
	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	/** Is parent reachable
	 * @return Parent reachable status
	 */
	@Override
	protected boolean isParentReachable()
	{
		// Reachability is delegated to the shared static ActivityHelper with the "material"
		// argument.
		return parentChecker.isReachable(this, "material");
	}

	/** Get whether toolbar is enabled
	 * @return Whether toolbar is enabled
	 */
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/** Get activity title for analytics
	 * @return Activity title
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast28917_activity_title);
	}

	/** Gets activity type for analytics
	 * @return Activity type
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	// Called when the activity is first created
    @Override
    public void onCreate(Bundle savedInstanceState)
	{
        // Sets up the broadcast manager, controls, listeners and tint. The playlist is fetched in
        // onStart, so track loading and service binding happen there.
        super.onCreate(savedInstanceState);
	    
		// Must exist before onStart, which registers the receivers through it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast28917_activity_title);
		
		// Inflates the episode_controls layout in place of the music_controls stub; NO_ID leaves
		// the inflated root with its own layout id.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if ( stub != null )
		{
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if ( inflatedView == null )
				stub.setVisibility(View.GONE);
		}
		
		if ( playButton == null )
			playButton = (ImageButton)findViewById(R.id.play);
		if ( playButton != null )
		{
			playButton.setOnClickListener(playClickListener);
			// Registering the play, pause and buttons views makes a long press on any of them open
			// the context menu built above.
			registerForContextMenu(playButton);
		}

		if ( pauseButton == null )
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if ( pauseButton != null )
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if ( buttonsView == null )
			buttonsView = findViewById(R.id.buttons);
		if ( buttonsView != null )
		{
			registerForContextMenu(buttonsView);
		}
	    
	    // Only resolved once, so a value already set is kept.
	    if ( episodeIndexArg == -1 )
	    	episodeIndexArg = AppUtils.getActivityId(this, "com.ValraDex.Humood_Al_Khudher.Podcast28917");

		if ( savedInstanceState != null )
		{
			// Update track from saved instance
			trackIndex = savedInstanceState.getInt("Track");
			if ( playlist != null && trackIndex != -1 )
			{
				loadTrack(trackIndex);
			}
		}

		if ( playlist != null && trackIndex == -1 )
		{
			Intent intent = getIntent();
			if ( intent != null )
			{
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast28917_PlaylistManager.getLoadedPlaylist();
				loadTrack(trackIndex);
			}
		}

		// Loads the banner into contentAdLayout; onDelayedAdLoad repeats the same call.
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set tint
		applyControlColor(-1);
	}

	// Saves the displayed track index
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Stores the displayed index under "Track", which onCreate reads back.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	public void onDestroy()
	{
	    super.onDestroy();                         
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);	
	}

	// Called after onRestoreInstanceState, onRestart, or onPause, for your activity to start interacting with the user.
    @Override
    public void onResume()
    {
        super.onResume();
    }  
 
    // Called when you are no longer visible to the user
    @Override
    public void onPause()
    {
        super.onPause();
    }
    
	// Delayed ad load
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
	    
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	// Called when the activity is becoming visible to the user
    @Override
    public void onStart()
    {
        // Order: fetch the playlist, show a track, read the play mode, bind the audio service,
        // start and bind the cache service, register receivers, then set up the seek bar.
        super.onStart();
	    
	    if ( playlist == null )
	    	playlist = Podcast28917_PlaylistManager.getLoadedPlaylist();
	    if ( playlist != null )
	    {
	    	// A known trackIndex (kept or restored) wins over the intent extra, so a restart shows
	    	// the same episode.
	    	if ( trackIndex != -1 )
	    	{
	    		loadTrack(trackIndex);
	    	}
	    	else
	    	{
				// Update track from intent if available
	    		Intent intent = getIntent();
	    		if ( intent != null )
				{
					int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	    			if ( intentTrackIndex != -1 )
	    				loadTrack(intentTrackIndex);
				}
	    	}
	    }
	    
		// Read on every start, so a preference change takes effect when returning to this screen.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
				    
	    // if necessary, bind to service
	    if ( serviceBound == false && serviceStarted == false )
	    {
	    	serviceStarted = true;
			Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
	    	bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
	    }

		// The cache service is started as well as bound, so it stays alive after onStop unbinds.
		if ( cacheBound == false && cacheStarted == false )
	    {
	    	cacheStarted = true;
			Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
	    }
	    else if ( cacheBound == true && audioCacheService != null )
	    {
			// An existing binding re-selects the shared cache file and merges the per-podcast file
			// into it, the same steps as in the cache connection callback.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteFile("Podcast28917_cache.dat");
	    }

	    // Set up audio service receiver
	    if ( audioServiceReceiver == null )
		{
			IntentFilter intentFilter = new IntentFilter("com.ValraDex.Humood_Al_Khudher.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null )
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

	    // Set up file downloader service receiver
	    if ( fileDownloaderReceiver == null )
		{
			IntentFilter intentFilter = new IntentFilter("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if ( fileDownloaderReceiver != null )
				broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
		}

	    // Set up audio cache service receiver
	    if ( audioCacheServiceReceiver == null )
		{
			IntentFilter intentFilter = new IntentFilter("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if ( audioCacheServiceReceiver != null )
				broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
		}

	    // Returns early until audioService is connected; the connection callback calls it again.
	    setupSeekBar();
    }
    
	// Called when you are no longer visible to the user
    @Override
    public void onStop()
    {
        // Teardown mirrors onStart: save the cache, unbind both services, unregister the receivers
        // and drop cached views.
        super.onStop();

        // Release audio cache service
        AudioCacheService.requestSave(this, audioCacheService);
        
        // If bound or binding to service 
        if ( serviceBound == true || serviceStarted == true )
        {
        	// Unbind
            unbindService(audioConnection);
            serviceBound = false;
        	serviceStarted = false;
        	audioService = null;
        }
        
        // If bound or binding to cache service 
        if ( cacheBound == true || cacheStarted == true )
        {
        	// Unbind
            unbindService(audioCacheConnection);
            cacheBound = false;
        	cacheStarted = false;
        	audioCacheService = null;
        }
	        
    	// If receiver
    	if ( audioServiceReceiver != null )
    	{
    		// Unregister
        	broadcastManager.unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
    	}

    	// If receiver
    	if ( fileDownloaderReceiver != null )
    	{
    		// Unregister
        	broadcastManager.unregisterReceiver(fileDownloaderReceiver);
        	fileDownloaderReceiver = null;
    	}

    	// If receiver
    	if ( audioCacheServiceReceiver != null )
    	{
    		// Unregister
        	broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
        	audioCacheServiceReceiver = null;
    	}

    	// Cleared so they are looked up again from the current layout after the next start.
    	statusTextView = null;
	    seekBar = null;
    }  

	/** Toolbar is ready. Swatch extracted from drawable.
	 * @param toolbarColor Toolbar color
	 * @param bestComplementaryColor Best complementary color
	 */
	@Override
	protected void onToolbarSwatchReady(final int toolbarColor, final int bestComplementaryColor)
	{
		// Apply toolbar color to the controls and header
		if ( toolbarColor != -1 )
		{
			// The extracted color becomes the background of the controls and header, and its best
			// contrast is used for the tint.
			this.toolbarColor = toolbarColor;

			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if ( controls != null )
				controls.setBackgroundColor(this.toolbarColor);

			LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
			if ( episodeHeader != null )
				episodeHeader.setBackgroundColor(this.toolbarColor);
		}

		// A bestComplementaryColor of -1 falls back to the theme's contrast color.
		applyControlColor(bestComplementaryColor);
	}

	/** Provides the layout
	 */
	@Override
	protected void setContentView()
	{
		// The activity content comes from audio_episode_main; the controls stub inside it is
		// inflated in onCreate.
		setContentView(R.layout.audio_episode_main);
	}
	
	// Audio service connection
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// Runs after bindService delivers the playback service: marks it bound, sets up the seek
		// bar, then reconciles this screen's playlist with the service's.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Get service
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			// The service is read through the binder's serviceReference; when get() returns null,
			// nothing is marked bound.
			if ( audioService == null )
				return;
			
			// Set flag
			serviceBound = true;
			
			setupSeekBar();

			// If there is a playlist
			if ( playlist != null )
			{
				// Reconciliation: a missing or empty service playlist takes this one; an equal one
				// is shared; one that is preparing, playing or paused is left alone; an idle one
				// is replaced. Player type 2 goes with each replacement.
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service playlist is missing or empty
				if ( servicePlaylist == null )
				{
		    		audioService.setPlaylist(playlist);
		    		audioService.playerType = 2;
				}
				else if ( servicePlaylist.size() == 0 )
				{
		    		audioService.setPlaylist(playlist);
		    		audioService.playerType = 2;
				}
				else if ( playlist.isSameAs(servicePlaylist) == true )
				{
					// Share the service's playlist instance
					playlist = servicePlaylist;
				}
				else if ( servicePlaylist.state == PlaybackState.Preparing || servicePlaylist.state == PlaybackState.Playing || servicePlaylist.state == PlaybackState.Paused )
				{
					// Keep the service's active playlist
				}
				else
				{
					// Service playlist is idle, replace it
					audioService.setPlaylist(playlist);
		    		audioService.playerType = 2;
				}
		
	    		// The go-to-current and download entries depend on the service, so the options
	    		// menu is rebuilt.
	    		supportInvalidateOptionsMenu();
				if ( audioService != null )
				{
					// If playlist track is the same as activity track and it's paused
					if ( playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused )
					{
						AudioItem item = playlist.getCurrentItem();
						if ( item != null )
						{
							// Stop the blink if the service holds the same item
							AudioItem currentItem = audioService.getCurrentItem();
							if ( item.isSameAs(currentItem) )
								stopBlink();
						}
					}
				}
			}
			else
			{
	    		// With no playlist of its own, the activity adopts the service's playlist. That
	    		// requires player type 2 and a class name that matches the playlist's activityClassName or
	    		// contains its activityClassFragment.
	    		Playlist playlist = audioService.getPlaylist();
	    		// With no playlist of its own, this screen adopts a non-empty service playlist of
	    		// player type 2 whose recorded activity class matches, and shows its current
	    		// track.
	    		if ( playlist != null && playlist.size() > 0 && audioService.getPlayerType() == 2 )
	    		{
					String className = getClass().getName();
					if ( className.equals(playlist.activityClassName) || className.contains(playlist.activityClassFragment) )
					{
						// Set playlist
						Podcast28917_Episode.this.playlist = playlist;
	    		
						// Update track
						loadTrack(playlist.getCurrentIndex());
					}
	    		}
			}
		}
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Clear flag
			serviceBound = false;
			// Only the reference and flag are cleared; serviceStarted stays set, so onStop still
			// unbinds.
			audioService = null;
		}
	};
	
	// Audio cache service connection
	private ServiceConnection audioCacheConnection = new ServiceConnection()
	{
		// Once the cache service connects, this selects the shared cache file, merges the
		// per-podcast file into it, then refreshes status, resume point and menus for the
		// displayed episode.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Get service
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			// Marked bound even if get() returns null, so onStop still unbinds.
			cacheBound = true;
			
			if ( audioCacheService != null )
			{
				// Set cache file
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.mergeAndDeleteFile("Podcast28917_cache.dat");

				// Get status text
				if ( playlist != null )
				{
					AudioItem item = playlist.getItem(trackIndex);
					if ( item != null )
					{
						refreshStatus(item.uri);

						// Restore position
						boolean isServiceOnSameTrack = audioService != null && playlist.isSameAs(audioService.getPlaylist()) == true && audioService.currentTrackIndex == trackIndex;
						// The saved resume point is shown only when the service is not on this
						// track; otherwise setupSeekBar shows the live position.
						if ( isServiceOnSameTrack == false )
							restoreSeekProgress(item.uri);
					}
					updateMenuItems();
				}
			}
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			audioCacheService = null;
		}	
	};

	/**
	 * Returns the displayed item's URI, or "" when there is no playlist or no item at trackIndex.
	 * Receivers reject empty URIs, so "" never matches.
	 */
	private String getCurrentFile()
	{
		if ( playlist != null )
		{
			AudioItem item = playlist.getItem(trackIndex);
			if ( item != null )
				return item.uri;
		}
		return "";
	}

	// Loads track info
	private void loadTrack(int trackIndex)
	{
		// Missing playlist or item leaves the screen and trackIndex unchanged.
		if ( playlist == null )
			return;
		
		AudioItem item = playlist.getItem(trackIndex);
		if ( item == null )
			return;
		
		// Set track index
		this.trackIndex = trackIndex;

		String itemTitle = item.title;
		String description = item.description;
		String dateString = "";
		// A parsable date is shown relative to now at minute resolution in abbreviated form; an
		// unparsable one is shown as the raw string; a missing one hides the date view.
		if ( item.date != null && item.date.length() > 0 )
		{
			// Format date
			Date pubDate = DateParser.parse(item.date);
			Date now = new Date();
			if ( pubDate != null )
			{
				CharSequence ago = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE|DateUtils.FORMAT_ABBREV_MONTH);
				dateString = ago.toString();
			}
			else
			{
				dateString = item.date;
			}
		}

		// Update displayed values
		TextView titleTextView = (TextView)findViewById(R.id.title_text);
		if ( titleTextView != null )
			titleTextView.setText(itemTitle);

		TextView trackTextView = (TextView)findViewById(R.id.track_text);
		if ( this.trackIndex != -1 && playlist != null )
		{
			// Counts from one: index 0 in a playlist of 12 fills x_of_y with 1 and 12.
			String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
			if ( trackTextView != null )
			{
				trackTextView.setText(trackText);
				trackTextView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if ( trackTextView != null )
				trackTextView.setVisibility(View.GONE);
		}

		TextView dateTextView = (TextView)findViewById(R.id.date_text);
		if ( dateString != null && dateString.length() > 0 )
		{
			if ( dateTextView != null )
			{
				dateTextView.setText(dateString);
				dateTextView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if ( dateTextView != null )
				dateTextView.setVisibility(View.GONE);
		}

		TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
		if ( descriptionTextView != null )
			descriptionTextView.setText(description != null ? description : getString(R.string.no_description));

		TextView artistHeadingTextView = (TextView)findViewById(R.id.artist_heading);
		View artistLineView = findViewById(R.id.artist_line);
		TextView artistTextView = (TextView)findViewById(R.id.artist_text);
		String artist = "";
		if ( artist.length() > 0 )
		{
			// Show artist
			if ( artistHeadingTextView != null )
				artistHeadingTextView.setVisibility(View.VISIBLE);
			if ( artistLineView != null )
				artistLineView.setVisibility(View.VISIBLE);
			if ( artistTextView != null )
			{
				artistTextView.setText(artist);
				artistTextView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			// Hide artist
			if ( artistHeadingTextView != null )
				artistHeadingTextView.setVisibility(View.GONE);
			if ( artistLineView != null )
				artistLineView.setVisibility(View.GONE);
			if ( artistTextView != null )
				artistTextView.setVisibility(View.GONE);
		}

		// Get status text
		refreshStatus(item.uri);

		// Hide download progress
		if ( getCacheStatus(item.uri) != CacheState.DOWNLOADING )
			hideDownloadProgress();	    

		// If duration valid
		if ( item.duration > 0 )
		{
			setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
			if ( getSeekBar() != null )
				seekBar.setMax(item.duration * 1000);
		}

		// Restore seek position
		restoreSeekProgress(item.uri);

		// Update menu items
		updateGoToItem();
		updateMenuItems();

		// Update play/pause buttons
		updatePlaybackUi();

		getActivityTitleForAnalytics();

		String pageName = "Podcast (" + AppUtils.getActivityName(this, episodeIndexArg) + ")";
	}

	// Updates controls and status from the service state
	private void updatePlaybackUi()
	{
		// Does what the STATE_CHANGED handler does, but reads the state from the bound service; it
		// runs after each loadTrack and does nothing while the service is unbound.
		if ( audioService == null )
			return;

		boolean current = isPlayingCurrent();
		updateControls(audioService.isPlaying() && current);
		// When the service is on another episode or playlist, the Play button is shown and the
		// time text blinks.
		if ( current == false )
		{
			startBlink();
			return;
		}
		PlaybackState state = audioService.getState();
		if ( state == PlaybackState.Playing )
		{
			setupSeekBar();
			startBlink();
			setStatusText(getCacheStatusOr(getCurrentFile(), CacheState.PLAYING));
		}
		else if ( state == PlaybackState.Paused )
		{
			stopBlink();
			setStatusText(CacheState.PAUSED);
		}
		else if ( state == PlaybackState.Stopped )
		{
			resetSeekBar();
			startBlink();
			setStatusText(getCacheStatusOr(getCurrentFile(), CacheState.STOPPED));
		}
		else if ( state == PlaybackState.Preparing )
		{
			startBlink();
			if ( playlist != null )
			{
				AudioItem item = playlist.getItem(trackIndex);
				// Buffering is shown only for remote items not in the cache; an unbound cache
				// counts as not cached.
				if ( item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) )
					setStatusMessage(getString(R.string.buffering));
			}
		}
	}

	/**
	 * Does nothing while the cache service is unbound, so the previous status text stays.
	 */
	private void refreshStatus(String file)
	{
		if ( audioCacheService != null )
		{
			CacheState cacheStatus = audioCacheService.getState(file);
			setStatusText(cacheStatus);
		}
	}

	/**
	 * NONE doubles as the answer when the cache service is unbound.
	 */
	private CacheState getCacheStatus(String file)
	{
		if ( audioCacheService != null )
			return audioCacheService.getState(file);
		return CacheState.NONE;
	}

	// Returns the cache status, or the fallback when there is none
	private CacheState getCacheStatusOr(String file, CacheState fallback)
	{
		CacheState status;
		if ( audioCacheService != null )
			status = audioCacheService.getState(file);
		else
			status = CacheState.NONE;
		if ( status != CacheState.NONE )
			return status;
		return fallback;
	}

	private int getSeekPosition()
	{
	    // Returns the bar's progress in milliseconds, or 0 when the bar is missing; play requests
	    // use it as the seek target.
	    if ( getSeekBar() != null )
	    	return seekBar.getProgress();
	    return 0;
	}

	/**
	 * Only positive saved positions move the bar, so 0 or a missing value leaves the current
	 * display.
	 */
	private void restoreSeekProgress(String file)
	{
		if ( audioCacheService != null )
		{
			int position = audioCacheService.getValue(file);
			if ( position > 0 )
			{
				if ( getSeekBar() != null )
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
		}
	}

	/**
	 * Returns true for any state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING; for example
	 * NONE, CANCELLED or ERROR allow a new download. An unbound cache service gives false.
	 */
	private boolean canDownload(String filename)
	{
		if ( audioCacheService == null )
			return false;

		CacheState status = audioCacheService.getState(filename);
		return status != CacheState.QUEUED && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING;
	}

	private boolean isDownloading(String filename)
	{
		if ( audioCacheService == null )
			return false;

		CacheState status = audioCacheService.getState(filename);
		return status == CacheState.DOWNLOADING;
	}

	private boolean isQueuedOrDownloading(String filename)
	{
		if ( audioCacheService == null )
			return false;

		CacheState status = audioCacheService.getState(filename);
		return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
	}

	/**
	 * Compares only the playlist's current index with trackIndex; the service is not consulted.
	 */
	private boolean isCurrentTrack()
	{
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Null or empty names never match, and neither does any name while no episode is shown.
	 */
	private boolean isCurrentFile(String filename)
	{
		return filename != null && filename.length() > 0 && filename.equals(getCurrentFile());
	}

	/**
	 * True only when the service holds an equal playlist and its current track index is the
	 * displayed one, whatever the playback state.
	 */
	private boolean isPlayingCurrent()
	{
		boolean isSamePlaylist = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
		return isSamePlaylist && audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * True whenever the bound service holds an equal playlist, whatever its state or track.
	 */
	private boolean isPlaylistPlaying()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Sets the download, cancel and delete items from the cache state and rebuilds the menu only
	 * if a visibility actually changed, avoiding an invalidation on every progress broadcast.
	 */
	private void updateMenuItems()
	{
		boolean changed = false;
		if ( audioCacheService != null && playlist != null )
		{
			String filename = getCurrentFile();

			// Update menu item visibility
			boolean isDownloadable = false;
			AudioItem item = playlist.getItem(trackIndex);
			if ( item != null && item.isRemote() && !audioCacheService.isDownloaded(filename) )
			{
				// Not cached and downloadable
				isDownloadable = true;
			}

			if ( downloadItem != null )
			{
				if ( downloadItem.isVisible() != (isDownloadable && canDownload(filename)) )
				{
					downloadItem.setVisible(isDownloadable && canDownload(filename));
					changed = true;
				}
			}
			if ( cancelDownloadItem != null )
			{
				// Cancel here depends on DOWNLOADING alone, not QUEUED.
				if ( cancelDownloadItem.isVisible() != (isDownloadable && isDownloading(filename)) )
				{
					cancelDownloadItem.setVisible(isDownloadable && isDownloading(filename));
					changed = true;
				}
			}
			if ( deleteItem != null )
			{
				if ( deleteItem.isVisible() != audioCacheService.isDownloaded(getCurrentFile()) )
				{
					deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentFile()));
					changed = true;
				}
			}
		}
		else
		{
			// Without a cache service or playlist, any visible download entries are hidden.
			if ( downloadItem != null && downloadItem.isVisible() )
			{
				downloadItem.setVisible(false);
				changed = true;
			}
			if ( cancelDownloadItem != null && cancelDownloadItem.isVisible() )
			{
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			if ( deleteItem != null && deleteItem.isVisible() )
			{
				deleteItem.setVisible(false);
				changed = true;
			}
		}

		if ( changed )
			supportInvalidateOptionsMenu();
	}

	/**
	 * Shows go-to-current only when the service is bound, an episode is shown, the service holds
	 * an equal playlist and its current index is a different track.
	 */
	private void updateGoToItem()
	{
		boolean changed = false;
		if ( goToCurrentTrackItem != null )
		{
			boolean visible = goToCurrentTrackItem.isVisible();
			boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack();
			if ( visible != shouldBeVisible )
			{
				goToCurrentTrackItem.setVisible(shouldBeVisible);
				changed = true;
			}
		}

		if ( changed )
			supportInvalidateOptionsMenu();
	}

	// Shows the cache status text
	private void setStatusText(CacheState status)
	{
		// STOPPED and READY clear the text; every other state shows its label from
		// CacheState.getLabel.
		if ( statusTextView == null )
			statusTextView = (TextView)findViewById(R.id.status_text);
		if ( statusTextView != null )
		{
			if ( status == CacheState.STOPPED || status == CacheState.READY )
				statusTextView.setText("");
			else
				statusTextView.setText(status.getLabel(this));
		}
	}

	/**
	 * Free-text status for messages such as buffering, byte progress and errors; the next
	 * setStatusText replaces it.
	 */
	private void setStatusMessage(String message)
	{
		if ( statusTextView == null )
			statusTextView = (TextView)findViewById(R.id.status_text);
		if ( statusTextView != null )
			statusTextView.setText(message);
	}

	// Hides the download progress
	private void hideDownloadProgress()
	{
		// The progress bar is looked up once and cached in the field.
		if ( downloadProgress == null )
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if ( downloadProgress != null )
			downloadProgress.setVisibility(View.GONE);
	}

	// Sets the download progress
	private void setDownloadProgress(int downloaded, int max)
	{
		if ( downloadProgress == null )
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if ( downloadProgress != null )
		{
			// The max is set before the progress because ProgressBar clamps progress to the
			// current max. The bar shows while downloaded is below max, so 5 of 10 is visible and
			// 10 of 10 is hidden.
			downloadProgress.setMax(max);
			downloadProgress.setProgress(downloaded);
			downloadProgress.setVisibility(downloaded < max ? View.VISIBLE : View.GONE);
		}
	}

	// Sets played track text
	private void setCurrentTimeText(String time)
	{
		// Lazily found view; startBlink only works once this lookup has happened.
		if ( timeCurrentView == null )
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if ( timeCurrentView != null )
			timeCurrentView.setText(time);
	}

	// Sets total track time text
	private void setTotalTimeText(String time)
	{
		if ( timeTotalView == null )
			timeTotalView = (TextView)findViewById(R.id.time_total);
		if ( timeTotalView != null )
			timeTotalView.setText(time);
	}

	/**
	 * Requires a valid trackIndex. It hands the playlist to the service, then plays local or asset
	 * files directly; remote non-live items play from cache, stream in STREAM mode, or are
	 * downloaded with autoplay otherwise. Other items get no action.
	 */
	private void playWithType(PlaybackMode playerType)
	{
		if ( playlist == null || playlist.isValidIndex(trackIndex) == false )
			return;
	    
		// Update service playlist
		if ( audioService != null )
		{
    		// The service gets this screen's playlist before the play intent, so TRACK_INDEX
    		// refers to the same list.
    		audioService.setPlaylist(playlist);
    		audioService.playerType = 2;
    		audioService.setActive(true);
		}
		
		AudioItem item = playlist.getItem(trackIndex);
		if ( item != null )
		{
			// If local or offline
			if ( item.isLocalFile() || item.isAsset() )
			{
				Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
				// The bar's position is sent as the seek target and stored as the resume point, so
				// both stay the same.
				int position = getSeekPosition();
				intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_TO", position);
				if ( audioCacheService != null )
					audioCacheService.setValue(item.uri, position);
				setStatusText(CacheState.PLAYING);
				startAndBindAudio(intent);
			}
			else if ( !item.isLiveStream() && item.isRemote() )
			{
				// For downloadable items that are not local nor external
				if ( audioCacheService != null )
				{
					if ( audioCacheService.isDownloaded(item.uri) == true )
					{
						Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
						int position = getSeekPosition();
						intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_TO", position);
						audioCacheService.setValue(item.uri, position);
						setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
						startAndBindAudio(intent);
					}
					else if ( playerType == PlaybackMode.STREAM )
					{
						Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);

						int position = getSeekPosition();
						intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_TO", position);
						audioCacheService.setValue(item.uri, position);
						setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ? CacheState.PLAYING : CacheState.STREAMING);
						startAndBindAudio(intent);
					}
					else
					{
						// A file that is already queued, downloading, downloaded or playing is not
						// requested again.
						if ( canDownload(item.uri) )
						{
							String uri = item.uri;
							if ( uri != null && uri.length() > 0 )
							{
								// Needs external storage; if it is missing, or if the cache
								// service refuses the download, a toast reports it and nothing
								// plays.
								if ( StorageUtils.isExternalStorageAvailable() )
								{
									// The current bar position is saved first, so autoplay after
									// the download can resume from it.
									audioCacheService.setValue(item.uri, getSeekPosition());
									if ( audioCacheService.download(uri, false, true, Podcast28917.buildPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodes.next())) == false )
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
								else
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	// Starts the service and binds to it if not bound yet
	private void startAndBindAudio(Intent serviceIntent)
	{
		// Start
		startService(serviceIntent);

		// Bind
		if ( serviceBound == false )
		{
        	serviceStarted = true;
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			setupSeekBar();
		}
	}
	
	// Pauses service
	private void pausePlayback()
	{
		if ( audioService != null && playlist != null )
		{
			boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
			boolean isPlayingCurrentTrack = isSamePlaylist && audioService.currentTrackIndex == trackIndex;
			if ( isPlayingCurrentTrack )
			{
				if ( audioCacheService != null )
					audioCacheService.setState(getCurrentFile(), CacheState.PAUSED);

				Intent serviceIntent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(serviceIntent);
			}
		}
	}

	// Updates play/pause buttons
	private void updateControls(boolean isPlaying)
	{
	    if ( playButton == null )
	    	playButton = (ImageButton)findViewById(R.id.play);
	    if ( pauseButton == null )
	    	pauseButton = (ImageButton)findViewById(R.id.pause);
		if ( buttonsView == null )
			buttonsView = findViewById(R.id.buttons);
		if ( buttonsView != null )
		{
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
	    if ( playButton != null )
	    	playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if ( pauseButton != null )
	    	pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Clears the bar and time text; used when playback stops or another track takes over.
	 */
	private void resetSeekBar()
	{
		if ( getSeekBar() != null )
			this.seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}
	
	/**
	 * Looks the bar up again on every call, then shows the live position when the service has this
	 * track prepared, or the saved resume point otherwise. A new change listener replaces any
	 * earlier one, and the play/pause buttons are updated.
	 */
	private void setupSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if ( seekBar == null )
			return;
		
		if ( audioService == null )
			return;

		// Set initial times
		boolean isSamePlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
		boolean isPlayingCurrentTrack = isSamePlaylist && audioService.currentTrackIndex == trackIndex;
		AudioItem currentItem = null;
		// With the service prepared on this track, max and total come from the service's duration;
		// a position of 12345 sets progress 12345 and formats that value.
		if ( audioService.isPrepared() && isPlayingCurrentTrack )
		{
			seekBar.setMax(audioService.getDuration());
			
			int position = audioService.getPosition();
			if ( position > 0 )
			{
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			}
			else
			{
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
			int duration = audioService.getDuration();
			setTotalTimeText(duration > 0 ? TimeFormatter.format(duration) : "0:00");
			// Starts the one-second progress loop only when playback is running.
			if ( audioService.isPlaying() )
			{
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		else
		{
			// Get position from the item if available
			if ( playlist != null )
				currentItem = playlist.getItem(trackIndex);

			if ( audioCacheService != null && currentItem != null )
			{
				int position = audioCacheService.getValue(currentItem.uri);
				if ( position > 0 )
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			else
			{
				// No cache or item leaves the time text as it was and only empties the bar.
				seekBar.setProgress(0);
			}
		}

		// Seek bar change listener
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			public void onStopTrackingTouch(SeekBar seekBar) {}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Only drags by the user count; setProgress calls from the updater and receivers
				// report fromUser false, so they never seek the service.
				if ( fromUser )
				{
					if ( audioService != null )
					{
						// If playing current track
						boolean isSamePlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
						boolean isPlayingCurrentTrack = isSamePlaylist && audioService.currentTrackIndex == trackIndex;
						if ( isPlayingCurrentTrack )
							audioService.seekTo(progress);
						// The time text and resume point follow the drag even when the service is
						// on another track, so dragging sets where this episode will start.
						setCurrentTimeText(TimeFormatter.format(progress));
						if ( audioCacheService != null )
							audioCacheService.setValue(getCurrentFile(), progress);
					}
				}
			}
		});
		
		// Play/pause reflects the live service only when it is playing this exact track.
		updateControls(audioService.isPlaying() && isPlayingCurrentTrack);
	}

    // Stops blink animation
    private void stopBlink()
    {
    	// Stops the blink timer without setting visibility, so the text keeps whichever state the
    	// last tick left.
    	if ( blinker != null )
			blinker.stop();
    }
    
    // Starts blink animation
    private void startBlink()
    {
    	// Needs timeCurrentView to have been found already, and forces the text visible as
    	// blinking starts.
    	if ( blinker != null && timeCurrentView != null )
    	{
    		blinker.start();
    		timeCurrentView.setVisibility(View.VISIBLE);
    	}
    }


	/**
	 * Skips ids already present, so each entry appears once even if the menu building is repeated.
	 */
	private static void addMenuItem(ContextMenu root, int itemId, int resId)
	{
		if ( root.findItem(itemId) == null )
			root.add(0, itemId, 0, resId);
	}

}
