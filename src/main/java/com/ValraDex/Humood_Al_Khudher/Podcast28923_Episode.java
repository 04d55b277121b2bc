/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline caching.
 * On start it binds an audio service and a cache service and registers three local broadcast
 * receivers, and onStop undoes all of it. User actions from the buttons, the context menu and the
 * options menu either call a bound service directly or, when that service is not bound, send it an
 * intent. Broadcasts about playback state, position and downloads come back through the receivers,
 * which compare the reported file with getCurrentFile() before touching any view. trackIndex
 * selects the shown item, and most helpers read it together with playlist, audioService and
 * cacheService, any of which may be null.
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
 * Detail screen for a single episode. View references below are looked up on first use and cached,
 * and onStop drops statusView and seekBar so they are looked up again later.
 */
public class Podcast28923_Episode extends AndromoActivity {

    /**
     * Bundle key under which onSaveInstanceState stores trackIndex and onCreate reads it back; it
     * is separate from the "TRACK_INDEX" intent extra.
     */
    private static final String TRACK_INDEX = "Track";

    // Context menu item ids
    private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
    /**
     * Ids handed to ContextMenu.add by addMenuItem and matched in onContextItemSelected; any id
     * not matched there falls through to the superclass.
     */
    private static final int MENU_ITEM_DOWNLOAD = 12;
    private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ITEM_STREAM = 14;
    private static final int MENU_ITEM_PLAY = 15;
    private static final int MENU_ITEM_PAUSE = 16;
    private static final int MENU_ITEM_STOP = 17;
    private static final int MENU_ITEM_REWIND = 18;
    private static final int MENU_ITEM_DELETE = 19;

    /**
     * Index into playlist of the episode on screen, with -1 meaning none has been shown yet.
     * showTrack sets it only when the index resolves to an item.
     */
    private int trackIndex = -1;
    /**
     * Background color received in onToolbarSwatchReady and applied to the controls and the
     * episode header.
     */
    private int toolbarColor;
    /**
     * Resolved once in onCreate through AppUtils; showTrack passes it to AppUtils.getActivityName.
     */
    int sourceId = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean shareEnabled = false;

    /**
     * Static, so one helper instance serves every episode screen; isParentReachable asks it.
     */
    private static ActivityHelper parentChecker = new ActivityHelper();

    /**
     * Gates the download entries of both menus. As a static field it holds one value shared by all
     * instances of this screen.
     */
    private static boolean downloadEnabled;

    // Audio
    private AudioService audioService;
    /**
     * Shared playlist from Podcast28923_PlaylistManager or from the bound audio service. It stays
     * null until onStart, onNewIntent or the audio connection supplies one, and every helper
     * checks it for null.
     */
    private Playlist playlist;
    /**
     * Mode passed to playTrack by the play button and the Play menu entry; onStart reloads it from
     * PodcastPreferences on every start.
     */
    private PlaybackMode playMode = PlaybackMode.STREAM;
    /**
     * Becomes true in audioConnection.onServiceConnected and false on disconnect or in onStop.
     */
    private boolean audioBound;
    /**
     * Set as soon as bindService is issued, so onStart does not bind a second time before the
     * connection callback arrives. It is not cleared on connect, which makes onStop unbind in
     * every case where a bind was issued.
     */
    private boolean audioBindPending;

    // Cache
    private AudioCacheService cacheService;
    /**
     * Same pair of flags as for the audio service, set by cacheConnection and cleared in onStop.
     */
    private boolean cacheBound;
    private boolean cacheBindPending;

    /**
     * Phase flipped by the blinker runnable, which alternates the current-time view between
     * visible and invisible.
     */
    private boolean timeBlinkVisible;
    /**
     * Obtained in onCreate. The three receivers are registered with it in onStart and removed in
     * onStop, so they only hear broadcasts sent through this app's LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null exactly while it is registered; onStart checks for null so
     * it never registers a second one.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Main-thread Handler created with the activity; used to restore the status text 4500 ms after
     * a file was deleted.
     */
    private final Handler handler = new Handler();

    /**
     * Download progress bar, looked up on first use and hidden whenever no download of the shown
     * file is in progress.
     */
    private ProgressBar downloadProgress;
    /**
     * Color for the play and pause icons and the time, status, track and date texts.
     * applyTintColor replaces it, and it keeps this default when no toolbar theme resolves.
     */
    private int tintColor = 0xDFFFFFFF;

    /**
     * Play and pause occupy the same spot; updatePlayButtons makes exactly one of them visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Container of the buttons. Its click listener is swapped between play and pause along with
     * the visible button, and a long press on it opens the context menu.
     */
    private View buttonsView;

    /**
     * Position bar for the shown episode, on the same scale as the positions the audio service
     * reports. onStop sets it to null and getSeekBar or updateSeekBar find it again.
     */
    private SeekBar seekBar;
    private TextView statusView;
    private TextView timeCurrentView;
    private TextView timeTotalView;

    /**
     * Options menu entries captured in onCreateOptionsMenu; they are null until the menu is first
     * created, so every update checks them.
     */
    private MenuItem goToCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Array resource naming the activities treated as parents of this screen.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28923_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Delegates to the shared ActivityHelper, passing this activity and "material" as arguments.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called by the base class to set the layout; the controls stub inside it is filled in
     * onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);

    }

    /**
     * Finishes the activity first, then lets the default back handling run.
     */
    @Override
    public void onBackPressed() {

        // calls finish() on this activity
        finish();

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the receivers with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast28923_activity_title);

        // The controls layout to inflate and the id of the stub it replaces.
        final int AUDIO_TRANSPORT_CONTROLS_LAYOUT = R.layout.episode_controls;
        final int MUSIC_CONTROLS_VIEW_STUB = R.id.music_controls;

        // Inflate the episode controls
        ViewStub stub = (ViewStub) findViewById(MUSIC_CONTROLS_VIEW_STUB);
        if (stub != null) {
            // setInflatedId(-1) passes View.NO_ID, so the inflated root keeps the id from its own
            // layout instead of taking one from the stub.
            stub.setLayoutResource(AUDIO_TRANSPORT_CONTROLS_LAYOUT);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            // If nothing was inflated, the stub itself is hidden.
            if (inflated == null) {
                stub.setVisibility(View.GONE);

            }
        }

        // Get buttons and attach listeners
        if (playButton == null) {
            // The null checks make each lookup happen once; updatePlayButtons repeats the same
            // pattern if these fields are still null later.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            // A long press on play, pause or the container opens the context menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // -1 means not yet resolved; the id is looked up from the podcast's class name.
        if (sourceId == -1) {
            sourceId = AppUtils.getActivityId(this, "com.ValraDex.Humood_Al_Khudher.Podcast28923");
        }

        // After a configuration change the saved index is restored here. On a new instance
        // playlist has not been assigned yet, so the display is left to onStart, which shows the
        // restored trackIndex.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt(TRACK_INDEX);
            if (playlist != null) {
                if (trackIndex != -1) {
                    showTrack(trackIndex);
                }
            }
        }

        // Runs only when a playlist is already set and no index was restored; it then takes the
        // index from the launching intent.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast28923_PlaylistManager.getSharedPlaylist();
                showTrack(index);
            }
        }

        // Loads a banner into the content ad area; onDelayedAdLoad repeats the same call.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyTintColor to derive the tint from the toolbar theme.
        applyTintColor(-1);

    }

    /**
     * Adds an entry only when its id is not yet in the menu, so repeated calls for one id add it
     * once. Group and order are left at Menu.NONE.
     */
    private static void addMenuItem(final ContextMenu menu, final int id, final int itemTitleId) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, itemTitleId);
        }

    }

    /**
     * Builds the entries from the current state each time the menu opens. Without the cache
     * service or a playlist only the header title is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService == null || playlist == null) {
            return;
        }

        // Null when trackIndex is -1 or out of range; the else branch below then treats the shown
        // track like a non-remote item.
        AudioItem audioItem = playlist.getItem(trackIndex);

        // Remote item whose file is not cached yet
        if (audioItem != null && audioItem.isRemote()
                && !cacheService.isDownloaded(getCurrentFile())) {

            // Download entries need the global switch and a file that isDownloadable accepts, that
            // is one not queued, downloading, downloaded or playing.
            if (downloadEnabled && isDownloadable(getCurrentFile())) {
                addMenuItem(menu, MENU_ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, MENU_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
            }

            // Cancel is offered while the file is QUEUED or DOWNLOADING.
            if (isQueuedOrDownloading(getCurrentFile())) {
                addMenuItem(menu, MENU_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }

            // Streaming is offered only when the file is in none of the states listed below; for
            // example a QUEUED file can still be streamed.
            boolean isStreamable = true;
            String file = getCurrentFile();
            if (cacheService == null) {
                isStreamable = false;
            } else {
                CacheState cacheStatus = cacheService.getState(file);
                if (cacheStatus == CacheState.STREAMING
                        || cacheStatus == CacheState.DOWNLOADING
                        || cacheStatus == CacheState.DOWNLOADED
                        || cacheStatus == CacheState.PLAYING
                        || cacheStatus == CacheState.PAUSED) {
                    isStreamable = false;
                }
            }
            if (isStreamable) {
                addMenuItem(menu, MENU_ITEM_STREAM, R.string.audio_context_menu_stream);
            }

            // Pause needs the service to be playing this very track of this playlist; Stop also
            // accepts a paused one.
            if (isPlayingCurrent() && audioService.isPlaying()) {
                addMenuItem(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
            }
            if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
            }

        } else {

            // isPlayingCurrent() returns false when audioService is null, so the || short-circuits
            // and Play is added without touching the service.
            if (audioService == null) {
                if (!isPlayingCurrent() || !audioService.isPlaying()) {
                    addMenuItem(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
                }

            } else {
                // For local or already cached items Play is shown unless this track is playing,
                // and Pause and Stop follow the same rules as for remote items.
                if (!isPlayingCurrent() || !audioService.isPlaying()) {
                    addMenuItem(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
                }
                if (isPlayingCurrent() && audioService.isPlaying()) {
                    addMenuItem(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
                }

            }

        }
        // Rewind appears only once the seek bar has moved past 0.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, MENU_ITEM_REWIND, R.string.audio_context_menu_rewind);
        }

        // Delete appears whenever the shown file is in the cache, whichever branch ran above.
        if (cacheService.isDownloaded(getCurrentFile())) {
            addMenuItem(menu, MENU_ITEM_DELETE, R.string.audio_context_menu_delete);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Runs the chosen context action. Stream, play, and download-and-play with a resolvable item
     * break out of the switch and reach the analytics title call at the end; the other cases
     * return directly.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        Intent intent;

        switch (item.getItemId()) {
            case MENU_ITEM_STREAM:
                playTrack(PlaybackMode.STREAM);
                break;

            case MENU_ITEM_PLAY:
                // Uses the preferred mode, so Play may stream or download depending on
                // PodcastPreferences.
                playTrack(playMode);
                break;

            case MENU_ITEM_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // RequestCodes.next() supplies the request code; the system keeps
                        // PendingIntents with different request codes apart, so this play intent
                        // does not replace one made for another download.
                        int requestCode = RequestCodes.next();
                        PendingIntent autoplayPendingIntent = Podcast28923.pendingPlayIntent(
                                this, playlist, trackIndex, audioItem.title, requestCode);

                        // With the service bound it is called directly; otherwise the same request
                        // goes out as a DOWNLOAD intent carrying the URI, the autoplay flag and
                        // the pending play intent.
                        if (cacheService != null) {

                            cacheService.download(getCurrentFile(), false, true, autoplayPendingIntent);

                        } else {

                            intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY", true);
                            intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                            startService(intent);

                        }
                        // Breaks only when an item was found; with no playlist or no item the case
                        // returns true without doing anything.
                        break;
                    }

                }
                return true;

            case MENU_ITEM_DOWNLOAD:

                if (cacheService != null) {

                    // Same call as the options menu's Download item; the intent fallback sets
                    // AUTOPLAY to false and carries no play intent.
                    cacheService.download(getCurrentFile(), false);

                } else {

                    intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY", false);
                    startService(intent);

                }
                return true;

            case MENU_ITEM_CANCEL_DOWNLOAD:

                // Cancelling needs the bound service; there is no intent fallback, so nothing
                // happens while it is unbound.
                if (cacheService != null) {

                    cacheService.cancelDownload(getCurrentFile());

                }
                return true;

            case MENU_ITEM_DELETE:

                // If the cache service is active, delete directly.
                // Otherwise, send to service via intent.
                if (cacheService != null) {

                    cacheService.delete(getCurrentFile());

                } else {

                    intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", getCurrentFile());
                    startService(intent);

                }
                return true;

            case MENU_ITEM_PAUSE:

                // Acts only on the shown track; pausePlayback checks the same conditions again.
                if (isPlayingCurrent()) {
                    pausePlayback();
                }
                return true;

            case MENU_ITEM_REWIND:
                // Rewinds whenever the service holds this playlist, even if another track of it is
                // playing. The saved position is cleared for the playlist's current item, while
                // the seek bar and time reset only when that item is the shown one.
                if (isPlaylistPlaying()) {

                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {

                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setValue(audioItem.uri, 0);
                        }

                    }

                    if (getSeekBar() != null && isPlayingCurrent()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case MENU_ITEM_STOP:

                // Stop is sent as an intent to the service whenever it holds this playlist.
                if (isPlaylistPlaying()) {

                    intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // References are kept so later state changes can toggle visibility without rebuilding the
        // menu.
        goToCurrentItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // When sharing is on, the item is forced into the action bar with its icon; otherwise it
        // is removed from the menu.
        if (shareEnabled) {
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

        // Delegates to the base class overload that takes the inflater, passing true through as
        // the last argument.
        return super.onCreateOptionsMenu(inflater, menu, true);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            // Jumps to the track the playlist marks as current. A toast explains why not when the
            // current index is -1 or there is no playlist.
            case R.id.goto_current_track:
                int toastMessageId;
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                        return true;

                    }
                    toastMessageId = R.string.no_current_track;
                } else {
                    toastMessageId = R.string.error_no_playlist;
                }

                Toast toast = Toast.makeText(this, toastMessageId, Toast.LENGTH_LONG);
                toast.show();
                return true;

            // Same behavior as the context menu's Download entry.
            case R.id.download:

                if (cacheService != null) {

                    cacheService.download(getCurrentFile(), false);

                } else {

                    intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY", false);
                    startService(intent);

                }
                return true;

            case R.id.cancel_download:

                if (cacheService != null) {

                    cacheService.cancelDownload(getCurrentFile());

                }
                return true;

            case R.id.delete:

                // If the cache service is active, delete directly.
                // Otherwise, send to service via intent.
                if (cacheService != null) {

                    cacheService.delete(getCurrentFile());

                } else {

                    intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", getCurrentFile());
                    startService(intent);

                }
                return true;

            // Same behavior as the context menu's Rewind entry.
            case R.id.rewind:
                // Rewind
                if (isPlaylistPlaying()) {

                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {

                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setValue(audioItem.uri, 0);
                        }

                    }

                    if (getSeekBar() != null && isPlayingCurrent()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.stop:
                if (isPlaylistPlaying()) {

                    intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);

                }
                return true;

            // Builds "title (artist, album, date) uri" from the shown item and leaves out missing
            // parts. Example: title "Ep 1", artist "A", no album and a parseable date give "Ep 1
            // (A, <abbreviated date>) <uri>"; with only a title the result is "Ep 1 <uri>".
            case R.id.share:

                // Fallback text used when there is no playlist: the activity title.
                String author = getTitle().toString();
                if (playlist != null) {
                    String shareText = "";
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;
                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        // A date counts only if DateParser can parse it, so an unparseable date
                        // never opens the parentheses by itself.
                        boolean hasDate = (date != null && date.length() > 0 && DateParser.parse(date) != null);

                        // Each branch starts with the first part that is present, so commas appear
                        // only between parts.
                        if (hasArtist || hasAlbum || hasDate) {
                            title += " (";

                            if (hasArtist) {
                                title += artist;
                                if (hasAlbum) {
                                    title += ", " + album;
                                }
                                if (hasDate) {
                                    Date uDate = DateParser.parse(date);
                                    if (uDate != null) {
                                        title += ", " + DateUtils.formatDateTime(this, uDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                title += album;
                                if (hasDate) {
                                    Date uDate = DateParser.parse(date);
                                    if (uDate != null) {
                                        title += ", " + DateUtils.formatDateTime(this, uDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date uDate = DateParser.parse(date);
                                if (uDate != null) {
                                    title += DateUtils.formatDateTime(this, uDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            title += ")";
                        }
                        title += " ";
                        title += audioItem.uri;
                        shareText = title;
                    }
                    // With a playlist but no item at trackIndex, shareText stays empty and the
                    // shared text is built from an empty string.
                    author = shareText;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is wrapped by the listening_to format string and offered to any app
                // that accepts text/plain.
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, author));
                startActivity(intent);

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Recomputes visibility each time the menu is prepared. Between preparations, updateMenuItems
     * and updateGoToItem apply the same rules and invalidate the menu when something changed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentItem != null) {
            if (playlist != null && audioService != null) {
                // Go-to is visible only when the service holds this playlist, the playlist has a
                // current track, and that track differs from the shown one.
                boolean playingPlaylistFromCollection = playlist.isSameAs(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                goToCurrentItem.setVisible(
                        playingPlaylistFromCollection && currentTrackIndex != -1 && currentTrackIndex != trackIndex
                );
            } else {
                goToCurrentItem.setVisible(false);
            }
        }

        if (downloadEnabled && cacheService != null && playlist != null) {

            String file = getCurrentFile();
            AudioItem audioItem = playlist.getItem(trackIndex);

            // Cacheable means a remote item that is not downloaded yet; download and cancel are
            // only considered for such items.
            boolean isCacheable = (audioItem != null && audioItem.isRemote()
                    && !cacheService.isDownloaded(file));

            if (downloadItem != null) {
                downloadItem.setVisible(isCacheable && isDownloadable(file));
            }

            if (cancelDownloadItem != null) {
                // Here cancel also covers a QUEUED file, while updateMenuItems uses DOWNLOADING
                // only.
                cancelDownloadItem.setVisible(isCacheable && isQueuedOrDownloading(file));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(cacheService.isDownloaded(getCurrentFile()));
            }

        } else {

            // Without the download switch, the cache service or a playlist, all three cache
            // entries are hidden.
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

    /**
     * w is a color for the controls and header and is applied only when it is not -1; h goes to
     * applyTintColor, where -1 again means derive the tint from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int w, final int h) {

        if (w != -1) {
            toolbarColor = w;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }

            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }

        }

        applyTintColor(h);

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Reuses this instance for a new episode. Storing the intent lets later getIntent calls see
     * it, the shared playlist replaces the current one when present, and an index of -1 leaves the
     * shown track unchanged.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist sharedPlaylist = Podcast28923_PlaylistManager.getSharedPlaylist();
            if (sharedPlaylist != null) {
                playlist = sharedPlaylist;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save the user's current state
        super.onSaveInstanceState(savedInstanceState);
        // Read back in onCreate and reused by onStart, which then shows it instead of the intent's
        // index.
        savedInstanceState.putInt(TRACK_INDEX, trackIndex);

    }

    /**
     * The playlist and track are set up before binding, so the connection callbacks, which arrive
     * asynchronously on the main thread, find trackIndex already set.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Keeps a playlist already set by onNewIntent or by the audio connection; otherwise takes
        // the shared one, which may itself be null.
        if (playlist == null) {
            playlist = Podcast28923_PlaylistManager.getSharedPlaylist();
        }

        if (playlist != null) {
            int index;
            // A restored or previously shown index takes precedence over the launching intent's
            // TRACK_INDEX.
            if (trackIndex != -1) {
                index = trackIndex;
                showTrack(index);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);

                    }
                }

            }
        }

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binds once per start; the pending flag blocks a second bind before onServiceConnected
        // runs. PLAYER_TYPE 2 is the same value this screen checks in state broadcasts and assigns
        // to audioService.playerType.
        if (!audioBound && !audioBindPending) {

            audioBindPending = true;
            Intent actionStartIntent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            actionStartIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
            bindService(actionStartIntent, audioConnection, Context.BIND_AUTO_CREATE);

        }

        if (!cacheBound && !cacheBindPending) {

            cacheBindPending = true;
            Intent cacheStartIntent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so unbinding in onStop does not by
            // itself end it. BIND_ADJUST_WITH_ACTIVITY lets the service's importance follow this
            // activity's visibility.
            startService(cacheStartIntent);
            bindService(cacheStartIntent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);

        } else if (cacheBound) {

            // Already bound from an earlier start: repeats the cache file setup that
            // cacheConnection performs on connect.
            if (cacheService != null) {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.mergeAndDeleteFile("Podcast28923_cache.dat");
            }

        }

        // Receivers are created and registered once per start; onStop unregisters them and resets
        // the fields to null.
        if (audioReceiver == null) {

            IntentFilter audioFilter = new IntentFilter("com.ValraDex.Humood_Al_Khudher.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }

        }

        if (downloaderReceiver == null) {

            IntentFilter downloaderFilter = new IntentFilter("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }

        }

        if (cacheReceiver == null) {

            IntentFilter cacheFilter = new IntentFilter("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }

        }

        // Fills the seek bar from the service or the cache. Without a bound audio service it does
        // nothing, and the audio connection calls it again once connected.
        updateSeekBar();

    }

    @Override
    public void onStop() {
        super.onStop();

        // Disassociate from cache service
        AudioCacheService.requestSave(Podcast28923_Episode.this, cacheService);

        // unbindService runs even while only pending, because bindService was already issued. Both
        // flags and the reference are cleared so the next onStart binds again.
        if (audioBound || audioBindPending) {

            unbindService(audioConnection);
            audioBound = false;
            audioBindPending = false;
            audioService = null;

        }

        if (cacheBound || cacheBindPending) {

            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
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

        // Dropped so they are looked up again after a restart; progressUpdater stops reposting
        // itself once seekBar is null.
        statusView = null;
        seekBar = null;

    }

    /**
     * Shows pause while playing and play otherwise. The container's click listener follows, so
     * tapping anywhere on it does what the visible button would do.
     */
    private void updatePlayButtons(boolean showPause) {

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
            buttonsView.setOnClickListener((showPause ? pauseListener : playListener));
        }

        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Starts the shown track in the preferred play mode.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playTrack(playMode);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Created with the instance, so they already exist when onCreate attaches them.
     */
    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();

    /**
     * Reacts to playback broadcasts from the audio service. It mirrors state only for the item
     * this screen shows; any other state broadcast resets this screen's progress and shows the
     * play button.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.ValraDex.Humood_Al_Khudher.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.STATE");
                // Defaults to 0 when absent, which never equals 2, so such broadcasts take the
                // reset branch.
                int playerType = intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.ValraDex.Humood_Al_Khudher.extra.CURRENT_ITEM");

                // Every test must hold: our player type, a playlist, a current item in the
                // broadcast, the playlist's current index equal to the shown track, and that item
                // matching the playlist's current item.
                if (playerType == 2 && playlist != null && currentItem != null
                        && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {

                    // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for
                    // null or for an unknown name.
                    PlaybackState audioState = PlaybackState.valueOf(state);
                    boolean showPause = (audioState == PlaybackState.Playing);
                    updatePlayButtons(showPause);

                    CacheState cacheState;

                    // Each state chooses both the UI update and the status label. A NONE cache
                    // state falls back to the playback state, so a file with no cache entry reads
                    // as playing or stopped.
                    if (audioState == PlaybackState.Playing) {

                        updateSeekBar();
                        startBlinking();

                        if (cacheService != null) {
                            String currentFile = getCurrentFile();

                            cacheState = cacheService.getState(currentFile);
                            if (cacheState == CacheState.NONE) {
                                cacheState = CacheState.PLAYING;
                            }

                        } else {
                            cacheState = CacheState.PLAYING;
                        }

                    } else if (audioState == PlaybackState.Paused) {

                        stopBlinking();
                        cacheState = CacheState.PAUSED;

                    } else if (audioState == PlaybackState.Stopped) {

                        resetProgress();
                        startBlinking();

                        cacheState = CacheState.STOPPED;

                        if (cacheService != null) {
                            String currentFile = getCurrentFile();

                            cacheState = cacheService.getState(currentFile);
                            if (cacheState == CacheState.NONE) {
                                cacheState = CacheState.STOPPED;
                            }
                        }

                    } else if (audioState == PlaybackState.Preparing) {

                        // Preparing shows the buffering text only for remote files not in the
                        // cache, then returns without touching the status label or the go-to item.
                        startBlinking();

                        String buffering = getString(R.string.buffering);

                        if (playlist != null) {
                            AudioItem currentAudioItem = playlist.getItem(trackIndex);
                            if (currentAudioItem != null && currentAudioItem.isRemote()) {

                                if (cacheService == null || !cacheService.isDownloaded(currentAudioItem.uri)) {
                                    setStatusMessage(buffering);
                                }

                            }
                        }

                        return;

                    } else {
                        // Any other state leaves the UI as it is.
                        return;
                    }

                    setStatusText(cacheState);

                    // Only the playing state refreshes the go-to item.
                    if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
                        updateGoToItem();
                    }

                } else {
                    resetProgress();
                    updatePlayButtons(false);
                    stopBlinking();

                }

            } else if ("com.ValraDex.Humood_Al_Khudher.broadcast.POSITION_CHANGED".equals(action)) {

                // Position updates apply only when the FILE extra equals the shown file. The
                // position is also stored in the cache so it can be restored later.
                String file = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FILE");
                if (isCurrentFile(file)) {
                    int position = intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }

                    if (cacheService != null) {
                        cacheService.setValue(file, position);
                    }

                }

            } else if ("com.ValraDex.Humood_Al_Khudher.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now-playing text is not shown on this screen
            } else if ("com.ValraDex.Humood_Al_Khudher.broadcast.TRACK_CHANGED".equals(action)) {

                // -1 when absent. The track is redrawn only when the service holds this playlist
                // and reports a different index.
                int currentTrack = intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", -1);
                // Only a different track of this playlist triggers a redraw.
                if (currentTrack != trackIndex && isPlaylistPlaying()) {
                    showTrack(currentTrack);

                }

            } else if ("com.ValraDex.Humood_Al_Khudher.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the audio service is bound.
                if (audioService != null) {
                    setStatusText(CacheState.ERROR);
                }

            }

        }

    }

    /**
     * Pauses only when the service plays this playlist at the shown index. The cache records
     * PAUSED for the file before the PAUSE intent goes out to the service.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            if (playlist.isSameAs(audioService.getPlaylist())) {
                if (audioService.currentTrackIndex == trackIndex) {
                    if (cacheService != null) {
                        cacheService.setState(getCurrentFile(), CacheState.PAUSED);
                    }

                    Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.PAUSE", null,
                            getApplicationContext(), AudioService.class);

                    startService(intent);
                }
            }

        }

    }

    /**
     * True when the playlist's own current index is the shown track, whatever the service holds.
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * True when the service holds this playlist, on any track.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist())
        );
    }


    /**
     * True when the service holds this playlist and is on the shown track; false whenever the
     * service or the playlist is missing.
     */
    private boolean isPlayingCurrent() {
        return (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex);
    }

    /**
     * Rejects null and empty names, so the empty result getCurrentFile() gives without an item
     * never matches.
     */
    private boolean isCurrentFile(String file) {
        return (file != null && file.length() > 0 && file.equals(getCurrentFile()));
    }

    /**
     * Downloadable unless the file is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING; always false
     * without the cache service.
     */
    private boolean isDownloadable(String filename) {

        // Cache service must be available
        if (cacheService == null) {
            return false;
        }

        CacheState cacheState = cacheService.getState(filename);
        return (cacheState != CacheState.QUEUED && cacheState != CacheState.DOWNLOADING
                && cacheState != CacheState.DOWNLOADED
                && cacheState != CacheState.PLAYING);
    }

    /**
     * Narrower than isQueuedOrDownloading; updateMenuItems uses it for the cancel entry.
     */
    private boolean isDownloading(String filename) {

        // Cache service must be available
        if (cacheService == null) {
            return false;
        }

        CacheState cacheState = cacheService.getState(filename);
        return (cacheState == CacheState.DOWNLOADING);
    }

    private boolean isQueuedOrDownloading(String filename) {

        // Cache service must be available
        if (cacheService == null) {
            return false;
        }

        CacheState cacheState = cacheService.getState(filename);
        return (cacheState == CacheState.QUEUED
                || cacheState == CacheState.DOWNLOADING);
    }

    /**
     * Shows free text such as progress or error messages, unlike setStatusText, which maps a
     * CacheState to its label.
     */
    private void setStatusMessage(String messageText) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(messageText);
        }

    }

    /**
     * STOPPED and READY show an empty status; every other state shows the label it supplies.
     */
    private void setStatusText(CacheState cacheState) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            String text = "";
            if (cacheState != CacheState.STOPPED && cacheState != CacheState.READY) {
                text = cacheState.getLabel(this);
            }
            statusView.setText(text);

        }
    }

    /**
     * Takes the position from one of two sources. When the service is prepared and on the shown
     * track, duration and position come from the service and a refresh every 1000 ms is scheduled
     * while playing; otherwise the position saved in the cache for the item is shown.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {

            int totalMilliseconds;
            boolean sameTrack = (playlist != null && playlist.isSameAs(audioService.getPlaylist())
                    && audioService.currentTrackIndex == trackIndex);
            boolean audioActive = (audioService.isPrepared()
                    && sameTrack);
            if (audioActive) {

                totalMilliseconds = audioService.getDuration();
                seekBar.setMax(totalMilliseconds);

                int currentProgress = audioService.getPosition();
                String currentTimeText;
                // Positions of 0 or less are shown as 0:00.
                if (currentProgress > 0) {
                    seekBar.setProgress(currentProgress);
                    currentTimeText = TimeFormatter.format(currentProgress);
                } else {
                    seekBar.setProgress(0);
                    currentTimeText = "0:00";
                }

                setCurrentTime(currentTimeText);

                int totalDuration = audioService.getDuration();
                String totalTimeText;
                if (totalDuration > 0) {
                    totalTimeText = TimeFormatter.format(totalDuration);
                } else {
                    totalTimeText = "0:00";
                }
                setTotalTime(totalTimeText);

                // Starts the progressUpdater loop, which reposts itself every 1000 ms while
                // playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }

            } else {

                int seekPosition;

                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }

                if (cacheService != null && item != null) {
                    seekPosition = cacheService.getValue(item.uri);

                    String currentTime;
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        currentTime = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                } else {
                    // Without the cache service or an item the bar is reset, and the time text is
                    // left as it is.
                    seekBar.setProgress(0);
                }
            }

            // A new listener replaces the previous one on every call.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags count, since setProgress calls from code report fromUser as
                    // false. The service seeks only when it plays this track, but the new position
                    // is always shown and saved, so a later play starts from it.
                    if (fromUser && audioService != null) {
                        boolean audioActive = (playlist != null
                                && playlist.isSameAs(audioService.getPlaylist())
                                && audioService.currentTrackIndex == trackIndex);

                        if (audioActive) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));

                        if (cacheService != null) {
                            cacheService.setValue(getCurrentFile(), progress);
                        }

                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Pause is shown only while the service plays the shown track.
            updatePlayButtons(audioService.isPlaying() && sameTrack);

        }

    }

    /**
     * Starts the service with the given command intent first, so it runs apart from the binding.
     * It binds only if not bound yet; otherwise it refreshes the seek bar at once.
     */
    private void bindAudioService(Intent intent) {

        startService(intent);

        if (!audioBound) {

            audioBindPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);

        } else {
            updateSeekBar();
        }

    }

    /**
     * Takes the service from the binder's reference, which may already be gone, then reconciles
     * the two playlists.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();

            // If the reference is gone, the connection is ignored and audioBound stays false.
            if (audioService == null) {
                return;
            }

            audioBound = true;

            updateSeekBar();

            if (playlist != null) {

                Playlist sharedPlaylist = audioService.getPlaylist();

                // An empty service gets our playlist. The same playlist makes this screen adopt
                // the service's instance, so both share one current index and state. A different
                // one is replaced only if it is not preparing, playing or paused, so that playback
                // is left running.
                if (sharedPlaylist == null || sharedPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSameAs(sharedPlaylist)) {
                    playlist = sharedPlaylist;
                } else if (sharedPlaylist.state != PlaybackState.Preparing
                        && sharedPlaylist.state != PlaybackState.Playing
                        && sharedPlaylist.state != PlaybackState.Paused) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Menu visibility depends on the outcome, so the options menu is rebuilt.
                supportInvalidateOptionsMenu();

                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {

                    // When the service is paused on this very item, stopBlinking is called, the
                    // same helper the Paused state broadcast uses.
                    if (audioService.state == PlaybackState.Paused) {

                        AudioItem item = playlist.getCurrentItem();
                        if (item != null) {
                            if (item.isSameAs(audioService.getCurrentItem())) {
                                stopBlinking();
                            }
                        }

                    }
                }
            } else {

                // Without a playlist of its own, this screen adopts the service's playlist only if
                // it is non-empty, has player type 2, and belongs to this activity class, either
                // by exact name or by the class name containing its fragment.
                Playlist sharedPlaylist = audioService.getPlaylist();
                if (sharedPlaylist != null && sharedPlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String localClassName = Podcast28923_Episode.this.getClass().getName();
                        if (localClassName.equals(sharedPlaylist.activityClassName)
                                || localClassName.contains(sharedPlaylist.activityClassFragment)) {
                            playlist = sharedPlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }

                    }

                }

            }

        }

        // Called when the service's process goes away. The pending flag is left set, so onStop
        // still unbinds.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioBound = false;
            audioService = null;
        }

    };

    /**
     * On connection it selects the shared cache file, passes the podcast-specific file to
     * mergeAndDeleteFile, then refreshes the status, the saved position and the menu for the shown
     * item.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // Cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();

            cacheBound = true;

            if (cacheService != null) {

                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.mergeAndDeleteFile("Podcast28923_cache.dat");

                if (playlist != null) {

                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshStatus(item.uri);

                        // The saved position is restored only when the service is not on this
                        // track; otherwise the live position set by updateSeekBar is kept.
                        boolean keepPlayPosition = false;

                        if (audioService != null) {
                            if (playlist.isSameAs(audioService.getPlaylist())) {
                                if (audioService.currentTrackIndex == trackIndex) {
                                    keepPlayPosition = true;
                                }
                            }
                        }

                        if (!keepPlayPosition) {
                            restoreProgress(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheService = null;
        }

    };

    /**
     * Back to 0 and 0:00; used when playback stops or a state broadcast concerns another item.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void refreshStatus(String file) {
        if (cacheService != null) {

            CacheState cacheState = cacheService.getState(file);

            setStatusText(cacheState);

        }

    }

    /**
     * Positions of 0 or less are not applied, so the bar keeps whatever it shows.
     */
    private void restoreProgress(String file) {

        if (cacheService != null) {
            int lastPosition = cacheService.getValue(file);
            if (lastPosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(lastPosition);
                setCurrentTime(TimeFormatter.format(lastPosition));
            }
        }

    }

    /**
     * Redraws every field for the item at index and makes it the shown track. An index with no
     * item, including -1, changes nothing.
     */
    private void showTrack(int index) {
        if (playlist != null) {

            final AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                trackIndex = index;

                String title = audioItem.title;
                String description = audioItem.description;
                String date = "";
                // Parseable dates become relative text measured from now, in whole minutes at the
                // finest; unparseable ones are shown as given.
                if (audioItem.date != null && audioItem.date.length() > 0) {
                    Date uDate = DateParser.parse(audioItem.date);
                    Date currentDate = new Date();
                    if (uDate != null) {
                        date = DateUtils.getRelativeTimeSpanString(uDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = audioItem.date;
                    }
                }

                TextView titleTextView = (TextView) findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(title);
                }

                String trackProgress;
                TextView trackTextView = (TextView) findViewById(R.id.track_text);

                if (trackIndex != -1 && playlist != null) {
                    // Positions are 1-based on screen: index 2 in a 10-item playlist passes 3 and
                    // 10 to the x_of_y string.
                    trackProgress = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackTextView != null) {
                        trackTextView.setText(trackProgress);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }

                TextView dateTextView = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(date);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                }

                TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
                if (descriptionTextView != null) {
                    // A null description is replaced by the no_description text; an empty one is
                    // shown as empty.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    descriptionTextView.setText(description);
                }

                TextView artistTitleTextView = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) findViewById(R.id.artist_text);
                String artistName = "";
                if (artistName.length() > 0) {
                    if (artistTitleTextView != null) {
                        artistTitleTextView.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(artistName);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistTitleTextView != null) {
                        artistTitleTextView.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                refreshStatus(audioItem.uri);

                boolean downloading = false;
                // The progress bar is hidden unless this item is downloading; the downloader's
                // PROGRESS broadcasts show it again.
                if (getCacheStatus(audioItem.uri) == CacheState.DOWNLOADING) {
                    downloading = true;
                }

                if (!downloading) {
                    hideDownloadProgress();
                }

                // Duration here is in seconds, as formatSeconds suggests, and is multiplied by
                // 1000 for the bar: 90 becomes a maximum of 90000. A zero or negative duration
                // leaves the previous maximum and total time in place.
                if (audioItem.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }

                // The saved position is shown first, then syncWithService may overwrite it with
                // the live state.
                restoreProgress(audioItem.uri);

                updateGoToItem();
                updateMenuItems();

                syncWithService();

                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(AppUtils.getActivityName(this, sourceId)).append(")");

            }
        }
    }

    /**
     * Mirrors the service's current state into the buttons, seek bar and status when the service
     * holds the shown track. It returns early for Preparing and unknown states, like the broadcast
     * handler.
     */
    private void syncWithService() {

        // When the service is on another track, only the play button and the blinker change.
        if (audioService != null) {

            boolean showPause = audioService.isPlaying() && isPlayingCurrent();
            updatePlayButtons(showPause);
            if (!isPlayingCurrent()) {
                startBlinking();
                return;
            }

            CacheState cacheState;
            PlaybackState playbackState = audioService.getState();
            if (playbackState == PlaybackState.Playing) {
                updateSeekBar();
                startBlinking();

                String file = getCurrentFile();

                // resolveStatus keeps the cache's own state unless it is NONE.
                cacheState = CacheState.PLAYING;
                cacheState = resolveStatus(file, cacheState);

            } else if (playbackState == PlaybackState.Paused) {

                stopBlinking();

                cacheState = CacheState.PAUSED;

            } else if (playbackState == PlaybackState.Stopped) {
                resetProgress();
                startBlinking();

                String file = getCurrentFile();

                cacheState = CacheState.STOPPED;
                cacheState = resolveStatus(file, cacheState);

            } else if (playbackState == PlaybackState.Preparing) {
                startBlinking();

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (item.isRemote()) {
                            if (cacheService == null || !cacheService.isDownloaded(item.uri)) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
                return;

            } else {
                return;
            }

            setStatusText(cacheState);

        }

    }

    /**
     * Example: a file the cache reports as DOWNLOADED keeps that state; one reported as NONE, or
     * any file while the cache is unbound, gets defaultStatus.
     */
    private CacheState resolveStatus(String file, CacheState defaultStatus) {

        CacheState cacheState = (cacheService != null
                ? cacheService.getState(file)
                : CacheState.NONE);

        if (cacheState == CacheState.NONE) {
            cacheState = defaultStatus;
        }

        return cacheState;
    }

    /**
     * Returns the shown item's URI, or an empty string when there is no playlist or item.
     * Receivers compare incoming FROM_URI and FILE extras against this value.
     */
    private String getCurrentFile() {
        String file = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                file = item.uri;
            }
        }
        return file;
    }

    /**
     * Chooses how to start the shown track. Local files and assets play directly. Remote non-live
     * items play directly when cached, stream in STREAM mode, and are otherwise downloaded with a
     * pending intent that plays them afterwards. Items matching none of these get no request.
     */
    private void playTrack(PlaybackMode playbackMode) {

        if (playlist != null && playlist.isValidIndex(trackIndex)) {

            if (audioService != null) {

                // Hands our playlist to the bound service and activates it before the play intent
                // arrives; an unbound service gets the playlist later through the audio
                // connection.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);

            }

            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {

                if (currentItem.isLocalFile() || currentItem.isAsset()) {

                    Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);

                    intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);

                    // The seek bar position is both sent as SEEK_TO and stored in the cache, so
                    // playback and a later restore agree.
                    int seekTo = getSeekProgress();
                    intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_TO", seekTo);
                    if (cacheService != null) {
                        cacheService.setValue(currentItem.uri, seekTo);
                    }

                    setStatusText(CacheState.PLAYING);

                    bindAudioService(intent);

                } else if (!currentItem.isLiveStream() && currentItem.isRemote()) {
                    if (cacheService != null) {
                        if (cacheService.isDownloaded(currentItem.uri)) {

                            Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);

                            intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);

                            int seekTo = getSeekProgress();
                            intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_TO", seekTo);
                            cacheService.setValue(currentItem.uri, seekTo);

                            CacheState status;
                            // A cached file is labelled STREAMING only if the service is already
                            // streaming this same file; otherwise it is PLAYING.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isStreaming()) {
                                status = CacheState.STREAMING;
                            } else {
                                status = CacheState.PLAYING;
                            }

                            setStatusText(status);

                            bindAudioService(intent);

                        } else {
                            // Not cached: STREAM mode plays from the network, and any other mode
                            // downloads first.
                            if (playbackMode == PlaybackMode.STREAM) {

                                Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);

                                intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);

                                int seekTo = getSeekProgress();
                                intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_TO", seekTo);
                                cacheService.setValue(currentItem.uri, seekTo);

                                CacheState status;
                                // Mirror of the cached case: PLAYING only if the service already
                                // plays this file from the cache.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                        && audioService.isPlayingFromCache()) {
                                    status = CacheState.PLAYING;
                                } else {
                                    status = CacheState.STREAMING;
                                }

                                setStatusText(status);

                                bindAudioService(intent);

                            } else {
                                // Nothing happens when the file is already queued, downloading,
                                // downloaded or playing.
                                if (isDownloadable(currentItem.uri)) {
                                    String filename = currentItem.uri;

                                    if (filename != null && filename.length() > 0) {
                                        if (StorageUtils.isExternalStorageAvailable()) {

                                            // The position is saved before the download starts, so
                                            // playback after the download can resume from it; the
                                            // play intent is sent once the file has arrived.
                                            cacheService.setValue(currentItem.uri, getSeekProgress());

                                            boolean started = cacheService.download(filename, false, true,
                                                    Podcast28923.pendingPlayIntent(this, playlist, trackIndex, currentItem.title, RequestCodes.next()));

                                            // download returns false when the request could not be
                                            // started, and the user gets a toast.
                                            if (!started) {

                                                Toast toast = Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG);
                                                toast.show();

                                            }

                                        } else {
                                            Toast toast = Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG);
                                            toast.show();

                                        }

                                    }

                                }

                            }

                        }

                    } else {
                        // Remote items need the cache service to choose between playing, streaming
                        // and downloading.
                        Toast toast = Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG);
                        toast.show();
                    }

                }

            }

        }

    }

    /**
     * Returns 0 when there is no seek bar.
     */
    private int getSeekProgress() {
        int currentPosition = 0;
        if (getSeekBar() != null) {
            currentPosition = seekBar.getProgress();
        }
        return currentPosition;
    }

    /**
     * Finds the seek bar on demand; callers use it as a null check before reading the seekBar
     * field directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private void setCurrentTime(final String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    private void setTotalTime(final String timeText) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeText);
        }
    }

    /**
     * Reposts itself every 1000 ms while the service plays. A pause or stop ends the loop, and
     * onStop ends it by clearing seekBar. It moves the bar only when the service is on the shown
     * track, but keeps polling even when it is not.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null) {
                if (audioService != null) {
                    if (audioService.isPlaying() || audioService.isPaused()) {

                        boolean sameTrack = (playlist != null && playlist.isSameAs(audioService.getPlaylist())
                                && audioService.currentTrackIndex == trackIndex);

                        if (sameTrack) {
                            int seekPosition = audioService.getPosition();
                            if (seekPosition > 0) {
                                seekBar.setProgress(seekPosition);
                                setCurrentTime(TimeFormatter.format(seekPosition));
                            } else {
                                seekBar.setProgress(0);
                                setCurrentTime("0:00");
                            }
                        }

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }

                    }

                }
            }

        }
    };

    /**
     * Loads the banner again when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Tracks the downloader's progress, cancel and error broadcasts, each only for the shown file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String fromUri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFile())) {

                    long progressBytes = intent.getLongExtra("com.ValraDex.Humood_Al_Khudher.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.ValraDex.Humood_Al_Khudher.extra.TOTAL_BYTES", 0);
                    // With a known total, text and bar show progress; an unknown total of 0 shows
                    // only the byte count.
                    if (totalBytes > 0) {

                        String progressText = TimeFormatter.formatProgress(context, progressBytes,
                                totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(progressText);

                        // Progress and total pass through the same TimeFormatter conversion, so
                        // their ratio is kept; the bar is hidden as soon as progress reaches the
                        // total.
                        int progress = TimeFormatter.toProgressUnits(progressBytes);
                        int total = TimeFormatter.toProgressUnits(totalBytes);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                        }

                    } else {
                        setStatusMessage(TimeFormatter.formatBytes(context, progressBytes,
                                context.getString(R.string.downloading_x_bytesize)));
                    }

                    // Each progress step may change which download and cancel entries are visible.
                    updateMenuItems();
                }

            } else if ("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFile())) {

                    setStatusText(CacheState.CANCELLED);

                    hideDownloadProgress();
                    updateMenuItems();

                }

            } else if ("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFile())) {

                    // A non-empty message is shown inside the error_message text; otherwise the
                    // generic ERROR label is used.
                    String message = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context
                                .getString(R.string.error_message, message));
                    } else {
                        setStatusText(CacheState.ERROR);
                    }

                    hideDownloadProgress();
                    updateMenuItems();
                }

            }

        }

    }

    /**
     * Reacts to cache service broadcasts. Except for LOADED, each action applies only when its
     * file extra equals the shown file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // LOADED concerns cache files rather than episodes, and refreshes the menu for either
            // of the two files this screen uses.
            if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FILENAME");
                if (cacheFilename != null
                        && (cacheFilename.equals("audio_cache.dat") || cacheFilename.equals("Podcast28923_cache.dat"))) {
                    updateMenuItems();
                }

            } else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFile())) {
                    updateMenuItems();
                }

            } else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                // DOWNLOADED and ALREADY_IN_CACHE are handled the same way.
                String fromUri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFile())) {

                    hideDownloadProgress();
                    updateMenuItems();

                    setStatusText(CacheState.DOWNLOADED);

                    if (cacheService != null && playlist != null) {

                        // -1 marks that there is no live position. When this track is playing or
                        // paused in the service, its position is stored together with the
                        // DOWNLOADED state; otherwise only the state is set and any saved position
                        // is kept.
                        int position = -1;
                        if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                            position = audioService.getPosition();
                        }

                        if (position != -1) {
                            cacheService.setValue(fromUri, position, CacheState.DOWNLOADED);
                        } else {
                            cacheService.setState(fromUri, CacheState.DOWNLOADED);
                        }

                    }

                }

            } else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DELETED".equals(action)) {

                String fromUri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFile())) {

                    // A temporary message: 4500 ms later the status reverts to the playback state,
                    // or to the file's cache state when nothing plays.
                    setStatusMessage(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheState.PAUSED);
                                    } else if (cacheService != null) {
                                        setStatusText(cacheService.getState(getCurrentFile()));
                                    }
                                } else if (cacheService != null) {
                                    setStatusText(cacheService.getState(getCurrentFile()));
                                }

                                updateMenuItems();

                            }
                        }, 4500);
                    }

                    Toast toast = Toast.makeText(Podcast28923_Episode.this,
                            context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG);
                    toast.show();
                }

            } else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.CANCELLED".equals(action)) {

                // Same response as the downloader's CANCELLED broadcast, but the progress bar is
                // left alone.
                String fromUri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFile())) {

                    setStatusText(CacheState.CANCELLED);

                    updateMenuItems();

                }

            } else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFile())) {

                    String message = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context
                                .getString(R.string.error_message, message));
                    } else {
                        setStatusText(CacheState.ERROR);
                    }

                    updateMenuItems();
                }

            } else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

                // STATUS_CHANGE uses the FILE extra, not FROM_URI. The STATUS string must name a
                // CacheState constant, since Enum.valueOf throws otherwise.
                String fromUri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FILE");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFile())) {

                    String status = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.STATUS");
                    if (status != null) {

                        CacheState cacheState = CacheState.valueOf(status);

                        setStatusText(cacheState);

                        updateMenuItems();
                    }
                }
            }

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

    /**
     * Shows go-to when the service holds this playlist and the playlist's current track differs
     * from the shown one. The menu is invalidated only on an actual change, so repeated state
     * broadcasts do not rebuild it.
     */
    private void updateGoToItem() {

        if (goToCurrentItem != null) {
            boolean oldVisible = goToCurrentItem.isVisible();
            boolean newVisible = false;
            if (audioService != null && trackIndex != -1) {
                newVisible = (isPlaylistPlaying()
                        && !isCurrentTrack());
            }
            if (oldVisible != newVisible) {
                goToCurrentItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }

    }

    /**
     * Applies the visibility rules of onPrepareOptionsMenu to download, cancel and delete, except
     * that cancel covers DOWNLOADING only. It records whether anything changed and invalidates the
     * menu once at the end.
     */
    private void updateMenuItems() {

        boolean changed = false;
        if (cacheService != null && playlist != null) {

            String file = getCurrentFile();

            AudioItem audioItem = playlist.getItem(trackIndex);

            boolean isCacheable = (audioItem != null && audioItem.isRemote()
                    && !cacheService.isDownloaded(file));

            if (downloadItem != null) {
                boolean oldVisible = downloadItem.isVisible();
                boolean newVisible = (isCacheable && isDownloadable(file));
                if (oldVisible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    changed = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean oldVisible = cancelDownloadItem.isVisible();
                boolean newVisible = (isCacheable && isDownloading(file));

                if (oldVisible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    changed = true;
                }
            }

            if (deleteItem != null) {
                boolean oldVisible = deleteItem.isVisible();
                boolean newVisible = cacheService.isDownloaded(getCurrentFile());

                if (oldVisible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    changed = true;
                }
            }

        } else {

            // Without the cache service or a playlist, any visible cache entry is hidden.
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
        if (changed) {
            supportInvalidateOptionsMenu();
        }

    }

    /**
     * Returns NONE while the cache service is not bound.
     */
    private CacheState getCacheStatus(String audioFile) {

        CacheState cacheState = CacheState.NONE;

        if (cacheService != null) {
            cacheState = cacheService.getState(audioFile);
        }

        return cacheState;

    }

    /**
     * Example: -1 with a resolvable toolbar theme stores the contrast color of that toolbar's
     * color; -1 without one keeps the previous tint, initially 0xDFFFFFFF; any other value is used
     * as given. The color is then applied to the play and pause icons with SRC_IN and to five text
     * views.
     */
    private void applyTintColor(int tintColor) {

        // -1 means: derive the color from the toolbar theme
        if (tintColor == -1) {

            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                tintColor = ThemeUtils.getContrastColor(ThemeUtils.getToolbarColor(this, toolbarTheme));
                this.tintColor = tintColor;
            }

        } else {
            this.tintColor = tintColor;

        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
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
     * Called for the paused state; it calls blinker.start(), whose runnable alternates the time
     * view's visibility.
     */
    private void stopBlinking() {

        if (blinker != null) {
            blinker.start();
        }

    }

    /**
     * Called for the playing, stopped and preparing states. It stops the blinker and makes the
     * time view visible, but only once timeCurrentView has been looked up.
     */
    private void startBlinking() {

        if (blinker != null) {

            if (timeCurrentView != null) {
                blinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);

            }

        }

    }

    /**
     * Runnable handed to BlinkTimer. Each run flips timeCurrentView between VISIBLE and INVISIBLE
     * through timeBlinkVisible, and does nothing before that view has been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }

        }

    });

}
