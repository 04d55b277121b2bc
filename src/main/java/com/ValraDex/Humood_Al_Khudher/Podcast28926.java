/*
 * Shows a podcast episode list and drives playback, download caching and ringtone actions for it.
 * The activity binds to AudioService for playback and to AudioCacheService for downloads and saved
 * positions, and listens for local broadcasts from both, from SetRingtoneService and from the
 * Podcast28926 playlist manager. The playlist is built from resource arrays or, when expandable,
 * loaded or expanded by the manager service and passed back through its static last-playlist slot;
 * each new playlist is synced into the service and pushed into the AudioListAdapter. Services are
 * bound and receivers registered in onStart, then unbound and unregistered in onStop. Context menu
 * entries carry the action in the group id and the playlist index in the item id.
 */
package com.ValraDex.Humood_Al_Khudher;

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
 * The adapter reports row taps through onItemClick and asks for row menus through
 * onCreateItemContextMenu; transport buttons in the layout report to onClick. The activity is
 * therefore the single listener for all three and must be passed three times when the adapter is
 * built in refreshList.
 */
public class Podcast28926 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Static, so one helper serves every instance of this screen; isParentReachable is its only
     * user here and always asks about the "material" parent.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Last text written by showStatusText, such as a playback error from the audio service. It is
     * saved under "StatusText" and shown again in onCreate, so a recreated screen keeps the
     * message.
     */
    private String statusText;

    /**
     * Filled from the binder's serviceReference in onServiceConnected, so it may be null before
     * binding or if that reference is empty; every use below checks it. onDestroy drops it, while
     * onServiceDisconnected only clears audioBound.
     */
    private AudioService audioService;
    /**
     * audioBound becomes true only in onServiceConnected. audioBindRequested is set before
     * bindService, so a second onStart or playTrack does not bind again while a connection is
     * still pending. onStop unbinds and clears both once a bind was requested.
     */
    private boolean audioBound;
    private boolean audioBindRequested;
    /**
     * Each receiver field is created and registered with the local broadcast manager in onStart
     * only when null, then unregistered and set back to null in onStop; the null check keeps a
     * second onStart from registering a duplicate.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService audioCacheService;
    /**
     * audioCacheBound turns true in cacheConnection.onServiceConnected. audioCacheStarted is set
     * in onStart before the start and bind calls, playing the same role for the cache service that
     * audioBindRequested plays for playback; onStop clears both and the service reference.
     */
    private boolean audioCacheBound;
    private boolean audioCacheStarted;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds the most recently started cache reconciliation task; onStop cancels the one held here
     * and clears the field.
     */
    private CacheRefreshTask cacheRefreshTask;

    /**
     * Inflated once when dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState
     * reads the scroll offset of its scroll view from it.
     */
    private View trackInfoView;
    /**
     * The track info fields below are the texts shown by dialog 2. showTrackInfo or the metadata
     * callback fills them, onPrepareDialog copies them into the view, and onSaveInstanceState /
     * onCreate carry them across recreation. An empty or null value hides that section's heading,
     * divider and text.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched while progress dialog 3 is up. It is saved as the
     * parcelable "GettingTrackInfo", so a recreated activity sees it in onCreate and treats the
     * info dialog as still being restored.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, if any. Cancelling dialog 3 and onDestroy cancel it; the success
     * paths null it before posting the result.
     */
    MetadataLoader currentTrackTask;
    /**
     * Last live-stream uri whose metadata fetch failed with code -3 or -1, saved as
     * "LastBad7Html". It is volatile so a write from any thread is seen by later reads.
     * isHtmlChanged compares against it: after a failure on uri U, asking again for U skips the
     * fetch and shows the info dialog with empty listener stats.
     */
    volatile String lastHtml;

    /**
     * True when the track resource arrays describe a playlist that the manager service must
     * expand; it selects loading through the manager in onCreate, gates the save in onStop and the
     * reload in onRestart, and survives recreation as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once the service is bound or the list is refreshed; both paths
     * clear it after acting. onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs when the activity is recreated for
     * a configuration change, and reset in onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshItem exists only after onCreateOptionsMenu keeps the refresh entry. When a refresh
     * starts before that, refreshInProgress records it and onCreateOptionsMenu starts the
     * animation later; it is also saved as "StartProgressWhenActionReady".
     */
    private MenuItem refreshItem;
    private boolean refreshInProgress;

    /**
     * Decides whether the options menu keeps the refresh entry at all; it is set when the playlist
     * is expandable and saved as "NeedRefreshAction".
     */
    private boolean needsRefresh;

    /**
     * True while dialog 2 is open; OK or cancel clear it. It is saved so onCreate can pass a max
     * age of 0 instead of one day when the info dialog is being restored.
     */
    boolean showingTrackInfo;

    /**
     * The list's playlist. It can be replaced by the service's own instance when both describe the
     * same playlist, so the list and the service then share the current index and state.
     */
    private Playlist playlist;
    private CacheListing adapterListener;

    /**
     * These views are looked up lazily by the helper methods and set back to null in onStop, so
     * the next use after a restart finds them again in the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private int toolbarSwatchColor;
    /**
     * -1 means not yet set; onCreate fills it once from AppUtils.getAppTitleId, and the share
     * fallback passes it to AppUtils.getAppName.
     */
    int accentColor = -1;

    /**
     * The ringtone type (1 ringtone, 2 notification, 3 alarm) and playlist index of a ringtone
     * action waiting for a permission answer; -1 in both means nothing pending. They survive the
     * asynchronous dialog, permission and settings round trips and are reset after each outcome.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionItem = -1;

    /**
     * Reloaded from PodcastPreferences.getDefaultPlayMode in every onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * Static, so it is shared by all instances; when false the context menu offers no download
     * entries for remote items.
     */
    private static boolean cacheEnabled;

    /**
     * One Toast reused by setRepeatMode, so repeated taps replace its text instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    private int savedSeekPosition = -536870913;
    private int savedDuration = -536870913;

    /**
     * These flags gate the share entry in the options menu and the ringtone, notification, alarm
     * and share entries of the context menu; each handler checks its flag again before acting.
     */
    private boolean showShareAction = false;

    private boolean ringtoneActionEnabled = false;
    private boolean notificationActionEnabled = false;
    private boolean alarmActionEnabled = false;
    private boolean shareActionEnabled = false;

    /**
     * Toggled by the blinker on each tick so the current time view alternates between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, which the framework does on the main thread, so runnables posted
     * here run on the main thread; the metadata callbacks use it to touch dialogs and fields
     * safely.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display when onCreate ran.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
     * -1 means none. It takes precedence over autoPlayPending and is cleared once acted on.
     */
    private int autoPlayTrack = -1;

    /**
     * Wraps createPlayIntent in a service PendingIntent. With flags 0, an equal intent under the
     * same request code returns the earlier PendingIntent with its old extras, so the
     * download-and-play path passes a new RequestCodes.next() value to keep each track's index and
     * title.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, trackIndex, trackTitle);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds a PLAY intent for AudioService carrying the track index, player type 2, the playlist
     * id when a playlist exists, the playlist manager's action prefix and a non-empty title. A
     * null or empty title adds no TITLE extra.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
        Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYLIST_MANAGER_PREFIX", Podcast28926_PlaylistManager.getActionPrefix());
        if (trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TITLE", trackTitle);
        }

        // A separate PendingIntent that starts the playlist manager's load of the saved JSON file
        // is packed into the play intent; it gets its own request code from RequestCodes.next().
        Intent loadIntent = Podcast28926_PlaylistManager.createLoadIntent(context, "Podcast28926_playlist.json");
        PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

        return intent;
    }

    /**
     * Runs when AudioService is bound. It adopts or shares the playlist, starts a cache
     * reconciliation, performs any pending auto-play, and asks the menu to be rebuilt.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds a reference to the service rather than the service itself, so the
            // result can be null; the block below runs only when both the service and a playlist
            // exist.
            audioService = (AudioService) binder.serviceReference.get();
            audioBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one takes this activity's playlist and is
                // made active for player type 2.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // The service is already playing this playlist, so share its instance.
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Reconciliation now runs with the service available, so it can also mark the
                // current item as playing, streaming or paused.
                cacheRefreshTask = new CacheRefreshTask();
                if (cacheRefreshTask != null) {
                    cacheRefreshTask.execute();
                }

                // Auto-play happens at most once: a launch with AutoPlayTrack 3 calls playTrack(3)
                // and clears both markers; with no track but autoPlayPending set, track 0 plays.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // onPrepareOptionsMenu shows "go to current track" only when the service is known, so
            // the menu is rebuilt after binding.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag changes here; audioService keeps its last value until onDestroy.
            audioBound = false;
        }
    };

    /**
     * Runs when AudioCacheService is bound: it selects the shared cache file, merges this screen's
     * own file into it, and lets the list read cache state from the service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            audioCacheBound = true;
            // The same two calls run in onStart when the service is already bound, so the merge
            // happens on every start.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Podcast28926_cache.dat");

            if (audioService != null) {
                if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                    // When the playback service already plays this playlist, the cache binding
                    // reactivates it.
                    audioService.setActive(true);
                }
            }

            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheListing(audioCacheService);
            }

            // Cache state just became readable, so the list is reconciled against the files on
            // disk.
            cacheRefreshTask = new CacheRefreshTask();
            if (cacheRefreshTask != null) {
                cacheRefreshTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // The adapter loses its cache listing, so rows stop reading download state from a
            // service that has gone.
            audioCacheBound = false;
            adapterListener = null;
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheListing(null);
            }
        }
    };

    /**
     * Each tick flips blinkOn and sets the current-time view visible or invisible, so two ticks
     * make one full blink; nothing happens while the view is not found yet.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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

    /**
     * Copies the service position into the seek bar and time text, then reposts itself after 1000
     * ms only while the service is playing, so the loop ends on its own after pause or stop. A
     * position of -1 is shown as "0:00".
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast28926.this.positionUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the "listening to" text for sharing. With a title the result is the title, an
     * optional parenthesised group of album, artist and formatted date, a space and the uri;
     * without a title it is just the uri. For title "Ep 1", album "A", no artist and a date, it
     * gives "Ep 1 (A, <date>) <uri>". A null item formats an empty string.
     */
    private String describeTrack(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    result = item.uri;
                }
            } else {
                StringBuilder sb = new StringBuilder(title);
                boolean hasAlbum = (item.album != null && item.album.length() > 0);
                boolean hasArtist = (item.artist != null && item.artist.length() > 0);
                boolean hasYear = (item.date != null && item.date.length() > 0);
                // The separators depend on which parts exist: album first, then artist, then date,
                // each joined by ", ", and the parentheses appear only when at least one exists.
                if (hasAlbum || hasArtist || hasYear) {
                    sb.append(" (");
                    if (hasAlbum) {
                        sb.append(item.album);
                        if (hasArtist) {
                            sb.append(", ").append(item.artist);
                        }
                        if (hasYear) {
                            Date date = DateParser.parse(item.date);
                            sb.append(", ").append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    } else if (hasArtist) {
                        sb.append(item.artist);
                        if (hasYear) {
                            Date date = DateParser.parse(item.date);
                            sb.append(", ").append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(item.date);
                        sb.append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                    }
                    sb.append(")");
                }
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                sb.append(item.uri);
                result = sb.toString();
            }
        }
        // Every result goes through the listening_to format string, including the empty case.
        return getString(R.string.listening_to, result);
    }

    /**
     * Stores the pending type and index first, because the rationale dialog and the permission
     * request finish later and must know what to resume. The storage permission request uses the
     * ringtone type as its request code, so onRequestPermissionsResult maps 1, 2 and 3 back to the
     * RingtoneManager type.
     */
    private void setRingtoneWithPermission(int ringtoneType, int contextItem) {
        pendingPermissionGroup = ringtoneType;
        pendingPermissionItem = contextItem;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale is shown first when the platform reports that the user refused the
            // permission before.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast28926.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionGroup);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionGroup = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            } else {
                // Without a rationale the request goes straight to the system with the ringtone
                // type as its code.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Permission already held: the type is mapped to the RingtoneManager constant and the
            // pending pair is cleared straight away.
            switch (ringtoneType) {
                case 1:
                    setAsRingtone(contextItem, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(contextItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(contextItem, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Used on API 23 and later when the app may not change system settings. OK opens the system
     * screen for this package with request code 50; onActivityResult checks again and continues
     * through setRingtoneWithPermission, which then also checks storage permission. Cancel, back
     * or dismiss clear the pending pair.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int contextItem) {
        pendingPermissionGroup = ringtoneType;
        pendingPermissionItem = contextItem;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.ValraDex.Humood_Al_Khudher"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; maxAge is passed in
     * milliseconds, and callers use 86400000 (one day) or 0. The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.Podcast28926.PlaylistManager.action.LOAD", null, this, Podcast28926_PlaylistManager.class);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME", "Podcast28926_playlist.json");
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * True only for a non-null uri that differs from the last failed one; a null uri gives false.
     */
    private boolean isHtmlChanged(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Shows dialog 2 for a live stream. It clears the running task and pending item at once, then
     * posts the dialog work to the main thread because metadata callbacks may call it from
     * elsewhere. Null or empty stats leave only the item title and an empty listener block, which
     * hides that section.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        currentTrackTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcast;
                    if (stats == null || stats == ListenerStats.empty()) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        // A non-empty song title from the stream is added after two line
                        // separators, so the dialog shows the item title, a blank line and the
                        // song.
                        trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + newline + newline + stats.getSongTitle() : item.title;
                        // Listener details are five lines: online or offline by status, current
                        // and unique listeners, peak, maximum and bitrate.
                        shoutcast = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, stats.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, stats.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, stats.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isHtmlChanged(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and the playlist, persists its name as "REPEAT_MODE" in the
     * shared preferences file used here, and shows the toast only for a non-empty string; the
     * options menu passes null and so shows none. commit writes synchronously before returning.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastString) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getSharedPreferences("com.ValraDex.Humood_Al_Khudher.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            if (toastString != null && toastString.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastString);
                    toast.show();
                }
            }
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button constant; back
     * or an outside tap goes to the cancel listener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Installs a new playlist in the service without losing its place. A service playing an
     * unrelated playlist is left alone. When the new list is the service's playlist under a
     * different version, the current index is kept if it still points at the service's current
     * item, else found by item and then by uri, and applied only if valid.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service is using this playlist, so adjust the track index
                    // to match the current version of the playlist.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Example: the service was at index 4 but the item moved to 6 in the
                            // reloaded list, so indexOf returns 6; if the item cannot be matched,
                            // the uri lookup is tried before giving up with -1.
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Keep the playlist synced with the service's state.
                newPlaylist.state = audioService.getState();
            }
            // Reached when the service has no playlist, or its playlist matches the activity's or
            // the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Stores the text first, so it is saved and shown again even when the view is not found yet.
     */
    private void showStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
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
     * Sets the playlist index before the early return, so the list's current row changes even when
     * nothing can be played. The track is read from the adapter; with no track or no bound service
     * nothing is sent. A saved position of 0 or more from the cache is passed as SEEK_TO, so a
     * partly heard episode resumes.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem track;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(position);
        } else {
            track = null;
        }
        if (track == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setActive(true);
        final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", position);
        if (audioCacheService != null) {
            int cachePosition = audioCacheService.getValue(track.uri);
            if (cachePosition >= 0) {
                playIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_TO", cachePosition);
            }
        }

        // startService keeps the service running after this activity unbinds; binding is added
        // only when no connection exists yet, and audioBindRequested stops a second bind while one
        // is pending.
        startService(playIntent);
        trackTitleView = null;
        if (!audioBound) {
            audioBindRequested = true;
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony when the type is a phone ringtone. Each failure shows its own toast; success hands
     * item, folder and type to SetRingtoneService, which reports through broadcasts.
     */
    private void setAsRingtone(int contextItem, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(contextItem) ? playlist.getItem(contextItem) : null;
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                return;
            }
            boolean hasTelephony = hasTelephony();
            if (!hasTelephony && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            Intent setIntent = new Intent(this, SetRingtoneService.class);
            setIntent.putExtra("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.AUDIO_ITEM", item);
            setIntent.putExtra("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            setIntent.putExtra("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(setIntent);
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label for messages; any other value throws
     * IllegalArgumentException, so callers must pass one of the three constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(nameId);
    }

    /**
     * Lower-cases "Podcast" and appends "_event", giving "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast"
                .toLowerCase() + "_event";
    }

    /**
     * Starts a manual expansion: a fresh playlist with repeat OFF and the current shuffle mode is
     * handed over through setLastPlaylist, then EXPAND is sent with the four resource array ids
     * and the JSON name, saving after expansion. The result comes back as PLAYLIST_EXPANDED or
     * ERROR, which stop the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.Podcast28926.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast28926_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Podcast28926/podcast_playlist_11";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.ValraDex.Humood_Al_Khudher.Podcast28926_Episode";
        Podcast28926_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28926_track_files);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast28926_track_titles);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast28926_track_descriptions);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast28926_track_types);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME", "Podcast28926_playlist.json");
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time, otherwise swaps in the current playlist and cache
     * listing, then restores the saved scroll row. Auto-play runs only with both playlist and
     * service, and only when the service is stopped, or paused on another playlist, so playback of
     * this playlist is never interrupted. Either marker is cleared even when nothing was started.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast28926));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheListing(audioCacheService);
                }
            }
        }
        restoreScrollPosition();

        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isPlayingPlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isPlayingPlaylist)) {
                playTrack(0);
            }
        } else {
            return;
        }
        autoPlayPending = false;
    }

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
     * Reads "listIndex" from this activity's private preferences, defaulting to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, falling back to 0 when none is, together with the
     * playlist state name and current index. commit writes synchronously, which matters when
     * called just before a refresh replaces the list.
     */
    private void saveListState() {
        if (layoutManager == null) {
            return;
        }
        int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

        // If there are no views, just use the top item.
        if (firstVisibleItem == RecyclerView.NO_POSITION) {
            firstVisibleItem = 0;
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisibleItem);
                if (playlist != null) {
                    editor.putString("playerState", playlist.state.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when the service holds a playlist that isSameAs this activity's.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 the permission is granted at install, so true is returned without asking.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only a phone type of NONE blocks
     * setting a phone ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present, expanding its action view shows the animation and nothing is
     * remembered; without it, refreshInProgress records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /**
     * Passes the current playlist through the manager's static slot before starting SAVE, since
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.Podcast28926.PlaylistManager.action.SAVE", null, this, Podcast28926_PlaylistManager.class);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME", "Podcast28926_playlist.json");
        Podcast28926_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions are ignored. The episode intent carries the row index and the playlist is
     * handed over through setLastPlaylist; it is wrapped in AdIntentAction and given to
     * AdLoader.showInterstitial instead of being started directly. FLAG_ACTIVITY_CLEAR_TOP reuses
     * an episode screen already in the task and removes screens above it.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast28926_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast28926_PlaylistManager.setLastPlaylist(playlist);
        AdIntentAction action = new AdIntentAction(Podcast28926.this, intent);
        AdLoader.showInterstitial(this, action);
    }

    /**
     * Builds the row's menu with the action in the group id and the playlist index in the item id,
     * the pair onContextItemSelected decodes. Playback and download entries appear only while the
     * cache service is bound: remote items not yet downloaded get download and stream choices,
     * other items get play, pause, stop, rewind and delete.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem contextItem = playlist.getItem(position);
        if (contextItem != null) {
            menu.setHeaderTitle(contextItem.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        boolean isPlaybackActive = false;
        if (audioCacheService != null) {
            int playlistIndex = position;
            if (contextItem != null && contextItem.isRemote() && !contextItem.isLocalFile() && !audioCacheService.isDownloaded(contextItem.uri)) {
                if (cacheEnabled) {
                    CacheItem.CacheState state = audioCacheService.getState(contextItem.uri);
                    // Downloading is offered unless the item is queued, downloading, downloaded or
                    // playing; a STREAMING item gets "download" but not "download and play".
                    boolean canDownload = state != CacheItem.CacheState.QUEUED
                            && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED
                            && state != CacheItem.CacheState.PLAYING;
                    if (canDownload) {
                        if (audioCacheService.getState(contextItem.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(11, playlistIndex, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, playlistIndex, 0, R.string.audio_context_menu_download);
                    }
                }
                if (audioCacheService.getState(contextItem.uri) == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, playlistIndex, 0, R.string.audio_context_menu_cancel_download);
                }
                CacheItem.CacheState streamState = audioCacheService.getState(contextItem.uri);
                if (streamState != CacheItem.CacheState.STREAMING
                        && streamState != CacheItem.CacheState.DOWNLOADING
                        && streamState != CacheItem.CacheState.DOWNLOADED
                        && streamState != CacheItem.CacheState.PLAYING) {
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    menu.add(14, playlistIndex, 0, R.string.audio_context_menu_stream);
                }
                // The entry counts as active only when the service plays this playlist and this
                // row is its current index.
                isPlaybackActive = (audioService != null && playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(playlistIndex);
                if (isPlaybackActive && audioService.isPlaying()) {
                    menu.add(16, playlistIndex, 0, R.string.audio_context_menu_pause);
                }
                if (isPlaybackActive && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, playlistIndex, 0, R.string.audio_context_menu_stop);
                    // Rewind is offered for the active item only when the service position is past
                    // 0.
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, playlistIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // For any other item, rewind appears when the cache holds a saved position
                    // greater than 0.
                    if (audioCacheService.getValue(contextItem.uri) > 0) {
                        menu.add(18, playlistIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }
            } else {
                isPlaybackActive = (audioService != null && playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(playlistIndex);
                AudioService.PlaybackState state = playlist.state;
                // Play is offered unless this row is the active item in the Playing state.
                boolean isPlaying = isPlaybackActive && state == AudioService.PlaybackState.Playing;
                if (!isPlaying) {
                    menu.add(15, playlistIndex, 0, R.string.audio_context_menu_play);
                }
                if (isPlaybackActive) {
                    if (state == AudioService.PlaybackState.Playing
                            || state == AudioService.PlaybackState.Preparing) {
                        menu.add(16, playlistIndex, 0, R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(17, playlistIndex, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, playlistIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (audioCacheService.getValue(contextItem.uri) > 0) {
                        menu.add(18, playlistIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }
                // Delete appears only when the cache reports the file downloaded.
                if (contextItem != null && audioCacheService.isDownloaded(contextItem.uri)) {
                    menu.add(19, playlistIndex, Menu.NONE, R.string.audio_context_menu_delete);
                }
            }
        }
        // Share is added regardless of cache binding, using the row position as its item id.
        if (shareActionEnabled) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28926_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the system write-settings screen. If access is now granted and a
     * ringtone action is pending, it is resumed; otherwise the pending pair is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
                    setRingtoneWithPermission(pendingPermissionGroup, pendingPermissionItem);
                }
            } else {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the service this activity's playlist and current index, or 0 without a playlist.
     * Previous and next go to the service when it plays this playlist; otherwise they only move
     * the playlist's index and redraw the list, and without a playlist they show an error toast.
     */
    @Override
    public void onClick(View arg0) {
        int visibility;
        if (arg0 != null) {
            switch (arg0.getId()) {
                case R.id.play:
                    // Set the service to the activity's local playlist and start playing.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        playIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
                        startService(playIntent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    if (isPlaybackActive()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlaybackActive()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.next(Playlist.TrackAdvance.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // The shuffle indicator only picks the next mode and its message resource
                    // here; nothing is stored.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                        visibility = R.string.audio_shuffle_is_on;
                    } else {
                        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                        visibility = R.string.audio_shuffle_is_off;
                    }
                    getString(visibility);
                    break;
                case R.id.indicator_repeat:
                    // The repeat indicator starts from the playlist's current mode, so each tap
                    // moves to the next mode in the cycle.
                    Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    // Cycle: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS back to
                    // OFF, each with its toast.
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * The item id is the playlist index put there by onCreateItemContextMenu; -1 and unknown
     * groups go to the superclass. Each branch either calls the bound cache or playback service
     * directly or, when unbound, starts the matching service action by intent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        String shareString;
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 11:
                if (playlist == null) {
                    break;
                }
                AudioItem contextItem = playlist.getItem(itemId);
                if (contextItem == null) {
                    break;
                }
                // Only remote items that are not live streams are downloaded; the PendingIntent
                // lets the cache service start playback of this index once the file is ready.
                if (contextItem.isRemote() && !contextItem.type.isLiveStream()) {
                    int requestCode = RequestCodes.next();
                    PendingIntent playIntent = createPlayPendingIntent(this, playlist, itemId, contextItem.title, requestCode);
                    if (playIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.download(contextItem.uri, false, true, playIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", contextItem.uri);
                            downloadIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY_INTENT", playIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 12:
                if (playlist == null) {
                    break;
                }
                AudioItem item2 = playlist.getItem(itemId);
                if (item2 == null) {
                    break;
                }
                if (item2.isRemote() && !item2.type.isLiveStream()) {
                    if (audioCacheService == null) {
                        intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", item2.uri);
                        intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY", false);
                        startService(intent);
                    } else {
                        audioCacheService.download(item2.uri, false);
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    contextItem = playlist.getItem(itemId);
                    if (contextItem == null) {
                        break;
                    }
                    audioCacheService.cancelDownload(contextItem.uri);
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only on the row the service is currently playing from this
                // playlist.
                if (audioService == null || playlist == null || (!playlist.isSameAs(audioService.getPlaylist()) || !playlist.isCurrentIndex(itemId))) {
                    break;
                }
                audioService.playerType = 2;
                audioService.setActive(true);
                final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
                break;
            case 17:
                if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // For the playing row, rewind seeks to 0 and zeroes the saved position; for any other
            // row only the saved position is zeroed, which needs the cache service. The list is
            // redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean needsReset = false;
                    boolean isPlaybackActive = playlist.isSameAs(audioService.getPlaylist());
                    if (isPlaybackActive && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setValue(playlist.getUri(itemId), 0);
                        }
                        needsReset = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setValue(playlist.getUri(itemId), 0);
                            needsReset = true;
                        }
                    }
                    if (needsReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist == null) {
                    break;
                }
                AudioItem deleteItem = playlist.getItem(itemId);
                if (deleteItem != null) {
                    if (audioCacheService == null) {
                        intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", deleteItem.uri);
                        startService(intent);
                    } else {
                        audioCacheService.delete(deleteItem.uri);
                    }
                }
                break;
            // The three ringtone groups share one path: write-settings access first, then storage
            // permission, passing the group as the ringtone type.
            case 1:
                if (ringtoneActionEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationActionEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmActionEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            // Builds a plain-text share from describeTrack, falling back to the app name; the
            // chooser starts only when an intent was built.
            case 4:
                intent = null;
                if (shareActionEnabled) {
                    if (playlist != null) {
                        contextItem = playlist.getItem(itemId);
                        if (contextItem != null) {
                            shareString = describeTrack(contextItem);
                            if (shareString.length() == 0) {
                                shareString = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareString);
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
            // Stores the row item and shows progress dialog 3; onPrepareDialog starts the metadata
            // fetch for it.
            case 6:
                if (playlist == null) {
                    break;
                }
                contextItem = playlist.getItem(itemId);
                if (contextItem != null) {
                    pendingTrackItem = contextItem;
                    showDialog(3);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Restores saved UI state, then picks the playlist source. When the manager is already loading
     * or expanding, the activity waits for its broadcast. Otherwise an expandable playlist is
     * loaded from JSON, with one day max age, or 0 when an info dialog is being restored, and a
     * fixed playlist is built from the resource arrays at once and shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.localBroadcastManager = localBroadcastManager;

        setToolbarTitle(R.string.Podcast28926_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppUtils.getAppTitleId(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending item means a fetch was interrupted, which counts as restoring the
            // info dialog for the max-age choice below.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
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
                showStatusText(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // Read only on a fresh start, so a rotation does not auto-play again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        if (!Podcast28926_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28926_track_types, R.array.Podcast28926_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Podcast28926/podcast_playlist_11";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Podcast28926_track_files, R.array.Podcast28926_track_titles, R.array.Podcast28926_track_descriptions, R.array.Podcast28926_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.activityClassName = "com.ValraDex.Humood_Al_Khudher.Podcast28926_Episode";
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28926_track_types, R.array.Podcast28926_track_files);
                // A saved state keeps its restored value; only a fresh start recomputes it here.
                needsRefresh = playlistExpandable;
            }
            // When the manager is expanding, the refresh animation is shown until its broadcast
            // arrives.
            if (Podcast28926_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Managed dialogs: id 2 is the track info dialog, id 3 the indeterminate progress dialog. The
     * system creates each once and calls onPrepareDialog before every show, which is why the texts
     * are filled there, and removeDialog(3) discards the progress dialog so the next show builds
     * it again.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and forgets the pending
                // item, so no result appears later.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (currentTrackTask != null) {
                            currentTrackTask.cancel(true);
                            currentTrackTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * The share entry stays only when showShareAction is set. The refresh entry stays only when
     * needsRefresh is set, and a refresh that began before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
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
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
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

    /**
     * Cancels any metadata fetch so its callback cannot show dialogs on a finished activity.
     */
    @Override
    public void onDestroy() {
        if (currentTrackTask != null) {
            currentTrackTask.cancel(true);
            currentTrackTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Repeat and shuffle entries need a playlist to be handled; otherwise they fall through to the
     * superclass. Any handled entry returns true without calling the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String shareString;
        Intent intent;
        boolean handled = false;
        switch (item.getItemId()) {
            // Opens the episode screen only when the service plays this playlist and it has a
            // current index; otherwise a toast says there is no current track.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (isPlaying && trackIndex != -1) {
                        intent = new Intent(this, Podcast28926_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast28926_PlaylistManager.setLastPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                Playlist.RepeatMode mode;
                if (playlist != null) {
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                    handled = true;
                }
                break;
            case R.id.share:
                shareString = "";
                // An active service is described by its now-playing text, unless that equals the
                // no_track string, followed by a space and the current item's uri, e.g. "Listening
                // to X <uri>". Otherwise the playlist's current item is described, and an empty
                // result falls back to the app name.
                if (audioService != null && audioService.isActive()) {
                    // If the service is active, describe its current state rather than the
                    // playlist's.
                    String serviceTrackName = audioService.getNowPlayingText();
                    if (serviceTrackName != null && serviceTrackName.length() > 0 && !serviceTrackName.equals(getString(R.string.no_track))) {
                        shareString = getString(R.string.listening_to, serviceTrackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareString.length() > 0) {
                            shareString = shareString + " ";
                        }
                        shareString = shareString + currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareString = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                saveListState();  // Refreshing will invalidate the view, so save the list position so that we can move back to it.
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * configChanging is reset here after the state is saved.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Saves the current list position so that we can return to the same position the next
        // time the activity is shown.
        saveListState();
        configChanging = false;
    }

    /**
     * Dialog 2 is filled from the stored texts, five sections each hiding heading, divider and
     * text when empty. For dialog 3 the fetch for pendingTrackItem starts here, so showing the
     * dialog is what triggers it.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistDetail = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistDetail != null) {
                        artistDetail.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistDetail != null) {
                        artistDetail.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                artistDetail = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (artistDetail != null) {
                        artistDetail.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistDetail != null) {
                        artistDetail.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                artistDetail = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (artistDetail != null) {
                        artistDetail.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistDetail != null) {
                        artistDetail.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                artistDetail = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (artistDetail != null) {
                        artistDetail.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistDetail != null) {
                        artistDetail.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                artistDetail = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (artistDetail != null) {
                        artistDetail.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the text is laid out; scrolling
                        // earlier would be clamped to the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (artistDetail != null) {
                        artistDetail.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == 3) {
            if (pendingTrackItem != null) {
                final AudioItem forItem;
                // Live streams fetch listener stats only when the uri differs from the last failed
                // one; otherwise the dialog shows the item with empty stats at once.
                if (pendingTrackItem.type.isLiveStream()) {
                    forItem = pendingTrackItem;
                    if (isHtmlChanged(forItem.uri)) {
                        pendingTrackItem = forItem;
                        final MetadataFetcher listener = new MetadataFetcher(new MetadataFetcher.LoadListener() {
                            @Override
                            public void onMetadataLoaded(ListenerStats stats) {
                                showTrackInfo(forItem, stats);
                            }

                            @Override
                            public void onLoadError(String uri, int code) {
                                // Only codes -3 and -1 record the uri.
                                if (code == -3 || code == -1) {
                                    lastHtml = uri;
                                }
                            }
                        });
                        currentTrackTask = listener;
                        listener.execute(new String[]{forItem.uri});
                    } else {
                        showTrackInfo(forItem, ListenerStats.empty());
                    }
                    // The live-stream path ends here; the code below reads file tags instead.
                    return;
                }
                forItem = pendingTrackItem;
                pendingTrackItem = forItem;
                final TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        currentTrackTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    // Tags carry no title, so the item's own title is shown. No tags
                                    // (null) leave album, artist and year empty.
                                    trackInfoTitle = forItem.title;
                                    trackInfoAlbum = info != null ? info.album : "";
                                    trackInfoArtist = info != null ? info.artist : "";
                                    trackInfoYear = info != null ? info.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = forItem.description;
                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (forItem.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    currentTrackTask = task;
                    try {
                        String fileName = forItem.uri;
                        String folderName = playlist.folder;
                        // An asset uri sits under the playlist folder when one is set: folder
                        // "pod" and uri "a.mp3" open "pod/a.mp3".
                        if (folderName != null && !"".equals(folderName)) {
                            fileName = folderName + "/" + fileName;
                        }
                        task.execute(this.getAssets().openFd(fileName));
                    } catch (IOException e) {
                        e.printStackTrace();
                        currentTrackTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    showTrackInfo(forItem, ListenerStats.empty());
                                }
                            });
                        }
                    }
                } else {
                    RemoteMetadataTask task = new RemoteMetadataTask(listener);
                    currentTrackTask = task;
                    task.execute(new String[]{forItem.uri});
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * "Go to current track" is visible only while the service plays this playlist with a valid
     * current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoTrack = menu.findItem(R.id.goto_current_track);
        if (gotoTrack != null) {
            boolean enableGoto = false;
            if (playlist != null && audioService != null) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (isPlaying && trackIndex != -1) {
                    enableGoto = true;
                }
            }
            gotoTrack.setVisible(enableGoto);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone types used by setRingtoneWithPermission. A grant
     * applies the pending item; a denial or an empty result array does nothing. The pending pair
     * is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    /**
     * On returning from the background, an expandable playlist is refreshed by manager status:
     * EXPANDED starts a new expansion, SAVED reloads the JSON with a one-day max age, and other
     * states do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            PlaylistManagerStatus status = Podcast28926_PlaylistManager.getStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistManagerStatus.SAVED) {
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

    /**
     * Marks a configuration change before the superclass supplies the retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog scroll offset is read from the live view only while dialog 2 is shown; otherwise
     * no scroll value is written and onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the four receivers. The playback service is bound only; it
     * is started later by play intents. The cache service is started and bound, with
     * BIND_IMPORTANT, so it can keep downloading after this screen unbinds.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            final Intent bindIntent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
            bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheStarted) {
            audioCacheStarted = true;
            final Intent startCacheIntent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startCacheIntent);
            bindService(startCacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Podcast28926_cache.dat");
        }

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
            LocalBroadcastManager localBroadcastManager = this.localBroadcastManager;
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
            LocalBroadcastManager localBroadcastManager = this.localBroadcastManager;
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            LocalBroadcastManager localBroadcastManager = this.localBroadcastManager;
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ValraDex.Humood_Al_Khudher.Podcast28926.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ValraDex.Humood_Al_Khudher.Podcast28926.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ValraDex.Humood_Al_Khudher.Podcast28926.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ValraDex.Humood_Al_Khudher.Podcast28926.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ValraDex.Humood_Al_Khudher.Podcast28926.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            LocalBroadcastManager localBroadcastManager = this.localBroadcastManager;
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

    }

    /**
     * Saves an expandable playlist unless the manager is saving or expanding it, cancels
     * reconciliation, unbinds both services and unregisters every receiver. Each unbind is guarded
     * by its requested or started flag, so a stop without a matching bind does not call
     * unbindService.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Don't save the playlist while the playlist manager is saving or expanding it.
        if (playlistExpandable &&
                !Podcast28926_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbinding is done once a bind was requested, and then audioBindRequested is
        // cleared so the next onStart binds again.
        if (audioBound || audioBindRequested) {
            unbindService(playbackConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheListing(null);
        }
        // The cache save is requested while the service reference is still set; the reference is
        // cleared just below.
        AudioCacheService.requestSave(this, audioCacheService);
        if (audioCacheBound || audioCacheStarted) {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCacheService = null;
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

        // Views are dropped so the next use looks them up again, and the refresh animation is
        // stopped since its menu item may not survive.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * -1 leaves the previous swatch colour in place.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchStyleResId) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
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
     * Broadcasts are ignored unless the service plays this activity's playlist. State changes
     * redraw the list, position changes move the seek bar and time text when the seek bar exists,
     * and errors with a message replace the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaybackActive()) {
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
                int newPosition = intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_POSITION", 0);
                seekBar.setProgress(newPosition);
                setCurrentTimeText(TimeFormatter.format(newPosition));
            } else if ("com.ValraDex.Humood_Al_Khudher.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.ValraDex.Humood_Al_Khudher.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ValraDex.Humood_Al_Khudher.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    showStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * STATUS_CHANGE redraws the list. DELETED shows a toast only when the uri belongs to this
     * playlist. LOADED for either cache file starts a reconciliation and redraws. ERROR shows a
     * non-empty message as a toast.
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
            } else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast28926.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FILENAME");
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast28926_cache.dat"))) {
                    cacheRefreshTask = new CacheRefreshTask();
                    if (cacheRefreshTask != null) {
                        cacheRefreshTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast28926.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED install the new playlist with
     * the stored repeat mode (LOADED) or OFF (EXPANDED) and the current shuffle mode, sync it
     * into the service, and redraw the list. NOT_LOADED starts an expansion instead. SAVED is
     * ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaybackActive = false;
            if ("com.ValraDex.Humood_Al_Khudher.Podcast28926.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked against the old playlist before it is replaced: a service with no
                // playlist or the same one counts as active and receives the new object below.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    isPlaybackActive = true;
                }
                Playlist.RepeatMode repeatMode = AudioService.storedRepeatMode(Podcast28926.this, Playlist.RepeatMode.OFF);
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast28926_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The loaded playlist is written back at once with the repeat and shuffle
                    // modes applied here.
                    savePlaylist();

                    if (isPlaybackActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.ValraDex.Humood_Al_Khudher.Podcast28926.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.ValraDex.Humood_Al_Khudher.Podcast28926.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    isPlaybackActive = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast28926_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (isPlaybackActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Stopped whether or not a playlist came back, so the animation never stays on
                // after an expansion.
                stopRefreshAnimation();
            } else if (!"com.ValraDex.Humood_Al_Khudher.Podcast28926.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.ValraDex.Humood_Al_Khudher.Podcast28926.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusString = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.STATUS");
                    if (statusString != null) {
                        // valueOf throws IllegalArgumentException for a status name that is not a
                        // PlaylistManagerStatus constant.
                        PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusString);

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
     * Reconciles cache records with the files on disk and with the service, in the background,
     * returning a Boolean that says whether anything changed; onPostExecute redraws the list only
     * then. The loop checks isCancelled before each item so onStop can end it early.
     */
    final class CacheRefreshTask extends AsyncTask {

        public CacheRefreshTask() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean doRefresh = false;
            final AudioCacheService audioCacheService = Podcast28926.this.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                // This flag holds external storage availability; when it is false, every file
                // check below fails.
                boolean isWifi = StorageUtils.isExternalStorageAvailable();
                boolean doSync = StorageUtils.isAutoDownloadEnabled();
                if (audioService != null) {
                    // Loop through the playlist. If the cache contains a file, check to be sure the file exists.
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist, a placeholder item is used, so no
                    // row counts as current.
                    AudioItem currentItem = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    if (count != 0) {
                        for (int i = 0; i < count; ++i) {
                            if (isCancelled()) {
                                break;
                            }
                            AudioItem item = playlist.getItem(i);
                            if (item != null) {
                                String fromUri = item.uri;
                                boolean isEqual = item.isSameAs(currentItem);
                                if (audioCacheService.contains(fromUri)) {
                                    // If the cache contains a file reference, but the file doesn't exist, remove it
                                    // or mark it stopped.
                                    CacheItem cacheItem = audioCacheService.getItem(fromUri);
                                    // A record marked downloaded whose file is missing loses that
                                    // mark. A record in DOWNLOADED state without the mark gets it
                                    // when the file exists, or is reset to NONE.
                                    if (cacheItem.downloaded) {
                                        boolean fileOk = isWifi && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (!fileOk) {
                                            audioCacheService.setDownloaded(fromUri, false);
                                            doRefresh = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileOk = isWifi && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (fileOk) {
                                            audioCacheService.setDownloaded(fromUri, true);
                                        } else {
                                            audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        doRefresh = true;
                                    }
                                    CacheItem.CacheState state = cacheItem.state;
                                    // With auto-download on, queued remote items that are not live
                                    // streams are downloaded again.
                                    if (doSync && state == CacheItem.CacheState.QUEUED) {
                                        if (item.isRemote() && !item.type.isLiveStream()) {
                                            audioCacheService.download(item.uri, false);
                                        }
                                    } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        // Only the current item may stay PLAYING or STREAMING; any
                                        // other is set to STOPPED.
                                        if (!isPlaying || !isEqual) {
                                            audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                            doRefresh = true;
                                        }
                                    }
                                }
                                // The current item's record follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused.
                                if (isPlaying && isEqual) {
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            audioCacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            audioCacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                                        }
                                        doRefresh = true;
                                    } else if (audioService.isPaused()) {
                                        audioCacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                        doRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Loop through the playlist. If the cache contains a file, check to be sure the file exists.
                    int count = playlist.size();
                    if (count != 0) {
                        for (int i = 0; i < count; ++i) {
                            if (isCancelled()) {
                                break;
                            }
                            AudioItem item = playlist.getItem(i);
                            if (item != null) {
                                String fromUri = item.uri;
                                if (audioCacheService.contains(fromUri)) {
                                    // If the cache contains a file reference, but the file doesn't exist, remove it
                                    // or reset its state.
                                    CacheItem cacheItem = audioCacheService.getItem(fromUri);
                                    if (cacheItem.downloaded) {
                                        boolean fileOk = isWifi && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (!fileOk) {
                                            audioCacheService.setDownloaded(fromUri, false);
                                            doRefresh = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileOk = isWifi && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (fileOk) {
                                            audioCacheService.setDownloaded(fromUri, true);
                                        } else {
                                            audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        doRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return doRefresh;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // No redraw after a cancel, or when the task reported no change.
            if (!isCancelled() && (Boolean) result) {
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
