/*
 * Runs the podcast list screen. It obtains a playlist, shows it in a RecyclerView through
 * AudioListAdapter, and drives playback and downloads through AudioService and AudioCacheService.
 * A playlist is either built directly from resource arrays or, when Playlist.isExpandable says so,
 * requested from Podcast28921_PlaylistManager with LOAD, EXPAND and SAVE intents whose results
 * come back as local broadcasts. onStart binds both services and registers four receivers, and
 * onStop saves, unbinds and unregisters, so the service fields are usable only between those two
 * calls. PlaylistCacheTask reconciles cache entries with files on disk and with the service's play
 * state after each cache connection or cache load.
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
 * Podcast screen: lists the episodes of the playlist and controls their
 * playback and download through AudioService and AudioCacheService.
 */
public class Podcast28921 extends AndromoActivity
    implements View.OnClickListener,
               AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Shared by every instance of the screen. isParentReachable delegates to it with the key
     * "material" and returns its answer unchanged.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * Gates the "download" and "download and play" entries (context groups 12 and 11) in
     * onCreateItemContextMenu. Being static, it holds one value for all instances, and by Java
     * rules it starts as false.
     */
    private static boolean cacheEnabled;

    /**
     * A pass on a worker thread that walks the playlist and corrects each cache entry's downloaded
     * flag and play state. It returns true when it wrote anything, so that onPostExecute refreshes
     * the list once rather than per item. A new task is started from the audio connection, the
     * cache connection and the cache LOADED broadcast, and onStop cancels the one held in
     * cacheTask.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
        public PlaylistCacheTask() {}

        @Override
        protected final Boolean doInBackground(Void... params) {

            // The field is read once into a local. If onStop sets audioCacheService to null while
            // the pass runs, the loop keeps using the service it started with instead of reading a
            // null field halfway through.
            final AudioCacheService audioCacheService = Podcast28921.this.audioCacheService;
            // There is nothing to reconcile until both the playlist and the cache service exist.
            // Returning false tells onPostExecute not to refresh the list.
            if (playlist == null || audioCacheService == null) {
                return false;
            }

            // Holds the external-storage check made below, not a per-item state. It is the first
            // term of every exists test, so an unmounted card makes all those tests false.
            boolean isDownloaded = false;
            boolean changed = false;
            String uri = null;
            boolean resumeQueued = false;

            // Both storage checks are taken once per run. While storage is unavailable, exists
            // below is false for every item, so every cached entry loses its cached flag and every
            // DOWNLOADED entry falls back to NONE. The second check only decides whether QUEUED
            // downloads are restarted.
            isDownloaded = StorageUtils.isExternalStorageAvailable();
            resumeQueued = StorageUtils.isAutoDownloadEnabled();

            // With the audio service bound, the pass also copies the service's play state into the
            // cache. The branch without the service only verifies download flags and leaves
            // PLAYING and STREAMING marks as they are.
            if (audioService != null) {

                // The service's current item is trusted only when the service holds this same
                // playlist. Otherwise an empty item is compared, and isPlaylistInService being
                // false makes every PLAYING or STREAMING entry count as stale below.
                boolean isPlaylistInService = playlist.isSameAs(audioService.getPlaylist());
                AudioItem currentItem = (isPlaylistInService) 
                                        ? audioService.getCurrentItem()
                                        : AudioItem.empty();

                int count = playlist.size();
                // isCancelled is checked before each item, so a cancel(true) from onStop ends the
                // pass between items rather than after the whole list.
                for (int i = 0; (i < count) && !isCancelled(); i++) {

                    AudioItem item = playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    // Kept in the outer variable because every cache call in this step, including
                    // the state write for the current track, is keyed by this uri.
                    uri = item.uri;

                    boolean isCurrentTrack = item.isSameAs(currentItem);

                    // Only entries the cache already knows are verified here. The current-track
                    // block after this one runs whether or not the uri is cached.
                    if (audioCacheService.contains(uri)) {
                        CacheItem cacheItem = audioCacheService.getItem(uri);

                        // The downloaded flag and the DOWNLOADED state are handled apart. A
                        // flagged entry is only verified and loses its flag if the file is gone.
                        // An unflagged entry in state DOWNLOADED is promoted when its file exists
                        // and reset to NONE when it does not.
                        if (cacheItem.downloaded) {
                            // Check if file exists
                            boolean exists = (isDownloaded && 
                                              cacheItem.fileName != null && 
                                              cacheItem.fileName.length() > 0 &&
                                              audioCacheService != null &&
                                              (new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()));

                            // Cached file is gone; clear the flag
                            if (!exists) {
                                audioCacheService.setDownloaded(uri, false);
                                // Any write to the cache sets changed, which is the only thing
                                // that makes onPostExecute notify the adapter.
                                changed = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            
                            // Check if download completed
                            boolean exists = (isDownloaded && 
                                              cacheItem.fileName != null && 
                                              cacheItem.fileName.length() > 0 &&
                                              audioCacheService != null &&
                                              (new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()));
                            
                            // Example: a finished download whose file name resolves through
                            // getFilePath to an existing file gets its downloaded flag set. The
                            // same entry with storage unmounted drops to state NONE in the else
                            // branch.
                            if (exists) {
                                audioCacheService.setDownloaded(uri, true);
                            } else {
                                audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                            }

                            // Both outcomes write to the cache, so the list is refreshed whichever
                            // path was taken.
                            changed = true;
                        }

                        CacheItem.CacheState itemState = cacheItem.state;

                        // QUEUED downloads are restarted only when StorageUtils.isAutoDownloadEnabled()
                        // allows it, and never for live streams or non-remote items.
                        if (resumeQueued && itemState == CacheItem.CacheState.QUEUED) {
                            if (item.isRemote() && !item.type.isLiveStream()) {
                                // The same two-argument download call that the context menu's
                                // plain download entry makes, so a resumed download behaves like
                                // one the user started.
                                audioCacheService.download(item.uri, false);
                            }
                        }
                        else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                            // A PLAYING or STREAMING mark is kept only for the service's current
                            // track in this playlist, and any other entry is set to STOPPED.
                            // Example: after the service moves from track 2 to track 3, the
                            // leftover PLAYING on track 2 becomes STOPPED here, and track 3 gets
                            // its state in the block below.
                            if (!isPlaylistInService || !isCurrentTrack) {
                                audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }                           
                    }

                    // Writes the live play state for the service's current track. A service that
                    // is neither playing nor paused reaches the continue, so that entry is not
                    // written and changed stays as it was.
                    if (isPlaylistInService && isCurrentTrack) {                            
                        CacheItem.CacheState state = CacheItem.CacheState.NONE;

                        // Streaming is tested only inside the playing case. A paused stream is
                        // therefore recorded as PAUSED, and a playing stream as STREAMING rather
                        // than PLAYING.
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

                        audioCacheService.setState(uri, state);                            
                        changed = true;
                    }                   
                }               
            } else {
                // Without the audio service there is no play state to copy. This loop repeats only
                // the file checks, with the same rules for the downloaded flag and the DOWNLOADED
                // state.
                int count = playlist.size();
                for (int i = 0; (i < count) && !isCancelled(); i++) {

                    AudioItem item = playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    uri = item.uri;

                    if (audioCacheService.contains(uri)) {
                        CacheItem cacheItem = audioCacheService.getItem(uri);

                        if (cacheItem.downloaded) {
                            // Check if file exists
                            boolean exists = (isDownloaded && 
                                              cacheItem.fileName != null && 
                                              cacheItem.fileName.length() > 0 &&
                                              audioCacheService != null &&
                                              (new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()));

                            // Cached file is gone; clear the flag
                            if (!exists) {
                                audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            
                            // Check if download completed
                            boolean exists = (isDownloaded && 
                                              cacheItem.fileName != null && 
                                              cacheItem.fileName.length() > 0 &&
                                              audioCacheService != null &&
                                              (new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()));
                            
                            if (exists) {
                                audioCacheService.setDownloaded(uri, true);
                            } else {
                                audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                            }

                            changed = true;
                        }
                    }
                }               
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            if (isCancelled()) {
                // Work was cancelled, don't notify the adapter
                return;
            }

            // The whole list is refreshed with notifyDataSetChanged instead of per row, because
            // the pass does not record which rows it changed.
            if (changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Cancellation needs no cleanup. Writes already made to the cache stay, and the list is
         * not refreshed.
         */
        @Override
        protected final void onCancelled() {}
    }

    /**
     * Wraps buildPlayIntent in a service PendingIntent. PendingIntent matching ignores extras, so
     * callers pass a fresh RequestCodes.next() value to keep intents for different tracks from
     * being treated as one. With flags 0, an intent that does match reuses the existing
     * PendingIntent.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackNumber, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackNumber, title), 0);
    }

    /**
     * Builds the PLAY intent for AudioService that a download-and-play request hands to the cache
     * service. It carries the track index, player type 2, the playlist id when there is a
     * playlist, the PlaylistManager action prefix and a non-empty title. It also embeds a pending
     * LOAD intent for playlistFilename as PLAYLIST_LOAD_INTENT.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackNumber, String title) {
        Intent serviceIntent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.PLAY", null, context, AudioService.class);
        serviceIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", trackNumber);
        serviceIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            serviceIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYLIST_ID", playlist.id);
        }            
        serviceIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYLIST_MANAGER_PREFIX", Podcast28921_PlaylistManager.getActionPrefix());

        // A null or empty title is left out, so the TITLE extra is absent rather than empty.
        if (title != null && !title.isEmpty()) {
            serviceIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TITLE", title);
        }

        Intent loadIntent = Podcast28921_PlaylistManager.newLoadIntent(context, Podcast28921.playlistFilename);
        // Each call draws its own request code, so the nested load PendingIntent of one play
        // intent is not merged with that of another.
        PendingIntent pendingLoadIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);

        serviceIntent
            .putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYLIST_LOAD_INTENT", 
                      pendingLoadIntent);
        return serviceIntent;
    }

    /**
     * Builds share text for one item, passed through the listening_to format. With a title the
     * text is "title (album, artist, date) uri", keeping only the parts present. Without a title
     * it is the bare uri. With neither title nor uri the format gets an empty string. Example:
     * title "Ep 1", artist "Host", no album or date, uri "e1.mp3" gives "Ep 1 (Host) e1.mp3"
     * inside the format.
     */
    private String describeItem(AudioItem item) {
        String itemDescription = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                title = item.uri;
                // title serves only as a check here. The description itself is the uri, and an
                // empty uri leaves the description empty.
                if (title != null && title.length() > 0) {
                    itemDescription = item.uri;
                }
            }
            else {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // The parenthesised part is added only when at least one of album, artist or date
                // is non-empty. A title alone is followed directly by the space and the uri.
                if (haveAlbum || haveArtist || haveYear) {
                    String tempDescription = title + " (";
                    if (haveAlbum) {
                        tempDescription += album;
                        if (haveArtist) {
                            tempDescription += ", " + artist;
                        }
                        if (haveYear) {
                            // The raw date string goes through DateParser and is then rendered as
                            // an abbreviated, locale-formatted date (FORMAT_ABBREV_ALL |
                            // FORMAT_SHOW_DATE), after a comma that separates it from the album.
                            Date yearDate = DateParser.parse(year);
                            tempDescription += (", " + DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                        }
                    }
                    else if (haveArtist) {
                        tempDescription += artist;
                        if (haveYear) {
                            Date yearDate = DateParser.parse(year);
                            tempDescription += (", " + DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                        }
                    }
                    else if (haveYear) {
                        // With neither album nor artist, the date is the first part inside the
                        // parentheses, so no leading comma is written.
                        Date yearDate = DateParser.parse(year);
                        tempDescription += (DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                    }
                    tempDescription += ")";
                    title = tempDescription;
                }

                // A single space separates the title part from the uri appended next.
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;

                itemDescription = title;
            }
        }

        return getString(R.string.listening_to, itemDescription);
    }
    
    /**
     * Result of Playlist.isExpandable over the track type and file arrays. When true, the playlist
     * comes through PlaylistManager LOAD and EXPAND requests instead of being built in onCreate.
     * It is saved as PlaylistIsExpandable across recreation.
     */
    private boolean playlistExpandable;

    /**
     * The refresh action whose action view is expanded while a refresh runs. It is null before the
     * menu is created and whenever needRefresh removed the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set by showRefreshing when no menu item exists yet, so that onCreateOptionsMenu can start
     * the progress display later. It is saved as StartProgressWhenActionReady.
     */
    private boolean refreshing;
    /**
     * Keeps the refresh item in the options menu. onCreate sets it whenever the playlist is
     * expandable.
     */
    private boolean needRefresh;

    /**
     * The playlist shown in the list. It is replaced by the service's own instance when that one
     * isSameAs this, and by PlaylistManager's current playlist after a LOADED or EXPANDED
     * broadcast.
     */
    private Playlist playlist;

    /**
     * When true, the next refreshAdapter or audio connection with a playlist present starts track
     * 0. onCreate sets it to false on every creation.
     */
    private boolean autoPlayOnLoad;

    // Retained UI state
    private String statusText;
    private CacheListing cacheSelection;

    // Controls for direct manipulation
    private TextView trackTitleView;
    /**
     * Read by seekBarUpdater and by POSITION_CHANGED. Both skip their work while it is null, as
     * after onStop.
     */
    private SeekBar seekBar;
    /**
     * Found lazily by setCurrentTimeText. The blinker and the seek updater write through it only
     * when it is non-null.
     */
    private TextView currentTimeView;

    // Service bindings and service providers
    private AudioService audioService;
    /**
     * Set in onServiceConnected and cleared on disconnect or in onStop. playTrackAt binds again
     * when it is false.
     */
    private boolean audioBound = false;
    /**
     * Marks a bindService call made but not yet undone, so onStart does not bind twice. onStop
     * unbinds when either flag is set and then clears both.
     */
    private boolean audioBindRequested = false;
    private AudioCacheService audioCacheService;
    /**
     * Same pairing as the audio flags. The cache service is also started, not only bound, in
     * onStart.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;

    /**
     * The four receivers are registered with this manager, so they get only broadcasts sent
     * locally inside the app.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop. A
     * non-null field therefore means "registered", which is what the null checks in onStart rely
     * on.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Each flag gates one context-menu action: ringtone, notification sound and alarm for groups
     * 1, 2 and 3. With a flag false, the matching group does nothing in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false; 
    private boolean alarmEnabled = false; 
    /**
     * shareEnabled adds the per-item share entry (group 4). shareMenuEnabled keeps the share item
     * in the options menu; otherwise onCreateOptionsMenu removes it.
     */
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;
    
    // Cache interaction
    private PlaylistCacheTask cacheTask;

    // Track Info Handling
    MetadataLoader trackInfoTask;
    /**
     * The item whose info is being fetched. While non-null it is saved as GettingTrackInfo, and
     * onCreate treats a restored value as pending track info. showTrackInfo or a failure clears
     * it.
     */
    AudioItem trackInfoItem;
    /**
     * These texts fill the sections of the info dialog in onPrepareDialog, and each is saved and
     * restored under its own key. An empty or null value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's ScrollView. It is captured in onSaveInstanceState and
     * reapplied after the description text is set.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog is meant to be up. onPrepareDialog fills the dialog only when it
     * is set, and OK or cancel clears it.
     */
    boolean showingTrackInfo;
    /**
     * The last uri whose stream metadata fetch failed with code -3 or -1. isNewHtml compares
     * against it so the same failing stream is not fetched again. volatile makes a write from any
     * thread visible to the others.
     */
    volatile String lastBadHtml;
    /**
     * Inflated in onCreateDialog for dialog 2 and kept so that onPrepareDialog and
     * onSaveInstanceState can reach its child views.
     */
    private View trackInfoView;

    // Support for rotation events
    private int lastRotation = -1;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    // Manage streams
    private PlaybackMode streamType = PlaybackMode.STREAM;
    // End streams

    // UI Elements
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Manage last position
    private int savedPosition = -536870913;
    private int lastPosition = -536870913;

    /**
     * Flipped on each blinker tick to alternate the visibility of the time text.
     */
    private boolean blinkState = false;
    
    // Toggles the visibility of the current time text
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the current flag and then flips it. Starting from false, the ticks
            // give INVISIBLE, VISIBLE, INVISIBLE and so on. With no time view, nothing changes and
            // the flag stays put.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    // Updates the seek bar every second while playing
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            // Reads the service position and reschedules itself one second later only while the
            // service is playing, so polling ends by itself on pause or stop.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position. The bar is then set to -1 and the text
                    // shows 0:00 instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Created with the activity on the main thread. Fetch callbacks post their dialog changes
     * through it so that they run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * A single Toast is reused, so that quick repeated repeat-mode taps replace the text instead
     * of queueing several toasts.
     */
    private Toast toast = null;

    // Get track to start playback
    private int autoPlayTrack = -1;

    /**
     * Keeps the last toolbar swatch that was not -1.
     */
    private int toolbarSwatch;

    /**
     * -1 means unset, and onCreate fills it from AppUtils.getAppTitleId. The value is passed to
     * AppUtils.getAppName when share text falls back to the app name.
     */
    int swatchColor = -1;

    /**
     * DEFAULT_PLAYLIST_ID is given to both the resource-built playlist and the template playlist
     * as the episode screen's class name, by which that screen adopts the service's playlist.
     */
    static final String DEFAULT_PLAYLIST_ID = "com.ValraDex.Humood_Al_Khudher.Podcast28921_Episode";
    /**
     * The file PlaylistManager loads, expands into and saves. The same name is embedded in play
     * intents' nested load intent.
     */
    static final String playlistFilename = "Podcast28921_playlist.json";
    static final String manualPlaylistPath = "Podcast28921/podcast_playlist_4";
    /**
     * On each cache connection the main file is selected and the alternate file is merged into it
     * and deleted. A LOADED broadcast for either name starts a new cache pass.
     */
    static final String cacheFilename = "audio_cache.dat";
    static final String alternateCacheFilename = "Podcast28921_cache.dat";

    // Static helpers
    private static String buildEventName() {
        // Yields "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Only the MEDIA_MOUNTED state counts. setAsRingtone stops with a toast on any other state.
     */
    private static boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }

    // Core methods
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onCreate restores retained state, then takes one of three playlist paths: wait for a
        // PlaylistManager job already running, ask PlaylistManager to load a saved or expanded
        // playlist, or build the playlist from resource arrays at once.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast28921_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes must not alter the RecyclerView's own size, which lets it skip relayout on
        // notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only while still -1.
        if (swatchColor == -1) {
            swatchColor = AppUtils.getAppTitleId(this);
        }

        boolean trackInfoPending;

        if (savedInstanceState != null) {          
            // trackInfoPending starts from showingTrackInfo and becomes true if a fetch item was
            // saved. It later picks the max age for the playlist load.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The key must match the one written in onSaveInstanceState exactly, "LastBad7Html",
            // or the failed uri is lost.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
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
                // Puts a restored status or error message back into the track title view.
                setTrackTitle(statusText);
            }

            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Launch extras are read only on first creation. After recreation autoPlayTrack stays -1,
        // so a track named in the launch intent is not started a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnLoad = false;

        // When PlaylistManager is already loading or expanding, no new request is sent, and its
        // LOADED or EXPANDED broadcast supplies the playlist. On first creation expandability is
        // still computed so that the refresh item appears.
        if (Podcast28921_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28921_track_types, R.array.Podcast28921_track_files);
                needRefresh = playlistExpandable;
            }
            if (Podcast28921_PlaylistManager.isExpanding(this)) {
                // The progress display is shown only for expansion, not for a plain load.
                showRefreshing();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28921_track_types, R.array.Podcast28921_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A normal open accepts a saved playlist up to 86,400,000 ms, that is 24 hours,
                // old. While track info is showing or pending, a max age of 0 is sent instead.
                boolean expanded = (!showingTrackInfo && !trackInfoPending);
                loadPlaylistWithMaxAge(
                                expanded
                                    ? 86400000L
                                    : 0L);
            }
            else {
                // For a playlist that is not expandable, the playlist is built synchronously from
                // the four resource arrays with source MANUAL and repeat OFF, then shown at once.
                // No PlaylistManager broadcast is involved.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = Podcast28921.manualPlaylistPath;
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
                                this,
                                R.array.Podcast28921_track_files,
                                R.array.Podcast28921_track_titles,
                                R.array.Podcast28921_track_descriptions,
                                R.array.Podcast28921_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getPlaybackOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.activityClassName = DEFAULT_PLAYLIST_ID;
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation seen at creation is stored in lastRotation.
            lastRotation = display.getRotation();
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int complementSwatch) {
        // A swatch of -1 is ignored, keeping the earlier value.
        if (toolbarSwatch != -1) {
            this.toolbarSwatch = toolbarSwatch;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28921_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
         
        // Ad load might be delayed. Re-check.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here is read back in onCreate. trackInfoItem is written only while a
        // fetch is pending, so its absence reads back as null.
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live view only while the dialog is showing.
        // Otherwise no TrackInfoScrollY is written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }       
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshing);

        outState.putBoolean("NeedRefreshAction", needRefresh);        
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores the first fully visible row and the playlist's state and current index whenever
        // the screen loses focus.
        saveListScroll();
        
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only PlaylistManager playlists are checked on restart. An EXPANDED status sends a new
        // EXPAND request, and a SAVED status reloads the file with the 24-hour max age. Any other
        // status does nothing.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistManagerStatus status = Podcast28921_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        
        // The play-mode preference is read again on every start, so changes made in
        // PodcastPreferences apply on return.
        streamType = PodcastPreferences.getDefaultPlayMode(this);

        // Binds only when neither bound nor already requested, which keeps one binding per start
        // and matches the single unbind in onStop.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent serviceIntent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.START", null, Podcast28921.this, AudioService.class);
            serviceIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            // The cache service is both started and bound. Being started, it keeps running after
            // onStop unbinds. BIND_IMPORTANT raises its priority while bound.
            Intent cacheIntent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE|Context.BIND_IMPORTANT);         
        }
        else if (cacheBound && audioCacheService != null) {
            // Already bound: the same file selection and merge that onServiceConnected performs is
            // repeated here.
            audioCacheService.setCurrentFile(cacheFilename);
            audioCacheService.mergeAndDeleteFile(alternateCacheFilename);
        }

        // Create the receiver if necessary
        if (audioCacheReceiver == null) {
            // This filter lists every action AudioCacheServiceReceiver reacts to. An action
            // missing here never reaches it.
            IntentFilter filter = new IntentFilter("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DELETED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.LOADED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();

            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            // Service events for STATE_CHANGED, POSITION_CHANGED and ERROR drive the list, the
            // seek bar and the title.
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

        // Create the ringtone receiver if necessary
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Create the playlist receiver if necessary
        if (playlistReceiver == null) {
            // PlaylistManager results arrive here. LOADED and EXPANDED are the ones that replace
            // the shown playlist.
            IntentFilter filter = new IntentFilter("com.ValraDex.Humood_Al_Khudher.Podcast28921.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.Podcast28921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.Podcast28921.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.Podcast28921.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.Podcast28921.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is handed to PlaylistManager for saving on every stop, except while
        // PlaylistManager is already saving or expanding.
        if (playlistExpandable && !Podcast28921_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling stops the pass between items, since it checks isCancelled on each step, and
        // onPostExecute then skips the refresh.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        // The adapter is detached from the cache listing before the cache service reference is
        // dropped below.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheListing((CacheListing) null);
        }

        // Saving is requested while audioCacheService still holds the bound service, before it is
        // set to null.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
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

        // Both views are looked up again lazily, or skipped while null, after the next start.
        trackTitleView = null;
        seekBar = null;

        // Any refresh in progress is hidden and refreshing is cleared, so it is not carried into
        // the saved state as pending.
        hideRefreshing();
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Turns PlaylistManager results into screen state. LOADED and EXPANDED adopt PlaylistManager's
     * current playlist, NOT_LOADED falls back to expansion, and ERROR_EXPANDING stops the progress
     * display.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentName = intent.getAction();

            if ("com.ValraDex.Humood_Al_Khudher.Podcast28921.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentName)) {

                boolean ok = false;
                // Worked out before the playlist is replaced: true when the service has no
                // playlist or holds the old one, so the new playlist may take its place.
                boolean playing = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = AudioService.storedRepeatMode(Podcast28921.this, getDefaultRepeatMode());
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                
                // PlaylistManager hands over its result through this shared current playlist, not
                // through the intent. A null result leaves the screen unchanged.
                Playlist saved = Podcast28921_PlaylistManager.getCurrentPlaylist();
                if (saved != null) {
                    ok = true;

                    playlist = saved;
                    
                    // Repeat and shuffle are reset to the stored REPEAT_MODE (OFF when none) and to
                    // the order from getPlaybackOrder on every load, replacing the values stored
                    // with the playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Passes the new playlist to the service, carrying over current index and
                    // state where the service's playlist corresponds to it.
                    updatePlaylistViaService(playlist);
                }

                if (ok) {
                    // After the list is refreshed, the loaded playlist, now with reset modes, is
                    // handed straight back to PlaylistManager with a SAVE request.
                    refreshAdapter();
                    savePlaylist();

                    // When the service held no playlist or the old one, it is pointed at the new
                    // instance and tagged with player type 2.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Rebuilding the menu lets onPrepareOptionsMenu recompute whether
                    // goto_current_track is shown for the new playlist.
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.ValraDex.Humood_Al_Khudher.Podcast28921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentName)) {
                // No usable saved playlist: the playlist is rebuilt by expansion, which also saves
                // it afterwards.
                expandPlaylist();
            }
            else if ("com.ValraDex.Humood_Al_Khudher.Podcast28921.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentName)) {               

                boolean ok = false;
                boolean playing = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // Unlike LOADED, an expanded playlist always gets the default repeat mode OFF, not
                // the stored REPEAT_MODE.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                Playlist expanded = Podcast28921_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    ok = true;

                    playlist = expanded;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updatePlaylistViaService(playlist);
                }

                if (ok) {
                    // No SAVE is sent here, because the EXPAND request was made with
                    // SAVE_AFTER_EXPANDING set.
                    refreshAdapter();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The progress display ends whether or not a playlist came back.
                hideRefreshing();
            }
            else if ("com.ValraDex.Humood_Al_Khudher.Podcast28921.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentName)) {
            }
            else if ("com.ValraDex.Humood_Al_Khudher.Podcast28921.PlaylistManager.broadcast.ERROR".equals(intentName)) {
                String status = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status string must be a PlaylistManagerStatus name. Enum valueOf throws
                    // IllegalArgumentException for any other text.
                    PlaylistManagerStatus code = PlaylistManagerStatus.valueOf(status);

                    switch (code) {                 
                    case ERROR_EXPANDING:
                        hideRefreshing();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Seeds PlaylistManager with a template playlist that carries path, source MANUAL, shuffle
     * order, repeat OFF and the activity class name. It then asks for the four resource arrays to
     * be expanded and saved to playlistFilename. The result comes back as PLAYLIST_EXPANDED, and
     * the progress display runs until then.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.ValraDex.Humood_Al_Khudher.Podcast28921.PlaylistManager.action.EXPAND", 
                                         null, 
                                         getApplicationContext(), 
                                         Podcast28921_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.path = Podcast28921.manualPlaylistPath;
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = DEFAULT_PLAYLIST_ID;
        Playlist template = builder.build();

        // The template is placed as PlaylistManager's current playlist before the EXPAND intent is
        // started.
        Podcast28921_PlaylistManager.setCurrentPlaylist(template);
        expandIntent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILES_RES_ID", 
                              R.array.Podcast28921_track_files);
        expandIntent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.TITLES_RES_ID", 
                              R.array.Podcast28921_track_titles);
        expandIntent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
                              R.array.Podcast28921_track_descriptions);
        expandIntent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                              R.array.Podcast28921_track_types);
        expandIntent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME", 
                              Podcast28921.playlistFilename);
        expandIntent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
                              true);

        startService(expandIntent);

        showRefreshing();
    }

    /**
     * Hands a newly loaded playlist to the audio service while keeping its playback position. If
     * the service's playlist neither matches this.playlist nor isSameAs the new one, it returns
     * without touching the service. Callers assign this.playlist before calling, so both refer to
     * the same object.
     */
    private void updatePlaylistViaService(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.init();
                // When the service's playlist already matches, index mapping is skipped and only
                // the playback state is copied.
                if (!oldPlaylist.matches((Object) this.playlist)) {
                    if (!oldPlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int oldCurrentTrack = oldPlaylist.getCurrentIndex();
                    boolean tryOldTrack = true;
                    // The old index is reused only if the item at that index is still the
                    // service's current item. An index of -1 or a different item forces a lookup
                    // instead.
                    if (oldCurrentTrack == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldCurrentTrack), audioService.getCurrentItem())) {
                        tryOldTrack = false;
                    }
                    int newCurrentTrack = tryOldTrack 
                                                ? oldCurrentTrack 
                                                : -1;
                    if (newCurrentTrack == -1) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // The lookup goes by item first and by uri second. Example: a current
                            // item now at index 5 of the new list, with no usable old index, makes
                            // the new playlist's current index 5.
                            newCurrentTrack = playlist.indexOf(item);                 
                            if (newCurrentTrack == -1) {
                                newCurrentTrack = playlist.indexOfUri(item.uri);
                            }
                        }
                    }

                    // If neither lookup finds the item (-1), the new playlist keeps whatever
                    // current index it already had.
                    if (playlist.isValidIndex(newCurrentTrack)) {
                        playlist.setCurrentIndex(newCurrentTrack);
                    }
                }

                // The new playlist takes the service's playback state before the service switches
                // to it.
                playlist.state = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentName = intent.getAction();

            if ("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.RINGTONE_SET".equals(intentName)) {                
            }
            else if ("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.ERROR".equals(intentName)) {
            }
        }
    }
    
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentName = intent.getAction();
            
            // Events for any other playlist are ignored entirely, including ERROR, so they never
            // change this screen's title or list.
            if (!isPlayingThisPlaylist()) return;

            if ("com.ValraDex.Humood_Al_Khudher.broadcast.STATE_CHANGED".equals(intentName)) {
                String extra = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.STATE");
                int playerType = intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 0);

                // STATE_CHANGED is handled by redrawing every row, not by applying the reported
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ValraDex.Humood_Al_Khudher.broadcast.POSITION_CHANGED".equals(intentName)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0, moving the bar to the start.
                    int seekPosition = intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_POSITION", 0);                      
                    
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));                 
                }
            }
            else if ("com.ValraDex.Humood_Al_Khudher.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentName)) {
            }
            else if ("com.ValraDex.Humood_Al_Khudher.broadcast.TRACK_CHANGED".equals(intentName)) {
            }
            else if ("com.ValraDex.Humood_Al_Khudher.broadcast.ERROR".equals(intentName)) {
                String errorMessage = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.ERROR_MESSAGE");          
                if (errorMessage != null) {
                    // Goes through setTrackTitle, so the message is also kept in statusText and
                    // restored after recreation.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * True when the service is bound and holds a playlist that isSameAs this one, whether or not
     * it is playing at the moment.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentName = intent.getAction();

            // A cache status change redraws every row, since the adapter reads its states from the
            // cache listing.
            if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.STATUS_CHANGE".equals(intentName)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADED".equals(intentName)
                || "com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentName)) {
                String intentFilename = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");                    
                if (intentFilename != null && 
                        intentFilename.length() > 0 && 
                        playlist != null) {
                    playlist.indexOfUri(intentFilename);
                }
                return;
            }

            // A deleted file is reported with a toast only when its uri belongs to this playlist.
            if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DELETED".equals(intentName)) {
                String intentFilename = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if (intentFilename != null && intentFilename.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOfUri(intentFilename);
                        if (index != -1) {
                            Toast.makeText(Podcast28921.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return;
            }

            if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.LOADED".equals(intentName)) {
                String intentFilename = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FILENAME");
                if (intentFilename != null) {
                    // Only loads of the two files this screen uses start a new reconciliation pass
                    // and redraw the list.
                    boolean isMainCache = (intentFilename.equals(cacheFilename));
                    boolean isAlternateCache = (intentFilename.equals(alternateCacheFilename));
                    if (isMainCache || isAlternateCache) {
                        cacheTask = new PlaylistCacheTask();
                        if (cacheTask != null) {
                            cacheTask.execute();
                        }

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return;
            }

            if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.CANCELLED".equals(intentName)) {
                return;
            }

            // Cache errors with an empty or missing message are dropped without a toast.
            if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ERROR".equals(intentName)) {
                String errorMessage = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast28921.this, errorMessage, Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance is taken from the ServiceBinder's serviceReference and stored
            // for direct calls.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already has a non-empty playlist that isSameAs this one, the
                // screen adopts the service's instance so both share current index and state. A
                // different non-empty playlist in the service is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.playerType = 2;
                        audioService.setActive(true);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // A service with no playlist or an empty one receives this screen's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // A pass runs on every audio connection so that the play states in the cache match
                // the service just reached.
                cacheTask = new PlaylistCacheTask();
                if (cacheTask != null) {
                    cacheTask.execute();
                }

                // An explicit track from the launch intent wins over autoPlayOnLoad. Both flags
                // are cleared after use, so a later reconnect does not restart playback. Without a
                // playlist, neither flag is consumed here.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                }
                else if (autoPlayOnLoad) {
                    playTrackAt(0);
                    autoPlayOnLoad = false;
                }
            }

            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // The main cache file is selected first and the alternate file is then merged into it
            // and deleted.
            audioCacheService.setCurrentFile(cacheFilename);
            audioCacheService.mergeAndDeleteFile(alternateCacheFilename);

            if (audioService != null && 
                playlist != null && 
                playlist.isSameAs(audioService.getPlaylist())) {
                // The service is marked active only when it holds this screen's playlist.
                audioService.setActive(true);
            }

            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                // The adapter reads download and play states from the cache service through the
                // CacheListing it receives here.
                adapter.setCacheListing(audioCacheService);
            }

            cacheTask = new PlaylistCacheTask();
            if (cacheTask != null) {
                cacheTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // On an unexpected disconnect the adapter loses its cache listing, so rows stop
            // showing cache state until the next connection.
            cacheBound = false;
            cacheSelection = null;

            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheListing((CacheListing)null);
            }
        }
    };

    /**
     * Asks PlaylistManager to load playlistFilename if the saved copy is no older than maxAge
     * milliseconds. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent loadIntent = new Intent("com.ValraDex.Humood_Al_Khudher.Podcast28921.PlaylistManager.action.LOAD", 
                                       null, 
                                       this, 
                                       Podcast28921_PlaylistManager.class);

        loadIntent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME", 
                            Podcast28921.playlistFilename);
        loadIntent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                            maxAge);

        startService(loadIntent);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        // Dialog 2 shows track info. Both OK and cancel clear showingTrackInfo, so onPrepareDialog
        // and onSaveInstanceState treat it as closed.
        case 2: {
            LayoutInflater factory = LayoutInflater.from(this);
            // The inflated view is kept in trackInfoView so that onPrepareDialog fills it each
            // time the dialog is shown.
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            builder.setView(trackInfoView);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            });

            dialog = builder.create();
            break;
        }
        // Dialog 3 is the indeterminate "getting track info" progress shown while a fetch runs.
        // onPrepareDialog starts that fetch.
        case 3: {
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                public void onCancel(DialogInterface dialog) {
                    // Cancelling stops the fetch and clears its item. removeDialog then discards
                    // the managed dialog so the next showDialog builds a new one.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills five sections: artist, album, year, stream stats and description. Each section's
        // heading, divider line and text are shown together when its value is non-empty and hidden
        // with GONE otherwise. Example: a file with tags giving only an album shows title, album
        // and description, and hides artist, year and stats.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty title falls back to the track_has_no_title string instead of hiding
                    // the title.
                    title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) 
                                  ? trackInfoTitle 
                                  : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new description text has
                            // been laid out. Scrolling before that would clamp the restored offset
                            // to the old content height.
                            scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Dialog 3 starts the fetch suited to the item. Live streams fetch stream statistics,
            // assets read their tags from the packaged file, and other items read their tags
            // remotely. Each path ends in showTrackInfo or in an error toast.
            final AudioItem currentItem = trackInfoItem;
            if (currentItem != null) {
                if (currentItem.type.isLiveStream()) {
                    // A stream whose uri matches the last failing one is not fetched again. Its
                    // dialog opens at once with empty stats.
                    if (!isNewHtml(currentItem.uri)) {
                        showTrackInfo(currentItem, ListenerStats.empty(), null);
                    }
                    else {
                        // Reassigns the same item, keeping it pending while the fetcher runs.
                        trackInfoItem = currentItem;
                        MetadataFetcher.LoadListener listener 
                            = new MetadataFetcher.LoadListener() {

                                @Override
                                public void onMetadataLoaded(ListenerStats stats) {
                                    showTrackInfo(currentItem, stats, null);
                                }

                                @Override
                                public void onLoadError(String uri, int code) {
                                    // Only codes -3 and -1 record the uri.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = uri;
                                    }
                                }
                        };
                        MetadataFetcher fetcher = new MetadataFetcher(listener);
                        // The running task is stored so that cancelling dialog 3 or onDestroy can
                        // stop it.
                        trackInfoTask = fetcher;
                        fetcher.execute(new String[]{currentItem.uri});
                    }
                }
                else {
                    trackInfoItem = currentItem;
                    TrackInfoListener listener 
                        = new TrackInfoListener() {

                                @Override
                                public void onTrackInfo(TrackInfo info) {
                                    // For files, the listener passes the loaded tags with empty
                                    // stats, so only live streams show listener figures.
                                    showTrackInfo(currentItem, ListenerStats.empty(), info);
                                }
                        };
                    if (currentItem.isAsset()) {                              
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String path = currentItem.uri;
                            // A non-empty playlist folder is prefixed to the asset path. Example:
                            // folder "audio" and uri "ep1.mp3" open the asset "audio/ep1.mp3".
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor. The catch then drops the task and shows the failure
                            // toast.
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e1) {
                            e1.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                // Removing the dialog is posted rather than done inside its own
                                // preparation, so it runs after showDialog has returned.
                                handler.post(new Runnable() {

                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Podcast28921.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                });
                            }
                            return;
                        }
                    }
                    else {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{currentItem.uri});
                    }
                }
            }
            else {
                // With no item to fetch, the progress dialog is removed and a failure toast shown,
                // again through a post.
                if (handler != null) {
                    handler.post(new Runnable() {

                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Podcast28921.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean inSvc = playlist.isSameAs(audioService.getPlaylist());
                int track = playlist.getCurrentIndex();
                // Go to current track is offered only when the service holds this playlist and the
                // playlist has a current index.
                visible = (inSvc && track != -1);
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) { 
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The share action is pinned to the toolbar with its icon only when shareMenuEnabled;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else menu.removeItem(R.id.share);

        // The refresh item exists only for expandable playlists. If a refresh began before the
        // menu existed, refreshing is still true and the progress display starts now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                showRefreshing();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemSelected = true;

        switch (item.getItemId()) { 
        case R.id.repeat_mode_off: {
            if (playlist != null) {
                // Menu repeat changes pass a null message, so unlike the repeat indicator they
                // show no toast.
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else {
                itemSelected = false;
            }
            break;
        }
        case R.id.repeat_mode_single: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else {
                itemSelected = false;
            }
            break;
        }
        case R.id.repeat_mode_all: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else {
                itemSelected = false;
            }
            break;
        }
        case R.id.goto_current_track: {
            boolean proceed = false;
            if (playlist != null && audioService != null) {
                boolean inSvc = playlist.isSameAs(audioService.getPlaylist());
                int track = playlist.getCurrentIndex();
                if (inSvc && track != -1) {
                    // Opens the episode screen at the service's current track. CLEAR_TOP reuses an
                    // existing episode screen, and the playlist is handed over through
                    // PlaylistManager's shared current playlist.
                    Intent newIntent = new Intent(this, Podcast28921_Episode.class);
                    newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    newIntent.putExtra("TRACK_INDEX", track);

                    Podcast28921_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(newIntent);
                    proceed = true;
                }
            }
            if (!proceed) {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;
        }
        case R.id.stop: {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            break;
        }
        case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode newState = Playlist.ShuffleMode.SHUFFLE;
            if (playlist != null) {
                // The shuffle items set only the playlist's field, with no call to the service,
                // whereas repeat items go through setRepeatMode.
                playlist.shuffleMode = newState;
            }
            else {
                itemSelected = false;
            }
            break;
        }
        case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode newState = Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null) {
                playlist.shuffleMode = newState;
            }
            else {
                itemSelected = false;
            }
            break;
        }

        case R.id.refresh: {
            // The scroll is saved before expansion so that refreshAdapter can return to the same
            // row when the expanded playlist arrives.
            saveListScroll();
            expandPlaylist();
                
            String event = buildEventName();
            String action = getActivityTitleForAnalytics();
            break;
        }
        case R.id.share: {
            String description = "";
            // With an active service, the text is the now-playing text (unless empty or the
            // no_track placeholder) followed by the current uri. Otherwise the playlist's current
            // item is described. If both give nothing, the text is "listening to" with the app
            // name.
            if (audioService != null && audioService.isActive()) {
                String trackInfo = audioService.getNowPlayingText();
                if (trackInfo != null && 
                    trackInfo.length() > 0 && 
                    !trackInfo.equals(getString(R.string.no_track))) {
                    description = getString(R.string.listening_to, trackInfo);
                }

                AudioItem nowPlaying = audioService.getCurrentItem();
                if (nowPlaying != null) {
                    boolean haveDescription = (description.length() > 0);
                    description += (haveDescription ? " " : "") + nowPlaying.uri;
                }
            }
            else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    description = describeItem(item2);
                }
            }
            if (description.length() == 0) {
                description = getString(R.string.listening_to, AppUtils.getAppName(this, swatchColor));
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, description);
            startActivity(sendIntent);
            break;
        }
        case R.id.preferences: {
            Intent newIntent = new Intent(this, PodcastPreferences.class);
            startActivity(newIntent);
            break;
        }
        default: {
            itemSelected = false;
            break;
        }
        }

        // Unhandled items, and repeat and shuffle items without a playlist, go to super.
        return itemSelected || super.onOptionsItemSelected(item);
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Starts from SEQUENTIAL and returns that value. Built, loaded and expanded playlists all take
     * their shuffle order from here, and so does the shuffle indicator.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } 
            else { 
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    // Audio support methods
    private void setTrackTitle(String title) {
        // The text is also kept in statusText for onSaveInstanceState. The view is found again
        // after onStop or playTrackAt set the field to null.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Sets the playlist's current index and takes the item from the adapter at that position. It
     * then points the service at this playlist and sends a play intent. If the cache holds a saved
     * position of 0 or more for the uri, it is sent as SEEK_TO, so playback resumes there.
     */
    private void playTrackAt(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        AudioItem item = null;

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(track);
        }

        // Without a bound service nothing is started, even though the playlist's current index has
        // already moved.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), 
                                              null, 
                                              Podcast28921.this, 
                                              audioService.getClass());
            serviceIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", track);
            
            if (audioCacheService != null) {
                int saved = audioCacheService.getValue(item.uri);
                if (saved >= 0) {
                    serviceIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_TO", saved);
                }
            }

            startService(serviceIntent);

            // Dropped so that the next setTrackTitle looks up the title view again.
            trackTitleView = null;

            // If the service is not bound yet, the play intent itself is used to bind, and
            // onServiceConnected then completes the setup.
            if (!audioBound) {
                audioBindRequested = true;                              
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }               
    }


    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), 
                                                      null, 
                                                      Podcast28921.this, 
                                                      audioService.getClass());
                    // Play resumes at the playlist's current index, or at 0 without a playlist.
                    serviceIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", 
                                           (playlist != null) ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
                    startService(serviceIntent);

                    String event = buildEventName();
                    String action = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), 
                                                      null, 
                                                      Podcast28921.this, 
                                                      audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), 
                                                      null, 
                                                      this, 
                                                      audioService.getClass());
                    startService(serviceIntent);
                }
            }

            else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service.
                // Otherwise only the local index moves and the rows are redrawn, with no playback
                // started.
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), 
                                                      null, 
                                                      Podcast28921.this, 
                                                      audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null) {                        
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), 
                                                      null, 
                                                      Podcast28921.this, 
                                                      audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.TrackAdvance.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {

                    Playlist.ShuffleMode newState = Playlist.ShuffleMode.SHUFFLE;

                    getString(R.string.audio_shuffle_is_on);
                }
                else {
                    Playlist.ShuffleMode newState = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast naming the new mode. Example: from ONE_TRACK a tap sets ALL_TRACKS and
                // shows repeating_all_songs. Without a playlist the cycle starts as if from OFF.
                switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) { 
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the service and to the playlist, then persists its enum name under
     * REPEAT_MODE in the shared preferences file named for the sound board. commit writes
     * synchronously before the toast is shown.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        SharedPreferences preferences = getSharedPreferences("com.ValraDex.Humood_Al_Khudher.SoundBoardActivity", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Creates the adapter on first use, with the cache service if it is bound; later calls swap in
     * the playlist and the cache listing. It then restores the list scroll and, when both playlist
     * and service exist, consumes any pending auto-play request.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast28921));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheListing(audioCacheService);
                }
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaylistInService = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist, so it never interrupts playback of this playlist. autoPlayTrack is
                // cleared even when no track was started.
                if (audioService.isStopped()
                        || (audioService.isPaused()
                                && !isPlaylistInService)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayOnLoad) {
                boolean isPlaylistInService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                                && !isPlaylistInService)) {
                    playTrackAt(0);
                }
            }
            // autoPlayOnLoad is cleared only once playlist and service are both present. Otherwise
            // it waits for the audio connection.
            autoPlayOnLoad = false;
        }
    }

    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            // Reads the row saved by saveListScroll from the activity's private preferences,
            // defaulting to the first row.
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListScroll() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // No fully visible row yields -1, which is stored as row 0.
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(0);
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

    /**
     * From Android M on, writing system sound settings needs the user to grant it in the system
     * screen. This records the pending action and track, then asks via a dialog. OK opens the
     * settings screen for this package. Any other button or a cancel clears the pending values.
     */
    private void requestSettingsPermissionThenSetRingtone(final int reason, final int track) {
        pendingRequestCode = reason;
        pendingRingtoneType = track;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.ValraDex.Humood_Al_Khudher"));
                            // The result comes back in onActivityResult under request code 50,
                            // which then continues with the storage permission step.
                            startActivityForResult(intent, MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);
                            break;
                        }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                        }
                    }
                }
            };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            };

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            listener,
            cancelListener);
    }

    /**
     * Checks the storage write permission, then sets the sound. When it is missing, it either
     * explains with a dialog first or requests it directly, using the reason as the request code.
     * The grant then arrives in onRequestPermissionsResult, which maps codes 1, 2 and 3 to
     * ringtone, notification and alarm.
     */
    private void requestPermissionThenSetRingtone(final int reason, final int track) {
        pendingRequestCode = reason;
        pendingRingtoneType = track;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                                                               Manifest.permission.WRITE_EXTERNAL_STORAGE)
              != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {


                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                    // The stored pendingRequestCode is used as the request code,
                                    // which is the reason passed in.
                                    ActivityCompat.requestPermissions(Podcast28921.this,
                                                                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                      pendingRequestCode);
                                    break;
                                }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
                                }
                            }
                        }
                    };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    };

                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    listener,
                    cancelListener);
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  reason);
                return;
            }
        }
        else {
            // Permission has already been granted
            switch (reason) {
            // Permission already held: the sound is set at once and the pending values are
            // cleared.
            case MY_PERMISSIONS_REQUEST_WRITE_SETTINGS_ALARM: {
                    setAsRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
                }
            case MY_PERMISSIONS_REQUEST_WRITE_SETTINGS_NOTIFICATION: {
                    setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
            case MY_PERMISSIONS_REQUEST_WRITE_SETTINGS_RINGTONE: {
                    setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
            default:
                break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Pending reason and track while a permission flow is open. -1 means none, and every outcome
     * of the dialogs and results sets both back to -1.
     */
    private int pendingRequestCode = -1;    
    private int pendingRingtoneType = -1;

    /**
     * 50 identifies the return from the system write-settings screen. Codes 1 to 3 serve both as
     * the action reason and as the storage-permission request code.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS_ALARM = 3;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS_NOTIFICATION = 2;  
    private static final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS_RINGTONE = 1;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case MY_PERMISSIONS_REQUEST_WRITE_SETTINGS: {
                // Continues with the storage step only if writing settings is now allowed and a
                // request is still pending. Otherwise the pending values are dropped.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                        requestPermissionThenSetRingtone(pendingRequestCode, pendingRingtoneType);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            }

        // The settings case has no break, so its result also reaches super.onActivityResult.
        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }

    private boolean canWriteSettings() {
        // Before Android M no separate grant exists, so writing is treated as allowed.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                        ? true
                        : Settings.System.canWrite(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        case MY_PERMISSIONS_REQUEST_WRITE_SETTINGS_ALARM: {
                // The track comes from pendingRingtoneType, because the permission callback
                // carries only the request code.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
        case MY_PERMISSIONS_REQUEST_WRITE_SETTINGS_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
        case MY_PERMISSIONS_REQUEST_WRITE_SETTINGS_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
        default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }       
        }

        // Pending values are cleared after every result, including codes handed to super.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Checks in order: storage mounted, track index valid with a non-null item, item not a live
     * stream, and a ringtone only on a device with telephony. The first failing check shows its
     * toast and stops. Otherwise the item, folder and type go to SetRingtoneService, whose result
     * arrives at SetRingtoneReceiver.
     */
    private void setAsRingtone(int trackNumber, int ringtoneType) {

        if (!isExternalStorageMounted()) {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(Podcast28921.this, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem entryToSet = null;

        boolean canSet = false;

        if (playlist != null) {

            boolean foundItem = false;
            if (playlist.isValidIndex(trackNumber)) {
                foundItem = true;
                entryToSet = playlist.getItem(trackNumber);
            }

            if (foundItem && entryToSet != null) {
                canSet = true;
            }               
            else {
                Toast.makeText(Podcast28921.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Podcast28921.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        if (canSet) {

            if (entryToSet.type.isLiveStream()) {
                String errorMessage = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                Toast.makeText(Podcast28921.this, errorMessage, Toast.LENGTH_LONG).show();              
                return;
            }

            if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(Podcast28921.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            Intent serviceIntent = new Intent(Podcast28921.this, SetRingtoneService.class);
            serviceIntent.putExtra("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.AUDIO_ITEM", entryToSet);
            serviceIntent.putExtra("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            serviceIntent.putExtra("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(serviceIntent);            
        }
    }

    private boolean hasTelephony() {
        TelephonyManager mgr 
            = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having telephony. Only an explicit PHONE_TYPE_NONE
        // blocks setting a ringtone.
        return (mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private String getRingtoneTypeName(int type) {
        String result = null;
        // Only the three RingtoneManager types have names. Any other value throws
        // IllegalArgumentException.
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE: {
                result = getString(R.string.ringtone);
                break;
            }
        case RingtoneManager.TYPE_NOTIFICATION: {
                result = getString(R.string.notification_sound);
                break;
            }
        case RingtoneManager.TYPE_ALARM: {
                result = getString(R.string.alarm_sound);
                break;
            }
        default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }       
        }
        return result;
    }

    private void showRefreshing() {
        // With the menu item present, its action view is expanded and nothing is left pending.
        // Without it, refreshing stays true so that onCreateOptionsMenu starts the display later.
        boolean start = true;
        if (refreshMenuItem != null) {
            start = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

        }

        refreshing = start;     
    }

    private void hideRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshing = false;
    }

    /**
     * PlaylistManager reads the playlist to save from its shared current playlist, which is set
     * just before the SAVE intent is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.ValraDex.Humood_Al_Khudher.Podcast28921.PlaylistManager.action.SAVE", 
                                       null, 
                                       this, 
                                       Podcast28921_PlaylistManager.class);
        saveIntent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME", 
                            Podcast28921.playlistFilename);

        Podcast28921_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Context entries use the track index as item id and the action as group id. Ids of -1 and
     * unknown groups go to super, and every handled group reports the item as consumed, even when
     * a flag or missing service made it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed = false;
        int track = item.getItemId();

        Intent newIntent;

        if (track != -1) {
            int groupId = item.getGroupId();
            switch (groupId) { 
            case 1: {
                    // A ringtone request takes the storage-permission route when settings are
                    // already writable, and the write-settings route first otherwise.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionThenSetRingtone(MY_PERMISSIONS_REQUEST_WRITE_SETTINGS_RINGTONE, track);
                        }
                        else {
                            requestSettingsPermissionThenSetRingtone(MY_PERMISSIONS_REQUEST_WRITE_SETTINGS_RINGTONE, track);
                        }
                    }
                    break;
                }

            case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionThenSetRingtone(MY_PERMISSIONS_REQUEST_WRITE_SETTINGS_NOTIFICATION, track);
                        }
                        else {
                            requestSettingsPermissionThenSetRingtone(MY_PERMISSIONS_REQUEST_WRITE_SETTINGS_NOTIFICATION, track);
                        }
                    }
                    break;
                }

            case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionThenSetRingtone(MY_PERMISSIONS_REQUEST_WRITE_SETTINGS_ALARM, track);
                        }
                        else {
                            requestSettingsPermissionThenSetRingtone(MY_PERMISSIONS_REQUEST_WRITE_SETTINGS_ALARM, track);
                        }
                    }
                    break;
                }

            // Starts the track-info flow: the item is stored and progress dialog 3 is shown, and
            // onPrepareDialog then starts the fetch.
            case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

            case 4: {
                    if (shareEnabled) {
                        String description = "";

                        newIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(track);
                            if (audioItem != null) {
                                description = describeItem(audioItem);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, AppUtils.getAppName(this, swatchColor));
                                }
                                newIntent = new Intent(Intent.ACTION_SEND);
                                newIntent.setType("text/plain");
                                newIntent.putExtra(Intent.EXTRA_TEXT, description);
                            }
                            else {
                                Toast.makeText(Podcast28921.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(Podcast28921.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (newIntent != null) {
                            startActivity(newIntent);
                        }
                    }
                    break;
                }

            case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);                 
                        if (audioItem != null && audioItem.isRemote()) {
                            if (!audioItem.type.isLiveStream()) {
                                // A fresh request code keeps this track's play PendingIntent apart
                                // from any earlier one.
                                int requestCode = RequestCodes.next();
                                String title = audioItem.title;
                                PendingIntent playIntent = buildPlayPendingIntent(this, playlist, track, title, requestCode);                                                             
                                if (playIntent != null) {
                                    // With the cache service bound, download-and-play is a direct
                                    // call with autoplay and the play intent. Unbound, the same
                                    // request goes as a DOWNLOAD intent whose AUTOPLAY and
                                    // AUTOPLAY_INTENT extras carry it.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, playIntent);
                                    }
                                    else {
                                        Intent serviceIntent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD", 
                                                                          null, 
                                                                          getApplicationContext(), 
                                                                          AudioCacheService.class);
                                        serviceIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", audioItem.uri);
                                        serviceIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY", true);
                                        serviceIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY_INTENT", playIntent);
                                        startService(serviceIntent);
                                    }
                                }
                                else {
                                    Toast.makeText(Podcast28921.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }               
                    break;
                }
            case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);                 
                        if (audioItem != null && audioItem.isRemote()) {
                            if (!audioItem.type.isLiveStream()) {
                                // Without a bound cache service, the download is requested through
                                // a DOWNLOAD intent with AUTOPLAY false.
                                if (audioCacheService == null) {
                                    Intent serviceIntent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD", 
                                                                      null, 
                                                                      getApplicationContext(), 
                                                                      AudioCacheService.class);
                                    serviceIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY", false);    
                                    startService(serviceIntent);
                                }
                                else {
                                    audioCacheService.download(audioItem.uri, false);
                                }
                            }
                        }
                    }
                    break;
                }

            case 13: {
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(track);                 
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                }

            case 14:
            case 15: {
                    // Stream (14) and play (15) both go through playTrackAt, so either resumes
                    // from a saved cache position.
                    playTrackAt(track);
                    break;
                }

            case 16: {
                    // PAUSE
                    boolean proceed = false;                            
                    if (audioService != null &&
                        playlist != null && 
                        playlist.isSameAs(audioService.getPlaylist())) {
                        // Pause and stop act only on the current track of the playlist the service
                        // holds.
                        if (playlist.isCurrentIndex(track)) {
                            proceed = true;
                        }
                    }
                    if (proceed) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        newIntent = new Intent(audioService.getPauseAction(), 
                                               null, 
                                               Podcast28921.this, 
                                               audioService.getClass());
                        startService(newIntent);
                    }
                    break;
                }

            case 17: {
                    // STOP
                    boolean proceed = false;                            
                    if (audioService != null &&
                        playlist != null && 
                        playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(track)) {
                            proceed = true;
                        }
                    }
                    if (proceed) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        newIntent = new Intent(audioService.getStopAction(), 
                                               null, 
                                               Podcast28921.this, 
                                               audioService.getClass());
                        startService(newIntent);
                    }
                    break;
                }

            case 18: {
                    // REWIND
                    boolean updateAdapter = false;                          
                    if (audioService != null &&
                        playlist != null) {

                        // Rewinding the playing track seeks the service to 0 and resets its saved
                        // position. For any other track only the saved position is set to 0, so a
                        // later playTrackAt sends SEEK_TO 0.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setValue(playlist.getUri(track), 0);
                            }
                            updateAdapter = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setValue(playlist.getUri(track), 0); 
                            updateAdapter = true;
                        }

                        if (updateAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
            case 19: {                                      
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);                 
                        if (audioItem != null) {
                            // Without a bound cache service, deletion goes through a DELETE intent
                            // to the cache service.
                            if (audioCacheService == null) {
                                Intent serviceIntent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DELETE", 
                                                                  null, 
                                                                  getApplicationContext(), 
                                                                  AudioCacheService.class);
                                serviceIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            }
                            else {
                                audioCacheService.delete(audioItem.uri);
                            }
                        }
                    }
                    break;
                }

            default:
                return super.onContextItemSelected(item);
            }

            String event = buildEventName();
            String action = getActivityTitleForAnalytics();
            consumed = true;
        }
        else {
            consumed = super.onContextItemSelected(item);
        }

        return consumed;
    }

    @Override
    public final void onItemClick(int track) {
        // Negative positions are ignored.
        if (track < 0) {
            return;
        }

        Intent newIntent = new Intent(this, Podcast28921_Episode.class);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newIntent.putExtra("TRACK_INDEX", track);

        // The episode screen receives the playlist through PlaylistManager's shared current
        // playlist and the index through TRACK_INDEX. The interstitial ad is shown before
        // AdIntentAction carries out that start.
        Podcast28921_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new AdIntentAction(this, newIntent));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int track) {

        // No menu is built without a playlist or for an out-of-range track.
        if (playlist == null || !playlist.isValidIndex(track)) return;

        AudioItem wantedItem = playlist.getItem(track);
        if (wantedItem != null) {
            menu.setHeaderTitle(wantedItem.title);          
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // With the cache service unbound, only the share entry can be added.
        if (audioCacheService != null) {

            // Remote items not yet downloaded get download, stream and cache-state entries.
            // Downloaded or local items fall to the playback entries, which are driven by the
            // playlist's state.
            if (wantedItem != null
                    && wantedItem.isRemote()
                    && !wantedItem.isLocalFile()
                    && !audioCacheService.isDownloaded(wantedItem.uri)) {

                if (cacheEnabled) {
                    String uri = wantedItem.uri;

                    CacheItem.CacheState cacheState;
                    // Download is offered when the state is none of QUEUED, DOWNLOADING,
                    // DOWNLOADED or PLAYING, and download-and-play when it is also not STREAMING.
                    // Example: STOPPED offers both, STREAMING offers download only.
                    boolean entryInactive 
                        = (audioCacheService != null)
                                && (cacheState = audioCacheService.getState(uri)) != CacheItem.CacheState.QUEUED
                                && cacheState != CacheItem.CacheState.DOWNLOADING
                                && cacheState != CacheItem.CacheState.DOWNLOADED
                                && cacheState != CacheItem.CacheState.PLAYING;

                    if (entryInactive) {
                        if (audioCacheService.getState(wantedItem.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(11, track, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, track, 0, R.string.audio_context_menu_download);
                    }
                }

                String uri = wantedItem.uri;

                boolean canCancel 
                    = (audioCacheService != null && 
                       audioCacheService.getState(uri) == CacheItem.CacheState.DOWNLOADING);

                if (canCancel) {
                    menu.add(13, track, 0, R.string.audio_context_menu_cancel_download);
                }                       

                CacheItem.CacheState streamState;
                // Stream is offered unless the item is already streaming, downloading, downloaded
                // or playing.
                boolean entryInactive 
                    = (audioCacheService != null)
                            && (streamState = audioCacheService.getState(uri)) != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;

                if (entryInactive) {
                    menu.add(14, track, 0, R.string.audio_context_menu_stream);
                }

                boolean playing = (audioService != null && playlist.isSameAs(audioService.getPlaylist()));
                boolean playingItem = (playing && playlist.isCurrentIndex(track));

                // Pause needs the service to be playing this item, while stop also accepts a
                // paused item. Rewind needs a position above 0 for the current item, or a saved
                // position above 0 for any other item.
                if (playingItem && audioService.isPlaying()) {
                    menu.add(16, track, 0, R.string.audio_context_menu_pause);
                }

                if (playingItem && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, track, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, track, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else if (audioCacheService.getValue(wantedItem.uri) > 0) {
                    menu.add(18, track, 0, R.string.audio_context_menu_rewind);
                }
            }
            else {
                boolean playing = (audioService != null && playlist.isSameAs(audioService.getPlaylist()));
                boolean playingItem = (playing && playlist.isCurrentIndex(track));

                // This branch reads the playlist's own state rather than asking the service.
                AudioService.PlaybackState state = playlist.state;

                // Play is offered unless this item is current and in state Playing.
                if (!playingItem || state != AudioService.PlaybackState.Playing) {
                    menu.add(15, track, 0, R.string.audio_context_menu_play);
                }

                if (playingItem) {

                    // Pause is offered while Playing or Preparing, and stop in any state other
                    // than Stopped.
                    if (state == AudioService.PlaybackState.Playing
                            || 
                        state == AudioService.PlaybackState.Preparing) {
                        menu.add(16, track, 0, R.string.audio_context_menu_pause);
                    }

                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(17, track, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, track, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    if (audioCacheService.getValue(wantedItem.uri) > 0) {
                        menu.add(18, track, 0, R.string.audio_context_menu_rewind);
                    }
                }

                // Delete is offered only for items the cache reports as downloaded.
                if (wantedItem != null && audioCacheService.isDownloaded(wantedItem.uri)) {
                    menu.add(19, track, 0, R.string.audio_context_menu_delete);
                }               
            }
        }

        if (shareEnabled) {
            menu.add(4, track, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Clears the pending fetch, then on the main thread removes the progress dialog, builds the
     * dialog texts and shows dialog 2. Artist, album and year come only from tags. Stream
     * statistics become the stats section, and an empty stats object leaves that section blank.
     */
    private void showTrackInfo(final AudioItem currentItem,
                               final ListenerStats stats, final TrackInfo tags) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                public void run() {
                    removeDialog(3);
                    String title = null;
                    String shoutcast = null;
                    // Stats are used only when they are a real result, not the shared empty
                    // instance, which is compared by identity.
                    if (stats != null && stats != ListenerStats.empty()) {                          
                        String lineSeparator = System.getProperty("line.separator");
                        String songTitle = stats.getSongTitle();
                        // A non-empty song title is added below the item title after one blank
                        // line.
                        if (songTitle.length() > 0) {
                            title = currentItem.title + lineSeparator + lineSeparator + stats.getSongTitle();
                        }
                        else {
                            title = currentItem.title;
                        }

                        // A non-zero status reads as online and zero as offline.
                        boolean streamIsLive = (stats.status != 0);

                        String part1 = getString((streamIsLive) ? R.string.metadata_status_online : R.string.metadata_status_offline);

                        String part2 = getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
                        String part3 = getString(R.string.metadata_peak_listeners, stats.peakListeners);

                        part3 = part3 + lineSeparator + getString(R.string.metadata_max_listeners, stats.maxListeners);

                        String bitRate = getString(R.string.metadata_bitrate, stats.bitrate);

                        // The stats text has five lines: status, current and unique listeners,
                        // peak listeners, max listeners and bitrate.
                        String statsText = part1 + lineSeparator + part2 + lineSeparator + part3 + lineSeparator + bitRate;

                        shoutcast = statsText;
                    }
                    else {                              
                        title = currentItem.title;
                        shoutcast = "";
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year come from a file's tags. Without them they are
                    // cleared so that onPrepareDialog hides those sections.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = currentItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(currentItem.uri);
                }
            });
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the button id, and the cancel
     * listener covers the back key and outside touches.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {

        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create();

        dialog.show();
    }

    /**
     * True when the uri is non-null and differs from the last failing one. A null uri gives false,
     * and a repeat of the failing uri gives false, which makes onPrepareDialog skip the fetch.
     */
    private boolean isNewHtml(String theHtml) {
        boolean result = false;
        boolean notSameText = (theHtml != null && !theHtml.equals(lastBadHtml));    
        if (notSameText) {
            result = true;
        }
        return result;
    }
}
