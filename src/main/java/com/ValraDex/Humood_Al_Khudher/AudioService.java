package com.ValraDex.Humood_Al_Khudher;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the episodes of a playlist through MediaPlayer. A bound and started service: the screens
 * hand it their playlist and send it PLAY, PAUSE, STOP, PREVIOUS and NEXT; it tells them its state,
 * position and track through local broadcasts.
 */
public class AudioService extends Service
{
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	/** the download cache that every screen keeps its episodes in */
	private static final String SHARED_CACHE_FILE = "audio_cache.dat";
	private static final String PREFIX = "com.ValraDex.Humood_Al_Khudher.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	private static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
	private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = PREFIX + "extra.STATE";
	private static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
	private static final String EXTRA_FILE = PREFIX + "extra.FILE";
	private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

	private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	/** where the list screens keep the repeat mode (the RepeatMode name under REPEAT_MODE) */
	private static final String REPEAT_PREFS = PREFIX + "SoundBoardActivity";

	/** the one live instance, for the static hooks the playlist managers call */
	private static AudioService instance;

	public int playerType;
	/** index in the playlist of the track the service is on, -1 none */
	public int currentTrackIndex = -1;
	public volatile PlaybackState state = PlaybackState.Stopped;

	private volatile Playlist playlist;
	private volatile AudioItem currentItem;
	private MediaPlayer player;
	private final PlayerListener playerListener = new PlayerListener();
	private volatile boolean prepared;
	private volatile boolean streaming;
	private volatile boolean fromCache;
	/** play as soon as a track is prepared */
	private boolean active;
	private int seekOnPrepared = -1;

	// A PLAY for a list the service does not hold waits here until the list's manager loaded it.
	private String pendingPlaylistId;
	private int pendingTrackIndex;
	private int pendingSeekTo;
	private Playlist pendingPlaylist;
	private BroadcastReceiver playlistLoadedReceiver;

	private Handler handler;
	private LocalBroadcastManager broadcastManager;

	private final Runnable positionUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			broadcastPosition(getPosition());
			if(state == PlaybackState.Playing)
				handler.postDelayed(this, 1000L);
		}
	};

	/** Called by a playlist manager's worker thread after it loaded a fresh saved playlist. */
	static void onPlaylistLoaded(final Playlist playlist)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if(instance != null && playlist != null)
					instance.playlistLoaded(playlist);
			}
		});
	}

	/**
	 * Called by a playlist manager's worker thread after it expanded the (unexpanded) base playlist.
	 * The expanded list reaches the service from the screens (PLAYLIST_EXPANDED), so there is
	 * nothing to take from the template.
	 */
	static void onPlaylistExpanded(Playlist base)
	{
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		handler = new Handler(Looper.getMainLooper());
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		cancelPendingLoad();
		releasePlayer();
		if(instance == this)
			instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent != null ? intent.getAction() : null;
		if(action == null)
			return START_NOT_STICKY;
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

		if(ACTION_PLAY.equals(action))
			play(intent);
		else if(ACTION_PAUSE.equals(action))
			pause();
		else if(ACTION_STOP.equals(action))
			stop();
		else if(ACTION_PREVIOUS.equals(action))
		{
			if(playlist != null && playlist.previous())
				moveToCursor();
		}
		else if(ACTION_NEXT.equals(action))
		{
			if(playlist != null && playlist.next(Playlist.TrackAdvance.MANUAL))
				moveToCursor();
		}
		// START only starts the service (and sets the player type)
		return START_NOT_STICKY;
	}

	private void play(Intent intent)
	{
		int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		cancelPendingLoad();
		active = true;
		if(playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
			requestPlaylist(intent, playlistId, trackIndex, seekTo);
		else
			play(trackIndex, seekTo);
	}

	/** Plays a track of the service's playlist: the index, else the cursor, else the first one. */
	private void play(int trackIndex, int seekTo)
	{
		Playlist list = playlist;
		if(list == null || list.size() == 0)
			return;
		if(!list.isValidIndex(trackIndex))
			trackIndex = list.getCurrentIndex();
		if(!list.isValidIndex(trackIndex))
			trackIndex = 0;
		list.setCurrentIndex(trackIndex);

		if(state != PlaybackState.Stopped && trackIndex == currentTrackIndex &&
			list.getItem(trackIndex).isSameAs(currentItem))
		{
			// already on this track: resume it when paused
			if(seekTo >= 0)
				seekTo(seekTo);
			if(state == PlaybackState.Paused)
			{
				player.start();
				setState(PlaybackState.Playing);
			}
			return;
		}
		startTrack(trackIndex, seekTo);
	}

	/** After PREVIOUS or NEXT: plays the track under the cursor, or only moves to it when stopped. */
	private void moveToCursor()
	{
		int index = playlist.getCurrentIndex();
		if(state != PlaybackState.Stopped)
		{
			startTrack(index, -1);
			return;
		}
		currentTrackIndex = index;
		currentItem = playlist.getItem(index);
		broadcastTrackChanged();
	}

	private void startTrack(int trackIndex, int seekTo)
	{
		releasePlayer();
		currentTrackIndex = trackIndex;
		currentItem = playlist.getItem(trackIndex);
		broadcastTrackChanged();
		seekOnPrepared = seekTo;

		player = new MediaPlayer();
		player.setOnPreparedListener(playerListener);
		player.setOnCompletionListener(playerListener);
		player.setOnErrorListener(playerListener);
		try
		{
			setDataSource(player, currentItem);
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		}
		catch(IOException e)
		{
			fail();
		}
		catch(RuntimeException e)
		{
			fail();
		}
	}

	/**
	 * The one place that chooses where a track is read from: its downloaded copy in the shared
	 * download cache, an asset under the playlist's folder, a local file, or the network.
	 */
	private void setDataSource(MediaPlayer mp, AudioItem item) throws IOException
	{
		AudioCacheMap cache = AudioCacheService.findMap(SHARED_CACHE_FILE);
		String cached = cache != null && cache.isDownloaded(item.uri) ? cache.getPath(item.uri) : "";
		if(cached.length() != 0 && new File(cached).isFile())
		{
			mp.setDataSource(cached);
			fromCache = true;
		}
		else if(item.isAsset())
		{
			String folder = playlist.folder;
			AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
			try
			{
				mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			}
			finally
			{
				fd.close();
			}
		}
		else
		{
			mp.setDataSource(item.uri);
			streaming = item.isRemote();
		}
	}

	private void pause()
	{
		// a track still preparing stays paused when it is ready
		active = false;
		if(state == PlaybackState.Playing)
		{
			player.pause();
			setState(PlaybackState.Paused);
			broadcastPosition(getPosition());
		}
	}

	private void stop()
	{
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	private void fail()
	{
		String title = getCurrentItem().title;
		stop();
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_unable_to_play, title));
		broadcast(intent);
	}

	private void releasePlayer()
	{
		handler.removeCallbacks(positionUpdater);
		if(player != null)
		{
			player.release();
			player = null;
		}
		prepared = false;
		streaming = false;
		fromCache = false;
		seekOnPrepared = -1;
	}

	private void setState(PlaybackState newState)
	{
		state = newState;
		Playlist list = playlist;
		if(list != null)
			list.state = newState;
		handler.removeCallbacks(positionUpdater);
		if(newState == PlaybackState.Playing)
			handler.post(positionUpdater);

		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
		broadcast(intent);
	}

	private void broadcastTrackChanged()
	{
		Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
		intent.putExtra(EXTRA_TRACK_INDEX, currentTrackIndex);
		broadcast(intent);
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
	}

	private void broadcastPosition(int position)
	{
		Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
		intent.putExtra(EXTRA_FILE, getCurrentItem().uri);
		intent.putExtra(EXTRA_SEEK_POSITION, position);
		broadcast(intent);
	}

	private void broadcast(Intent intent)
	{
		// the receivers' filters list CATEGORY_DEFAULT
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	/** Sends the manager's LOAD and waits for the list (onPlaylistLoaded, then PLAYLIST_LOADED). */
	private void requestPlaylist(Intent intent, String playlistId, int trackIndex, int seekTo)
	{
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
		if(loadIntent == null || managerPrefix == null)
			return;
		pendingPlaylistId = playlistId;
		pendingTrackIndex = trackIndex;
		pendingSeekTo = seekTo;
		playlistLoadedReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				playPendingPlaylist();
			}
		};
		IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(playlistLoadedReceiver, filter);
		try
		{
			loadIntent.send();
		}
		catch(PendingIntent.CanceledException e)
		{
			cancelPendingLoad();
		}
	}

	private void playlistLoaded(Playlist loaded)
	{
		if(loaded.id != null && loaded.id.equals(pendingPlaylistId))
			pendingPlaylist = loaded;
		else if(loaded != playlist && loaded.isSameAs(playlist))
		{
			// take the reloaded instance of the list it holds, on the same track
			loaded.repeatMode = playlist.repeatMode;
			loaded.shuffleMode = playlist.shuffleMode;
			setPlaylist(loaded);
			if(currentTrackIndex != -1)
				loaded.setCurrentIndex(currentTrackIndex);
		}
	}

	private void playPendingPlaylist()
	{
		Playlist loaded = pendingPlaylist;
		if(loaded == null)
			return;
		int trackIndex = pendingTrackIndex;
		int seekTo = pendingSeekTo;
		cancelPendingLoad();
		loaded.repeatMode = storedRepeatMode(this, loaded.repeatMode);
		setPlaylist(loaded);
		play(trackIndex, seekTo);
	}

	/** The repeat mode the screens stored under REPEAT_MODE, or fallback when none is stored. */
	static Playlist.RepeatMode storedRepeatMode(Context context, Playlist.RepeatMode fallback)
	{
		String repeatMode = context.getSharedPreferences(REPEAT_PREFS, Context.MODE_PRIVATE).getString("REPEAT_MODE", null);
		return repeatMode != null ? Playlist.RepeatMode.valueOf(repeatMode) : fallback;
	}

	private void cancelPendingLoad()
	{
		if(playlistLoadedReceiver != null)
			broadcastManager.unregisterReceiver(playlistLoadedReceiver);
		playlistLoadedReceiver = null;
		pendingPlaylistId = null;
		pendingPlaylist = null;
	}

	public int getPlayerType()
	{
		return playerType;
	}

	/** Set when a client hands over its playlist or sends a request: play as soon as a track is prepared. */
	public void setActive(boolean active)
	{
		this.active = active;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/** Takes a list; the track it is on keeps playing, found in the new list by uri. */
	public void setPlaylist(Playlist newList)
	{
		Playlist old = playlist;
		if(old != null && old != newList)
			old.state = PlaybackState.Stopped;
		playlist = newList;
		AudioItem item = currentItem;
		currentTrackIndex = newList == null || item == null ? -1 : newList.indexOfUri(item.uri);
		if(currentTrackIndex == -1 && state == PlaybackState.Stopped)
			currentItem = null;
		if(newList != null)
			newList.state = currentTrackIndex != -1 ? state : PlaybackState.Stopped;
	}

	/** The track the service is on, AudioItem.empty() when none. */
	public AudioItem getCurrentItem()
	{
		AudioItem item = currentItem;
		return item != null ? item : AudioItem.empty();
	}

	public PlaybackState getState()
	{
		return state;
	}

	/** The position in ms, -1 when no track is prepared. */
	public int getPosition()
	{
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** The duration in ms, 0 when no track is prepared. */
	public int getDuration()
	{
		return prepared ? player.getDuration() : 0;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	/** Duration and position are valid. */
	public boolean isPrepared()
	{
		return prepared;
	}

	/** The track is read from the network. */
	public boolean isStreaming()
	{
		return streaming;
	}

	/** The track is read from its downloaded copy in the cache. */
	public boolean isPlayingFromCache()
	{
		return fromCache;
	}

	/** A track is preparing, playing or paused. */
	public boolean isActive()
	{
		return state != PlaybackState.Stopped;
	}

	public String getNowPlayingText()
	{
		AudioItem item = currentItem;
		return item != null ? item.title : getString(R.string.no_track);
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	public void seekTo(int ms)
	{
		if(prepared)
		{
			player.seekTo(ms);
			broadcastPosition(ms);
		}
		else if(state == PlaybackState.Preparing)
			seekOnPrepared = ms;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		Playlist list = playlist;
		if(list != null)
			list.repeatMode = repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		Playlist list = playlist;
		return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	private class PlayerListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener
	{
		@Override
		public void onPrepared(MediaPlayer mp)
		{
			if(mp != player)
				return;
			prepared = true;
			if(seekOnPrepared > 0)
				mp.seekTo(seekOnPrepared);
			seekOnPrepared = -1;
			if(active)
			{
				mp.start();
				setState(PlaybackState.Playing);
			}
			else
			{
				setState(PlaybackState.Paused);
				broadcastPosition(getPosition());
			}
		}

		@Override
		public void onCompletion(MediaPlayer mp)
		{
			if(mp != player)
				return;
			// Playlist applies the repeat mode
			if(playlist != null && playlist.next(Playlist.TrackAdvance.AUTOMATIC))
				startTrack(playlist.getCurrentIndex(), -1);
			else
				stop();
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra)
		{
			if(mp == player)
				fail();
			return true;
		}
	}
}
