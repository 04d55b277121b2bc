/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stop, rewind, stream,
 * download, cancel, delete and share it. onStart binds an audio service and an audio cache service
 * and registers three local broadcast receivers; onStop saves the cache, unbinds both and
 * unregisters the receivers, so every service field can be null and is checked before use.
 * trackIndex picks the shown item, and the URI from getCurrentFile is the key for cache state,
 * saved positions and matching broadcasts. Service callbacks and broadcasts drive the play and
 * pause buttons, seek bar, blinking time, status line and download menu items.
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
 * No track is shown until loadTrack finds an item, and the playlist and both service fields can
 * each be unset between onStop and the next connection, so nearly every handler below checks them
 * before acting.
 */
public class Podcast28919_Episode extends AndromoActivity {
    /**
     * -1 means not yet resolved; onCreate fills it once from AppUtils.getActivityId, and loadTrack
     * passes it to AppUtils.getActivityName.
     */
    int analyticsId = -1;
    /**
     * Static, so shared by every instance of this screen and kept across recreation. While it is
     * false, onPrepareOptionsMenu hides the download, cancel and delete items and the context menu
     * leaves out the two download entries.
     */
    private static boolean downloadEnabled;
    /**
     * Visibility the blink runnable applies on its next tick; it flips after each tick, so the
     * current time alternates between shown and hidden.
     */
    private boolean blinkOn;
    /**
     * Drives the blinking of the current-time text; startBlinking and stopBlinking switch it, and
     * each tick runs the runnable built in the constructor.
     */
    private BlinkTimer blinkTimer;
    /**
     * Set when onStart asks to bind the cache service, before cacheConnection reports back, so a
     * second onStart in that window does not bind again. onStop clears it together with
     * cacheServiceBound.
     */
    private boolean cacheServiceBindRequested;
    /**
     * Fixed at false here, which makes onCreateOptionsMenu remove the share item.
     */
    private boolean shareEnabled = false;
    /**
     * Toolbar title color from onToolbarSwatchReady, used as the background of the controls and
     * header layouts.
     */
    private int toolbarColor;
    /**
     * Color for the play and pause icons and the time, status, track and date texts; applyTint
     * replaces it, and the constructor value stands when the theme gives no toolbar resource.
     */
    private int tintColor;
    private LocalBroadcastManager broadcastManager;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Playlist this screen shows; it may be the instance from Podcast28919_PlaylistManager or,
     * after audioConnection finds it isSameAs the service's list, the audio service's own
     * instance.
     */
    private Playlist playlist;
    /**
     * Index into playlist of the shown episode, -1 until loadTrack finds an item. It is saved
     * under the key "Track" and, through getCurrentFile, selects the URI used for every cache call
     * and broadcast match.
     */
    private int trackIndex = -1;
    /**
     * Starts as STREAM but onStart overwrites it with the preference from PodcastPreferences; the
     * play button and the Play context entry use it, while the Stream entry forces STREAM.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    private ProgressBar downloadProgress;
    /**
     * Created with the activity on its thread and used to post the delayed status refresh after a
     * downloaded file is deleted.
     */
    private final Handler handler = new Handler();
    /**
     * Static helper shared by every instance; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ActivityHelper navHelper = new AndromoActivity.ActivityHelper();
    /**
     * Listeners kept as fields so showPlayState can switch the buttons area between them as
     * playback starts and stops.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // audio service state
    private AudioService audioService;
    /**
     * Area around the buttons; it gets the context menu and, through showPlayState, the play or
     * pause click listener.
     */
    private View buttonsView;
    /**
     * True only between a successful audioConnection callback and onStop or a disconnect.
     */
    private boolean audioServiceBound;
    /**
     * Set as soon as bindService is called for the audio service, so onStart does not bind twice
     * and onStop unbinds even when the connection has not yet arrived.
     */
    private boolean serviceBindRequested;
    /**
     * Non-null exactly while registered; onStart registers it only when null and onStop
     * unregisters and clears it, keeping the two calls paired.
     */
    private AudioServiceReceiver audioReceiver;

    // download service state
    private AudioCacheService cacheService;
    /**
     * Set with cacheService in cacheConnection and cleared with it on disconnect and in onStop.
     * While cacheService is null, download and delete requests start the cache service with an
     * intent instead of calling it.
     */
    private boolean cacheServiceBound;
    /**
     * Registered in onStart and unregistered in onStop under the same null rule as audioReceiver.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Paired with onStart and onStop like the other two receivers; it carries download progress,
     * cancellation and errors.
     */
    private FileDownloaderReceiver downloadReceiver;

    // menu items
    private MenuItem gotoCurrentTrackItem;
    /**
     * These references come from onCreateOptionsMenu and stay null until the menu exists, so every
     * user checks them; updateMenuItems and onPrepareOptionsMenu set their visibility.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * The blink runnable is built here because it reads and flips instance fields; tintColor gets
     * a default that applyTint may replace in onCreate.
     */
    public Podcast28919_Episode() {
        super();
        // Each tick shows the time if blinkOn is true, else hides it, then flips blinkOn. The null
        // check matters because currentTimeText is only looked up lazily by setCurrentTime.
        blinkTimer = new BlinkTimer(new Runnable() {
            public void run() {
                if (currentTimeText != null) {
                    currentTimeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                    blinkOn = !blinkOn;
                }
            }
        });
        tintColor = 0xdfffffff;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28919_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
        // Asks the shared helper with the "material" key whether the parent screen can be reached.
        return navHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets up views and listeners and tries to load a track from the saved state or the launching
     * intent; services and receivers are left to onStart, so no cache or playback state is shown
     * yet.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained here because onStart and onStop register and unregister all three receivers
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast28919_activity_title);

        // Fills the music_controls stub with episode_controls; an inflated id of -1, View.NO_ID,
        // makes the inflated root keep the id it has in its own layout.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            controlsStub.setInflatedId(-1);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The fields are null on a fresh instance; showPlayState repeats the same lookup, so
        // whichever runs first finds the view.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing play, pause or the buttons area opens the menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Looked up once per instance, only while still -1.
        if (analyticsId == -1) {
            analyticsId = AppUtils.getActivityId(this, "com.ValraDex.Humood_Al_Khudher.Podcast28919");
        }

        // Restores the index written by onSaveInstanceState. The load here needs a playlist
        // already set; otherwise onStart fetches the playlist and loads the restored index.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // check intent for track number
        if (playlist != null && trackIndex == -1) {
            // Runs only when no index was restored: TRACK_INDEX from the intent is loaded against
            // the manager's current playlist. An index of -1, or one with no item, leaves
            // trackIndex unchanged because loadTrack ignores it.
            Intent intent = getIntent();
            if (intent != null) {
                final int track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast28919_PlaylistManager.getCurrentPlaylist();
                loadTrack(track);
            }
        }

        // Loads the banner into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // make volume control buttons control music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 tells applyTint to derive the tint from the toolbar theme instead of taking a given
        // color.
        applyTint(-1);
    }

    /**
     * Builds the long-press menu from the current cache and playback state. With no bound cache
     * service or no playlist only the header is shown. Downloadable means a remote item not yet in
     * the cache; those get download, cancel, stream, pause and stop entries, while local, asset,
     * missing or already downloaded items get play, pause and stop. Rewind and delete are added in
     * both cases.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService != null && playlist != null) {
            final AudioItem item = playlist.getItem(trackIndex);
            // Example: a remote URI whose cache state is DOWNLOADED is not downloadable, so it
            // falls into the play branch and also gets Delete further down.
            final boolean isDownloadable = item != null && item.isRemote() && !cacheService.isDownloaded(getCurrentFile());
            if (isDownloadable) {
                // Download entries need the static switch and a state canDownload accepts, so a
                // QUEUED or DOWNLOADING file offers only Cancel.
                if (downloadEnabled && canDownload(getCurrentFile())) {
                    addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }
                if (shouldShowStream()) {
                    addMenuItem(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
                }
                // isCurrentTrackPlaying is true only with a bound service, so audioService is
                // non-null when isPlaying runs. Pause needs actual playback; Stop also accepts a
                // paused track.
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                }
            }
            else {
                // non-downloadable
                if (audioService == null) {
                    // isCurrentTrackPlaying is false without a service, so the negation ends the
                    // test before audioService is used, and Play is always added when no service
                    // is bound.
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                    }
                }
                else {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind is offered only when the bar shows some progress; a bar at 0 or not found
            // omits it.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
            }
            // Delete depends only on the file being in the cache, whichever branch ran above.
            if (cacheService.isDownloaded(getCurrentFile())) {
                addMenuItem(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Skips an id already in the menu, so one id is never listed twice even if the caller asks
     * again.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleResId) {
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, titleResId);
        }
    }

    /**
     * Inflates the options menu and keeps references to the items whose visibility updateMenuItems
     * and onPrepareOptionsMenu change later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // With sharing off the share item is removed, so R.id.share only reaches
        // onOptionsItemSelected while shareEnabled is true.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * True only with a bound cache service and a state outside STREAMING, DOWNLOADING, DOWNLOADED,
     * PLAYING and PAUSED. Example: NONE, QUEUED or ERROR give true, so the Stream entry appears; a
     * paused file gives false.
     */
    private boolean shouldShowStream() {
        if (cacheService != null) {
            final CacheState status = cacheService.getState(getCurrentFile());
            if (status != CacheState.STREAMING && status != CacheState.DOWNLOADING &&
                    status != CacheState.DOWNLOADED && status != CacheState.PLAYING &&
                    status != CacheState.PAUSED) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only with a bound cache service and a state other than QUEUED, DOWNLOADING, DOWNLOADED
     * or PLAYING. A PAUSED, STREAMING, CANCELLED or ERROR file can be downloaded, and without a
     * cache service the answer is false.
     */
    private boolean canDownload(String url) {
        boolean result = false;
        if (cacheService != null) {
            final CacheState status = cacheService.getState(url);
            if (status != CacheState.QUEUED && status != CacheState.DOWNLOADING &&
                    status != CacheState.DOWNLOADED && status != CacheState.PLAYING) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Runs the action for a context entry and returns true for each id handled here; any other id
     * goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // With the cache service bound the download is requested directly; otherwise the same
            // request goes in an intent with the DOWNLOAD action, the file URI and autoplay false,
            // which starts the cache service.
            case CONTEXT_MENU_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.download(getCurrentFile(), false);
                }
                else {
                    // manually start the download service
                    Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;

            // Builds a PendingIntent from Podcast28919.createPlayPendingIntent for this playlist
            // and track, with a new request code from RequestCodes.next, and hands it over with
            // the download so playback can follow the finished file. Without a bound cache service
            // the same PendingIntent travels in the AUTOPLAY_INTENT extra.
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    final AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        final int requestCode = RequestCodes.next();
                        final PendingIntent pendingIntent = Podcast28919.createPlayPendingIntent(
                                this, playlist, trackIndex, item2.title, requestCode);
                        if (cacheService != null) {
                            cacheService.download(getCurrentFile(), false, true, pendingIntent);
                        }
                        else {
                            // manually start the download service
                            final Intent service = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", getCurrentFile());
                            service.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY", true);
                            service.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(service);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            // Streams even when the preferred mode is download.
            case CONTEXT_MENU_STREAM:
                startPlayback(PlaybackMode.STREAM);
                getActivityTitleForAnalytics();
                return true;

            // Uses the mode from preferences, the same as the play button.
            case CONTEXT_MENU_PLAY:
                startPlayback(playbackMode);
                getActivityTitleForAnalytics();
                return true;

            case CONTEXT_MENU_PAUSE:
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;

            // Sent only while the service holds this playlist; the STOP intent goes to the service
            // whatever track it is on.
            case CONTEXT_MENU_STOP:
                if (isPlaylistPlaying()) {
                    final Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            // Seeks the service to 0 and clears the saved position of the playlist's current item,
            // which can differ from the shown track. The bar and time text reset only when the
            // service is on the shown track.
            case CONTEXT_MENU_REWIND:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        final AudioItem item2 = playlist.getCurrentItem();
                        if (item2 != null) {
                            cacheService.setValue(item2.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            // Deletes through the bound service or, without it, by starting the cache service with
            // a DELETE intent for the URI.
            case CONTEXT_MENU_DELETE:
                if (cacheService != null) {
                    cacheService.delete(getCurrentFile());
                }
                else {
                    final Intent intent2 = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent2.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", getCurrentFile());
                    startService(intent2);
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Handles a new launch of this existing screen: stores the intent so later getIntent calls see
     * it, adopts the manager's current playlist when there is one, and loads TRACK_INDEX when it
     * is given. A missing index keeps the current track.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist playlist = Podcast28919_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.playlist = playlist;
            }
            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1) {
                loadTrack(track);
            }
        }
    }

    /**
     * Handles the toolbar items; each handled id returns true and any other goes to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch(item.getItemId()) {
            // Builds "title (artist, album, date) url" from whichever parts are present, e.g.
            // title T, artist A and a parseable date give "T (A, date) url". A date that fails to
            // parse is dropped, like a missing part.
            case R.id.share: {
                String subject = "";
                // Fallback text used only when there is no playlist; with a playlist it is
                // replaced by subject, which stays empty when no item exists at trackIndex.
                String shareSubject = getTitle().toString();

                if (playlist != null) {
                    final AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        final String trackName = item2.title;
                        final String artist = item2.artist;
                        final String album = item2.album;
                        final String date = item2.date;
                        final boolean isArtistValid = artist != null && artist.length() > 0;
                        final boolean isAlbumValid = album != null && album.length() > 0;
                        // A date counts only if DateParser accepts it, so an unparsable date is
                        // treated like a missing one and never reaches the formatter.
                        final boolean isDateValid = date != null && date.length() > 0 && DateParser.parse(date) != null;
                        if (isArtistValid || isAlbumValid || isDateValid) {
                            subject = trackName + " (";
                            if (isArtistValid) {
                                subject += artist;
                                if (isAlbumValid) {
                                    subject = subject + ", " + album;
                                }
                                if (isDateValid) {
                                    // Parsed again for formatting; FORMAT_SHOW_DATE with
                                    // FORMAT_ABBREV_ALL gives the date with an abbreviated month
                                    // in the device locale.
                                    final Date pubDate = DateParser.parse(date);
                                    if (pubDate != null) {
                                        subject = subject + ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (isAlbumValid) {
                                subject += album;
                                if (isDateValid) {
                                    final Date pubDate = DateParser.parse(date);
                                    if (pubDate != null) {
                                        subject = subject + ", "
                                                + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (isDateValid) {
                                final Date pubDate = DateParser.parse(date);
                                if (pubDate != null) {
                                    subject += DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            subject += ")";
                        }
                        else {
                            subject = trackName;
                        }
                        // The item URI is always appended, even when no artist, album or date was
                        // found, e.g. "T url".
                        subject = subject + " " + item2.uri;
                    }
                    shareSubject = subject;
                }
                // Sends plain text through ACTION_SEND; the listening_to string wraps the subject.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                String text = getString(R.string.listening_to, shareSubject);
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                return true;
            }

            // Same steps as the Rewind context entry: seek to 0, clear the saved position, reset
            // the bar only for the shown track.
            case R.id.rewind:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        final AudioItem item2 = playlist.getCurrentItem();
                        if (item2 != null) {
                            cacheService.setValue(item2.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            // Jumps to the index the playlist marks as current; -1 means nothing is current and
            // only a toast is shown.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int track = playlist.getCurrentIndex();
                    if (track != -1) {
                        loadTrack(track);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            // Same as the context Download entry: a direct call when bound, otherwise a DOWNLOAD
            // intent that starts the cache service.
            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentFile(), false);
                }
                else {
                    // manually start the download service
                    final Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            // Needs the bound service; without it nothing happens.
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;

            case R.id.delete:
                if (cacheService != null) {
                    cacheService.delete(getCurrentFile());
                }
                else {
                    // manually start the download service
                    final Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;

            // Same as the context Stop entry, sent only while the service holds this playlist.
            case R.id.stop:
                if (isPlaylistPlaying()) {
                    final Intent intent2 = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent2);
                }
                return true;

            case R.id.preferences:
                Intent intent3 = new Intent(this, PodcastPreferences.class);
                startActivity(intent3);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Recomputes item visibility each time the menu is prepared, including after
     * supportInvalidateOptionsMenu from updateMenuItems, updateGotoCurrentTrack and
     * audioConnection.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            boolean isGotoVisible = false;
            // Go to current track shows only when the service holds this playlist, the playlist
            // has a current index and it is not the shown one. Example: current index 3 while
            // index 5 is shown gives visible; showing 3 gives hidden.
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                int playlistCurrentTrack = playlist.getCurrentIndex();
                isGotoVisible = isSamePlaylist && playlistCurrentTrack != -1 && playlistCurrentTrack != trackIndex;
            }
            gotoCurrentTrackItem.setVisible(isGotoVisible);
        }
        // Download items need the static switch, a bound cache service and a playlist; without any
        // one of them all three are hidden.
        if (downloadEnabled && cacheService != null && playlist != null) {
            final String currentFile = getCurrentFile();
            final AudioItem item = playlist.getItem(trackIndex);
            final boolean isDownloadable = item != null && item.isRemote() && !cacheService.isDownloaded(currentFile);

            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && canDownload(currentFile));
            }
            if (cancelDownloadItem != null) {
                // Cancel here also shows for a QUEUED file, while updateMenuItems checks
                // DOWNLOADING only.
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(currentFile));
            }
            if (deleteItem != null) {
                // Delete follows only whether the file is in the cache.
                deleteItem.setVisible(cacheService.isDownloaded(getCurrentFile()));
            }
        }
        else {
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
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves trackIndex, -1 included, for onCreate to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    /**
     * Brings the screen up to date each time it becomes visible: finds a playlist, reloads the
     * track, reads the play mode, binds both services if needed, registers the three receivers and
     * sets up the seek bar. Binding is asynchronous, so most state here is shown again by the
     * connection callbacks.
     */
    @Override
    public void onStart() {
        super.onStart();

        // fetch the shared playlist if none is set yet
        if (playlist == null) {
            playlist = Podcast28919_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // A known index is reloaded to refresh the views and status, for instance on returning
            // from another screen.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
            else {
                // otherwise take the track index from the intent
                Intent intent = getIntent();
                if (intent != null) {
                    int track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) {
                        loadTrack(track);
                    }
                }
            }
        }

        // read playback mode from app's preferences
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // playbackMode above is read on every start, so a changed preference applies on return.
        // The audio service is bound only when neither bound nor pending; the START intent carries
        // PLAYER_TYPE 2, the value the receiver and audioConnection compare with, and
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!audioServiceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            final Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);

            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it keeps running after onStop unbinds
        // it. BIND_IMPORTANT asks the system to treat the service as important to this client.
        if (!cacheServiceBound && !cacheServiceBindRequested) {
            cacheServiceBindRequested = true;
            final Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);

            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if (cacheServiceBound && cacheService != null) {
            // make sure cache has been loaded
            cacheService.setCurrentFile("audio_cache.dat");
            // Repeats the cacheConnection setup when the service is already bound: the shared
            // audio_cache.dat file is selected and Podcast28919_cache.dat is passed to
            // mergeAndDeleteFile.
            cacheService.mergeAndDeleteFile("Podcast28919_cache.dat");
        }

        // Each receiver is created and registered only when null; onStop unregisters and clears
        // it, so a start after a stop registers it again exactly once.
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
        if (downloadReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, filter);
            }
        }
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

        // Does nothing until the audio service is bound; audioConnection calls it again once it
        // is.
        setupSeekBar();
    }

    /**
     * Releases what onStart set up: the cache is asked to save while cacheService is still set,
     * then both services are unbound, the receivers unregistered and cached view references
     * cleared.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Runs before cacheService is cleared below, so it receives the bound instance or null.
        AudioCacheService.requestSave(this, cacheService);
        // Unbinds also when only the request is pending, since bindService was already called for
        // that connection.
        if (audioServiceBound || serviceBindRequested) {
            unbindService(audioConnection);
            audioServiceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }
        if (cacheServiceBound || cacheServiceBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
            cacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Cleared so the next setStatusText, setStatusMessage or getSeekBar looks the views up
        // again.
        statusText = null;
        seekBar = null;
    }

    /**
     * Receives colors picked for the toolbar. A title color other than -1 becomes the background
     * of the controls and header; the body color then becomes the tint, and -1 there makes
     * applyTint use the theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int bodyTextColor) {
        if (titleTextColor != -1) {
            toolbarColor = titleTextColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
            LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyTint(bodyTextColor);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_episode_main);
    }

    /**
     * Ids of the long-press menu entries, added by addMenuItem and matched in
     * onContextItemSelected.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Updates the controls from the audio service's local broadcasts: playback state, position,
     * track changes and errors. Now-playing text changes are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ValraDex.Humood_Al_Khudher.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.STATE");
                final int playerType = intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 0);
                final AudioItem item = (AudioItem)intent.getParcelableExtra("com.ValraDex.Humood_Al_Khudher.extra.CURRENT_ITEM");
                // The state applies only if the sender is player type 2, the playlist's current
                // index is the shown track and the broadcast item matches that entry. Example: the
                // service starts index 4 while index 2 is shown, so the else branch resets the bar
                // and shows the play button.
                if (playerType == 2 && playlist != null && item != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        item.isSameAs(playlist.getCurrentItem())) {
                    // Enum.valueOf throws for a null or unknown name, so the STATE extra must hold
                    // a PlaybackState name.
                    final PlaybackState state = PlaybackState.valueOf(stateName);
                    showPlayState(state == PlaybackState.Playing);
                    if (state == PlaybackState.Playing) {
                        setupSeekBar();
                        startBlinking();
                        final String currentFile = getCurrentFile();
                        final CacheState defaultStatus = CacheState.PLAYING;
                        // resolveCacheStatus prefers the file's cache state, so a downloaded file
                        // that is playing shows DOWNLOADED rather than PLAYING.
                        setStatusText(resolveCacheStatus(currentFile, defaultStatus));
                    }
                    else if (state == PlaybackState.Paused) {
                        stopBlinking();
                        setStatusText(CacheState.PAUSED);
                    }
                    else if (state == PlaybackState.Stopped) {
                        // Stopping returns the shown position to 0:00 and restarts blinking.
                        resetProgress();
                        startBlinking();
                        final String currentFile = getCurrentFile();
                        final CacheState defaultStatus = CacheState.STOPPED;
                        setStatusText(resolveCacheStatus(currentFile, defaultStatus));
                    }
                    else if (state == PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            final AudioItem item2 = playlist.getItem(trackIndex);
                            if (item2 != null && item2.isRemote()) {
                                // Buffering is shown only for a remote file not yet in the cache,
                                // or when the cache service is not bound.
                                if (cacheService == null || !cacheService.isDownloaded(item2.uri)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    else {
                        // Other states change nothing and skip the goto update.
                        return;
                    }
                    // Only playback refreshes the goto-current-track item.
                    if (PlaybackState.valueOf(stateName) == PlaybackState.Playing) {
                        updateGotoCurrentTrack();
                    }
                }
                else {
                    resetProgress();
                    showPlayState(false);
                    startBlinking();
                }
            }
            else if ("com.ValraDex.Humood_Al_Khudher.broadcast.POSITION_CHANGED".equals(action)) {
                final String file = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FILE");
                // Positions for other files are dropped, so a different episode playing never
                // moves this bar.
                if (isCurrentFile(file)) {
                    final int position = intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    // Storing the position lets restoreSeekProgress and setupSeekBar show it on a
                    // later visit.
                    if (cacheService != null) {
                        // save a copy of position in cache
                        cacheService.setValue(file, position);
                    }
                }
            }
            else if ("com.ValraDex.Humood_Al_Khudher.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // ignored on this screen
            }
            else if ("com.ValraDex.Humood_Al_Khudher.broadcast.TRACK_CHANGED".equals(action)) {
                // This local trackIndex hides the field, hence the qualified name below. The
                // screen follows the service to the new track only when it holds this playlist.
                int trackIndex = intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", -1);
                // reload if necessary
                if (trackIndex != Podcast28919_Episode.this.trackIndex && isPlaylistPlaying()) {
                    loadTrack(trackIndex);
                }
            }
            else if ("com.ValraDex.Humood_Al_Khudher.broadcast.ERROR".equals(action)) {
                // Shown only while the service is bound; the error is not tied to a file.
                if (audioService != null) {
                    setStatusText(CacheState.ERROR);
                }
            }
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Plays in the preferred mode from preferences.
            startPlayback(playbackMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Reacts to cache service broadcasts for the shown file only, matched by its URI, updating the
     * status line, progress bar and menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FILENAME");
                // Reacts only to the two cache file names used in onStart and cacheConnection,
                // refreshing menu items once cache data is loaded.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast28919_cache.dat"))) {
                    updateMenuItems();
                }
            }
            else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            }
            else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Both a finished download and a file already present hide the progress bar and
                // mark the file DOWNLOADED.
                final String url = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusText(CacheState.DOWNLOADED);
                    // Stores DOWNLOADED together with the service's current position when one is
                    // known. Without an audio service on this track the position is -1 and only the
                    // status is set.
                    if (url != null && cacheService != null && playlist != null) {
                        final int position = isCurrentTrackPlaying() ?
                                audioService.getPosition() : -1;
                        if (position != -1) {
                            cacheService.setValue(url, position, CacheState.DOWNLOADED);
                        }
                        else {
                            cacheService.setState(url, CacheState.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DELETED".equals(action)) {
                final String url = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
                    // The deleted message stays for 4500 ms; the posted runnable then shows the
                    // playing or paused state, or else the cache state, and refreshes menu items.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheState.PLAYING);
                                    }
                                    else if (audioService.isPaused()) {
                                        setStatusText(CacheState.PAUSED);
                                    }
                                    else if (cacheService != null) {
                                        setStatusText(cacheService.getState(getCurrentFile()));
                                    }
                                }
                                else if (cacheService != null) {
                                    setStatusText(cacheService.getState(getCurrentFile()));
                                }
                                updateMenuItems();
                            }
                        }, 4500L);
                    }
                    Toast.makeText(Podcast28919_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String url = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
                    setStatusText(CacheState.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ERROR".equals(action)) {
                final String url = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
                    final String errorMessage = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        setStatusText(CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            }
            else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action carries the URI in the FILE extra, not FROM_URI, and the state name
                // in STATUS; valueOf throws for a name CacheState does not define.
                final String url = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FILE");
                if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
                    final String statusText = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.STATUS");
                    if (statusText != null) {
                        final CacheState state = CacheState.valueOf(statusText);
                        setStatusText(state);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Reports the downloader's progress, cancellation and errors for the shown file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String url = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
                    final long bytesReceived = intent.getLongExtra("com.ValraDex.Humood_Al_Khudher.extra.PROGRESS_BYTES", 0);
                    final long bytesTotal = intent.getLongExtra("com.ValraDex.Humood_Al_Khudher.extra.TOTAL_BYTES", 0);
                    // A known total shows an x of y message and the progress bar; a total of 0
                    // means unknown size and only the received byte count is shown. Both sizes
                    // pass through TimeFormatter.toProgressUnits before reaching the bar.
                    if (bytesTotal > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, bytesReceived, bytesTotal,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        showDownloadProgress(TimeFormatter.toProgressUnits(bytesReceived),
                                TimeFormatter.toProgressUnits(bytesTotal));
                    }
                    else {
                        setStatusMessage(TimeFormatter.formatBytes(context, bytesReceived,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            }
            else if ("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String url = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
                    setStatusText(CacheState.CANCELLED);
                    // Cancelling or failing hides the bar, which showDownloadProgress otherwise
                    // hides only when the count reaches the total.
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.ERROR".equals(action)) {
                final String url = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
                    final String errorMessage = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        setStatusText(CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Compares with the playlist's own current index, not the service's, so it can be true with no
     * service bound.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * True whenever the service holds a playlist isSameAs this one, whether it is playing, paused
     * or stopped.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Adds the check that the service's current index is the shown track; like isPlaylistPlaying
     * it does not look at the playback state.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * A null or empty name never matches, even when no track is loaded.
     */
    private boolean isCurrentFile(String file) {
        return file != null && file.length() > 0 && file.equals(getCurrentFile());
    }

    /**
     * Without a bound cache service the answer is false.
     */
    private boolean isQueuedOrDownloading(String file) {
        if (cacheService == null) {
            return false;
        }
        final CacheState status = cacheService.getState(file);
        return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
    }

    private boolean isDownloading(String file) {
        if (cacheService == null) {
            return false;
        }
        final CacheState status = cacheService.getState(file);
        return status == CacheState.DOWNLOADING;
    }

    /**
     * Reconciles the screen's playlist with the service's on connect. Service empty: it gets ours.
     * Same playlist: we take its instance, so index and state are shared. Different and not
     * preparing, playing or paused: ours replaces it. Otherwise the busy service keeps its own.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands out the service through serviceReference; a null result returns
            // early and leaves the connection marked unbound.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioServiceBound = true;
            // Seek bar first, so the live position shows as soon as the service is known.
            setupSeekBar();
            if (playlist != null) {
                final Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else if (playlist.isSameAs(serviceList)) {
                    playlist = serviceList;
                }
                else if (serviceList.state != PlaybackState.Preparing &&
                        serviceList.state != PlaybackState.Playing &&
                        serviceList.state != PlaybackState.Paused) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // The goto item depends on the service playlist, so the menu is prepared again.
                supportInvalidateOptionsMenu();
                // Paused on this very item: blinking stops, as in the Paused branch of the
                // receiver.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                        audioService.state == PlaybackState.Paused) {
                    final AudioItem trackItem = playlist.getCurrentItem();
                    if (trackItem != null && trackItem.isSameAs(audioService.getCurrentItem())) {
                        stopBlinking();
                    }
                }
            }
            else {
                // With no playlist of our own, the service's list is adopted only when it was
                // started with player type 2 and names this activity class, exactly or through its
                // class fragment; its current track is then loaded.
                final Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() > 0) {
                    int type = audioService.getPlayerType();
                    if (type == 2) {
                        String className = Podcast28919_Episode.this.getClass().getName();
                        if (className.equals(serviceList.activityClassName) ||
                                className.contains(serviceList.activityClassFragment)) {
                            playlist = serviceList;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Called when the service's process goes away while the binding itself stays in place, so
        // serviceBindRequested is left as it is.
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * On connect selects the shared cache file, merges the podcast's own file into it, shows the
     * shown track's cache state and saved position, then refreshes the download items.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;
            if (cacheService != null) {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.mergeAndDeleteFile("Podcast28919_cache.dat");
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshCacheStatus(item.uri);
                        // When the service is on this track, setupSeekBar already shows the live
                        // position, which the saved one would overwrite.
                        boolean isCurrentFile = audioService != null &&
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                audioService.currentTrackIndex == trackIndex;
                        if (!isCurrentFile) {
                            // only restore the saved position when the service is not on this track
                            restoreSeekProgress(item.uri);
                        }
                    }
                    // Runs whenever a playlist is set, even without an item at trackIndex.
                    updateMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    /**
     * Looks the bar up only while the field is null; onStop clears it and setupSeekBar always
     * looks it up again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Swaps the two buttons: true shows pause and makes a click on the buttons area pause; false
     * shows play and makes it play.
     */
    private void showPlayState(boolean showPause) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(showPause ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * URI of the item at trackIndex, or an empty string when there is no playlist or item; callers
     * pass it straight to the cache service and compare broadcast URIs with it.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Current bar progress, or 0 without a bar; startPlayback sends it as SEEK_TO and stores it in
     * the cache.
     */
    private int getSeekPosition() {
        int position = 0;
        if (getSeekBar() != null) {
            position = seekBar.getProgress();
        }
        return position;
    }

    private void setCurrentTime(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * STOPPED and READY clear the line; any other state shows its label from getLabel.
     */
    private void setStatusText(CacheState state) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (state == CacheState.STOPPED ||
                    state == CacheState.READY) {
                statusText.setText("");
            }
            else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Shows free text such as buffering, download progress or errors in the same view that
     * setStatusText uses.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    private void refreshCacheStatus(String url) {
        if (cacheService != null) {
            setStatusText(cacheService.getState(url));
        }
    }

    /**
     * Sets the maximum before the progress and hides the bar once the count reaches the total.
     * Example: 50 of 100 stays visible, 100 of 100 is hidden.
     */
    private void showDownloadProgress(int downloaded, int total) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(total);
            downloadProgress.setProgress(downloaded);
            downloadProgress.setVisibility(downloaded < total ? View.VISIBLE : View.GONE);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the download, cancel and delete items to match the cache state and prepares the menu
     * again only when at least one changed, so repeated broadcasts with no change cost nothing.
     * Without a bound cache service or a playlist all three are hidden. onPrepareOptionsMenu, run
     * after the invalidate, then applies its own rules, including the downloadEnabled switch.
     */
    private void updateMenuItems() {
        boolean dirty = false;
        if (cacheService != null && playlist != null) {
            final String url = getCurrentFile();
            final AudioItem item = playlist.getItem(trackIndex);
            final boolean isDownloadable = item != null && item.isRemote() && !cacheService.isDownloaded(url);
            if (downloadItem != null) {
                boolean wasVisible = downloadItem.isVisible();
                boolean shouldShow = isDownloadable && canDownload(url);
                if (wasVisible != shouldShow) {
                    downloadItem.setVisible(shouldShow);
                    dirty = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean wasVisible = cancelDownloadItem.isVisible();
                boolean shouldShow = isDownloadable && isDownloading(url);
                if (wasVisible != shouldShow) {
                    cancelDownloadItem.setVisible(shouldShow);
                    dirty = true;
                }
            }
            if (deleteItem != null) {
                boolean wasVisible = deleteItem.isVisible();
                boolean shouldShow = cacheService.isDownloaded(getCurrentFile());
                if (wasVisible != shouldShow) {
                    deleteItem.setVisible(shouldShow);
                    dirty = true;
                }
            }
        }
        else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                dirty = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                dirty = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                dirty = true;
            }
        }
        if (dirty) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Goto is shown when the service holds this playlist, a track is shown and the playlist's
     * current index is another one; the menu is prepared again only on a change.
     */
    private void updateGotoCurrentTrack() {
        if (gotoCurrentTrackItem != null) {
            boolean wasGotoVisible = gotoCurrentTrackItem.isVisible();
            boolean isGotoVisible = audioService != null && trackIndex != -1 &&
                    isPlaylistPlaying() && !isCurrentTrack();

            if (wasGotoVisible != isGotoVisible) {
                gotoCurrentTrackItem.setVisible(isGotoVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Cache state of a file, or NONE without a bound cache service.
     */
    private CacheState getCacheStatus(String file) {
        if (cacheService != null) {
            return cacheService.getState(file);
        }
        else {
            return CacheState.NONE;
        }
    }

    /**
     * The cache state unless it is NONE or the service is unbound, in which case the given
     * default. Example: a DOWNLOADED file while playing yields DOWNLOADED; a file never cached
     * yields PLAYING.
     */
    private CacheState resolveCacheStatus(String currentFile, CacheState defaultStatus) {
        CacheState status = cacheService != null ? cacheService.getState(currentFile) : CacheState.NONE;
        if (status != CacheState.NONE) {
            return status;
        }
        return defaultStatus;
    }

    /**
     * Shows the episode at the given index and brings status, seek bar, menu and playback controls
     * in line with it. An index with no item changes nothing, trackIndex included.
     */
    private void loadTrack(int track) {
        if (playlist != null) {
            final AudioItem item = playlist.getItem(track);
            if (item != null) {
                trackIndex = track;
                final String title = item.title;
                final String description = item.description;
                String pubDate = "";
                if (item.date != null && item.date.length() > 0) {
                    // A parseable date becomes a span relative to now, such as 2 days ago, with
                    // abbreviated units and month; one that fails to parse is shown as written.
                    Date pubDateDt = DateParser.parse(item.date);
                    Date today = new Date();
                    if (pubDateDt != null) {
                        pubDate = DateUtils.getRelativeTimeSpanString(pubDateDt.getTime(), today.getTime(),
                                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else {
                        pubDate = item.date;
                    }
                }

                TextView titleView = (TextView)findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }

                TextView trackView = (TextView)findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Shown one-based: index 0 in a playlist of 12 passes 1 and 12 to the x_of_y
                    // string.
                    final String track2 = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
                    if (trackView != null) {
                        trackView.setText(track2);
                        trackView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackView != null) {
                        trackView.setVisibility(View.GONE);
                    }
                }

                TextView dateView = (TextView)findViewById(R.id.date_text);
                if (pubDate != null && pubDate.length() > 0) {
                    if (dateView != null) {
                        dateView.setText(pubDate);
                        dateView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (dateView != null) {
                        dateView.setVisibility(View.GONE);
                    }
                }

                TextView descriptionView = (TextView)findViewById(R.id.description_text);
                if (descriptionView != null) {
                    // A null description falls back to the no_description string; an empty one is
                    // shown empty.
                    descriptionView.setText((description != null) ?
                            description : getString(R.string.no_description));
                }

                // hide artist text
                TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView)findViewById(R.id.artist_text);
                if ("".length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText("");
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                refreshCacheStatus(item.uri);
                // The download bar stays only when this file is downloading.
                if (getCacheStatus(item.uri) != CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // A duration of 0 or less keeps the previous total and bar maximum. The maximum is
                // duration * 1000, so 90 gives 90000.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // The saved position comes first; syncPlaybackState may then replace it with the
                // live one through setupSeekBar when the service is playing this track.
                restoreSeekProgress(item.uri);
                updateGotoCurrentTrack();
                updateMenuItems();
                syncPlaybackState();
                getActivityTitleForAnalytics();
                final String analyticsName = "Podcast (" +
                        AppUtils.getActivityName(this, analyticsId) + ")";
            }
        }
    }

    /**
     * Applies the same state mapping as the STATE_CHANGED handler, but reads the state straight
     * from the service. It does nothing until the service is bound, and shows the idle controls
     * while the service holds another track.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            // The pause button shows only while the service is playing this exact track.
            final boolean current = isCurrentTrackPlaying();
            showPlayState(audioService.isPlaying() && current);
            // Returns before reading the state, so no status text is set for a track the service
            // is not on.
            if (!current) {
                startBlinking();
                return;
            }
            final PlaybackState state = audioService.getState();
            if (state == PlaybackState.Playing) {
                setupSeekBar();
                startBlinking();
                final String currentFile = getCurrentFile();
                final CacheState defaultStatus = CacheState.PLAYING;
                setStatusText(resolveCacheStatus(currentFile, defaultStatus));
            }
            else if (state == PlaybackState.Paused) {
                stopBlinking();
                setStatusText(CacheState.PAUSED);
            }
            else if (state == PlaybackState.Stopped) {
                resetProgress();
                startBlinking();
                final String currentFile = getCurrentFile();
                final CacheState defaultStatus = CacheState.STOPPED;
                setStatusText(resolveCacheStatus(currentFile, defaultStatus));
            }
            else if (state == PlaybackState.Preparing) {
                startBlinking();
                if (playlist != null) {
                    final AudioItem item3 = playlist.getItem(trackIndex);
                    if (item3 != null && item3.isRemote()) {
                        if (cacheService == null || !cacheService.isDownloaded(item3.uri)) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Only the shown track can be paused; the cache records PAUSED before the PAUSE intent reaches
     * the service.
     */
    private void pausePlayback() {
        if (isCurrentTrackPlaying()) {
            if (cacheService != null) {
                cacheService.setState(getCurrentFile(), CacheState.PAUSED);
            }
            final Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Starts the service so it keeps playing after this screen unbinds, then binds if needed; when
     * already bound the seek bar is set up at once, otherwise audioConnection does it.
     */
    private void startAudioService(final Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            // service not bound, bind now
            serviceBindRequested = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        else {
            // service already bound, set up now
            setupSeekBar();
        }
    }

    private void stopBlinking() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Does nothing until setCurrentTime has found the time view; the time is made visible as the
     * timer starts.
     */
    private void startBlinking() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A color of -1 means derive it: the contrast color of the toolbar color from the
     * toolbar_theme attribute. If that attribute resolves to 0, the previous tint is kept. The
     * tint goes to the play and pause icons with SRC_IN, which recolors the icon shapes, and to
     * the time, status, track and date texts.
     */
    private void applyTint(int tintColor) {
        if (tintColor == -1) {
            int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (resId != 0) {
                this.tintColor = ThemeUtils.getContrastColor(ThemeUtils.getToolbarColor(this, resId));
            }
        }
        else {
            this.tintColor = tintColor;
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.tintColor);
        }
        TextView statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(this.tintColor);
        }
        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.tintColor);
        }
        TextView titleText = (TextView)findViewById(R.id.track_text);
        if (titleText != null) {
            titleText.setTextColor(this.tintColor);
        }
        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(this.tintColor);
        }
    }

    private void resetProgress() {
        if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Applies the cached position only when positive; 0 or a missing value leaves the bar as it
     * is.
     */
    private void restoreSeekProgress(String file) {
        if (cacheService != null) {
            int position = cacheService.getValue(file);
            if (position > 0 && getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            }
        }
    }

    /**
     * Shows the live position and duration when the service is prepared on the shown track and
     * otherwise the position saved in the cache, then installs the drag listener and the play or
     * pause button. The bar is looked up again on every call, and nothing happens without a bound
     * audio service.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isSamePlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
            boolean isSameTrack = isSamePlaylist && audioService.currentTrackIndex == trackIndex;
            if (audioService.isPrepared() && isSameTrack) {
                seekBar.setMax(audioService.getDuration());
                final int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                final int totalTime = audioService.getDuration();
                setTotalTime((totalTime > 0) ?
                        TimeFormatter.format(totalTime) : "0:00");

                if (audioService.isPlaying()) {
                    // Starts the once-per-second progressUpdater loop, which reposts itself while
                    // playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                // Not on this track: the saved cache position stands in for progress, 0 when none
                // is saved.
                final AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
                if (cacheService != null && item != null) {
                    int position = cacheService.getValue(item.uri);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act. The service seeks only when it is on this track, but
                    // the position is always saved, so a later start from this screen begins there
                    // through getSeekPosition.
                    if (fromUser && audioService != null) {
                        boolean isSamePlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                        boolean isSameTrack = isSamePlaylist && audioService.currentTrackIndex == trackIndex;
                        if (isSameTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));

                        if (cacheService != null) {
                            // save position in cache
                            cacheService.setValue(getCurrentFile(), progress);
                        }
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                    // do nothing
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                    // do nothing
                }
            });
            // Pause shows only while the service plays the shown track.
            showPlayState(audioService.isPlaying() && isSameTrack);
        }
    }

    /**
     * Updates the bar from the service each second while it plays this track; it stops reposting
     * once playback pauses or stops, and setupSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            // timer callback
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                boolean isSamePlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                boolean isSameTrack = isSamePlaylist && audioService.currentTrackIndex == trackIndex;
                // only update when the service is on this track
                if (isSameTrack) {
                    final int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                // post again if still playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Starts the shown track in the given mode; an invalid index does nothing. Local files and
     * assets play at once. Remote files play from the cache when downloaded, otherwise stream or,
     * in download mode, are downloaded with a play intent to run afterwards. Live stream items
     * start nothing here. Each path that plays or downloads first stores the bar position so
     * playback resumes from it.
     */
    private void startPlayback(PlaybackMode playbackMode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // With the service bound it gets this playlist and player type 2 and is made active
            // before the PLAY intent arrives.
            if (audioService != null) {
                // make sure service has copy of playlist
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isLocalFile() || item.isAsset()) {
                    // local file or content
                    final Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
                    int position = getSeekPosition();
                    intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_TO", position);

                    if (cacheService != null) {
                        cacheService.setValue(item.uri, position);
                    }
                    setStatusText(CacheState.PLAYING);
                    startAudioService(intent);
                }
                else if (item.isLiveStream()) {
                    // live stream
                }
                else if (item.isRemote()) {
                    // online resource
                    if (cacheService == null) {
                        // Remote items need the cache service to learn whether the file is
                        // downloaded, so without it only a toast is shown.
                        Toast.makeText(this, R.string.error_unable_to_access_cache,
                                Toast.LENGTH_LONG).show();
                    }
                    else if (cacheService.isDownloaded(item.uri)) {
                        final Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
                        int position = getSeekPosition();
                        intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_TO", position);

                        cacheService.setValue(item.uri, position);
                        CacheState cacheState = CacheState.PLAYING;
                        // For a cached file, the status reads STREAMING when the service reports
                        // streaming this file; otherwise it reads PLAYING.
                        if (audioService != null &&
                                isCurrentFile(audioService.getCurrentItem().uri) &&
                                audioService.isStreaming()) {
                            cacheState = CacheState.STREAMING;
                        }
                        setStatusText(cacheState);
                        startAudioService(intent);
                    }
                    else {
                        // Not downloaded: the preferred mode decides between streaming now and
                        // downloading first.
                        if (playbackMode == PlaybackMode.STREAM) {
                            // stream
                            final Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
                            int position = getSeekPosition();
                            intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_TO", position);

                            cacheService.setValue(item.uri, position);
                            CacheState cacheState = CacheState.STREAMING;
                            // A streamed file whose service reports playing its cached copy shows
                            // PLAYING instead of STREAMING.
                            if (audioService != null &&
                                    isCurrentFile(audioService.getCurrentItem().uri) &&
                                    audioService.isPlayingFromCache()) {
                                cacheState = CacheState.PLAYING;
                            }
                            setStatusText(cacheState);
                            startAudioService(intent);
                        }
                        else {
                            // download to cache
                            if (canDownload(item.uri)) {
                                // The download starts only when canDownload allows it, the URI is
                                // not empty and external storage is available; a file already
                                // QUEUED or DOWNLOADING gets no new request and no message.
                                final String url = item.uri;
                                if (url != null && url.length() > 0) {
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        int position = getSeekPosition();
                                        cacheService.setValue(item.uri, position);
                                        // A false return means the cache service did not start the
                                        // download; the user is told so. The play intent is sent
                                        // once the file has arrived.
                                        final boolean started = cacheService.download(url, false, true,
                                                Podcast28919.createPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodes.next()));
                                        if (!started) {
                                            Toast.makeText(this,
                                                    R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    else {
                                        Toast.makeText(this,
                                                R.string.error_external_storage_not_available,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
