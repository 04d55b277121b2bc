/*
 * Shows a podcast's episodes in a RecyclerView, and drives playback through a bound AudioService
 * and downloads through a bound AudioCacheService. The episode list is either built directly from
 * resource arrays or loaded and expanded by the Podcast28928_PlaylistManager service.
 * PlaylistManagerReceiver turns that service's local broadcasts into a new playlist for the
 * adapter and the player. onStart binds both services and registers four local receivers; onStop
 * saves, cancels CacheUpdateTask, unbinds and unregisters, so service references and receivers are
 * live only between those calls. Context menu group ids select the action and item ids carry the
 * row index.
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
import com.ValraDex.Humood_Al_Khudher.Playlist.PlaylistBuilder;
import com.ValraDex.Humood_Al_Khudher.Playlist.PlaylistSource;
import com.ValraDex.Humood_Al_Khudher.Playlist.RepeatMode;
import com.ValraDex.Humood_Al_Khudher.Playlist.ShuffleMode;
import com.ValraDex.Humood_Al_Khudher.Playlist.TrackAdvance;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own row-tap listener, which opens the episode screen, and as the long-press menu
 * builder for the adapter. It is also the click handler for the play, pause, stop, previous, next,
 * shuffle and repeat views, so the adapter and layout call straight back into this activity.
 */
@SuppressWarnings({"FieldCanBeLocal", "StatementWithEmptyBody", "ConstantConditions"})
public class Podcast28928 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    // Gates the download and download-and-play entries of the long-press menu. Because it is
    // static, one value is shared by every instance of this activity.
    private static boolean downloadsEnabled;
    // Shared helper that isParentReachable uses for its material-theme reachability check.
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

	// Theme color;
 	int themeColor = -1;

    // Broadcast receivers
    private AudioCacheServiceReceiver cacheReceiver;
    // Each receiver field is non-null exactly while its receiver is registered. onStart creates
    // and registers a receiver only when its field is null, and onStop unregisters it and sets the
    // field back to null.
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    // Set in onCreate and used for every receiver registration, so these receivers only get
    // broadcasts sent inside this app's process.
    private LocalBroadcastManager localBroadcastManager;

    // Ringtone constants
    private static final int TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
    // These mirror RingtoneManager's types. setAsRingtone passes them to SetRingtoneService and
    // getRingtoneTypeName switches on them, so any other value makes that method throw.
    private static final int TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
    private static final int TYPE_ALARM = RingtoneManager.TYPE_ALARM;

    // Permission request codes
    private static final int RC_READ_EXTERNAL_STORAGE_RINGTONE = 1;
    // Codes 1 to 3 do two jobs: they are the type argument of setRingtoneWithPermission and the
    // storage permission request code, so onRequestPermissionsResult can map a grant straight back
    // to a ringtone type. Code 50 marks the return from the system write-settings screen and must
    // stay distinct from them.
    private static final int RC_READ_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int RC_READ_EXTERNAL_STORAGE_ALARM = 3;
    private static final int RC_WRITE_SETTINGS = 50;

    // Dialog ids
    private static final int TRACK_INFO_DIALOG = 2;
    // Ids for the showDialog, onCreateDialog and onPrepareDialog trio. The info dialog shows
    // fetched details, and the load dialog spins while a metadata task runs.
    private static final int LOAD_TRACK_INFO_DIALOG = 3;

    // Pending actions
    private int pendingRequestCode = -1;
    // Together with pendingRequestCode, remembers which ringtone action and track are waiting for
    // a permission answer; -1 in either means nothing is pending. Both are cleared after every
    // denial, cancel and completed request.
    private int pendingTrackIndex = -1;

    // Playback-related state
    private PlaybackMode streamMode = PlaybackMode.STREAM;
    // Episode list shown by the adapter and handed to the player. It is replaced when the playlist
    // manager reports a load or expansion, and swapped for the service's own instance when the
    // service already holds the same list.
    private Playlist playlist;
    // Cleared when the cache service disconnects.
    private CacheListing playlistSource;

    // Pending track information dialog
    int trackInfoScrollY;
    // Contents of the track info dialog. fillTrackInfo writes them and onPrepareDialog reads them.
    // They round-trip through onSaveInstanceState and onCreate, so the dialog comes back with the
    // same text after a configuration change.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Item whose details are being fetched for the load dialog. It is set before showDialog and
    // cleared when showTrackInfo runs, when loading fails or is cancelled, and in onDestroy. A
    // non-null value restored in onCreate counts as a dialog that was showing.
    AudioItem pendingItem;
    // True from showTrackInfo until the info dialog is closed by OK or cancel; onPrepareDialog
    // fills the view only while it is set.
    boolean trackInfoShowing;

    // Track metadata
    MetadataLoader metadataTask;

    // Cached HTML that failed to parse
    volatile String lastBadHtml;

    // Transient UI variables
    private Toast toast = null;
    // Views looked up lazily by setTrackTitle and setCurrentTimeText. onStop drops the cached
    // title view and seek bar, and playTrackAt drops the title view, so the next call looks them
    // up again.
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    // Last text given to setTrackTitle. It is saved in the instance state so onCreate can put it
    // back in the title view.
    private String statusText;

    // Transient non-UI variables
    private int lastPosition = -536870913;
    private int lastProgress = -536870913;
    // serviceBound turns true in onServiceConnected, and bindRequested turns true as soon as
    // bindService is called. onStart binds only when both are false, and onStop unbinds when
    // either is true, so a bind still waiting for its connection is released too.
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    // Permission flags for the ringtone, notification and alarm context actions;
    // onContextItemSelected ignores groups 1 to 3 unless the matching flag is set.
    private boolean ringtonePermitted = false;
    private boolean notificationPermitted = false;
    private boolean alarmPermitted = false;
    // shareEnabled gates the per-row share entry and its handler. shareVisible decides whether the
    // toolbar share action is kept and pinned, or removed.
    private boolean shareEnabled = false;
    private boolean shareVisible = false;
    // Visibility phase that the blinker runnable toggles.
    private boolean blinkOn = false;

    // Listeners
    private final Handler handler = new Handler();

    // Screen rotation read from the default display in onCreate; -1 until then.
    private int displayRotation = -1;
    // Player service set by audioConnection. It is null before the first connection and after
    // onDestroy, so each use checks it.
    private AudioService audioService;
    // Track index from the launching intent's AutoPlayTrack extra, -1 when absent. setupAdapter or
    // onServiceConnected consumes it once, whichever first finds both the playlist and the
    // service, and then resets it to -1.
    private int autoPlayIndex = -1;

    // Services
    private AudioCacheService cacheService;
    // cacheBound turns true in cacheConnection, and cacheStarted turns true when onStart starts
    // and binds the service. onStart starts it only when both are false, and onStop unbinds when
    // either is true.
    private boolean cacheBound;
    private boolean cacheStarted;
    // Episode list set up in onCreate. Its adapter is created lazily in setupAdapter, so
    // getAdapter() returns null until a playlist has been attached.
    protected RecyclerView recyclerView;

    // Task variables
    private CacheUpdateTask cacheTask;

    // View variables
    private View trackInfoView;
    // Vertical layout for the list, also used to save and restore the first visible row.
    protected LinearLayoutManager layoutManager;

    // Auto-play and playlist
    private boolean pendingAutoPlay;
    // True from onRetainCustomNonConfigurationInstance until the next onPause, which marks a
    // teardown caused by a configuration change.
    private boolean retainingConfig;
    // True when the track resource arrays need expansion by the playlist manager. It decides
    // between loading and building in onCreate, and drives the refresh action, the save in onStop
    // and the reload in onRestart.
    private boolean playlistExpandable;

    // Toolbar color found
    private int toolbarColor;

    // Refresh UI variables
    private MenuItem refreshItem;
    // refreshInProgress records that the refresh spinner was requested before the menu item
    // existed, so onCreateOptionsMenu can start it later. refreshNeeded keeps the refresh action
    // in the menu. Both survive configuration changes through the instance state.
    private boolean refreshInProgress;
    private boolean refreshNeeded;

    // Toggles the visibility of the current time text
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each run flips the time text's visibility: shown when blinkOn is true, hidden
            // otherwise, after which blinkOn inverts, so successive runs alternate. Nothing
            // happens until the time view has been looked up.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reads the player's position on each run. A position of -1 means no position; it is
            // written to the bar unchanged and shown as 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Re-posts itself on the seek bar one second later only while the player is
                    // playing. The chain therefore ends at pause or stop, and the runnable must be
                    // posted again to resume.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast28928.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Receiver for cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts to cache-service broadcasts. State changes redraw the rows, deletions of this
            // list's episodes raise a toast, reloads of the cache file re-run the reconciliation
            // task, and errors show their message.
            final String action = intent.getAction();
            if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Download complete
                final String fromUri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    final Playlist plist = playlist;
                    if (plist != null) {
                        final int index = plist.indexOfUri(fromUri);
                    }
                }
            } else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    final Playlist plist = playlist;
                    if (plist != null) {
                        final int index = plist.indexOfUri(fromUri);
                        // indexOfUri returns -1 for a uri outside this playlist, so deletions made
                        // for other lists stay silent.
                        if (index != -1) {
                            Toast.makeText(Podcast28928.this,
                                    R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FILENAME");
                // Only the two cache file names this activity uses trigger a new reconciliation
                // run and a redraw. onStart and cacheConnection make the first one current and
                // merge the second one into it.
                if (filename != null && (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast28928_cache.dat"))) {
                    // The field keeps the latest task so onStop can cancel it.
                    cacheTask = new CacheUpdateTask();
                    if (cacheTask != null) {
                        cacheTask.execute();
                    }
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do
            } else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ERROR".equals(action)) {
                final String error = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.ERROR_MESSAGE");
                // Missing or empty messages are ignored.
                if (error != null && error.length() > 0) {
                    Toast.makeText(Podcast28928.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // Reconciles each episode's cache entry with the files on disk and, when the player is bound,
    // with what the player is doing. It returns true when any entry changed, so onPostExecute
    // redraws the list. doInBackground runs off the UI thread and reads the playlist, cache and
    // player fields once into locals, so a field cleared by onStop mid-run does not change the
    // objects the loop uses.
    final class CacheUpdateTask extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean saveNeeded = false;
            final Playlist plist = playlist;
            final AudioCacheService cache = cacheService;
            if (plist != null && cache != null) {
                // Storage availability and the auto-download setting are read once per run, not
                // once per episode.
                final boolean storageReady = StorageUtils.isExternalStorageAvailable();
                final boolean downloadAllowed = StorageUtils.isAutoDownloadEnabled();
                final AudioService player = audioService;
                // Without a bound player only the file checks further down run; queued downloads
                // and playing marks are left alone.
                if (player != null) {
                    // playing is true when the service holds this same list. Only then is the
                    // service's current item used; otherwise AudioItem.empty() is what each
                    // episode is compared against.
                    final boolean playing = plist.isSameAs(player.getPlaylist());
                    AudioItem item = (playing ? player.getCurrentItem() : AudioItem.empty());
                    final int count = plist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked per episode, so a cancel from onStop stops the loop at the next
                        // episode, and the partial result is still returned.
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem episode = plist.getItem(i);
                        if (episode != null) {
                            final String uri = episode.uri;
                            final boolean current = episode.isSameAs(item);
                            // Only episodes that already have a cache entry are reconciled.
                            if (cache.contains(uri)) {
                                final CacheItem cacheItem = cache.getItem(uri);
                                // A downloaded mark is cleared when its file is gone, its name is
                                // empty, or storage is not mounted. Unmounted storage therefore
                                // clears the mark of every downloaded episode checked in that run.
                                if (cacheItem.downloaded) {
                                    final boolean exists = storageReady
                                            && (cache != null
                                                    && cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0
                                                    && new File(cache
                                                            .getFilePath(cacheItem.fileName)).exists());
                                    if (!exists) {
                                        // File was deleted; unmark it
                                        cache.setDownloaded(uri, false);
                                        saveNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the downloaded mark is settled
                                    // either way: the mark is set if the file exists, otherwise
                                    // the state falls back to NONE. For example, a file removed
                                    // while the app was closed leaves its entry at NONE after one
                                    // run.
                                    final boolean exists = storageReady
                                            && (cache != null
                                                    && cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0
                                                    && new File(cache
                                                            .getFilePath(cacheItem.fileName)).exists());
                                    if (exists) {
                                        // Valid file
                                        cache.setDownloaded(uri, true);
                                    } else {
                                        // File is missing; reset the cache state
                                        cache.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    saveNeeded = true;
                                }
                                // When auto-download is allowed, a queued remote episode that is
                                // not a live stream is started here.
                                final CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    // Episode queued for download
                                    if (episode.isRemote() && !episode.type.isLiveStream()) {
                                        cache.download(episode.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING)
                                            || (state == CacheItem.CacheState.STREAMING)) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // player's current item in this list is set to STOPPED, so
                                    // stale active marks from earlier playback are cleared.
                                    if (!playing || !current) {
                                        // Episode is no longer current
                                        cache.setState(uri, CacheItem.CacheState.STOPPED);
                                        saveNeeded = true;
                                    }
                                }
                            }
                            // The current episode takes its mark from the player: STREAMING or
                            // PLAYING while playing, PAUSED when paused, and unchanged when
                            // stopped. For example, streaming the item at row 3 marks it STREAMING
                            // and forces a redraw.
                            if (playing && current) {
                                // Current episode
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        cache.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cache.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    saveNeeded = true;
                                } else if (player.isPaused()) {
                                    cache.setState(uri, CacheItem.CacheState.PAUSED);
                                    saveNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    // Runs the same file checks as above, without the updates that depend on the
                    // player.
                    final int count = plist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem episode = plist.getItem(i);
                        if (episode != null) {
                            final String uri = episode.uri;
                            if (cache.contains(uri)) {
                                final CacheItem cacheItem = cache.getItem(uri);
                                if (cacheItem.downloaded) {
                                    final boolean exists = storageReady
                                            && (cache != null
                                                    && cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0
                                                    && new File(cache
                                                            .getFilePath(cacheItem.fileName)).exists());
                                    if (!exists) {
                                        // File was deleted; unmark it
                                        cache.setDownloaded(uri, false);
                                        saveNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean exists = storageReady
                                            && (cache != null
                                                    && cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0
                                                    && new File(cache
                                                            .getFilePath(cacheItem.fileName)).exists());
                                    if (exists) {
                                        // Valid file
                                        cache.setDownloaded(uri, true);
                                    } else {
                                        // File is missing; reset the cache state
                                        cache.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    saveNeeded = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            return saveNeeded;
        }

        @Override
        protected void onPostExecute(Boolean saveNeeded) {
            // Runs on the UI thread, and redraws only when the run reported a change and the list
            // view still exists.
            if (!isCancelled()) {
                if (saveNeeded && recyclerView != null) {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    // Receiver for player service
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // isPlayingCurrentPlaylist is also false while the player is unbound or no playlist is
            // loaded, so every broadcast is dropped in those cases as well.
            if (!isPlayingCurrentPlaylist()) {
                // Ignore broadcasts while the service plays a different playlist
                return;
            }
            if ("com.ValraDex.Humood_Al_Khudher.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.STATE");
                final int playerType = intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 0);
                // Update adapter state
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // A state change redraws every row so each one can show the new playback state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ValraDex.Humood_Al_Khudher.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the seek bar and time text to the broadcast position. This is skipped
                // while no seek bar view is held, for example after onStop.
                final SeekBar bar = seekBar;
                if (bar != null) {
                    final int pos = intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_POSITION", 0);
                    bar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.ValraDex.Humood_Al_Khudher.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.ValraDex.Humood_Al_Khudher.broadcast.TRACK_CHANGED".equals(action)) {
                // Track has changed
            } else if ("com.ValraDex.Humood_Al_Khudher.broadcast.ERROR".equals(action)) {
                final String msg = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.ERROR_MESSAGE");
                // The error text goes through setTrackTitle, which also stores it in statusText so
                // it survives a configuration change.
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    // Receiver for ringtone service
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Receiver for playlist manager service
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Turns playlist-manager results into screen and player state. A load or expansion
            // replaces the playlist, a failed load starts an expansion, and an expansion error
            // stops the refresh spinner.
            final String action = intent.getAction();
            if ("com.ValraDex.Humood_Al_Khudher.Podcast28928.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service
                // against the old list. It is also true when the service has no list yet.
                final boolean playlistMatchesService
                        = (audioService != null)
                        && ((audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // Repeat mode comes from the player's stored setting, with OFF as the default,
                // while the expanded case below uses the fixed OFF from getRepeatMode.
                final RepeatMode repeat = AudioService.storedRepeatMode(Podcast28928.this, RepeatMode.OFF);
                final ShuffleMode shuffle = getShuffleMode();
                final Playlist plist = Podcast28928_PlaylistManager.getCurrentPlaylist();
                if (plist != null) {
                    // Order matters: the new list gets its repeat and shuffle modes, is synced
                    // into the player, is attached to the adapter, and only then is handed to the
                    // manager to be saved.
                    playlist = plist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    savePlaylist();
                    if (playlistMatchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Rebuilds the menu so the go-to-current-track item is checked again against
                    // the new list.
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.ValraDex.Humood_Al_Khudher.Podcast28928.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to rebuilding the list from resources; the manager
                // answers that request with PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.ValraDex.Humood_Al_Khudher.Podcast28928.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Mirrors the load case, but requests no save, because expandPlaylist already
                // asked the manager to save after expanding. The refresh spinner that the
                // expansion started is stopped at the end.
                final boolean playing
                        = (audioService != null)
                        && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                final RepeatMode repeat = getRepeatMode();
                final ShuffleMode shuffle = getShuffleMode();
                final Playlist plist = Podcast28928_PlaylistManager.getCurrentPlaylist();
                if (plist != null) {
                    playlist = plist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshProgress();
            } else if ("com.ValraDex.Humood_Al_Khudher.Podcast28928.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.ValraDex.Humood_Al_Khudher.Podcast28928.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String value = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // valueOf throws IllegalArgumentException for a name outside
                    // PlaylistManagerStatus. Of the known values, only ERROR_EXPANDING has an
                    // effect: it stops the spinner.
                    final PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(value);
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
     * Hands a freshly loaded playlist to the player service, keeping the
     * current track index when the service already plays a matching playlist.
     *
     * @param newdata the new playlist
     */
    private void syncServicePlaylist(final Playlist newdata) {
        final AudioService player = audioService;
        if (player != null && newdata != null) {
            // With no list in the player, the new one is simply installed below, without
            // transferring the index or state.
            final Playlist olddata = player.getPlaylist();
            if (olddata != null) {
                Playlist.init();
                if (!olddata.matches((Object) playlist)) {
                    // The index transfer runs only when the player's list does not match the
                    // playlist field. A player holding an unrelated list keeps it, and nothing is
                    // installed.
                    if (!olddata.isSameAs(newdata)) {
                        return;
                    }
                    // Update track index
                    int index = olddata.getCurrentIndex();
                    // The old index is trusted only while it still points at the player's current
                    // item. Otherwise the item is searched for in the new list, first as an item
                    // and then by uri. Example: old index 4, with the player's item now at row 6
                    // of the new list, gives index 6.
                    if (index == -1 || !AudioItem.areSame(olddata.getItem(index), player.getCurrentItem())) {
                        final AudioItem item = player.getCurrentItem();
                        if (item != null) {
                            index = newdata.indexOf(item);
                            if (index == -1) {
                                index = newdata.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid result such as -1 leaves the new list's current index as it was.
                    if (newdata.isValidIndex(index)) {
                        newdata.setCurrentIndex(index);
                    }
                }
                // Carries the player's playback state into the new list so the rows can show it
                // straight away.
                newdata.state = player.getState();
            }
            player.setPlaylist(newdata);
            // Player type 2 is set at every hand-off to the player in this activity.
            player.playerType = 2;
        }
    }

    /**
     * Builds a track description to display to users.
     * 
     * @param item the item
     * @return the description
     */
    private String buildTrackDescription(final AudioItem item) {
        // Produces "Title (Artist, Album, Date) uri" with absent parts skipped, or just the uri
        // when there is no title. Example: title Ep1, artist Ann, no album and no date gives "Ep1
        // (Ann) uri". Whatever results is then wrapped in the listening_to string.
        String desc = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.date;
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);
                desc = title;
                if (hasArtist || hasAlbum || hasYear) {
                    desc += " (";
                    if (hasArtist) {
                        desc += artist;
                        if (hasAlbum) {
                            desc += ", " + album;
                        }
                        if (hasYear) {
                            // The raw date string is parsed by DateParser and printed as an
                            // abbreviated date.
                            desc += ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        desc += album;
                        if (hasYear) {
                            desc += ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        desc += DateUtils.formatDateTime(this,
                                DateParser.parse(year).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    desc += ")";
                }
                if (desc.length() > 0) {
                    desc += " ";
                }
                desc += item.uri;
            } else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    desc = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, desc);
    }

    // Below API 23, permission to write system settings comes with the install, so only newer
    // systems need the runtime check.
    private boolean canWriteSettings() {
        final boolean canWrite;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(Podcast28928.this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    private static boolean canUseExternalStorage() {
        final boolean available;
        final String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; read-only, removed or unmounted storage gives false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            available = true;
        } else {
            available = false;
        }
        return available;
    }

    @Override
    protected boolean isParentReachable() {
        final boolean reachable;
        // Answers with the shared helper's check for the material theme.
        if (themeHelper.isReachable(this, "material")) {
            reachable = true;
        } else {
            reachable = false;
        }
        return reachable;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28928_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchStatusColor, int swatchToolbarColor) {
        // -1 means there is no swatch colour; otherwise the status-bar swatch colour is stored as
        // toolbarColor.
        if (swatchStatusColor != -1) {
            toolbarColor = swatchStatusColor;
        }
    }

    private void requestWriteSettingsPermission(final int requestCode,
                                                final int trackIndex) {
        // The pending pair is stored first so the round trip through the settings screen can
        // resume. onActivityResult checks RC_WRITE_SETTINGS and calls setRingtoneWithPermission
        // with these values.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        final String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(message, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system page where the user lets this package write settings.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ValraDex.Humood_Al_Khudher"));
                        startActivityForResult(intent, RC_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Declining or dismissing the dialog drops the pending action.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }

        });
    }

    private void setRingtoneWithPermission(final int type,  final int trackIndex) {
        // Records the pending action. It then either runs the action at once, when storage write
        // permission is held, or asks for permission using the type as the request code. Example:
        // type 2 for track 7 requests with code 2, and a grant in onRequestPermissionsResult calls
        // setAsRingtone(7, TYPE_NOTIFICATION).
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests a rationale, the explanation dialog comes first, and its OK
            // button sends the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(message, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast28928.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }

                });
            } else {
                ActivityCompat.requestPermissions(Podcast28928.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // A type outside 1 to 3 does nothing here, but the pending pair is still cleared.
            switch (type) {
                case RC_READ_EXTERNAL_STORAGE_RINGTONE:
                    setAsRingtone(trackIndex, TYPE_RINGTONE);
                    break;
                case RC_READ_EXTERNAL_STORAGE_NOTIFICATION:
                    setAsRingtone(trackIndex, TYPE_NOTIFICATION);
                    break;
                case RC_READ_EXTERNAL_STORAGE_ALARM:
                    setAsRingtone(trackIndex, TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static String getEventName() {
        // Lower-cases the activity type to form the analytics event name.
        return "Podcast".toLowerCase() + "_event";
    }

    private void savePlaylist() {
        // The intent carries only the file name. The list itself is handed over through the
        // manager's shared current-playlist slot, which is set just before the service starts.
        final Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.Podcast28928.PlaylistManager.action.SAVE", null,
                this, Podcast28928_PlaylistManager.class);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME", "Podcast28928_playlist.json");
        Podcast28928_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startPlaylistLoad(final long maxAge) {
        // maxAge is in milliseconds. onCreate passes one day, or 0 when a track info dialog was
        // showing; onRestart passes one day. The manager answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED.
        final Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.Podcast28928.PlaylistManager.action.LOAD", null,
                this, Podcast28928_PlaylistManager.class);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME", "Podcast28928_playlist.json");
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void setupAdapter() {
        // Creates the adapter on the first call. Later calls swap in the current playlist and, if
        // the cache service is bound, its listing. The saved scroll row is restored each time, and
        // then any pending auto-play is attempted.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast28928));
        } else {
            final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheListing(cacheService);
                }
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // The auto-play index is consumed whether or not playback starts. Example: index 3
            // with a stopped player plays row 3; with the player paused on this same list nothing
            // plays, and the index is still reset to -1.
            if (autoPlayIndex >= 0) {
                final boolean playing = playlist.isSameAs(audioService.getPlaylist());
                // Plays only when the service is stopped, or is paused on a different
                // playlist. A service already busy with this list is left running.
                final boolean play
                        = audioService.isStopped() || (audioService.isPaused() && !playing);
                if (play) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (pendingAutoPlay) {
                final boolean playing = playlist.isSameAs(audioService.getPlaylist());
                final boolean play
                        = audioService.isStopped() || (audioService.isPaused() && !playing);
                if (play) {
                    playTrackAt(0);
                }
            } else {
                // With no auto-play request, the method returns before pendingAutoPlay is touched.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    private ShuffleMode getShuffleMode() {
        // As written this returns SEQUENTIAL; the fallbacks to the playlist and the player below
        // apply only when the starting mode is null.
        ShuffleMode mode = ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private static RepeatMode getRepeatMode() {
        // Fixed OFF, applied when an expanded list arrives.
        return RepeatMode.OFF;
    }

    private void restoreScrollPosition() {
        // Reads the row saved by saveScrollPosition from this activity's private preferences, or 0
        // when none was saved.
        final SharedPreferences state = getPreferences(MODE_PRIVATE);
        if (state != null) {
            final int index = state.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveScrollPosition() {
        // Saves the first fully visible row (0 when no row is fully visible), plus the list's
        // playback state and current track. commit writes synchronously, so the values are stored
        // before the caller goes on. Called from onPause and before a refresh.
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            final SharedPreferences state = getPreferences(MODE_PRIVATE);
            if (state != null) {
                final SharedPreferences.Editor editor = state.edit();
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

    private boolean isNewBadHtml(final String html) {
        // True only for a non-null uri other than the last one whose stats fetch failed. Example:
        // after a failure for uri A, asking about A gives false, so onPrepareDialog shows empty
        // stats instead of fetching again. lastBadHtml is volatile, so a failure recorded from the
        // loader callback is visible here.
        return (html != null && !html.equals(lastBadHtml));
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the player is bound, a list is loaded, and the player holds that same
        // list.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE marks a
        // device without a phone radio.
        final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startRefreshProgress() {
        // Expands the refresh action view when the item exists. Otherwise it only records the
        // request, so onCreateOptionsMenu starts the spinner once the menu is built.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    private void setCurrentTimeText(final String text) {
        // Looks up the time view on first use and keeps it; if the view is missing, the update is
        // skipped.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setAsRingtone(final int trackIndex, final int type) {
        // Checks, in order: storage mounted, playlist present, valid index, not a live stream, and
        // telephony when the type is ringtone. Each failure shows a toast and stops. Otherwise
        // SetRingtoneService receives the item, the playlist folder and the type.
        if (canUseExternalStorage()) {
            final AudioItem item;
            final Playlist plist = playlist;
            if (plist != null) {
                if (plist.isValidIndex(trackIndex)) {
                    item = plist.getItem(trackIndex);
                } else {
                    item = null;
                }
            } else {
                item = null;
            }
            if (plist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                return;
            }
            if (!hasTelephony() && type == TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            final Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.AUDIO_FOLDER", plist.folder);
            intent.putExtra("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(final int type) {
        // Maps a RingtoneManager type to its display name; any other value throws
        // IllegalArgumentException.
        final int typeResId;
        switch (type) {
            case TYPE_RINGTONE:
                typeResId = R.string.ringtone;
                break;
            case TYPE_NOTIFICATION:
                typeResId = R.string.notification_sound;
                break;
            case TYPE_ALARM:
                typeResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeResId);
    }

    private void stopRefreshProgress() {
        // Collapses the spinner when the item exists, and clears the pending flag whether or not
        // it does.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    private void expandPlaylist() {
        // Asks the manager to rebuild the list from the four track resource arrays. A list built
        // from only the path, modes and episode screen class goes into the manager's shared slot
        // first, and SAVE_AFTER_EXPANDING makes the manager save the result. The spinner started
        // here stops when PLAYLIST_EXPANDED or an expansion error arrives.
        final Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.Podcast28928.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast28928_PlaylistManager.class);
        final PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.path = "Podcast28928/podcast_playlist_3";
        builder.source = PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.activityClassName = "com.ValraDex.Humood_Al_Khudher.Podcast28928_Episode";
        Podcast28928_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28928_track_files);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast28928_track_titles);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast28928_track_descriptions);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast28928_track_types);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME", "Podcast28928_playlist.json");
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    @Override
    public final void onItemClick(final int index) {
        // Negative indices are ignored.
        if (index < 0) return;
        // Opens the episode screen for the row after AdLoader's interstitial step. CLEAR_TOP
        // closes any screens above an existing episode screen instead of stacking a new one, and
        // the list is passed through the manager's shared slot.
        final Intent intent = new Intent(this, Podcast28928_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast28928_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new AdIntentAction(this, intent));
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        // Group ids are the action codes that onContextItemSelected switches on, and every item id
        // is the row index. Example: long-pressing row 5, a remote episode that is not downloaded,
        // has cache state NONE and has downloads enabled, adds groups 11, 12 and 14 with id 5.
        // Group 18 is added as well when a resume position is stored.
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
			if (cacheService != null) {
				// Downloadable means remote, not a local file and not yet downloaded; everything
				// else takes the play-oriented branch further down.
				if (item != null && item.isRemote() && !item.isLocalFile()
						&& !cacheService.isDownloaded(item.uri)) {
                    /// DOWNLOADABLE TRACKS
                    final boolean downloadAllowed = downloadsEnabled;
					if (downloadAllowed) {
						final CacheItem.CacheState queueState;
						// Download is offered unless the episode is queued, downloading,
						// downloaded or playing. Download-and-play is also withheld while the
						// episode streams.
						final boolean addDownload = cacheService != null
								&& (queueState = cacheService.getState(item.uri)) != CacheItem.CacheState.QUEUED
								&& queueState != CacheItem.CacheState.DOWNLOADING
								&& queueState != CacheItem.CacheState.DOWNLOADED
								&& queueState != CacheItem.CacheState.PLAYING;
						if (addDownload) {
							final CacheItem.CacheState state = cacheService.getState(item.uri);
							if (state != CacheItem.CacheState.STREAMING) {
								menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, index, 0, R.string.audio_context_menu_download);
						}
					}
					final boolean cancelDownload
							= (cacheService != null
							&& cacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING);
					if (cancelDownload) {
						menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
					}
					final CacheItem.CacheState streamState;
					// Streaming is offered unless the episode is already streaming, downloading,
					// downloaded or playing.
					final boolean stream = cacheService != null
							&& (streamState = cacheService.getState(item.uri)) != CacheItem.CacheState.STREAMING
							&& streamState != CacheItem.CacheState.DOWNLOADING
							&& streamState != CacheItem.CacheState.DOWNLOADED
							&& streamState != CacheItem.CacheState.PLAYING;
					if (stream) {
						menu.add(14, index, 0, R.string.audio_context_menu_stream);
					}
					final boolean matchesService
							= (audioService != null && playlist.isSameAs(audioService.getPlaylist()));
					// For the player's current row, pause needs playback, and stop needs playback
					// or pause. Rewind needs a player position above 0; other rows use the
					// position stored in the cache instead.
					final boolean isCurrentItem = (matchesService && playlist.isCurrentIndex(index));
					if (isCurrentItem && audioService.isPlaying()) {
						menu.add(16, index, 0, R.string.audio_context_menu_pause);
					}
					if (isCurrentItem && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, index, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						final int position = cacheService.getValue(item.uri);
						if (position > 0) {
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
						}
					}
				} else {
                    /// NON-DOWNLOADABLE TRACKS
                    final boolean matchesService
                            = (audioService != null && playlist.isSameAs(audioService.getPlaylist()));
                    // This branch reads the playlist's own state instead of asking the player.
                    // Play is offered unless this row is current and Playing, pause while Playing
                    // or Preparing, and stop unless Stopped.
                    final boolean isCurrentItem = (matchesService && playlist.isCurrentIndex(index));
                    final PlaybackState state = playlist.state;
                    final boolean play
                            = (! isCurrentItem || state != PlaybackState.Playing);
                    if (play) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentItem) {
                        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        final boolean stop = (state != PlaybackState.Stopped);
                        if (stop) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        final int position = cacheService.getValue(item.uri);
                        if (position > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete is offered only for downloaded files.
                    if (item != null && cacheService.isDownloaded(item.uri)) {
						menu.add(19, index, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			// The share entry does not depend on the cache service being bound.
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Order matters. The list view is set up before any path below can call setupAdapter.
        // Saved state is restored before the playlist decision reads trackInfoShowing. The
        // auto-play extra is read before a synchronous build can consume it.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast28928_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
        	themeColor = AppUtils.getAppTitleId(this);
        }
        boolean wasShowingTrackInfo;
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = wasShowingTrackInfo;
            // These keys must match the ones written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running counts as a dialog that was showing.
            if (pendingItem != null) {
                wasShowingTrackInfo = true;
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
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            wasShowingTrackInfo = false;
        }
        final Intent intent = getIntent();
        // The auto-play extra is honoured only on a fresh start, so a rotation does not replay it.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // When the manager is already loading or expanding, no new request is made, and its
        // broadcast will deliver the list. A fresh start still works out whether the list is
        // expandable, and an expansion already under way gets its spinner.
        if (Podcast28928_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable
                        = Playlist.isExpandable(this,
                        R.array.Podcast28928_track_types,
                        R.array.Podcast28928_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Podcast28928_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        } else {
            playlistExpandable
                    = Playlist.isExpandable(this,
                    R.array.Podcast28928_track_types,
                    R.array.Podcast28928_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A one-day age limit applies normally; 0 is passed when returning with a track
                // info dialog shown or pending.
                final boolean wantNewPlaylist = (!trackInfoShowing && !wasShowingTrackInfo);
                startPlaylistLoad(wantNewPlaylist ? DateUtils.DAY_IN_MILLIS : 0);
            } else {
                // Lists that need no expansion are built synchronously from the resource arrays
                // and shown at once.
                final PlaylistBuilder builder = new PlaylistBuilder(this);
                builder.path = "Podcast28928/podcast_playlist_3";
                final PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Podcast28928_track_files,
                        R.array.Podcast28928_track_titles,
                        R.array.Podcast28928_track_descriptions,
                        R.array.Podcast28928_track_types);
                resourceBuilder.source = PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = RepeatMode.OFF;
                resourceBuilder.activityClassName = "com.ValraDex.Humood_Al_Khudher.Podcast28928_Episode";
                playlist = resourceBuilder.build();
                setupAdapter();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // When shareVisible is set, share is pinned with an icon; otherwise it is removed. The
        // refresh item is kept only while refreshNeeded is set, and a spinner requested before the
        // menu existed is started now.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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
        // Add refresh button if playlist is expandable
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Go-to-current-track is visible only when the player holds this list and the list has a
        // current index. Invalidating the menu after playlist or connection changes runs this
        // check again.
        final MenuItem currentItem = menu.findItem(R.id.goto_current_track);
        if (currentItem != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                final boolean matchesService = playlist.isSameAs(audioService.getPlaylist());
                final int currentIndex = playlist.getCurrentIndex();
                if (matchesService && currentIndex != -1) {
                    visible = true;
                }
            }
            currentItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Runs before every show. The info case fills each section (artist, album, year, listener
        // stats, description), showing heading, divider and text when the value is non-empty and
        // hiding all three otherwise. The load case starts the right metadata task for
        // pendingItem.
        super.onPrepareDialog(id, dialog);
        switch (id){
            case TRACK_INFO_DIALOG:
                if (trackInfoShowing) {
                    if (trackInfoView != null) {
                        TextView textView;
                        textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                textView.setText(trackInfoTitle);
                            } else {
                                textView.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View divider = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        divider = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        divider = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        divider = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        divider = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll runs after the new text has been laid
                                    // out. The offset is 0 for a new dialog and the stored one
                                    // after a configuration change.
                                    scrollView.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }

                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case LOAD_TRACK_INFO_DIALOG:
                final AudioItem item = pendingItem;
                if (item != null)
                    if (item.type.isLiveStream()) {
                        // Live streams fetch listener statistics unless the uri is the last one
                        // that failed; in that case the dialog opens at once with empty stats.
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            metadataTask = new MetadataFetcher(new MetadataFetcher.LoadListener() {

                                @Override
                                public void onMetadataLoaded(final ListenerStats info) {
                                    showTrackInfo(item, info, null);
                                }

                                @Override
                                public void onLoadError(final String uri, final int code) {
                                    // The failing uri is kept (codes -3 and -1 only) so later
                                    // calls to isNewBadHtml compare against it.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = uri;
                                    }
                                }

                            });
                            ((MetadataFetcher) metadataTask).execute(item.uri);
                        } else {
                            showTrackInfo(item, ListenerStats.empty(), null);
                        }
                    } else {
                        // Other items read the file's tags, from the bundled asset when the item
                        // is one and from the remote uri otherwise.
                        pendingItem = item;
                        final TrackInfoListener handler2 = new TrackInfoListener() {

                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                showTrackInfo(item, ListenerStats.empty(), info);
                            }

                        };
                        if (item.isAsset()) {
                            metadataTask
                                    = new AssetMetadataTask(handler2);
                            try {
                                String path = item.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    // Assets sit under the playlist folder when one is set; folder
                                    // audio and uri ep1.mp3 open audio/ep1.mp3.
                                    path = folder + "/" + path;
                                }
                                final AssetFileDescriptor afd = getAssets().openFd(path);
                                ((AssetMetadataTask) metadataTask).execute(afd);
                            } catch (final IOException e) {
                                // An asset that cannot be opened drops the task and the item and
                                // removes the spinner. The removal is posted, so it runs after
                                // this prepare call returns.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(LOAD_TRACK_INFO_DIALOG);
                                        }

                                    });
                                }
                            }
                        } else {
                            metadataTask = new RemoteMetadataTask(handler2);
                            ((RemoteMetadataTask) metadataTask).execute(item.uri);
                        }
                    }
                else if (handler != null) {
                    // With no pending item there is nothing to load, so the spinner is removed,
                    // again through a posted call.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(LOAD_TRACK_INFO_DIALOG);
                        }

                    });
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Each dialog is created once per id, until removeDialog. The info dialog's inflated view
        // is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Closing with OK or cancel ends the showing state, so the dialog is no
                        // longer restored.
                        trackInfoShowing = false;
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        trackInfoShowing = false;
                    }

                }).create();
                break;
            case LOAD_TRACK_INFO_DIALOG:
                final ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancelling the spinner cancels the running task and removes the dialog,
                        // so the next request builds a fresh one. With no task running, the dialog
                        // just closes.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(LOAD_TRACK_INFO_DIALOG);
                        }
                    }
                });

                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public void onDestroy() {
        // Cancels any metadata fetch and drops the pending item and the player reference before
        // the activity goes away.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    private void playTrackAt(final int index) {
        // Marks the row as current in the list. If the adapter has an item there and the player is
        // bound, it installs this list in the player and sends a play request with the index and
        // any saved resume position. Example: a stored value of 42000 for the uri is sent as
        // SEEK_TO 42000; a negative stored value sends none.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", index);
            if (cacheService != null) {
                final int seekPosition = cacheService.getValue(item.uri);
                if (seekPosition >= 0) {
                    intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_TO", seekPosition);
                }
            }
            startService(intent);
            // Makes the next setTrackTitle look up the view again.
            trackTitleView = null;
            // Binding with the same intent gives a connection when the player was not yet bound,
            // and bindRequested stops onStart from binding a second time.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void setTrackTitle(final String title) {
        // statusText is stored even when the view is missing, so the text still reaches the
        // instance state.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void showTrackInfo(final AudioItem item, final ListenerStats stats, final TrackInfo tags) {
        // May be called from a loader callback, so the dialog work is posted to the handler
        // created with the activity. That work removes the spinner, fills the fields, starts the
        // text at the top and shows the info dialog.
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(LOAD_TRACK_INFO_DIALOG);
                    fillTrackInfo(item, stats, tags);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(item.uri);
                }

            });
        }
    }

    // With statistics, the title becomes the item title, two line separators, then the song title.
    // For example, "Show" with song "Tune" gives "Show", a blank line, "Tune". Artist, album and
    // year come from a file's tags; without them they are cleared, so those sections stay hidden.
    private void fillTrackInfo(final AudioItem item, final ListenerStats stats, final TrackInfo tags) {
        final String shoutcast;
        // Stats count as present only when they are not the shared empty instance; the comparison
        // is by reference.
        if (stats != null && stats != ListenerStats.empty()) {
            final String newline = System.getProperty("line.separator");
            trackInfoTitle = stats.getSongTitle().length() > 0
                    ? item.title + newline + newline + stats.getSongTitle() : item.title;
            // A status of 0 selects the offline text; any other value selects online.
            shoutcast = getString(stats.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newline
                    + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)
                    + newline
                    + getString(R.string.metadata_peak_listeners, stats.peakListeners)
                    + newline
                    + getString(R.string.metadata_max_listeners, stats.maxListeners)
                    + newline
                    + getString(R.string.metadata_bitrate, stats.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Null tags clear these three fields, which hides their sections in onPrepareDialog.
        trackInfoArtist = tags != null ? tags.artist : "";
        trackInfoAlbum = tags != null ? tags.album : "";
        trackInfoYear = tags != null ? tags.year : "";
        trackInfoDescription = item.description;
    }

    private void setRepeatMode(final RepeatMode mode, final String toastText) {
        // Applies the mode to the player and the list, then stores its name in shared preferences
        // under REPEAT_MODE with a synchronous commit. Non-empty text is shown through one reused
        // Toast, so quick repeated taps update a single message instead of stacking several.
        final AudioService player = audioService;
        if (player != null) {
            player.setRepeatMode(mode);
        }
        final Playlist plist = playlist;
        if (plist != null) {
            plist.repeatMode = mode;
        }
        final SharedPreferences prefs = getSharedPreferences("com.ValraDex.Humood_Al_Khudher.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(Podcast28928.this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    private void showPermissionRationale(
            final String message,
            final DialogInterface.OnClickListener clickListener,
            final DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by its which argument.
        // Dismissing the dialog by back or an outside touch goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // Handled items return true; anything else goes to the base class.
        final int itemId = menuItem.getItemId();
        boolean handled = false;
        Intent intent;
        switch (itemId) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll row first, so the expanded list, restored through setupAdapter,
                // opens at the same place.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
            {
                // Shuffle choices change only the list, not the player.
                final ShuffleMode mode = ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = mode;
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_on:
            {
                final ShuffleMode mode = ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = mode;
                    handled = true;
                }
                break;
            }
            // Repeat choices go through setRepeatMode without a toast, and only when a list
            // exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    final RepeatMode mode = RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    final RepeatMode mode = RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    final RepeatMode mode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.share:
            {
                String description = "";
                // With an active player, the text is the now-playing line (unless it equals the
                // no-track text) followed by the current uri. Otherwise it is the description of
                // the list's current item. Failing both, the app name is used inside the
                // listening_to string.
                if (audioService != null && audioService.isActive()) {
                    final String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, text);
                    }
                    final AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = buildTrackDescription(playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                	description = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    final boolean matchesService = playlist.isSameAs(audioService.getPlaylist());
                    final int currentIndex = playlist.getCurrentIndex();
                    // A current track opens its episode screen and leaves before the toast; every
                    // other case shows no_current_track.
                    if (matchesService && currentIndex != -1) {
                        intent = new Intent(this, Podcast28928_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast28928_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        return (handled || super.onOptionsItemSelected(menuItem));
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Returning from the write-settings page resumes the pending ringtone action when the
        // permission is now held and both pending values are set; otherwise the pending pair is
        // dropped. Every result still reaches the base class.
        if (requestCode == RC_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner into the same container that onCreate uses once a delayed ad load is
        // signalled.
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            // Play installs this list in the player and plays its current index, or index 0 when
            // there is no list. Pause and stop go straight to the player.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    final Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    playIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                    final String eventName = Podcast28928.getEventName();
                    final String label = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // While the player holds this list, previous and next go to the player. Otherwise
                // only the list's current index moves and the rows redraw. Example: with another
                // list playing and row 2 current in sequential order, next makes row 3 current
                // here without touching the player.
                if (isPlayingCurrentPlaylist()) {
                    final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(TrackAdvance.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                final String message;
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    final ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    final ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast at each
                // step. A missing list or mode counts as OFF.
                final RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : RepeatMode.OFF;
                final String toastText;
                switch (mode) {
                    case OFF:
                        toastText = getString(R.string.repeating_current_song);
                        setRepeatMode(RepeatMode.ONE_TRACK, toastText);
                        break;
                    case ONE_TRACK:
                        toastText = getString(R.string.repeating_all_songs);
                        setRepeatMode(RepeatMode.ALL_TRACKS, toastText);
                        break;
                    case ALL_TRACKS:
                        toastText = getString(R.string.repeat_is_off);
                        setRepeatMode(RepeatMode.OFF, toastText);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The group id selects the action and the item id selects the row; an id of -1 falls
        // through to the base class. Handled groups return true even when a guard skips the work.
        final int id = item.getItemId();
        if (id != -1) {
            final Playlist plist = playlist;
            Intent intent = null;
            switch (item.getGroupId()) {
                case 1:
                    // Ringtone, notification and alarm first need permission to write settings,
                    // then storage permission inside setRingtoneWithPermission.
                    if (ringtonePermitted) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(RC_READ_EXTERNAL_STORAGE_RINGTONE, id);
                        } else {
                            requestWriteSettingsPermission(RC_READ_EXTERNAL_STORAGE_RINGTONE, id);
                        }
                    }
                    break;
                case 2:
                    if (notificationPermitted) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(RC_READ_EXTERNAL_STORAGE_NOTIFICATION, id);
                        } else {
                            requestWriteSettingsPermission(RC_READ_EXTERNAL_STORAGE_NOTIFICATION, id);
                        }
                    }
                    break;
                case 3:
                    if (alarmPermitted) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(RC_READ_EXTERNAL_STORAGE_ALARM, id);
                        } else {
                            requestWriteSettingsPermission(RC_READ_EXTERNAL_STORAGE_ALARM, id);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        if (plist != null) {
                            final AudioItem share = plist.getItem(id);
                            if (share != null) {
                                String description = buildTrackDescription(share);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, AppUtils.getAppName(this,
                                            themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (plist != null) {
                        final AudioItem info = plist.getItem(id);
                        if (info != null) {
                            // Only stores the item and opens the spinner; onPrepareDialog starts
                            // the fetch.
                            pendingItem = info;
                            showDialog(LOAD_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                case 11:
                {
                    if (plist != null) {
                        final AudioItem episode = plist.getItem(id);
                        if (episode != null) {
                            if (episode.isRemote() && !episode.type.isLiveStream()) {
                                // A fresh request code keeps this track's pending play intent
                                // apart from others. The download goes through the bound cache
                                // service, or, when the service is not bound, as a DOWNLOAD intent
                                // carrying the auto-play extras.
                                final int requestCode = RequestCodes.next();
                                final PendingIntent autoplayIntent
                                        = createPlayPendingIntent(this, playlist, id,
                                        episode.title, requestCode);
                                if (autoplayIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.download(episode.uri, false, true, autoplayIntent);
                                    } else {
                                        intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", episode.uri);
                                        intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY", true);
                                        intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        startService(intent);
									}
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }
                case 12:
                {
                    // Download only, for remote episodes that are not live streams, through the
                    // bound service or a DOWNLOAD intent with auto-play off.
                    if (plist != null) {
                        final AudioItem episode = plist.getItem(id);
                        if (episode != null&&episode.isRemote()) {
                            if (!episode.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(episode.uri, false);
                                } else {
                                    intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", episode.uri);
                                    intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY", false);
                                    startService(intent);
								}
							}
                        }
                    }
                    break;
                }
                case 13:
                {
                    AudioItem episode;
                    // Cancelling needs the bound service; while it is unbound nothing happens.
                    if (plist != null && cacheService != null) {
                        episode = plist.getItem(id);
                        if (episode != null) {
                            cacheService.cancelDownload(episode.uri);
                        }
                    }
                    break;
                }
				case 14:
                case 15:
                    // Stream and play both start the row through playTrackAt, which resumes at the
                    // stored position.
                    playTrackAt(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null && plist != null) {
                        // Pause and stop act only when the row is the player's current track in
                        // this list.
                        final boolean matchesService = plist.isSameAs(audioService.getPlaylist())
                                && plist.isCurrentIndex(id);
                        if (matchesService) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && plist != null) {
                        final boolean matchesService = plist.isSameAs(audioService.getPlaylist())
                                && plist.isCurrentIndex(id);
                        if (matchesService) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && plist != null) {
                        final boolean matchesService = plist.isSameAs(audioService.getPlaylist())
                                && plist.isCurrentIndex(id);
                        boolean updated = false;
                        // Rewind seeks the player to 0 for the current row and resets the stored
                        // resume position; for other rows only the stored position is reset. The
                        // rows redraw when either happens.
                        if (matchesService) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setValue(plist.getUri(id), 0);
                            }
                            updated = true;
                        } else if (cacheService != null) {
                            cacheService.setValue(plist.getUri(id), 0);
                            updated = true;
                        }
                        if (updated) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                {
                    AudioItem episode;
                    if (plist != null) {
                        episode = plist.getItem(id);
                        if (episode != null) {
                            // Deletion goes through the bound service, or through a DELETE intent
                            // when the service is unbound; the DELETED broadcast later shows the
                            // toast.
                            if (cacheService != null) {
                                cacheService.delete(episode.uri);
                            } else {
                                intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", episode.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    static PendingIntent createPlayPendingIntent(final Context context,
                                                 final Playlist playlist,
                                                 final int position,
                                                 final String title,
                                                 final int requestCode) {
        // With flag 0, an existing pending intent with the same request code and a matching intent
        // is reused, and extras do not count in that match. Callers therefore pass a new code from
        // RequestCodes.next() to keep each track's extras.
        final PendingIntent playIntent = PendingIntent.getService(context,
                requestCode, createPlayIntent(context, playlist, position, title), 0);
        return playIntent;
    }

    private static Intent createPlayIntent(final Context context, final Playlist playlist,
                                           final int position, final String title) {
        // Builds the play request for AudioService. It carries the track index, player type 2, the
        // list id when a list is given, the manager's action prefix, the title when non-empty, and
        // a pending intent that starts the manager's load of the saved playlist file.
        final Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", position);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYLIST_ID", playlist.id);
        }
        final String prefix = Podcast28928_PlaylistManager.getActionPrefix();
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYLIST_MANAGER_PREFIX", prefix);
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TITLE", title);
        }
        final Intent loadIntent = Podcast28928_PlaylistManager
                .createLoadIntent(context, "Podcast28928_playlist.json");
        final int loadRequestCode = RequestCodes.next();
        final PendingIntent loadPendingIntent = PendingIntent.getService(context,
                loadRequestCode, loadIntent, 0);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll row every time the screen leaves the foreground, and clears the
        // configuration-change flag.
        saveScrollPosition();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the coming teardown as a configuration change.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode, final String[] permissions, final int[] grantResults) {

        switch (requestCode) {
            case RC_READ_EXTERNAL_STORAGE_RINGTONE:
            {
                // A grant for codes 1 to 3 sets the pending track as the matching type. A denial,
                // or an empty result such as an interrupted request gives, does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, TYPE_RINGTONE);
                }
                break;
            }
            case RC_READ_EXTERNAL_STORAGE_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, TYPE_NOTIFICATION);
                }
                break;
            }
            case RC_READ_EXTERNAL_STORAGE_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, including codes handled by the base
        // class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on return. An EXPANDED status expands again, SAVED
        // reloads with a one-day limit, and other statuses leave the list as it is.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            final PlaylistManagerStatus status = Podcast28928_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match the ones read in onCreate. The dialog's scroll offset is captured
        // only while the dialog is showing and its view exists.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            final View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Reads the play mode, binds the player, starts and binds the cache service, and registers
        // the receivers. Each step is guarded, so repeated starts without a stop do not bind or
        // register twice.
        super.onStart();

        // Read the play mode from the preferences
        streamMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind player service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The player is only bound here, not started; BIND_AUTO_CREATE creates it if needed.
            final Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Start and bind cache service and open cache
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            final Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, and BIND_IMPORTANT raises its
            // priority while the binding lasts.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            // When the service is already bound, this switches it to the shared cache file and
            // merges this activity's own file into it, the same steps cacheConnection runs on
            // connect.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Podcast28928_cache.dat");
        }

        // Set up broadcast receivers
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ValraDex.Humood_Al_Khudher.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ValraDex.Humood_Al_Khudher.Podcast28928.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ValraDex.Humood_Al_Khudher.Podcast28928.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ValraDex.Humood_Al_Khudher.Podcast28928.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ValraDex.Humood_Al_Khudher.Podcast28928.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ValraDex.Humood_Al_Khudher.Podcast28928.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    // Service call-backs
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            // The service object comes from the binder's serviceReference and may be null, so every
            // later use checks it.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            // An empty player gets this list and is activated. A player holding the same list is
            // kept and its instance adopted, so indices and states match the service. A player
            // busy with another list is left alone.
            serviceBound = true;
            if (playlist != null && audioService != null) {
                final Playlist plist = audioService.getPlaylist();
                if (plist == null || plist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else {
                    final boolean playlistMatchesService
                            = playlist.isSameAs(plist);
                    if (playlistMatchesService) {
                        playlist = plist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(plist);
                        }
                    }
                }
                // Reconciles the cache marks now that the player's state is known.
                cacheTask = new CacheUpdateTask();
                if (cacheTask != null) {
                    cacheTask.execute();
                }
                // Unlike setupAdapter, auto-play here starts without checking whether the player
                // is stopped or paused.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            // Rebuilds the menu so go-to-current-track reflects the new connection.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            // Only the flag changes; the last player reference stays until onDestroy.
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            // Makes the shared cache file current and merges this activity's file into it, then
            // attaches the listing to the adapter and reconciles the marks.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Podcast28928_cache.dat");
            if (audioService != null && playlist != null) {
                final boolean playlistMatchesService
                        = playlist.isSameAs(audioService.getPlaylist());
                if (playlistMatchesService) {
                    audioService.setActive(true);
                }
            }
            final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheListing(cacheService);
            }
            cacheTask = new CacheUpdateTask();
            if (cacheTask != null) {
                cacheTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            // Detaches the listing from the adapter so the rows stop reading from a disconnected
            // service.
            cacheBound = false;
            playlistSource = null;
            final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheListing((CacheListing)null);
            }
        }
    };

    @Override
    public void onStop() {
        super.onStop();
        // Saves an expandable list unless the manager is already saving or expanding it.
        if (playlistExpandable
                && !Podcast28928_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds even a bind that is still pending, then detaches the cache listing from the
        // rows.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Detach the cache listing from the adapter
        final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheListing((CacheListing)null);
        }
        // The save request is sent before unbinding, while the cache service reference is still
        // set.
        AudioCacheService.requestSave(this, cacheService);
        if (cacheBound || cacheStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Drops cached views and collapses any spinner, so the next start looks the views up
        // again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screen class names come from a resource array.
        final String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

}
