/*
 * Runs an audio track list screen. It shows a Playlist in a RecyclerView, binds to AudioService
 * for playback and to AudioCacheService for downloads and saved positions, and keeps the
 * activity's Playlist object in step with the one the player holds. The playlist is either built
 * at once from string-array resources or, when Playlist.isExpandable says so, loaded, expanded and
 * saved by the Podcast28924_PlaylistManager service, whose results come back as local broadcasts.
 * onStart binds both services and registers four local receivers, and onStop undoes all of it, so
 * each service call first checks for null. Row context menus and toolbar options become service
 * intents, CacheSyncTask reconciles cache states with the files on disk and the player, and
 * dialogs cover track metadata and the permission prompts for setting a track as a system sound.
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

public class Podcast28924 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Managed dialog id for the metadata sheet. onCreateDialog inflates it once, and
     * onPrepareDialog fills it from the trackInfo fields each time showDialog is called.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog id for the indeterminate progress dialog. Showing it is what starts a
     * metadata fetch, because onPrepareDialog for this id launches the task for
     * pendingTrackInfoItem.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Gates the download and download-and-play entries of the row context menu. The cancel and
     * stream entries do not depend on it.
     */
    private static boolean downloadOptionEnabled;
    /**
     * Shared helper that isParentReachable asks whether up-navigation to a parent screen is
     * possible.
     */
    private static AndromoActivity.ActivityHelper sParentNavigator = new AndromoActivity.ActivityHelper();
    /**
     * Last status or error message written into the track title view. It is saved in and restored
     * from the instance state bundle under StatusText.
     */
    private String statusText;
    /**
     * Null until onServiceConnected runs and again after onDestroy. onServiceDisconnected only
     * clears audioServiceBound, so the reference can outlive the connection.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Together with cacheServiceBinding this stops onStart from binding twice. Binding is set
     * before bindService, bound is set in the callback, and onStop clears both after unbinding.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * All four receivers are registered on this local manager in onStart and removed in onStop, so
     * broadcasts only reach the screen while it is started.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync runs at a time. startCacheSync cancels the previous task before starting a
     * new one, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once by onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog fills its views, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the description in the metadata dialog. It is reset to 0 for every
     * new fetch, saved only while the dialog is showing, and reapplied after layout in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These strings are what the metadata dialog displays. setTrackInfo or the TrackInfoListener
     * fills them, and they round-trip through the instance state so a recreated activity can show
     * the same dialog again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched. It is non-null from the context menu choice until the
     * result callback, and a non-null value restored in onCreate counts as track info being
     * restored.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared when a result arrives.
     */
    MetadataLoader trackInfoTask;
    /**
     * Written from the live-stream fetch error callback for codes -3 and -1, and compared with a
     * stream uri by isNewBadHtml. When they are equal, the fetch is skipped and the dialog opens
     * with empty listener stats.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track list must be expanded by the playlist manager service. In that
     * case the playlist arrives by broadcast, onStop saves it, and onRestart may reload it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first service connection or list refresh plays track 0. onCreate sets it
     * false, and each consumer clears it after use.
     */
    private boolean startFirstTrackPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True when the refresh animation was requested before the refresh menu item existed.
     * onCreateOptionsMenu then starts it once the item is found.
     */
    private boolean refreshInProgress;
    /**
     * Keeps the refresh entry in the options menu. It is set when the playlist is expandable and
     * removed from the menu otherwise.
     */
    private boolean refreshNeeded;
    /**
     * True while the metadata dialog is open. Its OK button and cancel listener clear it, and
     * onCreate uses it to avoid a cached playlist load.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheListing adapterDataSource;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * -1 means not yet set. onCreate fills it from AppUtils.getAppTitleId, and it is passed to
     * AppUtils.getAppName for share text.
     */
    int accentColor = -1;
    /**
     * -1 means nothing pending. Values 1, 2 and 3 select ringtone, notification or alarm, and the
     * same value doubles as the runtime permission request code so onRequestPermissionsResult can
     * route the answer.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist index of the track waiting for a permission answer. It is -1 when nothing is
     * pending and is always cleared together with pendingPermissionType.
     */
    private int pendingPermissionTrack = -1;
    /**
     * Refreshed from PodcastPreferences.getDefaultPlayMode in every onStart.
     */
    private PlaybackMode streamMode = PlaybackMode.STREAM;
    /**
     * One Toast is reused so that quick repeat-mode changes replace the text instead of queuing
     * several toasts.
     */
    private Toast toast = null;
    private int customColorPrimary = -536870913;
    private int customColorSecondary = -536870913;
    /**
     * Bound and binding flags for the audio service. playTrack also sets binding when it binds on
     * demand, and onStop unbinds when either flag is set.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * These flags gate the sound-type entries (groups 1 to 3) and the share entry (group 4) in
     * onContextItemSelected. Share is also gated in onCreateItemContextMenu.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = false;
    /**
     * Controls whether the share action stays in the options menu. When false, onCreateOptionsMenu
     * removes it.
     */
    private boolean shareOptionVisible = false;
    /**
     * Visibility the next blink tick applies. The field starts false, so the first tick hides the
     * label and later ticks alternate.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so Runnables posted from
     * metadata callbacks run on the UI thread where dialogs may be touched.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Screen rotation recorded in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * Index from the AutoPlayTrack intent extra on a fresh start, or -1. It is consumed once,
     * either by onServiceConnected or by refreshTrackList, whichever first sees both the playlist
     * and the service.
     */
    private int autoPlayTrack = -1;

    /**
     * Bridges the bound AudioService with the activity's playlist. Depending on what the service
     * already holds, it either adopts the service's playlist or hands the service this one, then
     * starts a cache sync and any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder boundService) {
            // The binder carries the service through serviceReference, and get() may yield null,
            // which the check below handles.
            audioService = (AudioService) ((ServiceBinder) boundService).serviceReference.get();
            audioServiceBound = true;
            // When the service already holds a non-empty playlist that isSameAs this one, the
            // activity switches to the service's instance, so both share one current index and
            // playback state. An empty or missing service playlist is replaced with the
            // activity's. A different non-empty playlist is left alone, so whatever plays keeps
            // playing.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                // The service is now known, so the cache states can be reconciled with what it
                // plays.
                startCacheSync();
                // An explicit autoplay index wins over startFirstTrackPending. Both are cleared
                // here so the track starts only once, even if refreshTrackList runs later.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFirstTrackPending = false;
                } else if (startFirstTrackPending) {
                    playTrack(0);
                    startFirstTrackPending = false;
                }
            }
            // The goto-current-track item depends on the service, so the options menu is rebuilt
            // now that it exists.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * Handles the AudioCacheService binding: it selects the cache file, attaches the cache to the
     * list adapter, and starts a sync. On disconnect the adapter is detached so rows stop reading
     * a gone service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder boundService) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) boundService).serviceReference.get();
            cacheServiceBound = true;
            // The shared cache file is selected first, and then the per-screen file
            // Podcast28924_cache.dat is merged into it and deleted. onStart repeats the same pair
            // when the service is already bound.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Podcast28924_cache.dat");
            // The cache binding can complete after the audio binding, so the service is marked
            // active again when it plays this playlist.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            // The adapter reads download state and saved positions from the cache service, so rows
            // redraw with cache details from here on.
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheListing(audioCacheService);
            }
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // The adapter loses its cache listing so that rows stop querying a disconnected
            // service.
            cacheServiceBound = false;
            adapterDataSource = null;
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheListing(null);
            }
        }
    };

    // Toggles the visibility of the current time label.
    private BlinkTimer blinkerTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // The label is set to the current blinkVisible value, then the value is inverted,
                // so consecutive ticks swap VISIBLE and INVISIBLE.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once per second for the playback position and mirrors it on the seek bar
     * and time label. It reposts itself with a 1000 ms delay only while the service reports
     * playing, so polling ends by itself once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 is still passed to the seek bar, but the label shows 0:00
                    // instead of a formatted negative time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast28924.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Wraps buildPlayIntent in a service PendingIntent. Intents that differ only in extras match
     * each other as PendingIntents, so callers pass a fresh requestCode from RequestCodes.next()
     * to keep one PendingIntent per track.
     */
    static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, trackTitle), 0);
    }

    /**
     * Builds the PLAY intent for AudioService with the track index and player type, the playlist
     * id when a playlist is given, the playlist manager's action prefix, and the title only when
     * it is non-empty. It also nests a second PendingIntent for the playlist manager's load intent
     * on Podcast28924_playlist.json, which carries its own request code.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
        Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYLIST_MANAGER_PREFIX", Podcast28924_PlaylistManager.getActionPrefix());
        if ((trackTitle != null) && (!trackTitle.isEmpty())) {
            intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TITLE", trackTitle);
        }
        Intent loadIntent = Podcast28924_PlaylistManager.createLoadIntent(context, "Podcast28924_playlist.json");
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds share text for one item, wrapped in the listening_to string. Artist, album and a
     * formatted date go in parentheses after the title, joined by commas. For example, title Ep,
     * artist A and album B give "Ep (A, B) " followed by the uri. Without a title only the uri is
     * used. When both are empty the empty string comes back unwrapped, so callers can detect it
     * and substitute the app name.
     */
    private String describeTrack(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String date = audioItem.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                if (hasArtist || hasAlbum || hasDate) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasDate) {
                            // The raw date string is parsed by DateParser and shown as a localized
                            // date with an abbreviated month, with no time of day.
                            details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasDate) {
                            details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasDate) {
                        // With only a date, nothing comes before it, so no comma separator is
                        // added.
                        details = details + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }
                    title = details + ")";
                }
                // The title is non-empty on this path, so the result is always the title, one
                // space, then the uri.
                description = (title.length() > 0 ? title + " " : title) + audioItem.uri;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                description = audioItem.uri;
            }
        }
        return description.length() > 0 ? getString(R.string.listening_to, description) : description;
    }

    /**
     * Stores the request in the pending fields before any prompt, because the dialog and
     * permission callbacks read them later. Without WRITE_EXTERNAL_STORAGE it shows a rationale
     * when the platform asks for one, or requests the permission directly with type as the request
     * code; the answer then arrives in onRequestPermissionsResult. With the permission it maps
     * type 1, 2 or 3 to a RingtoneManager type, hands off to setAsSound, and clears the pending
     * request.
     */
    private void setRingtoneWithPermission(int type, int trackId) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = trackId;
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) when the permission is already held,
        // so any other value means it must be requested.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionRationale(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface iface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType is still 1, 2 or 3 here and is
                                        // used as the request code, so the answer is routed to the
                                        // right sound type.
                                        ActivityCompat.requestPermissions(Podcast28924.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionType);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    // Any button other than OK, including Cancel, drops the
                                    // pending request so a later grant cannot act on a stale
                                    // track.
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface iface) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        switch (type) {
            case 1:
                this.setAsSound(trackId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setAsSound(trackId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setAsSound(trackId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Asks the playlist manager service to load Podcast28924_playlist.json, passing maxAgeMillis
     * as the MAX_AGE_MILLISECS extra. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and PlaylistManagerReceiver turns the latter into
     * expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.Podcast28924.PlaylistManager.action.LOAD", null, this,
                Podcast28924_PlaylistManager.class);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME", "Podcast28924_playlist.json");
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Completes a live-stream metadata fetch. It clears the task and pending item at once, then
     * posts the UI work to the main handler, because the caller can be a fetch callback. The
     * posted step removes the progress dialog, fills the dialog fields via setTrackInfo, resets
     * the scroll offset, and shows DIALOG_TRACK_INFO.
     */
    private void showTrackInfo(final AudioItem audioItem, final ListenerStats metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies one repeat mode to the service and the local playlist, and persists its enum name
     * under REPEAT_MODE in the preferences file named after SoundBoardActivity with a synchronous
     * commit. A toast is shown only for a non-empty message, so the options-menu callers, which
     * pass null, change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.ValraDex.Humood_Al_Khudher.SoundBoardActivity", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Fills the dialog fields for a live stream. With real stats, the title gets two line
     * separators and the current song title when there is one; for example, Radio and Tune become
     * Radio, a blank line, and Tune. The status block lists online or offline (status non-zero
     * means online), current and unique listeners, peak, maximum and bitrate, one per line.
     * Artist, album and year are always cleared, and the description comes from the playlist item.
     */
    private void setTrackInfo(AudioItem audioItem, ListenerStats metadata) {
        String shoutcast;
        // The empty metadata is recognised by identity with ListenerStats.empty(), not by
        // content.
        if (metadata != null && metadata != ListenerStats.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? audioItem.title + separator + separator + metadata.getSongTitle() : audioItem.title;
            shoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Returns true only when a cache service exists, the stored file name is non-empty, and the
     * path the service resolves for it exists on disk. CacheSyncTask uses it to confirm or revoke
     * the downloaded state.
     */
    private static boolean isCacheFileReady(AudioCacheService service, String path) {
        return service != null && path != null && path.length() > 0
                && new File(service.getFilePath(path)).exists();
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml. A false result makes
     * onPrepareDialog skip the network fetch and show empty stats.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * The argument is in milliseconds, matching the service position and the SEEK_POSITION extra.
     */
    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * The SAVE intent carries only the file name. The playlist itself is placed with
     * setLoadedPlaylist before the manager service is started, and a PLAYLIST_SAVED broadcast
     * follows.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.Podcast28924.PlaylistManager.action.SAVE", null, this, Podcast28924_PlaylistManager.class);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME", "Podcast28924_playlist.json");
        Podcast28924_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Opens the episode screen for the tapped row. Negative positions are ignored. The playlist is
     * handed over through setLoadedPlaylist rather than the intent, CLEAR_TOP reuses an existing
     * episode screen, and the launch goes through the interstitial ad loader, which runs the
     * AdIntentAction afterwards.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast28924_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast28924_PlaylistManager.setLoadedPlaylist(this.playlist);
        AdLoader.showInterstitial(this, new AdIntentAction(this, intent));
    }

    /**
     * Builds the row menu from cache and player state. Every entry uses the row position as its
     * item id and a group id that encodes the action. Without a bound cache service, only the
     * header and the share entry appear.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((this.playlist != null) && (this.playlist.isValidIndex(position))) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.audioCacheService != null) {
                // isCurrent starts true and is cleared below unless the service plays this
                // playlist and this row is its current index. A true value therefore also means
                // audioService is non-null, which the later isPlaying and isPaused calls rely on.
                boolean isCurrent = true;
                // Remote tracks that are not yet downloaded can be downloaded or streamed.
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile()
                        && !this.audioCacheService.isDownloaded(audioItem.uri)) {
                    if (Podcast28924.downloadOptionEnabled) {
                        boolean canDownload = false;
                        if (this.audioCacheService != null) {
                            CacheItem.CacheState state = this.audioCacheService.getState(audioItem.uri);
                            // Downloading is offered only when the item is not queued,
                            // downloading, downloaded or playing. Download-and-play is also hidden
                            // while streaming, so a streaming row offers only the plain download.
                            canDownload = state != CacheItem.CacheState.QUEUED
                                    && state != CacheItem.CacheState.DOWNLOADING
                                    && state != CacheItem.CacheState.DOWNLOADED
                                    && state != CacheItem.CacheState.PLAYING;
                        }
                        if (canDownload) {
                            if (this.audioCacheService.getState(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel appears only while a download is in progress.
                    if (this.audioCacheService != null
                            && this.audioCacheService.getState(audioItem.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    boolean canStream = false;
                    if (this.audioCacheService != null) {
                        CacheItem.CacheState state = this.audioCacheService.getState(audioItem.uri);
                        // Streaming is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        canStream = state != CacheItem.CacheState.STREAMING
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                    }
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    if (!(this.audioService != null && this.playlist.isSameAs(this.audioService.getPlaylist()))
                            || !this.playlist.isCurrentIndex(position)) {
                        isCurrent = false;
                    }
                    if (isCurrent && this.audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrent && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getValue(audioItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Local files, downloaded items and any other case land here. In this branch
                    // the menu follows playlist.state rather than querying the service.
                    if (!(this.audioService != null && this.playlist.isSameAs(this.audioService.getPlaylist()))
                            || !this.playlist.isCurrentIndex(position)) {
                        isCurrent = false;
                    }

                    AudioService.PlaybackState state = this.playlist.state;
                    // Play is offered for every row except the current one while it is Playing.
                    if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrent) {
                        // Pause covers both Playing and Preparing, so a track that is still
                        // buffering can be paused.
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getValue(audioItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }

                    if (audioItem != null && this.audioCacheService.isDownloaded(audioItem.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is appended for any valid row, whether or not a cache service is bound.
            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28924_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sParentNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the one requestWriteSettingsAndSet uses for the system write-settings
     * screen. The grant is read from canWriteSettings, not from resultCode. If granted and a
     * request is still pending, it resumes through setRingtoneWithPermission, which may still ask
     * for storage permission; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if ((this.pendingPermissionType != -1) && (this.pendingPermissionTrack != -1)) {
                    this.setRingtoneWithPermission(this.pendingPermissionType, this.pendingPermissionTrack);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons. Play hands the playlist to the service and sends PLAY for the
     * current index, or 0 without a playlist. Previous and next go to the service only when it
     * plays this playlist; otherwise they just move the local current index and redraw the list.
     * The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, treating a missing
     * mode as OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                        this.audioService.getClass());
                intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX",
                        this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
                this.startService(intent);
                buildEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (this.isPlaylistActive()) {
                // isPlaylistActive being true guarantees a non-null audioService for these action
                // lookups.
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (this.isPlaylistActive()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                // MANUAL tells the playlist the advance came from the user and not from a track
                // ending.
                this.playlist.next(Playlist.TrackAdvance.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                getString(R.string.audio_shuffle_is_on);
                return;
            }
            getString(R.string.audio_shuffle_is_off);
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null
                    ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Group ids here match the ones given to menu.add in onCreateItemContextMenu: 4 share, 11
     * download and play, 12 download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop,
     * 18 rewind, 19 delete. Groups 1 to 3 are the sound types and group 6 is track info. The item
     * id carries the row position, not a menu resource id.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // An item id of -1 carries no row position, so it is passed to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Group 6 only records the item and opens the progress dialog. The fetch itself starts in
        // onPrepareDialog for DIALOG_GETTING_TRACK_INFO.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    this.pendingTrackInfoItem = audioItem;
                    this.showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            // Each sound type checks the write-settings grant first. Without it,
            // requestWriteSettingsAndSet sends the user to the system screen and onActivityResult
            // resumes with the same type and row.
            case 1:
                if (this.ringtoneMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, itemId);
                    } else {
                        this.requestWriteSettingsAndSet(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, itemId);
                    } else {
                        this.requestWriteSettingsAndSet(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, itemId);
                    } else {
                        this.requestWriteSettingsAndSet(3, itemId);
                    }
                }
                break;
            case 4:
                if (this.shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = this.describeTrack(audioItem);
                            // An empty description means the item had neither a title nor a uri,
                            // so the share text falls back to the app name.
                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    // Only remote, non-live items can be downloaded. A live stream has no finite
                    // file.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this track's autoplay PendingIntent from
                        // matching one made earlier for another track.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = createPlayIntent(this, this.playlist, itemId, audioItem.title, requestCode);
                        if (playIntent != null) {
                            // With a bound cache service the download starts directly. Otherwise a
                            // DOWNLOAD intent with AUTOPLAY true and the play PendingIntent starts
                            // the service, so the action also works before the binding completes.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY", true);
                                intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY_INTENT", playIntent);
                                this.startService(intent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", audioItem.uri);
                            // Same fallback as above but without autoplay, so the file is only
                            // stored.
                            intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY", false);
                            this.startService(intent);
                        } else {
                            this.audioCacheService.download(audioItem.uri, false);
                        }
                    }
                }
                break;
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            // Stream and play both go through playTrack, which also resumes from any saved
            // position in the cache.
            case 15:
                this.playTrack(itemId);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the row is the service's current track of this
                // playlist. The player type and active flag are reasserted before the intent is
                // sent.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 2;
                    this.audioService.setActive(true);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 2;
                    this.audioService.setActive(true);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                // Rewinding the current track seeks the service to 0 and clears its saved
                // position. Any other row only has its saved position cleared. For example, a
                // non-current row with a stored 5000 becomes 0 and no longer offers rewind. The
                // list redraws when something changed.
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 2;
                        this.audioService.setActive(true);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setValue(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setValue(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Without a bound cache service, deletion goes through a DELETE intent, so
                        // it still works before the binding completes.
                        if (this.audioCacheService == null) {
                            Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                        } else {
                            this.audioCacheService.delete(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Restores saved dialog and refresh state, records any autoplay request on a fresh start, then
     * obtains the playlist. If the manager is not already loading, an expandable list is requested
     * from the manager and a plain one is built synchronously from resources and shown. If the
     * manager is loading, the playlist arrives later by broadcast and only the refresh flags and
     * animation are set up here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast28924_activity_title);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppUtils.getAppTitleId(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // restoringTrackInfo starts from the saved dialog flag and later also becomes true
            // when a fetch was pending.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            // The key must match the one written in onSaveInstanceState exactly.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }
            this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = this.getIntent();
        // The autoplay extra is read only on a fresh start, so a recreated activity does not start
        // the track a second time.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.startFirstTrackPending = false;

        if (!Podcast28924_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28924_track_types,
                    R.array.Podcast28924_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // 86400000 ms is 24 hours. When the metadata dialog is showing or being restored,
                // 0 is passed instead.
                this.loadPlaylistWithMaxAge(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same path and settings are used by expandPlaylist, so both routes describe
                // the same playlist.
                builder.path = "Podcast28924/podcast_playlist_8";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Podcast28924_track_files,
                        R.array.Podcast28924_track_titles, R.array.Podcast28924_track_descriptions,
                        R.array.Podcast28924_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.activityClassName = "com.ValraDex.Humood_Al_Khudher.Podcast28924_Episode";
                // A non-expandable playlist is ready at once, so the list is shown now, without
                // waiting for a broadcast.
                this.playlist = resourceBuilder.build();
                this.refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                // The chained assignment sets both refreshNeeded and playlistExpandable to the
                // resource check's result.
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast28924_track_types, R.array.Podcast28924_track_files);
            }
            if (Podcast28924_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The string window is the value of Context.WINDOW_SERVICE.
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
    }

    /**
     * Managed dialogs are created once per id and cached by the Activity until removeDialog, while
     * onPrepareDialog runs on every showDialog. Both ways of closing the metadata dialog clear
     * showingTrackInfo. Cancelling the progress dialog cancels a running task and removes the
     * dialog, so the next showDialog recreates it and starts a fresh fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface iface) {
                        // The cancel listener acts only while a task runs. When no task exists,
                        // the dialog is already being removed by the code that finished or failed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Inflates the menu and then prunes it. Share stays only when shareOptionVisible is set, and
     * refresh only when refreshNeeded is set. The refresh item is stored for the animation
     * helpers, and an animation requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (this.shareOptionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the superclass overload with the inflater and true instead of the standard
        // single-argument version.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch so it cannot post dialog work to a finished activity. Unbinding
     * has already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Goto-current-track opens the episode screen only when the service plays this
            // playlist and a current index exists. The break inside the if leaves the switch and
            // skips the toast.
            case R.id.goto_current_track: {
                if ((this.playlist != null) && (this.audioService != null)) {
                    boolean activePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    int currentIndex = this.playlist.getCurrentIndex();
                    if (activePlaylist && (currentIndex != -1)) {
                        Intent trackIntent = new Intent(this, Podcast28924_Episode.class);
                        trackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        trackIntent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast28924_PlaylistManager.setLoadedPlaylist(this.playlist);
                        this.startActivity(trackIntent);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.preferences: {
                this.startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll and player state are saved before the playlist is replaced by the
                // expansion.
                this.savePlaybackState();
                this.expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            // Share text comes from the active service first: listening_to with its now-playing
            // text (ignored when equal to no_track) followed by the current uri. Without an active
            // service it falls back to describeTrack for the playlist's current item, and finally
            // to the app name.
            case R.id.share: {
                String title = "";
                if ((this.audioService != null) && (this.audioService.isActive())) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0)
                            && (!nowPlaying.equals(this.getString(R.string.no_track)))) {
                        title = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + audioItem.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    title = this.describeTrack(this.playlist.getCurrentItem());
                }

                if (title.length() == 0) {
                    title = this.getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", title);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                break;
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list scroll position and the playback snapshot every time the screen leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * For the metadata dialog, each section (artist, album, year, listener stats, description)
     * shows its heading, divider and text only when its string is non-empty; otherwise all three
     * views are GONE. For the progress dialog it starts the fetch that fits the pending item, and
     * every path ends with the progress dialog being removed, directly or through a callback.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
                    View heading;
                    View line;
                    TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // A missing or empty title shows the track_has_no_title string.
                        titleTextView.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)
                                ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                    }

                    heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    line = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(this.trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(this.trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(this.trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(this.trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if ((this.trackInfoDescription == null) || (this.trackInfoDescription.length() <= 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                        // An empty description leaves here, so the scroll restore below only runs
                        // when a description is shown.
                        break;
                    }

                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // scrollTo is posted so that it runs after the new description text is
                            // laid out; an earlier call could clamp the offset to the old height.
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem audioItem = this.pendingTrackInfoItem;
                if (audioItem != null) {
                    // Live streams get listener statistics over the network. If the stream uri
                    // equals lastBadHtml, the fetch is skipped and ListenerStats.empty() is
                    // passed, which setTrackInfo recognises by identity.
                    if (audioItem.type.isLiveStream()) {
                        if (this.isNewBadHtml(audioItem.uri)) {
                            this.pendingTrackInfoItem = audioItem;
                            MetadataFetcher.LoadListener shoutcastListener = new MetadataFetcher.LoadListener() {
                                @Override
                                public void onMetadataLoaded(ListenerStats metadata) {
                                    showTrackInfo(audioItem, metadata);
                                }

                                @Override
                                public void onLoadError(String html, int code) {
                                    // Only codes -3 and -1 record the html.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = html;
                                    }
                                }
                            };
                            MetadataFetcher task = new MetadataFetcher(shoutcastListener);
                            this.trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                            return;
                        }
                        this.showTrackInfo(audioItem, ListenerStats.empty());
                        return;
                    }

                    this.pendingTrackInfoItem = audioItem;
                    // Handles the tag result for file tracks. The task fields are cleared at once
                    // and the dialog work is posted to the main handler. A null info leaves
                    // artist, album and year empty.
                    TrackInfoListener metadataListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        // The title and the description come from the playlist; a
                                        // file whose tags could not be read leaves the rest empty.
                                        trackInfoTitle = audioItem.title;
                                        trackInfoAlbum = info != null ? info.album : "";
                                        trackInfoArtist = info != null ? info.artist : "";
                                        trackInfoYear = info != null ? info.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened by file descriptor, with the playlist folder as a prefix
                    // when set. For example, folder podcast and uri ep1.mp3 open podcast/ep1.mp3.
                    if (audioItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(metadataListener);
                        this.trackInfoTask = task;
                        try {
                            String uri = audioItem.uri;
                            String folder = this.playlist.folder;
                            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            // When the asset cannot be opened, the fetch state is cleared and the
                            // progress dialog removed, so no metadata dialog appears.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.mainHandler != null) {
                                this.mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Every other item is read through its uri by the remote metadata task.
                    RemoteMetadataTask task = new RemoteMetadataTask(metadataListener);
                    this.trackInfoTask = task;
                    task.execute(new String[]{audioItem.uri});
                    return;
                }
                // Without a pending item there is nothing to fetch, for example after the fetch
                // state was cleared, so the progress dialog is simply removed.
                if (this.mainHandler != null) {
                    this.mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * The goto entry is shown under the same condition its handler checks: the service plays this
     * playlist and there is a current index. Calls to supportInvalidateOptionsMenu re-run this
     * once the service or playlist changes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean visible = false;
            if ((this.playlist != null) && (this.audioService != null)) {
                boolean activePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                if (activePlaylist && (currentIndex != -1)) {
                    visible = true;
                }
            }
            gotoItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types sent by setRingtoneWithPermission. A grant goes
     * straight to setAsSound with the pending track, because write settings were already checked.
     * The pending request is cleared in every case, including unrelated request codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // A result of 0 in grantResults means PERMISSION_GRANTED. An empty array, for
                // example when the request was interrupted, counts as refused.
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    this.setAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    this.setAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    this.setAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are re-checked on restart. If the manager reports EXPANDED,
        // the expansion is requested again; if it reports SAVED, the file is reloaded with the
        // one-day age limit.
        if (this.playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistManagerStatus status = Podcast28924_PlaylistManager.getStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistManagerStatus.SAVED) {
                this.loadPlaylistWithMaxAge(86400000L);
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The dialog's scroll offset is refreshed from its live
     * ScrollView only while the dialog shows; otherwise the stored offset is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the play mode, then binds the audio service and starts and binds the cache service
     * unless a binding is already live or pending. Starting the cache service as well lets it keep
     * running after onStop unbinds. When the cache service is already bound, the cache file
     * selection is redone. Each receiver is created and registered only when its field is null,
     * and onStop nulls them again.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.streamMode = PodcastPreferences.getDefaultPlayMode(this);
        if ((!this.audioServiceBound) && (!this.audioServiceBinding)) {
            this.audioServiceBinding = true;
            Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if ((!this.cacheServiceBound) && (!this.cacheServiceBinding)) {
            this.cacheServiceBinding = true;
            Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.START", null,
                    this.getApplicationContext(), AudioCacheService.class);
            this.startService(intent);
            // BIND_IMPORTANT raises the cache service's priority to that of this foreground
            // activity while bound.
            this.bindService(intent, this.cacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if ((this.cacheServiceBound) && (this.audioCacheService != null)) {
            this.audioCacheService.setCurrentFile("audio_cache.dat");
            this.audioCacheService.mergeAndDeleteFile("Podcast28924_cache.dat");
        }

        if (this.cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DELETED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.LOADED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.cacheReceiver, filter);
            }
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ValraDex.Humood_Al_Khudher.broadcast.STATE_CHANGED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.POSITION_CHANGED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.TRACK_CHANGED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ValraDex.Humood_Al_Khudher.Podcast28924.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.Podcast28924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.Podcast28924.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.Podcast28924.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.Podcast28924.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. The sync
     * task is cancelled before the cache service reference is cleared, because the task reads that
     * service. The cache is asked to save through requestSave while the reference still exists.
     * Then both services are unbound, every receiver is unregistered, and the cached views are
     * dropped; setStatusText looks them up again later.
     */
    @Override
    public void onStop() {
        super.onStop();
        if ((this.playlistExpandable) && (!Podcast28924_PlaylistManager.isSavingOrExpanding(this))) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.audioServiceBound || this.audioServiceBinding) {
            this.unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
        }

        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheListing(null);
        }

        AudioCacheService.requestSave(this, this.audioCacheService);
        if (this.cacheServiceBound || this.cacheServiceBinding) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.cacheServiceBinding = false;
            this.audioCacheService = null;
        }

        if (this.cacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int paletteColor, int accentColor) {
        // -1 means the swatch produced no palette colour, so the previous toolbar colour is kept.
        if (paletteColor != -1) {
            this.toolbarColor = paletteColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles a freshly loaded or expanded playlist with what the service plays. Both callers
     * have already stored newPlaylist in activity.playlist, so the first check compares the
     * service's playlist with the new one. When they do not match and isSameAs also fails, the
     * service is left untouched. When they are the same list in a changed form, the current index
     * is carried over by position, then by item identity, then by uri. The service's playback
     * state is copied onto the new playlist before the service is given it.
     */
    private static void setPlaylistAfterLoad(Podcast28924 activity, Playlist newPlaylist) {
        if ((activity.audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                if (!servicePlaylist.matches(activity.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int pos = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at the service's
                    // current item. For example, with index 4 but a new episode inserted at the
                    // top, indexOf finds the item at 5 and 5 becomes the current index.
                    if ((pos == -1) || (!AudioItem.areSame(servicePlaylist.getItem(pos), activity.audioService.getCurrentItem()))) {
                        AudioItem currentItem = activity.audioService.getCurrentItem();
                        if (currentItem != null) {
                            pos = newPlaylist.indexOf(currentItem);
                            if (pos == -1) {
                                pos = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }
                    // A current item that cannot be found leaves pos at -1, and the new playlist
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }
                newPlaylist.state = activity.audioService.getState();
            }

            activity.audioService.setPlaylist(newPlaylist);
            activity.audioService.playerType = 2;
        }
    }

    /**
     * Stores the text for the instance state and writes it into the track title view. The view is
     * looked up lazily because onStop and playTrack clear the cached reference.
     */
    private void setStatusText(String status) {
        this.statusText = status;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(status);
        }
    }

    /**
     * Remembers the request, explains it in a dialog, and on OK opens the system write-settings
     * screen for this app's package with request code 50, which onActivityResult checks. Cancel,
     * any other button and dismissing the dialog all drop the pending request.
     */
    private void requestWriteSettingsAndSet(int type, int trackIndex) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = trackIndex;
        this.showPermissionRationale(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface iface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ValraDex.Humood_Al_Khudher"));
                        Podcast28924.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface iface) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Marks the track as current in the playlist, then resolves the item through the adapter;
     * without an adapter or service nothing is sent. The service gets the playlist and a PLAY
     * intent with the index, plus SEEK_TO when the cache holds a saved position of 0 or more. For
     * example, a stored 90000 starts playback at 90000 ms. Binding is started here when needed, so
     * later state broadcasts and calls find the service.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem trackItem;
        if (adapter != null) {
            trackItem = (AudioItem) adapter.getItem(trackIndex);
        } else {
            trackItem = null;
        }

        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                int seekTo = audioCacheService.getValue(trackItem.uri);
                if (seekTo >= 0) {
                    intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);
            // The title view is dropped so the next setStatusText looks it up again.
            trackTitleView = null;
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        // The string mounted is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Validates the request in order: storage mounted, playlist present, valid index with an item,
     * not a live stream, and for ringtones a phone radio. Each failure shows its own toast. On
     * success SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type, and reports back through the RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsSound(int selectedIndex, int soundType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                    this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem audioItem = this.playlist.isValidIndex(selectedIndex) ? playlist.getItem(selectedIndex) : null;
            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (audioItem.type.isLiveStream()) {
                Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
                        this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            } else if (!this.hasPhoneFeature() && soundType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.RINGTONE_TYPE", soundType);
                this.startService(intent);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display string for toasts. Callers only pass the three
     * types handled here; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String soundTypeName;
        switch (soundType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = this.getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = this.getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }

        return soundTypeName;
    }

    /**
     * Before API 23 (M) writing system settings needs no user grant, so the result is true there.
     * From M on it follows Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result;
        result = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Devices without a phone radio report PHONE_TYPE_NONE, and setAsSound refuses ringtones for
     * them. When no TelephonyManager is available, the device is assumed to have a phone.
     */
    private boolean hasPhoneFeature() {
        boolean result;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        result = true;
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

    private static String buildEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Expands the refresh item's action view when the menu already exists. Otherwise
     * refreshInProgress records that the animation is still owed, and onCreateOptionsMenu starts
     * it once the item is created.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        this.refreshInProgress = pending;
    }

    /**
     * Collapses the action view when the item exists and always clears the owed flag, so a later
     * menu rebuild does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.refreshInProgress = false;
    }

    /**
     * Stores the first fully visible row under listIndex, or 0 when none is fully visible, in the
     * activity's private preferences. restoreScrollPosition reads it back. When a playlist exists,
     * its state name and current index are stored as well.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int scrollStart = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollStart == RecyclerView.NO_POSITION) {
                scrollStart = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollStart);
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
     * Hands the manager a skeleton playlist with the same path, source, modes and episode class
     * used in onCreate, then sends EXPAND with the four resource array ids, the file name and a
     * request to save afterwards. The result arrives as PLAYLIST_EXPANDED, or as ERROR with
     * ERROR_EXPANDING, and either one stops the refresh animation.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.Podcast28924.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Podcast28924_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Podcast28924/podcast_playlist_8";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.ValraDex.Humood_Al_Khudher.Podcast28924_Episode";
        Podcast28924_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28924_track_files);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast28924_track_titles);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast28924_track_descriptions);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast28924_track_types);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME", "Podcast28924_playlist.json");
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist and, when bound, its
     * cache listing, then restores the scroll row. With a service present, a pending autoplay or
     * first-track request starts playback only when the service is stopped, or paused on a
     * different playlist. So nothing already playing is interrupted, and a pause on this playlist
     * is kept. The request is cleared either way.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast28924));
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
        if ((playlist != null) && (audioService != null)) {
            boolean currentPlaylist;
            if (autoPlayTrack >= 0) {
                currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!currentPlaylist))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!startFirstTrackPending) {
                    // Without a pending request nothing is played, and startFirstTrackPending is
                    // already false.
                    return;
                }
                currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!currentPlaylist))) {
                    playTrack(0);
                }
            }

            startFirstTrackPending = false;
        }
    }

    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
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
     * Falls back to row 0 when no position has been saved yet.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * The time label is looked up once and cached. The blink timer and progress updater use the
     * same field.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Cancels any running sync so only the newest one reports. cancel(true) also interrupts its
     * thread, and the loop checks isCancelled between items. It is called when either service
     * connects and when a cache file finishes loading.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * The same listener serves both OK and Cancel, and it tells them apart by the which argument;
     * dismissing the dialog goes to cancelListener instead.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ValraDex.Humood_Al_Khudher.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ValraDex.Humood_Al_Khudher.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results to the screen. LOADED and EXPANDED both replace the
     * playlist, reconcile it with the service, redraw the list and rebuild the menu. LOADED resets
     * repeat to the stored mode and also saves the playlist again. EXPANDED resets repeat to OFF
     * and always stops the refresh animation. NOT_LOADED falls back to expanding the resource
     * list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ValraDex.Humood_Al_Khudher.Podcast28924.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. It is true when a service exists and
                // either holds no playlist or holds the same playlist as the old one, so a service
                // playing some other list is not switched over.
                boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = AudioService.storedRepeatMode(Podcast28924.this, Playlist.RepeatMode.OFF);
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast28924_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Podcast28924.this.playlist = loadedPlaylist;
                    // Repeat is reset on load to the stored REPEAT_MODE (OFF when none), and
                    // shuffle is taken from getShuffleMode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Podcast28924.setPlaylistAfterLoad(Podcast28924.this, Podcast28924.this.playlist);
                    Podcast28924.this.refreshTrackList();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    Podcast28924.this.supportInvalidateOptionsMenu();
                }
                return;
            }
            if ("com.ValraDex.Humood_Al_Khudher.Podcast28924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Podcast28924.this.expandPlaylist();
                return;
            }
            if ("com.ValraDex.Humood_Al_Khudher.Podcast28924.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Podcast28924_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    Podcast28924.this.playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Podcast28924.setPlaylistAfterLoad(Podcast28924.this, Podcast28924.this.playlist);
                    Podcast28924.this.refreshTrackList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    Podcast28924.this.supportInvalidateOptionsMenu();
                }
                Podcast28924.this.stopRefreshAnimation();
                return;
            }
            // PlaylistManagerStatus.valueOf throws IllegalArgumentException for a name that is not
            // one of its constants. Only ERROR_EXPANDING has an effect here: it stops the refresh
            // animation.
            if (!"com.ValraDex.Humood_Al_Khudher.Podcast28924.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ValraDex.Humood_Al_Khudher.Podcast28924.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistManagerStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Podcast28924.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Turns cache service broadcasts into list redraws and toasts. STATUS_CHANGE redraws the rows,
     * DELETED warns only when the uri belongs to this playlist, LOADED for either cache file name
     * triggers a resync and redraw, and ERROR shows a non-empty message.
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
                    || "com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && playlist != null) {
                    playlist.indexOfUri(uri);
                }
            } else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (playlist != null) && (playlist.indexOfUri(uri) != -1)) {
                    Toast.makeText(Podcast28924.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FILENAME");
                if (fileName != null
                        && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast28924_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (!"com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.CANCELLED".equals(action)
                    && "com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.ERROR_MESSAGE");
                if ((errorMessage != null) && (errorMessage.length() > 0)) {
                    Toast.makeText(Podcast28924.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Mirrors player broadcasts onto the screen, but only while the service plays this playlist,
     * so another screen's playback never moves this seek bar. STATE_CHANGED redraws the rows,
     * POSITION_CHANGED updates the seek bar and time from SEEK_POSITION (0 when the extra is
     * missing), and ERROR writes its message into the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (!isPlaylistActive())
                return;

            if ("com.ValraDex.Humood_Al_Khudher.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.STATE");
                intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ValraDex.Humood_Al_Khudher.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
            } else if ("com.ValraDex.Humood_Al_Khudher.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if (!"com.ValraDex.Humood_Al_Khudher.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ValraDex.Humood_Al_Khudher.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
        }

        /**
         * Runs off the main thread and reads activity fields directly, except the cache service,
         * which is read once at the start. onStop cancels the task before it clears
         * audioCacheService, and the loop stops when cancelled.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean uiUpdated = false;
            final AudioCacheService cacheService = Podcast28924.this.audioCacheService;
            if (Podcast28924.this.playlist != null && cacheService != null) {
                // Both flags are read once per run. With storage unavailable, every downloaded
                // entry counts as missing and is downgraded below.
                final boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                final boolean downloadEnabled = StorageUtils.isAutoDownloadEnabled();

                if (audioService != null) {
                    final boolean playingThisPlaylist = Podcast28924.this.playlist.isSameAs(Podcast28924.this.audioService.getPlaylist());
                    // When the service plays another playlist, a placeholder stands in for the
                    // current track. Rows are treated as current only when playingThisPlaylist is
                    // also true.
                    final AudioItem currentTrack = playingThisPlaylist ? Podcast28924.this.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = Podcast28924.this.playlist.size();

                    uiUpdated = false;
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        final AudioItem item = Podcast28924.this.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentTrack = item.isSameAs(currentTrack);
                            if (cacheService.contains(uri)) {
                                final CacheItem cached = cacheService.getItem(uri);
                                // A downloaded flag whose file is gone is cleared. A DOWNLOADED
                                // state without the flag is confirmed when the file exists and
                                // reset to NONE when it does not, so the menu offers download
                                // again.
                                if (cached.downloaded) {
                                    boolean fileExists = storageAvailable && isCacheFileReady(cacheService, cached.fileName);
                                    if (!fileExists) {
                                        cacheService.setDownloaded(uri, false);
                                        uiUpdated = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean fileExists = storageAvailable && isCacheFileReady(cacheService, cached.fileName);
                                    if (fileExists)
                                        cacheService.setDownloaded(uri, true);
                                    else
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);

                                    uiUpdated = true;
                                }

                                final CacheItem.CacheState status = cached.state;

                                // With auto-download on, queued remote non-live items are
                                // downloaded now.
                                if (downloadEnabled && (status == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isRemote()) && (!item.type.isLiveStream())) {
                                        cacheService.download(item.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
                                    if ((!playingThisPlaylist) || (!isCurrentTrack)) {
                                        cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        uiUpdated = true;
                                    }
                                }
                            }

                            // The current row takes its state from the service: STREAMING or
                            // PLAYING while it plays, PAUSED while paused. When the service is
                            // stopped, the row keeps its existing state.
                            if ((playingThisPlaylist) && (isCurrentTrack)) {
                                if (Podcast28924.this.audioService.isPlaying()) {
                                    if (Podcast28924.this.audioService.isStreaming())
                                        cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        cacheService.setState(uri, CacheItem.CacheState.PLAYING);

                                    uiUpdated = true;
                                } else if (Podcast28924.this.audioService.isPaused()) {
                                    cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    uiUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; player-driven states are
                    // left as they are.
                    final int count = Podcast28924.this.playlist.size();
                    uiUpdated = false;
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        final AudioItem item = Podcast28924.this.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (cacheService.contains(uri)) {
                                final CacheItem cached = cacheService.getItem(uri);
                                if (cached.downloaded) {
                                    boolean fileExists = storageAvailable && isCacheFileReady(cacheService, cached.fileName);
                                    if (!fileExists) {
                                        cacheService.setDownloaded(uri, false);
                                        uiUpdated = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean fileExists = storageAvailable && isCacheFileReady(cacheService, cached.fileName);
                                    if (fileExists)
                                        cacheService.setDownloaded(uri, true);
                                    else
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);

                                    uiUpdated = true;
                                }
                            }
                        }
                    }
                }
            } else if (Podcast28924.this.playlist != null) {
                AudioCacheService service = Podcast28924.this.audioCacheService;
            }
            // The result tells onPostExecute whether any state changed, so the list is redrawn
            // only when needed.
            return uiUpdated;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread. A cancelled task never redraws, so a newer sync or onStop wins.
         */
        @Override
        protected final void onPostExecute(Boolean uiUpdated) {
            if ((!isCancelled()) && (uiUpdated) && (Podcast28924.this.recyclerView != null)) {
                RecyclerView.Adapter adapter = Podcast28924.this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
