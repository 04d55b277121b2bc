/*
 * Shows a podcast episode list in a RecyclerView and drives playback through a bound AudioService
 * and downloads through a bound AudioCacheService. The playlist is either built directly from
 * resource arrays or obtained from the Podcast28920_PlaylistManager service, which loads, expands
 * and saves it and reports back through local broadcasts. The activity and that service pass the
 * playlist object to each other through the static setSharedPlaylist and getSharedPlaylist calls.
 * onStart binds both services and registers four local receivers, and onStop saves the playlist,
 * cancels CacheSyncTask, unbinds and unregisters, so the two must stay paired. Row context-menu
 * choices are routed by group id, and ringtone actions pass through write-settings and storage
 * permission steps that carry their state in the pending fields.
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
 * Passed as the item-click, context-menu and view-click listener to AudioListAdapter in
 * refreshList, so row taps arrive in onItemClick and row menus arrive in onCreateItemContextMenu.
 */
public class Podcast28920 
extends AndromoActivity 
implements View.OnClickListener, 
		   AudioListAdapter.ItemClickListener,
		   AudioListAdapter.ContextMenuListener
{
	/**
	 * Ids for the legacy showDialog mechanism; onCreateDialog builds each dialog once and
	 * onPrepareDialog refreshes it every time it is shown.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int AUDIO_PROGRESS_DIALOG = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it to
	 * continue the ringtone flow.
	 */
	private static final int REQUEST_SYSTEM_SETTINGS = 50;

	// Context menu groups; the first three also serve as permission request codes
	private static final int MI_GROUP_SET_AS_RINGTONE = 1;
	private static final int MI_GROUP_SET_AS_NOTIFICATION = 2;
	private static final int MI_GROUP_SET_AS_ALARM = 3;
	private static final int MI_GROUP_SHARE = 4;
	/**
	 * Handled in onContextItemSelected by storing the row's item in trackInfoItem and opening the
	 * progress dialog, whose onPrepareDialog starts the metadata fetch.
	 */
	private static final int MI_GROUP_VIEW_TRACK_DESCRIPTION = 6;
	/**
	 * Groups from here on are not permission request codes; they only select the action in
	 * onContextItemSelected, while each menu item's id carries the row position.
	 */
	private static final int MI_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MI_GROUP_DOWNLOAD = 12;
	private static final int MI_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MI_GROUP_STREAM = 14;
	private static final int MI_GROUP_PLAY = 15;
	private static final int MI_GROUP_PAUSE = 16;
	private static final int MI_GROUP_STOP = 17;
	private static final int MI_GROUP_REWIND = 18;
	private static final int MI_GROUP_DELETE = 19;

	/**
	 * While false, onCreateItemContextMenu leaves out both download entries for remote tracks.
	 */
	private static boolean downloadFeatureEnabled;
	/**
	 * Shared by every instance; isParentReachable asks it whether the "material" parent screen can
	 * be reached.
	 */
	private static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Filled in onCreate from AppUtils.getAppTitleId when still -1, then passed to
	 * AppUtils.getAppName to build fallback share text.
	 */
	int defaultTrackIndex = -1;
	/**
	 * Last error text shown in the track title view; saved and restored with the instance state so
	 * it survives recreation.
	 */
	private String statusText;

	/**
	 * Holds the menu group (which doubles as the permission request code) while a permission step
	 * is open; -1 means nothing is pending.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Holds the row position of the track that waits on the permission step; it is read by
	 * onActivityResult and onRequestPermissionsResult and reset to -1 afterwards.
	 */
	private int pendingPermissionIndex = -1;
	/**
	 * Reloaded from PodcastPreferences.getDefaultPlayMode each time onStart runs.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;
	private Toast statusToast = null;
	private int statusColor = -536870913;
	private int defaultColor = -536870913;
	private int toolbarColor;
	/**
	 * serviceBound is true once connected and serviceBinding once bindService has been called;
	 * onStart binds only when both are false and onStop unbinds when either is true, so an unbind
	 * always follows a bind.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These four flags gate the ringtone, notification, alarm and share actions in the row menu
	 * and in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean shareActionVisible = false;
	private boolean blinkVisible = false;

	/**
	 * Created with the activity on the main thread, so the runnables posted from showTrackInfo and
	 * the error paths run on the UI thread.
	 */
	private final Handler uiHandler = new Handler();

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheListing playlistAdapterHolder;
	/**
	 * True when the track resources must be expanded by the playlist manager; in that case the
	 * playlist is loaded from and saved to Podcast28920_playlist.json instead of being built in
	 * onCreate.
	 */
	private boolean playlistExpandable; 
	/**
	 * autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra; whichever of
	 * onServiceConnected and refreshList first has both a playlist and a service starts it and
	 * resets it to -1.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	/**
	 * Screen rotation read from the default display at the end of onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Set by onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean configChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * True means the refresh spinner is wanted but no menu item exists yet; onCreateOptionsMenu
	 * checks it and starts the spinner once the item is created.
	 */
	private boolean refreshInProgress;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh action; set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;

	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	/**
	 * The trackInfo fields hold the contents of the track info dialog and are saved in
	 * onSaveInstanceState, so the dialog can be rebuilt with the same text after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched; a non-null value restored in onCreate means a fetch
	 * was running when the activity was torn down.
	 */
	AudioItem trackInfoItem;
	MetadataLoader trackInfoTask;
	/**
	 * URI whose live-stream metadata fetch last failed with code -3 or -1; hasNewHtml returns
	 * false for it, so the dialog skips a fetch for that URI. volatile makes a write from the
	 * listener callback visible to the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * View inflated for the track info dialog, kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;

	@Override
	public String[] getParentClassNamesArray() {
		// Names of the parent classes come from the activity_000_classes string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable() {
		return sharedHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isDetailActivity() { return false; }
	
	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast28920_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected void onToolbarSwatchReady(int color, int bodyTextColor) {
		// A color of -1 is ignored, so the last toolbar color stays in place.
		if (color != -1) {
			toolbarColor = color;
		}
	}

	/**
	 * Wraps buildPlayIntent in a service PendingIntent for the download-and-play path, where the
	 * cache service fires it after the download. Callers pass a fresh request code because
	 * PendingIntents whose intents differ only in extras would otherwise be reused as one.
	 */
	static PendingIntent buildPlayPendingIntent(
		Context context, 
		Playlist playlist, 
		int trackIndex, 
		String title, 
		int requestCode
	) {
		return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, title), 0);
	}

	/**
	 * Builds a PLAY intent for AudioService with the track index, player type 2, the playlist id
	 * when there is one, the manager's action prefix and the title when it is non-empty. It also
	 * nests a PendingIntent that reloads Podcast28920_playlist.json, which the service can fire to
	 * get the playlist back.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
		Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYLIST_MANAGER_PREFIX", Podcast28920_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TITLE", title);
		}
		Intent loadIntent = Podcast28920_PlaylistManager.createLoadIntent(context, "Podcast28920_playlist.json");
		intent.putExtra(
			"com.ValraDex.Humood_Al_Khudher.extra.PLAYLIST_LOAD_INTENT",
			PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0)
		);
		return intent;
	}

	/**
	 * Receives the playlist manager's results; onStart registers it with the local broadcast
	 * manager and onStop unregisters it.
	 */
	public class PlaylistManagerReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.ValraDex.Humood_Al_Khudher.Podcast28920.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// addToPlaying is worked out before the playlist field is replaced, so the
				// comparison is made against the playlist the screen showed until now.
				boolean addToPlaying = audioService != null && 
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// Repeat mode comes from the stored REPEAT_MODE (OFF if none), and shuffle comes
				// from currentShuffleMode.
				Playlist.RepeatMode repeatMode = AudioService.storedRepeatMode(Podcast28920.this, Playlist.RepeatMode.OFF);
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist sharedPlaylist = Podcast28920_PlaylistManager.getSharedPlaylist();
				if (sharedPlaylist != null) {
					playlist = sharedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Order: give the service the new list where it matches, rebuild the adapter,
					// then ask the manager to save it, so the saved copy carries the repeat and
					// shuffle modes set just above.
					setSharedPlaylistAndBind(playlist);
					refreshList();
					savePlaylist();
					if (addToPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;				
					}

					// See if current Episode is playing; if so, enable the ToolBar menu item
					supportInvalidateOptionsMenu(); 
				}
				return;
			}
			
			// No usable saved playlist came back, so it is rebuilt from the resource arrays;
			// expandPlaylist also starts the refresh spinner.
			if ("com.ValraDex.Humood_Al_Khudher.Podcast28920.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			
			// Same steps as PLAYLIST_LOADED except that repeat is forced to OFF and nothing is
			// saved here, since expandPlaylist asked the manager to save after expanding; it also
			// ends the refresh spinner.
			if ("com.ValraDex.Humood_Al_Khudher.Podcast28920.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean addToPlaying = audioService != null && 
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist sharedPlaylist = Podcast28920_PlaylistManager.getSharedPlaylist();
				if (sharedPlaylist != null) {
					playlist = sharedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setSharedPlaylistAndBind(playlist);
					refreshList();
					if (addToPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;				
					}

					// See if current Episode is playing; if so, enable the ToolBar menu item
					supportInvalidateOptionsMenu();
				}

				stopRefreshProgress();
				return;
			}
			
			if ("com.ValraDex.Humood_Al_Khudher.Podcast28920.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
				return;
			}
			
			if ("com.ValraDex.Humood_Al_Khudher.Podcast28920.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf needs the extra to hold the exact name of a PlaylistManagerStatus
					// constant and throws IllegalArgumentException for any other text.
					PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusText);
					switch (status) {
					// Only a failed expansion needs a response here: it ends the spinner that
					// expandPlaylist started.
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					default:
						break;
					}
				}
				return;
			}
		}
	}
	
	/**
	 * Receives download cache events and keeps the list rows in step with the cache states.
	 */
	public class AudioCacheServiceReceiver
	extends BroadcastReceiver
	{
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
			
			if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) 
			{
				String fromUri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					playlist.indexOfUri(fromUri);
				}
				return;
			}
			
			if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
						Toast.makeText(
							Podcast28920.this, 
							R.string.downloaded_file_deleted, 
							Toast.LENGTH_LONG
						).show();
					}
				}
				return;
			}
			
			if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FILENAME");
				// Only the two cache files this screen uses trigger a resync; a LOADED event for
				// any other file name is ignored.
				if (fileName != null && 
					(fileName.equals("audio_cache.dat") ||
					 fileName.equals("Podcast28920_cache.dat"))) 
				{
					// The field now points to the new task, so the task that onStop cancels is
					// always the most recent one.
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null) {
						cacheSyncTask.execute(new Void[0]);
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				return;
			}
			
			if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.CANCELLED".equals(action)) {
				return;
			}
			
			if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ERROR".equals(action)) {
				String errMsg = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.ERROR_MESSAGE");
				if (errMsg != null && errMsg.length() > 0) {
					Toast.makeText(Podcast28920.this, errMsg, Toast.LENGTH_LONG).show();
				}
				return;
			}
		}
	}
	
	/**
	 * Receives player events; onStart registers it and onStop unregisters it.
	 */
	public class AudioServiceReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ignore events that don't apply to this playlist
			if (!isPlayingThisPlaylist()) { 
				return;
			}

			if ("com.ValraDex.Humood_Al_Khudher.broadcast.STATE_CHANGED".equals(action)) {
				String newState = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.STATE");
				int playerType = intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			
			if ("com.ValraDex.Humood_Al_Khudher.broadcast.POSITION_CHANGED".equals(action)) {
				// progressBar is set to null in onStop, so position updates only reach the screen
				// while the bar reference exists.
				if (progressBar != null) {
					int seekPosition = intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_POSITION", 0);
					progressBar.setProgress(seekPosition);
					if (currentTimeView == null) {
						currentTimeView = (TextView)findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						// The same seek position drives both the bar and the formatted time label,
						// so the two stay in step.
						currentTimeView.setText(TimeFormatter.format(seekPosition));
					}
				}
				return;
			}
			
			if ("com.ValraDex.Humood_Al_Khudher.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				return;
			}
			
			if ("com.ValraDex.Humood_Al_Khudher.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}
			
			if ("com.ValraDex.Humood_Al_Khudher.broadcast.ERROR".equals(action)) {
				String errMsg = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.ERROR_MESSAGE");
				if (errMsg != null) {
					// The error text replaces the track title through setStatusText, which also
					// keeps it for instance-state saving.
					setStatusText(errMsg);
				}
				return;
			}
		}
	}

	/**
	 * Registered in onStart for both ringtone service results; each result is received and returns
	 * without further action.
	 */
	public class SetRingtoneReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.RINGTONE_SET".equals(action)) {
				return;
			}
			
			if ("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.ERROR".equals(action)) {
				return;
			}
		}
	}

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Applies the mode in four places: the service, the playlist, the REPEAT_MODE entry of the
	 * named preferences file (commit writes synchronously) and an optional toast. A null or empty
	 * statusText skips the toast, which is how the options menu changes the mode silently.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String statusText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getSharedPreferences("com.ValraDex.Humood_Al_Khudher.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
	
		if (statusText != null && statusText.length() > 0) {
			if (statusToast == null) {
				// One toast is created and then reused, so quick repeated taps change its text
				// instead of queueing a new toast for each tap.
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(statusText);
				statusToast.show();
			}
		}
	}

	/**
	 * Hands newPlaylist to the service, keeping the service's current track where possible. If the
	 * service already holds a list that neither matches the playlist field nor is the same as
	 * newPlaylist, it returns early and leaves the service untouched. Otherwise the current item
	 * is looked up in newPlaylist: for example, an item at index 3 in the service list that sits
	 * at index 5 in the new list makes newPlaylist current index 5, with a lookup by URI when the
	 * item itself is not found.
	 */
	private void setSharedPlaylistAndBind(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.init();
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Find the service's current track in the new playlist
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's current index is trusted only when it is set and still points
					// at the item the service is playing; otherwise the index is searched again in
					// newPlaylist.
					if (trackIndex == -1 || 
						!AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) 
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// A lookup that fails leaves -1, which isValidIndex rejects, so newPlaylist
					// keeps its own current index.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The playback state is copied whenever the service had a playlist, so the rows
				// show the live state right away.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Stores the text for instance-state saving and shows it in the track title view, looking the
	 * view up again after onStop or playTrack clears the cached reference.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Background pass that makes the cache entries of each playlist track agree with the files on
	 * disk and with what the player is doing. It returns true when any entry changed, and
	 * onPostExecute then redraws the list. onStop cancels it, and the loops stop early once it is
	 * cancelled.
	 */
	final class CacheSyncTask
	extends AsyncTask 
	{
		public CacheSyncTask() { }
		
	    @Override
	    protected final Object doInBackground(Object[] params) {
	    	final AudioCacheService audioCacheService = Podcast28920.this.audioCacheService;
	    	boolean updated = false;

	    	// With no playlist or no bound cache service there is nothing to check, and false is
	    	// returned so the list is not redrawn.
	    	if (playlist == null || audioCacheService == null) {
	    		return updated;
	    	}

	    	// Check each item currently in cache to ensure correct status
	    	boolean checkCacheFree = StorageUtils.isExternalStorageAvailable();
	    	boolean checkDownloadFree = StorageUtils.isAutoDownloadEnabled();
			if (audioService != null) {
				// When the service plays another playlist, curItem is the empty item, so curTrack
				// is false for every track and no track is treated as the playing one.
				boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
				AudioItem curItem = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();
				int numTracks = playlist.size();
				for (int i = 0; i < numTracks && !isCancelled(); i++) {
					AudioItem item = playlist.getItem(i);
					if (item != null) {
						String uri = item.uri;
						boolean curTrack = item.isSameAs(curItem);
						if (audioCacheService.contains(uri)) {
							CacheItem cacheItem = audioCacheService.getItem(uri);
							// Two cases: the downloaded flag is set but the file is gone, which
							// clears the flag; or the state says DOWNLOADED but the flag is clear,
							// which is settled in whichever direction the file check gives.
							if (cacheItem.downloaded) {
								boolean fileExists = 
									checkCacheFree &&
									audioCacheService != null &&
									cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
									new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
								if (!fileExists) {
									audioCacheService.setDownloaded(uri, false);
									updated = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = 
									checkCacheFree &&
									audioCacheService != null &&
									cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
									new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
								if (fileExists) {
									audioCacheService.setDownloaded(uri, true);
								} else {
									audioCacheService.setState(uri, CacheItem.CacheState.NONE);
								}
								updated = true;
							}

							// Restart queued downloads
							CacheItem.CacheState state = cacheItem.state;
							// Queued downloads are restarted only when auto-download is enabled,
							// and only for remote items that are not live streams.
							if (checkDownloadFree && state == CacheItem.CacheState.QUEUED) {
								if (item.isRemote()) {
									if (!item.type.isLiveStream()) {
										audioCacheService.download(item.uri, false);
									}
								}

							} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								// Marked as playing or streaming but not the track being played: mark it stopped
								if (!isPlaying || !curTrack) {
									audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
						}

						// If this track is playing, set its status
						if (isPlaying && curTrack) {
							// The playing track gets STREAMING or PLAYING while the service plays
							// and PAUSED while it is paused; in any other service state continue
							// leaves its cache state alone and does not count as a change.
							CacheItem.CacheState state;
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									state = CacheItem.CacheState.STREAMING;
								} else {
									state = CacheItem.CacheState.PLAYING;
								}
							} else if (audioService.isPaused()) {
								state = CacheItem.CacheState.PAUSED;
							} else {
								continue;
							}
							audioCacheService.setState(item.uri, state);
							updated = true;
						}
					}
				}
			} else {
				// No AudioService
				int numTracks = playlist.size();
				for (int i = 0; i < numTracks && !isCancelled(); i++) {
					AudioItem item = playlist.getItem(i);
					if (item != null) {
						String uri = item.uri;
						if (audioCacheService.contains(uri)) {
							CacheItem cacheItem = audioCacheService.getItem(uri);
							if (cacheItem.downloaded) {
								boolean fileExists = 
									checkCacheFree &&
									audioCacheService != null &&
									cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
									new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
								if (!fileExists) {
									audioCacheService.setDownloaded(uri, false);
									updated = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = 
									checkCacheFree &&
									audioCacheService != null &&
									cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
									new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
								if (fileExists) {
									audioCacheService.setDownloaded(uri, true);
								} else {
									audioCacheService.setState(uri, CacheItem.CacheState.NONE);
								}
								updated = true;
							}
						}
					}
				}
			}

	    	return updated;
		}

	    @Override
	    protected final void onCancelled() { }

	    @Override
	    protected final void onPostExecute(Object result) {
    		// doInBackground returns a boolean in every path, autoboxed as Boolean, so the cast
    		// cannot fail.
    		Boolean updated = (Boolean)result;
    		if (!isCancelled() && updated.booleanValue()) {
    			if (recyclerView != null) {
    				RecyclerView.Adapter adapter = recyclerView.getAdapter();
    				if (adapter != null) {
    					adapter.notifyDataSetChanged();
    				}
    			}
    		}
	    }
	}
	
	/**
	 * Bound in onStart and playTrack. On connect it either gives the service this playlist or
	 * adopts the service's copy, then starts the cache sync and any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() 
	{
	    @Override
	    public final void onServiceConnected(ComponentName className, IBinder service) {
	        audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
	        serviceBound = true;

	        // If the service has a playlist, use it.  Otherwise set our playlist on it.
	        if (playlist != null && audioService != null) {
	        	Playlist servicePlaylist = audioService.getPlaylist();
	        	// A missing or empty service playlist takes ours; a non-empty one is adopted only
	        	// when it is the same playlist, so playback of another list is left alone.
	        	if (servicePlaylist == null || servicePlaylist.size() == 0) {
		        	audioService.setPlaylist(playlist);
		        	audioService.playerType = 2;
		        	audioService.setActive(true);
	        	} else {
	        		// See if the objects reference the same playlist
	        		boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);
	        		if (isSamePlaylist) {
	        			// Use the service playlist so we have updated status
	        			playlist = servicePlaylist;
			        	audioService.playerType = 2;
			        	audioService.setActive(true);
	        			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
	        			if (adapter != null) {
	        				adapter.setPlaylist(servicePlaylist);
	        			}
	        		}
	        	}
	        	
				// Sync cache states with the playlist
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute(new Void[0]);
				}
	        	// An explicit autoPlayTrack takes precedence over autoPlayPending, which starts
	        	// the first track; both are reset so auto-play happens once.
	        	if (autoPlayTrack >= 0) {
	        		playTrack(autoPlayTrack);
	        		autoPlayTrack = -1;
	        		autoPlayPending = false;
	        	} else if (autoPlayPending) { 
		        	playTrack(0);
		        	autoPlayPending = false;
	        	}
	        }

			// See if current Episode is playing; if so, enable the ToolBar menu item
			supportInvalidateOptionsMenu(); 
	    }
	
	    @Override
	    public final void onServiceDisconnected(ComponentName arg0) {
	    	serviceBound = false;
	    }
	};	

	private boolean cacheBound;
	private boolean cacheBinding;
	private CacheSyncTask cacheSyncTask;
	
    /**
     * Bound in onStart. On connect it selects the cache file, shares the cache with the adapter
     * and starts a sync; on disconnect it detaches the cache from the adapter.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() 
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;

            // Fetch our cached files lists if they are available
    		audioCacheService.setCurrentFile("audio_cache.dat");
    		audioCacheService.mergeAndDeleteFile("Podcast28920_cache.dat");

			if (audioService != null && playlist != null) {
				if (playlist.isSameAs(audioService.getPlaylist())) {
					audioService.setActive(true);
				}
			}
			
        	// Share the cache with the list adapter
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheListing(audioCacheService);
			}

			// Sync cache states with the playlist
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute(new Void[0]);
			}
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
        	cacheBound = false;
        	
        	// Release the cache data and detach it from the list adapter
        	playlistAdapterHolder = null;
        	// The adapter gets a null listing, so rows stop reading cache state from a service
        	// that is gone.
        	AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        	if (adapter != null) {
        		adapter.setCacheListing((CacheListing)null);
        	}
        }
    };	

    /**
     * Despite the parameter names, itemId is the menu group (which is also the permission request
     * code) and trackIndex is the row position; both are kept in the pending fields. When storage
     * permission is already held, the ringtone action runs at once and the pending fields are
     * cleared; otherwise the answer arrives in onRequestPermissionsResult, which reads
     * pendingPermissionIndex.
     */
    private void requestStoragePermission(final int itemId, final int trackIndex) {
		pendingTrackIndex = itemId;
		pendingPermissionIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) 
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
					getString(R.string.file_save_permission_request), 
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Attempt to show the permission dialog
								ActivityCompat.requestPermissions(
									Podcast28920.this, 
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
									pendingTrackIndex
								);
								break;
								
							// Any choice other than the positive button, and cancelling the
							// dialog, drops the pending action.
							case DialogInterface.BUTTON_NEGATIVE:
								pendingTrackIndex = -1;
								pendingPermissionIndex = -1;
								break;

							default:
								pendingTrackIndex = -1;
								pendingPermissionIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingTrackIndex = -1;
							pendingPermissionIndex = -1;
						}
					}
				);

			} else {
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(
					this, 
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
					itemId
				);
			}
		} else {
			// With the permission already held, each of the three ringtone groups maps to its
			// RingtoneManager type; any other group does nothing.
			switch (itemId) {
			case MI_GROUP_SET_AS_RINGTONE:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
				
			case MI_GROUP_SET_AS_NOTIFICATION:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
				
			case MI_GROUP_SET_AS_ALARM:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingTrackIndex = -1;
			pendingPermissionIndex = -1;
		}
    }

	/**
	 * Asks the playlist manager to load Podcast28920_playlist.json, passing maxPlaylistAge in
	 * milliseconds; the result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxPlaylistAge) {
		Intent msgIntent = new Intent(
			"com.ValraDex.Humood_Al_Khudher.Podcast28920.PlaylistManager.action.LOAD", 
			null, 
			this, 
			Podcast28920_PlaylistManager.class
		);
		msgIntent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME", "Podcast28920_playlist.json");
		msgIntent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
		startService(msgIntent);
	}

    /**
     * Fills the track info fields and opens the info dialog. The fetch fields are cleared first
     * since the fetch has finished, and the dialog work is posted to uiHandler so it runs on the
     * main thread even when a listener calls in from elsewhere.
     */
    private void showTrackInfo(final AudioItem trackItem, final ListenerStats stats, final TrackInfo tags)
    {
		// The task is gone now
		trackInfoItem = null;
		trackInfoTask = null;

		if (uiHandler != null) {
	    	uiHandler.post(new Runnable() {
	    		@Override
	    		public final void run() {
    			removeDialog(AUDIO_PROGRESS_DIALOG);
    			// Null or empty stats mean no stream details, so only the playlist title is shown
    			// and the stream section stays empty, which hides it in onPrepareDialog.
    			if (stats == null || stats == ListenerStats.empty()) {
	    			trackInfoTitle = trackItem.title;
	    			trackInfoShoutcast = "";
	    		} else {
	    			String CRLF = System.getProperty("line.separator");
	    			if (stats.getSongTitle().length() > 0) {
	    				// A current song title is added after a blank line; for example, "Episode
	    				// 1" with song "Intro" gives "Episode 1", two line separators, then
	    				// "Intro".
	    				trackInfoTitle = trackItem.title + CRLF + CRLF + stats.getSongTitle();
	    			} else {
	    				trackInfoTitle = trackItem.title;
	    			}
	    			// Five lines: online or offline, listeners, peak, maximum, bitrate. Any
	    			// nonzero status counts as online.
	    			trackInfoShoutcast =
	    				getString(stats.status != 0 ? 
									R.string.metadata_status_online : 
									R.string.metadata_status_offline
				       			) + CRLF +
						getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + CRLF + 
						getString(R.string.metadata_peak_listeners, stats.peakListeners) + CRLF + 
						getString(R.string.metadata_max_listeners, stats.maxListeners) + CRLF + 
						getString(R.string.metadata_bitrate, stats.bitrate);
				}
    			// Tags are null on the live-stream paths, so artist, album and year become empty
    			// and onPrepareDialog hides those sections.
    			trackInfoArtist = tags != null ? tags.artist : "";
    			trackInfoAlbum = tags != null ? tags.album : "";
    			trackInfoYear = tags != null ? tags.year : "";
    			trackInfoDescription = trackItem.description;
    			
    			// A new dialog always starts scrolled to the top; only a restored dialog reuses a
    			// saved offset.
    			trackInfoScrollY = 0;
    			showingTrackInfo = true;
    			showDialog(TRACK_INFO_DIALOG);
    			hasNewHtml(trackItem.uri);
    		}
	    	});
		}
    }
    
    /**
     * Both buttons share one listener, which tells them apart by the which argument; cancelling
     * the dialog goes to cancelListener.
     */
    private void showPermissionDialog(
    	String msg, 
    	DialogInterface.OnClickListener listener, 
    	DialogInterface.OnCancelListener cancelListener	
    ) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
    	builder
	    	.setMessage(msg)
	    	.setPositiveButton(android.R.string.ok, listener)
	    	.setNegativeButton(android.R.string.cancel, listener)
	    	.setOnCancelListener(cancelListener);
    	builder.create().show();
    }

    /**
     * False for null and for the URI of the last failed fetch, so that URI is not fetched again.
     */
    private boolean hasNewHtml(String html) {
    	return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Keeps the same pending pair as requestStoragePermission, then offers the system
     * write-settings screen for this package. The answer returns to onActivityResult under
     * REQUEST_SYSTEM_SETTINGS, which continues with the storage step.
     */
    private void requestWriteSettingsPermission(final int itemId, final int trackIndex) {
    	
		pendingTrackIndex = itemId;
		pendingPermissionIndex = trackIndex;

		showPermissionDialog(
			getString(R.string.write_settings_permission_request), 
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:com.ValraDex.Humood_Al_Khudher"));
						startActivityForResult(settingsIntent, REQUEST_SYSTEM_SETTINGS);
						break;
						
					case DialogInterface.BUTTON_NEGATIVE:
						pendingTrackIndex = -1;
						pendingPermissionIndex = -1;
						break;

					default:
						pendingTrackIndex = -1;
						pendingPermissionIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingTrackIndex = -1;
					pendingPermissionIndex = -1;
				}
			}
		);
    }
    
    /**
     * Returning from the write-settings screen, a granted permission with a complete pending pair
     * resumes the storage step; a refusal drops the pending pair.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch (requestCode) {
    	case REQUEST_SYSTEM_SETTINGS:
    		if (canWriteSettings()) {
    			if (pendingTrackIndex != -1 && pendingPermissionIndex != -1) {
        			requestStoragePermission(pendingTrackIndex, pendingPermissionIndex);
    			}
    		} else {
    			pendingTrackIndex = -1;
    			pendingPermissionIndex = -1;
    		}
    		break;

		default:
			break;
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Sets up the list, restores saved state, then either asks the playlist manager for the
	 * playlist or builds it from resources, and finally loads the banner ad and reads the display
	 * rotation.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast28920_activity_title);
		
        // recyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // use this setting to improve performance if the item layout size does not change
        recyclerView.setHasFixedSize(true);
        // layoutManager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // defaultTrackIndex starts at -1, so this runs on each creation.
        if (defaultTrackIndex == -1) {
        	defaultTrackIndex = AppUtils.getAppTitleId(this);
        }
        
        // Restore any saved UI state
        boolean needOpenTrackInfo = false;
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	// The key must match the one written in onSaveInstanceState.
        	lastBadHtml =  savedInstanceState.getString("LastBad7Html");
        	trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
        	if (trackInfoItem != null) {
        		needOpenTrackInfo = true;
        	}
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
        	refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		Intent intent = getIntent();
        // Auto-play is read only on a fresh start, not on restore, so recreating the screen does
        // not start the track again.
        if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

		autoPlayPending = false;
		// When the manager is not busy this screen decides how to get the playlist; otherwise it
		// waits for the manager's broadcast.
		if (!Podcast28920_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
				this, 
				R.array.Podcast28920_track_types,
				R.array.Podcast28920_track_files
			);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A pending or open track info dialog passes 0 instead of 24 hours (24 × 60 × 60 ×
				// 1000 = 86,400,000 ms) as the maximum playlist age.
				long maxPlaylistAge = showingTrackInfo || needOpenTrackInfo ? 0L : 24 * 60 * 60 * 1000L; 
				loadPlaylist(maxPlaylistAge);
			} else {
				// Non-expandable playlists are built synchronously from the four resource arrays,
				// so the list can be shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Podcast28920/podcast_playlist_0";
				builder = builder.fromResources(
					this, 
					R.array.Podcast28920_track_files,
					R.array.Podcast28920_track_titles,
					R.array.Podcast28920_track_descriptions,
					R.array.Podcast28920_track_types
				);
				builder.source = Playlist.PlaylistSource.MANUAL;
				builder.shuffleMode = currentShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.activityClassName = "com.ValraDex.Humood_Al_Khudher.Podcast28920_Episode";
				playlist = builder.build();
				refreshList();
			}

		} else {

			// On a restore, playlistExpandable and needRefreshAction keep their saved values; only
			// a fresh start works them out again.
			if (savedInstanceState == null) {
				// We're just getting first activation of this
				playlistExpandable = Playlist.isExpandable(
					this, 
					R.array.Podcast28920_track_types,
					R.array.Podcast28920_track_files
				);
				needRefreshAction = playlistExpandable;
			}

			// An expansion already under way keeps the spinner going across recreation.
			if (Podcast28920_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}

		} 

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

	    // Load the content ad
	    AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    if (display != null) {
			displayRotation = display.getRotation();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Saving the scroll position here means refreshList can restore it the next time the list
		// is built.
		saveScrollState();
		configChanging = false;
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
	    AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable playlists need catching up: an EXPANDED status runs the expansion again,
		// and a SAVED status reloads with a 24 hour maximum age so newer data can replace the
		// saved copy.
		if (playlistExpandable) {
	    	AdLoader.onActivityRestart();

			PlaylistManagerStatus status = Podcast28920_PlaylistManager.getStatus(this);
			if (status == PlaylistManagerStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistManagerStatus.SAVED) {
				// Check for updates since the last save
				long maxPlaylistAge = 24 * 60 * 60 * 1000L; // 24 hours
				loadPlaylist(maxPlaylistAge);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		// Stop any fetching in progress
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		trackInfoItem = null;
		audioService = null;
        super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the fields that onCreate reads back, under the same keys.
        super.onSaveInstanceState(outState);
        
        if (trackInfoItem != null) {
        	outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
		outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog view only while the dialog is showing;
        // otherwise the key is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
        	View sv = trackInfoView.findViewById(R.id.scrollview);
        	if (sv != null) {
        		trackInfoScrollY = sv.getScrollY();
        		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is under way; onPause resets the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Get our default player type
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Bind player service if not already bound
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent loadIntent = new Intent(
				"com.ValraDex.Humood_Al_Khudher.audio.action.START", 
				null, 
				this, 
				AudioService.class
			);
			loadIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
	        bindService(loadIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind AudioCacheService if not already bound
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it.
			Intent startIntent = new Intent(
				"com.ValraDex.Humood_Al_Khudher.AudioCache.action.START", 
				null, 
				getApplicationContext(), 
				AudioCacheService.class
			);

			startService(startIntent);
			bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);

		} else if (cacheBound && audioCacheService != null) {
    		audioCacheService.setCurrentFile("audio_cache.dat");
    		audioCacheService.mergeAndDeleteFile("Podcast28920_cache.dat");
		}

		// Enable receiving local broadcast actions
		if (audioCacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ValraDex.Humood_Al_Khudher.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ValraDex.Humood_Al_Khudher.Podcast28920.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ValraDex.Humood_Al_Khudher.Podcast28920.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ValraDex.Humood_Al_Khudher.Podcast28920.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ValraDex.Humood_Al_Khudher.Podcast28920.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ValraDex.Humood_Al_Khudher.Podcast28920.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Save the playlist
		if (playlistExpandable && !Podcast28920_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding) {
	    	unbindService(playerConnection);
	    	serviceBound = false;
	    	serviceBinding = false;
		}
		
		// Detach the cache from the adapter
    	AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
    	if (adapter != null) {
    		adapter.setCacheListing((CacheListing)null);
    	}
		
		AudioCacheService.requestSave(this, audioCacheService);

		if (cacheBound || cacheBinding) {
	    	unbindService(cacheConnection);
	    	cacheBound = false;
	    	cacheBinding = false;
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

		// The cached views are dropped; setStatusText, the position handler and progressUpdater
		// look them up again or skip the update.
		trackTitleView = null;
		progressBar = null;
		stopRefreshProgress();
	}

	/**
	 * Each run shows or hides the current-time label according to blinkVisible and then flips the
	 * flag, so repeated runs make the label blink.
	 */
	private class BlinkRunnable
	implements Runnable
	{
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	}
	
	private BlinkTimer blinkTask = new BlinkTimer(new BlinkRunnable());

	/**
	 * Copies the service position to the seek bar and time label, then reposts itself 1000 ms
	 * later while the service is playing; it stops once playback stops or the views are cleared.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && progressBar != null) {
				int duration = audioService.getPosition();
				if (duration != -1) {
		           	progressBar.setProgress(duration);
					if (currentTimeView == null) {
						currentTimeView = (TextView)findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.format(duration));
					}
				} else {
		           	progressBar.setProgress(duration);
					if (currentTimeView == null) {
						currentTimeView = (TextView)findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText("0:00");
					}
				}
				if (audioService != null) {
					if (audioService.isPlaying()) {
			            progressBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports a device
     * without it.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Settings.System.canWrite exists from API 23; older versions grant settings writes at install
     * time, so true is returned.
     */
    private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
	        return Settings.System.canWrite(this);
		}
		return true;
    }

    /**
     * The shared playlist is set before the service is started, so the service saves the current
     * object.
     */
    private void savePlaylist() {
		Intent msgIntent = new Intent(
			"com.ValraDex.Humood_Al_Khudher.Podcast28920.PlaylistManager.action.SAVE", 
			null, 
			this, 
			Podcast28920_PlaylistManager.class
		);
		msgIntent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME", "Podcast28920_playlist.json");
		Podcast28920_PlaylistManager.setSharedPlaylist(playlist);
		startService(msgIntent);
    }

	/**
	 * Places an empty playlist with this screen's path, modes and episode activity as the shared
	 * playlist, then sends the manager the resource ids to fill it from. The manager saves after
	 * expanding and reports PLAYLIST_EXPANDED or an ERROR status, either of which ends the spinner
	 * started here.
	 */
	private void expandPlaylist() {
		Intent msgIntent = new Intent(
			"com.ValraDex.Humood_Al_Khudher.Podcast28920.PlaylistManager.action.EXPAND", 
			null, 
			getApplicationContext(), 
			Podcast28920_PlaylistManager.class
		);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Podcast28920/podcast_playlist_0";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.activityClassName = "com.ValraDex.Humood_Al_Khudher.Podcast28920_Episode";
		Podcast28920_PlaylistManager.setSharedPlaylist(builder.build());

		msgIntent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28920_track_files);
		msgIntent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast28920_track_titles);
		msgIntent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast28920_track_descriptions);
		msgIntent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast28920_track_types);
		msgIntent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME", "Podcast28920_playlist.json");
		msgIntent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(msgIntent);

		startRefreshProgress();
	}
	
	/**
	 * With a menu item the spinner starts at once and refreshInProgress stays false; without one
	 * the flag is set to true so onCreateOptionsMenu can start it later.
	 */
	private void startRefreshProgress() {
        boolean needsAsyncAnim = false;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			needsAsyncAnim = true;
		}
        refreshInProgress = needsAsyncAnim;
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
        refreshInProgress = false;
	}
	
	/**
	 * True only when both sides are present and the service's playlist is the same playlist as
	 * this screen's.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * Makes the track current, hands the playlist to the service and sends a play intent. The item
	 * is read from the adapter, so nothing plays until the adapter exists. A stored cache value of
	 * 0 or more is sent as SEEK_TO, so playback resumes where it stopped; a negative value starts
	 * from the beginning.
	 */
	private void playTrack(int newTrackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(newTrackIndex);
        }
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(newTrackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", newTrackIndex);
			if (audioCacheService != null) {
				int seekPosition = audioCacheService.getValue(item.uri);
				if (seekPosition >= 0) {
					intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_TO", seekPosition);
				}
			}
			startService(intent);

			// Reset these values since they may not match anymore
			trackTitleView = null;

			// When the service is not bound yet it is bound with the play intent, so
			// onServiceConnected still runs afterwards.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
        }
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid index, not a live stream.
	 * Only the ringtone type needs telephony, so notification and alarm sounds can be set on
	 * devices without it; the work itself is done by SetRingtoneService.
	 */
	private void setAsRingtone(int itemId, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {		
				AudioItem item = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
							this, 
							getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), 
							Toast.LENGTH_LONG
						).show();
						return;
					}
			
					if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					} else {
						Toast.makeText(
							this, 
							R.string.unable_to_set_ringtone_on_wifi, 
							Toast.LENGTH_LONG
						).show();
					}

				} else {
					Toast.makeText(
						this, 
						R.string.error_could_not_get_selected_item, 
						Toast.LENGTH_LONG
					).show();
				}
			} else {
				Toast.makeText(
					this, 
					R.string.error_no_playlist, 
					Toast.LENGTH_LONG
				).show();
			}
		} else {
			Toast.makeText(
				this, 
				getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), 
				Toast.LENGTH_LONG
			).show();
		}
	}
	
	/**
	 * Only the three RingtoneManager types used here have names; any other type throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);

		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
	}

	private static boolean isExternalStorageMounted()
    {
	  return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
	
	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	/**
	 * Creates the adapter on the first call and afterwards gives the existing adapter the current
	 * playlist and cache. It then restores the scroll position and runs any auto-play that waited
	 * for a playlist.
	 */
	private void refreshList() {
		if (recyclerView == null) { 
			return; 
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(
				this, 
				this, 
				this,
				playlist, 
				audioCacheService,
				R.layout.podcast_list_row_podcast28920
			));
		} else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCacheListing(audioCacheService);
				}
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {	
				// There was an auto-play request that couldn't be processed until now 
				// since we didn't have a playlist
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Auto-play starts only when the player is stopped, or paused on another playlist;
				// for example, a track already playing from this or another list is not
				// interrupted.
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (!autoPlayPending) {
				return;
			} else {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Scrolls to the "listIndex" entry saved by saveScrollState, or to row 0 when nothing is
	 * saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}
	
	/**
	 * Stores the first fully visible row, with 0 when none is fully visible, together with the
	 * player state and current track index when there is a playlist.
	 */
	private void saveScrollState() {
		if (layoutManager != null) {
			int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topIndex == -1) {
				topIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", topIndex);
					if (playlist != null) {
						ed.putString("playerState", playlist.state.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			{
				boolean allowGoto = playlist != null && audioService != null;
				if (allowGoto) {
					boolean playlistMatch = playlist.isSameAs(audioService.getPlaylist());
					int trackIndex = playlist.getCurrentIndex();
					// Going to the current track needs the service to be playing this playlist and
					// the playlist to have a current index; onPrepareOptionsMenu uses the same
					// test for the item's visibility.
					allowGoto = 
						playlistMatch &&
						trackIndex != -1;
					if (allowGoto) {
						Intent intent = new Intent(this, Podcast28920_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", trackIndex);
						// The episode screen reads the playlist set here.
						Podcast28920_PlaylistManager.setSharedPlaylist(playlist);
						startActivity(intent);
					}
				} 
				if (!allowGoto) {
					Toast.makeText(
						this, 
						R.string.no_current_track, 
						Toast.LENGTH_LONG
					).show();
				}
				handled = true;
			}
			break;


		case R.id.share:
			{
				String message = "";
				
				// If the current track is playing, share that
				if (audioService != null && audioService.isActive()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0) {
						// The placeholder "no track" text is not shared as a title, though the
						// current URI is still added.
						if (!title.equals(getString(R.string.no_track))) {
							message = getString(R.string.listening_to, title);
						}
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (message.length() > 0) { message += " "; }
						message += currentItem.uri;
					}
				
				// Use info from selected track
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = describeItem(playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					String artistString = AppUtils.getAppName(this, defaultTrackIndex);
					message = getString(R.string.listening_to, artistString);
				}
		    	
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(sendIntent);
				handled = true;
			}
			break;

		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;

		case R.id.refresh:
			// Saves the scroll position before the playlist is rebuilt, so the list returns to the
			// same place.
			saveScrollState();
			expandPlaylist();
			// Event name and title are computed but not reported
			eventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;


		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.shuffle_mode_off:
		case R.id.shuffle_mode_on:
			break;

		case R.id.preferences:
			{
				Intent settingsActivity = new Intent(this, PodcastPreferences.class);
				startActivity(settingsActivity);
				handled = true;
			}
			break;
		}

		// Unhandled items, including the shuffle entries and repeat entries without a playlist, go
		// to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Shows the go-to-current-track item only when the service plays this playlist and a current
	 * index is set.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuItem item = menu.findItem(R.id.goto_current_track);
    	if (item != null) {
    		boolean enableGoto = 
    			playlist != null && audioService != null;
    		if (enableGoto) {
    			boolean playlistMatch = playlist.isSameAs(audioService.getPlaylist());
    			int trackIndex = playlist.getCurrentIndex();
    			enableGoto = 
    				playlistMatch &&
    				trackIndex != -1;
    		}
    		item.setVisible(enableGoto);
    	}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// The share action is shown only when shareActionVisible is set; otherwise it is removed
		// from the menu.
		if (shareActionVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists; its reference is stored for the
		// spinner, and a spinner that was wanted before the menu existed is started now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				startRefreshProgress();
			}
		} else{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Listener for live-stream metadata; it shows stream stats without tags and records the URI of
	 * certain failures so they are not fetched again.
	 */
	private class RemoteLoadListener
	implements MetadataFetcher.LoadListener
	{
		private AudioItem itemInfo;

		RemoteLoadListener(AudioItem item) {
			itemInfo = item;
		}

		@Override
		public void onMetadataLoaded(ListenerStats stats) {
			showTrackInfo(itemInfo, stats, null);
		}

		@Override
		public void onLoadError(String uri, int code) {
			// Only codes -3 and -1 record the uri.
			if (code == -3 || code == -1)
				lastBadHtml = uri;
		}
	}

	/**
	 * Listener for file tags; it shows the tags without stream stats.
	 */
	private class LocalLoadListener
	implements TrackInfoListener
	{
		AudioItem item;
		
		LocalLoadListener(AudioItem trackItem) {
			item = trackItem;
		}
		
		@Override
		public void onTrackInfo(TrackInfo info) {
			showTrackInfo(item, null, info);
		}
	}

	/**
	 * Closes the progress dialog when there was no item to fetch.
	 */
	private class TrackInfoResetRunnable
	implements Runnable
	{
		@Override
		public final void run() {
			removeDialog(AUDIO_PROGRESS_DIALOG);
		}
	}
	
	/**
	 * Used when the asset cannot be opened: it still shows a dialog using what the playlist item
	 * provides.
	 */
	private class TrackInfoErrorRunnable
	implements Runnable
	{
		AudioItem item;
		
		TrackInfoErrorRunnable(AudioItem itemInfo) {
			this.item = itemInfo;
		}
		
		@Override
		public final void run() {
			// Show what the playlist item itself provides
			showTrackInfo(item, ListenerStats.empty(), null);
		}
	}

    /**
     * The info layout is inflated here and kept in trackInfoView; both the OK button and
     * cancelling clear showingTrackInfo, so onSaveInstanceState stops recording the dialog as
     * open.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case TRACK_INFO_DIALOG:

        	LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            
        	dialog = (new android.support.v7.app.AlertDialog.Builder(this))
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                    	showingTrackInfo = false;
                    }
                })
            	.create();
        	break;
        	
        case AUDIO_PROGRESS_DIALOG:
        	ProgressDialog progressDialog = new ProgressDialog(this);
        	progressDialog.setMessage(getString(R.string.getting_track_info));
        	progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running fetch and clears the fetch
			// fields, so no info dialog opens later.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// Stop fetching track info
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(AUDIO_PROGRESS_DIALOG);
					}
				}
			});
        	dialog = progressDialog;
        	break;
        	
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
        return dialog;
    }
    
	/**
	 * The info dialog shows only the optional sections that have text; each heading, line and text
	 * view is set to GONE when its field is null or empty.
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	switch (id) {
        
        case TRACK_INFO_DIALOG:
            if (showingTrackInfo && trackInfoView != null) {
            	TextView text;
            	View v;

        		text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                	// An empty title falls back to the track_has_no_title string.
                	text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? 
                			trackInfoTitle : 
                			getString(R.string.track_has_no_title)
                		);
                }
                
        		v = (View)trackInfoView.findViewById(R.id.artist_heading);
        		View v2 = (View)trackInfoView.findViewById(R.id.artist_line);
        		text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (v != null) v.setVisibility(View.VISIBLE);
					if (v2 != null) v2.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) v.setVisibility(View.GONE);
					if (v2 != null) v2.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

        		v = (View)trackInfoView.findViewById(R.id.album_heading);
        		v2 = (View)trackInfoView.findViewById(R.id.album_line);
        		text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (v != null) v.setVisibility(View.VISIBLE);
					if (v2 != null) v2.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) v.setVisibility(View.GONE);
					if (v2 != null) v2.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

        		v = (View)trackInfoView.findViewById(R.id.year_heading);
        		v2 = (View)trackInfoView.findViewById(R.id.year_line);
        		text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (v != null) v.setVisibility(View.VISIBLE);
					if (v2 != null) v2.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) v.setVisibility(View.GONE);
					if (v2 != null) v2.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				
        		v = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
        		v2 = (View)trackInfoView.findViewById(R.id.shoutcast_line);
        		text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (v != null) v.setVisibility(View.VISIBLE);
					if (v2 != null) v2.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) v.setVisibility(View.GONE);
					if (v2 != null) v2.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				
        		v = (View)trackInfoView.findViewById(R.id.description_heading);
        		v2 = (View)trackInfoView.findViewById(R.id.description_line);
        		text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (v != null) v.setVisibility(View.VISIBLE);
					if (v2 != null) v2.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (sv != null) {
							// The scroll is posted so it runs after the dialog's views are laid
							// out; scrolling earlier may have no effect.
							sv.post(new Runnable() 
							{ 
								public void run() { 
									sv.scrollTo(0, trackInfoScrollY); 
								} 
							});
						}
					}
				} else {
					if (v != null) v.setVisibility(View.GONE);
					if (v2 != null) v2.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
            }
        	break;
        	
        // Starts the fetch for trackInfoItem: live streams use MetadataFetcher unless the URI last
        // failed, bundled assets use AssetMetadataTask on an opened file descriptor, and other
        // items use RemoteMetadataTask. Each path ends in showTrackInfo.
        case AUDIO_PROGRESS_DIALOG:
    		AudioItem item = trackInfoItem;
    		if (item != null) {
    			if (item.type.isLiveStream()) {
        			if (hasNewHtml(item.uri)) {
                		trackInfoItem = item;
                		MetadataFetcher.LoadListener listener = new RemoteLoadListener(item);
                		MetadataFetcher task = new MetadataFetcher(listener);
                		trackInfoTask = task;
                		String[] params = new String[] {item.uri};
                		task.execute(params);
        			} else {
            	    	// A known-bad URI skips the fetch and shows the dialog at once with empty
            	    	// stats.
            	    	ListenerStats stats = ListenerStats.empty();
        				showTrackInfo(item, stats, null);
        			}
    			} else {
                	trackInfoItem = item;
        			TrackInfoListener listener = new LocalLoadListener(item);
        			
        			if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(listener);
						trackInfoTask = task;
						try {
							String fromUri = item.uri;
							// Asset path is folder + "/" + uri; for example "audio" and
							// "a.mp3" give "audio/a.mp3". An empty folder uses the URI alone.
							String path = playlist.folder;
							if (path != null && !"".equals(path)) {
								path += "/" + fromUri; 
							} else {
								path = fromUri;
							}
							AssetFileDescriptor fd = getAssets().openFd(path);
			        		task.execute(fd);
						} catch (IOException e) {
							// When the asset cannot be opened, the fetch fields are cleared and an
							// info dialog is still shown from the playlist item.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new TrackInfoErrorRunnable(item));
							}
						}
					} else {
						RemoteMetadataTask task = new RemoteMetadataTask(listener);
						trackInfoTask = task;
						String[] params = new String[] {item.uri};
		        		task.execute(params);
					}
		        }
        	
    		} else {
    			// No item means there is nothing to fetch, so the progress dialog is closed by a
    			// posted runnable.
    			if (uiHandler != null) {
    				uiHandler.post(new TrackInfoResetRunnable());
    			}
    		}
			break;
        }
    }
 
    /**
     * Builds a row menu where each entry's item id is the row position and its group id the
     * action, which onContextItemSelected reads back. Remote tracks not yet downloaded get
     * download, cancel, stream and playback entries; other tracks get play, pause, stop, rewind
     * and delete entries based on playback state. Without a bound cache service only the header
     * and the share entry are added.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null) {

				if (item != null && 
					item.isRemote() && 
					!item.isLocalFile() &&
					!audioCacheService.isDownloaded(item.uri))
				{
					// Download entries appear only when downloading is enabled and the track is
					// not queued, downloading, downloaded or playing; download-and-play is also
					// hidden while the track streams.
					boolean canDownload = downloadFeatureEnabled;
		        	if (canDownload) {
		        		canDownload =
		        			audioCacheService != null &&
		        			audioCacheService.getState(item.uri) != CacheItem.CacheState.QUEUED && 
		        			audioCacheService.getState(item.uri) != CacheItem.CacheState.DOWNLOADING &&
		            		audioCacheService.getState(item.uri) != CacheItem.CacheState.DOWNLOADED &&
		            		audioCacheService.getState(item.uri) != CacheItem.CacheState.PLAYING;
			        	if (canDownload) {
				        	if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(
									MI_GROUP_DOWNLOAD_AND_PLAY, 
									position, 
									0, 
									R.string.audio_context_menu_download_and_play
								);
				        	}
							menu.add(
								MI_GROUP_DOWNLOAD, 
								position, 
								0, 
								R.string.audio_context_menu_download
							);
			        	}
		        	}
		        	
					if (audioCacheService != null &&
						audioCacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING)
					{
						menu.add(
							MI_GROUP_CANCEL_DOWNLOAD, 
							position, 
							0, 
							R.string.audio_context_menu_cancel_download
						);
					}
					
		        	// Stream is offered unless the track is already streaming, downloading,
		        	// downloaded or playing.
		        	canDownload =
	        			audioCacheService != null &&
						audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING && 
						audioCacheService.getState(item.uri) != CacheItem.CacheState.DOWNLOADING &&
						audioCacheService.getState(item.uri) != CacheItem.CacheState.DOWNLOADED &&
						audioCacheService.getState(item.uri) != CacheItem.CacheState.PLAYING;
		        	if (canDownload) {
						menu.add(
							MI_GROUP_STREAM, 
							position, 
							0, 
							R.string.audio_context_menu_stream
						);
		        	}

					// The player controls apply only when the service plays this playlist and this
					// row is its current track.
					boolean controllingThis = 
						audioService != null &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position);
					if (controllingThis && audioService.isPlaying()) {
						menu.add(
							MI_GROUP_PAUSE,
							position, 
							0, 
							R.string.audio_context_menu_pause
						);
					}
					if (controllingThis && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(
							MI_GROUP_STOP,
							position, 
							0, 
							R.string.audio_context_menu_stop
						);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(
								MI_GROUP_REWIND,
								position, 
								0, 
								R.string.audio_context_menu_rewind
							);
						}
					} else if (audioCacheService.getValue(item.uri) > 0) {
						menu.add(
							MI_GROUP_REWIND,
							position, 
							0, 
							R.string.audio_context_menu_rewind
						);
					}
					
				} else {
					boolean controllingThis = 
						audioService != null &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position);
					// The playlist's state, which onServiceConnected and setSharedPlaylistAndBind
					// keep in step with the service, decides which controls appear.
					AudioService.PlaybackState playbackState = playlist.state;

					// Play is offered for every other row and for the current row unless it is
					// already playing.
					if (!controllingThis || playbackState != AudioService.PlaybackState.Playing) {
						menu.add(
							MI_GROUP_PLAY,
							position, 
							0, 
							R.string.audio_context_menu_play
						);
					}
					if (controllingThis) {
						if (playbackState == AudioService.PlaybackState.Playing || 
							playbackState == AudioService.PlaybackState.Preparing) 
						{
							menu.add(
								MI_GROUP_PAUSE,
								position, 
								0, 
								R.string.audio_context_menu_pause
							);
						}
						if (playbackState != AudioService.PlaybackState.Stopped) {
							menu.add(
								MI_GROUP_STOP,
								position, 
								0, 
								R.string.audio_context_menu_stop
							);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(
								MI_GROUP_REWIND,
								position, 
								0, 
								R.string.audio_context_menu_rewind
							);
						}
					} else if (audioCacheService.getValue(item.uri) > 0) {
						menu.add(
							MI_GROUP_REWIND,
							position, 
							0, 
							R.string.audio_context_menu_rewind
						);
					}
					if (item != null && audioCacheService.isDownloaded(item.uri)) {
						menu.add(
							MI_GROUP_DELETE,
							position, 
							0, 
							R.string.audio_context_menu_delete
						);
					}
        		}
			}
			
			if (shareAllowed) {
				menu.add(
					MI_GROUP_SHARE, 
					position, 
					0, 
					R.string.audio_context_menu_share
				);
			}
		}
    }
	
	@Override 
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position set in onCreateItemContextMenu; -1 is passed to super.
		int itemId = item.getItemId();
		// A position of -1 is passed on to the superclass instead of being treated as a track.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		Intent intent;
		switch (item.getGroupId()) {
		case MI_GROUP_PLAY:
		case MI_GROUP_STREAM:
			// Play and stream take the same path; playTrack decides what actually plays.
			playTrack(itemId);
			// Event name and title are computed but not reported
			eventName();
			getActivityTitleForAnalytics();
			break;
			
		case MI_GROUP_DOWNLOAD:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				boolean canDownload = 
					audioItem != null &&
					audioItem.isRemote() &&
					!audioItem.type.isLiveStream();
				if (canDownload) {
					// Without a bound cache service the download is requested by intent; with one
					// it is called directly, so the download starts either way.
					if (audioCacheService == null) {
						intent = new Intent(
							"com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD", 
							null, 
							getApplicationContext(), 
							AudioCacheService.class
						);
						intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY", false);
						startService(intent);
					} else {
						audioCacheService.download(audioItem.uri, false);
					}
				}
			}
			break;

		case MI_GROUP_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				boolean canDownload = 
					audioItem != null &&
					audioItem.isRemote() &&
					!audioItem.type.isLiveStream();
				if (canDownload) {
					// A fresh request code for each PendingIntent keeps it separate from earlier
					// play intents for other tracks.
					int playIntentId = RequestCodes.next();
					PendingIntent playIntent = Podcast28920.buildPlayPendingIntent(
						this,
						playlist, 
						itemId, 
						audioItem.title,
						playIntentId
					);
					if (playIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, playIntent);
						} else {
							intent = new Intent(
								"com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD", 
								null, 
								getApplicationContext(), 
								AudioCacheService.class
							);
							intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY", true);
							intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY_INTENT", playIntent);
							startService(intent);
						}
						// Event name and title are computed but not reported
						eventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(
							this, 
							R.string.error_unable_to_start_audio_service, 
							Toast.LENGTH_LONG
						).show();
					}
				}
			}
			break;

		case MI_GROUP_CANCEL_DOWNLOAD:
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
			
		case MI_GROUP_PAUSE:
			if (audioService != null && playlist != null) {
				boolean controllingThis = 
					playlist.isSameAs(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(itemId);
				if (controllingThis) {
					audioService.playerType = 2;
					audioService.setActive(true);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			        startService(intent);
				}
			}
			break;

		case MI_GROUP_STOP:
			if (audioService != null && playlist != null) {
				boolean controllingThis = playlist.isSameAs(audioService.getPlaylist());
				if (controllingThis && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			        startService(intent);
				}
			}
			break;

		case MI_GROUP_REWIND:
			// Rewind sets the stored position to 0, so the next play starts from the beginning;
			// the player also seeks to 0 when this row is the track being played.
			boolean modified = false;
			if (audioService != null && playlist != null) {
				boolean controllingThis = 
					playlist.isSameAs(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(itemId);
				if (controllingThis) {
					audioService.playerType = 2;
					audioService.setActive(true);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						String fromUri = playlist.getUri(itemId);
						audioCacheService.setValue(fromUri, 0);
					}
					modified = true;
				} else if (audioCacheService != null) {
					String fromUri = playlist.getUri(itemId);
					audioCacheService.setValue(fromUri, 0);
					modified = true;
				}
				if (modified) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		case MI_GROUP_SET_AS_RINGTONE:
			// Each ringtone action goes through the write-settings step first when that permission
			// is missing; otherwise it goes straight to the storage permission step.
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					requestStoragePermission(MI_GROUP_SET_AS_RINGTONE, itemId);
				} else {
					requestWriteSettingsPermission(MI_GROUP_SET_AS_RINGTONE, itemId);
				}
			}
			break;

		case MI_GROUP_SET_AS_NOTIFICATION:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					requestStoragePermission(MI_GROUP_SET_AS_NOTIFICATION, itemId);
				} else {
					requestWriteSettingsPermission(MI_GROUP_SET_AS_NOTIFICATION, itemId);
				}
			}
			break;

		case MI_GROUP_SET_AS_ALARM:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					requestStoragePermission(MI_GROUP_SET_AS_ALARM, itemId);
				} else {
					requestWriteSettingsPermission(MI_GROUP_SET_AS_ALARM, itemId);
				}
			}
			break;

		case MI_GROUP_DELETE:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					// Like downloads, deletion is sent by intent when the cache service is not
					// bound.
					if (audioCacheService == null) {
						intent = new Intent(
							"com.ValraDex.Humood_Al_Khudher.AudioCache.action.DELETE", 
							null, 
							getApplicationContext(), 
							AudioCacheService.class
						);
						intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", audioItem.uri);
						startService(intent);
					} else {
						audioCacheService.delete(audioItem.uri);
					}
				}
			}
			break;

		case MI_GROUP_SHARE:
			if (shareAllowed) {
				intent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						String message = describeItem(audioItem);
						if (message.length() == 0) {
							String artistString = AppUtils.getAppName(this, defaultTrackIndex);
							message = getString(R.string.listening_to, artistString);
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, message);
					} else {
						Toast.makeText(
							this, 
							R.string.error_could_not_get_selected_item, 
							Toast.LENGTH_LONG
						).show();
					}
				} else {
					Toast.makeText(
						this, 
						R.string.error_no_playlist, 
						Toast.LENGTH_LONG
					).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;

		case MI_GROUP_VIEW_TRACK_DESCRIPTION:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					// Storing the item before showDialog matters: onPrepareDialog reads
					// trackInfoItem to decide which fetch to start.
					trackInfoItem = audioItem;
					showDialog(AUDIO_PROGRESS_DIALOG);
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}
        return true;
	}

	/**
	 * Builds share text as title, an optional parenthesised list of album, artist and formatted
	 * date, then the URI, all wrapped in the listening_to string. For example, "Ep 5" with album
	 * "Show" and artist "Host" and no date gives "Ep 5 (Show, Host) " followed by the URI. Without
	 * a title only the URI is used.
	 */
	private String describeItem(AudioItem item) {
		String message = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.date;
				boolean allowAlbum = album != null && album.length() > 0;
				boolean allowArtist = artist != null && artist.length() > 0;
				boolean allowYear = year != null && year.length() > 0;
				if (allowAlbum || allowArtist || allowYear) {
					title += " (";
					if (allowAlbum) {
						title += album;
						if (allowArtist) {
							title += ", " + artist;
						}
						if (allowYear) {
							// The year text is parsed with DateParser and shown as an abbreviated
							// date.
							Date yearDate = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(
								this, 
								yearDate.getTime(), 
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL 
							);
						}
					} else if (allowArtist){
						title += artist;
						if (allowYear) {
							Date yearDate = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(
								this, 
								yearDate.getTime(), 
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL 
							);
						}
					} else if (allowYear) {
						Date yearDate = DateParser.parse(year);
						title += DateUtils.formatDateTime(
							this, 
							yearDate.getTime(), 
							DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL 
						);
					}
					title += ")";
				}
				if (title.length() > 0) {
					message = title + " ";
				}
				message += item.uri;
			} else {
				String fromUri = item.uri;
				if (fromUri != null && fromUri.length() > 0) {
					message = item.uri;
				} 
			}
		}
		return getString(R.string.listening_to, message);
	}
	
	/**
	 * Gives "podcast_event".
	 */
	private static String eventName() {
		return ("Podcast".toLowerCase() + "_event");
	}
	
	/**
	 * Opens the episode screen for the tapped row after an interstitial ad; the episode screen
	 * gets the playlist through setSharedPlaylist. Negative positions are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast28920_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast28920_PlaylistManager.setSharedPlaylist(playlist);
		AdLoader.showInterstitial(this, new AdIntentAction(this, intent));
	}
	
	@Override
	public void onClick(View v) {
		if (v != null) {
	        Intent intent;
	        switch (v.getId()) {
	        case R.id.play:
	    		if (audioService != null) {
	    			audioService.setPlaylist(playlist);
	    			audioService.playerType = 2;
	    			intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	    			// Without a playlist the play intent asks for track 0.
	    			intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
	    			intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
					startService(intent);
					// Event name and title are computed but not reported
					eventName();
					getActivityTitleForAnalytics();
				}
				break;

	        case R.id.pause:
	    		if (audioService != null) {
	    			intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

	        case R.id.stop:
	    		if (audioService != null) {
	    			intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

	        // When the service plays this playlist, previous and next go to the player; otherwise
	        // they only move this screen's current selection and redraw the list.
	        case R.id.prev:
    			if (isPlayingThisPlaylist()) {
	    			intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
		    			Toast.makeText(
		    				this, 
		    				R.string.error_no_playlist, 
		    				Toast.LENGTH_LONG
		    			).show();
					}
				}
				break;

	        case R.id.next:
    			if (isPlayingThisPlaylist()) {
	    			intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
    				startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.TrackAdvance.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
		    			Toast.makeText(
		    				this, 
		    				R.string.error_no_playlist, 
		    				Toast.LENGTH_LONG
		    			).show();
					}
				}
				break;

	        case R.id.indicator_shuffle:
	        	// The shuffle mode is not changed here
				if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					getString(R.string.audio_shuffle_is_on);
				} else {
					getString(R.string.audio_shuffle_is_off);
				}
				break;

	        case R.id.indicator_repeat:
	        	// A missing playlist or repeat mode counts as OFF, so the first tap turns on
	        	// single-track repeat.
	        	Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS, back to OFF, with a
				// toast naming the new mode.
				switch (repeatMode) {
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
				break;
	        }
		}
	}
	
	/**
	 * Handles the result of a storage permission request.
	 *
	 * @param requestType type of request.
	 * @param grantResults The grant results for the corresponding permissions which is either
	 *     PackageManager.PERMISSION_GRANTED or PackageManager.PERMISSION_DENIED
	 */
	@Override
	public void onRequestPermissionsResult(
		final int requestType, 
		String[] names, 
		final int[] grantResults
	) {
		// The request code is the menu group that started the request, and the track comes from
		// pendingPermissionIndex, which requestStoragePermission stored before asking.
		switch (requestType)
		{
			case MI_GROUP_SET_AS_RINGTONE:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case MI_GROUP_SET_AS_NOTIFICATION:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case MI_GROUP_SET_AS_ALARM:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				// Let super class handle it
				super.onRequestPermissionsResult(requestType, names, grantResults);
				break;
		}
		// The pending pair is cleared after every result, granted or not, so a later result cannot
		// reuse an old track.
		pendingTrackIndex = -1;
		pendingPermissionIndex = -1;
	}
	
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	}
}
