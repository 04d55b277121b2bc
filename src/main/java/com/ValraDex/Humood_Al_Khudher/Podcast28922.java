/*
 * Shows a podcast's episodes in a RecyclerView and turns row taps, context-menu choices and
 * option-menu choices into intents or direct calls on two bound services: the audio playback
 * service and the audio cache service. The playlist is either built at once from resource arrays
 * or, when it is expandable, loaded or expanded by the playlist manager service. The manager
 * answers through local broadcasts that PlaylistManagerReceiver handles by swapping in the new
 * playlist, syncing it into the playback service and rebuilding the adapter. onStart binds both
 * services and registers four local broadcast receivers, and onStop saves the playlist, releases
 * all of them and clears the view references. Track details come from background tasks whose
 * listeners post back to the main-thread handler, which closes the progress dialog and opens the
 * info dialog. The info fields, dialog flags and refresh-spinner flags are saved in the instance
 * bundle so a recreated activity can resume them.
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

public class Podcast28922 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * PLAYLIST_PATH and PLAYLIST_NAME are joined with a '/' into the builder path, both when the
     * playlist is built from resources and when an expansion is requested, so both routes name the
     * playlist the same way.
     */
    private static final String PLAYLIST_PATH = "Podcast28922";
    private static final String PLAYLIST_NAME = "podcast_playlist_5";
    /**
     * Passed to the playlist builder as activityClassName. It names the same class that
     * onItemClick and the goto-current-track option open directly.
     */
    private static final String EPISODE_CLASS_NAME = "com.ValraDex.Humood_Al_Khudher.Podcast28922_Episode";

    /**
     * Keys for the instance-state bundle. onSaveInstanceState writes each of them and onCreate
     * reads them back, so a key changed in one place must be changed in the other or the value
     * silently comes back as null, false or zero.
     */
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_SPINNER_ANIMATING = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume a
     * pending ringtone request once the user returns.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // Context menu
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    /**
     * Context-menu actions are menu group ids, and each item's id is the list position. The first
     * three values also serve as permission request codes, because requestRingtoneWithPermission
     * passes the group to requestPermissions and onRequestPermissionsResult switches on the same
     * constants. Changing them means changing both places.
     */
    private static final int CONTEXT_MENU_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_SET_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    // Dialog IDs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids for the managed showDialog/removeDialog calls. onCreateDialog builds each dialog
     * once, and onPrepareDialog runs on every showDialog, which is where the info fetch for
     * DIALOG_GETTING_TRACK_INFO is started.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Static, so its value is shared by every instance of this screen. It gates the two download
     * entries in the row context menu.
     */
    private static boolean downloadEnabled;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Text for the info dialog. It is filled by setTrackInfo or by the tag listener in
     * onPrepareDialog, read by onPrepareDialog to fill the sections, and saved and restored across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the description in the info dialog. It is read from the live ScrollView in
     * onSaveInstanceState and reapplied after layout in onPrepareDialog. It is reset to 0 whenever
     * fresh info is shown.
     */
    int trackInfoScrollY;

    /**
     * Item whose info is being fetched. While it is non-null a fetch is in progress: it is saved
     * as a parcelable, and onCreate treats a restored non-null value as an interrupted fetch.
     */
    AudioItem trackInfoPendingItem;

    /**
     * The background task currently fetching track info. The progress dialog's cancel listener and
     * onDestroy cancel it, and it is cleared once a result is shown.
     */
    MetadataLoader pendingInfoTask;

    /**
     * URI of the last live stream whose metadata fetch failed. isNewHtml compares against it so
     * the same URI is not fetched again, and it survives recreation through KEY_LAST_BAD_HTML.
     */
    volatile String pendingHtml;

    /**
     * -1 means not yet set; onCreate fills it from AppUtils.getAppTitleId, and the share paths
     * later pass it to AppUtils.getAppName.
     */
    int listColor = -1;

    private int toolbarColor;

    private int defaultShowAsAction = -536870913;
    private int defaultMenuFlags = -536870913;

    /**
     * One Toast is kept and reused, so quick repeat-mode changes replace the shown text instead of
     * queuing one toast per tap.
     */
    private Toast toast = null;

    /**
     * The ringtone request that is waiting for a permission answer, as a context-menu group and a
     * list position; -1 in both means nothing is pending. Every result path, whether granted,
     * refused or cancelled, resets both to -1.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionItem = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Playlist
    private Playlist playlist;

    // Dialog stuff
    boolean showingTrackInfo;
    private View trackInfoView;

    // Audio cache service
    private CacheListing playlistAdapter;
    /**
     * cacheBound turns true only in onServiceConnected, while cacheBindRequested is set as soon as
     * bindService is called. onStart checks both so it does not bind twice, and onStop unbinds if
     * either is set.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    /**
     * Only the most recently started sync is kept here, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
     * once, either when the player service connects or in setupAdapter, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to be played once the service and playlist are both ready. onCreate clears
     * it, and playback paths reset it after use.
     */
    private boolean autoPlayPending;

    /**
     * True when the playlist comes from the playlist manager rather than from the resource arrays
     * alone. It decides whether onRestart re-syncs with the manager and whether onStop saves the
     * playlist.
     */
    private boolean playlistExpandable;

    private boolean retainingInstance;

    /**
     * Looked up lazily and cleared in onStop. The layout may not contain these views, so every use
     * is null-guarded.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;

    private TextView titleView;
    /**
     * Last status message, kept so it can be saved and shown again after recreation.
     */
    private String statusText;

    /**
     * Each receiver field is non-null exactly while that receiver is registered with
     * broadcastManager. onStart registers only the null ones, and onStop unregisters and nulls
     * them.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Set from the podcast preferences on every onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * playerBound turns true on connection and false on disconnection, while playerBindRequested
     * records that bindService was called. onStop unbinds when either is set, and playTrack binds
     * again only when playerBound is false.
     */
    private boolean playerBound = false;
    private boolean playerBindRequested = false;
    private AudioService audioService;

    /**
     * Each flag gates one context-menu action or the share option. When false, the matching menu
     * case does nothing but still reports the item as handled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;

    /**
     * Menu item hosting the refresh spinner. It is null before the menu exists and whenever
     * needRefresh is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh spinner was asked for before the menu item existed. onCreateOptionsMenu
     * then starts it, and the flag is saved across recreation.
     */
    private boolean refreshing;
    /**
     * Whether the refresh option belongs in the menu at all. It is set in onCreate when the
     * playlist can be expanded.
     */
    private boolean needRefresh;

    /**
     * Flipped on each progressTicker tick, which makes the current-time text blink.
     */
    private boolean timeVisible = false;
    /**
     * Created while the activity is being constructed on the main thread, so runnables posted to
     * it run there. That is why listener callbacks post their dialog changes through it.
     */
    private final Handler handler = new Handler();

    /**
     * Screen rotation recorded in onCreate; it stays -1 if no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Wraps the play intent in a service PendingIntent. Callers pass a fresh request code from
     * RequestCodes.next(): with flags 0, a matching PendingIntent that already exists for the same
     * code is returned instead, which would lose the new track index.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds a PLAY intent for the audio service that carries the track index, player type 2, the
     * playlist id when there is a playlist, the playlist manager's action prefix and a non-empty
     * title. A title that is null or empty is left out rather than sent blank.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYLIST_MANAGER_PREFIX", Podcast28922_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TITLE", title);
        }

        // Nested pending LOAD intent for the manager and the same playlist file, put on the play
        // intent so the audio service can have the playlist loaded when it handles the request.
        Intent loadIntent = Podcast28922_PlaylistManager.createLoadIntent(context, "Podcast28922_playlist.json");
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

        return intent;
    }

    /**
     * Builds the share text "title (album, artist, date) uri", dropping any empty parts, and
     * formats it into R.string.listening_to. For example, title "Ep 1" with only artist "Sam" set
     * gives "Ep 1 (Sam) " followed by the URI. An item with no title yields the URI alone, and a
     * null item yields an empty argument.
     */
    private String getListeningText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album, artist, year;
                album = audioItem.album;
                artist = audioItem.artist;
                year = audioItem.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parenthesis is added only if at least one of album, artist or date is
                // present. The first present part opens the list and each later one is joined with
                // ", ".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            // The date string is parsed and then formatted for the device locale
                            // with abbreviated names, so the shared text shows a date rather than
                            // the raw tag value.
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    title += ")";
                }

                // A space separates the title part from the URI that follows it.
                if (title.length() > 0)
                    title += " ";
                title += audioItem.uri;
                text = title;
            } else {
                // Without a title, the URI alone is used, and only if it is non-empty.
                String url = audioItem.uri;
                if (url != null && url.length() > 0)
                    text = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a ringtone, run once write-settings access is available. It records
     * the request, then checks external-storage write permission. With the permission it calls
     * setRingtone at once and clears the pending request. Without it, it either shows a rationale
     * dialog first or asks directly. The answer arrives in onRequestPermissionsResult, which uses
     * the stored item.
     */
    private void requestRingtoneWithPermission(int group, final int itemId) {
        pendingPermissionGroup = group;
        pendingPermissionItem = itemId;
        boolean hasPermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener click_listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // default falls into the negative case, so any button other than OK, such
                        // as a neutral one, drops the pending request.
                        switch (which) {
                            default:
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored group (1, 2 or 3), which lets
                                // onRequestPermissionsResult pick the ringtone type.
                                ActivityCompat.requestPermissions(Podcast28922.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionGroup);
                                break;
                        }
                    }
                };
                showPermissionDialog(message, click_listener, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                });
            } else {
                // Asked without explanation when no rationale is needed, with the group as the
                // request code, just like the OK path above.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, group);
            }
        } else {
            // Maps the menu group to the RingtoneManager type; any other group is ignored.
            switch (group) {
                case CONTEXT_MENU_SET_RINGTONE:
                    setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case CONTEXT_MENU_SET_NOTIFICATION:
                    setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case CONTEXT_MENU_SET_ALARM:
                    setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // The request finished synchronously, so nothing is left pending.
            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * First step of setting a ringtone when the app cannot modify system settings. It stores the
     * request and explains the need in a dialog. OK opens the system screen for this app with
     * REQUEST_CODE_WRITE_SETTINGS, and on return onActivityResult continues through
     * requestRingtoneWithPermission if access was granted.
     */
    private void requestWriteSettingsPermission(int group, int itemId) {
        pendingPermissionGroup = group;
        pendingPermissionItem = itemId;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    default:
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                        break;
                    }

                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI makes the settings screen open on this app's entry
                        // rather than on a general list.
                        intent.setData(Uri.parse("package:com.ValraDex.Humood_Al_Khudher"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing how old a saved
     * copy may be. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.Podcast28922.PlaylistManager.action.LOAD", null, this, Podcast28922_PlaylistManager.class);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME", "Podcast28922_playlist.json");
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Ends a fetch and shows its result. The pending task and item are cleared at once, and the
     * dialog work is posted to the handler because the listeners that call this may run off the
     * main thread. The posted step closes the progress dialog, fills the info fields, resets the
     * scroll offset and opens the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats metadata) {
        pendingInfoTask = null;
        trackInfoPendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the info fields from the item and, for live streams, the listener stats. The other
     * fields are blanked so that those sections are hidden in the dialog.
     */
    private void setTrackInfo(AudioItem item, ListenerStats metadata) {
        String s;
        // metadata is compared by reference with what ListenerStats.empty() returns, so only that
        // exact value counts as having no stats.
        if (metadata != null && metadata != ListenerStats.empty()) {
            String sep = System.getProperty("line.separator");
            // The song title goes below the item title after a blank line. For example, item
            // "Live" with song "Track" gives "Live", an empty line, then "Track". An empty song
            // title leaves the item title alone.
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + sep + sep + metadata.getSongTitle() : item.title;
            // Stream-status text, one line each: online or offline (any non-zero status counts as
            // online), current and unique listeners, peak, maximum and bitrate.
            s = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + sep +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + sep +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + sep +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            // Without stats, the stream-status section is cleared so it hides.
            trackInfoTitle = item.title;
            s = "";
        }
        trackInfoShoutcast = s;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one click listener, which tells them apart by `which`. Dismissing with
     * back or by tapping outside goes to the cancel listener instead, so both listeners must clear
     * the pending request.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // This list screen has no player controls to update.
    private static boolean hasPlayerControls() {
        return false;
    }

    private static boolean hasNowPlayingView() {
        return false;
    }

    private static boolean hasPlaylistHeader() {
        return false;
    }

    /**
     * Passed to audioService.setActive when the player service connects, marking this screen as
     * one that drives playback.
     */
    private static boolean isPlayerActivity() {
        return true;
    }

    /**
     * Fallback for the stored repeat mode when a loaded playlist arrives, and the mode applied to
     * a freshly expanded playlist.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    private boolean isCachedFileAvailable(AudioCacheService service, String fileName) {
        // True only when the given cache service is non-null, the name is non-empty, and the file
        // exists at the path the service gives for it.
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }

    /**
     * True when the URI is non-null and differs from the last live stream whose metadata fetch
     * failed. For example, after a failure on URI X, X gives false and any other URI gives true; a
     * null URI always gives false.
     */
    private boolean isNewHtml(String itemUri) {
        return itemUri != null && !itemUri.equals(pendingHtml);
    }

    /**
     * Turns a position in milliseconds into display text via TimeFormatter.
     */
    private static String formatTime(int milliseconds) {
        return TimeFormatter.format(milliseconds);
    }

    /**
     * Hands a newly loaded playlist to the playback service while keeping its place. If the
     * service holds no playlist, the new one is installed directly. If the service's playlist
     * matches neither the activity's playlist nor the new one, the method returns and the service
     * keeps playing its own. Otherwise it works out the current index, copies the service's
     * playback state onto the new playlist and installs it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.init();
                if (!oldPlaylist.matches((Object) playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        // Early return: the service is busy with an unrelated playlist, which must
                        // not be replaced.
                        return;
                    }
                    // The old index is kept if it still points at the item the service is playing.
                    // Otherwise the service's current item is searched in the new playlist, first
                    // as an item and then by URI, because a re-expanded playlist may hold
                    // different objects for the same episode.
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one past the end of the new playlist is skipped, so the
                    // new playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copying the service state lets the context menu, which reads playlist.state,
                // offer Pause or Stop correctly.
                newPlaylist.state = audioService.getState();
            }
            // Player type 2 is set wherever this screen installs a playlist, in line with the
            // PLAYER_TYPE extra it sends.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Stores the text so it survives recreation, then shows it in the track-title view if the
     * layout has one.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Plays a row through the service. It moves the playlist cursor, takes the item from the
     * adapter, installs the playlist, marks the service active and sends PLAY with the index. It
     * also sends a resume position when the cache service has one stored for that URI. Nothing is
     * sent when there is no item or no bound service.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", position);
            if (audioCacheService != null) {
                // The cache service keeps a per-URI value used as the resume position: rewind sets
                // it to 0, and the context menu offers rewind when it is above 0. Only values of 0
                // or more are sent as SEEK_TO.
                int seekPosition = audioCacheService.getValue(item.uri);
                if (seekPosition >= 0)
                    intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_TO", seekPosition);
            }
            startService(intent);
            titleView = null;
            // The PLAY intent doubles as the bind intent if the earlier binding was lost, so the
            // screen reconnects to the same service.
            if (!playerBound) {
                playerBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, then stores its enum name under
     * REPEAT_MODE in a preferences file shared under that name. commit writes it synchronously. A
     * toast shows only for a non-empty message, so the option-menu paths, which pass null, change
     * the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences preferences = getSharedPreferences("com.ValraDex.Humood_Al_Khudher.SoundBoardActivity", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Lazily finds the current-time view; layouts without it are skipped quietly.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * An AsyncTask can run only once, so each sync gets a new task. Syncs start on cache-file load
     * and on each service connection, and onStop cancels the latest one.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null)
            cacheSyncTask.execute(new Void[0]);
    }

    /**
     * Opens the episode screen for a tapped row. Negative positions, such as RecyclerView's -1 for
     * no position, are ignored. CLEAR_TOP brings back an open episode screen instead of stacking
     * another.
     */
    @Override
    public void onItemClick(final int position) {
        if (position >= 0) {
            Intent intent = new Intent(Podcast28922.this, Podcast28922_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            // The playlist is handed over through the manager's static slot before the episode
            // screen starts, since only the index travels in the intent.
            Podcast28922_PlaylistManager.setCurrentPlaylist(playlist);
            // The screen change runs through the interstitial loader, which starts the intent once
            // its ad step is done.
            AdLoader.showInterstitial(Podcast28922.this, new AdIntentAction(Podcast28922.this, intent));
        }
    }

    /**
     * Builds the row menu with the action as the group id and the position as the item id, the
     * scheme onContextItemSelected relies on. Remote items not yet downloaded get download and
     * stream actions, and other items get play controls and delete. Playback entries appear only
     * while the cache service is bound; share does not depend on it.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without a bound cache service no download state can be read, so only the header and
            // share are offered.
            if (audioCacheService != null) {
                boolean isActive;
                // Remote items that are neither local files nor already downloaded take this
                // branch; everything else uses the local-playback branch below.
                if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isDownloaded(item.uri)) {
                    if (downloadEnabled) {
                        CacheItem.CacheState state = audioCacheService.getState(item.uri);
                        // Downloading is offered only when the item is not queued, downloading,
                        // downloaded or playing. Download-and-play is also hidden while the item
                        // is streaming, but a plain download can still be asked for.
                        boolean canDownload = state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING)
                                menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                            menu.add(CONTEXT_MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel appears only during an active download.
                    if (audioCacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING)
                        menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);

                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    CacheItem.CacheState streamState = audioCacheService.getState(item.uri);
                    boolean canStream = streamState != CacheItem.CacheState.STREAMING && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED && streamState != CacheItem.CacheState.PLAYING;
                    if (canStream)
                        menu.add(CONTEXT_MENU_PLAY_STREAM, position, 0, R.string.audio_context_menu_stream);

                    // A row is active when the service plays this playlist and the row is its
                    // current index. Only active rows get pause and stop.
                    isActive = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isActive && audioService.isPlaying())
                        menu.add(CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);

                    // An active row that is playing or paused can be stopped and, if the service
                    // position is past 0, rewound. An inactive row is rewindable when the cache
                    // service has a stored resume position above 0.
                    if (isActive && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    } else if (audioCacheService.getValue(item.uri) > 0) {
                        menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Local or downloaded items. Their state comes from playlist.state, which
                    // syncServicePlaylist copies from the service.
                    isActive = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    AudioService.PlaybackState playbackState = playlist.state;

                    // Play is offered unless this row is the active one and already playing, so an
                    // active paused or stopped row can be played again.
                    if (!isActive || playbackState != AudioService.PlaybackState.Playing)
                        menu.add(CONTEXT_MENU_PLAY, position, 0, R.string.audio_context_menu_play);

                    if (isActive) {
                        // Pause is offered while playing or preparing, and stop for any state
                        // other than Stopped.
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing)
                            menu.add(CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        if (playbackState != AudioService.PlaybackState.Stopped)
                            menu.add(CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    } else {
                        // Inactive rows can be rewound when a resume position above 0 is stored.
                        if (audioCacheService.getValue(item.uri) > 0)
                            menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only for files the cache service reports as downloaded.
                    if (item != null && audioCacheService.isDownloaded(item.uri)) {
                        menu.add(CONTEXT_MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share does not depend on the cache service, so it can appear even when the service
            // is not bound.
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28922_activity_title);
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
     * The parent class names come from a resource array rather than being fixed in code.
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
        // Reachability of the parent screen is delegated to the shared helper with the "material"
        // argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen. If access is now granted and a request is
     * pending, it continues to the storage permission step. Otherwise the pending request is
     * dropped. The superclass sees every result, including this one.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionGroup != -1 && pendingPermissionItem != -1)
                    requestRingtoneWithPermission(pendingPermissionGroup, pendingPermissionItem);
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
     * Handles player-control buttons. This screen's layout may not have them, so each id simply
     * does nothing when absent. Play, pause and stop go to the service. Previous and next go to
     * the service when it plays this playlist, and otherwise move the local cursor. The repeat
     * button cycles the mode.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays from the playlist's current index, or from 0 when there is no
                    // playlist.
                    playIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is not on this playlist, only the local cursor moves and the
                // list is redrawn, so no audio starts.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggled order and its message are worked out here, but neither is applied to
                // the playlist or shown.
                Playlist.ShuffleMode toggled = getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                int msg;
                if (toggled == Playlist.ShuffleMode.SHUFFLE)
                    msg = R.string.audio_shuffle_is_on;
                else
                    msg = R.string.audio_shuffle_is_off;
                getString(msg);
            } else if (id == R.id.indicator_repeat) {
                String s = "";
                // A missing playlist or repeat mode counts as OFF, so the first tap always selects
                // ONE_TRACK.
                Playlist.RepeatMode repeat_mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
                // new mode.
                switch (repeat_mode) {
                    case OFF:
                        repeat_mode = Playlist.RepeatMode.ONE_TRACK;
                        s = getString(R.string.repeating_current_song);
                        setRepeatMode(repeat_mode, s);
                        break;

                    case ONE_TRACK:
                        repeat_mode = Playlist.RepeatMode.ALL_TRACKS;
                        s = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeat_mode, s);
                        break;

                    case ALL_TRACKS:
                        repeat_mode = Playlist.RepeatMode.OFF;
                        s = getString(R.string.repeat_is_off);
                        setRepeatMode(repeat_mode, s);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu items carry the list position as their item id and the action as their
        // group id (see every menu.add in onCreateItemContextMenu). So the position comes from
        // getItemId and the switch runs on getGroupId. An id of -1 is not one of ours and goes to
        // the superclass.
        int position = item.getItemId();
        // Each handled group returns true even when its guards skipped the work, so the superclass
        // never sees our menu items.
        if (position != -1) {
            boolean handled = false;
            int group = item.getGroupId();
            switch (group) {
                // Downloads a remote, non-live item and plays it when done. A fresh request code
                // keeps each play PendingIntent separate. With the cache service bound it is
                // called directly; otherwise a DOWNLOAD intent carrying the autoplay flag and play
                // intent starts the service.
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Live streams are excluded because a stream has no end to download.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            PendingIntent playIntent = createPlayPendingIntent(this, playlist, position, audioItem.title, requestCode);
                            if (playIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, playIntent);
                                } else {
                                    Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY", true);
                                    intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    handled = true;
                    break;
                }

                case CONTEXT_MENU_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Same as above without autoplay. The fallback intent sets
                                // AUTOPLAY false explicitly.
                                audioCacheService.download(audioItem.uri, false);
                            } else {
                                Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                // Cancelling needs the bound cache service; no fallback intent is sent.
                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;

                // Play and play-stream both go through playTrack, which starts the track from the
                // cache service's stored position when one is set.
                case CONTEXT_MENU_PLAY_STREAM:
                case CONTEXT_MENU_PLAY:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                // Pause and stop act only on the row that is the service's current track, so
                // choosing them on a stale menu does nothing.
                case CONTEXT_MENU_PAUSE:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_STOP:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;

                // On the row now playing, rewind seeks the player to 0 and clears the stored
                // position. On any other row it only clears the stored position. The list is
                // redrawn so the position marker updates.
                case CONTEXT_MENU_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean rewound = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setValue(playlist.getUri(position), 0);
                            }
                            rewound = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setValue(playlist.getUri(position), 0);
                            rewound = true;
                        }

                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;

                // Removes the downloaded file through the bound service, or through a DELETE
                // intent when it is not bound.
                case CONTEXT_MENU_DELETE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                // Write-settings access is checked first. If missing, the user is sent to that
                // screen, and storage permission is asked for only after returning. The same two
                // steps apply to the notification and alarm cases.
                case CONTEXT_MENU_SET_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneWithPermission(CONTEXT_MENU_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_SET_RINGTONE, position);
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_SET_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneWithPermission(CONTEXT_MENU_SET_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_SET_NOTIFICATION, position);
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_SET_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneWithPermission(CONTEXT_MENU_SET_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_SET_ALARM, position);
                        }
                    }
                    handled = true;
                    break;

                // Remembers the item and opens the progress dialog. onPrepareDialog for that
                // dialog starts the actual fetch.
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            trackInfoPendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;

                // Shares the row's listening text as plain text. If that text is empty, it falls
                // back to the app name. A missing item or playlist gives an error toast and no
                // share.
                case CONTEXT_MENU_SHARE:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = getListeningText(audioItem);
                                if (text.length() == 0) {
                                    text = AppUtils.getAppName(this, listColor);
                                    text = getString(R.string.listening_to, text);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    handled = true;
                    break;

                default:
                    break;
            }

            if (!handled)
                return super.onContextItemSelected(item);
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the list, restores the info-dialog and refresh state, reads any autoplay request,
     * and then picks the playlist source. If the manager is idle, an expandable playlist is loaded
     * from its saved file, and any other playlist is built from the resource arrays and shown at
     * once. If the manager is already busy, this screen waits for its broadcast and shows the
     * spinner while it expands.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager must exist before onStart registers receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast28922_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (listColor == -1) {
            listColor = AppUtils.getAppTitleId(this);
        }

        boolean gettingDescription = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            pendingHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            // The restored pending item marks a fetch cut off by recreation; that makes the load
            // below ask for a fresh copy.
            trackInfoPendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            gettingDescription = trackInfoPendingItem != null;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // The restored status text is shown again at once; setStatusText tolerates layouts
            // without the title view.
            if (statusText != null) {
                setStatusText(statusText);
            }

            refreshing = savedInstanceState.getBoolean(KEY_SPINNER_ANIMATING);
            needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so a rotation does not play the track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, the expandable check runs again here rather than trusting the
        // saved flag.
        if (!Podcast28922_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist
                    .isExpandable(this, R.array.Podcast28922_track_types, R.array.Podcast28922_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 86,400,000 ms is 24 × 60 × 60 × 1000, one day, used as the allowed age of the
                // saved playlist.
                long maxAgeMillis = 86400000L;
                // While the info dialog is showing or its fetch was interrupted, a maximum age of
                // 0 is passed instead.
                if (showingTrackInfo || gettingDescription)
                    maxAgeMillis = 0;
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable playlist: built straight from the track files, titles,
                // descriptions and types arrays, sequential with repeat off, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = Podcast28922.PLAYLIST_PATH + '/' + Podcast28922.PLAYLIST_NAME;
                builder = builder.fromResources(this, R.array.Podcast28922_track_files, R.array.Podcast28922_track_titles, R.array.Podcast28922_track_descriptions, R.array.Podcast28922_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getPlayOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.activityClassName = Podcast28922.EPISODE_CLASS_NAME;
                playlist = builder.build();
                setupAdapter();
            }
        } else {
            // With the manager already busy, the expandable flag is recomputed only on a fresh
            // start; after recreation the saved value is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28922_track_types, R.array.Podcast28922_track_files);
                needRefresh = playlistExpandable;
            }
            if (Podcast28922_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current rotation is stored once, at creation.
        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
    }

    /**
     * Builds the managed dialogs. The info dialog's view is kept in trackInfoView so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll position. OK and
     * cancel both clear showingTrackInfo so a later recreation does not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            // Indeterminate progress dialog. Cancelling it stops the fetch and removes the dialog
            // so the next request builds a fresh one.
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        // Only a running task is cancelled here. The early asset-error path clears
                        // the task itself before posting its own cleanup.
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            trackInfoPendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /**
     * Shows share as an always-visible action when enabled and removes it otherwise. The refresh
     * item is kept only when needRefresh is true. Passing true to the superclass overload finishes
     * the shared menu setup.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuEnabled) {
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
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner asked for before the menu existed starts now, since refreshMenuItem has
            // just been set.
            if (refreshing)
                showRefreshAction();
        } else {
            // Without refresh support the field is nulled so showRefreshAction and
            // hideRefreshAction act on no stale item.
            refreshMenuItem = null;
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
     * Cancels any fetch so its listener does not open dialogs on a destroyed activity. The service
     * reference is dropped as well.
     */
    @Override
    public void onDestroy() {
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        trackInfoPendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles toolbar options. Each handled case returns true, and the rest fall through to the
     * superclass. Repeat choices count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before expanding, so the rebuilt list can scroll back
                // to it in setupAdapter.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Opens the episode screen on the service's current track when the service is on this
            // playlist and has a current index. Otherwise it shows the no-current-track toast.
            case R.id.goto_current_track: {
                if (playlist != null && audioService != null) {
                    boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    // break leaves the switch here, so the toast below runs only when there is no
                    // current track.
                    if (isSame && currentIndex != -1) {
                        intent = new Intent(this, Podcast28922_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast28922_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                // Play order is always sequential here, so these items are left to the superclass.
                break;

            // Builds share text, preferring what the service is playing. It uses the service's
            // now-playing text unless that is empty or the no-track placeholder, adds the item
            // URI, then falls back to the playlist's current item and finally to the app name.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getListeningText(playlist.getCurrentItem());
                }

                // Both earlier sources can leave the text empty, so the app name keeps the share
                // from being blank.
                if (text.length() == 0) {
                    text = AppUtils.getAppName(this, listColor);
                    text = getString(R.string.listening_to, text);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position on each pause, so returning or recreating restores it through
     * setupAdapter.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills dialogs each time they are shown. For track info, each section's heading, divider and
     * text are shown when its field is non-empty and hidden otherwise. For the progress dialog, it
     * starts the fetch that fits the item type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Only when the dialog should be showing and its view was inflated; on recreation
                // onCreateDialog inflates it first.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title;
                        // An empty title is replaced by the no-title string rather than leaving
                        // the field blank.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            title = trackInfoTitle;
                        else
                            title = getString(R.string.track_has_no_title);

                        titleText.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artist != null)
                            artist.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (album != null)
                            album.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (year != null)
                            year.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcast != null)
                            shoutcast.setVisibility(View.GONE);
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout; scrolling before the
                            // text is measured would do nothing.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (description != null)
                            description.setVisibility(View.GONE);
                    }
                }
                break;
            }

            // Picks a metadata source. A live stream not marked as failed gets a listener-stats
            // fetch. Other items have their tags read, from the app assets or from the remote URI.
            // A missing item just closes the progress dialog.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = trackInfoPendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream whose last fetch failed skips straight to an empty result
                        // instead of trying again.
                        if (isNewHtml(item.uri)) {
                            trackInfoPendingItem = item;
                            MetadataFetcher.LoadListener listener = new MetadataFetcher.LoadListener() {
                                @Override
                                public void onLoadError(String uri, int code) {
                                    // The failure is recorded before the empty stats are shown,
                                    // so a second request for this URI skips the fetch.
                                    pendingHtml = item.uri;
                                }

                                // Either way the result reaches showTrackInfo, which posts the
                                // dialog work to the main thread.
                                @Override
                                public void onMetadataLoaded(ListenerStats metadata) {
                                    showTrackInfo(item, metadata);
                                }
                            };
                            // The task is stored before it starts so the progress dialog's cancel
                            // listener can stop it.
                            MetadataFetcher fetcher = new MetadataFetcher(listener);
                            pendingInfoTask = fetcher;
                            fetcher.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    } else {
                        // Non-live items have their tags read from the file itself.
                        trackInfoPendingItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo metadata) {
                                // No tags could be read: the item is shown without them.
                                if (metadata == null) {
                                    showTrackInfo(item, ListenerStats.empty());
                                    return;
                                }
                                // These are cleared before posting so the cancel listener finds no
                                // running task.
                                pendingInfoTask = null;
                                trackInfoPendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            // The tags carry no title, so the playlist title is
                                            // shown. The stream-status section is cleared, since
                                            // only the live-stream path fills it.
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = metadata.album;
                                            trackInfoArtist = metadata.artist;
                                            trackInfoYear = metadata.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset path example: folder "audio" and URI "ep1.mp3" give
                        // "audio/ep1.mp3". A null or empty folder uses the URI alone.
                        if (item.isAsset()) {
                            AssetMetadataTask decoder = new AssetMetadataTask(listener);
                            pendingInfoTask = decoder;
                            try {
                                String uri = item.uri;
                                String folder = playlist.folder;
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                // openFd gives a descriptor into the APK's asset data for the task
                                // to read. It throws IOException if the asset cannot be opened
                                // this way.
                                decoder.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the info is shown without tags.
                                // The pending task is cleared first so the cancel listener does
                                // nothing.
                                e.printStackTrace();
                                pendingInfoTask = null;
                                trackInfoPendingItem = null;
                                if (handler != null) {
                                    handler.post(
                                            new Runnable() {
                                                public void run() {
                                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                    showTrackInfo(item, ListenerStats.empty());
                                                }
                                            });
                                }
                            }
                        } else {
                            // Remote items are read from their URI by a background task.
                            RemoteMetadataTask decoder = new RemoteMetadataTask(listener);
                            pendingInfoTask = decoder;
                            decoder.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No item to fetch, for example when the dialog is shown again after its
                    // pending item was cleared, so the progress dialog is closed.
                    if (handler != null) {
                        handler.post(
                                new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Only show goto current menu if it applies
        MenuItem gotoCurrentMenuItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentMenuItem != null) {
            boolean visible = false;
            // The option shows only when the service plays this playlist and the playlist has a
            // current index, the same test its handler uses.
            if (playlist != null && audioService != null) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (isSame && currentIndex != -1)
                    visible = true;
            }
            gotoCurrentMenuItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the context-menu group that asked for storage access. A grant sets the
     * ringtone type for that group on the stored item. Android may return an empty grantResults
     * when the request is interrupted, which counts as a refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                break;

            case CONTEXT_MENU_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case CONTEXT_MENU_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, granted or not, including codes passed to the superclass.
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    /**
     * On coming back, an expandable playlist is synced with the manager's state. EXPANDED starts
     * another expansion, and SAVED reloads the file with the one-day age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistManagerStatus status = Podcast28922_PlaylistManager.getStatus(this);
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

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info-dialog, refresh and status state for onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only when there is one, so a missing key reads back as null
        // and onCreate sees no interrupted fetch.
        if (trackInfoPendingItem != null)
            outState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoPendingItem);

        outState.putString(KEY_LAST_BAD_HTML, pendingHtml);

        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll position is read from the live dialog only while it shows. Otherwise the key
        // is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)  {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_SPINNER_ANIMATING, refreshing);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefresh);

        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds the player service with a START intent, and starts and binds the cache service.
     * startService keeps the cache service running past unbinding, and both binds are skipped
     * while a bind is already requested or held. If the cache is already bound, its working file
     * is set again at once. The four local receivers are then registered if they are not already.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!playerBound && !playerBindRequested) {
            playerBindRequested = true;
            Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.START", null, Podcast28922.this, AudioService.class);
            intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // BIND_IMPORTANT asks the system to treat the cache service as important as this screen
        // while it is bound.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.START", null, Podcast28922.this.getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            // The same two calls as in cacheConnection: the shared cache file becomes current and
            // this screen's own cache file is merged into it.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Podcast28922_cache.dat");
        }

        // Cache events: downloaded, status change, already cached, deleted, loaded, cancelled and
        // error, all handled by AudioCacheServiceReceiver.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DELETED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.LOADED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ValraDex.Humood_Al_Khudher.broadcast.STATE_CHANGED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.POSITION_CHANGED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.TRACK_CHANGED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ValraDex.Humood_Al_Khudher.Podcast28922.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.Podcast28922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.Podcast28922.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.Podcast28922.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.Podcast28922.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    /**
     * Releases everything onStart set up, in this order: save the playlist, cancel the sync,
     * unbind the player, detach the cache from the adapter, ask for a cache save, unbind the
     * cache, unregister the receivers and drop the view references. The refresh spinner is also
     * collapsed.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The save is skipped while the manager is saving or expanding, so this save does not
        // overlap that work.
        if (playlistExpandable && !Podcast28922_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (playerBound || playerBindRequested) {
            unbindService(playerConnection);
            playerBound = false;
            playerBindRequested = false;
        }
        // The adapter drops its cache listing before the service reference is cleared below, so it
        // does not read a released service.
        AudioListAdapter audioAdapter = (AudioListAdapter) recyclerView.getAdapter();
        if (audioAdapter != null) {
            audioAdapter.setCacheListing((CacheListing) null);
        }
        // Called while audioCacheService still holds the bound instance; a few lines later it is
        // set to null.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;

        // Clears the refreshing flag so the spinner does not restart on the next menu build.
        hideRefreshAction();
    }

    /**
     * A title color of -1 is ignored, keeping the previous toolbar color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarTitleColor, int toolbarItemColor) {
        if (toolbarTitleColor != -1) {
            toolbarColor = toolbarTitleColor;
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
     * Always returns "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to expand the playlist from the resource arrays and save it afterwards. A
     * fresh playlist with this screen's path, modes and episode class is published first as the
     * manager's current playlist. The result returns as PLAYLIST_EXPANDED or an ERROR broadcast,
     * and the spinner shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.Podcast28922.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast28922_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = Podcast28922.PLAYLIST_PATH + '/' + Podcast28922.PLAYLIST_NAME;
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = Podcast28922.EPISODE_CLASS_NAME;
        Podcast28922_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28922_track_files);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast28922_track_titles);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast28922_track_descriptions);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast28922_track_types);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME", "Podcast28922_playlist.json");
        // Expansion also saves, which is why the PLAYLIST_EXPANDED handler does not call
        // savePlaylist itself.
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter the first time, or gives the existing one the new playlist and any bound
     * cache service. It then restores the scroll position and handles autoplay. Autoplay needs
     * both a playlist and a bound player service, so until then the request waits for the service
     * connection.
     */
    private void setupAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast28922));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                    adapter.setCacheListing(audioCacheService);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or when it
                // is paused on another playlist. A service paused on this playlist is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !isSame)
                    playTrack(autoPlayTrack);
                // The explicit track request is used once, whether or not it played.
                autoPlayTrack = -1;
            } else {
                // With no track request and nothing pending, it returns here and autoPlayPending
                // is left as it is.
                if (!autoPlayPending)
                    return;
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSame)
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Returns SEQUENTIAL in every case, since the local variable starts non-null.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row index saved in this activity's private preferences, or to 0 when none is
     * stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1). It also stores
     * the playlist's state name and current index, and commit writes them synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream, and, for a phone ringtone only, that the device has
     * telephony. It then asks SetRingtoneService to apply the sound. Each failure shows its own
     * toast instead.
     */
    private void setRingtone(int trackPosition, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackPosition))
                    audioItem = playlist.getItem(trackPosition);
                if (audioItem != null) {
                    // A live stream has no fixed file to use as a sound, so it is refused.
                    if (audioItem.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed on devices without a phone;
                        // only the ringtone type needs telephony.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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
     * Maps a RingtoneManager type to its display name. Any type other than ringtone, notification
     * or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int messageID = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                messageID = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                messageID = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                messageID = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(messageID);
    }

    /**
     * True when the bound service's playlist is the same as this screen's. Several playback
     * actions are allowed only then.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * On API 23 and later, changing system settings needs the user's grant; earlier versions have
     * no such check, so it returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as a device
     * without a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the spinner action view when the menu item exists. Otherwise it sets refreshing so
     * onCreateOptionsMenu starts it later. Example: in onCreate the menu is not built yet, so
     * refreshing becomes true; then onCreateOptionsMenu calls this again with the item and
     * refreshing becomes false.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        refreshing = refreshMenuItem == null;
    }

    /**
     * Collapses the spinner if present and always clears the pending flag.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshing = false;
    }

    /**
     * Publishes this screen's playlist through the manager's static slot, then sends SAVE with the
     * playlist file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.Podcast28922.PlaylistManager.action.SAVE", null, this, Podcast28922_PlaylistManager.class);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME", "Podcast28922_playlist.json");
        Podcast28922_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reacts to cache-service events. Status changes redraw the list. A deletion toasts only when
     * the URI belongs to this playlist. A loaded cache file triggers a sync and a redraw. Errors
     * toast their message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            isPlayerActivity();
            String action = intent.getAction();

            if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Downloaded and already-cached events only look up the item's index; nothing on
                // screen changes.
                String itemUri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if (itemUri != null && itemUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(itemUri);
                }
            } else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DELETED".equals(action)) {
                String itemUri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if (itemUri != null && itemUri.length() > 0 && playlist != null) {
                    if (playlist.indexOfUri(itemUri) != -1)
                        Toast.makeText(Podcast28922.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FILENAME");
                if (filename != null) {
                    // Only the shared cache file or this screen's own file trigger a sync; other
                    // files are ignored.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast28922_cache.dat")) {
                        startCacheSync();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ERROR".equals(action)) {
                // Empty or missing error messages are not shown.
                String message = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0)
                    Toast.makeText(Podcast28922.this, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on storage and with the player, off
     * the main thread. It returns true if any record changed, and onPostExecute then redraws the
     * list. Cancellation is checked before each item.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            boolean updated = false;
            // Read once, so the loop keeps its own reference even if onStop clears the field.
            AudioCacheService audioCacheService = Podcast28922.this.audioCacheService;

            if (playlist != null && audioCacheService != null) {
                // If external storage is unavailable, every downloaded record is treated as having
                // no file and is reset.
                boolean cacheAvailable = StorageUtils.isExternalStorageAvailable();
                boolean downloadAvailable = StorageUtils.isAutoDownloadEnabled();

                // With the player bound, playback states are reconciled too; without it only the
                // file checks below run.
                if (audioService != null) {
                    boolean activePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is used as the
                    // current item so that no row counts as current.
                    AudioItem currentItem = activePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int size = playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (audioCacheService.contains(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // A record marked downloaded whose file is gone loses the flag, so
                                // the list no longer offers local playback.
                                if (cacheItem.downloaded) {
                                    boolean keepFile = false;
                                    if (cacheAvailable) {
                                        keepFile = isCachedFileAvailable(audioCacheService, cacheItem.fileName);
                                    }
                                    if (!keepFile) {
                                        audioCacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the downloaded flag is settled:
                                    // the flag is set if the file exists, otherwise the state goes
                                    // back to NONE. Either way counts as a change.
                                    boolean keepItem = false;
                                    if (cacheAvailable) {
                                        keepItem = isCachedFileAvailable(audioCacheService, cacheItem.fileName);
                                    }

                                    if (keepItem) {
                                        audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }

                                // The state is read from the record taken before the updates
                                // above.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued remote, non-live items are started again when
                                // auto-download is allowed.
                                if (downloadAvailable && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark left on a row that is no longer
                                    // current is changed to STOPPED.
                                    if (!activePlaylist || !isCurrent) {
                                        audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current row gets STREAMING or PLAYING while the player plays,
                            // depending on whether it streams, or PAUSED while paused. Stopped
                            // rows are left as they are.
                            if (activePlaylist && isCurrent) {
                                CacheItem.CacheState state;
                                if (audioService.isPlaying()) {
                                    state = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    audioCacheService.setState(uri, state);
                                    updated = true;
                                } else if (audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                    audioCacheService.setState(uri, state);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player, only the file-existence checks run and no playback state
                    // changes.
                    int size = playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (audioCacheService.contains(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean keepFile = false;
                                    if (cacheAvailable) {
                                        keepFile = isCachedFileAvailable(audioCacheService, cacheItem.fileName);
                                    }
                                    if (!keepFile) {
                                        audioCacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepItem = false;
                                    if (cacheAvailable) {
                                        keepItem = isCachedFileAvailable(audioCacheService, cacheItem.fileName);
                                    }

                                    if (keepItem) {
                                        audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected void onPostExecute(Object updated) {
            // Redraws only when the task was not cancelled and the background pass reported a
            // change.
            if (!isCancelled() && (Boolean) updated) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Applies player events to the list, but only while the service plays this playlist; other
     * events are ignored. State changes redraw rows, position changes move the seek bar when the
     * layout has one, and errors become the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.ValraDex.Humood_Al_Khudher.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.STATE");
                intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.ValraDex.Humood_Al_Khudher.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in milliseconds, drives the seek bar and is shown in
                    // formatted form.
                    int position = intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                } else {
                    hasPlayerControls();
                }
            } else if ("com.ValraDex.Humood_Al_Khudher.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                hasNowPlayingView();
            } else if ("com.ValraDex.Humood_Al_Khudher.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.ValraDex.Humood_Al_Khudher.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED both adopt the manager's playlist,
     * apply repeat and play order, sync it into the service, rebuild the adapter and refresh the
     * menu. LOADED also saves again and uses the stored repeat mode, while EXPANDED uses the
     * default mode and stops the spinner. NOT_LOADED falls back to expanding, and an expansion
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ValraDex.Humood_Al_Khudher.Podcast28922.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlaylistActive = true;
                // Worked out before the playlist is replaced: false when there is no service or it
                // holds another playlist, true when its playlist is empty or the same as the old
                // one.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
                    isPlaylistActive = false;
                // The repeat mode stored for the service is used, falling back to OFF.
                Playlist.RepeatMode repeatMode = AudioService.storedRepeatMode(Podcast28922.this, getDefaultRepeatMode());
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist savedPlaylist = Podcast28922_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service keeps its place and state when it was already on this playlist;
                    // see syncServicePlaylist.
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    savePlaylist();
                    // A service that was on the old copy is moved to the new one, so playback and
                    // the list share one object.
                    if (isPlaylistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    hasPlaylistHeader();
                    hasPlayerControls();
                    isPlayerActivity();
                    // Rebuilds the menu so goto-current and refresh reflect the new playlist.
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.ValraDex.Humood_Al_Khudher.Podcast28922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be loaded, so the playlist is built again from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.ValraDex.Humood_Al_Khudher.Podcast28922.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaylistActive = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
                    isPlaylistActive = false;
                // An expanded playlist starts with the default repeat mode rather than the stored
                // one.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist savedPlaylist = Podcast28922_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    if (isPlaylistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isPlayerActivity();
                    supportInvalidateOptionsMenu();
                }

                // The spinner stops even when the manager returned no playlist.
                hideRefreshAction();
            } else if ("com.ValraDex.Humood_Al_Khudher.Podcast28922.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ValraDex.Humood_Al_Khudher.Podcast28922.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistManagerStatus constant.
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * On connection it takes the service from the binder and reconciles playlists. If the service
     * already has a non-empty copy of this playlist, that instance is adopted so the service and
     * the list share state. If the service has none, it is given this one. A different non-empty
     * playlist is left alone. It then syncs the cache and handles any autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            playerBound = true;
            hasPlayerControls();

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist counts as none, so it is replaced with this screen's.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(isPlayerActivity());
                        isPlayerActivity();
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(isPlayerActivity());
                }

                isPlayerActivity();
                // Runs a sync now that playback states can be checked against the player.
                startCacheSync();

                // Autoplay here plays directly, without the stopped-or-paused check used in
                // setupAdapter.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Refreshed even without a playlist, so goto-current reflects the newly bound service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference.
            playerBound = false;
        }
    };

    /**
     * On connection it makes the shared cache file current and merges this screen's own file into
     * it. If the player is on this playlist it marks it active. Then it gives the adapter the
     * cache listing and starts a sync. Disconnection detaches the cache from the adapter.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Podcast28922_cache.dat");
            isPlayerActivity();

            // The player is marked active only when it plays this playlist.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheListing(audioCacheService);
            }

            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            playlistAdapter = null;
            isPlayerActivity();
            // The adapter drops the listing so rows stop reading cache state from the lost
            // service.
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheListing((CacheListing) null);
            }
        }
    };

    /**
     * On each tick the current-time view takes the visibility that timeVisible holds, and then the
     * flag flips. Successive ticks therefore alternate between visible and invisible, making the
     * time blink.
     */
    private BlinkTimer progressTicker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            TextView view = currentTimeView;
            if (view != null) {
                if (timeVisible) {
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Copies the player position to the seek bar and time text. A position of -1 shows "0:00". It
     * reschedules itself every 1000 ms only while playing, so it stops by itself once playback
     * ends or pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Rescheduling depends on the playing state, so a paused player leaves the
                    // last position on screen.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                hasPlayerControls();
            }
        }
    };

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
}
