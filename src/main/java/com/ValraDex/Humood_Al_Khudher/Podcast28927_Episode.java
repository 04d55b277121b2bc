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

import com.ValraDex.Humood_Al_Khudher.AudioService.PlaybackState;
import com.ValraDex.Humood_Al_Khudher.CacheItem.CacheState;

import java.util.Date;

/**
 * Detail screen for one podcast episode. It shows the track at trackIndex from the shared
 * playlist. It drives AudioService through intents and a binding, and it follows download and
 * bookmark state through AudioCacheService. Both services are bound in onStart and dropped in
 * onStop, so every use checks them for null.
 */
public class Podcast28927_Episode extends AndromoActivity {
	// Whether the download options are offered
	private static boolean downloadEnabled;

	// Parent activity id
	int activityId = -1;

	// Activity helper
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	// Track index
	private int trackIndex = -1;

	// Menu items we need to reference later
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	// Whether the share menu item is shown
	private boolean shareEnabled = false;

	// Broadcast receiver and manager
	private AudioServiceReceiver audioReceiver;
	private LocalBroadcastManager broadcastManager;

	// File download service receiver
	private FileDownloaderReceiver fileDownloadReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	// Handler
	private final Handler handler = new Handler();

	// Action button images
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	// Playlist object
	private Playlist playlist;

	// Default playback mode
	private PlaybackMode playMode = PlaybackMode.STREAM;

	private TextView totalTimeText;
	private TextView currentTimeText;
	private SeekBar seekBar;
	private TextView statusText;
	private ProgressBar downloadProgress;

	// Service
	private AudioService audioService;
	private boolean serviceBound;
	private boolean bindRequested;

	// Color for icons and text
	private int tintColor = -536870913;

	// Blink
	private boolean blinkVisible;
	/**
	 * Each tick applies blinkVisible and then flips it, so successive ticks alternate between
	 * hidden and shown.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText
						.setVisibility(blinkVisible ? View.VISIBLE
								: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Cache service
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheService cacheService;

	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	// Given a file URL, prefer the status known to the cache service and fall
	// back to the given status
	private CacheState resolveCacheStatus(String fileUrl, CacheState serviceStatus) {
		// NONE from the cache means it knows nothing of the file, and then serviceStatus wins. For
		// example, a file the cache reports as STREAMING shows STREAMING even when PLAYING is
		// passed in.
		CacheState status = CacheState.NONE;

		// Get the cache service status
		if (cacheService != null) {
			status = cacheService.getState(fileUrl);
		}

		// Use the cache service status if it exists
		if (status != CacheState.NONE) {
			return status;
		}

		// Return the service status
		return serviceStatus;
	}

	/**
	 * Reconciles this screen's playlist with the service's on every connect. When the two are the
	 * same, the service's instance is adopted. The service takes ours only when it is empty or
	 * idle. With no playlist of our own, we adopt the service's if it belongs to this podcast.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder baseBinder) {
			ServiceBinder binder = (ServiceBinder) baseBinder;
			audioService = (AudioService) binder.serviceReference.get();
			// With no service reachable through the binder, serviceBound stays false and nothing
			// else is touched.
			if (audioService == null) {
				return;
			}

			serviceBound = true;
			updateSeekBar();

			// See if we have a playlist already
			if (playlist != null) {
				// Get the service playlist
				Playlist serviceTrack = audioService.getPlaylist();
				if (serviceTrack != null && serviceTrack.size() != 0) {
					// We have a playlist from the service, and a playlist
					// from this activity
					if (playlist.isSameAs(serviceTrack)) {
						// Adopting the service's instance means the current index and state read
						// here follow the service.
						playlist = serviceTrack;
					} else {
						// Don't replace the service playlist if it is
						// preparing/playing/paused
						if (!(serviceTrack.state == PlaybackState.Preparing
								|| serviceTrack.state == PlaybackState.Playing || serviceTrack.state == PlaybackState.Paused)) {
							// A service that is preparing, playing or paused keeps its own
							// playlist, so playback of a different playlist is never cut off from
							// here. It only takes ours when idle or when it has none.
							audioService.setPlaylist(playlist);
							// playerType 2 is the value tested in onServiceConnected and in
							// AudioServiceReceiver. The PLAY and START intents send the same
							// value, so a change has to reach all of them.
							audioService.playerType = 2;
						}
					}
				} else {
					// The service did not supply a valid playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// The options menu/toolbar button is toggled based on the
				// audio service, so we need to refresh it here
				supportInvalidateOptionsMenu();

				// Update UI again
				if (audioService != null
						&& playlist.getCurrentIndex() == trackIndex
						&& audioService.state == PlaybackState.Paused) {
					AudioItem track = playlist.getCurrentItem();
					if (track != null) {
						if (track.isSameAs(audioService.getCurrentItem())) {
							stopBlinking();
						}
					}
				}
			} else {
				// We don't have a playlist, but the service could have one
				Playlist serviceTrack = audioService.getPlaylist();
				// A service playlist is adopted only when the service runs player type 2.
				if (serviceTrack != null && serviceTrack.size() > 0) {
					// Use the service playlist only if the service uses the
					// same player type
					if (audioService.getPlayerType() == 2) {
						// Figure out if the service playlist belongs to this
						// podcast
						String currentActivityClassName = Podcast28927_Episode.this
								.getClass().getName();
						// The playlist belongs here if it names this exact class, or if this class
						// name contains its activityName.
						if (currentActivityClassName
								.equals(serviceTrack.activityClassName)
								|| currentActivityClassName
										.contains(serviceTrack.activityClassFragment)) {
							// Base the current playlist on the service
							// playlist, restoring the current position,
							// play/pause state, etc
							playlist = serviceTrack;
							// Shows whichever track the service is on, instead of waiting for an
							// intent index.
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
			audioService = null;
		}
	};

	// Cache connection
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// cacheBound is set even when no service came through the binder, so every use still
		// checks cacheService for null.
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder baseBinder) {
			ServiceBinder binder = (ServiceBinder) baseBinder;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			// The cache files are loaded first, so the status and bookmark lookups below run
			// against this podcast's cache.
			if (cacheService != null) {
				// We are ready to get cache events now
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.mergeAndDeleteFile(
						"Podcast28927_cache.dat");

				// Now, we will restore the bookmark if we are not playing
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						// Set the status indicator
						refreshStatus(track.uri);

						// If we are not playing on the current item, then
						// restore seek bar position if we have one saved
						boolean currentTrackPlaying = false;
						if (audioService != null) {
							if (playlist
									.isSameAs(audioService.getPlaylist())
									&& audioService.currentTrackIndex == trackIndex) {
								currentTrackPlaying = true;
							}
						}
						// The saved bookmark goes on the seek bar only while the service is not on
						// this track. Otherwise progressUpdater and POSITION_CHANGED own the seek
						// bar.
						if (!currentTrackPlaying) {
							restoreCachedProgress(track.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheService = null;
		}
	};

	// Progress updater
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// The seekBar field is read directly rather than through getSeekBar. After onStop
			// clears it, a pending run does nothing.
			if (seekBar != null && audioService != null
					&& (audioService.isPlaying() || audioService.isPaused())) {
				boolean currentTrackPlaying = false;

				// Check for playlist indicating we are playing
				if (playlist != null && audioService != null) {
					if (playlist.isSameAs(audioService.getPlaylist())) {
						// Check for index that matches this track
						if (audioService.currentTrackIndex == trackIndex) {
							currentTrackPlaying = true;
						}
					}
				}

				// Update position if the current track is playing
				if (currentTrackPlaying) {
					// Show the current position reported by the audio service
					int position = audioService.getPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				// Reschedules itself every 1000 ms only while playing. Once paused or stopped, the
				// loop ends and updateSeekBar must post it again.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	private void applyTintColor(int tintColor) {
		// -1 means the tint is derived from the toolbar theme. If the theme attribute resolves to
		// 0, the previous tintColor is kept.
		if (tintColor == -1) {
			// Get the toolbar background color
			int toolbarTheme = ThemeUtils.resolveAttribute(this,
					R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				toolbarTheme = ThemeUtils.getToolbarColor(this,
						toolbarTheme);
				this.tintColor = ThemeUtils.getContrastColor(toolbarTheme);
			}
		} else {
			this.tintColor = tintColor;
		}

		ImageView img = (ImageView) findViewById(R.id.play);
		if (img != null) {
			img.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		img = (ImageView) findViewById(R.id.pause);
		if (img != null) {
			img.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.tintColor);
		}

		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(this.tintColor);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.tintColor);
		}

		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(this.tintColor);
		}

		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(this.tintColor);
		}
	}

	/**
	 * Starting before binding keeps the service running after onStop unbinds. A bind is requested
	 * only when not already bound; otherwise the seek bar is refreshed at once.
	 */
	private void startAudioService(Intent svcintent) {
		// Start the service
		startService(svcintent);

		// Bind to it
		if (!serviceBound) {
			// Set before the connection callback arrives, so onStart does not bind a second time.
			bindRequested = true;
			bindService(svcintent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	private static void addMenuItem(ContextMenu menu, int menuItemId,
			int menuItemTextResource) {
		// A context menu item is added only once, even when more than one branch offers the same
		// id.
		if (menu.findItem(menuItemId) == null) {
			menu.add(Menu.NONE, menuItemId, Menu.NONE, menuItemTextResource);
		}
	}

	private void setStatusIndicator(CacheState status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			// STOPPED and READY show no text; every other state shows its label.
			if (status == CacheState.STOPPED || status == CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(Podcast28927_Episode.this));
			}
		}
	}

	/**
	 * Starts the track at trackIndex from the seek bar position. Local and asset items play
	 * directly. A remote downloadable item plays from the cache when cached; otherwise it streams,
	 * or is queued for download, depending on playerType. Every PLAY intent carries TRACK_INDEX,
	 * PLAYER_TYPE 2 and SEEK_TO, and SEEK_TO is also stored as the bookmark.
	 */
	private void startPlayback(PlaybackMode playerType) {
		AudioItem track = null;

		// Return if no playlist or if the indexed track is not valid
		if (playlist != null) {
			// An invalid index or a missing playlist starts nothing.
			if (playlist.isValidIndex(trackIndex)) {
				// The service may not be bound yet
				if (audioService != null) {
					// Keep the service playlist in step with the track
					// started here
					audioService.setPlaylist(playlist);
					// With the setPlaylist above, the service holds this playlist before the PLAY
					// intent. This lets isPlaylistPlaying and the index checks here match once
					// playback starts.
					audioService.playerType = 2;
					audioService.setActive(true);
				}

				track = playlist.getItem(trackIndex);
				if (track != null) {
					if (!(track.isLocalFile() || track.isAsset())) {
						if (!track.isLiveStream() && track.isRemote()) {
							if (cacheService != null) {
								// Test if item is in the cache
								if (cacheService.isDownloaded(track.uri)) {
									// Start the player using the cache
									Intent svcintent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.PLAY",
											null, getApplicationContext(),
											AudioService.class);
									svcintent.putExtra(
											"com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX",
											trackIndex);
									svcintent.putExtra(
											"com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE",
											2);

									// Get the seekbar position and pass to the
									// service
									int seekTo = getSeekProgress();
									svcintent.putExtra(
											"com.ValraDex.Humood_Al_Khudher.extra.SEEK_TO",
											seekTo);

									// Remember the position
									cacheService.setValue(track.uri, seekTo);

									// The UI status follows the audio service
									// when it has the same audio item
									CacheState statusIndicator = CacheState.PLAYING;
									// The status starts as PLAYING. It becomes STREAMING only when
									// the service is already on this same file and streaming it.
									if (audioService != null) {
										if (isCurrentFile(audioService.getCurrentItem().uri)) {
											if (audioService.isStreaming()) {
												statusIndicator = CacheState.STREAMING;
											}
										}
									}
									setStatusIndicator(statusIndicator);

									// Start the player
									startAudioService(svcintent);

									// Return
									return;
								}

								// Stream, or download to the device
								if (playerType == PlaybackMode.STREAM) {
									// Start the player without the cache
									Intent svcintent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.PLAY",
											null, getApplicationContext(),
											AudioService.class);
									svcintent.putExtra(
											"com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX",
											trackIndex);
									svcintent
											.putExtra(
													"com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE",
													2);

									// Get the seekbar position and pass to the
									// service
									int seekTo = getSeekProgress();
									svcintent.putExtra(
											"com.ValraDex.Humood_Al_Khudher.extra.SEEK_TO", seekTo);

									// Remember the position
									cacheService.setValue(track.uri, seekTo);

									// The UI status follows the audio service
									// when it has the same audio item
									CacheState statusIndicator = CacheState.STREAMING;
									// Defaults to STREAMING. If the service already holds this
									// file, the indicator follows whether it plays a local copy.
									if (audioService != null) {
										if (isCurrentFile(audioService.getCurrentItem().uri)) {
											if (audioService.isPlayingFromCache()) {
												statusIndicator = CacheState.PLAYING;
											} else {
												statusIndicator = CacheState.STREAMING;
											}
										}
									}
									setStatusIndicator(statusIndicator);

									// Start the player
									startAudioService(svcintent);

									// Return
									return;
								} else {
									// Try to download
									if (isDownloadable(track.uri)) {
										// Make sure we have a URI and storage is
										// available and then download
										String fromUri = track.uri;
										// Reached only in download mode, for a file not already
										// queued, downloading, downloaded or playing. An empty URL
										// does nothing.
										if (fromUri != null && fromUri.length() > 0) {
											if (StorageUtils.isExternalStorageAvailable()) {
												// Remember the position and
												// queue item for download
												cacheService
														.setValue(track.uri,
																getSeekProgress());
												// A failure to queue is reported with a toast; the
												// bookmark set above is kept either way.
												if (!cacheService.download(
														fromUri, false, true, Podcast28927.buildPendingPlayIntent(this,
														playlist, trackIndex, track.title, RequestCodes.next()))) {
													Toast.makeText(
															Podcast28927_Episode.this,
															R.string.error_unable_to_start_download,
															Toast.LENGTH_LONG)
															.show();
												}
											} else {
												Toast.makeText(
														Podcast28927_Episode.this,
														R.string.error_external_storage_not_available,
														Toast.LENGTH_LONG).show();
											}
										}

										// Return
										return;
									}
								}
							} else {
								// Without a bound cache service, a remote downloadable item can
								// neither play nor download here.
								Toast.makeText(
										Podcast28927_Episode.this,
										R.string.error_unable_to_access_cache,
										Toast.LENGTH_LONG).show();
							}
						}
					} else {
						// Start the player without the cache
						Intent svcintent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
						svcintent.putExtra(
								"com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX",
								trackIndex);
						svcintent
								.putExtra(
										"com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE",
										2);

						// Get the seekbar position and pass to the service
						int seekTo = getSeekProgress();
						svcintent.putExtra(
								"com.ValraDex.Humood_Al_Khudher.extra.SEEK_TO",
								seekTo);

						// Remember the position
						if (cacheService != null) {
							// Local and asset items may play with no cache service; only the
							// bookmark is skipped then.
							cacheService.setValue(track.uri,
									seekTo);
						}

						// Set the status indicator
						CacheState statusIndicator = CacheState.PLAYING;
						setStatusIndicator(statusIndicator);

						// Start the player
						startAudioService(svcintent);

						// Return
						return;
					}
				}
			}
		}
	}

	// Update the play/pause button
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Exactly one of play and pause is visible. The whole buttons area sends clicks to the
		// matching action, so tapping it while playing pauses.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			buttonsView
					.setOnClickListener(isPlaying ? pauseListener : playListener);
		}

		// Update the play/pause button state based on the state of the media
		// player (i.e. playing or not)
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Without a bound cache service, nothing counts as downloadable. NONE and any state not listed
	 * return true.
	 */
	private boolean isDownloadable(String fileUrl) {
		// The item is not downloadable while it is queued, downloading,
		// downloaded or playing
		if (cacheService == null) {
			return false;
		}

		CacheState status = cacheService.getState(fileUrl);
		if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING
				|| status == CacheState.DOWNLOADED
				|| status == CacheState.PLAYING) {
			return false;
		}

		return true;
	}

	/**
	 * Loads the item at index into the views and makes it the shown track. If the playlist is null
	 * or has no item there, nothing changes, trackIndex included. It ends by syncing the menus and
	 * the service, so it works before or after either service binds.
	 */
	private void loadTrack(int index) {
		if (playlist != null) {
			// Get the indexed track
			AudioItem track = playlist.getItem(index);
			if (track != null) {
				// Update the index
				trackIndex = index;

				// Update the view with the track detail
				String title = track.title;
				String description = track.description;
				String dateString = "";
				if (track.date != null && track.date.length() > 0) {
					// Friendly date pretty printing
					Date trackDate = DateParser.parse(track.date);
					// The relative text is measured from this moment with a minimum resolution of
					// 60000 ms. A date that cannot be parsed is shown as given.
					Date today = new Date();

					// If all went well, provide a friendly date format,
					// otherwise use the date as given
					if (trackDate != null) {
						// Produce something friendly like "2 hours ago"
						dateString = DateUtils.getRelativeTimeSpanString(
								trackDate.getTime(), today.getTime(), 60000L,
								327680).toString();
					} else {
						dateString = track.date;
					}
				}

				TextView textView = (TextView) findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(title);
				}

				textView = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// Shown 1-based: trackIndex 0 in a playlist of 12 passes 1 and 12 to x_of_y.
					String trackXofY = getString(R.string.x_of_y, trackIndex + 1,
							playlist.size());
					if (textView != null) {
						textView.setText(trackXofY);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				textView = (TextView) findViewById(R.id.date_text);
				if (dateString != null && dateString.length() > 0) {
					if (textView != null) {
						textView.setText(dateString);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				textView = (TextView) findViewById(R.id.description_text);
				if (textView != null) {
					if (description == null) {
						description = getString(R.string.no_description);
					}
					textView.setText(description);
				}

				// The artist text
				String trackArtist = "";

				// Display the artist if it has non-zero length
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistView = (TextView) findViewById(R.id.artist_text);
				if (trackArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistView != null) {
						artistView.setText(trackArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				// Refresh the status indicator
				String fileUrl = track.uri;
				refreshStatus(fileUrl);

				// If not downloading, hide the progress
				if (getCacheStatus(fileUrl) != CacheState.DOWNLOADING) {
					// The progress bar stays only while this file downloads, so switching tracks
					// never leaves another file's progress on screen.
					hideDownloadProgress();
				}

				// Get the track length for total time
				if (track.duration > 0) {
					// A zero or negative duration leaves the total time and seek bar max from the
					// previous track.
					setTotalTime(TimeFormatter.formatSeconds(track.duration));
					// Set the max value for the progress bar by converting
					// seconds to milliseconds
					if (getSeekBar() != null) {
						// Positions from the audio service are in milliseconds, so the duration in
						// seconds is scaled to match: a 90 s track gives a max of 90000. The
						// product fits an int only while duration stays below 2147484 seconds.
						seekBar.setMax(track.duration * 1000);
					}
				}

				// Restore progress if we have it from the cache
				restoreCachedProgress(fileUrl);

				// If the current track in the playlist and it is visible, show
				// it, otherwise hide it
				updateGotoMenuItem();

				// Update other menu items based on what is going on with the
				// current audio item
				updateMenuItems();

				// Sync up with the service
				syncWithService();

				// Activity title for analytics
				getActivityTitleForAnalytics();
				StringBuilder title2 = new StringBuilder();
				title2.append("Podcast (");

				String parentActivityTitle = AppUtils.getActivityName(
						this, activityId);
				title2.append(parentActivityTitle).append(")");
			}
		}
	}

	/**
	 * True when the service holds this playlist, whatever track or state it is on.
	 */
	private boolean isPlaylistPlaying() {
		if (audioService != null) {
			if (playlist != null) {
				if (playlist.isSameAs(audioService.getPlaylist())) {
					return true;
				}
			}
		}

		return false;
	}

	private boolean isDownloading(String fileUrl) {
		if (cacheService == null) {
			return false;
		}

		CacheState status = cacheService.getState(fileUrl);
		return status == CacheState.DOWNLOADING;
	}

	/**
	 * Compares against the playlist's own current index, not the service's.
	 */
	private boolean isCurrentTrack() {
		if (playlist != null) {
			if (playlist.getCurrentIndex() == trackIndex) {
				return true;
			}
		}

		return false;
	}

	private boolean isQueuedOrDownloading(String fileUrl) {
		if (cacheService == null) {
			return false;
		}

		CacheState status = cacheService.getState(fileUrl);
		return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
	}

	/**
	 * True when the service holds this playlist and its currentIndex is the shown track, even if
	 * paused or stopped.
	 */
	private boolean isCurrentTrackPlaying() {
		boolean playing = false;

		// Check for playlist indicating we are playing
		if (playlist != null && audioService != null) {
			if (playlist.isSameAs(audioService.getPlaylist())) {
				// Check for index that matches this track
				if (audioService.currentTrackIndex == trackIndex) {
					playing = true;
				}
			}
		}

		return playing;
	}

	/**
	 * A null or empty URL never matches. With no loaded track, getCurrentFileUrl gives "", and
	 * file broadcasts are ignored.
	 */
	private boolean isCurrentFile(String fileUrl) {
		if (fileUrl != null && fileUrl.length() > 0) {
			return fileUrl.equals(getCurrentFileUrl());
		}

		return false;
	}

	private CacheState getCacheStatus(String fileUrl) {
		CacheState status = CacheState.NONE;
		if (cacheService != null) {
			status = cacheService.getState(fileUrl);
		}

		return status;
	}

	/**
	 * Pauses only when the service is on this exact track. The PAUSED cache status is written
	 * before the PAUSE intent is sent.
	 */
	private void pausePlayback() {
		boolean playing = false;
		if (audioService != null && playlist != null) {
			// Check for playlist indicating we are playing
			if (playlist.isSameAs(audioService.getPlaylist())) {
				// Check for index that matches this track
				if (audioService.currentTrackIndex == trackIndex) {
					playing = true;
				}
			}

			// Pause if we are playing
			if (playing) {
				// Set the cached status
				if (cacheService != null) {
					cacheService.setState(getCurrentFileUrl(),
							CacheState.PAUSED);
				}

				// Pause service
				Intent svcintent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.PAUSE", null,
						getApplicationContext(), AudioService.class);
				startService(svcintent);
			}
		}
	}

	// Pause button click
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	// Play button click
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			startPlayback(playMode);
			getActivityTitleForAnalytics();
		}
	}

	// View.OnClickListener instances
	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();

	/**
	 * Seek bar progress in milliseconds, used as the start offset; 0 when the view is missing.
	 */
	private int getSeekProgress() {
		int seekTo = 0;
		if (getSeekBar() != null) {
			seekTo = seekBar.getProgress();
		}
		return seekTo;
	}

	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * Returns "" rather than null when there is no track, so callers can call equals and length on
	 * it.
	 */
	private String getCurrentFileUrl() {
		if (playlist != null) {
			AudioItem track = playlist.getItem(trackIndex);
			if (track != null) {
				return track.uri;
			}
		}
		return "";
	}

	private void refreshStatus(String fileUrl) {
		if (cacheService != null) {
			setStatusIndicator(cacheService.getState(fileUrl));
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}

		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private void restoreCachedProgress(String fileUrl) {
		if (cacheService != null) {
			int cachedProgress = cacheService.getValue(fileUrl);
			// A bookmark of 0 or less leaves the seek bar as it is.
			if (cachedProgress > 0 && getSeekBar() != null) {
				seekBar.setProgress(cachedProgress);
				setCurrentTime(TimeFormatter.format(cachedProgress));
			}
		}
	}

	/**
	 * Shown when the service holds this playlist and is on a track other than the one shown. The
	 * menu is invalidated only on a real change.
	 */
	private void updateGotoMenuItem() {
		// Make sure the menu exists
		if (gotoCurrentItem != null) {
			boolean visible = gotoCurrentItem.isVisible();
			boolean newVisible = false;

			if (audioService != null) {
				if (trackIndex != -1) {
					if (isPlaylistPlaying()) {
						if (!isCurrentTrack()) {
							newVisible = true;
						}
					}
				}
			}

			if (visible != newVisible) {
				gotoCurrentItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}

	/**
	 * Recomputes download, cancel and delete visibility. Invalidating the menu runs
	 * onPrepareOptionsMenu, which sets these items again and also applies downloadEnabled.
	 */
	private void updateMenuItems() {
		boolean changed = false;

		if (cacheService != null && playlist != null) {
			String fileUrl = getCurrentFileUrl();

			// Download button
			AudioItem track = playlist.getItem(trackIndex);
			boolean enabled = false;

			if (track != null) {
				// Only when track is downloadable, and is not in
				// cache
				if (track.isRemote()) {
					if (!cacheService.isDownloaded(fileUrl)) {
						enabled = true;
					}
				}
			}

			// Download
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean visiblestate = enabled
						&& isDownloadable(fileUrl);
				if (visible != visiblestate) {
					downloadItem.setVisible(visiblestate);
					changed = true;
				}
			}

			// Cancel download
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean visiblestate = enabled
						&& isDownloading(fileUrl);
				if (visible != visiblestate) {
					cancelDownloadItem.setVisible(visiblestate);
					changed = true;
				}
			}

			// Delete
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean visiblestate = cacheService.isDownloaded(getCurrentFileUrl());
				if (visible != visiblestate) {
					deleteItem.setVisible(visiblestate);
					changed = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				changed = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				changed = true;
			}

			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				changed = true;
			}
		}

		// Invalidates only on a change, since this runs on every download progress broadcast.
		if (changed) {
			supportInvalidateOptionsMenu();
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	/**
	 * Brings buttons, seek bar, blinking and status in line with the service's state when it holds
	 * the shown track; does nothing until bound.
	 */
	private void syncWithService() {
		if (audioService != null) {
			// Play/Pause
			updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrackPlaying());
			if (!isCurrentTrackPlaying()) {
				startBlinking();
				return;
			}

			// Update the UI
			PlaybackState playbackState = audioService.getState();
			if (playbackState == PlaybackState.Playing) {
				updateSeekBar();
				startBlinking();

				// Set indicator to playing or streaming
				setStatusIndicator(resolveCacheStatus(
						getCurrentFileUrl(), CacheState.PLAYING));
			} else if (playbackState == PlaybackState.Paused) {
				stopBlinking();

				// Set indicator to paused
				setStatusIndicator(CacheState.PAUSED);
			} else if (playbackState == PlaybackState.Stopped) {
				resetProgress();
				startBlinking();

				// Set indicator to stopped
				setStatusIndicator(resolveCacheStatus(
						getCurrentFileUrl(), CacheState.STOPPED));
			} else if (playbackState == PlaybackState.Preparing) {
				startBlinking();

				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						// Don't report "Buffering" when the track is
						// played from the cache
						if (track.isRemote()) {
							// A cached downloadable item does not buffer, so its status is left
							// alone.
							if (cacheService != null) {
								if (cacheService.isDownloaded(track.uri)) {
									return;
								}
							}

							// Buffering, not offline
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		// Update time display
		setCurrentTime("0:00");
	}

	/**
	 * When the service is prepared on this track, sets the max, position and total time from the
	 * service; otherwise uses the saved bookmark. The seek bar is always fetched again, since
	 * onStop clears the field. It also installs the drag listener and syncs play/pause.
	 */
	private void updateSeekBar() {
		// Always look up the seek bar again
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			// Check for playlist indicating we are playing
			boolean playing = false;
			if (playlist != null && audioService != null) {
				if (playlist.isSameAs(audioService.getPlaylist())) {
					// Check for index that matches this track
					if (audioService.currentTrackIndex == trackIndex) {
						playing = true;
					}
				}
			}

			if (audioService.isPrepared() && playing) {
				// Set the max
				seekBar.setMax(audioService.getDuration());

				// Set the current progress
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				// Set the total time
				String duration = "0:00";
				int durationMs = audioService.getDuration();
				if (durationMs > 0) {
					duration = TimeFormatter.format(durationMs);
				}
				setTotalTime(duration);

				if (audioService.isPlaying()) {
					// Starts the once-a-second progressUpdater loop.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem track = null;
				if (playlist != null) {
					track = playlist.getItem(trackIndex);
				}

				// Restore last seek position
				if (cacheService != null && track != null) {
					int cachedProgress = cacheService.getValue(track.uri);
					if (cachedProgress > 0) {
						seekBar.setProgress(cachedProgress);
						setCurrentTime(TimeFormatter.format(cachedProgress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// Only user drags act here, so setProgress calls made by updates never seek
					// the service.
					if (fromUser && audioService != null) {
						// Check for playlist indicating we are playing
						boolean playing = false;
						if (playlist != null && audioService != null) {
							if (playlist.isSameAs(audioService.getPlaylist())) {
								// Check for index that matches this track
								if (audioService.currentTrackIndex == trackIndex) {
									playing = true;
								}
							}
						}

						// Update the audio service progress
						if (playing) {
							// The service is seeked only when it is on this track; otherwise the
							// drag just moves the start point.
							audioService.seekTo(progress);
						}

						// Set the progress display
						setCurrentTime(TimeFormatter.format(progress));

						// Remember the position
						if (cacheService != null) {
							// The bookmark is saved even when this track is not playing. The next
							// start then reads it back through getSeekProgress as SEEK_TO.
							cacheService.setValue(getCurrentFileUrl(),
									progress);
						}
					}
				}
			});

			// Set current play state using audio service state
			updatePlayPauseButtons(audioService.isPlaying() && playing);
		}
	}

	private void stopBlinking() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}

	/**
	 * Does nothing until the current time view has been looked up. The label is forced visible,
	 * since the blink may have left it hidden.
	 */
	private void startBlinking() {
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.start();

			// Be sure the label is visible
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	// Audio service broadcast receiver
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * State and track changes act only when they concern this screen's own track.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ValraDex.Humood_Al_Khudher.broadcast.STATE_CHANGED".equals(action)) {
				// The STATE extra must hold the exact name of a PlaybackState constant.
				// Enum.valueOf throws on any other name and on null, and it is parsed more than
				// once below.
				String playbackState = intent
						.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.STATE");
				int type = intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 0);
				AudioItem currentTrack = intent
						.getParcelableExtra("com.ValraDex.Humood_Al_Khudher.extra.CURRENT_ITEM");

				// Change play toggle to show play/pause
				boolean currentTrackPlaying = false;
				// Only broadcasts for player type 2 that carry a current item concern this screen.
				// Even then, the playlist's current index must be the track shown here and the
				// items must match; anything else resets the controls to idle.
				if (type == 2 && playlist != null && currentTrack != null) {
					if (playlist.getCurrentIndex() == trackIndex) {
						if (currentTrack.isSameAs(playlist.getCurrentItem())) {
							currentTrackPlaying = true;
						}
					}
				}

				if (currentTrackPlaying) {
					// Update play/pause buttons
					updatePlayPauseButtons(PlaybackState
							.valueOf(playbackState) == PlaybackState.Playing);

					// Update the UI
					PlaybackState playbackState2 = PlaybackState
							.valueOf(playbackState);

					if (playbackState2 == PlaybackState.Playing) {
						updateSeekBar();
						startBlinking();

						// Set indicator to playing or streaming
						setStatusIndicator(resolveCacheStatus(
								getCurrentFileUrl(), CacheState.PLAYING));
					} else if (playbackState2 == PlaybackState.Paused) {
						stopBlinking();

						// Set indicator to paused
						setStatusIndicator(CacheState.PAUSED);
					} else if (playbackState2 == PlaybackState.Stopped) {
						resetProgress();
						startBlinking();

						// Set indicator to stopped
						setStatusIndicator(resolveCacheStatus(
								getCurrentFileUrl(), CacheState.STOPPED));
					} else if (playbackState2 == PlaybackState.Preparing) {
						startBlinking();

						if (playlist != null) {
							AudioItem track = playlist.getItem(trackIndex);
							if (track != null) {
								// Don't report "Buffering" when the track is
								// played from the cache
								if (track.isRemote()) {
									if (cacheService != null) {
										if (cacheService.isDownloaded(track.uri)) {
											return;
										}
									}

									// Buffering, not offline
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}

					// If playing, the button will change, so make sure
					// the menu is correct
					if (PlaybackState.valueOf(playbackState) == PlaybackState.Playing) {
						updateGotoMenuItem();
					}
				} else {
					// Reset and turn off UI play state
					resetProgress();
					// Another track or player is active, so this screen shows idle controls.
					updatePlayPauseButtons(false);
					startBlinking();
				}
			} else if ("com.ValraDex.Humood_Al_Khudher.broadcast.POSITION_CHANGED".equals(action)) {
				String fileUrl = intent
						.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FILE");

				// Only show the position of the current file
				if (isCurrentFile(fileUrl)) {
					// The extra is used as milliseconds, the same unit as the seek bar and
					// TimeFormatter.formatMillis, whatever the local name says. It is also saved
					// as this file's bookmark.
					int seconds = intent.getIntExtra(
							"com.ValraDex.Humood_Al_Khudher.extra.SEEK_POSITION", 0);

					// Progress update
					if (getSeekBar() != null) {
						seekBar.setProgress(seconds);
						setCurrentTime(TimeFormatter.format(seconds));
					}

					// Save the seek position
					if (cacheService != null) {
						cacheService.setValue(fileUrl, seconds);
					}
				}
			} else if ("com.ValraDex.Humood_Al_Khudher.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Now playing text is not shown here
			} else if ("com.ValraDex.Humood_Al_Khudher.broadcast.TRACK_CHANGED".equals(action)) {
				int newTrackIndex = intent.getIntExtra(
						"com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", -1);
				// A missing extra gives -1, and loadTrack leaves everything as is when the
				// playlist has no item at that index.
				if (newTrackIndex != trackIndex && isPlaylistPlaying()) {
					loadTrack(newTrackIndex);
				}
			} else if ("com.ValraDex.Humood_Al_Khudher.broadcast.ERROR".equals(action)) {
				// Service errors are shown only while bound.
				if (audioService != null) {
					setStatusIndicator(CacheState.ERROR);
				}
			}
		}
	}

	// Audio cache service receiver
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Each cache event acts only when its URI is the shown file.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.LOADED".equals(action)) {
				String cacheFileName = intent
						.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FILENAME");
				if (cacheFileName != null) {
					// Only this podcast's cache files refresh the menu.
					if (cacheFileName.equals("audio_cache.dat")
							|| cacheFileName.equals("Podcast28927_cache.dat")) {
						updateMenuItems();
					}
				}
			} else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADING"
					.equals(action)) {
				String fromUri = intent
						.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						updateMenuItems();
					}
				}
			} else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ALREADY_IN_CACHE"
							.equals(action)) {
				String fromUri = intent
						.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						// Hide progress
						hideDownloadProgress();

						// Update menu items
						updateMenuItems();

						// Set the status message
						setStatusIndicator(CacheState.DOWNLOADED);

						// Cache the seek position
						if (cacheService != null) {
							if (playlist != null) {
								// -1 marks that the service does not hold this track. In that case
								// only the status is written, and the existing bookmark stays.
								int position = -1;
								if (isCurrentTrackPlaying()) {
									position = audioService.getPosition();
								}

								if (position != -1) {
									cacheService.setValue(
											fromUri, position,
											CacheState.DOWNLOADED);
								} else {
									cacheService.setState(fromUri,
											CacheState.DOWNLOADED);
								}
							}
						}
					}
				}
			} else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						setStatusMessage(context
								.getString(R.string.status_deleted));

						// Reset to current state of current file URL in a short
						// time (4500ms)
						if (handler != null) {
							// The deleted message stays for 4500 ms. Then the status is recomputed
							// from the audio service if bound, otherwise from the cache.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatusIndicator(CacheState.PLAYING);
										} else if (audioService.isPaused()) {
											setStatusIndicator(CacheState.PAUSED);
										} else {
											if (cacheService != null) {
												setStatusIndicator(cacheService
														.getState(getCurrentFileUrl()));
											}
										}
									} else {
										if (cacheService != null) {
											setStatusIndicator(cacheService
													.getState(getCurrentFileUrl()));
										}
									}
									updateMenuItems();
								}
							}, 4500);
						}

						// Toast with a message saying the file was deleted
						Toast.makeText(
								Podcast28927_Episode.this,
								context.getString(R.string.downloaded_file_deleted),
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						setStatusIndicator(CacheState.CANCELLED);
						updateMenuItems();
					}
				}
			} else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						String errorMessage = intent
								.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(
									R.string.error_message, errorMessage));
						} else {
							setStatusIndicator(CacheState.ERROR);
						}
						updateMenuItems();
					}
				}
			} else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.STATUS_CHANGE"
					.equals(action)) {
				String fromUri = intent
						.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FILE");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						String largeMessage = intent
								.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.STATUS");
						if (largeMessage != null) {
							// The STATUS extra must name a CacheState constant exactly, or valueOf
							// throws.
							CacheState value = CacheState
									.valueOf(largeMessage);
							setStatusIndicator(value);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	// File download receiver
	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * Download events act only for the shown file.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						// Get the progress bytes
						long progressBytes = intent.getLongExtra(
								"com.ValraDex.Humood_Al_Khudher.extra.PROGRESS_BYTES", 0);

						// Get the total bytes
						long totalBytes = intent.getLongExtra(
								"com.ValraDex.Humood_Al_Khudher.extra.TOTAL_BYTES", 0);

						// Show the progress bytes and total bytes in the status
						// text
						if (totalBytes > 0) {
							// Both counts pass through scaleBytes, so the bar's max and progress
							// share one unit.
							setStatusMessage(TimeFormatter.formatProgress(context,
									progressBytes, totalBytes, context
											.getString(R.string.downloading_x_of_y_bytesize)));

							// Scale the byte counts for the progress bar
							int kb = TimeFormatter.toProgressUnits(progressBytes);
							int totalKb = TimeFormatter.toProgressUnits(totalBytes);

							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}

							if (downloadProgress != null) {
								// The bar hides itself once progress reaches the total.
								downloadProgress.setMax(totalKb);
								downloadProgress.setProgress(kb);

								// Hide if progress is complete
								downloadProgress
										.setVisibility(kb < totalKb ? View.VISIBLE
												: View.GONE);
							}
						} else {
							// A total of 0 means the size is unknown, so only the bytes received
							// are shown and the bar is left as it was.
							setStatusMessage(TimeFormatter.formatBytes(context,
									progressBytes, context
											.getString(R.string.downloading_x_bytesize)));
						}
						updateMenuItems();
					}
				}
			} else if ("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.CANCELLED"
					.equals(action)) {
				String fromUri = intent
						.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						setStatusIndicator(CacheState.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			} else if ("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						String errorMessage = intent
								.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(
									R.string.error_message, errorMessage));
						} else {
							setStatusIndicator(CacheState.ERROR);
						}
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no swatch color: the headers keep their background and only the tint is
		// applied.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			// Add toolbar color for header
			LinearLayout buttonsContainer = (LinearLayout) findViewById(R.id.music_controls);
			if (buttonsContainer != null) {
				buttonsContainer.setBackgroundColor(toolbarColor);
			}

			buttonsContainer = (LinearLayout) findViewById(R.id.episode_header);
			if (buttonsContainer != null) {
				buttonsContainer.setBackgroundColor(toolbarColor);
			}
		}

		// A textColor of -1 makes applyTintColor derive the tint from the toolbar theme.
		applyTintColor(textColor);
	}

	// Action bar colors
	private int toolbarColor;

	@Override
	public void onBackPressed() {
		// Finish
		finish();

		// Go back
		super.onBackPressed();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast28927_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast28927_activity_title);

		// Get the stub for the music style controls
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			// Set layout resource we will inflate
			controlsStub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID, the inflated layout keeps the id of its own root.
			controlsStub.setInflatedId(View.NO_ID);

			// Inflate the layout, hide the stub if nothing was inflated
			View inflated = controlsStub.inflate();
			if (inflated == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Set up play button
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}

		// Set up pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}

		// Set up buttons view
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Parent activity id for hierarchical up navigation
		if (activityId == -1) {
			// Looked up once; -1 means not yet resolved.
			activityId = AppUtils.getActivityId(this,
					"com.ValraDex.Humood_Al_Khudher.Podcast28927");
		}

		if (savedInstanceState != null) {
			// Track the last position
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}

		// Use the track index provided by the intent
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			// The "TRACK_INDEX" extra is also read in onStart and onNewIntent.
			if (intent != null) {
				// Get the selected track index
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast28927_PlaylistManager.getLoadedPlaylist();
				loadTrack(index);
			}
		}

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);

		// Have the system handle volume changes for the audio stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		applyTintColor(-1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Ids 11 to 19 are the ones handled in onContextItemSelected, so the two must stay in
		// step. Only the header is shown until the cache service is bound and a playlist exists.
		if (cacheService != null && playlist != null) {
			AudioItem track = playlist.getItem(trackIndex);

			// Only when track is downloadable, and is not in cache
			if (track != null && track.isRemote()
					&& !cacheService.isDownloaded(getCurrentFileUrl())) {
				// Download and play
				if (downloadEnabled) {
					if (isDownloadable(getCurrentFileUrl())) {
						addMenuItem(menu, 11,
								R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12,
								R.string.audio_context_menu_download);
					}
				}

				// Cancel download
				if (isQueuedOrDownloading(getCurrentFileUrl())) {
					addMenuItem(menu, 13,
							R.string.audio_context_menu_cancel_download);
				}

				// Stream and Play
				boolean allowStreamPlay = true;

				String fileUrl = getCurrentFileUrl();
				if (cacheService != null) {
					CacheState status = cacheService.getState(fileUrl);
					// Stream-and-play is withheld while the file is streaming, downloading,
					// downloaded, playing or paused.
					if (status == CacheState.STREAMING
							|| status == CacheState.DOWNLOADING
							|| status == CacheState.DOWNLOADED
							|| status == CacheState.PLAYING
							|| status == CacheState.PAUSED) {
						allowStreamPlay = false;
					}
				}

				if (allowStreamPlay) {
					addMenuItem(menu, 14,
							R.string.audio_context_menu_stream);
				}

				// Pause
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, 16,
							R.string.audio_context_menu_pause);
				}

				// Stop
				if (isCurrentTrackPlaying()
						&& (audioService.isPlaying() || audioService
								.isPaused())) {
					addMenuItem(menu, 17,
							R.string.audio_context_menu_stop);
				}
			} else if (audioService == null) {
				// Always allow play in these cases
				if (!(isCurrentTrackPlaying() && audioService.isPlaying())) {
					addMenuItem(menu, 15,
							R.string.audio_context_menu_play);
				}
			} else {
				// Always allow play/pause in these cases
				if (!(isCurrentTrackPlaying() && audioService.isPlaying())) {
					addMenuItem(menu, 15,
							R.string.audio_context_menu_play);
				}

				// Pause
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, 16,
							R.string.audio_context_menu_pause);
				}

				// Stop
				if (isCurrentTrackPlaying()
						&& (audioService.isPlaying() || audioService
								.isPaused())) {
					addMenuItem(menu, 17,
							R.string.audio_context_menu_stop);
				}
			}

			// Rewind
			if (seekBar != null) {
				int seek = seekBar.getProgress();
				// Rewind is offered only once the seek bar is past 0.
				if (seek > 0) {
					addMenuItem(menu, 18,
							R.string.audio_context_menu_rewind);
				}
			}

			// Delete
			String fileUrl = getCurrentFileUrl();
			if (cacheService.isDownloaded(fileUrl)) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Get handles to the menu items so we can show or hide them later
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// Remove sharing if share is not enabled
		if (shareEnabled) {
			// Show as action
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				// Set the item to always show and set the icon
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Remove it
			menu.removeItem(R.id.share);
		}

		// Return
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			// Always set the activity intent
			setIntent(intent);

			// Get the playlist
			Playlist newPlaylist = Podcast28927_PlaylistManager.getLoadedPlaylist();
			// A null from the manager keeps the current playlist, and a missing TRACK_INDEX keeps
			// the shown track.
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}

			// Get the selected track index
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1) {
				loadTrack(newTrackIndex);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent svcintent = null;
		boolean handled = true;
		int itemId = item.getItemId();
		switch (itemId) {
		// Play and download option - will download the item to the cache and
		// launch the player when the download is complete
		case 11:
			if (playlist != null) {
				AudioItem track = playlist.getItem(trackIndex);
				if (track != null) {
					// A new request code each time keeps this PendingIntent distinct from ones
					// built earlier.
					int requestCode = RequestCodes.next();
					PendingIntent playPendingIntent = Podcast28927
							.buildPendingPlayIntent(this, playlist,
									trackIndex, track.title, requestCode);
					// A bound service queues directly. Otherwise the same request goes by intent
					// to AudioCacheService, which starts it.
					if (cacheService != null) {
						cacheService.download(getCurrentFileUrl(), false,
								true, playPendingIntent);
					} else {
						// Queue item for download
						svcintent = new Intent(
								"com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						svcintent.putExtra(
								"com.ValraDex.Humood_Al_Khudher.extra.FROM_URI",
								getCurrentFileUrl());
						svcintent
								.putExtra(
										"com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY",
										true);
						svcintent
								.putExtra(
										"com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY_INTENT",
										playPendingIntent);
						startService(svcintent);
					}
					getActivityTitleForAnalytics();
				}
			}
			break;

		// Download option - will download the item to the cache
		case 12:
			if (cacheService != null) {
				cacheService.download(getCurrentFileUrl(), false);
			} else {
				// Queue item for download
				svcintent = new Intent(
						"com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				svcintent.putExtra(
						"com.ValraDex.Humood_Al_Khudher.extra.FROM_URI",
						getCurrentFileUrl());
				svcintent.putExtra(
						"com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY",
						false);
				startService(svcintent);
			}
			break;

		// Cancel
		case 13:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFileUrl());
			}
			break;
		case 14:
			// Stream and Play
			startPlayback(PlaybackMode.STREAM);
			getActivityTitleForAnalytics();
			break;

		case 15:
			// Playback
			startPlayback(playMode);
			getActivityTitleForAnalytics();
			break;

		// Pause playback
		case 16:
			if (isCurrentTrackPlaying()) {
				pausePlayback();
			}
			break;

		// Stop playback
		case 17:
			if (isPlaylistPlaying()) {
				svcintent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(svcintent);
			}
			break;

		// Rewind
		case 18:
			// isPlaylistPlaying guarantees audioService is set before seekTo. The bookmark cleared
			// belongs to the playlist's current item, while the seek bar is reset only when that
			// item is the shown track.
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);

				// Clear the bookmark
				if (cacheService != null) {
					if (playlist != null) {
						AudioItem track = playlist.getCurrentItem();
						if (track != null) {
							cacheService.setValue(track.uri,
									0);
						}
					}
				}

				// Update the UI
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;

		// Delete
		case 19:
			if (cacheService != null) {
				cacheService.delete(getCurrentFileUrl());
			} else {
				// Queue item for delete
				svcintent = new Intent(
						"com.ValraDex.Humood_Al_Khudher.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				svcintent.putExtra(
						"com.ValraDex.Humood_Al_Khudher.extra.FROM_URI",
						getCurrentFileUrl());
				startService(svcintent);
			}
			break;
		default:
			handled = super.onContextItemSelected(item);
			break;
		}

		return handled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		// Only share and preferences fall through to startActivity; every other handled item
		// returns early.
		switch (item.getItemId()) {
		// Menu actions
		case R.id.share:
			String text = "";
			String title = getTitle().toString();
			if (playlist != null) {
				AudioItem track = playlist.getItem(trackIndex);
				if (track != null) {
					text = track.title;
					String artist = track.artist;
					String album = track.album;
					String date = track.date;

					boolean hasArtist = (artist != null && artist.length() > 0);
					boolean hasAlbum = (album != null && album.length() > 0);
					boolean hasDate = (date != null && date.length() > 0 && DateParser.parse(date) != null);

					// Build the description string with artist, album, and date
					// when available
					if (hasArtist || hasAlbum || hasDate) {
						// For example, title "Ep 3" with artist "Ann" and a parseable date gives
						// "Ep 3 (Ann, <date>)", then a space and the URL. An album follows the
						// artist after a comma.
						text += " (";
						if (hasArtist) {
							// Just artist (but not album)
							text += artist;
							if (hasAlbum) {
								// Artist and album
								text += ", " + album;
							}

							if (hasDate) {
								// Artist and date (with or without album)
								Date actualDate = DateParser.parse(date);

								// Add date if it is non-null
								if (actualDate != null) {
									text += ", " + DateUtils.formatDateTime(this, actualDate.getTime(), 524304);
								}
							}
						} else if (hasAlbum) {
							// Album and not artist
							text += album;

							if (hasDate) {
								// Album and date
								Date actualDate = DateParser.parse(date);

								// Add date if it is non-null
								if (actualDate != null) {
									text += ", " + DateUtils.formatDateTime(this, actualDate.getTime(), 524304);
								}
							}
						}

						// Date alone (no artist, no album)
						if (hasDate && !hasArtist && !hasAlbum) {
							Date actualDate = DateParser.parse(date);

							// Add date if it is non-null
							if (actualDate != null) {
								text += DateUtils.formatDateTime(this, actualDate.getTime(), 524304);
							}
						}

						// Close the parens
						text += ")";
					}

					// Add the URL
					text += " " + track.uri;
				}
			} else {
				// No playlist - just use the title
				text = title;
			}

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT,
					getString(R.string.listening_to, text));
			break;

		case R.id.delete:
			if (cacheService != null) {
				cacheService.delete(getCurrentFileUrl());
			} else {
				// Delete the downloaded asset via service
				Intent svcintent = new Intent(
						"com.ValraDex.Humood_Al_Khudher.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				svcintent.putExtra(
						"com.ValraDex.Humood_Al_Khudher.extra.FROM_URI",
						getCurrentFileUrl());
				startService(svcintent);
			}
			return true;

		case R.id.download:
			if (cacheService != null) {
				cacheService.download(getCurrentFileUrl(), false);
			} else {
				Intent svcintent = new Intent(
						"com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				svcintent.putExtra(
						"com.ValraDex.Humood_Al_Khudher.extra.FROM_URI",
						getCurrentFileUrl());
				svcintent.putExtra(
						"com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY", false);
				startService(svcintent);
			}
			return true;

		case R.id.cancel_download:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFileUrl());
			}
			return true;

		// Stop if the playlist is playing
		case R.id.stop:
			if (isPlaylistPlaying()) {
				Intent svcintent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.STOP",
						null, getApplicationContext(), AudioService.class);
				startService(svcintent);
			}
			return true;

		// Rewind this audio item
		case R.id.rewind:
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);

				// Clear the bookmark
				if (cacheService != null) {
					if (playlist != null) {
						AudioItem track = playlist.getCurrentItem();
						if (track != null) {
							cacheService.setValue(track.uri,
									0);
						}
					}
				}

				// Update the UI
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;

		case R.id.goto_current_track:
			if (playlist != null) {
				int index = playlist.getCurrentIndex();
				if (index != -1) {
					loadTrack(index);
				} else {
					Toast.makeText(
							Podcast28927_Episode.this,
							R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(
						Podcast28927_Episode.this,
						R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
			return true;

		// Preferences menu item
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			break;

		default:
			return super.onOptionsItemSelected(item);
		}

		startActivity(intent);

		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Enable or disable the "Current Track" option, when other playlists
		// are playing
		if (gotoCurrentItem != null) {
			if (playlist != null && audioService != null) {
				boolean mine = playlist.isSameAs(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				// Shown only when the service holds this playlist and its current index is a valid
				// track other than the one shown.
				boolean otherChanged = mine && index != -1 && index != trackIndex;
				gotoCurrentItem.setVisible(otherChanged);
			} else {
				gotoCurrentItem.setVisible(false);
			}
		}

		// Set visibility of the download item
		if (downloadEnabled && cacheService != null && playlist != null) {
			// This runs after every invalidation, so it overrides what updateMenuItems chose, and
			// it shows the download items only when downloadEnabled is set.
			String fileUrl = getCurrentFileUrl();
			AudioItem track = playlist.getItem(trackIndex);
			boolean enabled = false;

			if (track != null) {
				// Only when track is downloadable, and is not in cache
				if (track.isRemote()) {
					if (!cacheService.isDownloaded(fileUrl)) {
						enabled = true;
					}
				}
			}

			// Set the menu
			if (downloadItem != null) {
				downloadItem.setVisible(enabled && isDownloadable(fileUrl));
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(enabled
						&& isQueuedOrDownloading(fileUrl));
			}

			if (deleteItem != null) {
				deleteItem.setVisible(cacheService.isDownloaded(getCurrentFileUrl()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}

			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back under the same key in onCreate.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Grab a reference to the playlist in the playlist manager
		if (playlist == null) {
			// An existing playlist is kept across stop and start; only a missing one is fetched
			// from the manager.
			playlist = Podcast28927_PlaylistManager.getLoadedPlaylist();
		}

		// Update item display from playlist
		if (playlist != null) {
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				// The intent carries the selected track
				Intent intent = getIntent();
				if (intent != null) {
					// Get the selected track index
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						loadTrack(index);
					}
				}
			}
		}

		// Get the play mode
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to the audio service unless bound or already requested
		if (!(serviceBound || bindRequested)) {
			// bindRequested stops a second bind while the first connection is still pending;
			// onStop clears it.
			bindRequested = true;

			Intent svcintent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			svcintent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE",
					2);

			// Bind to it
			bindService(svcintent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Do the same with the cache service
		if (!(cacheBound || cacheBindRequested)) {
			// Create the cache service
			cacheBindRequested = true;

			// Start the service
			Intent svcintent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			// Started as well as bound, so it keeps running after onStop unbinds. BIND_IMPORTANT
			// asks the system to rank it as important as this screen while bound.
			startService(svcintent);

			// Bind to it
			bindService(svcintent, cacheConnection, Context.BIND_AUTO_CREATE
					| Context.BIND_IMPORTANT);
		} else {
			// If we are bound already, then we can register our cache files
			if (cacheBound) {
				// When already bound, onServiceConnected will not run again, so the cache files
				// are loaded here instead.
				if (cacheService != null) {
					// We are ready to get cache events now
					cacheService
							.setCurrentFile("audio_cache.dat");
					cacheService.mergeAndDeleteFile("Podcast28927_cache.dat");
				}
			}
		}

		// Create and register the broadcast receiver
		if (audioReceiver == null) {
			// Filter for the broadcast receiver
			IntentFilter iFilter = new IntentFilter(
					"com.ValraDex.Humood_Al_Khudher.broadcast.STATE_CHANGED");
			iFilter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iFilter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.POSITION_CHANGED");
			iFilter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.TRACK_CHANGED");
			iFilter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create the broadcast receiver
			audioReceiver = new AudioServiceReceiver();
			// Each receiver is created and registered once per start. onStop unregisters it and
			// sets it back to null, so the next start registers again.
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, iFilter);
			}
		}

		// Create and register the broadcast receiver
		if (fileDownloadReceiver == null) {
			// Filter for the broadcast receiver
			IntentFilter iFilter = new IntentFilter(
					"com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.DOWNLOADED");
			iFilter.addAction("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.PROGRESS");
			iFilter.addAction("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.CANCELLED");
			iFilter.addAction("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create the broadcast receiver
			fileDownloadReceiver = new FileDownloaderReceiver();
			if (fileDownloadReceiver != null) {
				broadcastManager
						.registerReceiver(fileDownloadReceiver, iFilter);
			}
		}

		// Create and register the broadcast receiver
		if (cacheReceiver == null) {
			// Filter for the broadcast receiver
			IntentFilter iFilter = new IntentFilter(
					"com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADED");
			iFilter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.STATUS_CHANGE");
			iFilter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.LOADED");
			iFilter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADING");
			iFilter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ALREADY_IN_CACHE");
			iFilter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DELETED");
			iFilter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.CANCELLED");
			iFilter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create the broadcast receiver
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, iFilter);
			}
		}

		// Update seek bar asap
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Release the cache service
		AudioCacheService.requestSave(this, cacheService);

		// Disconnect from the audio service
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			// Both flags are reset so the next onStart binds again.
			bindRequested = false;
			audioService = null;
		}

		// Disconnect from the cache service
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		// Unregister broadcast receivers
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		// Unregister file download broadcast receivers
		if (fileDownloadReceiver != null) {
			broadcastManager
					.unregisterReceiver(fileDownloadReceiver);
			fileDownloadReceiver = null;
		}

		// Unregister broadcast receivers
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Clear UI resources
		statusText = null;
		// Cleared so the lazy lookups fetch the views again on the next start.
		seekBar = null;
	}
}
