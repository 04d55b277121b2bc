/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stop, rewind, stream,
 * download, cancel or delete it. onStart loads the playlist, shows the chosen track, binds the
 * audio and cache services and registers three local broadcast receivers. onStop saves the cache,
 * unbinds the services, unregisters the receivers and drops cached views, so the service fields
 * are non-null only between a connection callback and the next onStop. Commands go straight to a
 * bound service when one is available, or else are sent as started-service intents. Service
 * callbacks and broadcasts flow back into showTrack, syncWithPlayerState, updateStatusText and
 * updateMenuItems, which keep the buttons, seek bar, status line and menu matched to the shown
 * track.
 */
package com.ValraDex.Humood_Al_Khudher;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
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

public class Podcast28924_Episode extends AndromoActivity
{

	// region Package Local Fields
	int podcastId = -1;
	// endregion

	// region Private Fields
	private static ActivityHelper parentChecker = new ActivityHelper();
	/**
	 * Read by both menus. While it is false, onPrepareOptionsMenu hides the download, cancel and
	 * delete items and the context menu adds no download entries.
	 */
	private static boolean downloadEnabled;
	
	/**
	 * Position of the shown episode in playlist, or -1 while none is shown. Only showTrack sets
	 * it, and only to an index the playlist can resolve. It is saved under the "Track" key so that
	 * a recreated activity can return to the same episode.
	 */
	private int trackIndex = -1;
	/**
	 * serviceConnected becomes true once the audio service binder yields a live service.
	 * playerBindRequested is set when bindService is called. onStop unbinds when either flag is
	 * set and then clears both.
	 */
	private boolean serviceConnected;
	private boolean playerBindRequested;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean shareEnabled = false;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private FileDownloaderReceiver downloadReceiver;
	/**
	 * Same pair of flags for the cache service. cacheBindRequested stops onStart from binding
	 * twice before the connection callback arrives.
	 */
	private boolean cacheBindRequested;
	private boolean cacheBound;
	private Playlist playlist;
	/**
	 * Default mode for the play button and the context "play" entry. onStart replaces it with the
	 * user's preference each time.
	 */
	private PlaybackMode playerMode = PlaybackMode.STREAM;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView statusView;
	
	/**
	 * Toggled on every blinker tick to flip the current-time view between visible and invisible.
	 */
	private boolean blinkVisible;
	private final Handler handler = new Handler();
	/**
	 * Tint for the control icons and header texts. applyToolbarColor replaces it, and keeps this
	 * starting value only when the theme gives no toolbar attribute.
	 */
	private int toolbarIconColor = 0xDFFFFFFF;
	private int toolbarColor;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Single listener instances, so updateControlButtons can swap them on buttonsView without
	 * allocating new ones.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	// endregion

	// region Menu
	private MenuItem deleteItem;
	private MenuItem cancelDownloadItem;
	private MenuItem downloadItem;
	private MenuItem gotoCurrentTrackItem;
    private ProgressBar downloadProgress;
	// endregion

	// // /////////////////////////////////////////////////////////////
	// Lifecycle
	// /////////////////////////////////////////////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The base class sets up the window first, so the views found below exist by the time this
		// code runs.
		super.onCreate(savedInstanceState);

		// Fetched here because onStart registers all three receivers with this manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast28924_activity_title);

		// The controls layout is inflated into a stub. setInflatedId(-1) passes View.NO_ID, so the
		// inflated root keeps the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(-1);
			View mediaControls = stub.inflate();
			if (mediaControls == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up lazily and only once; updateControlButtons repeats the same lookup
		// if these are still null.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			
			// A long press on either button, or on the buttons area, opens the menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);

			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}

		// Resolves the podcast id from the activity name the first time only, since the field
		// starts at -1.
		if (podcastId == -1)
		{
			podcastId = AppUtils.getActivityId(this,"com.ValraDex.Humood_Al_Khudher.Podcast28924");
		}
		// Reads the index saved by onSaveInstanceState. onStart then shows it in preference to the
		// intent's TRACK_INDEX.
		if (savedInstanceState != null)
		{
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast28924_PlaylistManager.getLoadedPlaylist();
				showTrack(trackIndex);
			}
		}
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 tells applyToolbarColor to derive the icon colour from the theme, because no palette
		// swatch is known yet.
		applyToolbarColor(-1);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor)
	{
		// -1 means the palette gave no primary colour, so the controls and header keep their
		// background. The icon tint is still applied from primaryDarkColor, and that falls back to
		// the theme when it is also -1.
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;
			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null)
			{
				ll.setBackgroundColor(toolbarColor);
			}
			ll = (LinearLayout) findViewById(R.id.episode_header);
			if (ll != null)
			{
				ll.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(primaryDarkColor);
	}

	private void applyToolbarColor(int color)
	{
		// A colour of -1 is resolved from the theme's toolbar attribute and passed to
		// getContrastColor. When the attribute resolves to 0, toolbarIconColor keeps its previous
		// value, which starts as 0xDFFFFFFF.
		if (color == -1)
		{
			int attributeResourceId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (attributeResourceId != 0)
			{
				int resourceId = ThemeUtils.getToolbarColor(this, attributeResourceId);
				color = ThemeUtils.getContrastColor(resourceId);
				toolbarIconColor = color;
			}
		}
		else
		{
			toolbarIconColor = color;
		}
		
		// apply tint to button icons
		ImageView ib = (ImageView) findViewById(R.id.play);
		if (ib != null)
		{
			// SRC_IN replaces every opaque pixel of the icon with the tint and keeps the icon's
			// alpha, so only the shape remains, drawn in toolbarIconColor.
			ib.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}

		ib = (ImageView) findViewById(R.id.pause);
		if (ib != null)
		{
			ib.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(toolbarIconColor);
		}

		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null)
		{
			textView.setTextColor(toolbarIconColor);
		}		

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(toolbarIconColor);
		}

		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null)
		{
			textView.setTextColor(toolbarIconColor);
		}

		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null)
		{
			textView.setTextColor(toolbarIconColor);
		}
	}

	@Override
	protected boolean isParentReachable()
	{
		// The "material" key is handed to the shared checker, which decides whether the up
		// navigation has a parent to reach.
		boolean parentIsReachable = parentChecker.isReachable(this, "material");

		return parentIsReachable;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// The banner is requested again once the delayed ad load fires, into the same container
		// that onCreate used.
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	// // /////////////////////////////////////////////////////////////
	// Menu Support
	// // /////////////////////////////////////////////////////////////

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// References are kept so that onPrepareOptionsMenu, updateMenuItems and
		// updateGotoCurrentTrackItem can toggle visibility without inflating the menu again.
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// With sharing enabled the share item is pinned to the toolbar with its icon. Otherwise it
		// is removed, so R.id.share can never reach onOptionsItemSelected.
		if (shareEnabled)
		{
			MenuItem aboutItem = menu.findItem(R.id.share);
			if (aboutItem != null)
			{
				aboutItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (aboutItem != null)
				{
					aboutItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					
					aboutItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoCurrentTrackItem != null)
		{
			// The item shows only when this screen's playlist is the one the service holds, a
			// current index exists, and that index differs from the shown track. For example, with
			// the service on track 3 and the user viewing track 5 it is visible; while viewing
			// track 3 it is hidden.
			if (playlist != null && audioService != null)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				boolean enabled = samePlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex;
				gotoCurrentTrackItem.setVisible(enabled);
			}
			else
			{
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		// With downloads off, all three cache items are hidden no matter what state the cache is
		// in.
		if (!downloadEnabled)
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}
		else if (audioCacheService != null && playlist != null)
		{
			String fromUri = getCurrentUri();
			AudioItem track = playlist.getItem(trackIndex);
			// Download-related items need a remote track that is not yet cached. On top of that,
			// download also needs a state other than queued, downloading, downloaded or playing,
			// and cancel needs a queued or downloading state.
			boolean isDownloadable = track != null && track.isRemote() && !audioCacheService.isDownloaded(fromUri);

			if (downloadItem != null)
			{
				downloadItem.setVisible(isDownloadable && isDownloadable(fromUri));
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(fromUri));
			}
			if (deleteItem != null)
			{
				// Delete depends only on the file being in the cache, so it can show even while
				// other items stay hidden.
				deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentUri()));
			}
		}
		else
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int menuId = item.getItemId();
		Intent intent = null;
		switch (menuId)
		{
			// Builds a PendingIntent that plays this track once the download completes.
			// RequestCodes.next() gives each one its own request code, because PendingIntents that
			// differ only in extras would otherwise be matched and reused.
			case 11: // download and play
			{
				if (playlist == null)
				{
					return true;
				}

				AudioItem currentTrack = playlist.getItem(trackIndex);
				if (currentTrack == null)
				{
					return true;
				}

				int requestCode = RequestCodes.next();
				PendingIntent autoplayInfo = Podcast28924.createPlayIntent(this, playlist, trackIndex, currentTrack.title, requestCode);

				// A bound cache service takes the request directly. Otherwise the same URI and
				// autoplay data go as extras on a DOWNLOAD intent that starts the service.
				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentUri(), false, true, autoplayInfo);
				}
				else
				{
					intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY", true);
					intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY_INTENT", autoplayInfo);

					startService(intent);
				}
				// Cases 11, 14 and 15 break to the shared analytics call and return true after the
				// switch; every other handled case returns straight away.
				break;
			}

			case 12: // download
				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentUri(), false);
				}
				else
				{
					intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY", false);

					startService(intent);
				}
				return true;

            case 13: // cancel download
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;

			case 14: // stream
				startPlayback(PlaybackMode.STREAM);
				break;

			case 15: // play
				startPlayback(playerMode);
				break;

			case 16: // pause
				// Pause is sent only when the player holds the shown track, so a long press here
				// cannot pause another episode.
				if (isCurrentTrackPlaying())
				{
					pausePlayback();
				}
				return true;

			case 17: // stop
				// Stop is sent only when the service is playing this screen's playlist.
				if (hasActivePlaylist())
				{
					intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			case 18: // rewind
				// hasActivePlaylist guarantees audioService is non-null here. The stored position
				// is reset for the playlist's current item, which may differ from the shown track,
				// and the seek bar returns to 0 only when the shown track is the one the player
				// holds.
				if (hasActivePlaylist())
				{
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null)
					{
						// set listenPosition == 0 when rewinding.
						AudioItem item2 = playlist.getCurrentItem();
						if (item2 != null)
						{
							audioCacheService.setValue(item2.uri, 0);
						}
					}

					if (getSeekBar() != null && isCurrentTrackPlaying())
					{
						seekBar.setProgress(0);
						showCurrentTime("0:00");
					}
				}
				return true;

			case 19: // delete
				if (audioCacheService != null)
				{
					audioCacheService.delete(getCurrentUri());
				}
				else
				{
					intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", getCurrentUri());

					startService(intent);
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}

		getActivityTitleForAnalytics();
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null)
		{
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Without a cache service or a playlist the menu shows only its header.
		if (audioCacheService == null || playlist == null)
		{
			return;
		}

		AudioItem track = playlist.getItem(trackIndex);

		// This branch covers remote tracks that are not cached yet. Local, cached and non-remote
		// tracks fall to the play, pause and stop branches below.
		if (track != null && track.isRemote() && !audioCacheService.isDownloaded(getCurrentUri()))
		{
			if (downloadEnabled && isDownloadable(getCurrentUri()))
			{
				addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
			}

			if (isQueuedOrDownloading(getCurrentUri()))
			{
				addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
			}
			
			String fromUri = getCurrentUri();
			boolean isStreamable;

			if (audioCacheService == null)
			{
				isStreamable = false;
			}
			else
			{
				CacheState status = audioCacheService.getState(fromUri);

				// Streaming is offered only when the cache state is none of these five, for
				// example NONE or CANCELLED. A track that is already streaming, downloading,
				// cached, playing or paused gets no stream entry.
				isStreamable = (status != CacheState.STREAMING && 
									status != CacheState.DOWNLOADING && 
									status != CacheState.DOWNLOADED &&
									status != CacheState.PLAYING &&
									status != CacheState.PAUSED);
			}
			
			if (isStreamable)
			{
				addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
			}

			// isCurrentTrackPlaying is false whenever audioService is null, so the short-circuit
			// stops the audioService calls from running without a service.
			if (isCurrentTrackPlaying() && audioService.isPlaying())
			{
				addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
			{
				addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
			}
		}
		else if (audioService == null)
		{
			if (!isCurrentTrackPlaying() || !audioService.isPlaying())
			{
				addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
			}
		}
		else
		{
			if (!isCurrentTrackPlaying() || !audioService.isPlaying())
			{
				addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
			}
			if (isCurrentTrackPlaying() && audioService.isPlaying())
			{
				addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
			{
				addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
			}
		}

		// Rewind is offered once the seek bar shows any progress, whether that came from the
		// player or from a stored position.
		boolean hasProgress = seekBar != null && seekBar.getProgress() > 0;
		if (hasProgress)
		{
			addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
		}

		// audioCacheService is known to be non-null here, because the early return above covers
		// the null case.
		boolean isCached = audioCacheService.isDownloaded(getCurrentUri());
		if (isCached)
		{
			addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	private static void addMenuItemIfMissing(ContextMenu menu, int menuId, int menuItemResourceId)
	{
		// The context menu can be built again for the same open menu. Checking the id first keeps
		// a second item with the same id from being added; new items go into group 0 at order 0.
		MenuItem menuItem = menu.findItem(menuId);
		if (menuItem == null)
		{
			menu.add(0, menuId, 0, menuItemResourceId);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent = null;
		String title = "";
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				// Jumps to the playlist's own current index. A toast is shown when there is no
				// playlist or the playlist has no current track.
				if (playlist != null)
				{
					int currentTrackIndex = playlist.getCurrentIndex();
					if (currentTrackIndex != -1)
					{
						showTrack(currentTrackIndex);
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.rewind:
				// Same steps as context item 18: seek the player to 0, store 0 for the current
				// item, and reset the bar only if the player holds the shown track.
				if (hasActivePlaylist())
				{
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null)
					{
						// set listenPosition == 0 when rewinding.
						AudioItem item2 = playlist.getCurrentItem();
						if (item2 != null)
						{
							audioCacheService.setValue(item2.uri, 0);
						}
					}

					if (getSeekBar() != null && isCurrentTrackPlaying())
					{
						seekBar.setProgress(0);
						showCurrentTime("0:00");
					}
				}
				return true;

			case R.id.stop:
				if (hasActivePlaylist())
				{
					intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			case R.id.download:
				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentUri(), false);
				}
				else
				{
					intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY", false);

					startService(intent);
				}
				return true;
				
            case R.id.cancel_download:
                if (audioCacheService != null) 
                {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
				
			case R.id.delete:
				if (audioCacheService != null)
				{
					audioCacheService.delete(getCurrentUri());
				}
				else
				{
					intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;

			case R.id.share:
			{
				// Without a playlist the shared text is only the activity title. With a playlist
				// but no item at trackIndex it becomes an empty string, with no URI.
				title = getTitle().toString();
				String track = title;
				if (playlist != null)
				{
					track = "";
					AudioItem item2 = playlist.getItem(trackIndex);
					if (item2 != null)
					{
						track = item2.title;
						String artist = item2.artist;
						String album = item2.album;
						String date = item2.date;

						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						// hasDate requires the date to parse, so an unparseable date is left out
						// instead of being shown raw.
						boolean hasDate = date != null && date.length() > 0 && DateParser.parse(date) != null;

						// Worked example: title "Ep 4", artist "A", no album and a parsable date
						// give "Ep 4 (A, <short date>) " followed by the item URI. With no artist,
						// album or date only "Ep 4 " and the URI remain.
						if (hasArtist || hasAlbum || hasDate)
						{
							track = track + " (";
							if (hasArtist)
							{
								track = track + artist;
								if (hasAlbum)
								{
									track = track + ", " + album;
								}
								if (hasDate)
								{
									Date date2 = DateParser.parse(date);
									if (date2 != null)
									{
										track = track + ", " + DateUtils.formatDateTime(this, date2.getTime(), DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasAlbum)
							{
								track = track + album;
								if (hasDate)
								{
									Date date2 = DateParser.parse(date);
									if (date2 != null)
									{
										track = track + ", " + DateUtils.formatDateTime(this, date2.getTime(), DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasDate)
							{
								Date date2 = DateParser.parse(date);
								if (date2 != null)
								{
									track = track + DateUtils.formatDateTime(this, date2.getTime(), DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							track = track + ")";
						}
						track = track + " ";
						track = track + item2.uri;
					}
				}
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The built string fills the listening_to resource, and any app that accepts plain
				// text can receive it.
				intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, track));
				break;
			}

			case R.id.preferences:

				intent = new Intent(this, PodcastPreferences.class);
				break;

			default:
				return super.onOptionsItemSelected(item);
		}

		// Only the share and preferences cases reach this point, and both set intent; every other
		// case returns inside the switch.
		startActivity(intent);

		return true;
	}

	@Override
	public void onBackPressed()
	{
		// finish is called before the default back handling, so the activity closes even when the
		// base class would do something else.
		this.finish();
		super.onBackPressed();
	}

	
	// // /////////////////////////////////////////////////////////////
	// Custom Methods
	// // /////////////////////////////////////////////////////////////

	private SeekBar getSeekBar()
	{
		// Looked up lazily. onStop clears the field, so the view is found again after the next
		// start.
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	private int getSeekPosition()
	{
		// Returns 0 when the layout has no seek bar, so playback then starts from the beginning.
		if (getSeekBar() != null)
		{
			return seekBar.getProgress();
		}
		return 0;
	}

	private boolean isCurrentTrackPlaying()
	{
		// True whenever the service has the same playlist and its current index equals the shown
		// track, whatever the playback state. A paused or stopped player on this track also
		// counts.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}

	private boolean hasActivePlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Returns "" when there is no playlist or trackIndex resolves to no item. isCurrentItem and
	 * the receivers reject empty URIs, so "" never matches an incoming broadcast.
	 */
	private String getCurrentUri()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			return item != null ? item.uri : "";
		}
		else
		{
			return "";
		}
	}

	private void pausePlayback()
	{
		// Marks the cache entry PAUSED before sending PAUSE, so the status broadcasts that follow
		// already see the new state. Nothing happens when the player holds a different track.
		if (audioService != null && playlist != null)
		{
			if (playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)
			{
				if (audioCacheService != null)
				{
					audioCacheService.setState(getCurrentUri(), CacheState.PAUSED);
				}

				Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	private void showTrack(int index)
	{
		String title = "";
		String description = "";
		String date = "";

		// Leaves trackIndex unchanged when getItem yields null, for example for a -1 taken from a
		// missing intent extra, so the previous episode stays on screen.
		if (playlist == null)
		{
			return;
		}

		AudioItem item = playlist.getItem(index);

		if (item == null)
		{
			return;
		}

		trackIndex = index;

		title = item.title;
		description = item.description;

		if (item.date != null && item.date.length() > 0)
		{
			// A parsable date is shown relative to now at minute resolution with abbreviated
			// units. An unparseable one is shown as the raw string.
			Date pubDate = DateParser.parse(item.date);
			Date now = new Date();
			if (pubDate != null)
			{
				date = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else
			{
				date = item.date;
			}
		}

		TextView view = (TextView) findViewById(R.id.title_text);
		if (view != null)
		{
			view.setText(title);
		}

		view = (TextView) findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null)
		{
			// x_of_y takes a 1-based position. Index 0 in a 12-item playlist shows as 1 of 12.
			String trackXofY = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (view != null)
			{
				view.setText(trackXofY);
				view.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (view != null)
			{
				view.setVisibility(View.GONE);
			}
		}

		view = (TextView) findViewById(R.id.date_text);
		if (date != null && date.length() > 0)
		{
			if (view != null)
			{
				view.setText(date);
				view.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (view != null)
			{
				view.setVisibility(View.GONE);
			}
		}

		view = (TextView) findViewById(R.id.description_text);
		if (view != null)
		{
			// A null description shows the no_description text, so the previous episode's text is
			// never left on screen.
			view.setText(description != null ? description : getString(R.string.no_description));
		}

		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistView = (TextView) findViewById(R.id.artist_text);

		if ("".length() > 0)
		{
			if (artistHeading != null)
			{
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null)
			{
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistView != null)
			{
				artistView.setText("");
				artistView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistHeading != null)
			{
				artistHeading.setVisibility(View.GONE);
			}
			if (artistLine != null)
			{
				artistLine.setVisibility(View.GONE);
			}
			if (artistView != null)
			{
				artistView.setVisibility(View.GONE);
			}
		}

		// The status line starts from the cache state. Download progress stays visible only while
		// this track is DOWNLOADING.
		updateStatusFor(item.uri);

		if (getAudioState(item.uri) != CacheState.DOWNLOADING)
		{
			hideDownloadProgress();
		}

		// formatSeconds shows that duration counts seconds, and multiplying by 1000 puts the seek
		// bar max in thousandths. For example, 95 gives a max of 95000. A duration of 0 leaves the
		// previous max and total time in place.
		if (item.duration > 0)
		{
			showTotalTime(TimeFormatter.formatSeconds(item.duration));
			if (getSeekBar() != null)
			{
				seekBar.setMax(item.duration * 1000);
			}
		}

		// The stored position is applied first. syncWithPlayerState runs last, so when the player
		// is playing this track, setupSeekBar replaces the stored position with the live one.
		restoreProgress(item.uri);

		updateGotoCurrentTrackItem();
		updateMenuItems();

		syncWithPlayerState();

        String episodeName = getActivityTitleForAnalytics();
        String podcast = "Podcast (" + AppUtils.getActivityName(this, podcastId) + ")";
	}

	/**
	 * Aligns the buttons, seek bar, blink and status with the player when it holds the shown
	 * track; otherwise only the play button shows. Preparing shows "buffering"
	 * only for a downloadable item not in the cache and returns without a cache-based status. Any
	 * other unlisted state also returns early.
	 */
	private void syncWithPlayerState()
	{
		// Without a bound player nothing is changed. The service connection calls showTrack or
		// setupSeekBar again once it binds.
		if (audioService == null)
		{
			return;
		}

		updateControlButtons(audioService.isPlaying() && isCurrentTrackPlaying());
		if (!isCurrentTrackPlaying())
		{
			startBlinking();
			return;
		}

		PlaybackState playbackState = audioService.getState();
		CacheState cacheState;

		// Playing refreshes the seek bar from the player and blinks the time. Paused stops the
		// blinker. Stopped resets the bar to 0:00. The status for Playing and Stopped comes from
		// the cache and falls back to the default only when the cache reports NONE.
		if (playbackState == PlaybackState.Playing)
		{
			setupSeekBar();
			startBlinking();

			cacheState = resolveCacheState(getCurrentUri(), CacheState.PLAYING);
		}
		else if (playbackState == PlaybackState.Paused)
		{
			stopBlinking();

			cacheState = CacheState.PAUSED;
		}
		else if (playbackState == PlaybackState.Stopped)
		{
			resetProgress();
			startBlinking();

			cacheState = resolveCacheState(getCurrentUri(), CacheState.STOPPED);
		}
		else
		{
			if (playbackState == PlaybackState.Preparing)
			{
				startBlinking();

				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)))
					{
						showStatus(getString(R.string.buffering));
					}
				}
			}
			return;
		}

		updateStatusText(cacheState);
	}

	private void updateMenuItems()
	{
		// Each item is compared with its desired visibility, and the menu is invalidated only when
		// something changed. This matters because every download PROGRESS broadcast calls this
		// method.
		boolean relayout = false;
		// The invalidation makes onPrepareOptionsMenu run, and that method hides these items again
		// whenever downloadEnabled is false.
		if (audioCacheService == null || playlist == null)
		{
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                relayout = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                relayout = true;
            }
			if (deleteItem != null && deleteItem.isVisible())
			{
                deleteItem.setVisible(false);
				relayout = true;
			}
		}
		else
		{
			String fromUri = getCurrentUri();
			AudioItem track = playlist.getItem(trackIndex);
			boolean isDownloadable = track != null && track.isRemote() && !audioCacheService.isDownloaded(fromUri);
			if (downloadItem != null)
			{
				boolean shouldBeVisible = isDownloadable && isDownloadable(fromUri);
				boolean isVisible = downloadItem.isVisible(); 
				
				if (isVisible != shouldBeVisible)
				{
					downloadItem.setVisible(shouldBeVisible);
					relayout = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				// This method shows cancel only in the DOWNLOADING state. onPrepareOptionsMenu
				// also accepts QUEUED when it rebuilds the menu.
				boolean shouldBeVisible = isDownloadable && isDownloading(fromUri);
				boolean isVisible = cancelDownloadItem.isVisible(); 
				
				if (isVisible != shouldBeVisible)
				{
					cancelDownloadItem.setVisible(shouldBeVisible);
					relayout = true; 
				}
			}
			if (deleteItem != null)
			{
				boolean shouldBeVisible = audioCacheService.isDownloaded(getCurrentUri());
				boolean isVisible = deleteItem.isVisible(); 
				
				if (isVisible != shouldBeVisible)
				{
					deleteItem.setVisible(shouldBeVisible);
					relayout = true; 
				}
			}
		}
		
		if (relayout)
		{
			supportInvalidateOptionsMenu();
		}
	}

	private void updateGotoCurrentTrackItem()
	{
		if (gotoCurrentTrackItem != null)
		{
			boolean isVisible = gotoCurrentTrackItem.isVisible();
			// Visible when the service is playing this playlist, a track is shown, and the
			// playlist's current index is not the shown track.
			boolean shouldBeVisible = audioService != null && trackIndex != -1 && hasActivePlaylist() && !isCurrentTrack();
			if (isVisible != shouldBeVisible)
			{
				gotoCurrentTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private boolean isCurrentTrack()
	{
		// Compares against the local playlist's current index. After the service connection adopts
		// the service's playlist, this index is the service's.
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private void restoreProgress(String fromUri)
	{
		// Only a positive stored position is applied. A stored 0, or an unbound cache service,
		// leaves the bar as it is.
		if (audioCacheService != null)
		{
			int listenPosition = audioCacheService.getValue(fromUri);
			if (listenPosition > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(listenPosition);
				showCurrentTime(TimeFormatter.format(listenPosition));
			}
		}
	}

    private void startPlayerService(Intent intent) 
    {
        // The service is always started as well, so playback outlives the binding that onStop
        // releases.
        startService(intent);

        // When not yet connected, the bind's connection callback calls setupSeekBar later. When
        // already connected, the bar is refreshed right away.
        if (!serviceConnected)
        {
        	playerBindRequested = true;
        	bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
        	setupSeekBar();
        }
    }

    final class PlayClickListener implements View.OnClickListener
    {
    	@Override
    	public void onClick(View v)
    	{
    		// Uses the preferred mode that onStart read, so a tap on a track that is not cached
    		// either streams it or downloads it first.
    		startPlayback(playerMode);

            getActivityTitleForAnalytics();
    	}
    }

    final class PauseClickListener implements View.OnClickListener
    {
    	@Override
    	public void onClick(View v)
    	{
    		pausePlayback();
    	}
    }

    private void updateControlButtons(boolean isPlaying) {
        // The whole buttons area acts as one toggle: its click listener is swapped to pause while
        // playing and to play otherwise, and only the matching icon is shown.
        if (playButton == null) 
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null)
        {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        
        if (playButton != null)
        {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder holds the service through a reference whose get() can return null. In
            // that case serviceConnected stays false and nothing else runs.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();

            if (audioService == null)
            {
                return;
            }

            serviceConnected = true;
            
            setupSeekBar();

            // Reconciles the playlists. An empty service playlist takes this one. A different one
            // is replaced only when it is not preparing, playing or paused, so another list's
            // playback is not cut off. An equal one is adopted so that both sides share one
            // current index.
            if (playlist != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist == null || servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else if (!playlist.isSameAs(servicePlaylist))
                {
                    if (servicePlaylist.state != PlaybackState.Preparing &&
                            servicePlaylist.state != PlaybackState.Playing &&
                            servicePlaylist.state != PlaybackState.Paused)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                else
                {
                    playlist = servicePlaylist;
                }

                // The goto item depends on the playlist just reconciled, so the menu is rebuilt.
                supportInvalidateOptionsMenu();

                // Player
                if (audioService != null && playlist.getCurrentIndex() == trackIndex)
                {
                    if (audioService.state == PlaybackState.Paused)
                    {
                    	AudioItem currentItem = playlist.getCurrentItem();
                    	if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                        	Podcast28924_Episode.this.stopBlinking();
                    	}
                    }
                }
            }
            else
            {
                // Opened without a playlist, the screen adopts the service's playlist when its
                // player type is 2 and it names this activity, either by full class name or by a
                // fragment contained in the name. It then shows that playlist's current track.
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) 
                {
                    String localClassName = Podcast28924_Episode.this.getClass().getName();
                    if (localClassName.equals(servicePlaylist.activityClassName) || localClassName.contains(servicePlaylist.activityClassFragment))
                    {
                        playlist = servicePlaylist;
                        int trackIndexFromPlaylist = playlist.getCurrentIndex();
                        showTrack(trackIndexFromPlaylist);
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // The service process went away. The flags are cleared so that the next onStart binds
            // again.
            serviceConnected = false;
            audioService = null;
        }
    };

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			// cacheBound is set before the null check, so onStop still unbinds even if get()
			// returned null.
			audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
			cacheBound = true;

			if (audioCacheService != null)
			{
				// The same two file names are matched by the LOADED branch of
				// AudioCacheServiceReceiver. onStart repeats these calls when it finds the service
				// already bound.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.mergeAndDeleteFile("Podcast28924_cache.dat");

				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null)
					{
						updateStatusFor(currentItem.uri);
						
	                    // A stored position is restored only when the player is not on this track.
	                    // For a track in the player, setupSeekBar shows the live position instead.
	                    boolean isCurrentTrack = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	                    if (!isCurrentTrack)
	                    {
	                    	restoreProgress(currentItem.uri);
	                    }
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			audioCacheService = null;
		}
	};

	private void setupSeekBar()
	{
		// Looked up again on every call, because onStop clears the field and the layout may have
		// been re-attached since.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
            boolean isCurrentTrackPlaying = false;

            if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) 
            {
                isCurrentTrackPlaying = audioService.currentTrackIndex == trackIndex;   
            }

			// A prepared player on this track supplies the max, the position and the total time.
			// If it is also playing, progressUpdater is scheduled one second later to keep the bar
			// moving.
			if (audioService.isPrepared() && isCurrentTrackPlaying)
			{
				int duration = audioService.getDuration();
				
				seekBar.setMax(duration);
				int position = audioService.getPosition();
				if (position > 0)
				{
					seekBar.setProgress(position);
					showCurrentTime(TimeFormatter.format(position));
					
				}
				else
				{
					seekBar.setProgress(0);
					showCurrentTime("0:00");
				}
				
				int trackDuration = audioService.getDuration();
				if (trackDuration > 0)
				{
					showTotalTime(TimeFormatter.format(trackDuration));
				}
				else
				{
					showTotalTime("0:00");
				}

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				// Otherwise the bar shows the position stored for the shown track, or 0 when
				// nothing is stored or the cache is unbound.
				AudioItem currentItem = null;
				if (playlist != null) 
				{
					currentItem = playlist.getItem(trackIndex);
				}

				if (audioCacheService != null && currentItem != null)
				{
					int position = audioCacheService.getValue(currentItem.uri);
					if (position > 0)
					{
						seekBar.setProgress(position);
						showCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						showCurrentTime("0:00");
					}
				}
				else
				{
					seekBar.setProgress(0);
				}			
			}

			// The listener is replaced on every call, and it works on whatever track is shown when
			// the user drags.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
		        @Override
	            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
		        {
		            // Only drags by the user are acted on, so the programmatic setProgress calls
		            // elsewhere do not feed back into seeks. The player seeks only if it holds
		            // this track, but the position is always stored, so a later play starts from
		            // there through getSeekPosition.
		            if (fromUser) 
		            {
		                if (audioService != null)
		                {
		                    boolean playing = false; 

		                    if (playlist != null && playlist.isSameAs(audioService.getPlaylist()))
		                    {
		                        playing = audioService.currentTrackIndex == trackIndex;
		                    }
		                    if (playing)
		                    {
		                        audioService.seekTo(progress);
		                    }
		                    showCurrentTime(TimeFormatter.format(progress));

		                    if (audioCacheService != null)
		                    {
		                        audioCacheService.setValue(Podcast28924_Episode.this.getCurrentUri(), progress);
		                    }
		                }
		            }
		        }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
		    });

            // The button state is set from the same check as above, so the pause button shows only
            // for this track while it is playing.
            updateControlButtons(audioService.isPlaying() && isCurrentTrackPlaying); 
		}
	}

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// The seekBar field is read here, and onStop nulls it along with audioService. A run
			// that fires after onStop does nothing, and the loop ends.
			if (Podcast28924_Episode.this.seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
			{
                boolean isCurrentTrackPlaying = false;

                if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) 
                {
                    isCurrentTrackPlaying = audioService.currentTrackIndex == trackIndex;   
                }
                
				if (isCurrentTrackPlaying)
				{
					int position = audioService.getPosition();
					if (position > 0)
					{
						seekBar.setProgress(position);
						showCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						showCurrentTime("0:00");
					}
				}
				// The updater reschedules itself every second only while the player is playing. A
				// pause or stop ends the loop, and setupSeekBar starts it again.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private void showCurrentTime(String time)
	{
		// The view is cached in the field on first use. startBlinking also reads that field, so
		// blinking cannot start before the first time has been shown.
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(time);
		}
	}

	private void showTotalTime(String time)
	{
		if (timeTotalView == null)
		{
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null)
		{
			timeTotalView.setText(time);
		}
	}

	private void startBlinking()
	{
		// Blinking needs the time view already cached. Starting it also forces the view visible in
		// case the last toggle left it hidden.
		if (blinker != null && timeCurrentView != null)
		{
			blinker.start();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlinking()
	{
		if (blinker != null)
		{
			blinker.stop();
		}
	}

	// ////////////////////////////////////////////////////

	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick flips visibility and then inverts blinkVisible, so successive ticks
			// alternate between visible and invisible.
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Handles broadcasts from the player. Each branch checks that the event concerns the
			// shown track before touching the UI.
			if ("com.ValraDex.Humood_Al_Khudher.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.STATE");
				int playerType = intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.ValraDex.Humood_Al_Khudher.extra.CURRENT_ITEM");

				boolean isCurrent = false;
				// Only player type 2 events count. The local playlist's current index must equal
				// the shown track, and the broadcast item must match the playlist's current item.
				if (playerType == 2)
				{
					if (playlist != null && currentItem != null)
					{
						isCurrent = playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem());
					}
				}

				if (isCurrent)
				{
					// PlaybackState.valueOf throws if the STATE extra is missing or names no
					// constant.
					PlaybackState playbackState = PlaybackState.valueOf(stateName);
					updateControlButtons(playbackState == PlaybackState.Playing);

					CacheState cacheState;

					if (playbackState == PlaybackState.Playing)
					{
						setupSeekBar();
						startBlinking();

                        String uri = getCurrentUri();
						cacheState = resolveCacheState(uri, CacheState.PLAYING);
					}
					else if (playbackState == PlaybackState.Paused)
					{
						stopBlinking();

						cacheState = CacheState.PAUSED;
					}
					else if (playbackState == PlaybackState.Stopped)
					{
						resetProgress();
						startBlinking();

                        String uri = getCurrentUri();
                        cacheState = resolveCacheState(uri, CacheState.STOPPED);
					}
					else if (playbackState == PlaybackState.Preparing)
					{
						startBlinking();

						if (playlist != null)
						{
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote())
							{
								boolean isCached = audioCacheService != null && audioCacheService.isDownloaded(item.uri);
								if (!isCached)
								{
									showStatus(getString(R.string.buffering));
								}
							}
						}
						// Preparing returns before updateStatusText, so the "buffering" text is
						// not overwritten by a cache label. A cached or local track keeps its
						// previous status.
						return;
					}
					else
					{
						return;
					}

					updateStatusText(cacheState);

					// The goto item is refreshed only when playback starts, since that is when the
					// player's current track can have moved.
					PlaybackState playState = PlaybackState.valueOf(stateName);
					if (playState == PlaybackState.Playing)
					{
						updateGotoCurrentTrackItem();
					}
				}
				else
				{
					// An event for some other track or player means this episode is not playing,
					// so the screen shows 0:00, the play button and a blinking time.
					resetProgress();
					updateControlButtons(false);
					startBlinking();
				}
			}
			else if ("com.ValraDex.Humood_Al_Khudher.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position events carry the URI in the FILE extra. The position is shown and
				// stored only when that URI matches the shown track.
				String fromUri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FILE");
				
				if (isCurrentItem(fromUri))
				{
					int time = intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(time);
						showCurrentTime(TimeFormatter.format(time));
					}

					if (audioCacheService != null)
					{
						audioCacheService.setValue(fromUri, time);
					}
				}
			}
			else if ("com.ValraDex.Humood_Al_Khudher.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.ValraDex.Humood_Al_Khudher.broadcast.TRACK_CHANGED".equals(action))
			{
				// Follows the player to its new track, but only when it plays this playlist and
				// the index actually changed.
				int trackIndex = intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast28924_Episode.this.trackIndex && hasActivePlaylist())
				{
					showTrack(trackIndex);
				}
			}
			else if ("com.ValraDex.Humood_Al_Khudher.broadcast.ERROR".equals(action))
			{
				if (audioService != null)
				{
					updateStatusText(CacheState.ERROR);
				}
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// A cache file finished loading. Only the two files this screen selects in the cache
			// connection trigger a menu refresh.
			if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FILENAME");
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast28924_cache.dat")))
				{
					updateMenuItems();
				}
			}
			else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					updateMenuItems();
				}
			}
			else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// A finished download and an already cached file are handled alike for the shown
				// track: the progress bar is hidden, the menu is refreshed and the status reads
				// DOWNLOADED.
				String fromUri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					hideDownloadProgress();
					updateMenuItems();
                    updateStatusText(CacheState.DOWNLOADED);

					if (audioCacheService != null && playlist != null)
					{
						// -1 means the player does not hold this track. Otherwise the player's
						// position is stored along with the DOWNLOADED status.
						int listenPosition = -1;
						if (isCurrentTrackPlaying())
						{
							listenPosition = audioService.getPosition();
						}

						if (listenPosition != -1)
						{
							audioCacheService.setValue(fromUri, listenPosition, CacheState.DOWNLOADED);
						}
						else
						{
							audioCacheService.setState(fromUri, CacheState.DOWNLOADED);
						}
					}
				}
			}
			else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DELETED".equals(action))
			{
				// The "deleted" text stays for 4500 ms. After that the status is rebuilt from the
				// player when it is playing or paused, and from the cache state otherwise.
				String fromUri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentUri()))
					{
						showStatus(context.getString(R.string.status_deleted));

						if (handler != null)
						{
							// After a short delay, update the current status
							handler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									if (audioService != null)
									{
										if (audioService.isPlaying())
										{
                                            updateStatusText(CacheState.PLAYING);
										}
										else if (audioService.isPaused())
										{
                                            updateStatusText(CacheState.PAUSED);
										}
										else if (audioCacheService != null)
										{
									        updateStatusText(audioCacheService.getState(getCurrentUri()));
										}
									}
									else if (audioCacheService != null)
									{
								        updateStatusText(audioCacheService.getState(getCurrentUri()));
									}
									
									updateMenuItems();
								}
							}, 4500);
						}

						Toast.makeText(Podcast28924_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentUri()))
					{
                        updateStatusText(CacheState.CANCELLED);
						updateMenuItems();
					}
				}
			}
			else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ERROR".equals(action))
			{
				// The service's own message, when present, is shown in the error_message format.
				// Otherwise the generic ERROR label is used.
				String fromUri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentUri()))
					{
                        String errorMessage = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            showStatus(context.getString(R.string.error_message, errorMessage));
                        }
                        else {
                            updateStatusText(CacheState.ERROR);
                        }
						updateMenuItems();
					}
				}
			} 
			// handle status change event
			else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// Status events use the FILE extra, like the player's POSITION_CHANGED.
				// CacheState.valueOf throws if STATUS names no constant.
				String fromUri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FILE");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentUri()))
					{
						String stateString = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.STATUS");
						if (stateString != null)
						{
							CacheState state = CacheState.valueOf(stateString);
                            updateStatusText(state);
							updateMenuItems();
						}
					}
				}
			}
		}

	}
	
	private void showStatus(String statusText)
	{
		// Cached like the other views. onStop clears it so that it is looked up again after a
		// restart.
		if (statusView == null)
		{
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null)
		{
	        statusView.setText(statusText);
		}
	}

	private void hideDownloadProgress()
	{
		// Looked up lazily. The PROGRESS handler fills the same field when it first shows the bar.
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
		    downloadProgress.setVisibility(View.GONE);
		}
	}
	
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		public FileDownloaderReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Handles broadcasts from the downloader, again filtered to the shown track's URI.
			if ("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentUri()))
					{
						long progressBytes = intent.getLongExtra("com.ValraDex.Humood_Al_Khudher.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.ValraDex.Humood_Al_Khudher.extra.TOTAL_BYTES", 0);
						// With a known size, the status shows progress against the total and the
						// bar is updated. toProgressUnits maps both byte counts into the int range
						// a ProgressBar takes. The bar hides once progress reaches total. When the
						// size is unknown (total 0), only the bytes received so far are shown.
						if (totalBytes > 0) 
						{                            
	                        String status = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
	                        showStatus(status);
	                        
	                        int progress = TimeFormatter.toProgressUnits(progressBytes);
							int total = TimeFormatter.toProgressUnits(totalBytes);

							if (downloadProgress == null)
							{
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}
							if (downloadProgress != null)
							{
							    downloadProgress.setMax(total);
							    downloadProgress.setProgress(progress);
							    downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
							}
						}
	                    else
	                    {
	                        String status = TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
	                        showStatus(status);
	                    }

						// Called on every progress event. updateMenuItems invalidates the menu
						// only when a visibility actually changes.
						updateMenuItems(); 
					}
				}
			}
			else if ("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentUri()))
					{
                        updateStatusText(CacheState.CANCELLED); 
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
			else if ("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentUri()))
					{
                        String errorMessage = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            showStatus(context.getString(R.string.error_message, errorMessage));
                        }
                        else {
                            updateStatusText(CacheState.ERROR);
                        }
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			} 
		}

	}

	/* (non-Javadoc)
	 * @see com.ValraDex.Humood_Al_Khudher.AndromoActivity#setContentView()
	 */
	@Override
	protected void setContentView()
	{
		// Supplies the layout for the base class. onCreate looks up views in it after
		// super.onCreate returns.
		setContentView(R.layout.audio_episode_main);
	}

	/* (non-Javadoc)
	 * @see com.ValraDex.Humood_Al_Khudher.AndromoActivity#getHandleCustomWindowColor()
	 */
	@Override
	protected boolean getHandleCustomWindowColor()
	{
        return false;
	}

	/* (non-Javadoc)
	 * @see com.ValraDex.Humood_Al_Khudher.AndromoActivity#getParentClassNamesArray()
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		// Names of the activities this screen may treat as its parent, read from a string array
		// resource.
		Resources resources = getResources();
		String[] names = resources.getStringArray(R.array.activity_000_classes);
		return names;
	}

	@Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            // setIntent makes later getIntent calls, including the one in onStart, see the new
            // extras.
            setIntent(intent);

            // A stored playlist replaces the current one. Without one, the old playlist is kept
            // and the new index is resolved against it.
            Playlist storedPlaylist = Podcast28924_PlaylistManager.getLoadedPlaylist();
            if (storedPlaylist != null)
            {
            	playlist = storedPlaylist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);           
            // Only an explicit TRACK_INDEX changes the shown episode; a missing extra leaves the
            // screen as it was.
            if (trackIndex != -1)
            {
            	showTrack(trackIndex);
            }
        }
    }
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// The key matches the one onCreate reads back.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// The playlist comes from the manager only when none is held, so one adopted from the
		// service survives a stop and start.
		if (playlist == null)
		{
			playlist = Podcast28924_PlaylistManager.getLoadedPlaylist();
		}
		if (playlist != null)
		{
			// A track already shown, or restored from saved state, wins over the intent's
			// TRACK_INDEX.
			int trackIndex = -1;
			if (this.trackIndex != -1)
			{
				trackIndex = this.trackIndex;
				showTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1)
					{
						showTrack(trackIndex);
					}
				}
			}
		}

		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is only bound here, not started. It carries player type 2, the same
		// value the connection and receivers compare against.
		if (!serviceConnected && !playerBindRequested)
		{
			playerBindRequested = true;
			Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started and bound with BIND_IMPORTANT. If it is still bound from
		// earlier, the files are selected again instead.
		if (!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;

			Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);

			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound)
		{
			if (audioCacheService != null)
			{
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.mergeAndDeleteFile("Podcast28924_cache.dat");
			}
		}

		// Each receiver is registered once per start. onStop unregisters it and sets the field to
		// null, which lets the next onStart register a new one.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ValraDex.Humood_Al_Khudher.broadcast.STATE_CHANGED");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.POSITION_CHANGED");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.TRACK_CHANGED");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (downloadReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloadReceiver, filter);
			}
		}

		if (cacheReceiver == null)
		{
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
			if (cacheReceiver != null)
			{
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		// Does nothing until audioService is set. The connection callback calls setupSeekBar again
		// once the service binds.
		setupSeekBar();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Saving is requested while audioCacheService is still set, before the unbind below clears
		// it.
		AudioCacheService.requestSave(this, audioCacheService);

		// Unbinding also happens when a bind was only requested, which drops a connection that is
		// still pending. All three flags are cleared so onStart can bind again.
		if (serviceConnected || playerBindRequested)
		{
			unbindService(audioServiceConnection);
			serviceConnected = false;
			playerBindRequested = false;
			audioService = null;
		}
		if (cacheBound || cacheBindRequested)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloadReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if (cacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Cached views are dropped so the next start looks them up again. The null seekBar also
		// ends any pending progressUpdater loop.
		statusView = null;
		seekBar = null;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		String episodeName = getString(R.string.Podcast28924_activity_title);
		return episodeName;
	}

	private void startPlayback(PlaybackMode mode)
	{
		// Invalid indexes end here, before the service's playlist is touched.
		if (playlist == null || !playlist.isValidIndex(trackIndex))
		{
			return;
		}

		// The service takes this playlist and is marked active before the track type is checked,
		// so this happens even for live streams that are not played below.
		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
		{
			return;
		}

		// local items are played directly
		if (item.isLocalFile() || item.isAsset())
		{
			Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
			int position = getSeekPosition();
			intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_TO", position);
			if (audioCacheService != null)
			{
				audioCacheService.setValue(item.uri, position);
			}
			updateStatusText(CacheState.PLAYING);
			startPlayerService(intent);
			return;
		}

		// Live streams and other non-remote items are not started from this screen.
		if (item.isLiveStream() || !item.isRemote())
		{
			return;
		}

		if (audioCacheService == null)
		{
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}

		// A cached remote file plays from the cache. Its status reads STREAMING only when the
		// service is already on this item and reports streaming.
		if (audioCacheService.isDownloaded(item.uri))
		{
			Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
			int position = getSeekPosition();
			intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_TO", position);
			audioCacheService.setValue(item.uri, position);
			updateStatusText(audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
			startPlayerService(intent);
			return;
		}

		// In STREAM mode an uncached remote file plays over the network. The status reads PLAYING
		// only when the service already plays this item from its cache.
		if (mode == PlaybackMode.STREAM)
		{
			Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
			int position = getSeekPosition();
			intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_TO", position);
			audioCacheService.setValue(item.uri, position);
			updateStatusText(audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ? CacheState.PLAYING : CacheState.STREAMING);
			startPlayerService(intent);
			return;
		}

		// otherwise download the item first
		if (isDownloadable(item.uri))
		{
			String fromUri = item.uri;
			if (fromUri != null && fromUri.length() > 0)
			{
				// The current position is stored before the download starts. When the URI is not
				// downloadable, for example when it is already queued, nothing happens; a missing
				// external storage shows a toast instead.
				if (StorageUtils.isExternalStorageAvailable())
				{
					audioCacheService.setValue(item.uri, getSeekPosition());
					// Autoplay once the download finishes, through the play intent; false from
					// download means the request was refused.
					if (!audioCacheService.download(fromUri, false, true, Podcast28924.createPlayIntent(this, playlist, trackIndex, item.title, RequestCodes.next())))
					{
						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					}
					return;
				}
				Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
			}
		}
	}

    private void resetProgress() 
    {
        // Moves the bar and the time text to zero without touching the stored position in the
        // cache.
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        showCurrentTime("0:00");
    }

    private CacheState resolveCacheState(String fromUri, CacheState defaultValue)
    {
    	// Example: while a cached file plays, the cache reports DOWNLOADED, so the status reads
    	// DOWNLOADED rather than PLAYING. Only NONE, or an unbound cache, falls back to
    	// defaultValue.
    	CacheState state = audioCacheService != null ? audioCacheService.getState(fromUri) : CacheState.NONE;
    	if (state == CacheState.NONE)
    	{
    		state = defaultValue;
    	}
    	return state;
    }

	private void updateStatusFor(final String fromUri)
	{
		// Does nothing while the cache service is unbound, so the status keeps its last text.
		if (audioCacheService != null)
		{
            CacheState state = audioCacheService.getState(fromUri);
            updateStatusText(state);
		}
	}

    private boolean isCurrentItem(String fromUri)
	{
		// Empty and null URIs never match, so broadcasts without a URI are ignored.
		return fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri());
	}

	private boolean isDownloading(String fromUri)
	{
		// Only the DOWNLOADING state counts here; a QUEUED entry returns false.
		return audioCacheService != null && getAudioState(fromUri) == CacheState.DOWNLOADING;
	}

	private boolean isDownloadable(String fromUri)
	{
		// Any state other than these four allows a download, including NONE, CANCELLED, ERROR and
		// PAUSED. Without a cache service the answer is always false.
		if (audioCacheService != null)
		{
			CacheState state = getAudioState(fromUri);
				
			return state != CacheState.QUEUED && 
					state != CacheState.DOWNLOADING && 
					state != CacheState.DOWNLOADED &&
					state != CacheState.PLAYING;
		}
		else
		{
			return false;
		}
	}

	private boolean isQueuedOrDownloading(String fromUri)
	{
		if (audioCacheService != null)
		{
			CacheState state = getAudioState(fromUri);
			
			return state == CacheState.QUEUED || state == CacheState.DOWNLOADING; 
		}
		else
		{
			// Assume state is "NONE" if cache service is not bound
			return false;
		}
	}
	
	private CacheState getAudioState(String fromUri)
	{
		CacheState state;
		// An unbound cache is reported as NONE, which resolveCacheState turns into its default.
		if (audioCacheService != null)
		{
			state = audioCacheService.getState(fromUri);
		}
		else
		{
			state = CacheState.NONE;
		}
		return state;
	}

    private void updateStatusText(CacheState state) 
    {
        if (statusView == null)
        {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null)
        {
            // STOPPED and READY clear the status line. Every other state shows the label the state
            // gives for this context.
            if (state == CacheState.STOPPED || state == CacheState.READY) 
            {
                statusView.setText("");
            }
            else
            {
            	String label = state.getLabel(this);
                statusView.setText(label);
            }
        }
    }

}
