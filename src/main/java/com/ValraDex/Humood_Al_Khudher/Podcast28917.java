/*
 * Shows a podcast playlist in a RecyclerView and drives playback, caching, ringtone setting and
 * track-info lookup through bound services and local broadcasts. The playlist is either built
 * straight from resource arrays in onCreate or requested from Podcast28917_PlaylistManager. That
 * manager's PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts replace the playlist field, sync it
 * into AudioService and rebuild the list. onStart binds AudioService and AudioCacheService and
 * registers four local receivers; onStop saves state, cancels CacheSyncTask, unbinds both services
 * and unregisters the receivers, so paths that use a service check its field for null. Track info
 * runs through managed dialogs: dialog 3 shows progress and starts a metadata task, showTrackInfo
 * fills the fields, and dialog 2 displays them.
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

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity passes itself to AudioListAdapter in refreshList, so row taps arrive in onItemClick
 * and row context menus are built in onCreateItemContextMenu, while the transport buttons call
 * onClick.
 */
public class Podcast28917 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list's data. PlaylistManagerReceiver replaces it wholesale, and onServiceConnected swaps
     * in the service's own playlist object when isSameAs reports the two are the same, after which
     * the activity and AudioService share one instance.
     */
    private Playlist playlist;
    /**
     * Chooses how the playlist is obtained: true sends load and expand requests to the playlist
     * manager and saves the playlist in onStop, false builds it once from resources. It is saved
     * and restored with the instance state.
     */
    private boolean playlistExpandable;

    /**
     * Static, so the value is shared by every instance of this activity; when false the
     * remote-track context menu leaves out the download and download-and-play entries.
     */
    private static boolean downloadMenuEnabled;
    /**
     * When false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean shareMenuEnabled = false;

    /**
     * progressUpdater and the POSITION_CHANGED handler return early while this is null; onStop
     * sets it back to null.
     */
    private SeekBar seekBar;
    /**
     * Looked up by id the first time a position is shown, then toggled by blinkTimer.
     */
    private TextView currentTimeView;

    /**
     * Set when the binding connects and cleared in onDestroy. While it is null, most playback
     * paths do nothing or fall back to changing only the local playlist.
     */
    private AudioService audioService;

    /**
     * Non-null only while the cache service is bound; actions taken while it is null send the
     * matching DOWNLOAD or DELETE intent to AudioCacheService with startService instead of calling
     * it.
     */
    private AudioCacheService audioCacheService;

    private CacheListing cacheStatusSource;
    /**
     * Holds the most recently started sync. A new one starts on every service connection and on
     * each cache LOADED broadcast, and onStop cancels the one referenced here.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Each of these four receivers is non-null exactly while registered with
     * localBroadcastManager: onStart registers one only when its field is null, and onStop
     * unregisters it and nulls the field.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * True while the info dialog (id 2) is meant to be visible; it is saved with the instance
     * state, and on restore it makes onCreate request the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before a fetch starts and cleared when
     * showTrackInfo runs, when the progress dialog is cancelled or when an asset cannot be opened;
     * it survives a restart as a parcelable under "GettingTrackInfo".
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can call cancel(true) on it.
     */
    MetadataLoader trackInfoTask;
    /**
     * Compared with a live stream's uri by hasNewBadHtml; when they are equal, onPrepareDialog
     * skips the network fetch and shows empty listener stats. It is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    private boolean retainingConfig;

    /**
     * Holds a ringtone request across a permission round trip: type 1, 2 or 3 (ringtone,
     * notification, alarm) and the track index, with -1 meaning none. The dialog, result and
     * completion paths reset both to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * One Toast reused by setRepeatMode, so repeated presses replace the message instead of
     * queuing one toast per press.
     */
    private Toast toast = null;
    
    private int lastSeekPosition = -536870913;
    private int lastDuration = -536870913;
    /**
     * The Bound flags are set in onServiceConnected and the BindRequested flags when bindService
     * is called. onStart binds only when both are false, and onStop unbinds when either is true,
     * so a binding that is still connecting is undone too.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBindRequested = false;
    private boolean audioCacheBound = false;
    private boolean audioCacheBindRequested = false;

    /**
     * Each flag gates one context action (ringtone, notification sound, alarm sound, share). While
     * a flag is false the matching case in onContextItemSelected does nothing, and share is also
     * left out of the row menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;

    private boolean blinkVisible = false;
    /**
     * Each run flips currentTimeView between visible and invisible, and blinkVisible records which
     * state the next run applies, so runs alternate show and hide. Nothing happens until the view
     * has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
                        : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created while the activity is constructed on the main thread, so runnables posted here, such
     * as the track-info results and failure callbacks, run on the UI thread even when posted from
     * a background task.
     */
    private final Handler mainHandler = new Handler();
    /**
     * A secondary cache data file. Whenever the cache service is bound, or onStart finds it
     * already bound, this name is passed to mergeAndDeleteFile right after "audio_cache.dat" is
     * set as the current file, and a LOADED broadcast for either name triggers a cache sync.
     */
    private static final String PLAYLIST_DATA_FILENAME = "Podcast28917_cache.dat";
    /**
     * Key in this activity's private preferences for the first fully visible row, written by
     * saveListState and read by restoreListScroll.
     */
    private static final String LIST_INDEX = "listIndex";

    /**
     * Static, so one helper serves all instances; here it only answers isParentReachable.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
    /**
     * -1 means not yet chosen; onCreate replaces it with AppUtils.getAppTitleId, and it is passed
     * to AppUtils.getAppName for the share fallback text.
     */
    int themeColor = -1;

    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. Whichever of
     * onServiceConnected and refreshList first finds both the playlist and the service consumes it
     * and resets it to -1, so the track is started at most once.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Whether onCreateOptionsMenu keeps the refresh item; onCreate sets it whenever the playlist
     * comes from the playlist manager.
     */
    private boolean needRefreshAction;
    /**
     * Records a request to show refresh progress made before refreshMenuItem exists, and
     * onCreateOptionsMenu applies it once the item is found. It is also kept in the saved state.
     */
    private boolean refreshSpinning;
    private MenuItem refreshMenuItem;

    private int displayRotation = -1;
    private String trackTitle;
    private TextView trackTitleView;
    /**
     * Last toolbar swatch background from onToolbarSwatchReady; a -1 from the callback keeps the
     * previous value.
     */
    private int toolbarColor;

    /**
     * Binding to AudioService. When it connects while a playlist is present, the activity
     * reconciles its playlist with the service's, starts a cache sync and performs any pending
     * auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the service, cast the IBinder and get
            // the service instance
            ServiceBinder binder = (ServiceBinder) service;
            // The instance comes from the binder's serviceReference and is null-checked below
            // before the playlist work uses it.
            audioService = (AudioService) binder.serviceReference.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // There are three outcomes. An empty service takes this playlist and is activated.
                // A service holding the same playlist (by isSameAs) has its object adopted here
                // and pushed into the adapter, so the rows show its current track and state. A
                // service on a different playlist is left untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Runs again on connection because the cache states of the current track depend on
                // whether this service is playing this playlist.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // An explicit auto-play index wins over autoPlayPending, which plays track 0. For
                // example, a launch with AutoPlayTrack 3 plays index 3 here and leaves
                // autoPlayTrackIndex at -1 and autoPlayPending false, so refreshList will not
                // start it again.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Call invalidateOptionsMenu so menu can display service-dependent items
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; the audioService reference is kept, and onStop still
            // unbinds because audioServiceBindRequested stays true.
            audioServiceBound = false;
        }
    };

    /**
     * Binding to AudioCacheService. On connection it selects the cache file, wires the service
     * into the adapter as its cache listing and starts a cache sync; on disconnection the
     * adapter's listing is cleared.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the service, cast the IBinder and get
            // the service instance
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            audioCacheBound = true;
            // The current file is set before mergeAndDeleteFile is called with
            // PLAYLIST_DATA_FILENAME, and onStart repeats the same pair when the service is
            // already bound.
            audioCacheService
                    .setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile(PLAYLIST_DATA_FILENAME);
            // The audio service is reactivated only when it holds this very playlist.
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            // If the adapter does not exist yet, refreshList later creates it with
            // audioCacheService as its listing, so the listing is set either way.
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheListing(audioCacheService);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioCacheBound = false;
            cacheStatusSource = null;
            // The rows stop reading cache states from a service that is no longer connected.
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheListing((CacheListing)null);
            }
        }
    };

    /**
     * Shows the service's playback position on the seek bar and time label. It reschedules itself
     * on the seek bar every 1000 ms only while the service reports playing, so the loop ends once
     * playback pauses or stops, or when the seek bar is null.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    return;
                }
                int position = audioService
                        .getPosition();
                // A position of -1 is still passed to the seek bar, but the label then shows
                // "0:00" instead of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        String timeString = TimeFormatter
                                .format(position);
                        currentTimeView.setText(timeString);
                    }
                } else {
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
                // Repeat every second
                if (audioService
                        .isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The caller supplies a distinct requestCode, RequestCodes.next() for download-and-play. With
     * flags 0, PendingIntent.getService returns an existing PendingIntent whenever the request
     * code and the intent's action, component and data match, regardless of extras, so a fresh
     * code keeps each track's own index and title.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, trackIndex, trackTitle);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the PLAY intent for AudioService. It carries the track index, player type 2, the
     * playlist id when a playlist is given, the playlist manager's action prefix, the title only
     * when non-empty, and a PendingIntent that asks the playlist manager to load
     * "Podcast28917_playlist.json".
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
        Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYLIST_ID", playlist.id);
        }
        String prefix = Podcast28917_PlaylistManager.getActionPrefix();
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYLIST_MANAGER_PREFIX", prefix);
        if (trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TITLE", trackTitle);
        }
        Intent loadIntent = Podcast28917_PlaylistManager.createLoadIntent(context, "Podcast28917_playlist.json");
        // The nested PendingIntent also takes a fresh request code, so loads created for different
        // tracks are not collapsed into one.
        PendingIntent playlistLoadIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
        return intent;
    }

    /**
     * Builds the text "Title (album, artist, date) uri" and wraps it in R.string.listening_to.
     * Title "Ep", album "B", artist "C" and no date give "Ep (B, C) " followed by the uri; "Ep"
     * alone gives "Ep " plus the uri; no title gives just the uri; a null item passes an empty
     * description to the format string.
     */
    private String describeTrack(AudioItem item) {
        String trackDescription = ""; // "Title (album, artist, date) url"
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The parenthesised part is added only when album, artist or date is non-empty.
                // Later parts are joined with ", ", and the date is parsed with DateParser and
                // shown as an abbreviated date without the time.
                if (haveAlbum || haveArtist || haveYear) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(title);
                    sb.append(" (");
                    String separator;
                    Date yearDate;
                    if (haveAlbum) {
                        sb.append(album);
                        if (haveArtist) {
                            separator = ", ";
                            sb.append(separator).append(artist);
                        }
                        if (haveYear) {
                            yearDate = DateParser.parse(year);
                            separator = ", ";
                            sb.append(separator).append(
                                    DateUtils.formatDateTime(this,
                                            yearDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE
                                                    | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    } else if (haveArtist) {
                        sb.append(artist);
                        if (haveYear) {
                            yearDate = DateParser.parse(year);
                            separator = ", ";
                            sb.append(separator).append(
                                    DateUtils.formatDateTime(this,
                                            yearDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE
                                                    | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    } else if (haveYear) {
                        yearDate = DateParser.parse(year);
                        sb.append(DateUtils.formatDateTime(this,
                                yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_ABBREV_ALL));
                    }
                    sb.append(")");
                    title = sb.toString();
                }
                // A single space separates the title from the uri that follows.
                if (title.length() > 0) {
                    title += ' ';
                }
                trackDescription = title;
                trackDescription += item.uri;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackDescription += item.uri;
                }
            }
        }

        String statusText = getString(R.string.listening_to, trackDescription);
        return statusText;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28917_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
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
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The shared themeHelper decides reachability of the parent screen for the "material"
        // theme.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses to open the system
     * WRITE_SETTINGS screen. The result code is ignored and canWriteSettings is checked again
     * instead. If writing is allowed and a request is still pending, it moves on to the
     * storage-permission step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the WRITE_SETTINGS request
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestType,
                            pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons; play, pause and stop act only while AudioService is bound.
     * Previous and next go to the service when it holds this playlist (isSameAs). Otherwise they
     * only move this playlist's own index and redraw, so a later Play starts from the new
     * position.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play first hands this playlist to the service, then asks it to play the
                // playlist's current index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (this.playlist != null) {
                    playlist.next(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, and any value other than SEQUENTIAL
            // is switched to SEQUENTIAL. The toast appears in both cases, but the mode is stored
            // only when a playlist exists.
            Playlist.ShuffleMode mode = (playlist != null) ? playlist.shuffleMode : getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                String onText = getString(R.string.audio_shuffle_is_on);
                Toast.makeText(this, onText, Toast.LENGTH_SHORT).show();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                String offText = getString(R.string.audio_shuffle_is_off);
                Toast.makeText(this, offText, Toast.LENGTH_SHORT).show();
            }
            if (playlist != null) {
                playlist.shuffleMode = mode;
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or null
            // mode counts as OFF, so the first press gives ONE_TRACK. setRepeatMode then applies,
            // persists and toasts the new mode.
            Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch(mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    String singleText = getString(R.string.repeating_current_song);
                    setRepeatMode(mode, singleText);
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    String allText = getString(R.string.repeating_all_songs);
                    setRepeatMode(mode, allText);
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    String offText = getString(R.string.repeat_is_off);
                    setRepeatMode(mode, offText);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles context menu actions built in onCreateItemContextMenu. The item id is the track index and
     * the group id is the action code:
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Codes 1 to 3 set the ringtone, notification and alarm sounds, 4 shares, 6 opens track
        // info, and 11 to 19 are the download and playback entries added in
        // onCreateItemContextMenu. An item id of -1 goes to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int type = item.getGroupId();
        // Track info is handled before the switch and always consumes the event. An existing item
        // is remembered and progress dialog 3 is shown, and its onPrepareDialog starts the fetch.
        if (type == 6) {
            // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    pendingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (type) {
        // Setting a sound passes two gates: the WRITE_SETTINGS system permission, asked through
        // requestWriteSettingsPermission when missing, then the storage permission in
        // setRingtoneWithPermission. The code 1, 2 or 3 travels through both as
        // pendingRequestType.
        case 1:
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(1, trackIndex);
                } else {
                    requestWriteSettingsPermission(1, trackIndex);
                }
            }
            break;
        case 2:
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(2, trackIndex);
                } else {
                    requestWriteSettingsPermission(2, trackIndex);
                }
            }
            break;
        case 3:
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(3, trackIndex);
                } else {
                    requestWriteSettingsPermission(3, trackIndex);
                }
            }
            break;
        case 4:
            if (shareAllowed) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String trackDescription = describeTrack(audioItem);
                        // An empty description falls back to the listening_to text built from the
                        // app name.
                        if (trackDescription.length() == 0) {
                            trackDescription = getString(R.string.listening_to,
                                    AppUtils.getAppName(this, themeColor));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT,
                                trackDescription);
                    } else {
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        case 11:
            // Download and play
            if (playlist != null) {
                AudioItem item1 = playlist.getItem(trackIndex);
                // Download entries apply only to remote items that are not live streams; anything
                // else falls through without a message.
                if (item1 != null && item1.isRemote() && !item1.type.isLiveStream()) {
                    int requestCode = RequestCodes.next();
                    PendingIntent playIntent = buildPlayPendingIntent(this, playlist, trackIndex, item1.title, requestCode);
                    if (playIntent != null) {
                        // With the cache service bound, the download is requested directly with
                        // the play PendingIntent. Otherwise the same request goes out as a
                        // DOWNLOAD intent carrying FROM_URI, AUTOPLAY true and the PendingIntent
                        // under AUTOPLAY_INTENT.
                        if (audioCacheService != null) {
                            audioCacheService.download(item1.uri, false, true, playIntent);
                        } else {
                            Intent intent = new Intent(
                                    "com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI",
                                    item1.uri);
                            intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY",
                                    true);
                            intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        case 12:
            // Download
            if (playlist != null) {
                AudioItem item1 = playlist.getItem(trackIndex);
                if (item1 != null && item1.isRemote() && !item1.type.isLiveStream()) {
                    // A plain download takes the same two routes, with AUTOPLAY false and no play
                    // intent.
                    if (audioCacheService != null) {
                        audioCacheService.download(item1.uri, false);
                    } else {
                        Intent intent = new Intent(
                                "com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI",
                                item1.uri);
                        intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY",
                                false);
                        startService(intent);
                    }
                }
            }
            break;
        case 13:
            // Cancel download
            if (playlist != null) {
                // Cancelling needs the bound cache service; while it is unbound nothing is sent.
                if (audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;
        // Stream (14) and play (15) share one path, and playTrack decides whether the cache
        // service supplies a resume position.
        case 14:
        case 15:
            // Stream or play
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        // Pause and stop apply only when the chosen row is the current track of the playlist the
        // service holds; the service is marked active with player type 2 before the intent is
        // sent.
        case 16:
            // Pause
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(trackIndex)) {
                audioService.playerType = 2;
                audioService.setActive(true);
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case 17:
            // Stop
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(trackIndex)) {
                audioService.playerType = 2;
                audioService.setActive(true);
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            break;
        // Rewind on the service's current track seeks it to 0 and zeroes the stored position in
        // the cache; on any other track it only zeroes the stored position, which playTrack later
        // sends as SEEK_TO. A track stored at 120000 becomes 0, so its next play starts at the
        // beginning. The rows redraw only if something changed.
        case 18:
            // Rewind
            if (audioService != null && playlist != null) {
                boolean changed = false;
                if (playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setValue(playlist
                                .getUri(trackIndex), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setValue(playlist
                            .getUri(trackIndex), 0);
                    changed = true;
                }

                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        case 19:
            // Delete
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    // Deletion goes to the bound cache service, or as a DELETE intent with
                    // FROM_URI while it is unbound; the DELETED broadcast then toasts for tracks
                    // in this playlist.
                    if (audioCacheService != null) {
                        audioCacheService.delete(audioItem.uri);
                    } else {
                        Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
            }
            break;
        // Unknown codes return the superclass result. Every handled code returns true, including
        // cases whose gate blocked the action.
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same manager registers and unregisters every receiver of this activity in onStart
        // and onStop, and its broadcasts stay inside this app's process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast28917_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes do not change the RecyclerView's own size, which lets it
        // skip relayout of the view when rows change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppUtils.getAppTitleId(this);
        }

        boolean needsRestart = false;
        // A restart restores the track-info fields, the refresh flags and the title. A non-null
        // pending item means a fetch was interrupted, and it later forces the playlist to be
        // requested with a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState
                    .getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                needsRestart = true;
            }
            trackInfoTitle = savedInstanceState
                    .getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState
                    .getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState
                    .getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState
                    .getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            trackTitle = savedInstanceState.getString("StatusText");
            // setTrackTitle stores the title and writes it to the title view when the layout has
            // one.
            if (trackTitle != null) {
                setTrackTitle(trackTitle);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh launch, so recreating the activity after
        // rotation does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the playlist manager is already loading or expanding, no new request is sent and
        // the playlist arrives through PlaylistManagerReceiver. In that case playlistExpandable is
        // recomputed only on a fresh launch, and the refresh progress is shown if an expansion is
        // running.
        if (!Podcast28917_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast28917_track_types,
                    R.array.Podcast28917_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 1000 * 60 * 60 * 24 is 86,400,000 ms; the int product stays below 2^31 before it
                // widens to long, and onRestart passes the same value as 86400000L.
                long maxAgeMillis = 1000 * 60 * 60 * 24; // 24 hours.
                if (showingTrackInfo || needsRestart) {
                    // Restoring an open or interrupted track-info lookup asks for a maximum age of
                    // 0 instead.
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Create playlist from local data
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(
                        this);
                // This resource playlist gets the same path, MANUAL source, shuffle mode, repeat
                // OFF and episode activity class that expandPlaylist seeds the manager with, so
                // both routes describe the same playlist.
                playlistBuilder.path = "Podcast28917/podcast_playlist_10";
                playlistBuilder = playlistBuilder.fromResources(this,
                        R.array.Podcast28917_track_files,
                        R.array.Podcast28917_track_titles, R.array.Podcast28917_track_descriptions,
                        R.array.Podcast28917_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.activityClassName =
                        "com.ValraDex.Humood_Al_Khudher.Podcast28917_Episode";
                playlist = playlistBuilder.build();
                // The adapter is built at once because no broadcast will deliver this playlist.
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast28917_track_types,
                        R.array.Podcast28917_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast28917_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // While this activity is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // The rotation is recorded only when a display is returned; otherwise it stays -1.
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * These are managed dialogs: Android creates each id once, reuses it and calls onPrepareDialog
     * before every show. Id 3 is the indeterminate progress dialog for a track-info fetch and id 2
     * is the info dialog. removeDialog(3) discards the progress dialog, so the next showDialog(3)
     * builds and prepares it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder;
        switch (id) {
        case 3:
            // Loading track info
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the running fetch, clears the pending item
            // and removes the dialog; when no task is referenced, the cancel changes nothing.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            dialog = progressDialog;
            break;
        case 2:
            // Track info
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll offset.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // Both ways of closing the info dialog clear showingTrackInfo,
                                    // so a later restart does not treat it as still open.
                                    showingTrackInfo = false;
                                }
                            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
            dialog = builder.create();
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * The share item stays only with shareMenuEnabled, and the refresh item only with
     * needRefreshAction. When the refresh item stays, a progress request recorded in
     * refreshSpinning before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(
                                    MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument onCreateOptionsMenu finishes the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // After the base class handles the delayed load, the banner in contentAdLayout is
        // requested again as in onCreate.
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        // Cancels an unfinished info fetch and drops the pending item and the service reference
        // before the base class tears the activity down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean optionHandled = false;
        switch (item.getItemId()) {
        // Opens the episode screen only when the service holds this playlist and it has a current
        // index, handing the playlist over through setLoadedPlaylist. FLAG_ACTIVITY_CLEAR_TOP
        // closes activities above an existing episode screen in the task and brings it forward
        // instead of stacking another.
        case R.id.goto_current_track:
            if (playlist != null && audioService != null) {
                boolean playingThisPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                if (playingThisPlaylist && currentTrackIndex != -1) {
                    Intent episode = new Intent(this,
                            Podcast28917_Episode.class);
                    episode.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    episode.putExtra("TRACK_INDEX", currentTrackIndex);
                    Podcast28917_PlaylistManager.setLoadedPlaylist(playlist);
                    startActivity(episode);
                } else {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
            }
            optionHandled = true;
            break;
        // Repeat choices from the menu pass no toast text, so they change the mode silently; with
        // no playlist they are left unhandled and reach the superclass.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                optionHandled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                optionHandled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                optionHandled = true;
            }
            break;
        // Shuffle choices change only the playlist field; they are neither persisted nor sent to
        // the service.
        case R.id.shuffle_mode_off:
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null) {
                playlist.shuffleMode = shuffleMode;
                optionHandled = true;
            }
            break;
        case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            if (playlist != null) {
                playlist.shuffleMode = shuffleMode;
                optionHandled = true;
            }
            break;
        case R.id.preferences:
            Intent prefs = new Intent(this, PodcastPreferences.class);
            startActivity(prefs);
            optionHandled = true;
            break;
        case R.id.share:
            // For share intent, use content URL and title.
            String type = "text/plain";
            String message = "";
            // The share text prefers the service. Its now-playing text is wrapped in listening_to,
            // unless it is empty or equals the no_track string, and is followed by a space and the
            // current item's uri. Text "X" gives listening_to("X"), a space and the uri, while
            // no_track gives only the uri. With an inactive service, the playlist's current track
            // is described instead.
            if (audioService != null && audioService.isActive()) {
                String statusText = audioService.getNowPlayingText();
                if (statusText != null) {
                    if (statusText.length() > 0
                            && !statusText
                                    .equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to,
                                statusText);
                    }
                }
                AudioItem audioItem = audioService
                        .getCurrentItem();
                if (audioItem != null) {
                    String trackUrl = audioItem.uri;
                    if (message.length() > 0) {
                        message += ' ';
                    }
                    message += trackUrl;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                message = describeTrack(playlist.getCurrentItem());
            }

            // An empty message falls back to the app name, so the share sheet never gets blank
            // text.
            if (message.length() == 0) {
                message = getString(R.string.listening_to,
                        AppUtils.getAppName(this, themeColor));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(type);
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);
            optionHandled = true;
            break;
        case R.id.refresh:
        {
            // The scroll position is saved before expansion replaces the playlist, and refreshList
            // restores it when PLAYLIST_EXPANDED arrives.
            saveListState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            optionHandled = true;
            break;
        }
        case R.id.stop:
            if (audioService != null) {
                Intent intent1 = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent1);
            }
            optionHandled = true;
            break;
        default:
            break;
        }
        // Unhandled items, including repeat and shuffle choices made without a playlist, go to the
        // superclass.
        return optionHandled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and the playlist's state and current track are written on every pause,
        // before the process can be killed.
        saveListState();
        retainingConfig = false;
    }

    /**
     * Fills the info dialog from the trackInfo fields each time it is shown. Artist, album, year,
     * shoutcast and description each show their heading, divider line and text when non-empty, and
     * hide all three with GONE otherwise so empty sections take no space. An empty title shows
     * track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        titleTextView
                                .setText(trackInfoTitle != null
                                        && trackInfoTitle.length() > 0 ? trackInfoTitle
                                        : getString(R.string.track_has_no_title));
                    }

                    View artistHeadingTextView = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingTextView != null) {
                            artistHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingTextView != null) {
                            artistHeadingTextView.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingTextView = trackInfoView
                            .findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingTextView != null) {
                            albumHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingTextView != null) {
                            albumHeadingTextView.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingTextView = trackInfoView
                            .findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingTextView != null) {
                            yearHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingTextView != null) {
                            yearHeadingTextView.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingTextView = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingTextView != null) {
                            shoutcastHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingTextView != null) {
                            shoutcastHeadingTextView.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingTextView = trackInfoView
                            .findViewById(R.id.description_heading);
                    View descriptionLine =
                            trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingTextView != null) {
                            descriptionHeadingTextView
                                    .setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView
                                    = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the description has been
                                // laid out and the scroll view knows its content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingTextView != null) {
                            descriptionHeadingTextView.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Preparing progress dialog 3 starts the fetch for pendingTrackInfoItem. A live stream
            // fetches listener metadata only when its uri differs from lastBadHtml, and otherwise
            // shows empty stats at once. Other items read metadata from an asset file descriptor
            // or from the remote uri, and each listener is built with this activity and the item.
            AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (hasNewBadHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        Podcast28917$15 listener = new Podcast28917$15(
                                this, audioItem);
                        MetadataFetcher fetcher = new MetadataFetcher(listener);
                        trackInfoTask = fetcher;
                        fetcher.execute(new String[] { audioItem.uri });
                    } else {
                        ListenerStats listenerStats = ListenerStats
                                .empty();
                        showTrackInfo(audioItem, listenerStats);
                    }
                } else {
                    pendingTrackInfoItem = audioItem;
                    Podcast28917$16 listener = new Podcast28917$16(
                            this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String url = audioItem.uri;
                            // Asset paths are prefixed with the playlist folder when it is
                            // non-empty: folder "audio" and uri "a.mp3" open "audio/a.mp3", while
                            // an empty folder opens "a.mp3".
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(url) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Podcast28917$17(this, audioItem));
                            }
                        }
                    } else {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { audioItem.uri });
                    }
                }
            } else {
                // With no pending item, Podcast28917$18 is posted instead of starting a task.
                if (mainHandler != null) {
                    mainHandler.post(new Podcast28917$18(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto_current_track is shown under the same condition its handler checks: the service
        // holds this playlist and the playlist has a current index.
        MenuItem gotoCurrentItem = menu
                .findItem(R.id.goto_current_track);
        if (gotoCurrentItem != null) {
            boolean enabled = false;
            if (playlist != null && audioService != null) {
                boolean playingThisPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                if (playingThisPlaylist && currentTrackIndex != -1) {
                    enabled = true;
                }
            }
            gotoCurrentItem.setVisible(enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the ringtone types 1, 2 and 3 from setRingtoneWithPermission. On a
     * grant, the matching RingtoneManager type is applied to pendingTrackIndex; a denial or an
     * empty result array does nothing. The pending request is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            // If request is granted, perform the desired operation
            // Otherwise, deny the operation
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            // If request is granted, perform the desired operation
            // Otherwise, deny the operation
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            // If request is granted, perform the desired operation
            // Otherwise, deny the operation
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
        }
        // Reset request type and track index
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed playlists are refreshed on restart. Status EXPANDED reruns the
        // expansion, SAVED reloads the saved file with a 24-hour (86,400,000 ms) maximum age, and
        // any other status keeps the current playlist.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistManagerStatus status = Podcast28917_PlaylistManager
                    .getStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                final long maxAgeMillis = 86400000L;
                loadPlaylist(maxAgeMillis);
            }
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while a configuration change retains the instance; onPause resets it to false.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here must match those read in onCreate. The dialog's scroll offset is read from the
     * live view only while the info dialog is showing; otherwise no offset is saved and onCreate
     * restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo",
                    pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html",
                lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo",
                showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle",
                trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum",
                trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist",
                trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear",
                trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast",
                trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription",
                trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction",
                needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        savedInstanceState.putString("StatusText",
                trackTitle);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The preferred play mode is read again on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // BIND_AUTO_CREATE creates the audio service if needed, and the connection callback does
        // the rest of the setup.
        if (!audioServiceBound && !audioServiceBindRequested) {
            audioServiceBindRequested = true;
            Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds
        // it, and BIND_IMPORTANT raises its importance to match this activity's. If it is already
        // bound, only the file selection and merge are repeated.
        if (!audioCacheBound && !audioCacheBindRequested) {
            audioCacheBindRequested = true;
            Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            audioCacheService
                    .setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile(PLAYLIST_DATA_FILENAME);
        }

        // Each receiver listens for its service's actions in the default category. Because
        // registration happens only while the field is null, repeated starts do not register a
        // receiver twice.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DELETED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.LOADED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ValraDex.Humood_Al_Khudher.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ValraDex.Humood_Al_Khudher.Podcast28917.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.ValraDex.Humood_Al_Khudher.Podcast28917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.Podcast28917.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.Podcast28917.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.Podcast28917.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Teardown runs in a fixed order. The playlist is saved unless a manager job is already saving
     * or expanding, the sync task is cancelled, the audio service is unbound and the adapter is
     * detached from the cache listing. The cache service is asked to save while its reference is
     * still set, and only then is it unbound and the reference dropped.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Podcast28917_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound || audioServiceBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView
                .getAdapter();
        if (adapter != null) {
            adapter.setCacheListing((CacheListing) null);
        }

        // Called before the reference is cleared below, so the save request still receives the
        // bound service.
        AudioCacheService.requestSave(this, audioCacheService);

        if (audioCacheBound || audioCacheBindRequested) {
            unbindService(cacheServiceConnection);
            audioCacheBound = false;
            audioCacheBindRequested = false;
            audioCacheService = null;
        }

        // Each unregister pairs with the registration in onStart; nulling the fields lets the next
        // onStart register fresh receivers.
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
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

        // setTrackTitle finds the title view again on its next use.
        trackTitleView = null;
        seekBar = null;

        // Collapses any refresh progress and resets refreshSpinning, so the request is not
        // reapplied to a new menu.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchBG, int swatchTitle) {
        if (swatchBG != -1) {
            toolbarColor = swatchBG;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies the mode to the service and the playlist when present. It stores the mode's name
     * under "REPEAT_MODE" in a private preferences file with commit, which writes synchronously,
     * and shows the message through the reused toast only when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.ValraDex.Humood_Al_Khudher.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toastMessage != null && toastMessage.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * The second permission gate for setting a sound. It remembers the request, then asks for
     * WRITE_EXTERNAL_STORAGE, first through an explanation dialog when
     * shouldShowRequestPermissionRationale returns true, or calls setRingtone at once if the
     * permission is already granted. The type doubles as the request code, so
     * onRequestPermissionsResult can tell which sound was asked for.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't
                // block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        // The request carries pendingRequestType as its code; choosing cancel or
                        // dismissing the dialog clears the pending fields instead.
                        case DialogInterface.BUTTON_POSITIVE:
                            // Request the permission.
                            ActivityCompat.requestPermissions(Podcast28917.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestType);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }

                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }

                };
                showPermissionDialog(message, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // Maps the request types to RingtoneManager constants: 1 ringtone, 2 notification, 3
            // alarm. Any other type does nothing but still clears the pending request.
            switch (type) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load "Podcast28917_playlist.json" subject to maxAgeMillis. The
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an
     * expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent(
                "com.ValraDex.Humood_Al_Khudher.Podcast28917.PlaylistManager.action.LOAD", null, this,
                Podcast28917_PlaylistManager.class);
        loadIntent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME", "Podcast28917_playlist.json");
        loadIntent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Ends the pending fetch at once, on whatever thread calls it. Then, on the main thread, it
     * removes progress dialog 3, fills the trackInfo fields for the item and shows dialog 2
     * scrolled to its top.
     */
    void showTrackInfo(AudioItem audioItem, ListenerStats listenerStats) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    Podcast28917.this.removeDialog(3);
                    String shoutcastString = "";
                    // Stats are used only when present and not the very object
                    // ListenerStats.empty() returns. The title then gets the stream's song title
                    // after two line separators, and the shoutcast text lists online status,
                    // current and unique listeners, peak, maximum and bitrate, one per line.
                    if (listenerStats != null &&
                            listenerStats != ListenerStats.empty()) {
                        String br = System.getProperty("line.separator");

                        if (listenerStats.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + br + br
                                    + listenerStats.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        shoutcastString = getString(
                                listenerStats.status != 0 ?
                                        R.string.metadata_status_online :
                                            R.string.metadata_status_offline);
                        shoutcastString += br;
                        shoutcastString += getString(
                                R.string.metadata_current_listeners,
                                listenerStats.currentListeners,
                                listenerStats.uniqueListeners);
                        shoutcastString += br;
                        shoutcastString += getString(
                                R.string.metadata_peak_listeners,
                                listenerStats.peakListeners);
                        shoutcastString += br;
                        shoutcastString += getString(
                                R.string.metadata_max_listeners,
                                listenerStats.maxListeners);
                        shoutcastString += br;
                        shoutcastString += getString(
                                R.string.metadata_bitrate,
                                listenerStats.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcastString;
                    // Artist, album and year are set to empty strings, so onPrepareDialog hides
                    // those sections for items shown through this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Podcast28917.this.showDialog(2);
                    hasNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    // The steps the track-info helpers (Podcast28917$16, $17) take around filling the fields.

    /** Ends the pending fetch. */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /** The filled info dialog opens at its top. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** Rebuilds the options menu before the info dialog shows. */
    void prepareTrackInfoDialog() {
        supportInvalidateOptionsMenu();
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; dismissing the
     * dialog with back goes to cancelListener instead.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * True for a non-null url that differs from lastBadHtml. A null url therefore never triggers a
     * fetch, and while lastBadHtml is null, any non-null url does.
     */
    private boolean hasNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * The first permission gate. It remembers the request and offers to open the system screen
     * where the user lets this package modify system settings; the return lands in
     * onActivityResult with code 50. Declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;
        // Ask user to grant WRITE_SETTINGS permission
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent requestIntent = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    requestIntent.setData(Uri.parse("package:com.ValraDex.Humood_Al_Khudher"));
                    startActivityForResult(requestIntent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }

        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }

        };
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Stores the title for onSaveInstanceState and shows it in the track_title view when the
     * layout has one.
     */
    private void setTrackTitle(String title) {
        trackTitle = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts a track. It makes the index current in the playlist and takes the item from the
     * adapter, so nothing plays before the adapter exists or for an index without an item. It then
     * hands this playlist to the service and sends PLAY with the index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        int seekPosition = -1;
        AudioListAdapter adapter = (AudioListAdapter)recyclerView
                .getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
                Intent intent = new Intent(
                        audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", trackIndex);
                if (audioCacheService != null) {
                    // The cache service's stored value for the uri becomes SEEK_TO when it is 0 or
                    // more. A stored 45000 resumes there, while -1 leaves the extra out.
                    seekPosition = audioCacheService.getValue(
                            audioItem.uri);
                    if (seekPosition >= 0) {
                        intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_TO", seekPosition);
                    }
                }
                startService(intent);

                // Dropping the view reference makes setTrackTitle look it up again.
                trackTitleView = null;

                // If the connection is not made yet, the same intent also binds the service, and
                // onServiceConnected then reconciles the playlists.
                if (!audioServiceBound) {
                    audioServiceBindRequested = true;
                    bindService(intent, audioServiceConnection,
                            Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and for the ringtone type, isNonCellular() returning true. Each failed check shows its own
     * toast. When all pass, SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Can't set live streams as ringtone
                        String typeName = getRingtoneTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!isNonCellular() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names, and any other type throws
     * IllegalArgumentException; the callers here pass only these three.
     */
    private String getRingtoneTypeName(int type) {
        int resId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private static String getEventName() {
        // Always yields "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Seeds the playlist manager with a playlist built without fromResources, carrying the path,
     * MANUAL source, shuffle mode, repeat OFF and episode activity class. It then sends EXPAND
     * with the resource array ids and file name and asks for a save afterwards. The refresh
     * progress runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.Podcast28917.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast28917_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Podcast28917/podcast_playlist_10";
        playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.activityClassName = "com.ValraDex.Humood_Al_Khudher.Podcast28917_Episode";
        Podcast28917_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28917_track_files);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast28917_track_titles);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast28917_track_descriptions);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast28917_track_types);

        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME", "Podcast28917_playlist.json");
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use, or points the existing one at the current playlist and
     * cache service. It then restores the saved scroll position and performs any pending
     * auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new AudioListAdapter(this, this, this,
                    playlist, audioCacheService, R.layout.podcast_list_row_podcast28917);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheListing(audioCacheService);
                }
            }
        }
        restoreListScroll();

        if (playlist != null && audioService != null) {
            // Auto-play starts only when the service is stopped, or paused on another playlist,
            // but the request is consumed either way. With the service paused on this same
            // playlist, nothing plays and autoPlayTrackIndex still resets to -1.
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    private void restoreListScroll() {
        // The saved first visible row is restored, or row 0 when nothing was saved.
        SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
        if (sharedPrefs != null) {
            int listIndex = sharedPrefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first completely visible row, with 0 when none is fully visible (-1), plus the
     * playlist's playback state name and current track index; commit writes synchronously.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.state.name());
                        int trackIndex =
                                playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds this playlist by isSameAs, whether or not anything is playing;
     * without a service or a playlist it is false.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            playing = playlist.isSameAs(audioService.getPlaylist());
        }
        return playing;
    }

    /**
     * Settings.System.canWrite exists from API 23, so on older versions writing settings is taken
     * as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean isNonCellular() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null ||
                manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED, that is, mounted for reading and
     * writing.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expanding the refresh item's action view shows the progress. Before onCreateOptionsMenu has
     * found the item, the request is kept in refreshSpinning and applied there.
     */
    private void showRefreshAction() {
        if (refreshMenuItem == null) {
            // We don't yet have a reference to the item, so just set a flag
            // and show the action when the refresh menu item 
            // view is instantiated.
            refreshSpinning = true;
        } else {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * The playlist is handed over through setLoadedPlaylist before the SAVE intent is sent, so the
     * manager saves this instance to "Podcast28917_playlist.json".
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.Podcast28917.PlaylistManager.action.SAVE", null, this,
                Podcast28917_PlaylistManager.class);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME", "Podcast28917_playlist.json");
        Podcast28917_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // Hands the newly loaded playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist playlist) {
        // Callers replace the field just before calling, so this.playlist and the argument are the
        // same object here. If the service's playlist matches it, only the state is copied. If it
        // is the same by isSameAs, the service's current track is located in the new playlist: by
        // its index when the item there equals the service's current item, otherwise by indexOf,
        // then by indexOfUri. A service on a different playlist is left alone.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                    if (serviceTrackIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex),
                                    audioService.getCurrentItem())) {
                        // Wrong index, let's use the AudioItem itself.
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            serviceTrackIndex = playlist.indexOf(current);
                            if (serviceTrackIndex == -1) {
                                serviceTrackIndex =
                                        playlist.indexOfUri(current.uri);
                            }
                        } else {
                            serviceTrackIndex = -1;
                        }
                    }
                    // An index still at -1, meaning the track was not found, leaves the new
                    // playlist's current index unchanged.
                    if (playlist.isValidIndex(serviceTrackIndex)) {
                        playlist.setCurrentIndex(serviceTrackIndex);
                    }
                }
                // The new playlist takes over the service's playback state, which the row context
                // menus read.
                playlist.state = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
    }

    /**
     * Opens the episode screen for the tapped row after an interstitial ad, handing the playlist
     * over through setLoadedPlaylist; negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        Intent episode = new Intent(this,
                Podcast28917_Episode.class);
        episode.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        episode.putExtra("TRACK_INDEX", position);
        Podcast28917_PlaylistManager.setLoadedPlaylist(playlist);
        AdIntentAction playIntent = new AdIntentAction(this, episode);
        AdLoader.showInterstitial(this, playIntent);
    }

    /**
     * Builds a row's context menu, adding each entry with its action code as the group and the row
     * position as the item id, as onContextItemSelected expects. Remote items not yet downloaded
     * get download, cancel, stream, pause, stop and rewind entries by cache state; other items get
     * play, pause, stop, rewind and delete by playback state. Without a bound cache service, only
     * the title and share are added.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (audioCacheService != null) {
                    if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile()
                            && !audioCacheService.isDownloaded(audioItem.uri)) {
                        // Remote item that is not cached
                        if (downloadMenuEnabled) {
                            String fromUri = audioItem.uri;
                            CacheItem.CacheState audioStatus;
                            boolean addDownload = false;
                            if (audioCacheService != null) {
                                audioStatus = audioCacheService.getState(fromUri);
                                // Download is offered unless the item is QUEUED, DOWNLOADING,
                                // DOWNLOADED or PLAYING, and download-and-play also stays hidden
                                // while it is STREAMING.
                                addDownload =
                                        audioStatus != CacheItem.CacheState.QUEUED &&
                                        audioStatus != CacheItem.CacheState.DOWNLOADING &&
                                        audioStatus != CacheItem.CacheState.DOWNLOADED &&
                                        audioStatus != CacheItem.CacheState.PLAYING;
                            }
                            if (addDownload) {
                                if (audioCacheService.getState(fromUri) != CacheItem.CacheState.STREAMING) {
                                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                                }
                                menu.add(12, position, 0, R.string.audio_context_menu_download);
                            }
                        }

                        String fromUri = audioItem.uri;
                        CacheItem.CacheState audioStatus;
                        boolean addCancel = false;
                        if (audioCacheService != null) {
                            audioStatus = audioCacheService.getState(fromUri);
                            addCancel = audioStatus == CacheItem.CacheState.DOWNLOADING;
                        }
                        if (addCancel) {
                            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                        }

                        fromUri = audioItem.uri;
                        boolean addStream = false;
                        if (audioCacheService != null) {
                            audioStatus = audioCacheService.getState(fromUri);
                            // Stream is offered unless the item is already STREAMING, DOWNLOADING,
                            // DOWNLOADED or PLAYING.
                            addStream = audioStatus != CacheItem.CacheState.STREAMING &&
                                    audioStatus != CacheItem.CacheState.DOWNLOADING &&
                                    audioStatus != CacheItem.CacheState.DOWNLOADED &&
                                    audioStatus != CacheItem.CacheState.PLAYING;
                        }
                        if (addStream) {
                            menu.add(14, position, 0, R.string.audio_context_menu_stream);
                        }

                        boolean isPlayingCurrent = false;
                        if (audioService != null) {
                            isPlayingCurrent = playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(position);
                        }
                        if (isPlayingCurrent) {
                            if (audioService.isPlaying()) {
                                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                            }
                        }
                        // For the service's current track, stop is offered while it is playing or
                        // paused, and rewind when the service position is above 0. For any other
                        // track, rewind appears only when the cache holds a stored position above
                        // 0.
                        if (isPlayingCurrent &&
                                (audioService.isPlaying() || audioService.isPaused())) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                            if (audioService != null && audioService.getPosition() > 0) {
                                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                            }
                        } else {
                            if (audioCacheService.getValue(audioItem.uri) > 0) {
                                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    } else {
                        // Local or downloaded items use the playlist state copied from the
                        // service. Play is offered unless this row is current and Playing, pause
                        // when Playing or Preparing, stop unless Stopped, rewind by position as
                        // above, and delete when the cache reports the item downloaded.
                        boolean isCurrentTrack = false;
                        if (audioService != null) {
                            isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(position);
                        }
                        AudioService.PlaybackState trackState = playlist.state;
                        if (!isCurrentTrack || trackState != AudioService.PlaybackState.Playing) {
                            menu.add(15, position, 0, R.string.audio_context_menu_play);
                        }
                        if (isCurrentTrack) {
                            if (trackState == AudioService.PlaybackState.Playing ||
                                    trackState == AudioService.PlaybackState.Preparing) {
                                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                            }
                            if (trackState != AudioService.PlaybackState.Stopped) {
                                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                            }
                            if (audioService != null && audioService.getPosition() > 0) {
                                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                            }
                        } else {
                            if (audioCacheService.getValue(audioItem.uri) > 0) {
                                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                            }
                        }

                        if (audioItem != null && audioCacheService.isDownloaded(audioItem.uri)) {
                            menu.add(19, position, 0, R.string.audio_context_menu_delete);
                        }
                    }
                }
                if (shareAllowed) {
                    // Add share menu item
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Reacts only while the service holds this playlist: STATE_CHANGED redraws the rows,
     * POSITION_CHANGED moves the seek bar and time label, and ERROR puts the message in the title
     * view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ValraDex.Humood_Al_Khudher.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.STATE");
                intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ValraDex.Humood_Al_Khudher.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    return;
                }
                // A missing SEEK_POSITION extra counts as 0.
                int seekPosition = intent.getIntExtra(
                        "com.ValraDex.Humood_Al_Khudher.extra.SEEK_POSITION", 0);
                seekBar.setProgress(seekPosition);
                if (currentTimeView == null) {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    String timeString = TimeFormatter
                            .format(seekPosition);
                    currentTimeView.setText(timeString);
                }
            } else if (
                    "com.ValraDex.Humood_Al_Khudher.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // No action is required
            } else if ("com.ValraDex.Humood_Al_Khudher.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ValraDex.Humood_Al_Khudher.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra(
                        "com.ValraDex.Humood_Al_Khudher.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * STATUS_CHANGE redraws the rows; DELETED toasts only for uris in this playlist; LOADED for
     * either cache file starts a new sync and redraws; ERROR toasts a non-empty message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ALREADY_IN_CACHE"
                            .equals(action)) {
                String uri = intent.getStringExtra(
                        "com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(uri);
                    }
                }
            } else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DELETED"
                    .equals(action)) {
                String uri = intent.getStringExtra(
                        "com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(uri) != -1) {
                        Toast.makeText(Podcast28917.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.LOADED"
                    .equals(action)) {
                String fileName = intent
                        .getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FILENAME");
                if (fileName != null && (fileName.equals(
                        "audio_cache.dat") || fileName.equals(
                        PLAYLIST_DATA_FILENAME))) {
                    // The field now points at this newest task, which is the one onStop cancels.
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.CANCELLED"
                    .equals(action)) {
            } else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ERROR"
                    .equals(action)) {
                String errorMessage = intent
                        .getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast28917.this, errorMessage,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * `playing` is computed before the field is replaced, so it compares the service against the
     * previous playlist. A service with no playlist counts as playing. A loaded playlist gets the
     * stored repeat mode, an expanded one repeat OFF, and both the current shuffle mode, then is
     * synced with the service and redrawn. A loaded playlist is also saved back to the file.
     * NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ValraDex.Humood_Al_Khudher.Podcast28917.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = AudioService.storedRepeatMode(Podcast28917.this, Playlist.RepeatMode.OFF);
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The local shadows the field, so the field is written through Podcast28917.this.
                Playlist playlist = Podcast28917_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Podcast28917.this.playlist = playlist;
                    Podcast28917.this.playlist.repeatMode = repeatMode;
                    Podcast28917.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Podcast28917.this.playlist);

                    refreshList();
                    // Right after loading, the playlist is written back to
                    // "Podcast28917_playlist.json", now carrying the stored repeat mode and the
                    // current shuffle mode.
                    savePlaylistToFile();

                    if (playing) {
                        audioService.setPlaylist(Podcast28917.this.playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.ValraDex.Humood_Al_Khudher.Podcast28917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.ValraDex.Humood_Al_Khudher.Podcast28917.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Podcast28917_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Podcast28917.this.playlist = playlist;
                    Podcast28917.this.playlist.repeatMode = repeatMode;
                    Podcast28917.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Podcast28917.this.playlist);

                    refreshList();

                    if (playing) {
                        audioService.setPlaylist(Podcast28917.this.playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                // The progress is hidden even when the manager delivered no playlist.
                hideRefreshAction();
            } else if ("com.ValraDex.Humood_Al_Khudher.Podcast28917.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ValraDex.Humood_Al_Khudher.Podcast28917.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistManagerStatus constant, and only ERROR_EXPANDING changes anything
                    // here.
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * On a background thread, brings the cache entries for this playlist's tracks back in line
     * with the files on disk and with what AudioService is doing, then redraws the list if
     * anything changed. It reads the activity's playlist and service fields directly.
     */
    final class CacheSyncTask extends AsyncTask<Void, CacheItem, Boolean> {

        public CacheSyncTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Reads the field once, so the whole pass uses one reference even if onStop clears the
            // field on the main thread meanwhile.
            final AudioCacheService audioCacheService = Podcast28917.this.audioCacheService;
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                boolean writable =
                        StorageUtils.isExternalStorageAvailable();
                boolean downloadQueueEnabled =
                        StorageUtils.isAutoDownloadEnabled();
                if (audioService != null) {
                    AudioItem current = null;
                    CacheItem cacheItem = null;
                    CacheItem.CacheState cacheStatus;
                    // When the service holds another playlist, current is AudioItem.empty() and
                    // every PLAYING or STREAMING entry here is set to STOPPED.
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                    if (isPlaying) {
                        current = audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        // Checked for every track, so cancel(true) from onStop ends the pass
                        // early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // Some audio items may have been deleted from disk.
                            // Let's update the status of the cache items.
                            boolean isCurrent = item.isSameAs(current);
                            if (audioCacheService.contains(uri)) {
                                cacheItem = audioCacheService
                                        .getItem(uri);
                                // An entry marked downloaded whose file is missing is marked not
                                // downloaded. When storage is unavailable or the entry has no file
                                // name, exists stays false, so the entry is treated as missing.
                                if (cacheItem.downloaded) {
                                    boolean exists = false;
                                    if (writable && audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        String filePath = audioCacheService
                                                .getFilePath(
                                                        cacheItem.fileName);
                                        File file = new File(filePath);
                                        exists = file.exists();
                                    }
                                    if (!exists) {
                                        audioCacheService.setDownloaded(
                                                uri,
                                                false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An entry in state DOWNLOADED without the downloaded flag
                                    // gets the flag if its file exists, or drops to state NONE;
                                    // either way it counts as a change.
                                    boolean exists = false;
                                    if (writable && audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        String filePath = audioCacheService
                                                .getFilePath(
                                                        cacheItem.fileName);
                                        File file = new File(filePath);
                                        exists = file.exists();
                                    }
                                    if (exists) {
                                        audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                cacheStatus = cacheItem.state;
                                // With auto-download enabled, a QUEUED remote non-live track is
                                // sent to download. A PLAYING or STREAMING entry that is not the
                                // service's current track in this playlist becomes STOPPED.
                                if (downloadQueueEnabled &&
                                        cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else if (cacheStatus == CacheItem.CacheState.PLAYING ||
                                        cacheStatus == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaying || !isCurrent) {
                                        audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track then takes its state from the service: STREAMING
                            // or PLAYING while playing, PAUSED while paused, and unchanged
                            // otherwise. This runs even for tracks without a cache entry.
                            if (isPlaying && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run, and play states are left
                    // as they are.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        CacheItem cacheItem = null;
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.contains(uri)) {
                                cacheItem = audioCacheService
                                        .getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean exists = false;
                                    if (writable && audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        String filePath = audioCacheService
                                                .getFilePath(
                                                        cacheItem.fileName);
                                        File file = new File(filePath);
                                        exists = file.exists();
                                    }
                                    if (!exists) {
                                        audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (writable && audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        String filePath = audioCacheService
                                                .getFilePath(
                                                        cacheItem.fileName);
                                        File file = new File(filePath);
                                        exists = file.exists();
                                    }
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
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            Boolean result = changed;
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (isCancelled()) {
                return;
            }

            // Redraws only when the pass changed something and was not cancelled, so a cancelled
            // sync never touches the views.
            if (result) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        // Called in main thread
        @Override
        protected void onCancelled() {
        }
    }
}
