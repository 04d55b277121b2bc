/*
 * Shows one podcast episode from a playlist, with play and pause controls, a seek bar, cache and
 * download status, and options and context menus that act on the shown track. onStart binds
 * AudioService, which plays the audio, and AudioCacheService, which downloads files and keeps
 * saved positions and cache states; it also registers three local broadcast receivers. onStop
 * undoes all of that. Both service references, playlist and trackIndex are fields shared by every
 * method. Each refresh path (showTrack, updateStatusFromService, updateSeekBar, updateMenuItems)
 * re-reads that state, because either service can connect or disconnect at any time.
 * broadcastManager is created in onCreate and must exist before onStart registers the receivers.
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

import java.util.Date;

/**
 * Detail screen for one episode; extends AndromoActivity, whose hooks (toolbar swatch, parent
 * reachability, ad loading, analytics titles) it overrides below.
 */
public class Podcast28926_Episode extends AndromoActivity {
    /**
     * One helper shared by all instances; isParentReachable asks it about this activity with the
     * "material" key.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * True only after audioConnection received a non-null service. serviceBindRequested is set
     * before bindService is called, so onStart never binds twice and onStop knows a bind is
     * pending and must be undone.
     */
    private boolean serviceConnected;
    private boolean serviceBindRequested;
    private AudioService audioService;
    /**
     * Same pair of flags as for the audio service, but for cacheConnection.
     */
    private boolean cacheBindRequested;
    private boolean cacheServiceConnected;
    private AudioCacheService cacheService;
    /**
     * Stays -1 until onCreate looks up the id under the podcast's class name.
     */
    int analyticsId = -1;
    private Playlist playlist;
    /**
     * Index into playlist of the shown episode, or -1 when none is shown. Only showTrack assigns
     * it from a found item; onCreate also reads it back from the saved state.
     */
    private int trackIndex = -1;
    /**
     * Mode used by the play button and the context-menu Play entry. onStart replaces it with the
     * user's preference each time the activity starts.
     */
    private PlaybackMode playMode = PlaybackMode.STREAM;

    /**
     * Finds the view once and caches it in seekBar. Callers test this getter for null and then use
     * the field directly. onStop nulls the field, so the next call looks the view up again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        return seekBar;
    }

    /**
     * The cache's own state wins unless it is NONE. Example: a DOWNLOADED file with fallback
     * PLAYING shows DOWNLOADED; an unknown file, or no bound cache service, shows the fallback.
     */
    private CacheItem.CacheState resolveStatus(String s, CacheItem.CacheState cacheState) {
        CacheItem.CacheState st = (cacheService != null ? cacheService.getState(s) : CacheItem.CacheState.NONE);
        return (st != CacheItem.CacheState.NONE ? st : cacheState);
    }

    /**
     * -1 means no text color was supplied. The contrast color of the toolbar theme is used
     * instead. If the theme attribute is missing, accentColor keeps its previous value, first
     * 0xDFFFFFFF. The result then tints the play and pause icons and all five text views.
     */
    private void applyAccentColor(int color) {
        if (color == -1) {
            final int contrastAwareTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (contrastAwareTheme != 0) {
                color = ThemeUtils.getToolbarColor(this, contrastAwareTheme);
                color = ThemeUtils.getContrastColor(color);
                accentColor = color;
            }
        } else
            accentColor = color;

        // Each view is optional in the layout, so every lookup is null-checked before it is
        // tinted.
        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(accentColor);
        final TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setTextColor(accentColor);
        final TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(accentColor);
        final TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null)
            trackText.setTextColor(accentColor);
        final TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null)
            dateText.setTextColor(accentColor);
    }

    /**
     * Starting the service comes first, so it keeps playing after this activity unbinds in onStop.
     * A new bind is only needed when none is connected. If the service is already connected,
     * onServiceConnected will not run again, so the seek bar is refreshed here.
     */
    private void startAudioService(Intent intent) {
        startService(intent);

        if (!serviceConnected) {
            serviceBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Skips ids already in the menu, so a repeated call never adds a duplicate entry.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId) {
        if (menu.findItem(id) == null)
            menu.add(0, id, 0, titleId);
    }

    /**
     * STOPPED and READY clear the text, so an idle track shows no status. Every other state shows
     * its localized label.
     */
    private void showStatus(CacheItem.CacheState cacheState) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            if (cacheState == CacheItem.CacheState.STOPPED || cacheState == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(cacheState.getLabel(this));
            }
        }
    }

    /**
     * Starts the shown track according to where it lives. Local and asset files play straight
     * away. Remote, non-live items need the cache service: a cached copy plays, STREAM mode plays
     * from the network, and any other mode queues a download when isDownloadable allows it; the
     * download plays once it arrives. Live streams, an invalid trackIndex or an item that is none
     * of these do nothing.
     */
    private void startPlayback(PlaybackMode playbackMode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // The service gets this playlist before the PLAY intent arrives, so the TRACK_INDEX
            // extra refers to these items. Player type 2 is the value that onServiceConnected and
            // the STATE_CHANGED receiver check for.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isLocalFile() || item.isAsset()) {
                    final Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);

                    // The position is the seek bar's progress in milliseconds, which is 0 when
                    // there is no bar. Storing it in the cache lets restoreProgress bring it back
                    // later.
                    int seekPos = getSeekPosition();
                    intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_TO", seekPos);
                    if (cacheService != null)
                        cacheService.setValue(item.uri, seekPos);

                    showStatus(CacheItem.CacheState.PLAYING);

                    startAudioService(intent);
                } else if (!item.isLiveStream() && item.isRemote()) {
                    if (cacheService != null) {
                        if (cacheService.isDownloaded(item.uri)) {
                            final Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);

                            int seekPos = getSeekPosition();
                            intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_TO", seekPos);
                            cacheService.setValue(item.uri, seekPos);

                            // The status reads STREAMING only when the service already holds this
                            // same file and is streaming it; otherwise the cached copy is assumed
                            // to play.
                            showStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ?
                                    CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);

                            startAudioService(intent);
                        } else if (playbackMode == PlaybackMode.STREAM) {
                            final Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);

                            int seekPos = getSeekPosition();
                            intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_TO", seekPos);
                            cacheService.setValue(item.uri, seekPos);

                            // This is the reverse of the downloaded case: STREAMING unless the
                            // service already plays this file from its cache.
                            showStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ?
                                    CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);

                            startAudioService(intent);
                        } else if (isDownloadable(item.uri)) {
                            // An empty URL does nothing and gives no message. Downloads also
                            // require external storage.
                            String url = item.uri;
                            if (url != null && url.length() > 0) {
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    // The position is saved before the download is queued, so
                                    // playback can resume there once the file arrives.
                                    cacheService.setValue(item.uri, getSeekPosition());

                                    // The pending intent starts playback of this track when the
                                    // download finishes. Each call takes a new request code from
                                    // RequestCodes. A false return means the cache service refused
                                    // the download.
                                    if (cacheService.download(url, false, true, Podcast28926.createPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodes.next())) == false) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        // Every remote, non-live item ends here when the cache service is not
                        // bound, even in STREAM mode.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Only one of the two buttons is visible at a time. The surrounding buttons view gets the
     * listener of the visible button, so a tap anywhere in it plays or pauses to match.
     */
    private void updateControlButtons(boolean playing) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            final View.OnClickListener listener = (playing ? pauseClickListener : playClickListener);
            buttonsView.setOnClickListener(listener);
        }

        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * True for every state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING. For example, NONE,
     * CANCELLED and ERROR all allow a new download. With no bound cache service the answer is
     * false.
     */
    private boolean isDownloadable(String s) {
        if (cacheService == null)
            return false;

        final CacheItem.CacheState cacheState = cacheService.getState(s);

        return (cacheState != CacheItem.CacheState.QUEUED &&
                cacheState != CacheItem.CacheState.DOWNLOADING &&
                cacheState != CacheItem.CacheState.DOWNLOADED &&
                cacheState != CacheItem.CacheState.PLAYING);
    }

    /**
     * Fills every text view for the item at the given index and then pulls in the cache and
     * service state. An index with no item changes nothing, so the previous track stays on screen
     * and trackIndex keeps its old value.
     */
    private void showTrack(int trackIndex) {
        String trackName = "";
        String trackDescription = "";
        String trackArtistText = "";
        String date = "";

        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                this.trackIndex = trackIndex;

                trackName = audioItem.title;
                trackDescription = audioItem.description;
                // Artist text is always empty here, so the artist section below is always hidden.
                trackArtistText = "";

                // A parsable date is shown as a span relative to now, at minute resolution with
                // abbreviated units and months. A date that cannot be parsed is shown as the raw
                // string, and an empty one hides the date view.
                if (audioItem.date != null && audioItem.date.length() > 0) {
                    Date d1 = DateParser.parse(audioItem.date);
                    Date d2 = new Date();

                    if (d1 != null) {
                        date = DateUtils.getRelativeTimeSpanString(d1.getTime(), d2.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = audioItem.date;
                    }
                }

                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText(trackName);

                TextView trackText = (TextView) findViewById(R.id.track_text);
                if (this.trackIndex != -1 && playlist != null) {
                    // The position is shown 1-based. For example, trackIndex 0 in a playlist of 12
                    // formats x_of_y with 1 and 12.
                    String s = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(s);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null)
                        trackText.setVisibility(View.GONE);
                }

                TextView dateText = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(date);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateText != null)
                        dateText.setVisibility(View.GONE);
                }

                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // Only a null description gets the placeholder text; an empty string is shown
                    // as empty.
                    if (trackDescription == null) {
                        descriptionText.setText(getString(R.string.no_description));
                    } else
                        descriptionText.setText(trackDescription);
                }

                TextView artistLabel = (TextView) findViewById(R.id.artist_heading);
                View lineView = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);

                if (trackArtistText != null && trackArtistText.length() > 0) {
                    if (artistLabel != null)
                        artistLabel.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackArtistText);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLabel != null)
                        artistLabel.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                updateStatus(audioItem.uri);
                final CacheItem.CacheState st = getCacheStatus(audioItem.uri);
                // The download progress bar stays visible only while this file is DOWNLOADING, so
                // moving to another track hides a bar left from the previous one.
                if (st != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // The item duration is in seconds and the seek bar works in milliseconds; for
                // example, 1800 s gives a max of 1,800,000. A duration of 0 or less leaves both
                // the max and the total time as they were.
                if (audioItem.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }

                // The saved position is applied after the max. updateStatusFromService below may
                // replace it with the live position when the service is playing this track.
                restoreProgress(audioItem.uri);

                // Menu visibility is settled before updateStatusFromService runs, because that
                // call may overwrite the buttons, the status and the position.
                updateGotoItem();
                updateMenuItems();

                updateStatusFromService();

                getActivityTitleForAnalytics();
                final StringBuilder sb = new StringBuilder();
                sb.append("Podcast (").append(AppUtils.getActivityName(this, analyticsId)).append(")");
            }
        }
    }

    /**
     * True when the service holds this same playlist, whatever its current track is.
     */
    private boolean isServicePlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }


    private boolean isDownloading(String s) {
        if (cacheService == null)
            return false;

        final CacheItem.CacheState cacheState = cacheService.getState(s);

        return (cacheState == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Compares the playlist's own current index with the shown track; no service is involved.
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    private boolean isQueuedOrDownloading(String s) {
        if (cacheService == null)
            return false;

        final CacheItem.CacheState cacheState = cacheService.getState(s);

        return (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Also true when the service is paused or stopped on this track. Callers that need active
     * playback also check isPlaying or isPaused.
     */
    private boolean isPlayingCurrentTrack() {
        return (audioService != null &&
                playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex);
    }

    /**
     * A null or empty string never matches. This matters because getCurrentFile returns "" when no
     * item is shown.
     */
    private boolean isCurrentFile(String s) {
        return (s != null && s.length() > 0 && s.equals(getCurrentFile()));
    }

    private CacheItem.CacheState getCacheStatus(String s) {
        return (cacheService != null ? cacheService.getState(s) : CacheItem.CacheState.NONE);
    }

    /**
     * Acts only when the service holds this playlist at the shown track. The cache is marked
     * PAUSED before the PAUSE intent, so a status query made before the service's broadcast
     * arrives already reads PAUSED.
     */
    private void pausePlayback() {
        if (audioService != null &&
                playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex) {
            if (cacheService != null) {
                cacheService.setState(getCurrentFile(), CacheItem.CacheState.PAUSED);
            }
            Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        } else
            return 0;
    }

    private void setStatusMessage(String s) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setText(s);
        }
    }

    /**
     * Returns "" instead of null when there is no playlist or no item at trackIndex; callers
     * compare against it safely.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null)
                return audioItem.uri;
        }
        return "";
    }

    /**
     * With no bound cache service the status text is left as it is.
     */
    private void updateStatus(String s) {
        if (cacheService != null) {
            showStatus(cacheService.getState(s));
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Only a positive saved position moves the bar. A position of 0 or a missing entry leaves the
     * bar and time text as they were.
     */
    private void restoreProgress(String s) {
        if (cacheService != null) {
            final int pos = cacheService.getValue(s);
            if (pos > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            }
        }
    }

    /**
     * Goto is shown when the service plays this playlist but its current track is a different one
     * from the shown track. The menu is invalidated only when visibility really changes, which
     * avoids a redraw on every call.
     */
    private void updateGotoItem() {
        if (gotoTrackItem != null) {
            boolean visible1 = gotoTrackItem.isVisible();

            boolean visible = false;

            if (audioService != null && trackIndex != -1 && isServicePlayingPlaylist() && !isCurrentTrack()) {
                visible = true;
            }

            if (visible1 != visible) {
                gotoTrackItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String s) {
        if (timeTotalText == null)
            timeTotalText = (TextView) findViewById(R.id.time_total);
        if (timeTotalText != null) {
            timeTotalText.setText(s);
        }
    }

    /**
     * Sets the download, cancel and delete entries for the current file. With
     * no cache service or no playlist, all three are hidden. supportInvalidateOptionsMenu runs
     * only when something changed. It leads to onPrepareOptionsMenu, which recomputes the same
     * entries, gated by downloadEnabled.
     */
    private void updateMenuItems() {
        boolean needUpdate = false;

        if (cacheService != null && playlist != null) {
            final String file = getCurrentFile();

            final AudioItem item = playlist.getItem(trackIndex);
            // Download-related entries apply only to remote items with no cached copy yet.
            boolean needCache = (item != null && (item.isRemote() && cacheService.isDownloaded(file) == false));

            if (downloadItem != null) {
                boolean visible1 = downloadItem.isVisible();
                boolean visible = needCache && isDownloadable(file);
                if (visible1 != visible) {
                    needUpdate = true;
                    downloadItem.setVisible(visible);
                }
            }

            if (cancelDownloadItem != null) {
                boolean visible1 = cancelDownloadItem.isVisible();
                // Here only DOWNLOADING shows Cancel. onPrepareOptionsMenu also shows it for
                // QUEUED, so the two can briefly differ until the menu is next prepared.
                boolean visible = needCache && isDownloading(file);
                if (visible1 != visible) {
                    needUpdate = true;
                    cancelDownloadItem.setVisible(visible);
                }
            }
            if (deleteItem != null) {
                boolean visible1 = deleteItem.isVisible();
                // Delete depends only on whether a cached copy exists, so it can show for any item
                // type.
                boolean visible = cacheService.isDownloaded(getCurrentFile());
                if (visible1 != visible) {
                    needUpdate = true;
                    deleteItem.setVisible(visible);
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                needUpdate = true;
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                needUpdate = true;
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                needUpdate = true;
                deleteItem.setVisible(false);
            }
        }

        if (needUpdate) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String s) {
        if (timeCurrentText == null)
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        if (timeCurrentText != null)
            timeCurrentText.setText(s);
    }

    /**
     * Pulls the current state straight from the service when it holds the shown track. Keep this
     * in step with the STATE_CHANGED branch of AudioServiceReceiver, which handles the same states.
     */
    private void updateStatusFromService() {
        if (audioService == null)
            return;

        // The play/pause buttons show pause only when the service is playing and holds this track;
        // any other track gets the play button.
        final boolean playing = audioService.isPlaying() && isPlayingCurrentTrack();
        updateControlButtons(playing);
        // For another track the timer is stopped and the time stays fully visible. The service's
        // state is not applied, because it describes a different item.
        if (!isPlayingCurrentTrack()) {
            startBlinking();
            return;
        }

        final PlaybackState state = audioService.getState();

        if (state == PlaybackState.Playing) {
            updateSeekBar();
            startBlinking();
            showStatus(resolveStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
        } else if (state == PlaybackState.Paused) {
            stopBlinking();
            showStatus(CacheItem.CacheState.PAUSED);
        } else if (state == PlaybackState.Stopped) {
            resetProgress();
            startBlinking();
            showStatus(resolveStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
        } else if (state == PlaybackState.Preparing) {
            startBlinking();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    // "Buffering" is shown only for remote items with no cached copy; local and
                    // downloaded files skip it.
                    if (item.isRemote() && (cacheService == null || cacheService.isDownloaded(item.uri) == false))
                        setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Looks the view up itself because onStop nulls seekBar. The time text is reset even if the
     * view is missing.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Runs once a second while the service is playing, and stops rescheduling when playback pauses
     * or stops. The bar moves only if the service still holds the shown track; a track change in
     * between leaves the bar alone. updateSeekBar starts the chain.
     */
    private final Runnable progressUpdater = new Runnable() {
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean isCurrent = (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
                    if (isCurrent) {
                        int pos = audioService.getPosition();
                        // A position of 0 or less is shown as 0 and "0:00".
                        if (pos > 0) {
                            seekBar.setProgress(pos);
                            setCurrentTime(TimeFormatter.format(pos));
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
    };

    /**
     * Always looks the view up again rather than trusting the cached field, because it also runs
     * on fresh starts and service connections.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean isCurrent = (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);

            // A prepared player on this track supplies the real duration and position in
            // milliseconds, and the once-a-second updater is started while it plays.
            if (audioService.isPrepared() && isCurrent) {
                seekBar.setMax(audioService.getDuration());

                int pos = audioService.getPosition();
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int total = audioService.getDuration();
                if (total > 0) {
                    setTotalTime(TimeFormatter.format(total));
                } else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Otherwise the bar shows the position saved in the cache for the shown item, so a
                // later Play resumes there through getSeekPosition.
                AudioItem item = null;

                if (playlist != null)
                    item = playlist.getItem(trackIndex);

                if (cacheService != null && item != null) {
                    int pos = cacheService.getValue(item.uri);
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // With no cache service or no item, only the bar is reset and the time text
                    // keeps its old value.
                    seekBar.setProgress(0);
                }
            }

            // The listener is replaced on every call. A user drag seeks the service only when it
            // holds this track; either way the new position is shown and stored, so a later Play
            // starts there. Drags while the service is unbound are ignored completely.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            boolean isCurrent = (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);

                            if (isCurrent) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));

                            if (cacheService != null) {
                                cacheService.setValue(getCurrentFile(), progress);
                            }
                        }
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Done last so the buttons match the service after the bar is set.
            updateControlButtons(audioService.isPlaying() && isCurrent);
        }
    }

    /**
     * Flips on each blinker tick, so the current time alternates between visible and invisible.
     */
    private boolean timeVisible;
    /**
     * Each tick toggles the visibility of the current-time view. It does nothing until that view
     * has been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Runs the blink timer. It is called for the paused state, so the current time flashes while
     * paused.
     */
    private void stopBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops the blink timer and forces the time visible, so no tick can leave it hidden. It does
     * nothing while timeCurrentText is still null.
     */
    private void startBlinking() {
        if (blinker != null && timeCurrentText != null) {
            blinker.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service. A null result returns before
            // serviceConnected is set, so the activity keeps acting as unbound.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            if (audioService == null) {
                return;
            }

            serviceConnected = true;

            // The seek bar is refreshed before the playlists are reconciled, so it reflects what
            // the service held at connect time.
            updateSeekBar();

            if (playlist != null) {
                Playlist nowPlaying = audioService.getPlaylist();

                // An empty or absent service playlist is replaced with this one. The same playlist
                // is adopted as the service's own instance, so its current index and state stay
                // shared. A different playlist is replaced only when it is not preparing, playing
                // or paused; a busy one is left alone.
                if (nowPlaying == null || nowPlaying.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSameAs(nowPlaying)) {
                        playlist = nowPlaying;
                    } else if (nowPlaying.state != PlaybackState.Preparing &&
                            nowPlaying.state != PlaybackState.Playing &&
                            nowPlaying.state != PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                supportInvalidateOptionsMenu();

                // When the service is paused on exactly this item, the time starts flashing at
                // once instead of waiting for a state broadcast.
                if (audioService != null && playlist != null) {
                    if (playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem())) {
                            stopBlinking();
                        }
                    }
                }
            } else {
                // Opened without a playlist of its own, the screen adopts the service's playlist
                // only if the service plays for player type 2. The playlist must also name this
                // class, either exactly or as a fragment contained in the class name. The
                // service's current track is then shown.
                Playlist nowPlaying = audioService.getPlaylist();

                if (nowPlaying != null && nowPlaying.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String cn = getClass().getName();
                        if (cn.equals(nowPlaying.activityClassName) || cn.contains(nowPlaying.activityClassFragment)) {
                            playlist = nowPlaying;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // serviceBindRequested stays true, so onStart does not bind again; onStop still
            // unbinds and resets both flags.
            serviceConnected = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // cacheServiceConnected is set even if the reference is null; the null check below
            // then skips all setup.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceConnected = true;

            if (cacheService != null) {
                // The shared cache file is made current first. Entries from the podcast-specific
                // file are then merged into it, and that file is deleted.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.mergeAndDeleteFile("Podcast28926_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatus(item.uri);

                        // The saved position is restored only when the service does not hold this
                        // track, so a live position is not overwritten by an older stored one.
                        boolean isServicePlaying = (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
                        if (!isServicePlaying) {
                            restoreProgress(item.uri);
                        }
                    }
                    // Runs whenever a playlist exists, even if no item is at trackIndex;
                    // updateMenuItems handles that case itself.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceConnected = false;
            cacheService = null;
        }
    };

    /**
     * These stay null until onCreateOptionsMenu; every update method checks for null first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Created in onCreate. onStart registers all three receivers through it, so onCreate must run
     * first.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver fileDownloadReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Built while the activity is constructed, so the delayed status reset after a deletion runs
     * on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * When false, onCreateOptionsMenu removes the share entry.
     */
    private boolean shareEnabled = false;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private ProgressBar downloadProgress;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private SeekBar seekBar;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Semi-transparent white, used until applyAccentColor derives or receives a real color.
     */
    private int accentColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * Static, so one value covers every instance. It gates the download entries in
     * onPrepareOptionsMenu and the context menu.
     */
    private static boolean downloadEnabled;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int txtColorPrimary) {
        // -1 means no swatch color; the panels then keep their layout background, but the accent
        // is still applied below.
        if (bgColor != -1) {
            this.toolbarColor = bgColor;

            LinearLayout panel = (LinearLayout) findViewById(R.id.music_controls);
            if (panel != null)
                panel.setBackgroundColor(this.toolbarColor);
            panel = (LinearLayout) findViewById(R.id.episode_header);
            if (panel != null)
                panel.setBackgroundColor(this.toolbarColor);
        }

        applyAccentColor(txtColorPrimary);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The playlist is fetched only when this instance has none, so the one adopted from the
        // service stays in use across restarts.
        if (playlist == null)
            playlist = Podcast28926_PlaylistManager.getLastPlaylist();

        if (playlist != null) {
            int pos = -1;

            // A known index, for example one restored in onCreate, wins over the TRACK_INDEX extra
            // of the launching intent.
            if (trackIndex != -1) {
                pos = trackIndex;
                showTrack(pos);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    pos = intent.getIntExtra("TRACK_INDEX", -1);
                    if (pos != -1) {
                        showTrack(pos);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound, not started; startAudioService starts it once playback
        // begins, so viewing an episode alone does not keep it running.
        if (serviceConnected == false && serviceBindRequested == false) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started and bound. If it is still connected from before, the cache
        // file is switched and merged again, just as in cacheConnection.
        if (cacheServiceConnected == false && cacheBindRequested == false) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceConnected && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Podcast28926_cache.dat");
        }

        // Each receiver is created only when none is registered. onStop unregisters and nulls
        // them, so every start registers exactly one of each.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ValraDex.Humood_Al_Khudher.broadcast.STATE_CHANGED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.POSITION_CHANGED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.TRACK_CHANGED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (fileDownloadReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloadReceiver = new FileDownloaderReceiver();
            if (fileDownloadReceiver != null)
                broadcastManager.registerReceiver(fileDownloadReceiver, filter);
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
            if (cacheReceiver != null)
                broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Runs now for a service that is already bound; a fresh bind refreshes it again from
        // onServiceConnected.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The cache is saved before the reference is nulled below.
        AudioCacheService.requestSave(this, cacheService);

        // A bind that is still pending must also be unbound; otherwise the connection would
        // outlive the stop.
        if (serviceConnected || serviceBindRequested) {
            unbindService(audioConnection);
            serviceConnected = false;
            serviceBindRequested = false;
            audioService = null;
        }

        if (cacheServiceConnected || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceConnected = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (fileDownloadReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloadReceiver);
            fileDownloadReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // These cached views are dropped so the next start looks them up again.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate under the same key; onStart then shows that track once a playlist
        // is available.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before onStart, which registers receivers through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast28926_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The controls layout replaces the stub. -1 keeps the inflated layout's own id, so
            // lookups of the control views still work. If inflation yields nothing, the stub is
            // hidden.
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Long presses on either button or on the button area open the context menu built in
        // onCreateContextMenu.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (analyticsId == -1)
            analyticsId = AppUtils.getActivityId(this, "com.ValraDex.Humood_Al_Khudher.Podcast28926");

        // The saved index is kept even when no playlist exists yet; onStart shows it after loading
        // the playlist.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null) {
                if (trackIndex != -1)
                    showTrack(trackIndex);
            }
        }

        if (playlist != null) {
            if (trackIndex == -1) {
                Intent intent = getIntent();
                if (intent != null) {
                    int pos = -1;
                    pos = intent.getIntExtra("TRACK_INDEX", -1);
                    playlist = Podcast28926_PlaylistManager.getLastPlaylist();
                    showTrack(pos);
                }
            }
        }

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Volume keys on this screen change the music stream that the player uses.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Derives the accent from the toolbar theme; onToolbarSwatchReady may replace it later.
        applyAccentColor(-1);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Ids match onCreateContextMenu: 11 download and play, 12 download, 13 cancel, 14 stream, 15
     * play, 16 pause, 17 stop, 18 rewind, 19 delete. Download and delete fall back to an intent to
     * the cache service when it is unbound. Cases that break rather than return fall through to
     * the analytics title call.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        // Item ids match those added in onCreateContextMenu
        switch (item.getItemId()) {
            case 12:
                if (cacheService != null) {
                    cacheService.download(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            // The pending intent plays this track when the download completes, whether the bound
            // service or an intent carries the request.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        int requestCode = RequestCodes.next();
                        PendingIntent intent1 = Podcast28926.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (cacheService != null) {
                            cacheService.download(getCurrentFile(), false, true, intent1);
                        } else {
                            intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY", true);
                            intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY_INTENT", intent1);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            }
            case 19:
                if (cacheService != null) {
                    cacheService.delete(getCurrentFile());
                } else {
                    intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            // Without a bound cache service nothing is cancelled; there is no intent fallback.
            case 13:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            // Play uses the preferred mode, while item 14 always streams.
            case 15: {
                startPlayback(playMode);
                break;
            }
            case 16:
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case 17: {
                if (isServicePlayingPlaylist()) {
                    intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            // Rewinds the service to 0 and clears the saved position of the playlist's current
            // item, which may differ from the shown track. The bar is reset only when the service
            // holds the shown track.
            case 18: {
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setValue(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case 14: {
                startPlayback(PlaybackMode.STREAM);
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i = null;

        // Only preferences and share set the intent and break; the activity is started after the
        // switch. Every other case returns directly.
        switch (item.getItemId()) {
            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentFile(), false);
                } else {
                    i = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", getCurrentFile());
                    i.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY", false);
                    startService(i);
                }
                return true;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.delete(getCurrentFile());
                } else {
                    i = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", getCurrentFile());
                    startService(i);
                }
                return true;
            // Shows the playlist's current track. An index of -1 or a missing playlist raises a
            // toast instead.
            case R.id.goto_current_track: {
                int errorId = -1;

                if (playlist != null) {
                    final int current = playlist.getCurrentIndex();
                    if (current != -1) {
                        showTrack(current);
                        return true;
                    } else
                        errorId = R.string.no_current_track;
                } else
                    errorId = R.string.error_no_playlist;

                Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.preferences:
                i = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.rewind: {
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setValue(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            // Builds "title (artist, album, date) uri", leaving out empty parts. For example,
            // album "B" and a parsable date with no artist gives "T (B, <date>) <uri>", and only a
            // date gives "T (<date>) <uri>". An unparsable date counts as absent. No item yields
            // empty text, and no playlist keeps the activity title.
            case R.id.share: {
                String text = "";

                text = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        text = audioItem.title;

                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;
                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasDate = (date != null && date.length() > 0 && DateParser.parse(date) != null);
                        if (hasArtist || hasAlbum || hasDate) {
                            text = text + " (";

                            if (hasArtist) {
                                text = text + artist;

                                if (hasAlbum) {
                                    text = text + ", " + album;
                                }

                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        text = text + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                text = text + album;

                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        text = text + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date d = DateParser.parse(date);
                                if (d != null)
                                    text = text + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }

                            text = text + ")";
                        }

                        text = text + " ";

                        text = text + audioItem.uri;
                    } else {
                        text = "";
                    }
                }

                i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
                break;
            }
            case R.id.stop: {
                if (isServicePlayingPlaylist()) {
                    i = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(i);
                }
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }

        startActivity(i);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // These references let updateMenuItems and updateGotoItem change visibility without a menu
        // in hand.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // When enabled, share is shown as an always-visible action with its icon; otherwise it is
        // removed from the menu.
        if (shareEnabled) {
            final MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Goto is visible when the service holds this same playlist, its current index is set and
        // that index differs from the shown track.
        if (gotoTrackItem != null) {
            boolean vis = false;

            if (playlist != null && audioService != null) {
                final boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                final int currentTrackIndex = playlist.getCurrentIndex();
                vis = isCurrent && currentTrackIndex != -1 && currentTrackIndex != trackIndex;
            }

            gotoTrackItem.setVisible(vis);
        }

        // Same rules as updateMenuItems, but also gated by downloadEnabled, and Cancel covers
        // QUEUED as well as DOWNLOADING. Without all three conditions, every download entry is
        // hidden.
        if (downloadEnabled && cacheService != null && playlist != null) {
            final String file = getCurrentFile();

            final AudioItem item = playlist.getItem(trackIndex);
            boolean needCache = (item != null && (item.isRemote() && cacheService.isDownloaded(file) == false));

            if (downloadItem != null)
                downloadItem.setVisible(needCache && isDownloadable(file));

            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(needCache && isQueuedOrDownloading(file));

            if (deleteItem != null) {
                deleteItem.setVisible(cacheService.isDownloaded(getCurrentFile()));
            }
        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);

            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);

            if (deleteItem != null)
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // The activity finishes itself before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28926_activity_title);
    }

    /**
     * The menu is rebuilt on each long press from the current cache and playback state. Items are
     * added only when the cache service and playlist exist, so the menu may hold only its header.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null) {
            final AudioItem item = playlist.getItem(trackIndex);

            // Remote items with no cached copy get download, cancel and stream entries, but no
            // plain Play entry.
            if (item != null && item.isRemote() && cacheService.isDownloaded(getCurrentFile()) == false) {
                if (downloadEnabled && isDownloadable(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                final String file = getCurrentFile();
                final CacheItem.CacheState state = (cacheService != null ? cacheService.getState(file) : CacheItem.CacheState.NONE);
                // Stream is offered unless the file is already streaming, downloading, downloaded,
                // playing or paused. For example, NONE, QUEUED, CANCELLED and ERROR all offer it.
                final boolean stream = (cacheService != null &&
                        state != CacheItem.CacheState.STREAMING &&
                        state != CacheItem.CacheState.DOWNLOADING &&
                        state != CacheItem.CacheState.DOWNLOADED &&
                        state != CacheItem.CacheState.PLAYING &&
                        state != CacheItem.CacheState.PAUSED);

                if (stream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                if (isPlayingCurrentTrack() && audioService.isPlaying())
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);

                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // With no service, isPlayingCurrentTrack is false, so the condition short-circuits
                // and Play is always added.
                if (audioService == null) {
                    if (!isPlayingCurrentTrack() || audioService.isPlaying() == false)
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                } else {
                    if (!isPlayingCurrentTrack() || audioService.isPlaying() == false)
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);

                    if (isPlayingCurrentTrack() && audioService.isPlaying())
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);

                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind is offered only after some progress, read from the cached seek bar field.
            if (seekBar != null && seekBar.getProgress() > 0)
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

            if (cacheService.isDownloaded(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Uses the preferred play mode, like context item 15.
     */
    final class PlayClickListener implements View.OnClickListener {
        PlayClickListener() {
        }

        @Override
        public void onClick(View v) {
            startPlayback(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Does nothing unless the service holds this playlist at the shown track.
     */
    final class PauseClickListener implements View.OnClickListener {
        PauseClickListener() {
        }

        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Handles downloader broadcasts for the shown file only; the FROM_URI extra must equal
     * getCurrentFile.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
                    long progress = intent.getLongExtra("com.ValraDex.Humood_Al_Khudher.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.ValraDex.Humood_Al_Khudher.extra.TOTAL_BYTES", 0L);
                    // With a known total, the bar works in progress units of both byte counts and
                    // hides once the progress reaches the total. An unknown total (0) shows only
                    // the byte count, with no bar.
                    if (total > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));

                        int x = TimeFormatter.toProgressUnits(progress);
                        int y = TimeFormatter.toProgressUnits(total);

                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        if (downloadProgress != null) {
                            downloadProgress.setMax(y);
                            downloadProgress.setProgress(x);
                            downloadProgress.setVisibility(x < y ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // A change in the downloaded amount can change which download entries apply.
                    updateMenuItems();
                }
            } else if ("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
                    showStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
                    String error = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.ERROR_MESSAGE");
                    // A non-empty error message from the downloader is shown as it came; otherwise
                    // the generic ERROR label is used.
                    if (error != null && error.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, error));
                    } else {
                        showStatus(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Handles cache-service broadcasts. Every branch except LOADED acts only on the shown file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FILENAME");
                if (filename != null) {
                    // Either cache file loading can change cache states, so both names refresh the
                    // menu.
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast28926_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (from.equals(getCurrentFile())) {
                        updateMenuItems();
                    }
                }
            } else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String at = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if (at != null && at.length() > 0) {
                    if (at.equals(getCurrentFile())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        showStatus(CacheItem.CacheState.DOWNLOADED);

                        // The cache is marked DOWNLOADED. When the service is playing this track,
                        // its live position is stored with that state.
                        if (cacheService != null) {
                            // -1 means the service does not hold this track, and then only the
                            // status is stored. Otherwise the position comes from the service.
                            int pos = -1;
                            if (isPlayingCurrentTrack()) {
                                pos = audioService.getPosition();
                            }
                            if (playlist != null) {
                                if (pos != -1) {
                                    cacheService.setValue(at, pos, CacheItem.CacheState.DOWNLOADED);
                                } else {
                                    cacheService.setState(at, CacheItem.CacheState.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
            } else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DELETED".equals(action)) {
                String from = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (from.equals(getCurrentFile())) {
                        // A "deleted" message is shown first. After 4500 ms the real status
                        // replaces it: PLAYING or PAUSED from the service, otherwise the cache's
                        // state for the file.
                        setStatusMessage(context.getString(R.string.status_deleted));

                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showStatus(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            showStatus(CacheItem.CacheState.PAUSED);
                                        } else if (cacheService != null) {
                                            showStatus(cacheService.getState(getCurrentFile()));
                                        }
                                    } else {
                                        if (cacheService != null) {
                                            showStatus(cacheService.getState(getCurrentFile()));
                                        }
                                    }

                                    updateMenuItems();
                                }
                            }, 4500);
                        }

                        // The toast uses the activity as its context, not the receiver's context.
                        Toast.makeText(Podcast28926_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (from.equals(getCurrentFile())) {
                        showStatus(CacheItem.CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (from.equals(getCurrentFile())) {
                        String error = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, error));
                        } else {
                            showStatus(CacheItem.CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FILE");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        // The status extra must be the name of a CacheState constant, since
                        // valueOf converts it by name.
                        String status = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.STATUS");
                        if (status != null) {
                            CacheItem.CacheState st = CacheItem.CacheState.valueOf(status);
                            showStatus(st);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles playback broadcasts from the audio service and keeps the controls, seek bar and
     * status in step with it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ValraDex.Humood_Al_Khudher.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.STATE");
                int playerType = intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 0);
                AudioItem ai = intent.getParcelableExtra("com.ValraDex.Humood_Al_Khudher.extra.CURRENT_ITEM");

                // The state is applied only when the broadcast is for player type 2, and its item
                // equals the playlist's current item. The playlist's current index must also be
                // the shown track. Any other broadcast resets the screen to a stopped look.
                if (playerType == 2 && playlist != null && ai != null
                        && playlist.getCurrentIndex() == trackIndex && ai.isSameAs(playlist.getCurrentItem())) {
                    PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                    final boolean isPlaying = (state == AudioService.PlaybackState.Playing);

                    updateControlButtons(isPlaying);

                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        startBlinking();
                        showStatus(resolveStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        showStatus(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlinking();
                        showStatus(resolveStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                if (item.isRemote() && (cacheService == null || cacheService.isDownloaded(item.uri) == false))
                                    setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }

                    // Goto visibility can change only when playback starts, so it is rechecked
                    // then.
                    if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    resetProgress();
                    updateControlButtons(false);
                    startBlinking();
                }
            } else if ("com.ValraDex.Humood_Al_Khudher.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FILE");
                // The file extra must match the shown item. The position is in the same
                // millisecond units as the seek bar and is also stored as the resume point.
                if (isCurrentFile(file)) {
                    int pos = intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    if (cacheService != null) {
                        cacheService.setValue(file, pos);
                    }
                }
            } else if ("com.ValraDex.Humood_Al_Khudher.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.ValraDex.Humood_Al_Khudher.broadcast.TRACK_CHANGED".equals(action)) {
                final int index = intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", -1);
                // The screen follows the service to its new track only when it plays this playlist
                // and the index differs from the one shown.
                if (index != trackIndex && isServicePlayingPlaylist()) {
                    showTrack(index);
                }
            } else if ("com.ValraDex.Humood_Al_Khudher.broadcast.ERROR".equals(action)) {
                // The error label is shown only while the service is bound.
                if (audioService != null) {
                    showStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }
}
