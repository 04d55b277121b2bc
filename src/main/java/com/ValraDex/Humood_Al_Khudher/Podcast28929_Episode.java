/*
 * Shows one podcast episode from the shared playlist and drives its playback and offline caching
 * through two bound services. onStart takes the playlist from Podcast28929_PlaylistManager, loads
 * the saved or intent track, binds AudioService and AudioCacheService and registers three local
 * broadcast receivers. onStop saves the cache, unbinds both services and unregisters the
 * receivers. Buttons, the context menu and the options menu send play, pause, stop, download,
 * cancel and delete requests as direct service calls or as service intents. Connection callbacks,
 * broadcasts and a one-second progress runnable refresh the UI, usually after checking that the
 * service holds this playlist and currentTrackIndex.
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

import java.util.Date;

/**
 * Displays an episode of podcast.
 * <p>
 * Reads a TRACK_INDEX extra with the index of the track in the playlist.
 */
public class Podcast28929_Episode extends AndromoActivity {
    /**
     * Static, so one helper serves every instance; in this class only isParentReachable uses it,
     * passing the "material" key.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    // Key to get and set saved state
    private static final String STATE_TRACK = "Track";

    // Download menu items are only offered when set
    private static boolean downloadsEnabled;

    // Manage state of the service connections
    private boolean audioServiceConnected;
    /**
     * A binding flag is set when bindService is called and cleared only in onStop. onStart and
     * startAudioService check it together with the connected flag so a second bind is not issued
     * while the first is pending. onStop unbinds when either flag is set, which also covers a bind
     * whose callback has not arrived yet.
     */
    private boolean audioServiceBinding;
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;

    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and sets the field back to null. This pairing means a stop and start cycle
     * registers each receiver exactly once.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    // Broadcast manager
    private LocalBroadcastManager localBroadcastManager;

    // Menu items
    private MenuItem downloadItem;
    /**
     * These fields are filled in onCreateOptionsMenu and stay null until the options menu is
     * built. For that reason updateMenuItems, updateGotoTrackItem and onPrepareOptionsMenu check
     * each one for null before changing its visibility.
     */
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private MenuItem gotoCurrentTrackItem;

    // Services
    private AudioService audioService;
    /**
     * The connection callbacks set these fields from the binder's serviceReference.
     * onServiceDisconnected and onStop null them again, so any method may find them null and has
     * to check first.
     */
    private AudioCacheService audioCacheService;

    // Toolbar color set in onToolbarSwatchReady
    private int toolbarColor;

    // Views
    private ImageButton pauseButton;
    /**
     * Views are looked up lazily with findViewById and then cached here. onStop clears statusText
     * and seekBar so the next start looks them up again.
     */
    private ImageButton playButton;
    private ProgressBar downloadProgressBar;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView statusText;
    private TextView totalTimeText;
    private View buttonsView;

    /**
     * While this is false, onCreateOptionsMenu removes the share item from the inflated menu, so
     * the share case in onOptionsItemSelected cannot be reached from the menu.
     */
    private boolean shareEnabled = false;

    /**
     * The blinker runnable applies this flag to the current time view and then inverts it, so
     * successive ticks alternate between visible and invisible.
     */
    private boolean statusBlinkVisible;

    // Current track in playlist
    int podcastIndex = -1;
    /**
     * -1 means no track is shown. loadTrack sets it only after the playlist returns an item for
     * the index, and onCreate can restore it from saved state. Nearly every service comparison
     * matches this value against the service's currentTrackIndex.
     */
    private int currentTrackIndex = -1;

    // Blink current time display
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The tick does nothing until setCurrentTime or another lookup has cached
            // currentTimeText. After that each tick shows or hides the view and flips the flag for
            // the next tick.
            if (currentTimeText != null) {
                currentTimeText.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                statusBlinkVisible = !statusBlinkVisible;
            }
        }
    });
    /**
     * Created together with the activity, on the thread that builds it. The DELETED broadcast
     * handler uses it to post the delayed status refresh.
     */
    private final Handler handler = new Handler();

    // Playback mode
    private PlaybackMode playMode = PlaybackMode.STREAM;

    // Tracked objects
    private Playlist playlist;

    // tintColor is used to colorize text views and widgets
    private int tintColor = 0xdfffffff;

    /**
     * Single instances are kept so updatePlayPauseButtons can swap the buttons container's click
     * target between them. onCreate attaches the same objects to the two buttons.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * ServiceConnection to the audioService.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Runs once AudioService is bound. It refreshes the seek bar and then reconciles
        // playlists. If this activity has a list, it is handed to an idle service, replaced by the
        // service's equal list, or handed over when the service's list is not preparing, playing
        // or paused. If this activity has no list, it adopts a non-empty service list that has
        // player type 2 and belongs to this activity class.
        public void onServiceConnected(ComponentName className,
                                       IBinder boundService) {
            // The binder's reference can yield null. In that case the method returns before
            // setting audioServiceConnected, so the binding flag stays set and no second bind is
            // attempted.
            audioService = (AudioService) ((ServiceBinder) boundService).serviceReference.get();

            if (audioService == null)
                return;

            audioServiceConnected = true;
            // Called before the playlist checks, so the seek bar shows either the service position
            // or the cached progress right after binding.
            refreshSeekBar();

            if (playlist != null) {
                // A null or empty service list means nothing is loaded in the service. This
                // activity's list is then installed, tagged with the same player type 2 that play
                // intents and broadcasts use.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // activity has a list but service isn't playing
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                } else {
                    // When the lists match, the activity keeps the service's instance. After that,
                    // playlist.getCurrentIndex() follows the track the service actually advances
                    // to.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // page is maybe already playing, maybe some other page
                        // we only have to show the current page
                        playlist = servicePlaylist;

                    } else if (servicePlaylist.state != AudioService.PlaybackState.Preparing &&
                            servicePlaylist.state != AudioService.PlaybackState.Playing &&
                            servicePlaylist.state != AudioService.PlaybackState.Paused) {
                        // overwrite stopped list with page's playlist,
                        // but don't interfere with another page that is playing something
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // Update the menu to show current track option
                supportInvalidateOptionsMenu();

                // Turn off blinking if necessary
                if (audioService != null) {
                    // The blink is stopped only when the service is paused on the shown index and
                    // both playlist and service report the same current item. This keeps the
                    // paused time display steady.
                    if (playlist.getCurrentIndex() == currentTrackIndex &&
                            audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem item1 = playlist.getCurrentItem();
                        AudioItem item2 = audioService.getCurrentItem();
                        if (item1 != null && item1.isSameAs( item2)) {
                            stopTimeBlink();
                        }
                    }
                }

            } else {
                // Get the service's playlist - see if it is our activity and load it
                Playlist servicePlaylist = audioService.getPlaylist();
                // Restores a playback this activity started earlier. It requires a non-empty
                // service list, player type 2, and an activityClassName equal to this class name
                // or an activityClassFragment contained in it. Only then is the list adopted and
                // its current track loaded.
                if (servicePlaylist != null && servicePlaylist.size() > 0 &&
                        audioService.getPlayerType() == 2) {
                    String cn = Podcast28929_Episode.this.getClass().getName();
                    if (cn.equals(servicePlaylist.activityClassName) ||
                            cn.contains(servicePlaylist.activityClassFragment)) {
                        playlist = servicePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        public void onServiceDisconnected(ComponentName arg0) {
            // Only the connected state is cleared here. audioServiceBinding stays as it is, so
            // onStart does not bind again, and onStop still unbinds.
            audioServiceConnected = false;
            audioService = null;
        }
    };

    /**
     * ServiceConnection to the audioCacheService.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder boundService) {
            // cacheServiceBound is set before the null check on the reference. onStop therefore
            // unbinds even when the reference yielded null.
            audioCacheService = (AudioCacheService) ((ServiceBinder) boundService).serviceReference.get();
            cacheServiceBound = true;

            if (audioCacheService != null) {
                // Selects the shared cache file and folds this podcast's own cache file into it.
                // onStart repeats the same two calls when the service is already bound.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeAndDeleteFile("Podcast28929_cache.dat");
                if (playlist != null) {
                    // Status text and menu items depend on cache state, which is unknown until
                    // this point, so they are refreshed once the cache service arrives.
                    AudioItem podcastItem = playlist.getItem(currentTrackIndex);
                    if (podcastItem != null) {
                        updateCacheStatus(podcastItem.uri);

                        // Restore the cached progress, if any
                        boolean podcastPlaying = false;
                        // Cached progress is restored only when the service is not on this
                        // playlist and track. Restoring it during live playback would overwrite
                        // the position that refreshSeekBar already took from the service.
                        if (audioService != null) {
                            if (playlist.isSameAs(audioService.getPlaylist())) {
                                if (audioService.currentTrackIndex == currentTrackIndex) {
                                    podcastPlaying = true;
                                }
                            }
                        }
                        if (!podcastPlaying) {
                            restoreCachedProgress(podcastItem.uri);
                        }
                    }

                    // Update the menu if necessary
                    updateMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Plays the media file for the current track.
     */
    final class PlayClickListener implements View.OnClickListener {

        /**
         * Plays in the mode read from preferences in onStart. A long press on the button opens the
         * context menu, because onCreate registers the button for one.
         */
        public void onClick(View button) {
            playTrack(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses the current track.
     */
    final class PauseClickListener implements View.OnClickListener {

        public void onClick(View button) {
            pausePlayback();
        }
    }

    /**
     * Gets the seek bar, looking it up if necessary.
     */
    private SeekBar getSeekBar() {
        // The lookup is lazy and cached. onStop clears the field, and refreshSeekBar replaces it
        // on every call.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Shows play and pause buttons depending on the playback state.
     *
     * @param playing If true, current track is playing
     */
    private void updatePlayPauseButtons( boolean playing) {
        // Buttons are looked up on first use. The container's click listener is swapped so a tap
        // anywhere on the control area does the opposite of the current state, for example pause
        // while playing.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        // Clicks on the button area pause while playing and play otherwise.
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        // Hide the play button while playing and the pause button otherwise.
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Acts only when the service holds this playlist and this track, so it cannot pause audio
     * started from a different episode. The cache is marked PAUSED before the PAUSE intent goes to
     * AudioService through startService.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            if (playlist.isSameAs(audioService.getPlaylist()) &&
                    audioService.currentTrackIndex == currentTrackIndex) {

                // Update the cache status
                if (audioCacheService != null) {
                    audioCacheService.setState(getCurrentUrl(), CacheItem.CacheState.PAUSED);
                }

                Intent podcastIntent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);
                startService(podcastIntent);
            }
        }
    }

    /**
     * Returns NONE when the cache service is not bound. Callers therefore treat an unbound cache
     * like an unknown track.
     */
    private CacheItem.CacheState getCacheStatus(String url) {
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getState(url);
        }
        return status;
    }

    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return getSeekBar().getProgress();
        }
        return 0;
    }

    private boolean isDownloading(String url) {
        if (audioCacheService == null) {
            return false;
        }
        return (audioCacheService.getState(url) == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Returns false when the cache is unbound. Otherwise it returns true for every state except
     * QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so a track in state NONE, for example, can be
     * downloaded.
     */
    private boolean canDownload(String url) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getState(url);
        return (status != CacheItem.CacheState.QUEUED &&
                status != CacheItem.CacheState.DOWNLOADING &&
                status != CacheItem.CacheState.DOWNLOADED &&
                status != CacheItem.CacheState.PLAYING);
    }

    /**
     * Used by the cancel entries in both menus. Both a queued download and a running download
     * count as cancellable.
     */
    private boolean isQueuedOrDownloading(String url) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getState(url);
        return (status == CacheItem.CacheState.QUEUED ||
                status == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * True when the service holds an equal playlist, whichever track it is on and whether or not
     * it is actually playing. Stop and rewind are gated on this.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean isPlayingCurrentTrack() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == currentTrackIndex);
    }

    /**
     * Returns true if the specified url is the url of the current track.
     */
    private boolean isCurrentTrackUrl(String url) {
        // A null or empty URL never matches. Since getCurrentUrl returns "" without a track,
        // broadcasts are ignored until a track is loaded.
        return url != null && url.length() > 0 && url.equals(getCurrentUrl());
    }

    /**
     * Different branches of onCreateContextMenu can target the same id, for example PLAY_TRACK or
     * PAUSE_TRACK. Checking findItem first keeps each id in the menu once.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int id, int stringId) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, stringId);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu is built fresh from the current state each time it opens. With the cache
        // service or playlist missing, the menu gets only its header. Otherwise one branch serves
        // tracks that cannot be downloaded (missing, not remote, or already cached) and the other
        // serves remote tracks that are not cached.
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService == null || playlist == null) {
            // Cache service not available - nothing to do

        } else {

            // Get podcast item for current track
            AudioItem podcastItem = playlist.getItem(currentTrackIndex);
            if (podcastItem == null || !podcastItem.isRemote() ||
                    audioCacheService.isDownloaded(getCurrentUrl())) {
                // Item is not available for download

                if (audioService == null) {
                    // If the podcast isn't playing, we add a play menu item
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        // With audioService null, isPlayingCurrentTrack() is false, so the
                        // condition holds before isPlaying() is evaluated, and Play is added
                        // without touching the missing service.
                        addMenuItemIfMissing(menu, Podcast28929_Episode.PLAY_TRACK, R.string.audio_context_menu_play);
                    }
                } else {
                    // If the current track is not playing, we can add a play menu item
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        // When the service is present, Play and Pause exclude each other. Stop is
                        // offered while the shown track is either playing or paused.
                        addMenuItemIfMissing(menu, Podcast28929_Episode.PLAY_TRACK, R.string.audio_context_menu_play);
                    }
                    // If the current track is playing, we can add a pause menu item
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, Podcast28929_Episode.PAUSE_TRACK, R.string.audio_context_menu_pause);
                    }
                    // If the playlist is playing, we can add a stop menu item
                    if (isPlayingCurrentTrack() &&
                            (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfMissing(menu, Podcast28929_Episode.STOP_ALL, R.string.audio_context_menu_stop);
                    }
                }

            } else {
                // Item is available for download

                // If the track is not yet downloading or downloaded, we can add download menu items
                if (downloadsEnabled && canDownload(getCurrentUrl())) {
                    // Download entries require both the downloadsEnabled flag and a cache state
                    // from canDownload. Without downloads enabled, a remote uncached track can
                    // still be streamed.
                    addMenuItemIfMissing(menu, Podcast28929_Episode.DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, Podcast28929_Episode.DOWNLOAD_TRACK, R.string.audio_context_menu_download);
                }
                // If the download is downloading, we can add a cancel download menu item
                if (isQueuedOrDownloading(getCurrentUrl())) {
                    addMenuItemIfMissing(menu, Podcast28929_Episode.CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                // If the track is not yet playing, can add a stream menu item
                CacheItem.CacheState status = getCacheStatus(getCurrentUrl());
                // Stream is offered only when no playback or local copy exists for the track. For
                // example, a track in state NONE or CANCELLED gets the item, while a PAUSED or
                // DOWNLOADED one does not.
                boolean canStream = false;
                if (status != CacheItem.CacheState.STREAMING &&
                        status != CacheItem.CacheState.DOWNLOADING &&
                        status != CacheItem.CacheState.DOWNLOADED &&
                        status != CacheItem.CacheState.PLAYING &&
                        status != CacheItem.CacheState.PAUSED) {
                    canStream = true;
                }
                if (canStream) {
                    addMenuItemIfMissing(menu, Podcast28929_Episode.STREAM_TRACK, R.string.audio_context_menu_stream);
                }

                // If the current track is playing, we can add a pause menu item
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, Podcast28929_Episode.PAUSE_TRACK, R.string.audio_context_menu_pause);
                }
                // If the playlist is playing, we can add a stop menu item
                if (isPlayingCurrentTrack() &&
                        (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, Podcast28929_Episode.STOP_ALL, R.string.audio_context_menu_stop);
                }

            }

            // If there is any progress, add the rewind menu item
            // Note that even if the current track is not playing, its progress is updated
            if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                // Reads the seekBar field directly and does not look it up. Progress above zero
                // includes cached progress shown for a track that is not playing.
                addMenuItemIfMissing(menu, Podcast28929_Episode.REWIND, R.string.audio_context_menu_rewind);
            }

            // If the track is in cache, add a delete menu item
            if (audioCacheService.isDownloaded(getCurrentUrl())) {
                // Added in both branches whenever the cache reports a downloaded file for the
                // current URL.
                addMenuItemIfMissing(menu, Podcast28929_Episode.DELETE, R.string.audio_context_menu_delete);
            }

        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Cases that end with break fall through to the analytics call and return true. The other
        // cases return true straight away, and unknown ids go to the superclass.
        switch (item.getItemId()) {

            case Podcast28929_Episode.PLAY_TRACK: {
                // Uses the preference play mode, so a remote uncached track may stream or start a
                // download, depending on playTrack's rules.
                PlaybackMode mode = playMode;
                playTrack(mode);
                break;
            }

            case Podcast28929_Episode.DOWNLOAD_AND_PLAY: {
                if (playlist == null) {
                    return true;
                }

                AudioItem par = playlist.getItem(currentTrackIndex);
                if (par == null) {
                    return true;
                }

                // On download completion, reload the track
                int requestCode = RequestCodes.next();
                // The pending intent comes from Podcast28929 with a fresh request code, so it does
                // not reuse an earlier one. The cache service fires it when the download finishes,
                // which starts playback of this track.
                PendingIntent pendingIntent = Podcast28929.createPlayPendingIntent(this,
                        playlist, currentTrackIndex, par.title, requestCode);

                // When bound, the cache service is called directly. Otherwise it is started with a
                // DOWNLOAD intent carrying the URL, the autoplay flag and the pending intent.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUrl(), false, true, pendingIntent);

                } else {
                    // This path also works before the cache binding completes. The started service
                    // receives the URL and autoplay data as intent extras instead of method
                    // arguments.
                    Intent podcastIntent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    podcastIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", getCurrentUrl());
                    podcastIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY", true);
                    podcastIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(podcastIntent);
                }
                break;
            }

            case Podcast28929_Episode.DOWNLOAD_TRACK: {
                // Plain download without autoplay. The unbound fallback sends AUTOPLAY false and
                // no pending intent.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUrl(), false);
                    return true;
                }
                Intent podcastIntent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                podcastIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", getCurrentUrl());
                podcastIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY", false);
                startService(podcastIntent);
                return true;
            }

            case Podcast28929_Episode.CANCEL_DOWNLOAD: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            }

            case Podcast28929_Episode.STREAM_TRACK: {
                PlaybackMode mode = PlaybackMode.STREAM;
                playTrack(mode);
                break;
            }

            case Podcast28929_Episode.PAUSE_TRACK: {
                // Re-checks the service state, since it may have changed after the menu was built.
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            }

            case Podcast28929_Episode.STOP_ALL: {
                // STOP is sent to AudioService as a started-service intent, but only when it holds
                // this playlist.
                if (isPlaylistPlaying()) {
                    Intent podcastIntent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(podcastIntent);
                }
                return true;
            }

            case Podcast28929_Episode.REWIND: {
                if (isPlaylistPlaying()) {
                    // Seeks whatever track the service is on. The cache value is cleared for the
                    // playlist's current item, while the seek bar resets only when that item is
                    // the shown track.
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        // Update seek position tracked by the cache
                        AudioItem podcastItem = playlist.getCurrentItem();
                        if (podcastItem != null) {
                            audioCacheService.setValue(podcastItem.uri, 0);
                        }
                    }

                    // The seekBar field is used right after getSeekBar, which has just looked it
                    // up.
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }

            case Podcast28929_Episode.DELETE: {
                // The direct call needs the binding; otherwise a DELETE intent starts the cache
                // service with the URL.
                if (audioCacheService != null) {
                    audioCacheService.delete(getCurrentUrl());
                } else {
                    Intent podcastIntent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    podcastIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", getCurrentUrl());
                    startService(podcastIntent);
                }
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }
        // The return value is not used here.
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Plays the current track, from a local file, from the cache, by streaming or after a download.
     *
     * @param mode Playback mode
     */
    private void playTrack(PlaybackMode mode) {
        // Checks run in a fixed order. Local files and assets play directly. Live streams and
        // non-remote items do nothing. A missing cache gives a toast. A cached file plays from
        // cache. STREAM mode streams. Anything else is downloaded and played on completion when
        // canDownload allows.
        if (playlist == null || !playlist.isValidIndex(currentTrackIndex)) {
            // Immediately return if there is no playlist or no valid track
            return;
        }

        // The service gets this playlist before any PLAY intent, so TRACK_INDEX refers to an index
        // in this list.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(currentTrackIndex);
        if (item == null) {
            return;
        }

        // Each play intent carries the track index, player type 2 and the seek bar position. The
        // track therefore resumes where the bar shows, for example 90000 when the bar is at 90000.
        if (item.isLocalFile() || item.isAsset()) {
            // Local tracks are played directly
            Intent playIntent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", currentTrackIndex);
            playIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
            // The same position is also stored in the cache, so refreshSeekBar can show it again
            // when this track is not playing.
            int seekPosition = getSeekPosition();
            playIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_TO", seekPosition);
            if (audioCacheService != null) {
                audioCacheService.setValue(item.uri, seekPosition);
            }
            setStatusText(CacheItem.CacheState.PLAYING);
            startAudioService(playIntent);
            return;
        }

        // After this check, only remote, non-live items reach the cache-dependent branches below.
        if (item.isLiveStream() || !item.isRemote()) {
            return;
        }

        if (audioCacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }

        // A cached copy takes priority over the mode, so even STREAM mode plays the downloaded
        // file.
        if (audioCacheService.isDownloaded(item.uri)) {
            // Play the cached file
            Intent playIntent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", currentTrackIndex);
            playIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            playIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_TO", seekPosition);
            audioCacheService.setValue(item.uri, seekPosition);
            // The label is STREAMING only when the service is already on this URL and streaming;
            // otherwise it is PLAYING.
            setStatusText(audioService != null && isCurrentTrackUrl(audioService.getCurrentItem().uri) &&
                    audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
            startAudioService(playIntent);
            return;
        }

        // Streaming needs no storage check. The label shows PLAYING when the service is already on
        // this URL and playing from cache.
        if (mode == PlaybackMode.STREAM) {
            // Stream the track
            Intent playIntent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", currentTrackIndex);
            playIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            playIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_TO", seekPosition);
            audioCacheService.setValue(item.uri, seekPosition);
            setStatusText(audioService != null && isCurrentTrackUrl(audioService.getCurrentItem().uri) &&
                    audioService.isPlayingFromCache() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
            startAudioService(playIntent);
            return;
        }

        // When canDownload refuses, for example while QUEUED or DOWNLOADING, nothing happens and
        // no message is shown.
        if (canDownload(item.uri)) {
            // Download the track and play it when done
            String url = item.uri;
            if (url != null && url.length() > 0) {
                // The seek position is saved before the download starts, so autoplay can resume
                // from it.
                if (StorageUtils.isExternalStorageAvailable()) {
                    audioCacheService.setValue(item.uri, getSeekPosition());
                    // download returns false when the request was not accepted. The user then sees
                    // a toast and nothing else happens.
                    if (!audioCacheService.download(url, false, true, Podcast28929.createPlayPendingIntent(this, playlist, currentTrackIndex, item.title, RequestCodes.next()))) {
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Starts the audio service with the specified extras.
     */
    private void startAudioService(Intent intent) {
        // Start the audio service. The audio service may also put up its own notification.
        startService(intent);

        // startService keeps the service running on its own. The bind adds a connection for
        // position updates, and the binding flag prevents a duplicate bind while
        // onServiceConnected is pending.
        if (!audioServiceConnected) {
            // Bind to AudioService to get position updates
            audioServiceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshSeekBar();
        }
    }

    /**
     * Gets the current track URL, or empty string.
     */
    private String getCurrentUrl() {
        // Returns "" when there is no playlist or no item at the current index. item.uri itself is
        // passed through unchanged.
        String url = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(currentTrackIndex);
            if (item != null) {
                url = item.uri;
            }
        }
        return url;
    }

    /**
     * Prefers the cache's own state for the URL and uses the fallback only when that state is NONE
     * or the cache is unbound. For example, with fallback PLAYING, a DOWNLOADED track shows
     * DOWNLOADED and an unknown one shows PLAYING.
     */
    private CacheItem.CacheState resolveCacheStatus(String url, CacheItem.CacheState fallback) {
        CacheItem.CacheState resultStatus = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            resultStatus = audioCacheService.getState(url);
        }
        if (resultStatus == CacheItem.CacheState.NONE) {
            resultStatus = fallback;
        }
        return resultStatus;
    }

    private void updateCacheStatus(String url) {
        if (audioCacheService != null) {
            // With the cache unbound the status text is left unchanged, not cleared.
            CacheItem.CacheState status = audioCacheService.getState(url);
            setStatusText(status);
        }
    }

    private void restoreCachedProgress(String url) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getValue(url);
            // Zero or negative stored values leave the bar as it is. The bar's max must already
            // match the track, because setProgress clamps to max.
            if (progress > 0 && getSeekBar() != null) {
                // Update seek bar
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.format(progress));
            }
        }
    }

    private boolean isCurrentTrack() {
        // Compares against the playlist's own current index, which follows the service once the
        // activity shares the service's list instance.
        return (playlist != null && playlist.getCurrentIndex() == currentTrackIndex);
    }

    /**
     * Turns show and hide menu items based on the current playback state.
     * Uses audioService and audioCacheService.
     */
    private void updateMenuItems() {
        // Only items whose visibility actually changes are touched, and the menu is invalidated
        // once at the end. Without a cache service or playlist, all three download-related items
        // are hidden.
        boolean refresh = false;
        if (audioCacheService == null || playlist == null) {
            // Cache service not available - nothing to do
            if (downloadItem != null && downloadItem.isVisible()) {
                // Hide the download menu item
                downloadItem.setVisible(false);
                refresh = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                // Hide the cancel download menu item
                cancelDownloadItem.setVisible(false);
                refresh = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                // Hide the delete menu item
                deleteItem.setVisible(false);
                refresh = true;
            }

        } else {

            String url = getCurrentUrl();

            // Get the podcast item for current track
            AudioItem podcastItem = playlist.getItem(currentTrackIndex);
            // Download and cancel depend on available, which requires that the track is not
            // cached.
            boolean available = (podcastItem != null &&
                    podcastItem.isRemote() && !audioCacheService.isDownloaded(url));

            if (downloadItem != null) {
                // Download needs a remote, uncached item whose cache state canDownload accepts.
                boolean show = available && canDownload( url);
                if (downloadItem.isVisible() != show) {
                    downloadItem.setVisible(show);
                    refresh = true;
                }
            }

            if (cancelDownloadItem != null) {
                // Here cancel is tied to the DOWNLOADING state only, while onPrepareOptionsMenu
                // also accepts QUEUED.
                boolean show = available && isDownloading(url);
                if (cancelDownloadItem.isVisible() != show) {
                    cancelDownloadItem.setVisible(show);
                    refresh = true;
                }
            }

            if (deleteItem != null) {
                // Delete is the complement of download for remote items: it is visible only when
                // the file is cached.
                boolean show = podcastItem != null && podcastItem.isRemote() &&
                        audioCacheService.isDownloaded(getCurrentUrl());
                if (deleteItem.isVisible() != show) {
                    deleteItem.setVisible(show);
                    refresh = true;
                }
            }
        }

        // Invalidating makes the framework call onPrepareOptionsMenu, which sets these items again
        // using downloadsEnabled as well.
        if (refresh) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Updates the goto current track menu item.
     */
    private void updateGotoTrackItem() {
        // Shown only when the service holds this playlist and the playlist's current track differs
        // from the shown one, so the user can jump to what is playing.
        if (gotoCurrentTrackItem != null) {
            boolean show = gotoCurrentTrackItem.isVisible();
            if (audioService == null || currentTrackIndex == -1) {
                show = false;
            } else {
                show = (isPlaylistPlaying() && !isCurrentTrack());
            }
            if (gotoCurrentTrackItem.isVisible() != show) {
                gotoCurrentTrackItem.setVisible(show);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Loads the specified track.
     * @param trackIndex Index of track to be loaded
     */
    private void loadTrack(int trackIndex) {
        // Updates every view for the track at trackIndex and then syncs menus and playback state.
        // An index with no item leaves currentTrackIndex and all views unchanged.
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }
        currentTrackIndex = trackIndex;

        String title = item.title;
        String description = item.description;
        String date = item.date;
        // A parsable date becomes a relative span with minute resolution, measured from now. An
        // unparsable date keeps its raw text, and a missing one becomes "" so the date view is
        // hidden.
        if (date != null && date.length() > 0) {
            Date itemDate = DateParser.parse(date);
            Date now = new Date();
            if (itemDate != null) {
                CharSequence dateString = DateUtils.getRelativeTimeSpanString(
                        itemDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE);
                date = dateString.toString();
            }
        } else {
            date = "";
        }

        TextView title_text = (TextView) findViewById(R.id.title_text);
        if (title_text != null) {
            title_text.setText(title);
        }

        // Set track number
        TextView track_text = (TextView) findViewById(R.id.track_text);
        if (currentTrackIndex == -1 || playlist == null) {
            if (track_text != null) {
                track_text.setVisibility(View.GONE);
            }
        } else {
            // The label is one-based: index 0 in a list of 12 passes 1 and 12 to the x_of_y
            // format.
            CharSequence trackLabel = getString(R.string.x_of_y, (currentTrackIndex+1), playlist.size());
            if (track_text != null) {
                track_text.setText(trackLabel);
                track_text.setVisibility(View.VISIBLE);
            }
        }

        TextView date_text = (TextView) findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (date_text != null) {
                date_text.setText(date);
                date_text.setVisibility(View.VISIBLE);
            }
        } else {
            if (date_text != null) {
                date_text.setVisibility(View.GONE);
            }
        }

        // A null description is replaced by a resource string, so the description view never shows
        // null.
        if (description == null) {
            description = getString(R.string.no_description);
        }
        TextView description_text = (TextView) findViewById(R.id.description_text);
        if (description_text != null) {
            description_text.setText(description);
        }

        // Set artist's name
        TextView artist_heading = (TextView) findViewById(R.id.artist_heading);
        View artist_line = findViewById(R.id.artist_line);
        TextView artist_text = (TextView) findViewById(R.id.artist_text);
        String artistName = "";
        if (artistName.length() > 0) {
            // If there is an artist's name, display it
            if (artist_heading != null) {
                artist_heading.setVisibility(View.VISIBLE);
            }
            if (artist_line != null) {
                artist_line.setVisibility(View.VISIBLE);
            }
            if (artist_text != null) {
                artist_text.setText(artistName);
                artist_text.setVisibility(View.VISIBLE);
            }
        } else {
            // No artist's name - suppress the artist card
            if (artist_heading != null) {
                artist_heading.setVisibility(View.GONE);
            }
            if (artist_line != null) {
                artist_line.setVisibility(View.GONE);
            }
            if (artist_text != null) {
                artist_text.setVisibility(View.GONE);
            }
        }

        // Set the status
        updateCacheStatus(item.uri);
        // Status comes from the cache, and the progress bar is hidden unless a download of this
        // URL is running.
        if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // Set the total duration
        if (item.duration > 0) {
            // duration is in seconds while the seek bar works in the service's milliseconds, so
            // 125 seconds gives a max of 125000. A duration of zero or less keeps the previous
            // max.
            setTotalTime(TimeFormatter.formatSeconds(item.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }
        // Runs after the max is set, so a stored position such as 60000 is not clamped by the max
        // of a shorter track.
        restoreCachedProgress(item.uri);

        // Update goto current track
        updateGotoTrackItem();

        // Update delete menu item
        updateMenuItems();

        // Now update player UI
        syncPlaybackState();

        // Build the statistics label
        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(AppUtils.getActivityName(this, podcastIndex)).append(")");
    }

    /**
     * Updates the player UI from the state of the audioService when it holds the shown track.
     */
    private void syncPlaybackState() {

        if (audioService == null) {
            return;
        }

        // Update play and pause buttons
        boolean playing = audioService.isPlaying() && isPlayingCurrentTrack();
        // The buttons show Playing only when the service plays this exact track. Any other track
        // gets a play button and a blinking time.
        updatePlayPauseButtons(playing);
        if (!isPlayingCurrentTrack()) {
            startTimeBlink();
            return;
        }

        AudioService.PlaybackState playbackState = audioService.getState();
        // Mirrors the STATE_CHANGED handling in AudioServiceReceiver. Playing refreshes position
        // and labels, Paused stops the blink, Stopped resets to zero, and Preparing shows
        // buffering for uncached remote items.
        if (playbackState == AudioService.PlaybackState.Playing) {

            // Start or continue showing the track time
            refreshSeekBar();
            startTimeBlink();

            // The audioService is playing and we can update the status with the current state
            CacheItem.CacheState resolvedStatus = resolveCacheStatus(getCurrentUrl(), CacheItem.CacheState.PLAYING);
            setStatusText(resolvedStatus);

        } else if (playbackState == AudioService.PlaybackState.Paused) {

            // Stop showing the track time
            stopTimeBlink();
            CacheItem.CacheState state = CacheItem.CacheState.PAUSED;
            setStatusText(state);

        } else if (playbackState == AudioService.PlaybackState.Stopped) {

            // Reset seek bar and show the track time
            resetSeekBar();
            startTimeBlink();
            // When the cache knows nothing about the URL, the status uses STOPPED, which
            // setStatusText shows as empty text.
            CacheItem.CacheState resolvedStatus = resolveCacheStatus(getCurrentUrl(), CacheItem.CacheState.STOPPED);
            setStatusText(resolvedStatus);

        } else if (playbackState == AudioService.PlaybackState.Preparing) {

            // If the track is downloadable but not cached, show buffering message
            startTimeBlink();
            if (playlist != null) {
                AudioItem podcastItem = playlist.getItem(currentTrackIndex);
                if (podcastItem != null && podcastItem.isRemote() &&
                        (audioCacheService == null || !audioCacheService.isDownloaded(podcastItem.uri))) {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Stop the time blink.
     */
    private void stopTimeBlink() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Start the time blink.
     */
    private void startTimeBlink() {
        // Requires the current time view to exist. Making it visible first means the blink starts
        // from a shown state.
        if (blinker != null && currentTimeText != null) {
            blinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets seek bar and timer to zero.
     */
    private void resetSeekBar() {
        // Move seek bar to zero
        if (seekBar == null) {
            // Resets to zero only on screen; the cached progress value for the track is left
            // unchanged.
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        // Reset all time information
        setCurrentTime("0:00");
    }

    /**
     * Updates local time from the audioService.
     */
    private void refreshSeekBar() {
        // Looks the bar up again on every call, so a new layout or a cleared field cannot leave a
        // stale reference.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar == null || audioService == null) {
            return;
        }

        // Determine if service is playing the current track
        boolean isPlaylistPlaying = (playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
        boolean isPlayingTrack = false;
        // The service counts as playing this track only when both the playlist and the index
        // match.
        if (isPlaylistPlaying) {
            isPlayingTrack = (audioService.currentTrackIndex == currentTrackIndex);
        }

        // While the service is prepared on this track, its duration replaces the max set from
        // item.duration, and its position drives the bar.
        if (audioService.isPrepared() && isPlayingTrack) {

            // Service is playing the current track - use the service's duration and position
            this.seekBar.setMax(audioService.getDuration());

            int seekPosition = audioService.getPosition();
            if (seekPosition > 0) {
                this.seekBar.setProgress(seekPosition);
                // Update the time display
                setCurrentTime(TimeFormatter.format(seekPosition));

            } else {
                this.seekBar.setProgress(0);
                // Update the time display
                setCurrentTime("0:00");
            }

            // A duration of zero or less shows "0:00", so an unknown length does not display a
            // bogus time.
            int duration = audioService.getDuration();
            if (duration > 0) {
                setTotalTime(TimeFormatter.format(duration));
            } else {
                setTotalTime("0:00");
            }

            // The runnable is posted through the bar's view 1000 ms later, and it keeps reposting
            // itself while the service plays.
            if (audioService.isPlaying()) {
                // Keep updating the progress while playing
                this.seekBar.postDelayed(progressUpdater, 1000L);
            }

        } else {
            // Service is not playing - try to display cached progress
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.getItem(currentTrackIndex);
            }
            // When not playing, the bar shows the cache's last stored position for the track, or
            // zero.
            if (audioCacheService != null && item != null) {
                int seekPosition = audioCacheService.getValue(item.uri);
                if (seekPosition > 0) {
                    this.seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                this.seekBar.setProgress(0);
            }
        }

        // Set a listener for user drags on the seek bar/progress bar
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Only drags by the user are acted on. Programmatic setProgress calls also reach
                // this callback and would otherwise trigger a seek for every position update.
                if (fromUser && audioService != null) {

                    // Determine if service is playing the current track
                    boolean isPlayingTrack = false;
                    if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                            audioService.currentTrackIndex == currentTrackIndex) {
                        isPlayingTrack = true;
                    }

                    // Seek the audioService to the specified position
                    if (isPlayingTrack) {
                        audioService.seekTo(progress);
                    }

                    // Update the time display
                    setCurrentTime(TimeFormatter.format(progress));

                    // Update seek position tracked by the cache
                    if (audioCacheService != null) {
                        // A drag is stored in the cache even when the service is not on this
                        // track, so the next play starts from the dragged position.
                        audioCacheService.setValue(getCurrentUrl(), progress);
                    }
                }
            }
        });

        // This runs after every path that did not return early, so the buttons match the service
        // state even when the bar showed cached progress.
        updatePlayPauseButtons(audioService.isPlaying() && isPlayingTrack);
    }

    /**
     * Updates the seek bar and time display with the current progress of the audio service.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            // Stops when the bar was cleared in onStop or the service was released, which ends the
            // one-second loop.
            if (seekBar == null || audioService == null) {
                return;
            }

            // While paused the bar is updated once and nothing is reposted. While playing the
            // runnable reschedules itself every 1000 ms.
            if (audioService.isPlaying() || audioService.isPaused()) {
                // Determine if service is playing the current track
                boolean isPlayingThisTrack = false;
                if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                        audioService.currentTrackIndex == currentTrackIndex) {
                    isPlayingThisTrack = true;
                }

                // Updates from a different track are skipped, but the loop still reposts while the
                // service plays.
                if (isPlayingThisTrack) {
                    // Update the seek bar with info from the audioService
                    int seekPosition = audioService.getPosition();

                    if (seekPosition > 0) {
                        // The audioService has position info - use it
                        seekBar.setProgress(seekPosition);

                        // Update the time display
                        setCurrentTime(TimeFormatter.format(seekPosition));

                    } else {
                        seekBar.setProgress(0);

                        // Update the time display
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    // Post another progress update in one second
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Sets total time display from the specified string.
     *
     * @param totalTime String with the total time
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(totalTime);
        }
    }

    /**
     * Sets current time display from the specified string.
     *
     * @param currentTime String with the current time.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(currentTime);
        }
    }

    private void setStatusText(CacheItem.CacheState status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY show an empty status. Every other state shows the label that the
            // state provides.
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    private void setStatusMessage(String status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        // Puts free text such as "buffering", a byte count or an error message in the same view
        // that setStatusText uses.
        if (statusText != null) {
            statusText.setText(status);
        }
    }

    /**
     * Hides the download progress bar, if shown.
     */
    private void hideDownloadProgress() {
        if (downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Release the audioCacheService
        AudioCacheService.requestSave(this,audioCacheService);

        // The requestSave call above runs while audioCacheService still holds the bound reference,
        // before the unbinding below sets it to null.
        if (audioServiceConnected || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            audioServiceBinding = false;
            audioService = null;
        }
        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }

        // Unregistering stops broadcasts from touching views while the activity is stopped.
        // onStart registers fresh receivers.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // The cached views are dropped, so later lookups after a restart find the current layout.
        statusText = null;
        seekBar = null;
    }

    /**
     * Determines what to do with the menu options.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // If there is no current track, disable go to current track
        if (this.gotoCurrentTrackItem != null) {
            // Visible when the service holds this playlist and the playlist's current index is set
            // and differs from the shown index.
            if (playlist == null || audioService == null) {
                this.gotoCurrentTrackItem.setVisible(false);
            } else {
                boolean show = false;

                // Check if the audio service is playing the same list
                boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                int currentActivePlaylistTrackIndex = playlist.getCurrentIndex();
                if (isPlaylistPlaying && currentActivePlaylistTrackIndex != -1 &&
                        currentActivePlaylistTrackIndex != currentTrackIndex) {
                    show = true;
                }

                this.gotoCurrentTrackItem.setVisible(show);
            }
        }

        // Turn download menu items on or off depending on the current status

        if (!downloadsEnabled || audioCacheService == null || playlist == null) {
            // Cache service not available or downloads disabled - nothing to do
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }

        } else {

            // Visibility is recomputed here on each prepare, and downloadsEnabled is also
            // required, which updateMenuItems does not check.
            String url = getCurrentUrl();
            AudioItem item = playlist.getItem(currentTrackIndex);
            boolean available = (item != null && item.isRemote() &&
                    !audioCacheService.isDownloaded(url));

            if (downloadItem != null) {
                downloadItem.setVisible(available && canDownload(url));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(available && isQueuedOrDownloading(url));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() &&
                        audioCacheService.isDownloaded(getCurrentUrl()));
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Updates this activity with the broadcasts of the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            // STATE_CHANGED updates the UI only for player type 2 when the broadcast item matches
            // the playlist's current item and that item is the shown track. Any other playback
            // resets this page's controls to idle.
            final String action = intent.getAction();
            if ("com.ValraDex.Humood_Al_Khudher.broadcast.STATE_CHANGED".equals(action)) {
                final String serviceStateString = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.STATE");
                int playerType = intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.ValraDex.Humood_Al_Khudher.extra.CURRENT_ITEM");
                if (playerType == 2 && playlist != null && currentItem != null &&
                        playlist.getCurrentIndex() == currentTrackIndex &&
                        currentItem.isSameAs(playlist.getCurrentItem())) {
                    // The STATE extra is turned into a PlaybackState with Enum.valueOf, so it has
                    // to hold a constant name.
                    updatePlayPauseButtons(AudioService.PlaybackState.valueOf(serviceStateString) == AudioService.PlaybackState.Playing);
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(serviceStateString);
                    if (playbackState == AudioService.PlaybackState.Playing) {

                        // Start or continue showing the track time
                        refreshSeekBar();
                        startTimeBlink();
                        CacheItem.CacheState resolvedStatus = resolveCacheStatus(getCurrentUrl(), CacheItem.CacheState.PLAYING);
                        setStatusText(resolvedStatus);

                    } else if (playbackState == AudioService.PlaybackState.Paused) {

                        // Stop showing the track time
                        stopTimeBlink();
                        CacheItem.CacheState state = CacheItem.CacheState.PAUSED;
                        setStatusText(state);

                    } else if (playbackState == AudioService.PlaybackState.Stopped) {

                        // Reset seek bar and show the track time
                        resetSeekBar();
                        startTimeBlink();
                        CacheItem.CacheState resolvedStatus = resolveCacheStatus(getCurrentUrl(), CacheItem.CacheState.STOPPED);
                        setStatusText(resolvedStatus);

                    } else if (playbackState == AudioService.PlaybackState.Preparing) {

                        // Show the track time
                        startTimeBlink();

                        // If the track is downloadable but not cached, show buffering message
                        if (playlist != null) {
                            AudioItem podcastItem = playlist.getItem(currentTrackIndex);
                            if (podcastItem != null && podcastItem.isRemote() &&
                                    (audioCacheService == null || !audioCacheService.isDownloaded(podcastItem.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                        // Preparing and unknown states return here. The goto-track update below is
                        // reached only after Playing, Paused or Stopped, and runs only for
                        // Playing.
                        return;

                    } else {
                        return;
                    }

                    if (AudioService.PlaybackState.valueOf(serviceStateString) == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }

                } else {
                    // A different audio file is playing - turn off all icons
                    resetSeekBar();
                    // Another track or another page's playback holds the service, so the controls
                    // show the play state with zero progress.
                    updatePlayPauseButtons(false);
                    startTimeBlink();
                }

            } else if ("com.ValraDex.Humood_Al_Khudher.broadcast.POSITION_CHANGED".equals(action)) {
                String url = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FILE");
                // Position updates for other URLs are ignored. For this track the bar, the time
                // text and the cached position all take the reported value.
                if (isCurrentTrackUrl(url)) {
                    int seekPos = intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        // Update seek bar
                        seekBar.setProgress(seekPos);

                        // Update the time display
                        setCurrentTime(TimeFormatter.format(seekPos));
                    }

                    // Update seek position tracked by the cache
                    if (audioCacheService != null) {
                        audioCacheService.setValue(url, seekPos);
                    }
                }

            } else if ("com.ValraDex.Humood_Al_Khudher.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update

            } else if ("com.ValraDex.Humood_Al_Khudher.broadcast.TRACK_CHANGED".equals(action)) {
                int trackIndex = intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", -1);
                // Follows the service to a new track only when it plays this playlist and the
                // index actually differs.
                if (trackIndex != currentTrackIndex && isPlaylistPlaying()) {
                    loadTrack( trackIndex);
                }

            } else if ("com.ValraDex.Humood_Al_Khudher.broadcast.ERROR".equals(action)) {
                // The error label appears only while the service is bound.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Updates this activity with the current state of the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action is handled separately and returns. Every action except LOADED compares
            // the broadcast URL with the current track's URL.
            final String action = intent.getAction();

            if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FILENAME");
                // LOADED matters only for the shared cache file or this podcast's own file, the
                // two files selected and merged on connection.
                if (filename != null &&
                        (filename.equals("audio_cache.dat") || filename.equals("Podcast28929_cache.dat"))) {
                    // Update the menu item
                    updateMenuItems();
                }
                return;
            }

            if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String downloadUrl = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if (downloadUrl != null && downloadUrl.length() > 0 && downloadUrl.equals(getCurrentUrl())) {
                    // Update the menu item
                    updateMenuItems();
                }
                return;
            }

            // A finished download and an already-cached file are handled alike. The progress bar
            // is hidden, the menus are refreshed and DOWNLOADED is shown.
            if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Update the menu item
                String downloadUrl = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if (downloadUrl != null && downloadUrl.length() > 0 && downloadUrl.equals(getCurrentUrl())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    CacheItem.CacheState state = CacheItem.CacheState.DOWNLOADED;
                    setStatusText(state);

                    // Update progress in case the podcast is playing
                    Podcast28929_Episode activity = Podcast28929_Episode.this;
                    // Stores the DOWNLOADED state and adds the live position when the service is
                    // playing this track. The cached copy then resumes from where the stream was.
                    if (downloadUrl != null && activity.audioCacheService != null &&
                            activity.playlist != null) {
                        // -1 means no position is known. Otherwise the service's current position,
                        // taken only while it plays this track, is stored with the new state.
                        int currentPosition = -1;
                        if (activity.isPlayingCurrentTrack()) {
                            // Update the cache progress
                            currentPosition = activity.audioService.getPosition();
                        }
                        if (currentPosition != -1) {
                            activity.audioCacheService.setValue(downloadUrl, currentPosition,
                                    CacheItem.CacheState.DOWNLOADED);
                        } else {
                            activity.audioCacheService.setState(downloadUrl,
                                    CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
                return;
            }

            if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DELETED".equals(action)) {
                // Update the menu item
                String downloadUrl = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if (downloadUrl != null && downloadUrl.length() > 0 && downloadUrl.equals(getCurrentUrl())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // A "deleted" message is shown now, and 4500 ms later the status is
                    // recomputed. The service's playing or paused state takes priority over the
                    // cache state, and then the menus are refreshed.
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                CacheItem.CacheState newStatus;
                                if (audioService != null) {
                                    // If the audio service is available, use it to figure out the status
                                    if (audioService.isPlaying()) {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                        setStatusText(newStatus);
                                    } else if (audioService.isPaused()) {
                                        newStatus = CacheItem.CacheState.PAUSED;
                                        setStatusText(newStatus);
                                    } else if (audioCacheService != null) {
                                        newStatus = audioCacheService.getState(getCurrentUrl());
                                        setStatusText(newStatus);
                                    }
                                } else if (audioCacheService != null) {
                                    // If the audio service is not available, use the cache service
                                    newStatus = audioCacheService.getState(getCurrentUrl());
                                    setStatusText(newStatus);
                                }
                                updateMenuItems();
                            }
                        }, 3000 + 1500);
                    }
                    // The toast appears at once, before the delayed status refresh.
                    Toast.makeText(Podcast28929_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
                return;
            }

            if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Update the status
                String downloadUrl = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                // Only cancellations for the shown track update the status and menus.
                if (downloadUrl != null && downloadUrl.length() > 0 && downloadUrl.equals(getCurrentUrl())) {
                    CacheItem.CacheState state = CacheItem.CacheState.CANCELLED;
                    setStatusText(state);
                    updateMenuItems();
                }
                return;
            }

            if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ERROR".equals(action)) {
                // Update the status
                String downloadUrl = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if (downloadUrl != null && downloadUrl.length() > 0 && downloadUrl.equals(getCurrentUrl())) {
                    // A non-empty error message from the service is shown in the error format;
                    // without one the generic ERROR label is used.
                    String errorMessage = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage( context.getString(R.string.error_message, errorMessage));
                    } else {
                        CacheItem.CacheState state = CacheItem.CacheState.ERROR;
                        setStatusText( state);
                    }
                    updateMenuItems();
                }
                return;
            }

            if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Update the status
                String downloadUrl = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FILE");
                // This action carries its URL in FILE, not FROM_URI. The STATUS extra must name a
                // CacheState constant for valueOf.
                if (downloadUrl != null && downloadUrl.length() > 0 && downloadUrl.equals(getCurrentUrl())) {
                    // Update the status
                    String statusString = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.STATUS");
                    if (statusString != null) {
                        CacheItem.CacheState state = CacheItem.CacheState.valueOf(statusString);
                        setStatusText(state);
                        updateMenuItems();
                    }
                }
                return;
            }
        }
    }

    /**
     * Updates this activity with the current state of the file downloader service.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String downloadUrl = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                // Progress for other URLs, or with no URL, is ignored, so only the shown episode's
                // download moves the bar.
                if (downloadUrl == null || downloadUrl.length() == 0 || !downloadUrl.equals(getCurrentUrl())) {
                    return;
                }
                // Both extras default to 0. A missing or zero total takes the else branch, which
                // shows only the byte count and leaves the bar unchanged.
                long downloadProgress = intent.getLongExtra("com.ValraDex.Humood_Al_Khudher.extra.PROGRESS_BYTES", 0L);
                long downloadTotal = intent.getLongExtra("com.ValraDex.Humood_Al_Khudher.extra.TOTAL_BYTES", 0L);
                // With a known total the bar shows progress and hides once progress reaches the
                // total, for example 10,000,000 of 10,000,000 bytes. toProgressUnits converts the
                // byte counts to the ints that ProgressBar takes.
                if (downloadTotal > 0) {
                    // Set the status message string
                    setStatusMessage(TimeFormatter.formatProgress(context, downloadProgress, downloadTotal,
                            context.getString(R.string.downloading_x_of_y_bytesize)));

                    Podcast28929_Episode activity = Podcast28929_Episode.this;
                    // Both counts go through the same conversion, so max and progress stay on the
                    // same scale.
                    int progressInt = TimeFormatter.toProgressUnits(downloadProgress);
                    int totalInt = TimeFormatter.toProgressUnits(downloadTotal);
                    if (activity.downloadProgressBar == null) {
                        activity.downloadProgressBar = (ProgressBar) activity.findViewById(R.id.download_progress);
                    }
                    if (activity.downloadProgressBar != null) {
                        activity.downloadProgressBar.setMax(totalInt);
                        activity.downloadProgressBar.setProgress( progressInt);
                        activity.downloadProgressBar.setVisibility( progressInt < totalInt ? View.VISIBLE : View.GONE);
                    }

                } else {
                    // Set the status message string
                    setStatusMessage(TimeFormatter.formatBytes(context, downloadProgress,
                            context.getString(R.string.downloading_x_bytesize)));
                }

                // Update the delete menu item
                updateMenuItems();
                return;
            }

            if ("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Update the status
                String downloadUrl = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                // A cancelled download clears the progress bar and returns the menus to the
                // download state.
                if (downloadUrl != null && downloadUrl.length() > 0 && downloadUrl.equals(getCurrentUrl())) {
                    CacheItem.CacheState state = CacheItem.CacheState.CANCELLED;
                    setStatusText(state);
                    hideDownloadProgress();
                    updateMenuItems();
                }
                return;
            }

            if ("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.ERROR".equals(action)) {
                // Update the status
                String downloadUrl = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if (downloadUrl != null && downloadUrl.length() > 0 && downloadUrl.equals(getCurrentUrl())) {
                    String errorMessage = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage( context.getString(R.string.error_message, errorMessage));
                    } else {
                        CacheItem.CacheState state = CacheItem.CacheState.ERROR;
                        setStatusText( state);
                    }
                    // Whatever the message, an error ends the visible progress and refreshes the
                    // menus.
                    hideDownloadProgress();
                    updateMenuItems();
                }
                return;
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // The activity declines custom window color handling and colors the controls itself in
        // onToolbarSwatchReady and applyTintColor.
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        String[] namesArray = getResources().getStringArray(R.array.activity_000_classes);
        return namesArray;
    }

    /**
     * Sets up state according to the intent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the controls stub, wires the buttons and registers them for the context menu,
        // and resolves podcastIndex. It then loads the track when the playlist and an index are
        // known. Services and receivers are not set up here; onStart does that.
        super.onCreate(savedInstanceState);

        // Initialize the broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        super.setToolbarTitle(R.string.Podcast28929_activity_title);

        // The stub is replaced with the episode controls layout. If inflation returns nothing, the
        // stub is hidden so it takes no space.
        ViewStub viewStub = (ViewStub) findViewById( R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            int viewStub_id = -1;
            viewStub.setInflatedId(viewStub_id);
            View layout = viewStub.inflate();
            if (layout == null) {
                // Nothing was inflated - hide the stub
                viewStub.setVisibility(View.GONE);
            }
        }

        // Hook up the play buttons
        if (playButton == null) {
            // Registering each control for the context menu makes a long press open the menu built
            // in onCreateContextMenu.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        // Hook up the pause buttons
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        // Hook up the buttons container
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Initialize the category index
        if (podcastIndex == -1) {
            // The index is looked up once by the podcast class name, then used for the analytics
            // label in loadTrack.
            podcastIndex = AppUtils.getActivityId(this,
                    "com.ValraDex.Humood_Al_Khudher.Podcast28929");
        }

        // Restore saved state if applicable
        if (savedInstanceState != null) {
            // Restores the track index saved in onSaveInstanceState. The track loads now only when
            // a playlist is already present; otherwise onStart loads it.
            currentTrackIndex = savedInstanceState.getInt(STATE_TRACK);
            if (playlist != null && currentTrackIndex != -1) {
                // Load this track right now that we know both the list and index
                loadTrack( currentTrackIndex);
            }
        }

        // If no track was restored, take the track index from the intent
        if (playlist != null  && currentTrackIndex == -1) {
            // Get the new track index from the intent
            Intent intent = getIntent();
            if (intent != null) {
                // The intent's TRACK_INDEX is read and the current playlist is fetched from the
                // manager before the track is loaded. An index of -1 makes loadTrack return
                // without changes.
                int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                // Get the current playlist
                playlist = Podcast28929_PlaylistManager.getCurrentPlaylist();

                // Display the track if a playlist is available
                loadTrack(newTrackIndex);
            }
        }

        // A banner is requested into the content ad layout; onDelayedAdLoad requests one again
        // later.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Use hardware volume control, route adjustments to the media stream
        setVolumeControlStream( AudioManager.STREAM_MUSIC);

        // Set the activity tint colors
        applyTintColor(0xffffffff);
    }

    /**
     * Applies the specified text color to the controls that are supposed to be white.
     * @param newColor Color to be applied, or -1 to take it from the toolbar theme
     */
    private void applyTintColor(int newColor) {
        // -1 takes a contrast color for the toolbar theme's color. Any other value is used as
        // given, as onCreate does with opaque white.
        if (newColor == -1) {
            // Get the toolbar theme's color to colorize controls
            int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            // When the theme attribute does not resolve, tintColor keeps its previous value.
            if (toolbarThemeId != 0) {
                int resId = ThemeUtils.getToolbarColor(this, toolbarThemeId);
                tintColor = ThemeUtils.getContrastColor(resId);
            }
        } else {
            tintColor = newColor;
        }

        // Colorize buttons
        ImageView playButton = (ImageView) findViewById(R.id.play);
        // The color filter recolors the button icons in the tint while keeping their shapes.
        if (playButton != null) {
            playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // Colorize text views
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(tintColor);
        }
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(tintColor);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(tintColor);
        }

        // Parts
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(tintColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(tintColor);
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

    /**
     * Saves the current track index.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only the track index is saved; the playlist itself comes back from the playlist manager
        // in onStart.
        savedInstanceState.putInt(STATE_TRACK, currentTrackIndex);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Takes the playlist and the track index of a new intent.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // The new intent replaces the old one, so later getIntent calls see this track. The
            // manager's playlist is adopted only when it is not null.
            setIntent(intent);
            Playlist currentPlaylist = Podcast28929_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }
            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            // An intent without TRACK_INDEX leaves the current track as it is.
            if (newTrackIndex != -1) {
                loadTrack(newTrackIndex);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu from XML
        MenuInflater inflater = getMenuInflater();
        // The item references are kept so visibility can be changed without searching the menu
        // again.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // Store the menu item so we can enable and disable it as necessary
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // With sharing enabled, the share item is forced into the toolbar as an action with the
        // share icon; otherwise it is removed.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Always show share as an action
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove share from overflow menu
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater,menu,true);
    }

    /**
     * Handle menu actions.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Jumps to the track the playlist marks as current. A toast explains when there is no
            // playlist or no current track.
            case R.id.goto_current_track:
                // Check that the playlist has a current track
                int toastMessage = -1;
                if (playlist == null) {
                    toastMessage = R.string.error_no_playlist;

                } else {
                    int newActivePlaylistTrackIndex = playlist.getCurrentIndex();
                    if (newActivePlaylistTrackIndex == -1) {
                        toastMessage = R.string.no_current_track;

                    } else {
                        // Load the current track
                        loadTrack(newActivePlaylistTrackIndex);
                        return true;
                    }
                }

                // The toast uses the message set in the branch above.
                Toast.makeText(Podcast28929_Episode.this, toastMessage,	Toast.LENGTH_LONG).show();
                return true;

            case R.id.stop:
                // Stop, like the context menu version, only acts when the service holds this
                // playlist.
                if (isPlaylistPlaying()) {
                    Intent broadcastIntent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(broadcastIntent);
                }
                return true;

            case R.id.rewind:
                // The seek is sent whenever the service holds this playlist, even when it is on
                // another track. The visible bar resets only for the shown track.
                if (isPlaylistPlaying()) {
                    // Always tell the audioService to seek to zero,
                    // because this might take us out of pause
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        // Update seek position tracked by the cache
                        AudioItem podcastItem = playlist.getCurrentItem();
                        if (podcastItem != null) {
                            audioCacheService.setValue(podcastItem.uri, 0);
                        }
                    }

                    // Reset seek bar
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);

                        // Reset current time display
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.preferences:
                // Opens the podcast preferences. The play mode chosen there is read again in
                // onStart.
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            case R.id.download:
                // Same download request as the context menu DOWNLOAD_TRACK case, without autoplay.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUrl(), false);

                } else {
                    Intent podcastIntent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    podcastIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", getCurrentUrl());
                    podcastIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY", false);
                    startService(podcastIntent);
                }
                return true;

            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                return true;

            case R.id.delete:
                // Same delete path as the context menu: direct when bound, otherwise through a
                // DELETE intent.
                if (audioCacheService != null) {
                    audioCacheService.delete(getCurrentUrl());
                } else {
                    Intent podcastIntent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    podcastIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", getCurrentUrl());
                    startService(podcastIntent);
                }
                return true;

            case R.id.share:
                // Build the share text - start with the title
                String shareUrl = "";

                // Falls back to the activity title when there is no playlist. With a playlist but
                // no item, the text is empty.
                shareUrl = getTitle().toString();
                if (playlist != null) {
                    shareUrl = "";
                    AudioItem audioItem = playlist.getItem(currentTrackIndex);
                    if (audioItem != null) {
                        shareUrl = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String itemDate = audioItem.date;
                        // Counts the parts to append; a date counts only when it parses. With
                        // artist "A", no album and a parsable date, the text is "Title (A, date)
                        // uri".
                        int meta_count = 0;
                        if (artist != null && artist.length() > 0)
                            meta_count++;
                        if (album != null && album.length() > 0)
                            meta_count++;
                        if (itemDate != null && itemDate.length() > 0 && DateParser.parse(itemDate) != null)
                            meta_count++;
                        // Parentheses are added only when at least one part exists. With none, the
                        // result is "Title uri".
                        if (meta_count > 0) {
                            shareUrl += " (";
                            if (artist != null && artist.length() > 0) {
                                shareUrl += artist;
                                if (album != null && album.length() > 0)
                                    shareUrl += ", " + album;
                                if (itemDate != null && itemDate.length() > 0) {
                                    Date date = DateParser.parse(itemDate);
                                    if (date != null) {
                                        shareUrl += ", "
                                                + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL
                                                        | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else {
                                if (album != null && album.length() > 0) {
                                    shareUrl += album;
                                    if (itemDate != null && itemDate.length() > 0) {
                                        Date date = DateParser.parse(itemDate);
                                        if (date != null) {
                                            shareUrl += ", "
                                                    + DateUtils.formatDateTime(this, date.getTime(),
                                                    DateUtils.FORMAT_ABBREV_ALL
                                                            | DateUtils.FORMAT_SHOW_DATE);
                                        }
                                    }
                                } else if (itemDate != null && itemDate.length() > 0) {
                                    Date date = DateParser.parse(itemDate);
                                    if (date != null) {
                                        shareUrl += DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL
                                                        | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            shareUrl += ")";
                        }
                        // The item URI always follows the title, separated by a space.
                        shareUrl += " ";
                        shareUrl += audioItem.uri;
                    }
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is wrapped in the listening_to format string and sent as plain text to
                // whatever app the chooser picks.
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, shareUrl));
                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reloads the track on every start, so the views reflect any change made while the
        // activity was stopped.
        if (playlist == null) {
            playlist = Podcast28929_PlaylistManager.getCurrentPlaylist();
        }

        // Load the specified track
        if (playlist != null) {
            // A track restored or already shown wins. Otherwise the intent's TRACK_INDEX is used
            // if it is set.
            if (currentTrackIndex != -1) {
                loadTrack( currentTrackIndex);
            } else {
                // We have a loaded playlist but no loaded track, load the track based on the intent
                Intent intent = getIntent();
                if (intent != null) {
                    int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                    // Load this track right now that we know both the list and index
                    if (newTrackIndex != -1) {
                        loadTrack(newTrackIndex);
                    }
                }
            }
        }

        // The preference is read on each start, so a mode changed in the preferences screen
        // applies on return.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service if necessary
        if (!audioServiceConnected && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceBinding) {
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds and can finish downloads.
            cacheServiceBinding = true;
            Intent cacheServiceIntent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(cacheServiceIntent);
            bindService(cacheServiceIntent, audioCacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Podcast28929_cache.dat");
        }

        // The audio filter lists the five actions handled by AudioServiceReceiver.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter(
                    "com.ValraDex.Humood_Al_Khudher.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        // The downloader filter includes DOWNLOADED, but FileDownloaderReceiver acts only on
        // PROGRESS, CANCELLED and ERROR.
        if (fileDownloaderReceiver == null) {
            IntentFilter fileDownloaderFilter = new IntentFilter(
                    "com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.ERROR");
            fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
            }
        }

        // The cache filter matches the eight actions handled by AudioCacheServiceReceiver.
        if (audioCacheServiceReceiver == null) {
            final IntentFilter audioCacheServiceFilter = new IntentFilter(
                    "com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADED");
            audioCacheServiceFilter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheServiceFilter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.LOADED");
            audioCacheServiceFilter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADING");
            audioCacheServiceFilter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheServiceFilter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DELETED");
            audioCacheServiceFilter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.CANCELLED");
            audioCacheServiceFilter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ERROR");
            audioCacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, audioCacheServiceFilter);
            }
        }

        // Restore Seek Bar state
        refreshSeekBar();
    }

    @Override
    protected void setContentView() {
        // The layout must hold the views looked up by id throughout this class, such as the music
        // controls stub, seek bar and status text.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same title string set as the toolbar title in onCreate.
        return getString( R.string.Podcast28929_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * In addition to calling the super implementation, load ad on this activity.
     */
    @Override
    public void onDelayedAdLoad() {
        // The banner goes into the same layout that onCreate filled.
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is checked through the shared static helper with the "material" key.
        return Podcast28929_Episode.activityHelper.isReachable(this, "material");
    }

    /**
     * Context menu item ids, compared in onContextItemSelected. Each value is distinct, so the
     * switch cases do not collide.
     */
    private static final int PLAY_TRACK = 15;
    private static final int DOWNLOAD_AND_PLAY = 11;
    private static final int DOWNLOAD_TRACK = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int STREAM_TRACK = 14;
    private static final int PAUSE_TRACK = 16;
    private static final int STOP_ALL = 17;
    private static final int DELETE = 19;
    private static final int REWIND = 18;

    /**
     * Applies the specified color scheme.
     * @param backgroundColor Color to apply to the background, or -1 to keep it
     * @param textColor Color to apply to the text
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int textColor) {
        // -1 keeps the current backgrounds. Any other value colors the controls and the episode
        // header like the toolbar.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
            LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }

        // The text color goes through applyTintColor, so passing -1 takes a contrast color from
        // the toolbar theme.
        applyTintColor(textColor);
    }

}
