/*
 * Shows one podcast episode from a shared playlist, with play and pause controls, a seek bar,
 * elapsed and total time, and a status line for download and playback state. In onStart it binds
 * to AudioService for playback and to AudioCacheService for downloads and saved positions, then
 * registers three local broadcast receivers; onStop saves the cache, unbinds both services and
 * drops the receivers. Broadcasts about player state, position, track changes, download progress
 * and cache events flow into shared helpers such as showCacheStatus, updateOptionsMenu and
 * updatePlayPauseButtons. The shown index currentTrack is the central state: many checks compare
 * it with the service's playlist and track index, and getCurrentUrl derives from it the uri that
 * cache calls and broadcast filters match against.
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

public class Podcast28920_Episode extends AndromoActivity {

    /**
     * Shared static helper; here it only answers isParentReachable, called with the string
     * "material".
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    /**
     * Gates download-related menu entries: when false, onPrepareOptionsMenu hides Download, Cancel
     * Download and Delete, and onCreateContextMenu leaves out the two download context items.
     */
    private static boolean downloadEnabled = false;

    /**
     * Taken from Podcast28920_PlaylistManager.getSharedPlaylist; when the bound service holds an
     * equal playlist, audioConnection swaps in the service's own instance, so its current index
     * then follows the player.
     */
    private Playlist playlist;
    /**
     * Stays -1 until onCreate resolves it through AppUtils.getActivityId; showTrack reads it to
     * build an activity name.
     */
    int storeId = -1;
    /**
     * Index of the track on screen, -1 when none. Only showTrack assigns it after a successful
     * lookup, apart from the restore from the saved-state key "Track" in onCreate.
     */
    private int currentTrack = -1;
    /**
     * Last background color supplied by onToolbarSwatchReady, applied to the controls strip and
     * the episode header.
     */
    private int toolbarColor;
    /**
     * Tint for the control icons and the text on the controls strip; applyIconColor replaces it
     * once a requested or theme color is known.
     */
    private int iconColor = 0xDFFFFFFF;
    /**
     * When false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean shareEnabled = false;

    /**
     * Created in onCreate; onStart and onStop register and unregister all three receivers through
     * it, so onCreate must run first.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null only between onStart and onStop; null is the marker that the
     * receiver is not registered.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Menu item handles are captured in onCreateOptionsMenu and stay null until the menu exists,
     * so every use checks them for null.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Set just before bindService and cleared in onStop; together with audioConnected it keeps
     * onStart from binding twice.
     */
    private boolean audioBindRequested;
    /**
     * Set in audioConnection.onServiceConnected once a service instance is obtained.
     */
    private boolean audioConnected;
    private boolean cacheBindRequested;
    private boolean cacheConnected;
    /**
     * Non-null only while connected; onStop and onServiceDisconnected clear it, so every use
     * checks it for null.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Created with the constructor thread's looper, the main thread for an activity; used to
     * restore the status line a while after a deletion.
     */
    private final Handler handler = new Handler();

    /**
     * Overwritten in onStart from PodcastPreferences.getDefaultPlayMode; the play button and the
     * Play context item pass it to playTrack.
     */
    private PlaybackMode playSource = PlaybackMode.STREAM;
    /**
     * View fields are looked up lazily by their helpers; onStop clears statusText and seekBar so
     * they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private ProgressBar downloadProgress;
    private TextView statusText;
    /**
     * Flipped on each blink tick to alternate the elapsed-time text between visible and invisible.
     */
    private boolean blinkVisible;

    /**
     * Single listener instances, so updatePlayPauseButtons can point buttonsView at whichever
     * matches the current state.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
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
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability comes from the shared helper, checked with the string "material".
        return (helper.isReachable(this, "material"));
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        // finish() ends the activity before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Podcast28920_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int nameColor) {
        // -1 means no background color was supplied, so the views keep their existing background.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            // Set the current track controls background color
            LinearLayout currentTrackLinearLayout = findViewById(R.id.music_controls);
            if (currentTrackLinearLayout != null) {
                currentTrackLinearLayout.setBackgroundColor(toolbarColor);
            }

            // Set the episode header background color
            LinearLayout headerLinearLayout = findViewById(R.id.episode_header);
            if (headerLinearLayout != null) {
                headerLinearLayout.setBackgroundColor(toolbarColor);
            }
        }

        // The text color is applied whether or not a background color came, and -1 there makes
        // applyIconColor fall back to the toolbar theme.
        applyIconColor(nameColor);
    }

    /**
     * Chooses the tint (the requested color, or for -1 a contrast color against the toolbar theme)
     * and applies it to the play and pause icons and to the time, status, track and date texts.
     * When the theme attribute does not resolve, iconColor keeps its previous value.
     */
    private void applyIconColor(int requestedColor) {
        if (requestedColor == -1) {
            // No color given, so use the toolbar theme default
            int attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (attr != 0) {
                int colorResId = ThemeUtils.getToolbarColor(this, attr);
                requestedColor = ThemeUtils.getContrastColor(colorResId);
                this.iconColor = requestedColor;
            }
        } else
            this.iconColor = requestedColor;

        ImageView ivPlay = findViewById(R.id.play);
        // SRC_IN keeps each icon's shape and alpha and replaces its color with the tint.
        if (ivPlay != null) ivPlay.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        ImageView ivPause = findViewById(R.id.pause);
        if (ivPause != null) ivPause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        TextView tvTimeCurrent = findViewById(R.id.time_current);
        if (tvTimeCurrent != null) tvTimeCurrent.setTextColor(iconColor);
        TextView tvStatusText = findViewById(R.id.status_text);
        if (tvStatusText != null) tvStatusText.setTextColor(iconColor);
        TextView tvTimeTotal = findViewById(R.id.time_total);
        if (tvTimeTotal != null) tvTimeTotal.setTextColor(iconColor);
        TextView tvTrackText = findViewById(R.id.track_text);
        if (tvTrackText != null) tvTrackText.setTextColor(iconColor);
        TextView tvDateText = findViewById(R.id.date_text);
        if (tvDateText != null) tvDateText.setTextColor(iconColor);
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            this.setIntent(intent);
            Playlist newPlaylist = Podcast28920_PlaylistManager.getSharedPlaylist();
            // A null shared playlist keeps the one already held, so the track index is looked up
            // in that.
            if (newPlaylist != null) playlist = newPlaylist;
            int s = intent.getIntExtra("TRACK_INDEX", -1);
            // TRACK_INDEX -1 leaves the shown track unchanged.
            if (s != -1) {
                showTrack(s);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }
        
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", currentTrack);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast28920_PlaylistManager.getSharedPlaylist();
        }
        if (playlist != null) {
            int s = -1;
            // An index kept from an earlier start wins over the intent extra, so returning to the
            // activity keeps the track last shown rather than the one that opened it.
            if (currentTrack != -1) {
                s = currentTrack;
                showTrack(s);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    s = intent.getIntExtra("TRACK_INDEX", -1);
                    if (s != -1)
                        showTrack(s);
                }
            }
        }

        playSource = PodcastPreferences.getDefaultPlayMode(this);

        // Start and bind to the services
        Context context = getApplicationContext();
        Intent intent;
        // Both flags must be false, so a bind still pending from this start or an earlier one is
        // not repeated.
        if (!audioConnected && !audioBindRequested) {
            audioBindRequested = true;
            intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.START", null, context, AudioService.class);
            // The player type 2 sent here is the same value the receivers and audioConnection test
            // for.
            intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheConnected && !cacheBindRequested) {
            cacheBindRequested = true;
            intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.START", null, context, AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheConnected && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Podcast28920_cache.dat");
        }

        // Set up the broadcast receivers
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

        // Catch service intents - file download events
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

        // Does nothing visible until audioService is bound, because updateProgressUi requires it;
        // audioConnection calls it again once connected.
        updateProgressUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Runs before the unbind below, while cacheService still refers to the bound instance.
        AudioCacheService.requestSave(this, cacheService);

        // Disconnect from the audio service
        if (audioConnected || audioBindRequested) {
            unbindService(audioConnection);
            audioConnected = false;
            audioBindRequested = false;
            audioService = null;
        }

        // Disconnect from the cache service
        if (cacheConnected || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheConnected = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        // Remove the broadcast listeners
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
        // Dropping these view references makes the lazy getters look them up again after the next
        // start.
        statusText = null;
        seekBar = null;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Keeps the item handles so onPrepareOptionsMenu and updateOptionsMenu can toggle them
        // later without searching the menu.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);

        // Cache-specific items in the Options menu
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing on, the share item is pinned to the toolbar with its own icon; otherwise it
        // is removed entirely.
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

        // The three-argument base variant receives the inflater and the already inflated menu.
        final boolean ret = super.onCreateOptionsMenu(inflater, menu, true);
        return ret;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Show Goto Current Track item if different from selected track
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                final boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                final int playlistIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(isSame && playlistIndex != -1 && playlistIndex != currentTrack);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // Show the cache-specific items in the Options menu if enabled
        if (downloadEnabled && cacheService != null && playlist != null) {
            String from = getCurrentUrl();
            AudioItem item = playlist.getItem(currentTrack);
            // A track counts as downloadable only when it is remote and not yet in the cache;
            // isDownloadable then also excludes the queued, downloading, downloaded and playing
            // states.
            boolean isDownloadable = item != null && item.isRemote() && !cacheService.isDownloaded(from);

            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && isDownloadable(from));
            }

            if (cancelDownloadItem != null) {
                // Enable the Cancel Download item if the file is queued or downloading
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(from));
            }

            if (deleteItem != null) {
                // Enable the Delete menu item if the file is cached
                deleteItem.setVisible(cacheService.isDownloaded(getCurrentUrl()));
            }
        } else {
            // Hide all cache-related menu items
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }

        final boolean bRet = super.onPrepareOptionsMenu(menu);
        return bRet;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final Context context = getApplicationContext();
        Intent intent;
        switch (item.getItemId()) {

            case R.id.goto_current_track:
                if (playlist != null) {
                    // The playlist's own current index, which follows the player when the playlist
                    // is the service's instance.
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.download:
                // With a bound cache service the call is direct; otherwise a DOWNLOAD intent
                // carries the uri and AUTOPLAY false, so the request still works before the
                // binding completes.
                if (cacheService != null) {
                    cacheService.download(getCurrentUrl(), false);
                } else {
                    intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
                    intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                // Cancelling needs the bound service; there is no intent fallback for it.
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUrl());
                }
                return true;

            case R.id.delete:
                if (cacheService != null) {
                    cacheService.delete(getCurrentUrl());
                } else {
                    intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DELETE", null, context, AudioCacheService.class);
                    intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                return true;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            case R.id.rewind:
                // Rewind acts only when the service holds this playlist. It seeks the service's
                // current track to 0 and zeroes the saved position of the playlist's current item,
                // while the on-screen bar is zeroed only when that item is also the shown track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setValue(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.stop:
                // Stop goes to the service as a STOP intent rather than a direct call.
                if (isPlaylistActive()) {
                    intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.STOP", null, context, AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.share:
                // Builds text in the form: title (artist, album, date) uri. For example, artist
                // "A", no album and a parseable date give "Title (A, date) uri", which then fills
                // the listening_to string. With no playlist the activity title is used, and with
                // no item at the index the text is empty.
                String title = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrack);
                    if (audioItem != null) {
                        title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;

                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        // A date counts only if DateParser can read it, so an unreadable date is
                        // dropped together with its separating comma.
                        boolean hasDate = (date != null && date.length() > 0 && DateParser.parse(date) != null);
                        if (hasArtist || hasAlbum || hasDate) {
                            title += " (";
                            if (hasArtist) {
                                title += artist;
                                if (hasAlbum)
                                    title += ", " + album;
                            } else if (hasAlbum) {
                                title += album;
                            }
                            if (hasDate) {
                                Date releaseDate = DateParser.parse(date);
                                if (releaseDate != null) {
                                    if (hasArtist || hasAlbum) {
                                        title += ", ";
                                    }
                                    // FORMAT_SHOW_DATE with FORMAT_ABBREV_ALL gives a short date
                                    // with abbreviated month and weekday names.
                                    title += DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title += ")";
                        }
                        title += " " + audioItem.uri;
                    } else {
                        title = "";
                    }
                }

                // Share the text through an ACTION_SEND intent
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);
                return true;

            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {

            case 14:    // Stream
                // Stream forces network playback whatever the preferred mode is, while Play uses
                // the preference.
                playTrack(PlaybackMode.STREAM);
                getActivityTitleForAnalytics();
                return true;
    
            case 15:    // Play
                playTrack(playSource);
                getActivityTitleForAnalytics();
                return true;
    
            case 16:    // Pause
                // Pause is ignored unless the shown track is the one the service holds.
                if (isCurrentTrackPlaying())
                    pausePlayback();
                return true;

            case 17:    // Stop
                if (isPlaylistActive()) {
                    intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
    
            case 18:    // Rewind
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setValue(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case 19:    // Delete
                if (cacheService != null) {
                    cacheService.delete(getCurrentUrl());
                } else {
                    intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                return true;
    
            case 11:    // Download and play
                // Download and play needs a track to play: with no playlist or no item at the
                // index it returns without doing anything.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrack);
                    if (audioItem != null) {
                        // The PendingIntent carries the playlist, index and title so that playback
                        // can start once the download finishes; RequestCodes.next() supplies its
                        // request code.
                        int requestCode = RequestCodes.next();
                        PendingIntent intentToRun = Podcast28920.buildPlayPendingIntent(this, playlist, currentTrack, audioItem.title, requestCode);
                        if (cacheService != null) {
                            // The four-argument download is the autoplay variant and receives the
                            // play PendingIntent; the intent fallback passes the same data as
                            // extras.
                            cacheService.download(getCurrentUrl(), false, true, intentToRun);
                        } else {
                            intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", getCurrentUrl());
                            intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY", true);
                            intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY_INTENT", intentToRun);
                            startService(intent);
                        }
                    } else {
                        return true;
                    }
                } else {
                    return true;
                }
                getActivityTitleForAnalytics();
                return true;

            case 12:    // Download
                if (cacheService != null) {
                    cacheService.download(getCurrentUrl(), false);
                } else {
                    intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case 13:    // Cancel download
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUrl());
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // A null menu ends the method before the header is set.
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        // Nothing beyond the header is added unless both the cache service and a playlist are
        // present.
        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(currentTrack);
            boolean allowDownload = item != null && item.isRemote();

            // Remote tracks not yet in the cache get the download, cancel, stream, pause and stop
            // choices; local or cached tracks take the else branch with play, pause and stop.
            if (allowDownload && !cacheService.isDownloaded(getCurrentUrl())) {
                if (downloadEnabled && isDownloadable(getCurrentUrl())) {
                    addContextItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addContextItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUrl())) {
                    addContextItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                // Stream is offered only when the cache state is not already streaming,
                // downloading, downloaded, playing or paused.
                if (isStreamable(getCurrentUrl()))
                    addContextItem(menu, 14, R.string.audio_context_menu_stream);
                if (isCurrentTrackPlaying() && audioService.isPlaying())
                    addContextItem(menu, 16, R.string.audio_context_menu_pause);
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    addContextItem(menu, 17, R.string.audio_context_menu_stop);

            } else {
                if (audioService == null) {
                    // Service has not been started yet
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                        addContextItem(menu, 15, R.string.audio_context_menu_play);
                } else {
                    // Play is offered unless the shown track is the one playing right now.
                    if (!(isCurrentTrackPlaying() && audioService.isPlaying()))
                        addContextItem(menu, 15, R.string.audio_context_menu_play);
                    if (isCurrentTrackPlaying() && audioService.isPlaying())
                        addContextItem(menu, 16,  R.string.audio_context_menu_pause);
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                        addContextItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind appears only after the seek bar has moved past zero.
            if (seekBar != null && seekBar.getProgress() > 0)
                addContextItem(menu, 18, R.string.audio_context_menu_rewind);

            // Delete is offered for any cached file, whichever branch ran above.
            if (cacheService.isDownloaded(getCurrentUrl()))
                addContextItem(menu, 19, R.string.audio_context_menu_delete);

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast28920_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            // NO_ID (-1) as the inflated id lets the inflated layout keep the id from its own
            // root.
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                // Inflation failed; hide the ViewStub
                stub.setVisibility(View.GONE);
            }
        }

        // Find the media control button images
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        // Registering the controls for context menus makes a long press open onCreateContextMenu,
        // while a tap plays or pauses.
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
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

        if (storeId == -1) {
            // The store id is resolved once; showTrack uses it for an activity name.
            storeId = AppUtils.getActivityId(this, "com.ValraDex.Humood_Al_Khudher.Podcast28920");
        }

        // Get the track to play
        if (savedInstanceState != null) {
            currentTrack = savedInstanceState.getInt("Track");
            if (playlist != null && currentTrack != -1) {
                showTrack(currentTrack);
            }
        }
        if (playlist != null && currentTrack == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int intentTrackNumber = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast28920_PlaylistManager.getSharedPlaylist();
                showTrack(intentTrackNumber);
            }
        }

        // Load the content-targeted ad
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);

        // Set the volume control stream type to MUSIC
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // 0xFFFFFFFF is -1, so the color comes from the toolbar theme until onToolbarSwatchReady
        // provides the real one.
        applyIconColor(0xFFFFFFFF);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load the content-targeted ad
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);
    }

    /**
     * Returns the shown track's uri, or "" when there is no playlist or no item at the index.
     * Broadcast handlers reject empty uris before comparing, so "" never matches an incoming
     * event.
     */
    private String getCurrentUrl() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(currentTrack);
            if (item != null) return item.uri;
        }
        return "";
    }

    /**
     * True only with a bound cache service and a state outside the five listed, so a queued or
     * unknown track can be streamed; without the service it returns false.
     */
    private boolean isStreamable(String uri) {
        if (cacheService != null) {
            CacheItem.CacheState status = cacheService.getState(uri);
            return  status != CacheItem.CacheState.STREAMING &&
                    status != CacheItem.CacheState.DOWNLOADING &&
                    status != CacheItem.CacheState.DOWNLOADED &&
                    status != CacheItem.CacheState.PLAYING &&
                    status != CacheItem.CacheState.PAUSED;
        }
        return false;
    }

    /**
     * False without a cache service; otherwise any state except queued, downloading, downloaded or
     * playing allows a download, including paused or streaming.
     */
    private boolean isDownloadable(String uri) {
        if (cacheService == null) return false;
        CacheItem.CacheState status = cacheService.getState(uri);
        return  status != CacheItem.CacheState.QUEUED &&
                status != CacheItem.CacheState.DOWNLOADING &&
                status != CacheItem.CacheState.DOWNLOADED &&
                status != CacheItem.CacheState.PLAYING;
    }

    /**
     * Only the active downloading state counts; queued does not.
     */
    private boolean isDownloading(String uri) {
        if (cacheService == null) return false;
        CacheItem.CacheState status = cacheService.getState(uri);
        return  status == CacheItem.CacheState.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String uri) {
        if (cacheService == null) return false;
        CacheItem.CacheState status = cacheService.getState(uri);
        return  status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * A null or empty uri never matches, even when the shown track also has no uri.
     */
    private boolean isCurrentItem(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUrl());
    }

    /**
     * NONE stands in for any state while the cache service is not bound.
     */
    private CacheItem.CacheState getCacheState(String uri) {
        return cacheService != null ? cacheService.getState(uri) : CacheItem.CacheState.NONE;
    }

    /**
     * Prefers the cache's state and falls back to the given one only for NONE. While playing, a
     * cached file shows DOWNLOADED; an unknown one shows PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState status) {
        CacheItem.CacheState cacheStatus = (cacheService != null) ? cacheService.getState(uri) : CacheItem.CacheState.NONE;
        return cacheStatus != CacheItem.CacheState.NONE ? cacheStatus : status;
    }

    /**
     * True when the bound service holds a playlist equal to ours, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Compares with the playlist's own current index, not the service's track index.
     */
    private boolean isOnCurrentTrack() {
        return this.playlist != null && playlist.getCurrentIndex() == this.currentTrack;
    }

    /**
     * Stricter than isPlaylistActive: the service's track index must also equal the shown one.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.currentTrack;
    }

    /**
     * Chooses how to play the shown track: local files and assets play at once; remote, non-live
     * tracks play from the cache when downloaded, stream in STREAM mode, and are otherwise
     * downloaded with autoplay. Every PLAY intent starts at the seek bar's position, which is also
     * saved in the cache.
     */
    private void playTrack(final PlaybackMode playerType) {
        if (playlist != null && playlist.isValidIndex(currentTrack)) {
            // The PLAY intent carries only an index, so the service is first given this playlist
            // and marked active.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem item = this.playlist.getItem(this.currentTrack);
            if (item != null) {
                if (!item.isLocalFile() && !item.isAsset()) {
                    if (!item.isLiveStream() && item.isRemote()) {
                        if (cacheService != null) {
                            if (cacheService.isDownloaded(item.uri)) {
                                // Play the cached file
                                Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", currentTrack);
                                intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
                                // The seek bar's progress, in milliseconds, becomes the start
                                // position and is stored as the track's saved value.
                                int position = getSeekPosition();
                                intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_TO", position);
                                cacheService.setValue(item.uri, position);
                                // The label says STREAMING when the service is already on this uri
                                // and streaming it, otherwise PLAYING.
                                showCacheStatus(audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                startAudioService(intent);
                                return;
                            }
                            // Reached only for tracks not yet in the cache.
                            if (playerType == PlaybackMode.STREAM) {
                                // Stream the file
                                Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", currentTrack);
                                intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
                                int position = getSeekPosition();
                                intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_TO", position);
                                cacheService.setValue(item.uri, position);
                                showCacheStatus(audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()
                                        ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                                startAudioService(intent);
                                return;
                            }
                            // Remaining modes fetch the file first; a track already queued or
                            // downloading skips this branch and nothing further happens.
                            if (isDownloadable(item.uri)) {
                                // Download the file and play it when it is ready
                                String url = item.uri;
                                if (url != null && url.length() > 0) {
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        // The start position is saved first so playback after the
                                        // download resumes at the same spot.
                                        cacheService.setValue(item.uri, getSeekPosition());
                                        // The autoplay variant, with the section's play intent
                                        // that is sent once the file has arrived. A false
                                        // return means the cache service did not accept the
                                        // request.
                                        if (!cacheService.download(url, false, true, Podcast28920.buildPlayPendingIntent(this, playlist, currentTrack, item.title, RequestCodes.next()))) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                        return;
                                    }
                                    // Shown when external storage is unavailable; no download is
                                    // requested.
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                        } else {
                            // Without a bound cache service a remote track cannot be played here,
                            // so only the error toast appears.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Local files and assets skip the cache logic, though the start position is
                    // still saved when the cache service is bound.
                    Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
                    int position = getSeekPosition();
                    intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_TO", position);
                    if (cacheService != null) cacheService.setValue(item.uri, position);
                    showCacheStatus(CacheItem.CacheState.PLAYING);
                    startAudioService(intent);
                }
            }
        }
    }

    /**
     * Same condition as isCurrentTrackPlaying: a pause for a track the service is not on is
     * ignored. The cache is marked PAUSED before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrack) {
            if (cacheService != null) cacheService.setState(getCurrentUrl(), CacheItem.CacheState.PAUSED);
            Context context = getApplicationContext();
            Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.PAUSE", null, context, AudioService.class);
            startService(intent);
        }
    }

    /**
     * Shows the track at showIndex and makes it current; an index with no item leaves both the
     * screen and currentTrack unchanged. currentTrack is set first because the helpers called
     * later read it through getCurrentUrl.
     */
    private void showTrack(final int showIndex) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(showIndex);
            if (item != null) {
                // Update the Content View
                currentTrack = showIndex;
                String title = item.title;
                String artist = "";     // artist not shown on this view
                String description = item.description;
                String date = item.date;
                if (date == null) date = "";
                else if (date.length() > 0) {
                    // A parseable date becomes relative text with abbreviations; an unparseable
                    // one is shown as given.
                    Date releaseDate = DateParser.parse(date);
                    if (releaseDate != null) {
                        Date currentDate = new Date();
                        CharSequence formattedDate = DateUtils.getRelativeTimeSpanString(releaseDate.getTime(),
                                currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        date = formattedDate.toString();
                    }
                }                    

                // Show the title on the Content View
                TextView titleText = findViewById(R.id.title_text);
                if (titleText != null) titleText.setText(title);

                // Show the track location of this track in the playlist
                TextView trackText = findViewById(R.id.track_text);
                if (currentTrack != -1 && playlist != null) {
                    // Shows a 1-based position: index 0 of a 12-item playlist gives 1 and 12 to
                    // the x_of_y string.
                    String trackDescription = getString(R.string.x_of_y, (currentTrack + 1), playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackDescription);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) trackText.setVisibility(View.GONE);
                }

                // Show the date on the Content View
                TextView dateText = findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(date);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateText != null) dateText.setVisibility(View.GONE);
                }

                // Show the description on the Content View
                TextView descriptionText = findViewById(R.id.description_text);
                if (descriptionText != null) {
                    String text = (description != null) ? description : getString(R.string.no_description);
                    descriptionText.setText(text);
                }

                TextView artistHeadingText = findViewById(R.id.artist_heading);
                View artistHRLine = findViewById(R.id.artist_line);
                TextView artistText = findViewById(R.id.artist_text);
                // With artist fixed to "" above, this branch always hides the heading, rule and
                // text.
                if (artist.length() > 0) {
                    // Show the artist(s)
                    if (artistHeadingText !=  null) artistHeadingText.setVisibility(View.VISIBLE);
                    if (artistHRLine != null) artistHRLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide the artist(s)
                    if (artistHeadingText != null) artistHeadingText.setVisibility(View.GONE);
                    if (artistHRLine != null) artistHRLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                updateCacheStatus(item.uri);

                // The download bar stays only while this track is actually downloading.
                if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING)
                    hideDownloadProgress();

                // Duration is in seconds while the seek bar works in milliseconds: 1800 seconds
                // gives a maximum of 1,800,000.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        // Set the max value of the seekbar in ms
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // The saved position may then be replaced by the live one if syncWithService finds
                // the service on this track.
                restoreSavedProgress(item.uri);

                updateGotoItem();
                updateOptionsMenu();

                // Sync up with the AudioService
                syncWithService();

                getActivityTitleForAnalytics();

                String category = "Podcast (" + AppUtils.getActivityName(this, Podcast28920_Episode.this.storeId) + ")";
            }
        }
    }

    private void updateGotoItem() {
        // Before the menu exists there is nothing to update.
        if (gotoTrackItem != null) {
            boolean isVisible = gotoTrackItem.isVisible();
            boolean visible = audioService != null && currentTrack != -1 && isPlaylistActive() && !isOnCurrentTrack();
            // Invalidating only on a real change avoids rebuilding the menu on every track switch.
            if (isVisible != visible) {
                gotoTrackItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void updateCacheStatus(String uri) {
        // Without the cache service the status line keeps its last text.
        if (cacheService != null) {
            CacheItem.CacheState status = cacheService.getState(uri);
            showCacheStatus(status);
        }
    }

    private void showCacheStatus(CacheItem.CacheState status) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY clear the line; any other state shows its label from getLabel.
            if (status != CacheItem.CacheState.STOPPED && status != CacheItem.CacheState.READY) {
                statusText.setText(status.getLabel(this));
            } else {
                statusText.setText("");
            }
        }
    }

    /**
     * Records the status together with the player position when the bound audio service holds the
     * shown track. Otherwise it records the status alone.
     */
    private void saveCacheStatus(String uri, CacheItem.CacheState status) {
        if (uri != null && cacheService != null && playlist != null) {
            // -1 marks that the service is not on this track, so only the state is stored.
            int position = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
            if (position != -1) {
                cacheService.setValue(uri, position, status);
                return;
            }
            cacheService.setState(uri, status);
        }
    }

    /**
     * Hides the bar without resetting its values; showDownloadProgress sets them again.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = findViewById(R.id.download_progress);
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void restoreSavedProgress(String url) {
        if (cacheService != null) {
            int savedProgress = cacheService.getValue(url);
            // A saved value of 0 or less leaves the bar where it is.
            if (savedProgress > 0 && getSeekBar() != null) {
                seekBar.setProgress(savedProgress);
                setCurrentTime(TimeFormatter.format(savedProgress));
            }
        }
    }
    
    /**
     * Writes raw text, used for progress, buffering and error messages that have no cache state.
     */
    private void showStatusText(String message) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }
    
    /**
     * Keeps the cache menu items in step with the current state between menu preparations. It
     * applies the same rules as onPrepareOptionsMenu apart from the downloadEnabled check and the
     * cancel condition, and invalidates the menu only when a visibility actually changed.
     */
    private void updateOptionsMenu() {
        boolean isDownloadable = false;
        boolean doInvalidate = false;

        if (cacheService != null && playlist != null) {
            String from = getCurrentUrl();
            AudioItem item = playlist.getItem(currentTrack);
            isDownloadable = (item != null && item.isRemote() && !cacheService.isDownloaded(from));

            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean enable = isDownloadable && isDownloadable(from);
                if (isVisible != enable) {
                    downloadItem.setVisible(enable);
                    doInvalidate = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                // Here Cancel Download follows DOWNLOADING only, not QUEUED.
                boolean enable = isDownloadable && isDownloading(from);
                if (isVisible != enable) {
                    cancelDownloadItem.setVisible(enable);
                    doInvalidate = true;
                }
            }

            if (deleteItem != null) {
                // Enable the Delete button if the file is cached
                boolean isVisible = deleteItem.isVisible();
                boolean enable = cacheService.isDownloaded(getCurrentUrl());
                if (isVisible != enable) {
                    deleteItem.setVisible(enable);
                    doInvalidate = true;
                }
            }

        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                doInvalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                doInvalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(isDownloadable);
                doInvalidate = true;
            }
        }

        // A single invalidation covers any number of changed items.
        if (doInvalidate) supportInvalidateOptionsMenu();
    }
    
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * 0 when no seek bar exists, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Mirrors the player state on screen without sending anything to the service. Stopped and
     * Preparing both blink the time, and Paused shows it steadily. Another track shows as idle.
     */
    private void syncWithService() {
        if (audioService != null) {
            boolean isCurrent = isCurrentTrackPlaying();
            boolean isPlaying = audioService.isPlaying() && isCurrent;
            updatePlayPauseButtons(isPlaying);
            // A track the service is not on shows as idle with a blinking time.
            if (!isCurrent) {
                startBlinking();
                return;
            }
            // Same four-way branch as the STATE_CHANGED handler in AudioServiceReceiver; a change
            // to one should be made in the other.
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing) {
                updateProgressUi();
                startBlinking();
                String uri = getCurrentUrl();
                CacheItem.CacheState status = resolveCacheState(uri, CacheItem.CacheState.PLAYING);
                showCacheStatus(status);
            } else if (state == AudioService.PlaybackState.Paused) {
                stopBlinking();
                showCacheStatus(CacheItem.CacheState.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                startBlinking();
                String uri = getCurrentUrl();
                CacheItem.CacheState status = resolveCacheState(uri, CacheItem.CacheState.STOPPED);
                showCacheStatus(status);
            } else if (state == AudioService.PlaybackState.Preparing) {
                startBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(currentTrack);
                    if (item != null && item.isRemote() && (cacheService == null || !cacheService.isDownloaded(item.uri)))
                        showStatusText(getString(R.string.buffering));
                }
            }
        }
    }
    
    /**
     * Unlike updateProgressUi, this does not look up the seek bar again when it is already set.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }
    
    /**
     * Exactly one of play and pause is visible, and a tap on buttonsView does what the visible
     * button would.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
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
     * Ids already in the menu are skipped, so a branch cannot add the same entry twice.
     */
    private static void addContextItem(ContextMenu menu, int id, int resourceId) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, resourceId);
        }
    }

    /**
     * Starts the service before binding so it keeps running once onStop unbinds. When already
     * connected, the progress display is refreshed at once; otherwise audioConnection refreshes it
     * on connect.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioConnected) {
            // Bind to the audio service
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateProgressUi();
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Cast the IBinder and get the service instance
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null) return;

            audioConnected = true;

            // Get the current progress and duration and display them
            updateProgressUi();

            // Reconciles the two playlists: an equal one is adopted from the service, a service
            // that is idle or empty takes ours, and a service busy with another playlist is left
            // alone.
            if (playlist != null) {
                // See if there has been a change in the playlist service
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.isSameAs(p)) {
                        // We are still playing the same playlist, use the service playlist
                        playlist = p;
                    } else if (p.state != AudioService.PlaybackState.Preparing &&
                            p.state != AudioService.PlaybackState.Playing &&
                            p.state != AudioService.PlaybackState.Paused) {
                        // The player is idle; hand it this activity's playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    // Our service doesn't yet have a playlist. Set it from the calling activity.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The Goto Current Track visibility may have changed now that the service is
                // known.
                supportInvalidateOptionsMenu();

                // When the service is paused on the shown track, blinking stops so the time stays
                // steady, as a Paused broadcast would do.
                if (audioService != null && playlist.getCurrentIndex() == currentTrack &&
                        audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem activityItem = playlist.getCurrentItem();
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (activityItem != null && activityItem.isSameAs(serviceItem)) {
                        stopBlinking();
                    }
                }
            } else {
                // We don't have the current list yet; take the service's one if it belongs to this activity
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() > 0 && audioService.getPlayerType() == 2) {
                    String activityName = Podcast28920_Episode.this.getClass().getName();
                    if (activityName.equals(p.activityClassName) || activityName.contains(p.activityClassFragment)) {
                        playlist = p;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }
   
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // audioBindRequested stays set because the binding itself remains in place, so onStop
            // still unbinds.
            audioConnected = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Cast the IBinder and get the service instance
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheConnected = true;

            if (cacheService != null) {
                // The shared cache file is selected first, then the section's own file is merged
                // into it, the same setup onStart repeats on an existing connection.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.mergeAndDeleteFile("Podcast28920_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(currentTrack);
                    if (item != null) {
                        updateCacheStatus(item.uri);
                        // Don't restore the saved position if this track is the one loaded in the service
                        boolean isSamePlaylist = audioService != null && playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrentTrack = isSamePlaylist && audioService.currentTrackIndex == currentTrack;
                        // The saved position is restored only when the service is not on this
                        // track; otherwise updateProgressUi shows the live position.
                        if (!isCurrentTrack)
                            restoreSavedProgress(item.uri);
                    }
                    updateOptionsMenu();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheConnected = false;
            cacheService = null;
        }
    };

    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
        	// Plays in the preferred mode read in onStart.
        	playTrack(playSource);
            getActivityTitleForAnalytics();
        }
    }

    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
        	pausePlayback();
        }
    }

    private void stopBlinking() {
        // Leaves the time text in whichever visibility the last tick set.
        if (blinkController != null) blinkController.stop();
    }

    private void startBlinking() {
        // Does nothing until the time text has been looked up by setCurrentTime; the text is made
        // visible first so blinking starts from a shown state.
        if (blinkController != null && currentTimeText != null) {
            blinkController.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick toggles the elapsed-time text between visible and invisible; BlinkTimer decides
     * when ticks run.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Turns audio service broadcasts into screen updates for the shown track.
         */
        public AudioServiceReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ValraDex.Humood_Al_Khudher.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.STATE");
                int playerType = intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("com.ValraDex.Humood_Al_Khudher.extra.CURRENT_ITEM");

                // Make sure the message is applicable to this activity
                if (playerType == 2 && playlist != null && audioItem != null && playlist.getCurrentIndex() == currentTrack && audioItem.isSameAs(playlist.getCurrentItem())) {
                    // The extra must be the exact name of a PlaybackState constant, since
                    // Enum.valueOf throws for any other name or for null.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateProgressUi();
                        startBlinking();
                        String uri = getCurrentUrl();
                        CacheItem.CacheState status = resolveCacheState(uri, CacheItem.CacheState.PLAYING);
                        showCacheStatus(status);
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        showCacheStatus(CacheItem.CacheState.PAUSED);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlinking();
                        String uri = getCurrentUrl();
                        CacheItem.CacheState status = resolveCacheState(uri, CacheItem.CacheState.STOPPED);
                        showCacheStatus(status);
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(currentTrack);
                            if (item != null && item.isRemote() && (cacheService == null || !cacheService.isDownloaded(item.uri)))
                                showStatusText(getString(R.string.buffering));
                        }
                    }

                    // Only the Playing state refreshes the Goto Current Track item.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlinking();
                }

            } else if ("com.ValraDex.Humood_Al_Khudher.broadcast.POSITION_CHANGED".equals(action)) {
                String path = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FILE");
                // Positions for other files are ignored.
                if (isCurrentItem(path)) {
                    int seekPosition = intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    // Each position update is stored, so the track resumes there after the
                    // activity or service restarts.
                    if (cacheService != null) cacheService.setValue(path, seekPosition);
                }

            } else if ("com.ValraDex.Humood_Al_Khudher.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update on this view

            } else if ("com.ValraDex.Humood_Al_Khudher.broadcast.TRACK_CHANGED".equals(action)) {
                int trackIndex = intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", -1);
                // A track change is applied only when it differs from the shown track and the
                // service holds this playlist.
                if (trackIndex != currentTrack && isPlaylistActive()) {
                    showTrack(trackIndex);
                }

            } else if ("com.ValraDex.Humood_Al_Khudher.broadcast.ERROR".equals(action)) {
                // The error label appears only while the audio service is bound.
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }
    
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles file downloader progress, error and cancel broadcasts for the shown track's uri
         * only.
         */
        public FileDownloaderReceiver() {}
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
                    long progress = intent.getLongExtra("com.ValraDex.Humood_Al_Khudher.extra.PROGRESS_BYTES", 0);
                    long size = intent.getLongExtra("com.ValraDex.Humood_Al_Khudher.extra.TOTAL_BYTES", 0);
                    // With a known size the text shows bytes of total and the bar appears; with
                    // size 0 only the byte count is shown.
                    if (size > 0) {
                        String progressText = TimeFormatter.formatProgress(context, progress, size, context.getString(R.string.downloading_x_of_y_bytesize));
                        showStatusText(progressText);
                        // Both values go through the same toProgressUnits conversion, so maximum
                        // and progress stay in one unit.
                        showDownloadProgress(TimeFormatter.toProgressUnits(progress), TimeFormatter.toProgressUnits(size));
                    } else {
                        String progressText = TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize));
                        showStatusText(progressText);
                    }
                    updateOptionsMenu();
                }
                
            } else if ("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
                    String message = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        // A message from the service wins; without one the generic ERROR label is
                        // shown.
                        showStatusText(context.getString(R.string.error_message, message));
                    } else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateOptionsMenu();
                }
            
            } else if ("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateOptionsMenu();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Handles cache service events; all except LOADED apply only to the shown track's uri.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FILENAME");
                // A load of either the shared cache file or the section's own file can change
                // cache states, so the menu is refreshed.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast28920_cache.dat"))) {
                    updateOptionsMenu();
                }

            } else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
                    updateOptionsMenu();
                }

            } else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
                    hideDownloadProgress();
                    updateOptionsMenu();
                    showCacheStatus(CacheItem.CacheState.DOWNLOADED);
                    // Records DOWNLOADED together with the live position when the service is on
                    // this track.
                    saveCacheStatus(uri, CacheItem.CacheState.DOWNLOADED);
                }

            } else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
                    showStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        // Restore the regular status after a short while
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheStatus(CacheItem.CacheState.PAUSED);
                                    } else if (cacheService != null) {
                                        showCacheStatus(cacheService.getState(getCurrentUrl()));
                                    }
                                } else if (cacheService != null) {
                                    showCacheStatus(cacheService.getState(getCurrentUrl()));
                                }
                                updateOptionsMenu();
                            }
                        }, 4500);
                    }
                    // The toast appears at once, independent of the delayed status restore.
                    Toast.makeText(Podcast28920_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }

            } else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    updateOptionsMenu();
                }

            } else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
                    String message = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        showStatusText(context.getString(R.string.error_message, message));
                    } else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }
                    updateOptionsMenu();
                }

            } else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String path = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FILE");
                if (path != null && path.length() > 0 && path.equals(getCurrentUrl())) {
                    String statusName = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.STATUS");
                    if (statusName != null) {
                        // The status name must match a CacheState constant exactly, as
                        // Enum.valueOf throws otherwise.
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
                        showCacheStatus(status);
                        updateOptionsMenu();
                    }
                }
            }
        }
    }
    
    /**
     * The bar hides itself once downloaded reaches total: 50 of 100 shows it, 100 of 100 hides it.
     */
    private void showDownloadProgress(int downloaded, int total) {
        if (downloadProgress == null)
            downloadProgress = findViewById(R.id.download_progress);
        if (downloadProgress != null) {
            downloadProgress.setMax(total);
            downloadProgress.setProgress(downloaded);
            downloadProgress.setVisibility(downloaded < total ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * Refreshes the seek bar and times from the service when it is prepared on the shown track,
     * otherwise from the cache's saved position. It then installs the seek listener and sets the
     * buttons, and when the service is playing it schedules progressUpdater. Without a bound
     * service nothing changes.
     */
    private void updateProgressUi() {
        // The seek bar is looked up again on every call, replacing the field that onStop clears.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            final boolean playlistSame = playlist != null && playlist.isSameAs(audioService.getPlaylist());
            final boolean trackSame = playlistSame && audioService.currentTrackIndex == currentTrack;
            if (audioService.isPrepared() && trackSame) {
                seekBar.setMax(audioService.getDuration());
                int progress = audioService.getPosition();
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                setTotalTime(duration > 0 ? TimeFormatter.format(duration) : "0:00");

                // The first tick runs after one second; progressUpdater schedules the ones after
                // it.
                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
            } else {
                AudioItem item = playlist != null ? playlist.getItem(currentTrack) : null;
                if (cacheService != null && item != null) {
                    int savedProgress = cacheService.getValue(item.uri);
                    if (savedProgress > 0) {
                        seekBar.setProgress(savedProgress);
                        setCurrentTime(TimeFormatter.format(savedProgress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // Without cache data the bar is zeroed but the time text is left as it was.
                    seekBar.setProgress(0);
                }
            }

            // Replaces any earlier listener, so each call leaves exactly one listener installed.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags count, so the setProgress calls made by this code never
                    // trigger a seek.
                    if (fromUser && audioService != null) {
                        final boolean playlistSame = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                        final boolean trackSame = playlistSame && audioService.currentTrackIndex == currentTrack;
                        // The service is moved only when it is on the shown track; otherwise the
                        // position is only saved, and playTrack later starts there because it
                        // reads the seek bar.
                        if (trackSame)
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                        if (cacheService != null) cacheService.setValue(getCurrentUrl(), progress);
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Shows the pause button only when the service is playing the shown track.
            updatePlayPauseButtons(audioService.isPlaying() && trackSame);
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every second while the service plays; a pause, a stop or a cleared
            // seek bar ends the chain.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                final boolean playlistSame = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                final boolean trackSame = playlistSame && audioService.currentTrackIndex == currentTrack;
                // Position updates apply only to the shown track, though the chain keeps running
                // while another track plays.
                if (trackSame) {
                    int progress = audioService.getPosition();
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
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
    };

    /**
     * The lookup made here also gives startBlinking and the blink ticks a time view to act on.
     */
    private void setCurrentTime(String elapsed) {
        if (currentTimeText == null) {
            currentTimeText = findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(elapsed);
        }
    }

    private void setTotalTime(String duration) {
        // Looked up once and then reused, like the other text views.
        if (totalTimeText == null) {
            totalTimeText = findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(duration);
        }
    }

}
