/*
 * Shows a podcast's tracks in a RecyclerView and controls their playback through a bound
 * AudioService and their downloads through a bound AudioCacheService. onCreate either builds the
 * playlist at once from resource arrays or, when the list is expandable, asks the playlist manager
 * service to load it and waits for its local broadcast. onStart binds both services and registers
 * four local broadcast receivers, and onStop saves, unbinds and unregisters them again. The
 * playlist, audioService and audioCacheService fields are shared by the click handlers, the
 * context menu, the receivers, the service connections and the background CacheSyncTask. Setting a
 * track as a sound goes through a write-settings screen and a storage permission prompt, with the
 * request parked in pendingPermissionType and pendingPermissionItem until it is answered.
 */
package com.ValraDex.Humood_Al_Khudher;

import android.Manifest;
import android.annotation.SuppressLint;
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

import com.ValraDex.Humood_Al_Khudher.AudioService.PlaybackState;
import com.ValraDex.Humood_Al_Khudher.CacheItem.CacheState;
import com.ValraDex.Humood_Al_Khudher.Playlist.TrackAdvance;
import com.ValraDex.Humood_Al_Khudher.Playlist.PlaylistBuilder;
import com.ValraDex.Humood_Al_Khudher.Playlist.PlaylistSource;
import com.ValraDex.Humood_Al_Khudher.Playlist.RepeatMode;
import com.ValraDex.Humood_Al_Khudher.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Audio player activity -- list of songs with options to manipulate them.
 */
public class Podcast28929 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {
    /**
     * Static, so every instance of this activity shares it; isParentReachable is its only user
     * here and asks it about the "material" style.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    /**
     * Static flag read by onCreateItemContextMenu. It decides whether a remote, uncached track
     * gets the "download" and "download and play" entries; as a static boolean it starts false.
     */
    private static boolean downloadEnabled;
    /**
     * Text last written to the track title view by setTrackTitle. It is saved under "StatusText"
     * and written back to the view in onCreate, so an error message survives rotation.
     */
    private String statusText;
    private View trackInfoView;
    /**
     * -1 means not yet looked up; onCreate replaces it with the app title id, which the share
     * fallbacks pass to AppUtils.getAppName.
     */
    int themeId = -1;

    /**
     * A ringtone request parked while permissions are asked for. The type is GROUP_RINGTONE,
     * GROUP_NOTIFICATION or GROUP_ALARM and the item is the track index. Both are -1 when nothing
     * is pending, and every cancel, denial and finished request puts them back to -1.
     */
    private int pendingPermissionType = -1, pendingPermissionItem = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. Whichever
     * comes first, populateList or the playback connection, plays it and resets it to -1, so it is
     * played at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Replaced in onStart from PodcastPreferences.getDefaultPlayMode, so the STREAM value only
     * holds until the first start.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    private Playlist playlist;
    private CacheListing pendingCacheListing;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private TextView trackTitleView, timeCurrentView;
    protected RecyclerView recyclerView;
    private SeekBar seekBar;
    private boolean timeVisible = false;
    private Toast toast = null;
    /**
     * "binding" is true from a bindService call until the connection reports back, and "bound" is
     * true once it has. onStart binds only when both are false, so no second bind is made, and
     * onStop unbinds when either is true, so a bind still in flight is released too.
     */
    private boolean playbackBound = false, playbackBinding = false, cacheBound = false, cacheBinding = false;
    private int lastTrackPosition = -536870913, lastSeekPosition = -536870913;
    /**
     * The no-argument Handler attaches to the Looper of the thread that builds the activity, which
     * is the main thread. showTrackInfo and onPrepareDialog post to it so that dialog work runs on
     * that thread.
     */
    private final Handler mainHandler = new Handler();
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Asks populateList or the playback connection to start track 0 when no explicit autoPlayTrack
     * was given. onCreate sets it to false, and both consumers clear it after acting.
     */
    private boolean autoPlayPending;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    protected LinearLayoutManager layoutManager;
    /**
     * Gate the ringtone, notification, alarm and share actions in the context menu handlers. All
     * four start false.
     */
    private boolean ringtoneEnabled = false, notificationEnabled = false, alarmEnabled = false, shareEnabled = false;
    private boolean shareMenuShown = false;
    private int toolbarColor;
    int trackInfoScrollY;
    /**
     * Contents of the track info dialog. showTrackInfo fills them, onPrepareDialog copies them
     * into the dialog's views, and onSaveInstanceState/onCreate carry them across recreation under
     * matching "TrackInfo…" keys.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose information is being fetched. It is non-null only while the "getting track info"
     * progress dialog is waiting, and it is saved as a parcelable so that onCreate can reload the
     * playlist and restart the fetch after recreation.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The fetch task now running for gettingTrackInfoItem. The progress dialog's cancel listener
     * and onDestroy cancel it, and showTrackInfo drops it once a result has arrived.
     */
    MetadataLoader trackInfoTask;
    boolean showingTrackInfo;
    /**
     * URI that a live-stream fetch last reported with error code -3 or -1. isNewHtml compares
     * against it so that this URI is not fetched again. It is volatile so that a write made on
     * another thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * playlistExpandable is true when the resource arrays describe a playlist that the manager
     * service must expand. It then gets loaded, refreshed and saved through that service, and it
     * is kept across recreation. configChanging is set by onRetainCustomNonConfigurationInstance
     * and cleared by onPause.
     */
    private boolean playlistExpandable, configChanging;
    private MenuItem refreshMenuItem;
    /**
     * progressWhenReady records that the refresh animation was asked for before the menu item
     * existed, and onCreateOptionsMenu honours it. needRefreshAction decides whether the refresh
     * item stays in the menu at all. Both are saved in the instance state.
     */
    private boolean progressWhenReady, needRefreshAction;
    /**
     * Rotation of the default display, recorded at the end of onCreate; -1 when no display was
     * returned.
     */
    private int displayRotation = -1;

    /**
     * Creates a pending intent that starts playback of a track of the given playlist in the audio service.
     * 
     * @param activity
     *            The calling context.
     * @param playlist
     *            The playlist.
     * @param trackIndex
     *            The track index within the playlist.
     * @param trackTitle
     *            The track title, or null.
     * @param requestCode
     *            The request code of the pending intent.
     * 
     * @return A pending intent to start playback.
     */
    static PendingIntent createPlayPendingIntent(final Context activity, final Playlist playlist, final int trackIndex, final String trackTitle,
            final int requestCode) {

        // With flags 0, PendingIntent.getService returns an existing pending intent if one matches
        // both the intent and the request code, and it keeps that intent's old extras. Callers
        // pass RequestCodes.next() so that each track gets its own pending intent.
        return PendingIntent.getService(activity, requestCode, buildPlayIntent(activity, playlist, trackIndex, trackTitle), 0);
    }

    private static Intent buildPlayIntent(final Context activity, final Playlist playlist, final int trackIndex, final String trackTitle) {
        // Builds the PLAY request for AudioService with the track index, player type 2, the
        // playlist id when there is a playlist, the manager's preferences name and, when it is
        // non-empty, the title. It also attaches a pending intent that starts a load of
        // PLAYLIST_FILENAME in the playlist manager.
        final Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.PLAY", null, activity, AudioService.class);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYLIST_MANAGER_PREFIX", Podcast28929_PlaylistManager.getPreferencesName());
        if (trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TITLE", trackTitle);
        }

        final Intent loadIntent = Podcast28929_PlaylistManager.createLoadIntent(activity, PLAYLIST_FILENAME);
        // This inner pending intent takes a request code of its own from RequestCodes.next(), so
        // it never matches the outer play intent's code.
        final PendingIntent loadPendingIntent = PendingIntent.getService(activity, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }

    /**
     * Creates a string describing the specified {@link AudioItem}.
     * 
     * @param item
     *            The audio item.
     * @return A "listening to" message describing the item.
     */
    private String describeTrack(final AudioItem item) {
        // Builds "title (album, artist, date) uri". Only the parts that are present are used, and
        // their commas follow the order album, artist, date. For example, title "Ep 1", no album,
        // artist "Bo" and a year gives "Ep 1 (Bo, <formatted date>) <uri>". A null item leaves the
        // description empty.
        String description = "";

        if (item != null) {
            final String title = item.title;

            if (title != null && title.length() > 0) {
                description = title;

                final String album = item.album;
                final String artist = item.artist;
                final String year = item.date;
                final boolean showAlbum = album != null && album.length() > 0;
                final boolean showArtist = artist != null && artist.length() > 0;
                final boolean showYear = year != null && year.length() > 0;

                if (showAlbum || showArtist || showYear) {
                    description += " (";

                    if (showAlbum) {
                        description += album;
                        if (showArtist) {
                            description += ", " + artist;
                        }
                        if (showYear) {
                            // The date text is parsed by DateParser and formatted as an
                            // abbreviated date in the device locale, not shown as the raw tag.
                            final Date date = DateParser.parse(year);
                            description += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (showArtist) {
                        description += artist;
                        if (showYear) {
                            final Date date = DateParser.parse(year);
                            description += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (showYear) {
                        final Date date = DateParser.parse(year);
                        description += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    description += ")";
                }

                description = description.length() > 0 ? description + " " : description;
                // The URI always follows the title and bracket, separated by one space.
                description += item.uri;
            } else {
                // An untitled item is described by its URI alone. When the URI is null or empty as
                // well, the description stays the empty string.
                final String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    description = item.uri;
                }
            }
        }

        // Every result is wrapped in the listening_to resource string, including an empty
        // description.
        return getString(R.string.listening_to, description);
    }

    /**
     * First half of the sound-setting chain, reached once write-settings access exists. Without
     * WRITE_EXTERNAL_STORAGE it asks for the permission, showing a rationale dialog first when
     * Android recommends one, and onRequestPermissionsResult finishes the job. With the permission
     * it calls setAsRingtone at once and clears the pending request.
     */
    private void playWithStoragePermission(final int ringtoneType, final int radioButtonId) {
        pendingPermissionType = ringtoneType;
        pendingPermissionItem = radioButtonId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // The positive and negative buttons share this listener. Only OK goes on
                        // to the system prompt; Cancel clears the pending request exactly as
                        // backing out of the dialog does.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the group constant itself, which
                                // onRequestPermissionsResult switches on to pick the ringtone
                                // type.
                                ActivityCompat.requestPermissions(Podcast28929.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
            }
        } else {
            // Maps the group constant to the matching RingtoneManager type. For any other value
            // nothing is set, but the pending request is still cleared.
            switch (ringtoneType) {
                case GROUP_RINGTONE:
                    setAsRingtone(radioButtonId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case GROUP_NOTIFICATION:
                    setAsRingtone(radioButtonId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case GROUP_ALARM:
                    setAsRingtone(radioButtonId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Asks the playlist manager service to load PLAYLIST_FILENAME with the given maximum age in
     * milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver, and the second case falls back to refreshPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.Podcast28929.PlaylistManager.action.LOAD", null, this,
                Podcast28929_PlaylistManager.class);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Ends a track info fetch. The task and item fields are cleared first, so the progress
     * dialog's cancel listener finds nothing to cancel and a later save does not restart the
     * fetch. The dialog work is then posted to the main thread, because this method is called from
     * the fetch tasks' listeners.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats metadata, final TrackInfo tags) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    final String endOfLine = System.getProperty("line.separator");
                    String shoutcastInfo = "";

                    // Null, and anything identical to ListenerStats.empty(), both count as having
                    // no metadata.
                    if (metadata != null && metadata != ListenerStats.empty()) {
                        // With a current song in the metadata, the title becomes the item title,
                        // two line separators and the song title, e.g. "Radio X", blank line,
                        // "Song Y". Otherwise it is the item title alone.
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + endOfLine + endOfLine + metadata.getSongTitle()
                                : item.title;
                        // Builds five lines: online or offline (status 0 means offline), current
                        // and unique listeners, peak listeners, maximum listeners and bitrate,
                        // each formatted through its own string resource.
                        shoutcastInfo = getString(metadata.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online)
                                + endOfLine
                                + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners),
                                        Integer.valueOf(metadata.uniqueListeners))
                                + endOfLine
                                + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + endOfLine
                                + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + endOfLine
                                + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year come from a file's tags. Without them they are empty,
                    // so onPrepareDialog hides their rows.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = item.description;
                    // Resetting the scroll makes onPrepareDialog open the description at its top
                    // for a fresh result; only a restored dialog keeps a saved offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog goes through the activity's managed dialogs: onCreateDialog runs
                    // the first time and onPrepareDialog runs on every showing, where these fields
                    // are copied into the views.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shows a dialog asking the user for a permission.
     * 
     * @param message
     *            A message describing why the permission is needed.
     * @param buttonHandler
     *            A listener for button presses.
     * @param cancelHandler
     *            A listener for canceling the dialog.
     */
    @SuppressWarnings("deprecation")
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener buttonHandler,
            final DialogInterface.OnCancelListener cancelHandler) {

        // Both buttons send their presses to buttonHandler, which tells them apart by the "which"
        // argument. Back or a tap outside reaches cancelHandler instead.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, buttonHandler).setNegativeButton(android.R.string.cancel, buttonHandler);
        builder.setOnCancelListener(cancelHandler);

        builder.create().show();
    }

    /**
     * True for a non-null URI that differs from lastBadHtml. onPrepareDialog uses it to decide
     * whether a live stream's listener statistics are fetched or an empty result is shown at once;
     * while lastBadHtml is null, every non-null URI counts as new.
     */
    private boolean isNewHtml(final String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * False when the given cache service is null or the name is null or empty. Otherwise it checks
     * for the file on disk.
     */
    private boolean cachedFileExists(final AudioCacheService service, final String filename) {
        return service != null && filename != null && filename.length() > 0
                && new File(service.getFilePath(filename)).exists();
    }

    /**
     * Looks the title view up only when none is held. onStop and playTrackAt drop the held view,
     * so the next call finds it again in the current layout.
     */
    private void setTrackTitle(final String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Second route of the sound-setting chain, used when Settings.System.canWrite is false. OK
     * opens the system write-settings screen for this package. The answer comes back in
     * onActivityResult under RESULT_CHANGE_PERMISSIONS, which goes on to playWithStoragePermission
     * with the parked type and track.
     */
    private void requestWriteSettingsThenPlay(final int ringtoneType, final int radioButtonId) {
        pendingPermissionType = ringtoneType;
        pendingPermissionItem = radioButtonId;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:com.ValraDex.Humood_Al_Khudher"));
                        startActivityForResult(permissionIntent, RESULT_CHANGE_PERMISSIONS);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the track the
     * service is on. If the service's list does not match the activity's current list, and is not
     * the same list as the loaded one either, the method returns without touching the service.
     * With no list in the service, the loaded list is handed over unchanged.
     */
    private void syncPlaylistWithService(final Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.init();

                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }

                    // Starts from the index the service's own list considers current, and keeps it
                    // only while the item there is the one the service is actually on.
                    int trackIndex = servicePlaylist.getCurrentIndex();

                    // When the index is -1 or no longer points at the service's current item, the
                    // item is looked up in the loaded list, first as an item and then by URI
                    // alone. For example, a track that moved from index 3 to 5 is found again at
                    // 5; with no current item the index becomes -1.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            trackIndex = loadedPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the loaded list's own current
                    // index untouched.
                    if (loadedPlaylist.isValidIndex(trackIndex)) {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Copies the service's playback state into the list, so the rows and the context
                // menu, which read playlist.state, match the service.
                loadedPlaylist.state = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Writes into the time_current view and caches the lookup the same way setTrackTitle does.
     * Both the progress runnable and the position broadcast call it.
     */
    private void setTotalTime(final String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Plays the track at the given list position. The playlist's current index is moved even when
     * nothing can be played. The item comes from the adapter at that position, and playback starts
     * only when both the item and the service exist. The service gets this playlist and is marked
     * active before the play request is sent.
     */
    private void playTrackAt(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", position);

            if (audioCacheService != null) {
                // Resumes from the position the cache service stored for this URI. For example, a
                // stored 90000 is sent as SEEK_TO 90000, a rewound track stores 0 and starts from
                // the beginning, and a negative value sends no seek at all.
                final int progressMillisecs = audioCacheService.getValue(item.uri);
                if (progressMillisecs >= 0) {
                    playIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_TO", progressMillisecs);
                }
            }

            startService(playIntent);

            trackTitleView = null;

            // When the service is started here before onStart's bind has completed, the same
            // intent also binds it, and binding is marked as in progress.
            if (!playbackBound) {
                playbackBinding = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void setAsRingtone(final int trackIndex, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony()) {
                        switch (ringtoneType) {
                            case RingtoneManager.TYPE_RINGTONE:
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                                return;
                        }
                    }

                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Gives the localized name of a RingtoneManager type for the toasts. Any type other than
     * alarm, notification or ringtone throws IllegalArgumentException, so callers may pass only
     * those three.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        int nameId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(nameId);
    }

    private static String getAnalyticsEventName() {
        // Always gives "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager's EXPAND action. A fresh
     * playlist descriptor with manual source, the current shuffle mode and repeat off is set as
     * the manager's current playlist before the request starts. SAVE_AFTER_EXPANDING asks for the
     * result to be written to PLAYLIST_FILENAME. The PLAYLIST_EXPANDED broadcast, or an
     * ERROR_EXPANDING error, stops the animation started here.
     */
    private void refreshPlaylist() {
        final Intent expandIntent = new Intent("com.ValraDex.Humood_Al_Khudher.Podcast28929.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast28929_PlaylistManager.class);

        final PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.path = "Podcast28929/podcast_playlist_13";
        builder.source = PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.activityClassName = "com.ValraDex.Humood_Al_Khudher.Podcast28929_Episode";
        Podcast28929_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28929_track_files);
        expandIntent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast28929_track_titles);
        expandIntent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast28929_track_descriptions);
        expandIntent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast28929_track_types);
        expandIntent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Attaches the playlist to the list. The first call creates the adapter with this activity as
     * its item-click and context-menu listener, and later calls swap the playlist and cache
     * listing into the existing adapter. The saved scroll position is then restored. Autoplay runs
     * only once both a playlist and the service are present, otherwise the request waits for the
     * playback connection.
     */
    private void populateList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast28929));
        } else {
            final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);

                if (audioCacheService != null) {
                    adapter.setCacheListing(audioCacheService);
                }
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean isPlayingList = playlist.isSameAs(audioService.getPlaylist());
                // "&&" binds tighter than "||", so this reads: stopped, or paused on a different
                // list. A service that is playing, or paused on this same list, is not
                // interrupted; e.g. autoPlayTrack 2 with the service paused on this list plays
                // nothing, and the request is still used up.
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingList) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                final boolean isPlayingList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingList) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Repeat mode given to expanded playlists; loaded playlists instead take the mode stored by
     * AudioService.
     */
    private static RepeatMode getRepeatMode() {
        return RepeatMode.OFF;
    }

    /**
     * Shuffle mode applied to every playlist this activity builds or receives. The result starts
     * as SEQUENTIAL, and the playlist and the service are consulted only when that starting value
     * is null.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode result = ShuffleMode.SEQUENTIAL;

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Reads the first-visible row saved under "listIndex" in the activity's private preferences,
     * defaulting to 0, and scrolls the layout manager to it.
     */
    private void restoreScrollPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int position = prefs.getInt(PREF_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible (an empty list, or a
     * row taller than the screen). With a playlist it also saves the playback state name and the
     * current index. commit writes synchronously, so the values are on disk before onPause or a
     * refresh continues.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, firstPosition);

                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.state.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only while a bound service holds a list that isSameAs this activity's list. Several
     * handlers use it to decide between sending a service action and changing the local list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From API 23 (M) on, writing system settings needs the user's grant, checked with
     * Settings.System.canWrite. Earlier versions grant it at install, so the result is true.
     */
    @SuppressLint("NewApi")
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Starts a new CacheSyncTask on each call: from both service connections and from a LOADED
     * cache broadcast. The field keeps only the newest task, and that one is cancelled in onStop.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * True unless the TelephonyManager reports PHONE_TYPE_NONE. A missing manager also counts as
     * true.
     */
    private boolean hasTelephony() {
        boolean result = true;

        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    /**
     * Compares the external storage state with MEDIA_MOUNTED; read-only or removed storage gives
     * false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view as soon as it exists. Before the options menu is
     * created, the request is recorded instead and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            // The menu item is not available yet; start once the options menu is created.
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the action view and also drops a recorded request, so a menu created later does
     * not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Sets the in-memory playlist as the manager's current playlist before sending SAVE, naming
     * PLAYLIST_FILENAME as the target; the manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent("com.ValraDex.Humood_Al_Khudher.Podcast28929.PlaylistManager.action.SAVE", null, this,
                Podcast28929_PlaylistManager.class);
        saveIntent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Podcast28929_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public final void onItemClick(final int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        final Intent intent = new Intent(this, Podcast28929_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        Podcast28929_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new AdIntentAction(this, intent));
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                final boolean needSwitch = audioService != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex);

                // Remote, non-local tracks that are not yet cached get download and stream
                // entries. Every other track gets play controls and, when cached, a delete entry.
                if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isDownloaded(item.uri)) {
                    // Remote track that is not in the cache
                    if (downloadEnabled) {
                        // Download entries are offered only while the file is not queued,
                        // downloading, downloaded or playing. "Download and play" is left out as
                        // well while the track is streaming.
                        final CacheState status = audioCacheService.getState(item.uri);

                        if (status != CacheState.QUEUED && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED
                                && status != CacheState.PLAYING) {
                            if (audioCacheService.getState(item.uri) != CacheState.STREAMING) {
                                menu.add(GROUP_DOWNLOAD_AND_PLAY, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(GROUP_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Read again here: a download counts as running only while this URI's state is
                    // DOWNLOADING.
                    if (audioCacheService.getState(item.uri) == CacheState.DOWNLOADING) {
                        menu.add(GROUP_CANCEL_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    }

                    final CacheState streamStatus = audioCacheService.getState(item.uri);
                    // Stream is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    if (streamStatus != CacheState.STREAMING && streamStatus != CacheState.DOWNLOADING
                            && streamStatus != CacheState.DOWNLOADED && streamStatus != CacheState.PLAYING) {
                        menu.add(GROUP_STREAM, trackIndex, 0, R.string.audio_context_menu_stream);
                    }

                    // For the service's current track, pause is shown while it plays, and stop
                    // while it plays or is paused, with rewind when the service position is above
                    // 0. A track that is not current offers rewind only when the cache service
                    // holds a stored position above 0.
                    if (needSwitch) {

                        if (audioService.isPlaying()) {
                            menu.add(GROUP_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
                        }

                        if (audioService.isPlaying() || audioService.isPaused()) {
                            menu.add(GROUP_STOP, trackIndex, 0, R.string.audio_context_menu_stop);

                            if (audioService != null && audioService.getPosition() > 0) {
                                menu.add(GROUP_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                            }
                        } else if (audioCacheService.getValue(item.uri) > 0) {
                            menu.add(GROUP_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getValue(item.uri) > 0) {
                        menu.add(GROUP_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Local or already cached tracks are judged by the playlist's state copy,
                    // which syncPlaylistWithService and the shared service list keep in step with
                    // the service.
                    final PlaybackState state = playlist.state;

                    // Play is offered for every track except the current one while it is playing.
                    if (!needSwitch || state != PlaybackState.Playing) {
                        menu.add(GROUP_START_TRACK, trackIndex, 0, R.string.audio_context_menu_play);
                    }

                    if (needSwitch) {

                        // Pause is also offered during Preparing, so a track that is still
                        // buffering can be paused before any sound.
                        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
                            menu.add(GROUP_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
                        }

                        if (state != PlaybackState.Stopped) {
                            menu.add(GROUP_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(GROUP_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getValue(item.uri) > 0) {
                        menu.add(GROUP_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }

                    if (item != null && audioCacheService.isDownloaded(item.uri)) {
                        menu.add(GROUP_DELETE_CACHED_FILE, trackIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is appended for any valid index, whether or not the cache service is bound.
            if (shareEnabled) {
                menu.add(GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Supplies the activity title from resources for the analytics calls of the base activity.
        return getString(R.string.Podcast28929_activity_title);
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
        // The parent activities are listed in the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared ActivityHelper whether the parent can be reached, using the "material"
        // style.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == RESULT_CHANGE_PERMISSIONS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
                    playWithStoragePermission(pendingPermissionType, pendingPermissionItem);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }

        final int id = view.getId();

        if (id == R.id.play) {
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
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Stepping the local list without the service lets the user choose a track to start
            // while another list is playing; without a playlist a toast is shown.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();

                final RecyclerView.Adapter audioListAdapter = recyclerView.getAdapter();
                if (audioListAdapter != null) {
                    audioListAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(TrackAdvance.MANUAL);

                final RecyclerView.Adapter audioListAdapter = recyclerView.getAdapter();
                if (audioListAdapter != null) {
                    audioListAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                getString(R.string.audio_shuffle_is_on);
            } else {
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // The playlist's current mode decides which mode a tap selects next.
            switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF) {
                case OFF:
                    // Tapping cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Each step
                    // shows its own toast through setRepeatMode.
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);

                    // Only remote tracks that are not live streams can be downloaded; anything
                    // else makes this entry do nothing.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {

                        final int requestCode = RequestCodes.next();
                        // A play pending intent for this track, with its own request code, goes to
                        // the cache service with the download. When the cache service is not
                        // bound, it rides on a DOWNLOAD start intent as AUTOPLAY_INTENT with
                        // AUTOPLAY set.
                        final PendingIntent playIntent = createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);

                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playIntent);
                            } else {
                                final Intent downloadIntent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", audioItem.uri);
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
                }
                break;

            case GROUP_START_TRACK:
            case GROUP_STREAM:
                playTrackAt(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case GROUP_PAUSE:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only on the service's current track of this same list;
                    // for any other track the choice does nothing.
                    final boolean needSwitch = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);

                    if (needSwitch) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            case GROUP_STOP:
                if (audioService != null && playlist != null) {
                    final boolean needSwitch = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);

                    if (needSwitch) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            case GROUP_REWIND:
                if (audioService != null && playlist != null) {
                    // For the service's current track, rewind seeks the service to 0 and also
                    // clears its stored position. For any other track only the stored position is
                    // set to 0, for example a track left at three minutes then starts from 0:00
                    // the next time playTrackAt plays it. The rows are redrawn only when something
                    // changed.
                    final boolean needSwitch = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    boolean dateListUpdated = false;

                    if (needSwitch) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        dateListUpdated = true;

                        if (audioCacheService != null) {
                            final String trackUri = playlist.getUri(trackIndex);
                            audioCacheService.setValue(trackUri, 0);
                        }
                    } else if (audioCacheService != null) {
                        final String trackUri = playlist.getUri(trackIndex);
                        audioCacheService.setValue(trackUri, 0);
                        dateListUpdated = true;
                    }

                    if (dateListUpdated) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case GROUP_RINGTONE:
                // Setting a sound needs write-settings access first, then storage permission, then
                // setAsRingtone. The flags gate all three entries.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        playWithStoragePermission(GROUP_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsThenPlay(GROUP_RINGTONE, trackIndex);
                    }
                }
                break;

            case GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        playWithStoragePermission(GROUP_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettingsThenPlay(GROUP_NOTIFICATION, trackIndex);
                    }
                }
                break;

            case GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        playWithStoragePermission(GROUP_ALARM, trackIndex);
                    } else {
                        requestWriteSettingsThenPlay(GROUP_ALARM, trackIndex);
                    }
                }
                break;

            case GROUP_DOWNLOAD:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {

                        // Without a bound cache service the download is started through a DOWNLOAD
                        // intent with AUTOPLAY false; otherwise it goes to the service directly.
                        if (audioCacheService == null) {
                            final Intent downloadIntent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(audioItem.uri, false);
                        }
                    }
                }
                break;

            case GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case GROUP_DELETE_CACHED_FILE:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        // Deleting without a bound cache service goes through a DELETE start
                        // intent carrying the URI.
                        if (audioCacheService == null) {
                            final Intent deleteIntent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.delete(audioItem.uri);
                        }
                    }
                }
                break;

            case GROUP_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            // Shares the describeTrack text. If it comes out empty, the app name
                            // wrapped in listening_to is shared instead.
                            String shareText = describeTrack(audioItem);

                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        // Only parks the item and opens the progress dialog. The fetch itself
                        // starts in onPrepareDialog, which is what lets a recreated activity
                        // restart it from the saved item.
                        gettingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast28929_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        boolean needRestoreTrackInfo = false;

        // Only -1 triggers the lookup, so a value set earlier is kept.
        if (themeId == -1) {
            themeId = AppUtils.getAppTitleId(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved in-flight item means the fetch must be restarted. The load below then passes
            // 0 as its maximum age instead of one day.
            needRestoreTrackInfo = gettingTrackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent startedIntent = getIntent();
        // Launch extras are read only without saved state, so recreation after rotation does not
        // start the autoplay track again.
        if (startedIntent != null && savedInstanceState == null) {
            autoPlayTrack = startedIntent.getIntExtra("AutoPlayTrack", -1);
            startedIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        if (!Podcast28929_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28929_track_types, R.array.Podcast28929_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 0 when a track info dialog is being restored or shown,
                // otherwise TimeUnit.DAYS.toMillis(1), i.e. 86,400,000 ms. The refresh item is
                // kept in the menu for expandable lists.
                loadPlaylist(needRestoreTrackInfo || showingTrackInfo ? 0 : TimeUnit.DAYS.toMillis(1));
            } else {
                final PlaylistBuilder builder = new PlaylistBuilder(this);
                builder.path = "Podcast28929/podcast_playlist_13";
                // A fixed list needs no manager round trip. It is built from the same four arrays
                // with manual source, the current shuffle mode and repeat off, and it is shown at
                // once.
                final PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Podcast28929_track_files,
                        R.array.Podcast28929_track_titles, R.array.Podcast28929_track_descriptions, R.array.Podcast28929_track_types);
                resourceBuilder.source = PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = RepeatMode.OFF;
                resourceBuilder.activityClassName = "com.ValraDex.Humood_Al_Khudher.Podcast28929_Episode";
                playlist = resourceBuilder.build();
                populateList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28929_track_types, R.array.Podcast28929_track_files);
                // When the manager is already busy and this is a fresh start, the refresh item is
                // kept exactly when the list is expandable.
                needRefreshAction = playlistExpandable;
            }
            if (Podcast28929_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream while this activity is in front, not the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(Podcast28929.this, contentAdContainer);

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @SuppressLint("CutPasteId")
    @Override
    protected Dialog onCreateDialog(final int dialogId) {
        Dialog dialog = null;

        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(Podcast28929.this).inflate(R.layout.audio_track_info, null);
                final AlertDialog.Builder trackInfoDialogBuilder = new AlertDialog.Builder(Podcast28929.this);
                trackInfoDialogBuilder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = trackInfoDialogBuilder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog progressDialog = new ProgressDialog(Podcast28929.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuShown) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater, the menu and true to the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the banner into contentAdLayout once the base class signals the delayed ad load.
        super.onDelayedAdLoad();

        final LinearLayout contentAdContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(Podcast28929.this, contentAdContainer);
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean isHandled = false;

        switch (item.getItemId()) {
            case R.id.preferences: {
                startActivity(new Intent(this, PodcastPreferences.class));
                isHandled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                break;
            }

            case R.id.shuffle_mode_off: {
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                isHandled = true;

                if (playlist != null && audioService != null) {
                    final boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    final int trackIndex = playlist.getCurrentIndex();

                    if (playingThisPlaylist && trackIndex != -1) {
                        final Intent intent = new Intent(this, Podcast28929_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast28929_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.share: {
                String shareText = "";
                // While the service is active, the share text is the listening_to string with its
                // now-playing text, followed by the current item's URI. For example, "Ep 5" and
                // URI u give listening_to("Ep 5") + " " + u. Now-playing text equal to the
                // no_track string is skipped.
                if (audioService != null && audioService.isActive()) {
                    final String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    final AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item2.uri;
                    }
                } else {
                    // Without an active service, the playlist's current item is described instead.
                    // If the text is still empty, the app name wrapped in listening_to is shared.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        final AudioItem item2 = playlist.getCurrentItem();
                        shareText = describeTrack(item2);
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                isHandled = true;
                break;
            }

            case R.id.refresh:
                // The scroll position is saved before the refresh, so populateList can restore it
                // when the expanded list arrives.
                saveScrollPosition();
                refreshPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                isHandled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                isHandled = true;
                break;
        }

        return isHandled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                View heading, line;

                TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                view = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                view = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after the ScrollView has laid
                            // out the new text; before layout there is no content height to scroll
                            // into.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            // A live stream fetches listener statistics through MetadataFetcher, unless its URI
            // equals lastBadHtml, in which case the dialog opens at once with empty statistics. An
            // asset is read by AssetMetadataTask from an opened asset descriptor. Every other item
            // goes to RemoteMetadataTask. Each path stores its task in trackInfoTask so that
            // cancelling the dialog can stop it.
            final AudioItem item = gettingTrackInfoItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        gettingTrackInfoItem = item;

                        final MetadataFetcher.LoadListener remoteListener = new MetadataFetcher.LoadListener() {
                            @Override
                            public void onMetadataLoaded(final ListenerStats metadata) {
                                showTrackInfo(item, metadata, null);
                            }

                            @Override
                            public void onLoadError(final String html, final int code) {
                                // Only codes -3 and -1 record the html.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = html;
                                }
                            }
                        };
                        final MetadataFetcher remoteInfoTask = new MetadataFetcher(remoteListener);
                        trackInfoTask = remoteInfoTask;

                        remoteInfoTask.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, ListenerStats.empty(), null);
                    return;
                }

                gettingTrackInfoItem = item;

                final TrackInfoListener infoListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        showTrackInfo(item, null, info);
                    }
                };

                if (item.isAsset()) {
                    final AssetMetadataTask infoTask = new AssetMetadataTask(infoListener);
                    trackInfoTask = infoTask;

                    try {
                        String filename = item.uri;
                        final String folder = playlist.folder;

                        // Assets live under the playlist folder when it has one: folder "audio"
                        // and URI "a.mp3" open "audio/a.mp3". An empty or null folder opens the
                        // URI as given.
                        if (folder != null && !"".equals(folder)) {
                            filename = folder + "/" + filename;
                        }
                        final AssetFileDescriptor descriptor = getAssets().openFd(filename);
                        infoTask.execute(descriptor);
                        return;
                    } catch (final IOException e) {
                        // If the asset cannot be opened, the fetch ends at once: the progress
                        // dialog is removed and the info dialog opens with only the item's own
                        // title and description.
                        e.printStackTrace();

                        // The asset could not be opened.
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    showTrackInfo(item, ListenerStats.empty(), null);
                                }
                            });
                        }
                        return;
                    }
                }

                // Anything that is neither a live stream nor an asset is read by RemoteMetadataTask
                // from its URL.
                final RemoteMetadataTask localInfoTask = new RemoteMetadataTask(infoListener);
                trackInfoTask = localInfoTask;
                localInfoTask.execute(item.uri);
                return;
            }

            // With no item to fetch, for example after the fetch state has been cleared, the
            // progress dialog is removed on the main thread rather than left spinning.
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean enabled = false;

            if (playlist != null && audioService != null) {
                final boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                final int trackIndex = playlist.getCurrentIndex();

                if (playingThisPlaylist && trackIndex != -1) {
                    enabled = true;
                }
            }
            menuItem.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case GROUP_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case GROUP_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case GROUP_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            final PlaylistManagerStatus status = Podcast28929_PlaylistManager.loadStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(TimeUnit.DAYS.toMillis(1));
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!playbackBound && !playbackBinding) {
            playbackBinding = true;

            // Binding with BIND_AUTO_CREATE creates the playback service if needed but does not
            // start it; playback itself starts through the PLAY intents.
            final Intent playIntent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;

            final Intent cacheIntent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.START", null, getApplicationContext(),
                    AudioCacheService.class);
            // The cache service is started as well as bound, so it outlives the unbind in onStop.
            // BIND_WAIVE_PRIORITY stops the binding from raising the service's process priority to
            // this activity's level.
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_WAIVE_PRIORITY);
        } else if (cacheBound) {
            if (audioCacheService != null) {
                audioCacheService.setCurrentFile(CACHE_INFO_FILENAME);
                audioCacheService.mergeAndDeleteFile(PLAYLIST_CACHE_FILENAME);
            }
        }
        if (audioCacheReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADED");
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
            final IntentFilter filter = new IntentFilter("com.ValraDex.Humood_Al_Khudher.broadcast.STATE_CHANGED");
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
        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.ValraDex.Humood_Al_Khudher.Podcast28929.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.Podcast28929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.Podcast28929.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.Podcast28929.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.Podcast28929.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast28929_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (playbackBound || playbackBinding) {
            unbindService(playbackConnection);
            playbackBound = false;
            playbackBinding = false;
        }

        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            adapter.setCacheListing(null);
        }

        AudioCacheService.requestSave(this, audioCacheService);

        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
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
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int swatchBodyTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Called by the base activity to set the audio_main layout, which the view lookups in
        // onCreate rely on.
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE in
     * the shared preferences file the code names here. A single Toast object is kept and its text
     * replaced, so quick repeated taps update the showing message instead of queuing new ones. A
     * null or empty message shows no toast.
     */
    private void setRepeatMode(final RepeatMode repeatMode, final String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        final SharedPreferences sharedPreferences = getSharedPreferences("com.ValraDex.Humood_Al_Khudher.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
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

    /*
     * Service connections and broadcast receivers
     */

    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Once connected, if the service already holds a non-empty list that isSameAs this one,
        // the activity adopts the service's list object, so both share one current index and
        // state. If the service's list is null or empty, this list is handed over. A different
        // non-empty list is left alone. The cache sync and any pending autoplay follow, and the
        // menu is rebuilt in every case.
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            playbackBound = true;

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                startCacheSync();

                // An explicit autoPlayTrack wins over a pending play of track 0, and both requests
                // are used up here.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            playbackBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Points the cache service at the shared cache file and merges the per-list cache file
        // into it. It marks the playback service active when it plays this list, gives the adapter
        // the cache listing, and starts a sync of the cache states.
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile(CACHE_INFO_FILENAME);
            audioCacheService.mergeAndDeleteFile(PLAYLIST_CACHE_FILENAME);

            if (audioService != null && playlist != null) {
                final boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (playingThisPlaylist) {
                    audioService.setActive(true);
                }
            }

            final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setCacheListing(audioCacheService);
            }

            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            pendingCacheListing = null;

            final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setCacheListing(null);
            }
        }
    };

    /**
     * Each run flips the time view between visible and invisible. From timeVisible false, the view
     * becomes invisible and the flag turns true, so the next run shows it again. Without the view,
     * nothing flips.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (timeVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time text, and reposts itself every 1000
     * ms while the service is playing; once playback stops, the loop ends. A position of -1 shows
     * "0:00", and the bar clamps -1 to its minimum.
     */
    private Runnable progressRunnableHandler = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int progress = audioService.getPosition();

                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTotalTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /*
     * Subclasses
     */

    /**
     * Brings the cache status of the playlist items in line with the cached files and the playback state.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Runs off the main thread. The cache service is copied into a local first, so onStop
         * setting the field to null does not affect this run. With a bound playback service, each
         * cached entry's downloaded flag is matched with the file on disk, queued downloads are
         * started again when StorageUtils.isAutoDownloadEnabled is true, stale playing or
         * streaming states become STOPPED, and the current track gets STREAMING, PLAYING or
         * PAUSED. Without the service, only the file check runs. The loops stop early once
         * cancelled.
         */
        @Override
        protected Boolean doInBackground(final Void... params) {
            final AudioCacheService audioCacheService = Podcast28929.this.audioCacheService;
            boolean changed = false;

            if (playlist != null && audioCacheService != null) {
                final boolean cachingEnabled = StorageUtils.isExternalStorageAvailable();
                final boolean wifiOnly = StorageUtils.isAutoDownloadEnabled();

                if (audioService != null) {
                    final boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When another list is playing, AudioItem.empty() stands in for the current
                    // track, so no item here is treated as current.
                    final AudioItem currentTrack = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    final int size = playlist.size();

                    for (int j = 0; j < size && !isCancelled(); j++) {
                        final AudioItem item = playlist.getItem(j);
                        if (item == null) {
                            continue;
                        }

                        final String uri = item.uri;
                        final boolean isCurrentTrack = item.isSameAs(currentTrack);

                        if (audioCacheService.contains(uri)) {
                            final CacheItem listing = audioCacheService.getItem(uri);

                            if (listing.downloaded) {
                                // A track marked downloaded whose file is missing, or that sits on
                                // unavailable storage, is marked not downloaded.
                                if (!(cachingEnabled && cachedFileExists(audioCacheService, listing.fileName))) {
                                    audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (listing.state == CacheState.DOWNLOADED) {
                                if (cachingEnabled && cachedFileExists(audioCacheService, listing.fileName)) {
                                    audioCacheService.setDownloaded(uri, true);
                                } else {
                                    // The file has been deleted.
                                    audioCacheService.setState(uri, CacheState.NONE);
                                }
                                changed = true;
                            }

                            final CacheState status = listing.state;
                            if (wifiOnly && status == CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    audioCacheService.download(item.uri, false);
                                }
                            } else if ((status == CacheState.PLAYING || status == CacheState.STREAMING)
                                    && (!playingThisPlaylist || !isCurrentTrack)) {
                                audioCacheService.setState(uri, CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        if (playingThisPlaylist && isCurrentTrack) {
                            // Update the cache status of the item currently
                            // being played.

                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setState(uri, CacheState.STREAMING);
                                } else {
                                    audioCacheService.setState(uri, CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setState(uri, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    final int size = playlist.size();

                    for (int j = 0; j < size && !isCancelled(); j++) {
                        final AudioItem item = playlist.getItem(j);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;

                        if (audioCacheService.contains(uri)) {
                            final CacheItem listing = audioCacheService.getItem(uri);

                            // Entries that already agree with the disk skip through continue, so
                            // only real corrections set changed.
                            if (listing.downloaded) {
                                if (cachingEnabled && cachedFileExists(audioCacheService, listing.fileName)) {
                                    continue;
                                }

                                audioCacheService.setDownloaded(uri, false);
                            } else {
                                if (listing.state != CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (cachingEnabled && cachedFileExists(audioCacheService, listing.fileName)) {
                                    audioCacheService.setDownloaded(uri, true);
                                } else {
                                    // The file has been deleted.
                                    audioCacheService.setState(uri, CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Boolean changed) {
            // A cancelled run does not touch the views; otherwise the rows are redrawn only when
            // something changed.
            if (isCancelled()) {
                return;
            }

            if (changed) {
                if (recyclerView != null) {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * STATUS_CHANGE redraws the rows. DELETED shows a toast when the URI belongs to this list.
         * LOADED for the shared or the per-list cache file starts a new sync and redraws. ERROR
         * toasts a non-empty message.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String uri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(uri);
                    }
                }
            } else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DELETED".equals(action)) {
                final String uri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        final int trackIndex = playlist.indexOfUri(uri);

                        if (trackIndex != -1) {
                            Toast.makeText(Podcast28929.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(CACHE_INFO_FILENAME) || filename.equals(PLAYLIST_CACHE_FILENAME)) {
                        startCacheSync();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.ERROR_MESSAGE");

                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast28929.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ValraDex.Humood_Al_Khudher.broadcast.STATE_CHANGED".equals(action)) {

                intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.STATE");
                intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 0);

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ValraDex.Humood_Al_Khudher.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int progress = intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTotalTime(TimeFormatter.format(progress));
                }
            } else if ("com.ValraDex.Humood_Al_Khudher.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.ValraDex.Humood_Al_Khudher.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ValraDex.Humood_Al_Khudher.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Listens for the set-ringtone result and error broadcasts, registered in onStart and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.ERROR".equals(action)) {

            }
        }

    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @SuppressWarnings("deprecation")
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.ValraDex.Humood_Al_Khudher.Podcast28929.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old list. A service holding no list also counts as playing it.
                boolean isPlayingList = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                final RepeatMode repeatMode = AudioService.storedRepeatMode(Podcast28929.this, RepeatMode.OFF);
                final ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Podcast28929_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored repeat mode and current shuffle mode are applied to the new list
                    // before it is handed to the service.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    populateList();
                    savePlaylist();

                    if (isPlayingList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.ValraDex.Humood_Al_Khudher.Podcast28929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                refreshPlaylist();
            } else if ("com.ValraDex.Humood_Al_Khudher.Podcast28929.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean isPlayingList = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Unlike a loaded list, an expanded one does not take the stored repeat mode.
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();

                final Playlist expanded = Podcast28929_PlaylistManager.getCurrentPlaylist();

                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    populateList();
                    if (isPlayingList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Stops the animation whether or not the manager returned a list.
                stopRefreshAnimation();

            } else if ("com.ValraDex.Humood_Al_Khudher.Podcast28929.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ValraDex.Humood_Al_Khudher.Podcast28929.PlaylistManager.broadcast.ERROR".equals(action)) {

                final String statusStr = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.STATUS");

                if (statusStr != null) {
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistManagerStatus.
                    final PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusStr);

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
     * PLAYLIST_FILENAME is the file the manager loads, expands into and saves. CACHE_INFO_FILENAME
     * is the cache service's shared file, and PLAYLIST_CACHE_FILENAME is the per-list file merged
     * into it on each connection.
     */
    private static final String PLAYLIST_FILENAME = "Podcast28929_playlist.json";
    private static final String CACHE_INFO_FILENAME = "audio_cache.dat";
    private static final String PLAYLIST_CACHE_FILENAME = "Podcast28929_cache.dat";
    /**
     * PREF_REPEAT_MODE lives in the shared preferences file written by setRepeatMode; the other
     * three keys live in the activity's private preferences.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_LIST_INDEX = "listIndex";
    /**
     * Context menu group ids. The first three also serve as permission request codes, carried from
     * playWithStoragePermission to onRequestPermissionsResult.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_STREAM = 14;
    private static final int GROUP_START_TRACK = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_REWIND = 18;
    private static final int GROUP_DELETE_CACHED_FILE = 19;
    /**
     * Managed dialog ids, separate from the menu groups. RESULT_CHANGE_PERMISSIONS is the request
     * code of the write-settings screen, checked in onActivityResult.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int RESULT_CHANGE_PERMISSIONS = 50;

}
