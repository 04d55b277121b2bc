/*
 * Shows a podcast's episode list in a RecyclerView and drives playback through a bound
 * AudioService and downloads through a bound, started AudioCacheService. onCreate either builds
 * the playlist from resource arrays at once or asks the Podcast28925_PlaylistManager service to
 * load or expand it. In that case the result arrives as a local broadcast that
 * PlaylistManagerReceiver installs, syncs into the audio service and gives to the list adapter.
 * onStart binds both services and registers four local receivers, and onStop saves, cancels,
 * unbinds and unregisters them again. After a service connects or a cache index loads,
 * CacheSyncTask matches cache states to the playlist in the background. Row context menus encode
 * the action as group id and the row as item id, and the ringtone actions pass through
 * write-settings and storage permission steps held in pendingRequestType and pendingTrackIndex.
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
 * Handles the transport buttons through onClick, row taps through onItemClick and row menus
 * through onCreateItemContextMenu, so the AudioListAdapter reports all three back to this one
 * activity.
 */
public class Podcast28925 extends AndromoActivity
            implements View.OnClickListener,
            AudioListAdapter.ItemClickListener,
            AudioListAdapter.ContextMenuListener {

    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog flow; showing
     * DIALOG_WORKING is what starts the track info fetch, and that fetch ends by swapping it for
     * DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WORKING = 3;

    /**
     * Delay between progressRunnable runs, so the seek bar and time label update about once a
     * second while audio plays.
     */
    private static final int PROGRESS_DURATION_MILLISECONDS = 1000;

    /**
     * Static and shared by every instance of this screen; the only use here is the
     * parent-reachability check in isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Gates the "download" and "download and play" row menu entries in onCreateItemContextMenu; as
     * a static it holds one value for all instances.
     */
    private static boolean downloadEnabled;

    /**
     * The playlist.
     */
    private Playlist playlist;
    private CacheListing cacheIndex;

    /**
     * Taken from the binder in onServiceConnected and null until then; audioService is dropped in
     * onDestroy and audioCacheService in onStop, so every use checks for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Dialog view inflated once in onCreateDialog; onPrepareDialog fills it from the trackInfo
     * strings below, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched; it is non-null from the info menu choice until
     * showTrackInfoDialog or a cancel clears it, and it is saved with the instance state so a
     * recreated screen fetches again.
     */
    AudioItem gettingTrackInfo;
    /**
     * The one running metadata task; it is replaced on each fetch and cancelled both when the
     * progress dialog is cancelled and in onDestroy.
     */
    MetadataLoader trackInfoTask;
    /**
     * Holds the stream URI whose last metadata fetch failed with code -3 or -1;
     * differsFromLastBad7Html compares against it so that stream shows empty listener data instead
     * of fetching again, and the value survives recreation through the saved state.
     */
    volatile String lastBad7Html;
    /**
     * Last status or error text put in the track_title view; it is saved and restored so the
     * message survives rotation.
     */
    private String statusText;
    /* package */ int themeColor = -1;
    /**
     * Set from onToolbarSwatchReady only when the reported color is not -1, so an unset swatch
     * keeps the earlier value.
     */
    private int toolbarColor;

    protected RecyclerView recyclerView;

    /**
     * We need a reference to the layout manager to save and restore the scroll position
     */
    protected LinearLayoutManager layoutManager;

    /**
     * View references looked up lazily by showCurrentTime and setStatusText; onStop nulls seekBar
     * and trackTitleView so they are looked up again against the current layout.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    /**
     * Holds the refresh menu item while the menu contains one, so the spinner can be expanded or
     * collapsed from outside onCreateOptionsMenu.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made while no menu item existed; onCreateOptionsMenu replays it,
     * and it is saved as "StartProgressWhenActionReady".
     */
    private boolean showRefreshProgress;
    /**
     * When true, the refresh menu item is kept; it is set for expandable playlists, which can be
     * re-fetched, and saved as "NeedRefreshAction".
     */
    private boolean needRefresh;

    /**
     * Each receiver is registered in onStart and unregistered and nulled in onStop; a null field
     * therefore means "not registered" and stops a second registration.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * At most one sync runs at a time, because startCacheSync cancels the old task before starting
     * a new one and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * A ringtone request waiting on a permission: the type is 1 for ringtone, 2 for notification
     * or 3 for alarm and doubles as the permission request code, with the row index beside it; -1
     * in both means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences.getDefaultPlayMode in every onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * A single reused toast, so quick taps on the repeat button replace the shown message instead
     * of queuing one toast per tap.
     */
    private Toast toast = null;

    private int positionMaskA = -536870913;
    private int positionMaskB = -536870913;

    /**
     * audioBound is true between onServiceConnected and disconnect or unbind; audioBindRequested
     * is true from bindService until onStop, so a request still in flight is also unbound.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    /**
     * Same pair for the cache service: cacheStarted is set when it is started and bound in
     * onStart, cacheBound when the connection arrives; onStop clears both.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    /**
     * These flags gate the ringtone, notification, alarm and share entries in the row menus and
     * the share action bar item; each starts false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareMenuVisible = false;
    /**
     * Flipped on every blink tick so the time label alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * True when the playlist comes from the playlist manager's saved or expanded file instead of
     * being built in onCreate; it decides whether onStop saves, onRestart reloads, and whether a
     * refresh item exists, and it is kept in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Asks for the first track to play once both the service and the playlist are ready;
     * onServiceConnected or setupAdapter clears it after use.
     */
    private boolean autoPlayFirst;
    /**
     * Set when a configuration-change instance is retained and cleared again in the next onPause.
     */
    private boolean retainingInstance;
    /* package */ boolean showingTrackInfo;

    /**
     * Created on the thread that builds the activity, so the posted dialog work from metadata
     * callbacks runs on that thread's looper.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured at the end of onCreate; it stays -1 when no default display is
     * returned.
     */
    private int rotation = -1;

    /**
     * Row to play automatically, read from the "AutoPlayTrack" launch extra on a fresh start only;
     * -1 means none, and whichever of onServiceConnected or setupAdapter sees both service and
     * playlist first consumes it.
     */
    private int autoPlayTrack = -1;

    /**
     * Joins this screen's playlist with the service's on connect: an equal, non-empty service
     * playlist is adopted, a missing or empty one is replaced with ours, and a different non-empty
     * one is left alone.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                    IBinder service) {
            // The binder exposes the service through serviceReference; the null check on
            // audioService just below covers a reference that yields nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;

            if (playlist != null && audioService != null) {

                // We've been bound to the service. Update the playlist.
                Playlist serviceList = audioService.getPlaylist();
                // An empty service playlist counts the same as none, so a freshly created service
                // is always handed this screen's list.
                if (serviceList != null && serviceList.size() != 0) {
                    // Adopting the service's own instance means the screen and the service share
                    // one Playlist object, so the service's current index and state show in the
                    // list without copying.
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        // The same player type value 2 that every play and start intent in this
                        // class sends.
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // The playlist in the service is missing or empty, so give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Start syncing the cache now that the audio service is bound.
                startCacheSync();

                // An explicit track from the launch intent wins over autoPlayFirst, and both flags
                // are cleared so the track is not started again when the service reconnects.
                if (autoPlayTrack >= 0) {
                    playEpisode(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playEpisode(0);
                    autoPlayFirst = false;
                }
            }

            // Rebuilds the menu so onPrepareOptionsMenu can show the go-to-current-track item now
            // that the service playlist is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioBound = false;
        }
    };

    /**
     * On connect, opens the cache index, reactivates the audio service if it holds this playlist,
     * gives the cache to the adapter for per-row download state and starts a cache sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // We've been bound to the cache service. Open the cache index files.
            audioCacheService.setCurrentFile("audio_cache.dat");
            // Selects the shared index file first and then folds this screen's own index file into
            // it and deletes it; onStart repeats the same pair when the service is already bound.
            audioCacheService.mergeAndDeleteFile("Podcast28925_cache.dat");

            // The service is only made active again when it still plays this same playlist; a
            // service busy with another list is left untouched.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // The cache service acts as the adapter's CacheListing, which is how rows learn
            // download and playback states.
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheListing(audioCacheService);
            }

            // The sync can start from both service connections and from LOADED broadcasts. Each
            // call cancels the previous task and starts a new one.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The adapter is detached from the cache as well, so rows stop reading a service that
            // has gone away.
            cacheBound = false;

            // Clear the index so it's no longer valid.
            cacheIndex = null;

            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheListing((CacheListing) null);
            }
        }
    };

    /**
     * Each run toggles the time label's visibility and flips blinkVisible, which makes the current
     * time blink; it does nothing until timeCurrentView has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the position from the service, shows it in the seek bar and time label, and posts
     * itself again only while playing, so the updates stop by themselves once playback pauses or
     * stops.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getPosition();
                // A position of -1 means none is known; the bar is still set to -1 but the label
                // shows "0:00" instead of a formatted time.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    showCurrentTime(TimeFormatter.format(currentPosition));

                } else {
                    seekBar.setProgress(currentPosition);
                    showCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, PROGRESS_DURATION_MILLISECONDS);
                }
            }
        }
    };

    // Devices without a phone radio report PHONE_TYPE_NONE.
    private boolean isCellularPhone() {
        // A missing TelephonyManager also counts as a phone, so only devices that report
        // PHONE_TYPE_NONE are refused in setAsRingtone.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * setAsRingtone checks this first, since the ringtone copy is refused unless external storage
     * reports MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the refresh item exists, its action view (the spinner) is expanded now; otherwise the
     * request is stored and onCreateOptionsMenu starts it once the menu is built.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            showRefreshProgress = false;
        } else {
            showRefreshProgress = true;
        }
    }

    /**
     * Collapses the spinner when the item exists and always clears the stored request, so a later
     * menu rebuild does not start it again.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        showRefreshProgress = false;
    }

    /**
     * Wraps the play intent in a service PendingIntent; callers pass a fresh code from
     * RequestCodes.next(), because PendingIntents with equal intents and the same request code
     * resolve to one entry, and with flags 0 a reused entry keeps its first extras.
     */
    static PendingIntent playPendingIntent(Context context, Playlist playlist, int selected,
                                           String trackTitle, int requestCode) {

        Intent serviceIntent = buildPlayIntent(context, playlist, selected, trackTitle);

        return PendingIntent.getService(context, requestCode, serviceIntent, 0);

    }

    /**
     * Builds the PLAY intent for AudioService with the track index, player type 2, playlist id
     * when there is a playlist, the playlist manager's name prefix and the title when it is not
     * empty.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int selected,
                                          String trackTitle) {

        Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.PLAY",
                null, context, AudioService.class);

        intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", selected);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYLIST_ID", playlist.id);
        }

        String playlistPrefix = Podcast28925_PlaylistManager.getNamePrefix();
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYLIST_MANAGER_PREFIX", playlistPrefix);

        if (trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TITLE", trackTitle);
        }

        // A second PendingIntent that starts a LOAD of the saved playlist file goes along under
        // the PLAYLIST_LOAD_INTENT extra, with its own fresh request code so it never merges with
        // an earlier one.
        Intent loadIntent = Podcast28925_PlaylistManager.createLoadIntent(context, "Podcast28925_playlist.json");
        PendingIntent loadPending = PendingIntent.getService(context, RequestCodes.next(),
                loadIntent, 0);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYLIST_LOAD_INTENT", loadPending);

        return intent;
    }

    /**
     * Opens the episode screen for the tapped row through the interstitial ad helper, which
     * launches the wrapped intent.
     */
    @Override
    public final void onItemClick(int i) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (i < 0) {
            return;
        }

        // CLEAR_TOP reuses an episode screen that is already in the task and drops any screens
        // above it, and the row index is the only extra the intent carries.
        Intent intent = new Intent(this, Podcast28925_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", i);

        // Hand the playlist to the playlist manager for the episode screen.
        Podcast28925_PlaylistManager.setPlaylist(playlist);

        // The playlist itself is not put in the intent; it reaches the episode screen through the
        // static setPlaylist call just above, so that call must come before the launch.
        AdLoader.showInterstitial(this, new AdIntentAction(this, intent));

    }

    /**
     * Builds the share text for one item: its title, then in parentheses the album, the item's
     * artist field and a formatted date where present, then the URI, all wrapped in the
     * listening_to string. For title "Ep 3", album "Show", artist "Host" and a date it gives "Ep 3
     * (Show, Host, <date>) <uri>"; with a title and no details it gives "Ep 3 <uri>".
     */
    private String buildListeningText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String artist = audioItem.title;
            if (artist != null && artist.length() > 0) {
                String album = audioItem.album;
                String year = audioItem.artist;
                String isoTime = audioItem.date;
                // Each detail counts only when non-null and non-empty; the parentheses are added
                // only if at least one of the three is present.
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasTime = isoTime != null && isoTime.length() > 0;
                boolean hasDetails = hasAlbum || hasYear || hasTime;
                // Commas go only between details that are present, so album and date give "(Show,
                // <date>)" and a date alone gives "(<date>)".
                if (hasDetails) {
                    artist += " (";
                    if (hasAlbum) {
                        artist += album;
                        if (hasYear) {
                            artist += ", " + year;
                        }
                        if (hasTime) {
                            Date date = DateParser.parse(isoTime);
                            artist += ", " +
                                    DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        artist += year;
                        if (hasTime) {
                            Date date = DateParser.parse(isoTime);
                            artist += ", " +
                                    DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasTime) {
                        // The ISO date text is parsed and formatted as an abbreviated,
                        // locale-aware date with no time of day.
                        Date date = DateParser.parse(isoTime);
                        artist += DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE |
                                        DateUtils.FORMAT_ABBREV_ALL);
                    }
                    artist += ")";
                }

                // The text is never empty here because the title was not, so the space always
                // separates it from the URI.
                if (artist.length() > 0) {
                    artist += " ";
                }
                artist += audioItem.uri;
                text = artist;

            } else {
                // Without a title the text is just the URI, or stays empty when the URI is also
                // empty; either way the result goes through listening_to below.
                String title = audioItem.uri;
                if (title != null && title.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Saves the pending ringtone request, then makes sure storage write permission is granted. If
     * it already is, the ringtone is set at once and the pending state is cleared. If not, the
     * runtime request is made, after an explanation dialog when the system asks for one, and
     * onRequestPermissionsResult finishes the work.
     */
    private void requestRingtonePermissionAndSet(int pendingRequestType, int pendingTrackIndex) {
        this.pendingRequestType = pendingRequestType;
        this.pendingTrackIndex = pendingTrackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The request code used for the runtime request is the pending type, so the result
        // callback can tell which sound kind to set without any other state.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {

                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Request the permission
                                        ActivityCompat.requestPermissions(Podcast28925.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Podcast28925.this.pendingRequestType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        // No permission.
                                        Podcast28925.this.pendingRequestType = -1;
                                        Podcast28925.this.pendingTrackIndex = -1;
                                        break;
                                    }
                                    default: {
                                        // No permission.
                                        Podcast28925.this.pendingRequestType = -1;
                                        Podcast28925.this.pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // No permission.
                                Podcast28925.this.pendingRequestType = -1;
                                Podcast28925.this.pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestType);
                // Let the onRequestPermissionsResult function finish processing the intent.
            }
        } else {
            // Permission has already been granted
            switch (pendingRequestType) {
                // Types 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm
                // types; any other value sets nothing.
                case 1: {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // No outstanding permission requests.
            this.pendingRequestType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Finishes a storage permission request: codes 1 to 3 set the pending row as the matching
     * sound type when granted, and every other code goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty grant array, which arrives when the request was interrupted, counts as
                // a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // No outstanding permission requests.
        pendingRequestType = -1;
        // The pending request is cleared after every result, granted or not, so a later unrelated
        // result cannot reuse it.
        pendingTrackIndex = -1;
    }

    /**
     * Starts the playlist manager to load the saved playlist file, passing how old a saved copy
     * may be; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {

        Intent i = new Intent("com.ValraDex.Humood_Al_Khudher.Podcast28925.PlaylistManager.action.LOAD",
                null, this, Podcast28925_PlaylistManager.class);

        // Which playlist to load
        i.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME", "Podcast28925_playlist.json");

        // How old is too old.
        i.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        // onCreate passes 0 when the track info dialog is or was showing, and 86400000 ms (24 × 60
        // × 60 × 1000, one day) otherwise; onRestart always passes one day.
        startService(i);
    }

    /**
     * Continues the ringtone flow after the write-settings screen opened with request code 50 in
     * requestWriteSettingsPermission returns.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // The outcome is read from canWriteSettings rather than resultCode; when the
            // permission is now granted, the same request moves on to the storage permission step,
            // otherwise it is dropped.
            case 50: {
                // Re-check permission when returning from app settings.
                if (canWriteSettings()) {
                    // The request continues only when both the type and the index survived; a
                    // cleared pair means the user backed out earlier.
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        requestRingtonePermissionAndSet(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player controls. Play, pause and stop always go to the service; previous and
     * next go to the service only when it holds this playlist, and otherwise just move the list's
     * own current row.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {

                // Play / resume playback
                if (audioService != null) {
                    // Playing hands this playlist to the service first, so the index sent next
                    // refers to this list; with no playlist the index sent is 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent i = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    i.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
                    startService(i);

                    eventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {

                // Pause
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

            } else if (id == R.id.stop) {

                // Stop
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

            } else if (id == R.id.prev) {

                // Play previous track
                if (isPlayingThisPlaylist()) {
                    // The service moves the track itself only when it is on this playlist;
                    // otherwise moving the local current index changes which row the next play
                    // starts from without touching what the service plays.
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    // Without a playlist there is nothing to move, so the user gets the
                    // no-playlist error instead.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {

                // Play next track
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.TrackAdvance.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {

                // Shuffle setting: the new mode and message are computed but not applied.
                Playlist.ShuffleMode mode;
                String toastText;

                // The mode read here comes from getShuffleMode, which gives SEQUENTIAL, so this
                // branch picks SHUFFLE and the shuffle-on text.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    toastText = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastText = getString(R.string.audio_shuffle_is_off);
                }

            } else if (id == R.id.indicator_repeat) {

                // Change repeat setting.
                Playlist.RepeatMode mode;
                String toastText;

                // Each tap moves the repeat mode one step around OFF → ONE_TRACK → ALL_TRACKS →
                // OFF; with no playlist the current mode counts as OFF, so the first tap chooses
                // ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {

                    case OFF: {
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        toastText = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, toastText);
                        break;
                    }
                    case ONE_TRACK: {
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        toastText = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, toastText);
                        break;
                    }
                    case ALL_TRACKS: {
                        mode = Playlist.RepeatMode.OFF;
                        toastText = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, toastText);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Runs a row menu choice. onCreateItemContextMenu puts the action in the group id and the row
     * position in the item id, so each case reads its row from the item id. Unknown groups and
     * items with id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // An item id of -1 marks an item that carries no row, so it is left to the superclass.
        if (item.getItemId() != -1) {

            final int index = item.getItemId();
            switch (item.getGroupId()) {

                case 1: {

                    // Make a ringtone
                    if (ringtoneAllowed) {
                        // Setting a sound needs two permissions in turn: system write-settings
                        // first, through a settings screen when missing, then storage writing
                        // through requestRingtonePermissionAndSet.
                        if (canWriteSettings()) {
                            requestRingtonePermissionAndSet(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }

                    break;
                }
                case 2: {

                    // Make a notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermissionAndSet(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                }

                case 3: {
                    // Make an alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermissionAndSet(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                }

                case 4: {

                    // Share
                    if (shareAllowed) {
                        // Exactly one of errorResourceId and shareIntent ends up set: a missing
                        // playlist or row gives a toast, and a found row gives a share chooser.
                        int errorResourceId = 0;
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {

                                // Falls back to an app-name message when the listening text is
                                // empty.
                                String listeningText = buildListeningText(audioItem);
                                if (listeningText.length() == 0) {
                                    listeningText = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, themeColor));
                                }

                                // Plain-text ACTION_SEND, so any app that accepts shared text can
                                // take it.
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);

                            } else {
                                errorResourceId = R.string.error_could_not_get_selected_item;

                            }
                        } else {
                            errorResourceId = R.string.error_no_playlist;
                        }
                        if (errorResourceId != 0) {
                            Toast.makeText(this, errorResourceId, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }

                    break;
                }
                // Recording the item and showing DIALOG_WORKING is enough; onPrepareDialog sees
                // gettingTrackInfo and starts the right metadata task.
                case 6: {
                    // Get info about this episode.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            gettingTrackInfo = audioItem;
                            showDialog(DIALOG_WORKING);
                        }
                    }
                    break;
                }
                case 11: {
                    // Play and download the episode.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Only remote items that are not live streams can be downloaded, because a
                        // live stream has no end to save.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            String trackTitle = audioItem.title;
                            // A fresh request code gives this row its own PendingIntent, so two
                            // download-and-play requests keep their own track indices.
                            int requestCode = RequestCodes.next();
                            PendingIntent pendingIntent = playPendingIntent(this, playlist, index, trackTitle, requestCode);
                            if (pendingIntent != null) {
                                // It passes the play PendingIntent as the autoplay intent for when
                                // the download finishes.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    // When the cache service is not bound, the same request goes
                                    // as a DOWNLOAD intent to the service class with the URI,
                                    // AUTOPLAY true and the play PendingIntent.
                                    Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY", true);
                                    intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                eventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    // Download the episode.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // A plain download with no autoplay; the intent path sets AUTOPLAY
                            // false and attaches no PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false);
                            } else {
                                Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancel the download
                    if (playlist != null && audioCacheService != null) {
                        // Cancelling needs the bound service; when it is not bound the choice does
                        // nothing.
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // With no statements and no break, Stream falls through into Play, so both choices
                // run playEpisode for the row.
                case 14: {
                    // Stream the episode.
                }
                case 15: {
                    // Play the episode.
                    playEpisode(index);

                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 16: {

                    // Pause
                    boolean isPlaying = audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                    // Pause and stop act only when the service holds this playlist and this row is
                    // its current track; the service is marked active before the action is sent.
                    if (isPlaying) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }

                case 17: {

                    // Stop
                    boolean isPlaying = audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                    if (isPlaying) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }

                case 18: {

                    // Rewind
                    if (audioService != null && playlist != null) {
                        // Rewind resets the saved resume position and, for the track now loaded in
                        // the player, also seeks it to 0; the list is redrawn only when one of
                        // these happened.
                        boolean refresh = false;
                        // A row counts as current when the service holds this playlist and this
                        // row is its current index; only then is the live player seeked.
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                        if (isCurrent) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setValue(playlist.getUri(index), 0);
                            }
                            refresh = true;
                        } else if (audioCacheService != null) {
                            // For any other row only the stored resume position is zeroed, which
                            // is the SEEK_TO value playEpisode sends next time; without a bound
                            // cache service nothing changes.
                            audioCacheService.setValue(playlist.getUri(index), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 19: {
                    // Delete the cached file for the episode
                    if (playlist != null) {
                        // Deleting uses the bound service when there is one and otherwise sends a
                        // DELETE intent with the URI to the service class; the DELETED broadcast
                        // then shows a toast.
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Unknown group ids go to the superclass, and its answer is returned as is.
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }

        // Each group handled above reports the item as consumed, even when its checks led to no
        // action.
        return true;
    }

    /**
     * Sets up the list, restores the saved dialog and refresh state, reads the autoplay row on a
     * fresh launch, and then gets a playlist either straight from resources or through the
     * playlist manager service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The LocalBroadcastManager is needed before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast28925_activity_title);

        // The RecyclerView and layout manager are set up before any playlist exists, because
        // setupAdapter and the scroll restore use them.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means unset, so the value is looked up once and kept.
        if (themeColor == -1) {
            themeColor = AppUtils.getAppTitleId(this);
        }

        boolean refreshingTrackInfo = false;
        // Every key read below is written in onSaveInstanceState; missing strings come back null
        // and the scroll offset defaults to 0.
        if (savedInstanceState != null) {

            // Restore the showing track info dialog flag
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // Restore the last bad html
            lastBad7Html = savedInstanceState.getString("LastBad7Html");

            // Restore the track we're getting info about.
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");

            // If we are or were getting the track info, refresh it.
            if (gettingTrackInfo != null) {
                refreshingTrackInfo = true;
            }

            // Restore the track info dialog contents
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // List refresh status
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh launch, so rotating the screen does not
        // restart a track the user has since changed.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay of the first track, if any, is done when the audio service is
        // connected and ready to play.
        autoPlayFirst = false;

        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so nothing new is started; otherwise this screen decides now how to get one.
        if (!Podcast28925_PlaylistManager.isLoadingOrExpanding(this)) {
            // Load an expandable playlist from file; otherwise build the playlist now.

            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28925_track_types,
                    R.array.Podcast28925_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // If the track info dialog was showing or being fetched, the load is called with 0
                // instead of one day.
                boolean onlyExpandedStatusIsAcceptable = showingTrackInfo || refreshingTrackInfo;
                long maxAge = onlyExpandedStatusIsAcceptable ?
                        0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // A playlist that cannot be expanded is built at once from the four resource
                // arrays and shown; onServiceConnected joins it with the service later, since the
                // service is usually not bound yet.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Podcast28925/podcast_playlist_6";
                builder = builder.fromResources(this, R.array.Podcast28925_track_files,
                        R.array.Podcast28925_track_titles,
                        R.array.Podcast28925_track_descriptions,
                        R.array.Podcast28925_track_types);
                // Built playlists start with the shuffle mode from getShuffleMode and repeat off,
                // and record the episode activity's class name.
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.activityClassName = "com.ValraDex.Humood_Al_Khudher.Podcast28925_Episode";
                playlist = builder.build();
                setupAdapter();
            }
        } else {
            // On a fresh start while the manager is busy, the expandable flag is worked out again;
            // after recreation it already came from the saved state.
            if (savedInstanceState == null) {

                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28925_track_types,
                        R.array.Podcast28925_track_files);
                needRefresh = playlistExpandable;

            }
            // Only an expansion, not a load, shows the refresh spinner.
            if (Podcast28925_PlaylistManager.isExpanding(this)) {
                // If we find an expanding playlist, start the animation
                startRefreshAnimation();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the banner ad into the content ad layout; onDelayedAdLoad calls this again later.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Saves the display rotation; the value is only read when a default display is returned.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

    }

    /**
     * Gives the base activity the audio_main layout to inflate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28925_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent activity class names come from the activity_000_classes resource array.
     */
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
        // Delegates to the shared static helper with the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * An -1 color means no swatch, so the last known toolbar color is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
        }
    }

    /**
     * Callback for creating dialogs.
     *
     * @param id The id of the dialog to be created.
     * @return The new dialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        // Builds the two managed dialogs. The info dialog keeps its inflated view in trackInfoView
        // for onPrepareDialog to fill each time, and both of its ways out clear showingTrackInfo.
        // The progress dialog's cancel stops the running fetch.
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so the dialog is not reopened or
                // saved as showing after the user closes it.
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                };
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, okListener)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            // An indeterminate spinner, since none of the metadata tasks report progress.
            case DIALOG_WORKING: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch, forgets the item and removes the dialog so
                        // it is rebuilt next time; with no task running the dialog simply closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_WORKING);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the list options menu, then removes the share and refresh items when they do
        // not apply.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Share appears as an action bar icon only when shareMenuVisible is set; otherwise the
        // item is removed from the menu.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Set up the refresh menu item
        // Only show the refresh menu item if it's possible to update the list.
        if (needRefresh) {

            // Keeps the refresh item and replays any spinner start that came before the menu
            // existed.
            refreshItem = menu.findItem(R.id.refresh);
            if (showRefreshProgress) {
                startRefreshAnimation();
            }
        } else {
            // The field is nulled along with the removed item so the spinner helpers only record
            // requests.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }


        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {

        // The task is cancelled so its callback cannot post showTrackInfoDialog and open a dialog
        // after the activity is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the options menu: the shuffle items are always passed on, the repeat items need
        // a playlist and show no toast, and refresh saves the scroll position before expanding
        // again. Whatever is not handled here goes to the superclass.
        boolean handled = true;
        switch (item.getItemId()) {
            // Both shuffle items report unhandled, so the superclass gets them.
            case R.id.shuffle_mode_on: {
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                handled = false;
                break;
            }
            // Repeat choices from the menu use a null message, so setRepeatMode shows no toast for
            // them.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.stop: {
                // Stop
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // The scroll position is saved first, because the expanded playlist's setupAdapter
            // restores it from preferences.
            case R.id.refresh: {
                saveScrollState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                break;
            }
            // The episode screen opens only under the same test onPrepareOptionsMenu uses to show
            // this item: the service holds this playlist and it has a current row; otherwise a
            // toast says there is no current track.
            case R.id.goto_current_track: {
                boolean sent = false;
                if (playlist != null && audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSameAs(serviceList);
                    int playlistPosition = playlist.getCurrentIndex();
                    if (samePlaylist && playlistPosition != -1) {
                        Intent i = new Intent(this, Podcast28925_Episode.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("TRACK_INDEX", playlistPosition);

                        // Hand the playlist to the playlist manager for the episode screen.
                        Podcast28925_PlaylistManager.setPlaylist(playlist);

                        startActivity(i);

                        sent = true;
                    }
                }
                if (!sent) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Share text prefers what the active service is playing, then this playlist's current
            // row, then a plain message with the app name.
            case R.id.share: {
                // Share the given strings using an Intent
                String statusText = "";
                // The service's now-playing text is used unless it is the no_track placeholder;
                // the current item's URI is then added after a space.
                if (audioService != null && audioService.isActive()) {

                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            statusText = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (statusText.length() > 0) {
                            statusText += " ";
                        }
                        statusText += audioItem.uri;
                    }
                } else if (playlist != null) {
                    // When the service is not active, a current row in this playlist is described
                    // with buildListeningText.
                    int playlistPosition = playlist.getCurrentIndex();
                    if (playlistPosition != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        statusText = buildListeningText(audioItem);
                    }
                }

                if (statusText.length() == 0) {
                    statusText = getString(R.string.listening_to,
                            AppUtils.getAppName(this, themeColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, statusText);
                startActivity(shareIntent);
                break;
            }
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }
            default:
                handled = false;
        }
        // Unhandled items, including both shuffle items, go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The scroll position is saved on every pause so the list can come back to it when the
        // adapter is next set up.
        super.onPause();
        // Clears the retain flag set in onRetainCustomNonConfigurationInstance, so it only marks
        // the pause that follows a retain.
        saveScrollState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        // Runs before every show of a managed dialog. For the info dialog it fills five sections
        // and hides empty ones. For the working dialog it starts the fetch that matches the item's
        // type.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Filling is skipped unless the dialog should be showing and its view exists.
            if (showingTrackInfo && trackInfoView != null) {

                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    String title;
                    // The title row is always shown and falls back to track_has_no_title; each
                    // other section hides its heading, line and text when its string is empty.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    text.setText(title);
                }

                // The artist, album, year, stream and description blocks repeat one pattern: show
                // heading, line and text with the value, or set all three to GONE.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                } else {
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
                } else {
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
                } else {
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
                } else {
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

                        // The scroll is posted so it runs after the dialog is laid out; a scrollTo
                        // before layout can be clamped to zero, which would lose the offset kept
                        // over rotation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The offset is 0 for a new dialog, since showTrackInfoDialog resets
                            // it, and the saved value after a rotation.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                    }
                } else {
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
        } else if (id == DIALOG_WORKING) {

            // With no item recorded, as after a cancel or a rebuild with no pending fetch, the
            // working dialog is just removed.
            if (gettingTrackInfo != null) {

                String audioSrc = gettingTrackInfo.uri;
                // Live streams get listener statistics from MetadataFetcher; assets and other
                // files get tag data from a file task.
                if (gettingTrackInfo.type.isLiveStream()) {
                    // A stream whose URI is the one recorded after the last failure, or whose URI
                    // is null, skips the fetch and shows the dialog with empty stream data.
                    if (differsFromLastBad7Html(audioSrc)) {
                        final AudioItem theItem = gettingTrackInfo;
                        gettingTrackInfo = theItem;
                        // Success shows the dialog with the stream data; a failure with code -3 or
                        // -1 only records the URI, so the next request for that stream skips the
                        // fetch.
                        MetadataFetcher.LoadListener callback =
                                new MetadataFetcher.LoadListener() {

                                    @Override
                                    public final void onMetadataLoaded(ListenerStats streamMetadata) {
                                        showTrackInfoDialog(theItem, streamMetadata, null);
                                    }

                                    @Override
                                    public final void onLoadError(String uri, int code) {
                                        // Only codes -3 and -1 record the uri.
                                        if (code == -3 || code == -1) {
                                            lastBad7Html = uri;
                                        }
                                    }
                                };

                        // The task is kept in trackInfoTask so the progress dialog's cancel and
                        // onDestroy can stop it.
                        MetadataFetcher task = new MetadataFetcher(callback);
                        this.trackInfoTask = task;
                        task.execute(audioSrc);
                    } else {
                        // Show the dialog without stream metadata.
                        ListenerStats streamMetadata = ListenerStats.empty();
                        // The empty stats make fillTrackInfo take its branch without stream data,
                        // so only the title and description appear.
                        showTrackInfoDialog(gettingTrackInfo, streamMetadata, null);
                    }
                } else {
                    final AudioItem theItem = gettingTrackInfo;
                    gettingTrackInfo = theItem;

                    TrackInfoListener callback = new TrackInfoListener() {

                        @Override
                        public final void onTrackInfo(TrackInfo info) {
                            showTrackInfoDialog(theItem, null, info);
                        }
                    };

                    // Bundled assets are read through an asset file descriptor; anything else is
                    // given to RemoteMetadataTask by URI.
                    if (gettingTrackInfo.isAsset()) {
                        AssetMetadataTask assetTrackInfoTask = new AssetMetadataTask(callback);
                        trackInfoTask = assetTrackInfoTask;

                        try {
                            String assetName = theItem.uri;
                            // A non-empty playlist folder is put in front of the asset name:
                            // folder "audio" and URI "ep1.mp3" open "audio/ep1.mp3".
                            String audioFolder = playlist.folder;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                assetName = audioFolder + "/" + assetName;
                            }

                            assetTrackInfoTask.execute(getAssets().openFd(assetName));
                        } catch (IOException e) {
                            e.printStackTrace();

                            // We couldn't get the track information.
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_WORKING);
                                        showTrackInfoDialog(theItem, null, null);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteMetadataTask localInfoTask = new RemoteMetadataTask(callback);
                        trackInfoTask = localInfoTask;
                        localInfoTask.execute(audioSrc);
                    }
                }
            } else if (handler != null) {
                // Posted so the working dialog is removed only after the current show finishes,
                // instead of during its own preparation.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_WORKING);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hide the current track item until there is a current track.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        // The go-to-current-track item is visible only when the service holds this playlist and it
        // has a current row, the same test that item's handler uses.
        if (item != null) {
            boolean enable = false;
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(serviceList);
                int playlistPosition = playlist.getCurrentIndex();
                if (samePlaylist && playlistPosition != -1) {
                       enable = true;
                }
            }
            item.setVisible(enable);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists need refreshing here; one built in onCreate is already
        // current.
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            // An EXPANDED status starts a new expansion, and a SAVED status reloads the saved file
            // if it is less than a day old; other statuses leave the list as it is.
            PlaylistManagerStatus status = Podcast28925_PlaylistManager.getStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Marks that this instance is being carried over a configuration change; onPause clears
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes every value that onCreate reads back, so the info dialog, its fetch and the
        // refresh state survive recreation.
        super.onSaveInstanceState(outState);

        // Remember the track that we were getting information about.
        if (gettingTrackInfo != null) {
            // A fetch in progress is saved so the new instance starts it again.
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is taken only while it is showing; otherwise no offset is
        // saved and the restore uses 0.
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
        outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binds the audio and cache services when they are not already bound or pending, and
        // registers the four local receivers that are not registered yet.
        super.onStart();
        // The default play mode is read again each start so preference changes made elsewhere take
        // effect here.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // audioBindRequested covers the gap between bindService and onServiceConnected, so a quick
        // stop and start does not bind twice. onStop clears it when it unbinds.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;

            // Note that the AudioService will not be started until something uses this intent,
            // either starting the service or binding to it.
            Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection,
                    BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running on its own after this
        // screen unbinds in onStop; BIND_IMPORTANT raises its priority while bound.
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;

            // Start the cache service and bind to it.
            Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection,
                    BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else {
            // When already bound, the index files are reopened here, because the connection
            // callback that normally does this will not run again.
            if (cacheBound && audioCacheService != null) {
                // Open the indexes if we're already bound.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeAndDeleteFile("Podcast28925_cache.dat");
            }
        }

        // These receivers use LocalBroadcastManager, so they only get broadcasts sent inside this
        // app's process.
        if (cacheReceiver == null) {
            // Listen for cache service broadcasts
            IntentFilter filter =
                    new IntentFilter("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DELETED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.LOADED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ERROR");
            // Filters that name a category only match intents that carry it, so the senders must
            // add CATEGORY_DEFAULT for these broadcasts to arrive.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Audio service broadcasts: state, now-playing text, position, track change and error.
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.ValraDex.Humood_Al_Khudher.broadcast.STATE_CHANGED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.POSITION_CHANGED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.TRACK_CHANGED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Outcomes of the ringtone service: success or error.
        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.ValraDex.Humood_Al_Khudher.Podcast28925.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.Podcast28925.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.Podcast28925.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.Podcast28925.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.Podcast28925.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        // Undoes onStart step by step: saves the playlist, stops the sync, unbinds both services,
        // unregisters the receivers and releases view references.
        super.onStop();

        // The playlist is saved only when no save or expansion is already running in the manager,
        // so two writers do not overlap on the file.
        if (playlistExpandable && !Podcast28925_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync is cancelled before the cache service is unbound, because it reads and writes
        // that service from a background thread.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that was requested but never connected is still unbound, because bindService
        // registered the connection when it was called.
        if (audioBound || audioBindRequested) {
            unbindService(audioServiceConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        // The adapter lets go of the cache before the service reference is dropped, so no redraw
        // reads an unbound service.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheListing((CacheListing) null);
        }

        // Saving is requested before unbinding, while audioCacheService still refers to the bound
        // service.
        AudioCacheService.requestSave(this, audioCacheService);

        // Clearing both flags lets the next onStart start and bind the cache service again.
        if (cacheBound || cacheStarted) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Release view references.
        trackTitleView = null;
        // The seek bar reference goes too, so progressRunnable and POSITION_CHANGED handling do
        // nothing until it is set again.
        seekBar = null;
        // Collapses the spinner and clears any stored start request.
        stopRefreshAnimation();

    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * True when the service holds a playlist equal to this one, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Builds a row's context menu: the group id is the action code onContextItemSelected switches
     * on, and the item id is the row position. Entries that depend on cache or playback state are
     * only added while the cache service is bound; otherwise the menu has only its header and,
     * when allowed, share.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Rows outside the playlist get no menu entries at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // All download, play, pause, stop, rewind and delete entries need the cache service to
            // read the row's state.
            if (audioCacheService != null) {

                // This branch covers remote items not yet downloaded: download, cancel, stream,
                // pause, stop and rewind.
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() &&
                        !audioCacheService.isDownloaded(audioItem.uri)) {

                    if (downloadEnabled) {
                        CacheItem.CacheState status = audioCacheService.getState(audioItem.uri);
                        // Downloading is offered only when the row is not QUEUED, DOWNLOADING,
                        // DOWNLOADED or PLAYING; "download and play" is also hidden while
                        // STREAMING.
                        boolean canDownload = status != CacheItem.CacheState.QUEUED
                                && status != CacheItem.CacheState.DOWNLOADING
                                && status != CacheItem.CacheState.DOWNLOADED
                                && status != CacheItem.CacheState.PLAYING;

                        if (canDownload) {
                            // For example, a STREAMING row gets only the plain download entry,
                            // while a row in NONE gets both.
                            if (audioCacheService.getState(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel appears only while the download is running.
                    if (audioCacheService.getState(audioItem.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    // Streaming is offered unless the row is already STREAMING, DOWNLOADING,
                    // DOWNLOADED or PLAYING, so a QUEUED row still gets a Stream entry.
                    CacheItem.CacheState streamStatus = audioCacheService.getState(audioItem.uri);
                    boolean canStream = streamStatus != CacheItem.CacheState.STREAMING
                            && streamStatus != CacheItem.CacheState.DOWNLOADING
                            && streamStatus != CacheItem.CacheState.DOWNLOADED
                            && streamStatus != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    // Pause, stop and the live rewind need the service to hold this playlist with
                    // this row current, and they read the service's playing and paused flags.
                    boolean demoIsCurrent = (audioService != null && playlist.isSameAs(audioService.getPlaylist())) &&
                            playlist.isCurrentIndex(position);
                    if (demoIsCurrent && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (demoIsCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // For rows that are not current, rewind appears only when a resume
                        // position above 0 is saved for the URI.
                        if (audioCacheService.getValue(audioItem.uri) > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // This branch covers local files and downloaded items, and it reads play state
                    // from the playlist's state field instead of the service flags.
                    boolean demoIsCurrent = (audioService != null && playlist.isSameAs(audioService.getPlaylist())) &&
                            playlist.isCurrentIndex(position);
                    AudioService.PlaybackState state = playlist.state;
                    // Play is hidden only when this row is current and the state is Playing.
                    if (!demoIsCurrent || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }

                    // For the current row, pause appears while Playing or Preparing, stop in any
                    // state but Stopped, and rewind when the player position is above 0.
                    if (demoIsCurrent) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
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

                    // Delete appears only for rows with a downloaded copy.
                    if (audioItem != null && audioCacheService.isDownloaded(audioItem.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for any valid row when allowed, even while the cache service is
            // unbound.
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist, saves it in preferences and shows the
     * message when there is one. PlaylistManagerReceiver later reads the saved mode through
     * AudioService.storedRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // The mode's enum name is stored under REPEAT_MODE in a preferences file private to the
        // app; commit writes it before returning.
        SharedPreferences sharedPrefs = getSharedPreferences(
                "com.ValraDex.Humood_Al_Khudher.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // The toast is made once and its text replaced after that, so rapid taps update
                // one toast.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * OFF is the default passed to storedRepeatMode when no mode is saved, and it is the mode
     * given to every expanded playlist.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Puts the current playlist into the list: it creates the adapter once and swaps in the
     * playlist on later calls. It then restores the scroll position and runs any pending autoplay,
     * provided the service is bound.
     */
    private void setupAdapter() {

        // Nothing can be shown before onCreate has found the RecyclerView.
        if (recyclerView == null) {
            return;
        }

        // The first adapter takes the cache service as it is, possibly null; the cache connection
        // callback supplies it later.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast28925));
        } else {
            // A reused adapter keeps its cache listing unless a bound service is there to refresh
            // it.
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheListing(audioCacheService);
                }
            }
        }

        // Restored on every playlist change, using the row index saveScrollState wrote.
        restoreScrollPosition();

        // Without a bound service the autoplay flags stay set, and onServiceConnected runs them
        // once the service is bound.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay never interrupts playback: it starts only when the service is stopped,
                // or paused on a different playlist. If the service is playing anything, the
                // request is dropped and the flags are still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playEpisode(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {

                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playEpisode(0);
                }
            } else {
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Gives SEQUENTIAL; built and expanded playlists, and loaded ones in PlaylistManagerReceiver,
     * all take their shuffle mode from here.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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
     * False for a null URI and for the URI recorded after the last failed stream fetch; only then
     * is the stream fetch skipped.
     */
    private boolean differsFromLastBad7Html(String streamUri) {
        return streamUri != null && !streamUri.equals(lastBad7Html);
    }

    /**
     * True only when the name is non-empty and the path the cache service gives for it exists on
     * disk; a null service or name gives false.
     */
    private boolean isCachedFile(AudioCacheService service, String url) {
        return service != null && url != null && url.length() > 0
                && new File(service.getFilePath(url)).exists();
    }

    /**
     * Hands a playlist to the audio service, keeping the service's current track
     * when it is playing an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens until both the service and the new playlist exist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                // When the service's playlist does not match the current one, the current track is
                // carried into the new playlist, but only if the service playlist equals the new
                // one; a service on an unrelated playlist is left unchanged.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept while it still points at the item the
                    // service is playing; otherwise the playing item is found in the new list,
                    // first as the same object and then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, if the service index is -1 but the playing item's URI sits at
                    // row 2 of the new list, row 2 becomes current.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not found (-1) or out of range leaves the new playlist's
                    // current row as it is.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The play state is copied whenever the service has a playlist, so the rows show
                // what the player is doing.
                newPlaylist.state = audioService.getState();
            }
            // The new playlist is handed over in every case that gets past the early return,
            // including when the service had none.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Explains why system write-settings access is needed. OK opens that settings page for this
     * package, and onActivityResult continues with code 50; cancel, back or any other button drops
     * the pending request.
     */
    private void requestWriteSettingsPermission(final int pendingRequestType, final int pendingTrackIndex) {
        this.pendingRequestType = pendingRequestType;
        this.pendingTrackIndex = pendingTrackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE: {
                                // Show the app's settings page
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Narrows the settings page to this package so the user lands on
                                // its toggle directly.
                                intent.setData(Uri.parse("package:com.ValraDex.Humood_Al_Khudher"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // No permission.
                                Podcast28925.this.pendingRequestType = -1;
                                Podcast28925.this.pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                // No permission.
                                Podcast28925.this.pendingRequestType = -1;
                                Podcast28925.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // No permission.
                        Podcast28925.this.pendingRequestType = -1;
                        Podcast28925.this.pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Starts the playlist in the current player.
     *
     * @param index Play from this position.
     */
    private void playEpisode(int index) {

        // Makes the row current, then sends the service a PLAY for it with the saved resume
        // position. If the adapter has no item at that row, only the current index changes.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter, so the row must match what the list shows.
        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        final AudioItem selection = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (selection != null) {
            if (audioService != null) {

                // The service is given this playlist and marked active before the play intent, so
                // the index in the intent refers to this list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);

                Intent i = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                i.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", index);

                // Resume from the cached position, if any.
                int trackTime = 0;
                // A stored position of 0 or more is sent as SEEK_TO; a saved 90000 makes playback
                // resume at that point instead of the start.
                if (audioCacheService != null) {
                    trackTime = audioCacheService.getValue(selection.uri);
                    if (trackTime >= 0) {
                        i.putExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_TO", trackTime);
                    }
                }

                // Start and bind just in case there isn't currently a service connection.
                startService(i);

                // Dropping the cached view makes the next status update look the track title view
                // up again.
                trackTitleView = null;

                // The play intent is also used to bind when no connection exists yet, so the list
                // gets the service's callbacks for this playback.
                if (!audioBound) {
                    audioBindRequested = true;
                    bindService(i, audioServiceConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid row, not a live stream and, for
     * ringtones, a phone radio; the first check that fails shows a toast and stops. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the sound type.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // Invalid indices give a null item, which gets the could-not-get-item toast.
        AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        // Live streams have no file to copy, so they cannot become a sound.
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Notification and alarm sounds are allowed without a phone radio; only ringtones need
        // one.
        if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Gives the readable name used in the failure toasts; other values throw, and the callers here
     * only pass the three RingtoneManager types.
     */
    private String getTypeName(int ringtoneType) {
        int typeId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(typeId);
    }

    /**
     * Gives "podcast_event", the lower-cased type name with "_event" added.
     */
    private static String eventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Stores the first fully visible row in this activity's private preferences, together with the
     * playlist's state name and current row. Only the row index is read back, by
     * restoreScrollPosition.
     */
    private void saveScrollState() {

        if (layoutManager != null) {

            // Save the scroll position to the preferences.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for an empty list or one with no fully visible row, is saved as 0 so
            // the restore scrolls to the top.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            // Written with commit, so the value is on disk before onPause returns.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Restore the scroll position
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                // Scrolls to the saved row, defaulting to the top; the layout manager clamps rows
                // beyond the end of a shorter list.
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Looks the time label up on first use and silently skips when the layout has none.
     */
    private void showCurrentTime(String currentTime) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTime);
        }
    }

    /**
     * Stores the text first so it is saved even when no title view is present to show it.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Before API 23, WRITE_SETTINGS is granted at install, so only newer versions need
        // Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private void startCacheSync() {
        // cancel(true) also interrupts the old task's thread; its loop stops at the next
        // isCancelled check and its onPostExecute is skipped.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        // Each AsyncTask can run only once, so every sync needs a new instance.
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it after
     * expanding; the result arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and the spinner
     * runs until one of them ends it.
     */
    private void expandPlaylist() {

        Intent i = new Intent("com.ValraDex.Humood_Al_Khudher.Podcast28925.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast28925_PlaylistManager.class);

        // Put a container playlist in the PlaylistManager. It will be filled in
        // and returned to its original client.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The container carries the same path, source, modes and episode class as a playlist built
        // in onCreate, so the expanded list is set up the same way.
        builder.path = "Podcast28925/podcast_playlist_6";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.ValraDex.Humood_Al_Khudher.Podcast28925_Episode";
        Podcast28925_PlaylistManager.setPlaylist(builder.build());

        // Which resources to load
        i.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28925_track_files);
        // Resource ids, not contents, go in the intent; the manager reads the arrays itself.
        i.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast28925_track_titles);
        i.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast28925_track_descriptions);
        i.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast28925_track_types);

        // Which playlist to load
        i.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME", "Podcast28925_playlist.json");

        // Save the playlist to disk when it has been expanded.
        i.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The container must be in place through the static setPlaylist before the service starts,
        // because the intent does not carry it.
        startService(i);

        startRefreshAnimation();
    }

    /**
     * Asks the playlist manager to write the current playlist to the JSON file; the playlist goes
     * through the static setPlaylist because the intent carries only the file name.
     */
    private void savePlaylist() {

        Intent i = new Intent("com.ValraDex.Humood_Al_Khudher.Podcast28925.PlaylistManager.action.SAVE", null, this,
                Podcast28925_PlaylistManager.class);

        // Which playlist to save
        i.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME", "Podcast28925_playlist.json");

        Podcast28925_PlaylistManager.setPlaylist(playlist);

        startService(i);
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts; neither
     * branch changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Installs playlists that the playlist manager loaded or expanded, starts an expansion when
     * there was nothing to load, and stops the spinner when an expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ValraDex.Humood_Al_Khudher.Podcast28925.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided before the playlist is replaced, because it compares the service's
                // playlist with the old one: the service is updated when bound and holding no
                // playlist or one equal to the old one.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                // Loaded playlists get the repeat mode saved in preferences (OFF when none), expanded
                // ones repeat OFF; both get the mode returned by getShuffleMode.
                Playlist.RepeatMode repeatMode = AudioService.storedRepeatMode(Podcast28925.this, getRepeatMode());
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A null result leaves the current list in place and skips all service and menu
                // updates.
                Playlist loaded = Podcast28925_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Moving the service's current track into the new list comes before
                    // setupAdapter, so the first draw shows the right current row.
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    // The loaded list is written back, so the file keeps the repeat and shuffle
                    // modes just applied.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

            } else if ("com.ValraDex.Humood_Al_Khudher.Podcast28925.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // With no usable saved copy, the list is fetched fresh instead.
                expandPlaylist();

            } else if ("com.ValraDex.Humood_Al_Khudher.Podcast28925.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as LOADED, except the repeat mode is always OFF and this screen does
                // not save, because the expand request asked the manager to save afterwards.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Podcast28925_PlaylistManager.getPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops once an expansion finishes, whether or not a playlist came
                // back.
                stopRefreshAnimation();

            } else if ("com.ValraDex.Humood_Al_Khudher.Podcast28925.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ValraDex.Humood_Al_Khudher.Podcast28925.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The status arrives as an enum name in a string extra.
                String statusName = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistManagerStatus. Only ERROR_EXPANDING stops the spinner.
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Matches the cache index to the playlist on a background thread, reading this activity's
     * playlist and services. It fixes the downloaded flag where the file is missing or present,
     * and with the audio service bound it also starts queued downloads and mirrors the player
     * state on the current row. It returns Boolean true when any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {

        public CacheSyncTask() {

        }

        /**
         * Returns true if this resulted in a change to the index.
         **/
        @Override
        protected final Object doInBackground(Object[] params) {

            // The service is read into a local once, so the task keeps one reference even if
            // onStop clears the field during the run.
            final AudioCacheService audioCacheService = Podcast28925.this.audioCacheService;
            boolean changedIndex = false;
            // Without both a playlist and a cache service there is nothing to compare, and the
            // result is false.
            if (playlist != null && audioCacheService != null) {

                // connected is true when StorageUtils reports external storage available, and
                // isCellularPhone is true when it reports auto-download on; the checks below use
                // them under these names.
                boolean connected = StorageUtils.isExternalStorageAvailable();
                boolean isCellularPhone = StorageUtils.isAutoDownloadEnabled();

                // The audio service decides which scan runs; without it only the downloaded-flag
                // fixes are made.
                if (audioService != null) {
                    boolean demoIsCurrent = playlist.isSameAs(audioService.getPlaylist());

                    // Get the current track.
                    AudioItem currentAudioItem = (demoIsCurrent) ?
                            audioService.getCurrentItem() : AudioItem.empty();

                    // The loop checks isCancelled on each row so a newer sync or onStop can stop
                    // it early.
                    int listSize = playlist.size();
                    for (int i = 0; i < listSize && !isCancelled(); i++) {

                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String downloadUrl = audioItem.uri;
                            // The current item is the service's only when it holds this playlist;
                            // otherwise an empty item is used, which no row is expected to match.
                            boolean isMatch = audioItem.isSameAs(currentAudioItem);

                            // Rows without a cache entry skip the fixes and go on to the
                            // current-track check.
                            if (audioCacheService.contains(downloadUrl)) {
                                CacheItem item = audioCacheService.getItem(downloadUrl);
                                // A row marked downloaded whose file is missing, or whose storage
                                // is unavailable, loses its downloaded flag.
                                if (item.downloaded) {
                                    // Handle a broken cache file.
                                    if (!connected || !isCachedFile(audioCacheService, item.fileName)) {
                                        audioCacheService.setDownloaded(downloadUrl, false);
                                        changedIndex = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Handle a downloaded file
                                    if (connected && isCachedFile(audioCacheService, item.fileName)) {
                                        // A DOWNLOADED state with the flag unset gets the flag
                                        // when the file exists and is reset to NONE when it does
                                        // not; either way the index counts as changed.
                                        audioCacheService.setDownloaded(downloadUrl, true);
                                    } else {
                                        audioCacheService.setState(downloadUrl, CacheItem.CacheState.NONE);
                                    }
                                    changedIndex = true;
                                }

                                // Handle playlist status fix ups.
                                CacheItem.CacheState status = item.state;
                                // Queued downloads are started here only when
                                // StorageUtils.isAutoDownloadEnabled() is true, and only for remote,
                                // non-live items. A PLAYING or STREAMING state on anything but the
                                // current track is reset to STOPPED, because only one track can be
                                // playing.
                                if (isCellularPhone && status == CacheItem.CacheState.QUEUED) {

                                    // Start the queued download.
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.download(audioItem.uri, false);
                                    }

                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!demoIsCurrent || !isMatch)) {

                                    // Only the current track can be playing.
                                    audioCacheService.setState(downloadUrl, CacheItem.CacheState.STOPPED);
                                    changedIndex = true;
                                }
                            }

                            // This is the current track.
                            if (demoIsCurrent && isMatch) {
                                // Mirror the current player state.
                                CacheItem.CacheState state;
                                // The current row copies the player: STREAMING or PLAYING while it
                                // plays, PAUSED while paused.
                                if (audioService.isPlaying()) {
                                    state = audioService.isStreaming() ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                } else if (audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    // When the player is neither playing nor paused, the row's
                                    // cache state is left as it is.
                                    continue;
                                }

                                // Written after the reset above so the current track ends with the
                                // live state; each write marks the index changed.
                                audioCacheService.setState(downloadUrl, state);
                                changedIndex = true;
                            }
                        }
                    }
                } else {

                    // Scan the playlist, looking for any broken states.
                    int listSize = playlist.size();
                    // Without the audio service only the downloaded-flag fixes run; queued
                    // downloads and play states are left until the service connects and a new sync
                    // starts.
                    for (int i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String downloadUrl = audioItem.uri;
                            if (audioCacheService.contains(downloadUrl)) {
                                CacheItem item = audioCacheService.getItem(downloadUrl);
                                if (item.downloaded) {
                                    // Handle a broken cache file.
                                    if (!connected || !isCachedFile(audioCacheService, item.fileName)) {
                                        audioCacheService.setDownloaded(downloadUrl, false);
                                        changedIndex = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Handle a downloaded file
                                    if (connected && isCachedFile(audioCacheService, item.fileName)) {
                                        audioCacheService.setDownloaded(downloadUrl, true);
                                    } else {
                                        audioCacheService.setState(downloadUrl, CacheItem.CacheState.NONE);
                                    }
                                    changedIndex = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            // The Boolean tells onPostExecute whether the list needs redrawing.
            return changedIndex;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after the scan; cancelled tasks and unchanged indexes do not
         * redraw.
         */
        @Override
        protected final void onPostExecute(Object result) {
            if (!isCancelled()) {
                if ((Boolean) result) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Updates the list and controls from audio service broadcasts, ignoring them unless the
     * service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            int playerType = 0;

            // Broadcasts about another playlist are dropped before any action is read.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // A state change redraws every row, since each row shows its playback state.
            if ("com.ValraDex.Humood_Al_Khudher.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.STATE");
                playerType = intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.ValraDex.Humood_Al_Khudher.broadcast.POSITION_CHANGED".equals(action)) {

                // Position updates need the seek bar; without it the time label is not updated
                // either.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    showCurrentTime(TimeFormatter.format(currentPosition));
                }

            } else if ("com.ValraDex.Humood_Al_Khudher.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.ValraDex.Humood_Al_Khudher.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.ValraDex.Humood_Al_Khudher.broadcast.ERROR".equals(action)) {

                // Audio errors replace the status text, which is also saved for recreation.
                String errorMessage = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Updates the list from cache service broadcasts: state changes redraw, deletions of this
     * playlist's files show a toast, index loads start a new sync and errors show their message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Any status change of any cached item redraws the whole list.
            if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                String downloadUrl = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if (downloadUrl != null && downloadUrl.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(downloadUrl);
                    }
                }

            } else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DELETED".equals(action)) {

                // The deletion toast is shown only when the deleted URI belongs to this playlist.
                String downloadUrl = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if (downloadUrl != null && downloadUrl.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(downloadUrl) != -1) {
                        Toast.makeText(Podcast28925.this, R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }

            } else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.LOADED".equals(action)) {

                // A LOADED broadcast for either index file this screen uses restarts the sync,
                // since the index may now hold entries the last scan did not see.
                String cacheFilename = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FILENAME");
                if (cacheFilename != null) {
                    if (cacheFilename.equals("audio_cache.dat") ||
                            cacheFilename.equals("Podcast28925_cache.dat")) {

                        startCacheSync();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

            } else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.CANCELLED".equals(action)) {


            } else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ERROR".equals(action)) {

                // Empty error messages are not shown.
                String errorMessage = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast28925.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Ends a metadata fetch and shows its result. It can be called from a task callback, so the
     * fetch state is cleared at once and the dialog work is posted to the handler.
     */
    private void showTrackInfoDialog(final AudioItem audioItem,
                                     final ListenerStats streamInfo, final TrackInfo tags) {
        // Show the track information dialog.
        trackInfoTask = null;
        // Cleared before posting so a rotation in between does not save the item and start the
        // fetch again.
        gettingTrackInfo = null;
        if (handler != null) {
            // Inside the posted step the progress dialog goes first, then the fields are filled,
            // the scroll is reset to the top and the info dialog is shown.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_WORKING);
                    fillTrackInfo(audioItem, streamInfo, tags);
                    // A new dialog opens at the top; only a restored dialog keeps its saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBad7Html(audioItem.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog strings from the item, the stream statistics and the file tags; stream
     * statistics add the song to the title and fill the listener summary.
     */
    private void fillTrackInfo(AudioItem audioItem, ListenerStats streamInfo, TrackInfo tags) {

        // The comparison with ListenerStats.empty() is by reference, so only that exact empty
        // object counts as "no stream data".
        if (streamInfo != null && streamInfo != ListenerStats.empty()) {
            String crlf = System.getProperty("line.separator");

            trackInfoTitle = audioItem.title;
            // A non-empty song title goes below the item title after a blank line, making
            // "Show\n\nSong" with two separators.
            if (streamInfo.getSongTitle().length() > 0) {
                trackInfoTitle += crlf + crlf + streamInfo.getSongTitle();
            }
            // The summary has five lines: online when status is non-zero and offline otherwise,
            // current and unique listeners, peak, maximum and bitrate.
            trackInfoShoutcast = getString(streamInfo.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) +
                    crlf + getString(R.string.metadata_current_listeners, streamInfo.currentListeners,
                    streamInfo.uniqueListeners) +
                    crlf + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) +
                    crlf + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) +
                    crlf + getString(R.string.metadata_bitrate, streamInfo.bitrate);
        } else {
            // Without stream data the stream section is cleared, so onPrepareDialog hides it.
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year come from a file's tags. Without them they are cleared, so
        // onPrepareDialog hides those three sections.
        trackInfoArtist = tags != null ? tags.artist : "";
        trackInfoAlbum = tags != null ? tags.album : "";
        trackInfoYear = tags != null ? tags.year : "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Shows a prompt whose OK and Cancel buttons share one click listener, which switches on the
     * button it is given; dismissing with back or a tap outside calls the cancel listener instead.
     */
    private void showPermissionDialog(String promptText,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(promptText)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
}
