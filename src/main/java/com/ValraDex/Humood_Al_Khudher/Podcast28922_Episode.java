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
import android.support.v4.content.LocalBroadcastManager;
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

import java.util.Date;

public class Podcast28922_Episode extends AndromoActivity
{
	private SeekBar getSeekBar()
	{
		// Found lazily, because onStop clears the field.
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

	private CacheItem.CacheState resolveCacheState(String filename, CacheItem.CacheState state) {
		// A cache state other than NONE wins. With no cache service, the given fallback state is
		// used.
		CacheItem.CacheState cacheState = cacheService != null ? cacheService.getState(filename) : CacheItem.CacheState.NONE;
		if (cacheState != CacheItem.CacheState.NONE)
			return cacheState;
		return state;
	}

	private void setAccentColor(int accentColor) {
		// -1 asks for a color derived from the toolbar theme's text color.
		if (accentColor == -1) {
			int styleId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			// If the theme has no toolbar style, this.accentColor keeps its previous value, and
			// that value is applied below.
			if (styleId != 0) {
				int textColor = ThemeUtils.getToolbarColor(this, styleId);
				accentColor = ThemeUtils.getContrastColor(textColor);
				this.accentColor = accentColor;
			}
		} else {
			this.accentColor = accentColor;
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null)
			playIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null)
			pauseIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null)
			timeText.setTextColor(this.accentColor);

		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setTextColor(this.accentColor);

		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setTextColor(this.accentColor);

		TextView trackHeading = (TextView) findViewById(R.id.track_text);
		if (trackHeading != null)
			trackHeading.setTextColor(this.accentColor);

		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null)
			dateText.setTextColor(this.accentColor);
	}

	private void startAndBindAudio(Intent intent) {
		// The service is always started, so the PLAY intent reaches it. It is bound only if not
		// yet connected; otherwise the seek bar is just refreshed.
		startService(intent);
		if (!serviceConnected) {
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	private static void addMenuItem(ContextMenu menu, int id, int titleResId) {
		// Adds each id at most once, so an entry already in the menu is not listed twice.
		if (menu.findItem(id) == null)
			menu.add(Menu.NONE, id, Menu.NONE, titleResId);
	}

	// Checks whether the parent activity can be reached
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	// The current playlist
	private Playlist playlist;

	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	// ProgressBar for cache download status.
	private ProgressBar downloadProgress;

	// The seek bar (to display track progress)
	private SeekBar seekBar;

	// TextViews that display current position and total time.
	private TextView timeCurrentText;
	private TextView timeTotalText;

	// TextView to display status
	private TextView statusText;

	// Play and pause buttons
	private ImageButton playButton;
	private ImageButton pauseButton;

	// View that displays the buttons
	private View buttonsView;

	// Indexes in the arrays
	int podcastId = -1;
	private int trackIndex = -1;

	// Whether to show the Share menu item
	private boolean showShareItem = false;

	// Whether the service is currently connected/bound
	private boolean serviceConnected;

	// Whether bind of audio service has been requested but not completed
	private boolean audioBindRequested;

	// The binder to the audio service
	private AudioService audioService;

	// The binder to the audio cache service
	private AudioCacheService cacheService;

	// Whether the cache service is currently bound
	private boolean cacheServiceBound;

	// Whether bind of cache service has been requested but not completed
	private boolean cacheBindRequested;

	// Whether downloads are enabled
	private static boolean downloadsEnabled = false;
	private PlaybackMode playerType = PlaybackMode.STREAM;

	// Broadcast receivers to receive service state changes
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	// The local broadcast manager
	private LocalBroadcastManager broadcastManager;

	// The saved color for the toolbar, if colors are changed
	private int toolbarColor;

	// Used to post the delayed status reset after a file is deleted
	private final Handler handler = new Handler();

	// The accent color and default context menu and buttons view color
	private int accentColor = -536870913;

	// The click listeners for play and pause
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	// Handles audio service connect/disconnect events
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			ServiceBinder binder = (ServiceBinder) serviceBinder;
			// If the reference yields no service, return before marking the connection, leaving
			// audioService null for the null checks elsewhere.
			audioService = (AudioService) binder.serviceReference.get();

			if (audioService == null)
				return;

			serviceConnected = true;
			updateSeekBar();

			// There is a local playlist; share it with the service unless the service already has it.
			if (playlist != null) {
				// Is there already a playlist in the service?
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// We have one; either replace the local playlist with the service playlist, or set the service
					// playlist to the local playlist.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
					} else {
						// Avoid restarting the playlist when activity is recreated while audio is playing asynchronously
						if (servicePlaylist.state != AudioService.PlaybackState.Preparing
								&& servicePlaylist.state != AudioService.PlaybackState.Playing
								&& servicePlaylist.state != AudioService.PlaybackState.Paused) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// The go to current track item depends on the service playlist, so the menu is
				// redrawn once that playlist is known.
				supportInvalidateOptionsMenu();

				// If the displayed track is paused in the service, update the time display
				if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
					if (audioService.state == AudioService.PlaybackState.Paused) {
						AudioItem item = playlist.getCurrentItem();
						if (item != null && item.isSameAs(audioService.getCurrentItem()))
							stopTimeBlink();
					}
				}
			} else {
				// There is no local playlist, but maybe the service has one (for example, if the activity was
				// destroyed and recreated.)
				Playlist servicePlaylist = audioService.getPlaylist();
				// Without a local playlist, the service's playlist is adopted only if it was set
				// for player type 2 by this activity. That means an exact class name match, or
				// this class name containing the playlist's source name.
				if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
					// We have one; check if its source matches the activity
					String myName = getClass().getName();
					String playlistSource = servicePlaylist.activityClassName;
					if (myName.equals(playlistSource) || myName.contains(servicePlaylist.activityClassFragment)) {
						playlist = servicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceConnected = false;
			audioService = null;
		}
	};

	// Handles cache service connect/disconnect events
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			ServiceBinder binder = (ServiceBinder) serviceBinder;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;

			if (cacheService != null) {
				// Both cache files are opened before any state is read, the shared one first.
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.mergeAndDeleteFile("Podcast28922_cache.dat");

				// If there is a playlist assigned, update the cache state for the current track
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateStatusFor(item.uri);

						// Restore progress as necessary
						if (audioService == null
								|| (!playlist.isSameAs(audioService.getPlaylist()) || audioService.currentTrackIndex != trackIndex))
							restoreProgress(item.uri);
					}

					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheService = null;
		}
	};

	// Blink the time text to make it look like it's still active and accept clicks
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the current time between visible and invisible.
			if (timeCurrentText != null) {
				timeCurrentText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	// Whether time text is in the visible part of the blink cycle
	private boolean timeVisible;

	// Simple Runnable to update the seek bar
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Runs only while the service is playing or paused. A null seekBar (after onStop) or
			// an idle service ends the loop.
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				// Is this the currently playing track?
				boolean currentTrack = (playlist != null && playlist.isSameAs(audioService.getPlaylist())
					&& audioService.currentTrackIndex == trackIndex);
				// For another track the seek bar is left untouched, but the loop continues while
				// anything plays.
				if (currentTrack) {
					int position = audioService.getPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				// Reposts itself every 1000 ms only while playing, so pausing ends the chain and
				// updateSeekBar restarts it.
				if (audioService.isPlaying()) {
					// Call progressUpdater again in 1 second
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	// Listens for broadcasts from the audio service (state change, track change, now playing title change, etc.)
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ValraDex.Humood_Al_Khudher.broadcast.STATE_CHANGED".equals(action)) {
				// Intent from audio service indicating a state change
				String stateStr = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.STATE");
				int playerType = intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.ValraDex.Humood_Al_Khudher.extra.CURRENT_ITEM");
				// If there is no item selected, we'll show a greyed out controller
				if (playerType == 2 && playlist != null && currentItem != null
						&& playlist.getCurrentIndex() == trackIndex
						&& currentItem.isSameAs(playlist.getCurrentItem())) {
					// valueOf throws on a null or unknown name, so the STATE extra must be a
					// PlaybackState constant name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
					boolean isPlaying = state == AudioService.PlaybackState.Playing;
					updateControlButtons(isPlaying);

					if (state == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						startTimeBlink();
						// A known cache state, such as STREAMING or DOWNLOADED, replaces the plain
						// PLAYING label.
						setStatusText(resolveCacheState(getCurrentFileName(), CacheItem.CacheState.PLAYING));
					} else if (state == AudioService.PlaybackState.Paused) {
						stopTimeBlink();
						setStatusText(CacheItem.CacheState.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetProgress();
						startTimeBlink();
						setStatusText(resolveCacheState(getCurrentFileName(), CacheItem.CacheState.STOPPED));
					} else if (state == AudioService.PlaybackState.Preparing) {
						startTimeBlink();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote()) {
								// Buffering is shown only for a remote item that is not already in
								// the cache.
								if (cacheService == null || !cacheService.isDownloaded(item.uri)) {
									showStatus(getString(R.string.buffering));
								}
							}
						}
					}
					if (AudioService.PlaybackState.valueOf(stateStr) == AudioService.PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				} else {
					resetProgress();
					updateControlButtons(false);
					startTimeBlink();
				}
			} else if ("com.ValraDex.Humood_Al_Khudher.broadcast.POSITION_CHANGED".equals(action)) {
				// Intent from audio service indicating new position for a file
				String path = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FILE");
				if (isCurrentFile(path)) {
					// Positions are in milliseconds, the same unit as the seek bar and
					// TimeFormatter.format, and are also stored as the resume position.
					int position = intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					// Update resume data in cache database
					if (cacheService != null)
						cacheService.setValue(path, position);
				}
			} else if ("com.ValraDex.Humood_Al_Khudher.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update for the now playing text
			} else if ("com.ValraDex.Humood_Al_Khudher.broadcast.TRACK_CHANGED".equals(action)) {
				// Intent from audio service indicating a track change
				int index = intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", -1);
				// Skips the redraw when the service moved to the track already displayed or plays
				// another playlist.
				if (index != trackIndex && isPlaylistPlaying())
					showTrack(index);
			} else if ("com.ValraDex.Humood_Al_Khudher.broadcast.ERROR".equals(action)) {
				// Intent from audio service indicating an error from the media player
				if (audioService != null) {
					setStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			startPlayback(playerType);
			getActivityTitleForAnalytics();
		}
	}

	class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	// ========================================================================
	// Functions that support the AndromoActivity base class
	// ========================================================================

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
    	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	// ========================================================================
	// /Functions that support the AndromoActivity base class
	// ========================================================================

	// ========================================================================
	// Menus
	// ========================================================================

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// Share is removed from the menu unless showShareItem is set.
		if (showShareItem) {
			MenuItem simpleShareItem = menu.findItem(R.id.share);
			if (simpleShareItem != null) {
				simpleShareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (simpleShareItem != null) {
					simpleShareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					simpleShareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());

				// Does the playlist have a "current" track?
				int currentTrack = playlist.getCurrentIndex();
				// Shown only when the service holds this playlist, the playlist has a current
				// track (not -1), and that track is not the one displayed.
				gotoTrackItem.setVisible(isPlaylistPlaying && currentTrack != -1 && currentTrack != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}

		// Download, cancel and delete need downloads enabled, a bound cache service and a
		// playlist; otherwise all three stay hidden.
		if (downloadsEnabled && cacheService != null && playlist != null) {
			String filename = getCurrentFileName();
			AudioItem item = playlist.getItem(trackIndex);
			// Only a remote item not yet cached counts for download and cancel, so local, asset and
			// cached items never get those two items here. Delete needs a cached file.
			boolean isStreamable = item != null && item.isRemote() && !cacheService.isDownloaded(filename);
			if (downloadItem != null)
				downloadItem.setVisible(isStreamable && canDownload(filename));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(isStreamable && isQueuedOrDownloading(filename));
			if (deleteItem != null)
				deleteItem.setVisible(cacheService.isDownloaded(filename));
		} else {
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
		case R.id.share:
			// Retrieve the current track information
			String shareSubject = "";

			// Default to the activity title
			String placeName = getTitle().toString();

			// Get information about the current track
			if (playlist != null) {
				AudioItem playItem = playlist.getItem(trackIndex);
				if (playItem != null) {
					String itemTitle = playItem.title;
					String artistName = playItem.artist;
					String albumName = playItem.album;
					String releaseDate = playItem.date;

					boolean hasArtistName = (artistName != null) && (artistName.length() > 0);
					boolean hasAlbumName = (albumName != null) && (albumName.length() > 0);
					boolean hasReleaseDate = (releaseDate != null) && (releaseDate.length() > 0) && (DateParser.parse(releaseDate) != null);

					// Builds "title (artist, album, date) uri", leaving out missing parts and the
					// separators before them. For example, title "T" and album "B" with no artist
					// or date give "T (B) " followed by the uri.
					shareSubject = itemTitle;
					if (hasArtistName || hasAlbumName || hasReleaseDate) {
						shareSubject = itemTitle + " (";
						if (hasArtistName) {
							shareSubject += artistName;
							if (hasAlbumName)
								shareSubject += ", " + albumName;
							if (hasReleaseDate) {
								// A release date DateParser cannot read is left out of the
								// subject.
								Date date = DateParser.parse(releaseDate);
								if (date != null)
									shareSubject += ", " + DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						} else if (hasAlbumName) {
							shareSubject += albumName;
							if (hasReleaseDate) {
								Date date = DateParser.parse(releaseDate);
								if (date != null)
									shareSubject += ", " + DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						} else if (hasReleaseDate) {
							Date date = DateParser.parse(releaseDate);
							if (date != null)
								shareSubject += DateUtils.formatDateTime(this, date.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
						shareSubject += ")";
					}
					shareSubject += " " + playItem.uri;
				}
				placeName = shareSubject;
			}

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, placeName));
			startActivity(intent);
			break;

		// Cancel has no intent fallback; without a bound cache service it does nothing.
		case R.id.cancel_download:
			// Cancel the current download
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFileName());
			}
			break;

		case R.id.delete:
			if (cacheService != null) {
				cacheService.delete(getCurrentFileName());
			} else {
				// Without a bound cache service, the same request goes as an intent to
				// AudioCacheService, which startService starts if needed.
				intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", getCurrentFileName());
				startService(intent);
			}
			break;


		case R.id.download:
			// Download the current item into external cache storage
			if (cacheService != null) {
				cacheService.download(getCurrentFileName(), false);
			} else {
				intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", getCurrentFileName());
				intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;

		case R.id.goto_current_track:
			// Show the current track.
			if (playlist != null) {
				int playTrackIndex = playlist.getCurrentIndex();
				if (playTrackIndex != -1) {
					showTrack(playTrackIndex);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.preferences:
			// Show the preferences activity.
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			break;

		case R.id.rewind:
			// Rewind to the beginning
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);

				// Update resume data in cache database
				if (cacheService != null && playlist != null) {
					// The resume position reset belongs to the playlist's current item, which may
					// differ from the displayed one. The seek bar resets only when they are the
					// same.
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null)
						cacheService.setValue(currentItem.uri, 0);
				}

				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			break;

		case R.id.stop:
			// Stop the current track
			if (isPlaylistPlaying()) {
				intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			break;

		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
		// The ids 11 to 19 are the ones onCreateContextMenu adds. 15 plays in the preferred mode,
		// 14 always streams.
		case 15:
			// Play or stream the current item based on the user preference
			startPlayback(playerType);
			getActivityTitleForAnalytics();
			break;

		case 14:
			// Stream the current item
			startPlayback(PlaybackMode.STREAM);
			getActivityTitleForAnalytics();
			break;

		case 11:
			// Download the current item into external cache storage and play it
			if (playlist != null) {
				AudioItem playItem = playlist.getItem(trackIndex);
				if (playItem != null) {
					// A fresh request code keeps this PendingIntent distinct; Android reuses an
					// existing PendingIntent for an equal intent with the same code.
					int requestCode = RequestCodes.next();
					PendingIntent autoPlayIntent = Podcast28922.createPlayPendingIntent(this, playlist, trackIndex, playItem.title, requestCode);
					if (cacheService != null) {
						cacheService.download(getCurrentFileName(), false, true, autoPlayIntent);
					} else {
						intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", getCurrentFileName());
						intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY", true);
						intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY_INTENT", autoPlayIntent);
						startService(intent);
					}
					getActivityTitleForAnalytics();
				}
			}
			break;

		case 12:
			// Download the current item into external cache storage
			if (cacheService != null) {
				cacheService.download(getCurrentFileName(), false);
			} else {
				intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", getCurrentFileName());
				intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;

		case 19:
			// Delete this file from cache storage
			if (cacheService != null) {
				cacheService.delete(getCurrentFileName());
			} else {
				intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", getCurrentFileName());
				startService(intent);
			}
			break;

		case 13:
			// Cancel the current download
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFileName());
			}
			break;

		case 16:
			// Pause the current track
			if (isPlayingCurrentTrack()) {
				pausePlayback();
			}
			break;

		case 18:
			// Rewind the current track
			if (isPlaylistPlaying()) {
				if (audioService != null) {
					audioService.seekTo(0);

					// Update resume data in cache database
					if (cacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							cacheService.setValue(currentItem.uri, 0);
					}

					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
			}
			break;

		case 17:
			// Stop the current track
			if (isPlaylistPlaying()) {
				intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor) {
		// Set the special toolbar color inside the container
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;

			LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicLayout != null)
				musicLayout.setBackgroundColor(this.toolbarColor);

			LinearLayout episodeLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeLayout != null)
				episodeLayout.setBackgroundColor(this.toolbarColor);
		}

		// Set the accent color and default context menu and buttons view color
		setAccentColor(titleTextColor);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast28922_activity_title);
	}

	// ========================================================================
	// /Menus
	// ========================================================================

	// ========================================================================
	// Activity lifecycle
	// ========================================================================

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast28922_activity_title);

		// Hook up the audio controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// -1 is View.NO_ID, so the inflated layout keeps its own root id.
			stub.setInflatedId(-1);
			View audioControlsView = stub.inflate();
			if (audioControlsView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Registering play, pause and the buttons view lets a long press open the menu built
			// in onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
			buttonsView = (View) findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (podcastId == -1) {
			podcastId = AppUtils.getActivityId(this, "com.ValraDex.Humood_Al_Khudher.Podcast28922");
		}

		if (savedInstanceState != null) {
			// "Track" is the key written in onSaveInstanceState; -1 there means no track was
			// selected.
			trackIndex = savedInstanceState.getInt("Track");

			// If we saved an instance state with a valid track index, assume there is a playlist
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		// If we didn't restore a selected track ID, try to get one from the intent
		if (playlist != null && trackIndex == -1) {

			Intent intent = getIntent();
			if (intent != null) {
				int selectedTrack = intent.getIntExtra("TRACK_INDEX", -1);

				// Fetch the shared playlist
				playlist = Podcast28922_PlaylistManager.getCurrentPlaylist();
				showTrack(selectedTrack);
			}
		}

		// Load the ads
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);

		// Ensure hardware media keys control the correct stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set the accent color and default context menu and buttons view color
		setAccentColor(-1);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		// Without a bound cache service or a playlist, the context menu has only its header.
		if (cacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isRemote() && !cacheService.isDownloaded(getCurrentFileName())) {
				// This isn't in the cache, so support downloading
				if (downloadsEnabled && canDownload(getCurrentFileName())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}

				// Are we downloading this file, or has it been queued?
				if (isQueuedOrDownloading(getCurrentFileName()))
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

				// Can the file be streamed?
				CacheItem.CacheState state = getCacheState(getCurrentFileName());
				// Streaming is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused.
				boolean canStream = state != CacheItem.CacheState.STREAMING
					&& state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED
					&& state != CacheItem.CacheState.PLAYING && state != CacheItem.CacheState.PAUSED;
				if (canStream)
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);

				// isPlayingCurrentTrack checks audioService for null first, so the isPlaying and
				// isPaused calls after it run only with a bound service.
				if (isPlayingCurrentTrack() && audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			} else {
				// This item is local or already cached; offer the play controls only
				if (audioService == null) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				} else {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}

			// Rewind is offered once the seek bar is past zero, whether from playback or a
			// restored resume position.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}

			// Is this file in the cache?
			boolean canDelete = cacheService.isDownloaded(getCurrentFileName());
			if (canDelete)
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
    	}

	@Override
	public void onNewIntent(Intent intent) {
		// Always update the activity's intent (in case the activity is re-used)
		if (intent != null) {
			// Stores the intent so a later onStart reads the new TRACK_INDEX.
			setIntent(intent);

			Playlist currentPlaylist = Podcast28922_PlaylistManager.getCurrentPlaylist();
			// The current playlist is kept when the manager has none.
			if (currentPlaylist != null) {
				playlist = currentPlaylist;
			}

			int selectedTrack = intent.getIntExtra("TRACK_INDEX", -1);
			// -1 (no extra) leaves the displayed track as it is.
			if (selectedTrack != -1) {
				showTrack(selectedTrack);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save the selected track
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart() {
		super.onStart();

		// If there is no playlist yet, get the shared one so that we can pre-populate the menu options for
		// the current item.
		if (playlist == null) {
			playlist = Podcast28922_PlaylistManager.getCurrentPlaylist();
		}

		// A trackIndex already chosen or restored takes precedence over the TRACK_INDEX in the
		// intent. -1 in both leaves nothing shown.
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int selectedTrack = intent.getIntExtra("TRACK_INDEX", -1);
					if (selectedTrack != -1) {
						showTrack(selectedTrack);
					}
				}
			}
		}

		// Read on every start, so a changed preference applies on return from the preferences
		// screen.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to the audio service
		if (!serviceConnected && !audioBindRequested) {
			audioBindRequested = true;
			Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.START", null, getApplicationContext(), AudioService.class);
			// Player type 2 is the value this screen sends with every request and checks in
			// broadcasts and in the service.
			intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the cache service so that we can download audio items
		if (!cacheServiceBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound. A started service keeps running after
			// the unbind in onStop.
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound) {
			if (cacheService != null) {
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.mergeAndDeleteFile("Podcast28922_cache.dat");
			}
		}

		// Register to receive audio service state notifications
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ValraDex.Humood_Al_Khudher.broadcast.STATE_CHANGED");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.POSITION_CHANGED");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.TRACK_CHANGED");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		// Register to receive file downloader notifications
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		// Register to receive audio cache notifications
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.LOADED");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DELETED");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		// Start the seek bar progress updater
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Runs before the unbind below, while cacheService still holds the bound reference.
		AudioCacheService.requestSave(this, cacheService);

        // Clears both the connected and the requested flag so the next onStart binds again. If
        // audioBindRequested stayed set, that bind would be skipped.
        if (serviceConnected || audioBindRequested) {
            unbindService(audioConnection);
            serviceConnected = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
        	broadcastManager.unregisterReceiver(audioReceiver);
        	audioReceiver = null;
        }

        if (downloaderReceiver != null) {
        	broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver != null) {
        	broadcastManager.unregisterReceiver(cacheReceiver);
        	cacheReceiver = null;
        }

        // Dropping these views makes setStatusText and getSeekBar look them up again. With seekBar
        // null, a pending progressUpdater run also ends its one-second loop.
        statusText = null;
        seekBar = null;
	}

	// ========================================================================
	// /Activity lifecycle
	// ========================================================================

	// ========================================================================
	// Audio management
	// ========================================================================

	/**
	 * Restores progress for a track from the cache data
	 * @param filename The resource or local filename.
	 */
	private void restoreProgress(String filename) {
		if (cacheService != null) {
			int offset = cacheService.getValue(filename);
			// A zero or negative offset leaves the seek bar as it is.
			if (offset > 0 && getSeekBar() != null) {
				seekBar.setProgress(offset);
				setCurrentTimeText(TimeFormatter.format(offset));
			}
		}
	}

	/**
	 * Starts play of the audio file in the current track.
	 * @param playerType The playback mode.
	 */
	private void startPlayback(PlaybackMode playerType) {
		// Does nothing without a playlist or with trackIndex outside it, for example -1 before any
		// track is shown.
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;

		// Set the service playlist and mode
		if (audioService != null) {
			// A bound service gets the playlist first, so the TRACK_INDEX in the PLAY intent
			// refers to this playlist.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item != null) {
			if (item.isLocalFile() || item.isAsset()) {
				// Play it directly.
				Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
				// The seek bar position in ms becomes both the SEEK_TO start and the stored resume
				// position, so a dragged seek bar starts playback at that point.
				int resumeOffset = getSeekProgress();
				intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_TO", resumeOffset);
				if (cacheService != null)
					cacheService.setValue(item.uri, resumeOffset);
				setStatusText(CacheItem.CacheState.PLAYING);
				startAndBindAudio(intent);
			} else if (item.isLiveStream()) {
				// Nothing to do
			} else if (item.isRemote()) {
				// Is the file in cache? Cache doesn't matter if we're in streaming mode, just because we
				// have it doesn't mean we have to use it.
				if (cacheService != null) {
					// A cached remote file plays from the cache in either mode.
					if (cacheService.isDownloaded(item.uri)) {
						Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
						int resumeOffset = getSeekProgress();
						intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_TO", resumeOffset);
						cacheService.setValue(item.uri, resumeOffset);
						// With a bound service, getCurrentItem() is dereferenced, so the service
						// must have a current item here.
						setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
										&& audioService.isStreaming() ? CacheItem.CacheState.STREAMING
											: CacheItem.CacheState.PLAYING);
						startAndBindAudio(intent);
					} else if (playerType == PlaybackMode.STREAM) {
						Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
						int resumeOffset = getSeekProgress();
						intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_TO", resumeOffset);
						cacheService.setValue(item.uri, resumeOffset);
						setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
										&& audioService.isPlayingFromCache() ? CacheItem.CacheState.PLAYING
											: CacheItem.CacheState.STREAMING);
						startAndBindAudio(intent);
					} else if (canDownload(item.uri)) {
						// Download the file so it can be played from the cache; the play intent is
						// sent once it arrives.
						String lastFilename = item.uri;
						if (lastFilename != null && lastFilename.length() > 0) {
							// Attempt to start the download if external storage is available
							if (StorageUtils.isExternalStorageAvailable()) {
								// The resume position is stored first, so the cache holds the seek
								// bar position for this file.
								cacheService.setValue(item.uri, getSeekProgress());
							    if (!cacheService.download(lastFilename, false, true, Podcast28922.createPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodes.next()))) {
									Toast.makeText(Podcast28922_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(Podcast28922_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
						}
					}
				} else {
					Toast.makeText(Podcast28922_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Set the current status text header based on a cache state.
	 *
	 * @param state The cache state.
	 */
	private void setStatusText(CacheItem.CacheState state) {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);

		if (statusText != null) {
			// STOPPED and READY clear the status line rather than showing a label.
			if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY)
				statusText.setText("");
			else
				statusText.setText(state.getLabel(this));
		}
	}

	/**
	 * Shows the given text as the current status.
	 *
	 * @param status The status text to display
	 */
	private void showStatus(String status) {
		// Update cache status onscreen
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(status);
	}

	/**
	 * Returns the file name for the currently displayed track.
	 *
	 * @return The file name for the currently displayed track. If none, returns "".
	 */
	private String getCurrentFileName() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}

		// "" never matches in isCurrentFile, which rejects empty names.
		return "";
	}

	/**
	 * Updates status text based on cache state in the cache service.
	 *
	 * @param file The local filename.
	 */
	private void updateStatusFor(String file) {
		// Update the status message
		if (cacheService != null) {
			setStatusText(cacheService.getState(file));
		}
	}


	/**
	 * Pauses the current playback.
	 */
	private void pausePlayback() {
		if (audioService == null || playlist == null
				|| !playlist.isSameAs(audioService.getPlaylist())
				|| audioService.currentTrackIndex != trackIndex)
			return;

		// The cache entry is marked PAUSED before the PAUSE intent is sent.
		if (cacheService != null) {
			cacheService.setState(getCurrentFileName(), CacheItem.CacheState.PAUSED);
		}
		Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
		startService(intent);
	}

	/**
	 * Returns the current progress offset.
	 */
	private int getSeekProgress() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	/**
	 * Returns true if the file is not yet queued, downloading, downloaded or playing.
	 *
	 * @param filename The resource or local filename.
	 * @return True if the file can be downloaded.
	 */
	private boolean canDownload(String filename) {
		if (cacheService == null)
			return false;

		// Is the file in cache?
		CacheItem.CacheState state = cacheService.getState(filename);
		// Any other state, such as PAUSED or STREAMING, still allows a download.
		return state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
				&& state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
	}

	/**
	 * Returns the cache state of a file.
	 *
	 * @param filename The resource or local filename.
	 * @return The cache state, or NONE if the cache service is not available.
	 */
	private CacheItem.CacheState getCacheState(String filename) {
		if (cacheService == null)
			return CacheItem.CacheState.NONE;

		// Is the file in cache?
		return cacheService.getState(filename);
	}


	/**
	 * Returns true if the file is being downloaded.
	 *
	 * @param filename The resource or local filename.
	 * @return True if the file is downloading.
	 */
	private boolean isDownloading(String filename) {
		if (cacheService == null)
			return false;

		return cacheService.getState(filename) == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Returns true if we are downloading or queued to download an item.
	 *
	 * @param filename The resource or local filename.
	 * @return True if the file is queued or downloading.
	 */
	private boolean isQueuedOrDownloading(String filename) {
		if (cacheService == null)
			return false;

		CacheItem.CacheState state = cacheService.getState(filename);
		return (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING);
	}

	/**
	 * Returns true if the given file is the file for the current track.
	 */
	private boolean isCurrentFile(String fileName) {
		String currentFile = getCurrentFileName();
		return fileName != null && fileName.length() > 0 && fileName.equals(currentFile);
	}

	/**
	 * Returns true if the playlist's current track is the displayed track.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Returns true if the audio service holds this playlist.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Returns true if the currently playing playlist includes this track and this track is playing.
	 */
	private boolean isPlayingCurrentTrack() {
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * Updates onscreen buttons when audio state changes.
	 *
	 * @param isPlaying True if playback is in progress; otherwise, false.
	 */
	private void updateControlButtons(boolean isPlaying) {
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = (View) findViewById(R.id.buttons);

		// The buttons area acts as whichever button is visible: pause while playing, play
		// otherwise.
		if (buttonsView != null) {
			// Toggle the click listeners
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Updates the current seek position when the activity is started.
	 */
	private void updateSeekBar() {
		// Looked up on every call, since onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			// Is this the currently playing track?
			boolean currentTrack = (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
			// Is this track currently loaded and ready to play?
			if (audioService.isPrepared() && currentTrack) {
				// Once the track is prepared, the max is the service duration in ms. Otherwise
				// showTrack sets it from the item's duration in seconds.
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				// Update the total time
				int duration = audioService.getDuration();
				setTotalTimeText(duration > 0 ? TimeFormatter.format(duration) : "0:00");

				if (audioService.isPlaying()) {
					// Call progressUpdater again in 1 second
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
				if (cacheService != null && item != null) {
					// Before the track is loaded, the stored resume position is shown instead.
					int offset = cacheService.getValue(item.uri);
					if (offset > 0) {
						seekBar.setProgress(offset);
						setCurrentTimeText(TimeFormatter.format(offset));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			// Set a listener to update for the current position
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Update current time and seek to the new time if this was a user action
					if (fromUser && audioService != null) {
						// See if this track is currently loaded or if we need to reset the progress pointer
						boolean currentTrack = (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
						// Dragging on a track that is not loaded only moves the stored resume
						// point, which startPlayback then reads from the seek bar.
						if (currentTrack) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
						// Update resume data in cache database
						if (cacheService != null)
							cacheService.setValue(getCurrentFileName(), progress);
					}
				}
			});

			// currentTrack is false without a matching playlist, so the pause button shows only
			// for the displayed, playing track.
			updateControlButtons(audioService.isPlaying() && currentTrack);
		}
	}

	// ========================================================================
	// /Audio management
	// ========================================================================

	// ========================================================================
	// UI updates
	// ========================================================================

	/**
	 * Shows the selected track.
	 *
	 * @param track The selected track.
	 */
	private void showTrack(int track) {
		if (playlist == null)
			return;

		AudioItem item = playlist.getItem(track);
		// An index with no item leaves trackIndex and the screen unchanged.
		if (item != null) {
			trackIndex = track;
			String trackTitle = item.title;
			String trackText = item.description;
			String trackDateText = "";

			if ((item.date != null) && (item.date.length() > 0)) {
				Date trackDate = DateParser.parse(item.date);
				Date nowDate = new Date();
				if (trackDate != null) {
					// Shown relative to now at minute resolution. A date DateParser cannot read is
					// shown as given.
					trackDateText = DateUtils.getRelativeTimeSpanString(trackDate.getTime(),
							nowDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
							DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
							.toString();
				} else {
					trackDateText = item.date;
				}
			}

			// Set current track title
			TextView trackTitleText = (TextView) findViewById(R.id.title_text);
			if (trackTitleText != null)
				trackTitleText.setText(trackTitle);

			// Set current track heading
			TextView trackHeadingText = (TextView) findViewById(R.id.track_text);
			if (trackIndex != -1 && playlist != null) {
				// The heading is 1-based: index 0 in a 12-item playlist reads as 1 of 12.
				String trackHeading = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
				if (trackHeadingText != null) {
					trackHeadingText.setText(trackHeading);
					trackHeadingText.setVisibility(View.VISIBLE);
				}
			} else {
				if (trackHeadingText != null)
					trackHeadingText.setVisibility(View.GONE);
			}

			TextView dateText = (TextView) findViewById(R.id.date_text);
			if ((trackDateText != null) && (trackDateText.length() > 0)) {
				if (dateText != null) {
					dateText.setText(trackDateText);
					dateText.setVisibility(View.VISIBLE);
				}
			} else {
				if (dateText != null)
					dateText.setVisibility(View.GONE);
			}

			TextView descriptionText = (TextView) findViewById(R.id.description_text);
			if (descriptionText != null)
				descriptionText.setText(trackText == null ? getString(R.string.no_description) : trackText);

			// Set the artist name
			TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
			View artistLine = findViewById(R.id.artist_line);

			TextView artistText = (TextView) findViewById(R.id.artist_text);
			String artistName = "";
			if (artistName.length() > 0) {
				if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
				if (artistText != null) {
					artistText.setText(artistName);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) artistHeading.setVisibility(View.GONE);
				if (artistLine != null) artistLine.setVisibility(View.GONE);
				if (artistText != null) artistText.setVisibility(View.GONE);
			}

			// Set status
			updateStatusFor(item.uri);

			// The download bar stays visible only while this file is downloading.
			if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING)
				hideDownloadProgress();

			// Set the track length
			if (item.duration > 0) {
				// item.duration is in seconds while the seek bar works in ms, so 90 seconds gives
				// a max of 90000.
				setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
				if (getSeekBar() != null)
					seekBar.setMax(item.duration * 1000);
			}

			// Restore progress as necessary
			restoreProgress(item.uri);

			// Update menu items
			updateGotoTrackItem();
			updateMenuItems();

			// Update UI buttons etc to match playback state when new track is displayed
			updateFromAudioState();

			// Build analytics info
			String activityTitle = getActivityTitleForAnalytics();
			String catalogName = "Podcast (" + AppUtils.getActivityName(this, podcastId) + ")";
		}
	}

	/**
	 * Updates whether to show the goto track option.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			// See if the status has changed
			boolean currentShowItem = gotoTrackItem.isVisible();
			boolean showItem = audioService != null && trackIndex != -1
							&& isPlaylistPlaying() && !isCurrentTrack();
			// The menu is invalidated only when the visibility actually changes.
			if (currentShowItem != showItem) {
				// Show or hide the management option
				gotoTrackItem.setVisible(showItem);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Hides download progress onscreen.
	 */
	private void hideDownloadProgress() {
		// Update cache status onscreen
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * Updates the UI to match the audio service state.
	 */
	private void updateFromAudioState() {
		// Mirrors the STATE_CHANGED handling, applied only when the service's item is the
		// displayed track.
		if (audioService == null)
			return;

		boolean current = isPlayingCurrentTrack();
		updateControlButtons(audioService.isPlaying() && current);
		if (!current) {
			startTimeBlink();
			return;
		}

		AudioService.PlaybackState state = audioService.getState();
		if (state == AudioService.PlaybackState.Playing) {
			updateSeekBar();
			startTimeBlink();
			setStatusText(resolveCacheState(getCurrentFileName(), CacheItem.CacheState.PLAYING));
		} else if (state == AudioService.PlaybackState.Paused) {
			stopTimeBlink();
			setStatusText(CacheItem.CacheState.PAUSED);
		} else if (state == AudioService.PlaybackState.Stopped) {
			resetProgress();
			startTimeBlink();
			setStatusText(resolveCacheState(getCurrentFileName(), CacheItem.CacheState.STOPPED));
		} else if (state == AudioService.PlaybackState.Preparing) {
			startTimeBlink();
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isRemote()) {
					if (cacheService == null || !cacheService.isDownloaded(item.uri)) {
						showStatus(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Resets the progress onscreen.
	 */
	private void resetProgress() {
		// Reset the seek bar
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Show or hide menu items as appropriate for the current situation.
	 */
	private void updateMenuItems() {
		boolean menuShown = false;

		if (cacheService != null && playlist != null) {
			// Only remote items that are not in the cache get the download options
			String filename = getCurrentFileName();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isStreamable = item != null && item.isRemote() && !cacheService.isDownloaded(filename);

			if (downloadItem != null) {
				boolean showItem = downloadItem.isVisible();
				boolean canDownload = isStreamable && canDownload(filename);
				if (showItem != canDownload) {
					// Show or hide the download option
					downloadItem.setVisible(canDownload);
					menuShown = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean showItem = cancelDownloadItem.isVisible();
				boolean canCancel = isStreamable && isDownloading(filename);
				if (showItem != canCancel) {
					// Show or hide the menu option
					cancelDownloadItem.setVisible(canCancel);
					menuShown = true;
				}
			}

			if (deleteItem != null) {
				boolean showItem = deleteItem.isVisible();
				boolean canDelete = cacheService.isDownloaded(filename);
				if (showItem != canDelete) {
					// Show or hide the menu option
					deleteItem.setVisible(canDelete);
					menuShown = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				menuShown = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				menuShown = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				menuShown = true;
			}
		}

		// The menu is invalidated once, after all three items, and only if one of them changed.
		if (menuShown) {
			// If the options menu has been "created", invalidate it to show/hide the items
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Updates the total duration ("--:--") text box.
	 */
	private void setTotalTimeText(String text) {
		if (timeTotalText == null)
			timeTotalText = (TextView) findViewById(R.id.time_total);
		if (timeTotalText != null)
			timeTotalText.setText(text);
	}

	/**
	 * Updates the current position ("--:--") text box.
	 */
	private void setCurrentTimeText(String text) {
		if (timeCurrentText == null)
			timeCurrentText = (TextView) findViewById(R.id.time_current);
		if (timeCurrentText != null)
			timeCurrentText.setText(text);
	}

	/**
	 * Ends the time blinking and leaves the current time visible.
	 */
	private void startTimeBlink() {
		if (timeBlinker != null && timeCurrentText != null) {
			timeBlinker.stop();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts blinking the current time, used while playback is paused.
	 */
	private void stopTimeBlink() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}

	// ========================================================================
	// /UI updates
	// ========================================================================

	// ========================================================================
	// Message handlers (Broadcast receivers)
	// ========================================================================

	/**
	 * Handles notifications from the audio cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.LOADED".equals(action)) {
				// Cache is loaded; we may need to update the current file status
				String filename = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FILENAME");
				// Only loads of the shared cache or this podcast's cache concern this screen.
				if (filename != null && (filename.equals("audio_cache.dat")
						|| filename.equals("Podcast28922_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String filename = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(
						getCurrentFileName())) {
					updateMenuItems();
				}

			} else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADED".equals(action)
							|| "com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Downloaded
				String filename = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
				// Broadcasts for other files are ignored; the name must equal the displayed
				// track's uri.
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileName())) {
					hideDownloadProgress();
					updateMenuItems();

					setStatusText(CacheItem.CacheState.DOWNLOADED);

					// Update the cached state in the cache database
					if (cacheService != null && playlist != null) {
						// Keep the playback position when the audio service holds this track
						int resumeOffset = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
						if (resumeOffset != -1)
							cacheService.setValue(filename, resumeOffset, CacheItem.CacheState.DOWNLOADED);
						else
							cacheService.setState(filename, CacheItem.CacheState.DOWNLOADED);
					}
				}
			} else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DELETED".equals(action)) {
				// File deleted from the cache
				final String deleteFilename = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
				if (deleteFilename != null && deleteFilename.length() > 0 && deleteFilename.equals(
						getCurrentFileName())) {
					showStatus(context.getString(R.string.status_deleted));

					// Delay for 4.5 seconds then change back to playing or stopped
					if (handler != null) {
						// After 4500 ms the status returns to playing, paused or the cache state.
						// The current file is read again at that point, so a track shown in the
						// meantime gets its own status.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying())
										setStatusText(CacheItem.CacheState.PLAYING);
									else if (audioService.isPaused())
										setStatusText(CacheItem.CacheState.PAUSED);
									else if (cacheService != null)
										setStatusText(cacheService.getState(getCurrentFileName()));
								} else if (cacheService != null) {
									setStatusText(cacheService.getState(getCurrentFileName()));
								}
								updateMenuItems();
							}
						}, 4500);
					}

					Toast.makeText(Podcast28922_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Download cancelled
				String filename = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileName())) {
					setStatusText(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ERROR".equals(action)) {
				// File error (i.e. not found, not enough room, etc.)
				String filename = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileName())) {
					String message = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						showStatus(context.getString(R.string.error_message, message));
					} else {
						setStatusText(CacheItem.CacheState.ERROR);
					}
					updateMenuItems();
				}
			} else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Status change for a filename
				String filename = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FILE");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileName())) {
					String statusStr = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.STATUS");
					if (statusStr != null) {
						// valueOf throws on an unknown name, so STATUS must be a CacheState
						// constant name.
						CacheItem.CacheState state = CacheItem.CacheState.valueOf(statusStr);
						setStatusText(state);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Handles notifications from the file downloader.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public FileDownloaderReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// Download progress
				String filename = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileName())) {
					// Get current size and total size
					long progress = intent.getLongExtra("com.ValraDex.Humood_Al_Khudher.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.ValraDex.Humood_Al_Khudher.extra.TOTAL_BYTES", 0);
					// A total of 0 or less means the size is unknown. Then only the byte count is
					// shown and the bar is left as it is.
					if (total > 0) {
						showStatus(TimeFormatter.formatProgress(context, progress, total,
									context.getString(R.string.downloading_x_of_y_bytesize)));
						// Both byte counts go through the same conversion so max and progress
						// share a unit that fits the int ProgressBar.
						int progressSeconds = TimeFormatter.toProgressUnits(progress);
						int totalSeconds = TimeFormatter.toProgressUnits(total);

						// Update the progress bar (onscreen)
						if (downloadProgress == null)
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						if (downloadProgress != null) {
							downloadProgress.setMax(totalSeconds);
							downloadProgress.setProgress(progressSeconds);
                            // The bar hides itself once progress reaches the total.
                            downloadProgress.setVisibility(progressSeconds < totalSeconds
                                    ? View.VISIBLE
                                    : View.GONE);
						}
					} else {
						showStatus(TimeFormatter.formatBytes(context, progress,
									context.getString(R.string.downloading_x_bytesize)));
					}

					updateMenuItems();
				}
			} else if ("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// Download was cancelled
				String filename = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileName())) {
					setStatusText(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.ERROR".equals(action)) {
				// File error (i.e. not found, not enough room, etc.)
				String filename = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileName())) {
					String message = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						showStatus(context.getString(R.string.error_message, message));
					} else {
						setStatusText(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	// ========================================================================
	// /Message handlers (Broadcast receivers)
	// ========================================================================
}
