/*
 * Shows a podcast episode list and drives playback, downloads, ringtone assignment and track-info
 * dialogs for it by working with several services. The playlist reaches the screen through
 * Podcast28923_PlaylistManager: the activity starts the manager with LOAD, EXPAND or SAVE intents,
 * the manager's shared-playlist slot carries the playlist object, and a PLAYLIST_* local broadcast
 * tells PlaylistManagerReceiver to adopt it. AudioService and AudioCacheService are bound in
 * onStart and released in onStop, and their local broadcasts redraw the list. TrackCacheSyncTask
 * brings cached-file and playback states into line in the background after either service connects
 * or a cache file loads. Context-menu group ids chosen in onCreateItemContextMenu select the
 * action in onContextItemSelected, where the item id carries the list position.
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
import android.content.res.Resources;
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

public class Podcast28923 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    /**
     * Static and shared by every instance; within this class it is used only to answer
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Last text shown in the track-title view. It is saved under "StatusText" so that onCreate can
     * show it again after the activity is recreated.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * Each receiver field is null until onStart registers that receiver with the local broadcast
     * manager. onStop nulls it again, so a later onStart registers it once more but never twice.
     */
    private Podcast28923.AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound turns true only when audioCacheConnection reports the service. cacheBinding marks
     * a bind call that is still in flight, so onStart does not bind a second time. onStop clears
     * both flags.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Bound cache service. It is null until audioCacheConnection connects and null again after
     * onStop. Several actions start the service with an intent instead when this is null.
     */
    private AudioCacheService audioCacheService;
    private Podcast28923.AudioCacheServiceReceiver audioCacheReceiver;
    private Podcast28923.SetRingtoneReceiver setRingtoneReceiver;
    private Podcast28923.PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one reconciliation task is kept. Every place that starts one cancels the previous
     * task first, so only the newest pass can redraw the list.
     */
    private Podcast28923.TrackCacheSyncTask cacheSyncTask;
    private static boolean cacheMenuAllowed;
    /**
     * Content view of the track-info dialog. onCreateDialog inflates it and onPrepareDialog fills
     * it.
     */
    private View trackInfoView;
    /**
     * Track-info dialog content. It is kept in fields and written to the instance state so that
     * the dialog can be rebuilt with the same text and scroll offset after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched. It is set before the busy dialog is shown, read by
     * onPrepareDialog to start the fetch, and saved as "GettingTrackInfo" across recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata fetch. The fetch listeners deliver results only while this is non-null, so
     * nulling it drops any later result. That happens on busy-dialog cancel, in onDestroy and on
     * the first delivery.
     */
    MetadataLoader trackInfoTask;
    /**
     * Last stream URL or html text recorded as failing. A live-stream info request whose URL
     * equals it skips the network fetch. Being volatile, a write from one thread is seen by reads
     * on other threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the manager's expansion and load rather than straight from
     * resource arrays. It gates the refresh item, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshList or the service connection plays track 0 once and then clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set while the framework is keeping a non-configuration instance; the next onPause clears it.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item from the options menu. It is null before the menu is built and whenever
     * the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh spinner was requested before the menu item existed. onCreateOptionsMenu
     * sees the flag and calls showRefreshItem again.
     */
    private boolean progressActive;
    /**
     * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes it.
     */
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog should be visible. Both its OK button and its cancel clear
     * it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Wraps the play intent for AudioService in a PendingIntent. Android treats PendingIntents
     * that differ only in their extras as the same one, so callers pass a fresh requestID from
     * RequestCodes.next() to keep each request distinct.
     */
    static PendingIntent pendingPlayIntent(Context context, Playlist playlist, int trackNum, String title, int requestID) {
        Intent intent = buildPlayIntent(context, playlist, trackNum, title);
        return PendingIntent.getService(context, requestID, intent, 0);
    }

    /**
     * Builds the PLAY intent for AudioService. It carries the track index, player type 2, the
     * playlist id when a playlist is given, the manager's action prefix, and the title when
     * non-empty. It also nests a PendingIntent built from the manager's load intent for
     * "Podcast28923_playlist.json".
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackNum, String title) {
        Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.PLAY", (Uri)null, context, AudioService.class);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", trackNum);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYLIST_MANAGER_PREFIX", Podcast28923_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TITLE", title);
        }

        // The nested PendingIntent gets its own request code so it does not merge with an earlier
        // one made from the same load intent.
        Intent playlistIntent = Podcast28923_PlaylistManager.createLoadIntent(context, "Podcast28923_playlist.json");
        PendingIntent pi = PendingIntent.getService(context, RequestCodes.next(), playlistIntent, 0);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYLIST_LOAD_INTENT", pi);
        return intent;
    }

    /**
     * Builds share text for an item: its title, then artist, album and formatted date in
     * parentheses where present, then the item URI. With no title, only a non-empty URI is used.
     * The result is passed as the argument of the listening_to string resource. Example: title "Ep
     * 1", artist "A", album "B", no date, uri "u" gives "Ep 1 (A, B) u".
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if (item != null) {
            String t = item.title;
            if (t != null && t.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String dateText = item.date;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = dateText != null && dateText.length() > 0;

                // Parentheses are added only when at least one of artist, album or date is
                // present. Each part after the first one present is preceded by ", ".
                if (hasArtist || hasAlbum || hasDate) {
                    Date d;
                    t = t + " (";
                    if (hasArtist) {
                        t = t + artist;
                        if (hasAlbum) {
                            t = t + ", " + album;
                        }

                        if (hasDate) {
                            // DateParser turns the stored date text into a Date, and DateUtils
                            // formats it for the device locale with the given flags.
                            d = DateParser.parse(dateText);
                            t = t + ", " + DateUtils.formatDateTime(this, d.getTime(), 524304);
                        }
                    } else if (hasAlbum) {
                        t = t + album;
                        if (hasDate) {
                            d = DateParser.parse(dateText);
                            t = t + ", " + DateUtils.formatDateTime(this, d.getTime(), 524304);
                        }
                    } else if (hasDate) {
                        d = DateParser.parse(dateText);
                        t = t + DateUtils.formatDateTime(this, d.getTime(), 524304);
                    }

                    t = t + ")";
                }

                // The title part is never empty at this point, so the URI is always preceded by a
                // space.
                if (t.length() > 0) {
                    t = t + " ";
                }
                String path = item.uri;

                result = t + path;

            } else {
                // With no title, the result is the URI when it is non-empty and otherwise stays
                // the empty string.
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    result = item.uri;
                }
            }
        }
        // Even an empty result is passed as the format argument, so the caller always gets the
        // listening_to text.
        return getString(R.string.listening_to, result);
    }

    /**
     * Sets the selected track as ringtone (1), notification sound (2) or alarm (3) once
     * write-external-storage permission is held. The type and position are parked in the pending
     * fields first, because the permission answer arrives later in onRequestPermissionsResult,
     * which receives the ringtone type as its request code. When the permission is already
     * granted, it calls setAsRingtone directly and clears the pending fields.
     */
    private void requestStoragePermissionThenSet(int ringtoneType, int position) {
        this.pendingPermissionType = ringtoneType;
        this.pendingItemPosition = position;
        int permission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        // 0 is PackageManager.PERMISSION_GRANTED; any other value means the permission is missing.
        if (permission != 0) {
            boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
            // When Android says a rationale should be shown, the user first sees an explanation
            // dialog, and only OK goes on to the system permission request.
            if (rationale) {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // DialogInterface.BUTTON_NEGATIVE (-2) and any other button drop the
                            // parked request. BUTTON_POSITIVE (-1) requests the permission, using
                            // the parked type as the request code.
                            case -2:
                                Podcast28923.this.pendingPermissionType = -1;
                                Podcast28923.this.pendingItemPosition = -1;
                                break;
                            case -1:
                                String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
                                ActivityCompat.requestPermissions(Podcast28923.this, permissions, Podcast28923.this.pendingPermissionType);
                                break;
                            default:
                                Podcast28923.this.pendingPermissionType = -1;
                                Podcast28923.this.pendingItemPosition = -1;
                        }

                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Podcast28923.this.pendingPermissionType = -1;
                        Podcast28923.this.pendingItemPosition = -1;
                    }
                };
                this.showConfirmDialog(message, dialogClickListener, cancelListener);
            } else {
                String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
                // The ringtone type doubles as the request code, so onRequestPermissionsResult
                // knows which action to finish.
                ActivityCompat.requestPermissions(this, permissions, ringtoneType);
            }
        } else {
            // Menu type 3 is passed to setAsRingtone as 4, because getRingtoneTypeName accepts 1,
            // 2 and 4 and throws for 3. onRequestPermissionsResult applies the same mapping.
            switch (ringtoneType) {
                case 1:
                    this.setAsRingtone(position, 1);
                    break;
                case 2:
                    this.setAsRingtone(position, 2);
                    break;
                case 3:
                    this.setAsRingtone(position, 4);
            }

            // The pending fields return to -1, meaning no request is outstanding, as soon as the
            // action has been started.
            this.pendingPermissionType = -1;
            this.pendingItemPosition = -1;
        }

    }


    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
     * its MAX_AGE_MILLISECS extra. onCreate passes 0 when a track-info fetch or dialog is being
     * restored and 86400000 ms (24 hours) otherwise. PlaylistManagerReceiver handles the reply,
     * and PLAYLIST_NOT_LOADED leads on to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.Podcast28923.PlaylistManager.action.LOAD", (Uri)null, this, Podcast28923_PlaylistManager.class);
        final String LOADED_FILENAME = "Podcast28923_playlist.json";
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME", LOADED_FILENAME);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Delivers fetched metadata to the track-info dialog. The task and pending item are cleared at
     * once on the caller's thread, so further listener callbacks, which test trackInfoTask, are
     * ignored and onSaveInstanceState no longer saves a pending fetch. The rest runs on the main
     * thread: the busy dialog is removed, the dialog fields are filled and the info dialog is
     * shown.
     */
    private void showTrackInfo(final AudioItem playlistItem, final ListenerStats stats, final TrackInfo tags) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                public void run() {

                    removeDialog(Dialogs.BUSY_DIALOG);
                    String shoutcast;
                    // ListenerStats.empty() is compared by identity. Both null and that value
                    // leave the stream-status text empty and use the plain item title.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String NEWLINE = System.getProperty("line.separator");
                        // A non-empty current song title is appended below the item title after a
                        // blank line.
                        if (stats.getSongTitle().length() > 0) {
                            Podcast28923.this.trackInfoTitle = playlistItem.title + NEWLINE + NEWLINE + stats.getSongTitle();
                        } else {
                            Podcast28923.this.trackInfoTitle = playlistItem.title;
                        }

                        // Status, current and unique listeners, peak, maximum and bitrate are each
                        // formatted from string resources, one per line. A status of 0 selects the
                        // offline text.
                        shoutcast = Podcast28923.this.getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + NEWLINE + Podcast28923.this.getString(R.string.metadata_current_listeners, new Object[]{stats.currentListeners, stats.uniqueListeners}) + NEWLINE + Podcast28923.this.getString(R.string.metadata_peak_listeners, new Object[]{stats.peakListeners}) + NEWLINE + Podcast28923.this.getString(R.string.metadata_max_listeners, new Object[]{stats.maxListeners}) + NEWLINE + Podcast28923.this.getString(R.string.metadata_bitrate, new Object[]{stats.bitrate});
                    } else {
                        Podcast28923.this.trackInfoTitle = playlistItem.title;
                        shoutcast = "";
                    }

                    Podcast28923.this.trackInfoShoutcast = shoutcast;
                    Podcast28923.this.trackInfoArtist = tags != null ? tags.artist : "";
                    Podcast28923.this.trackInfoAlbum = tags != null ? tags.album : "";
                    Podcast28923.this.trackInfoYear = tags != null ? tags.year : "";
                    Podcast28923.this.trackInfoDescription = playlistItem.description;
                    // A fresh dialog always starts scrolled to the top; only a restored dialog
                    // uses a saved offset.
                    Podcast28923.this.trackInfoScrollY = 0;
                    Podcast28923.this.showingTrackInfo = true;
                    Podcast28923.this.showDialog(Dialogs.TRACK_INFO_DIALOG);
                    Podcast28923.this.isNewBadHtml(playlistItem.uri);
                }
            });
        }


    }

    /**
     * Applies a repeat mode to the bound service and the local playlist. It stores the enum name
     * as "REPEAT_MODE" in the preferences file "com.ValraDex.Humood_Al_Khudher.SoundBoardActivity"
     * and shows statusText in a toast when it is non-empty. The options-menu items pass null and
     * so change the mode without a toast, while the repeat indicator passes a message.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String statusText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = this.getSharedPreferences("com.ValraDex.Humood_Al_Khudher.SoundBoardActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the stored mode is on disk before this method
                // returns.
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {

            if (statusText != null && statusText.length() > 0) {
                // A single Toast is created lazily and reused, so repeated changes update one
                // toast instead of creating a new one each time.
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", 0);
                }

                if (this.toast != null) {
                    this.toast.setText(statusText);
                    this.toast.show();
                }
            }

        }
    }

    /**
     * Shows an OK/Cancel dialog. Both buttons go to the same click listener, which tells them
     * apart by its which argument, and back or an outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener dialogClickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, dialogClickListener).setNegativeButton(android.R.string.cancel, dialogClickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True for a non-null value that differs from the last one recorded as failing.
     * onPrepareDialog uses it to decide whether a live stream's stats are fetched again.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Explains why the system write-settings permission is needed, then on OK opens the system
     * screen for this package with request code 50. When the user returns with the permission
     * granted, onActivityResult continues with the storage step. The type and position are parked
     * so they survive that round trip.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position) {
        this.pendingPermissionType = ringtoneType;
        this.pendingItemPosition = position;

        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Podcast28923.this.pendingPermissionType = -1;
                        Podcast28923.this.pendingItemPosition = -1;
                        break;
                    case -1:
                        // The action is Settings.ACTION_MANAGE_WRITE_SETTINGS, and the package:
                        // URI opens the page for this app directly.
                        Intent intent1 = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent1.setData(Uri.parse("package:com.ValraDex.Humood_Al_Khudher"));
                        Podcast28923.this.startActivityForResult(intent1, 50);

                        break;
                    default:
                        Podcast28923.this.pendingPermissionType = -1;
                        Podcast28923.this.pendingItemPosition = -1;
                }

            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                Podcast28923.this.pendingPermissionType = -1;
                Podcast28923.this.pendingItemPosition = -1;
            }
        };
        this.showConfirmDialog(message, dialogClickListener, cancelListener);

    }

    // Brings the given playlist in line with the track and state of the audio service, then hands it over.
    private void syncWithAudioService(Playlist playlist) {
        // Nothing happens without both a bound service and a playlist to give it.
        if (this.audioService != null && playlist != null) {
            Playlist audioServicePlaylist = this.audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.init();
                // If the service's playlist already matches the activity's current playlist, the
                // index is left alone and only the state is copied. Otherwise the given playlist
                // must be the same as the service's, or the method returns without handing
                // anything over.
                if (!audioServicePlaylist.matches(this.playlist)) {
                    if (!audioServicePlaylist.isSameAs(playlist)) {
                        return;
                    }

                    // The service playlist's index is trusted only when its item is the one the
                    // service is playing. Otherwise the playing item is looked up in the new
                    // playlist, first by identity and then by URI. Example: the service plays the
                    // item with uri X, the old index is stale, and the new list holds X at 3, so
                    // setCurrentIndex(3) follows.
                    int trackIndex = audioServicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
                        AudioItem audioServiceTrack = this.audioService.getCurrentItem();
                        if (audioServiceTrack != null) {
                            trackIndex = playlist.indexOf(audioServiceTrack);
                            if (trackIndex == -1) {
                                trackIndex = playlist.indexOfUri(audioServiceTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1, or one outside the new playlist, leaves its current index
                    // unchanged.
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }

                // The playback state is copied whenever the service has a playlist, so the list
                // rows reflect what the service is doing.
                playlist.state = this.audioService.getState();
            }

            this.audioService.setPlaylist(playlist);
            // Player type 2 is the value this screen uses in every intent it sends to the service
            // and every assignment it makes to the service.
            this.audioService.playerType = 2;
        }
    }

    /**
     * Remembers the text for saving and shows it in the track_title view. The view is looked up
     * once and cached; playTrack and onStop reset the cache so the view is found again.
     */
    private void showStatusText(String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }

    }

    /**
     * Starts the given list position in AudioService. The playlist's index is moved first, so the
     * service sees the right track when it receives the playlist. The play intent carries the
     * index plus a SEEK_TO offset when the cache service holds a stored value of 0 or more for the
     * item's URI. Nothing starts without a service or an item.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
            Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            startIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", position);
            if (this.audioCacheService != null) {
                // getValue gives the offset stored for this URI, which the rewind action resets to
                // 0. A negative value means none is stored, and then no seek is requested.
                int pos = this.audioCacheService.getValue(item.uri);
                if (pos >= 0) {
                    startIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_TO", pos);
                }
            }

            this.startService(startIntent);
            // Cleared so that the next status update looks up the track_title view again.
            this.trackTitleView = null;
            // Binding again with the same intent happens only when the service object is known but
            // the connection has dropped.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(startIntent, this.audioServiceConnection, 1);
            }


        }
    }

    /**
     * Hands the item at the position to SetRingtoneService, together with the playlist's asset
     * folder and the type. It first checks, in order: external storage is mounted, a playlist
     * exists, the index is valid, the item is not a live stream, and for type 1 that the device
     * reports a phone. Each failed check shows a long toast instead.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else if (!this.isNonGsmPhone() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Maps a setAsRingtone type to its display name: 1 ringtone, 2 notification sound, 4 alarm
     * sound. Any other value, including the menu's type 3, throws IllegalArgumentException, which
     * is why callers translate 3 to 4 first.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resID;
        switch (ringtoneType) {
            case 1:
                resID = R.string.ringtone;
                break;
            case 2:
                resID = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case 4:
                resID = R.string.alarm_sound;
        }

        return this.getString(resID);
    }


    /**
     * Always returns "podcast_event", the lowercased "Podcast" followed by "_event".
     */
    private static String getEventName() {
        String CLASS_NAME = "Podcast";
        String EVENT_SUFFIX = "_event";
        return CLASS_NAME.toLowerCase() + EVENT_SUFFIX;
    }

    /**
     * Asks the playlist manager to build the playlist from the track resource arrays. The template
     * playlist is placed in the manager's shared slot before the service starts, because the
     * intent carries only resource ids and the file name. SAVE_AFTER_EXPANDING asks the manager to
     * save the result under "Podcast28923_playlist.json". The spinner stays on until
     * PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.Podcast28923.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Podcast28923_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        String LOADED_ASSET_FOLDER = "Podcast28923/podcast_playlist_7";
        builder.path = LOADED_ASSET_FOLDER;
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = this.getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.ValraDex.Humood_Al_Khudher.Podcast28923_Episode";
        Playlist template = builder.build();
        Podcast28923_PlaylistManager.setSharedPlaylist(template);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28923_track_files);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast28923_track_titles);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast28923_track_descriptions);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast28923_track_types);
        final String LOADED_FILENAME = "Podcast28923_playlist.json";
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME", LOADED_FILENAME);
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshItem();

    }

    /**
     * Points the list at the current playlist, creating the adapter on first use, and restores the
     * saved scroll position. With a playlist and a bound service it then handles auto-play. A
     * track from the launching intent, or track 0 when autoPlayPending is set, starts only when
     * the service is stopped, or paused on a different playlist. autoPlayTrack is cleared after
     * one attempt whether or not it played.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
            if (adapter == null) {
                // The adapter gets this activity as click and context-menu listener, plus the
                // cache service, which may still be null. audioCacheConnection supplies the cache
                // listing once that service binds.
                adapter = new AudioListAdapter(this, this, (AudioListAdapter.ContextMenuListener)this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast28923) ;
                this.recyclerView.setAdapter(adapter);
            } else if (adapter != null) {
                adapter.setPlaylist(this.playlist);
                if (this.audioCacheService != null) {
                    adapter.setCacheListing(this.audioCacheService);
                }
            }

            this.restoreScrollPosition();
            if (this.playlist != null && this.audioService != null) {
                boolean isPlaylistCurrent;
                if (this.autoPlayTrack >= 0) {
                    isPlaylistCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !isPlaylistCurrent) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    if (!this.autoPlayPending) {
                        // With no auto-play request there is nothing more to do, and
                        // autoPlayPending stays false.
                        return;
                    }

                    isPlaylistCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !isPlaylistCurrent) {
                        this.playTrack(0);
                    }
                }

                this.autoPlayPending = false;
            }
        }

    }

    /**
     * Play order given to every playlist built or expanded here and read by the shuffle indicator;
     * the mode is SEQUENTIAL on entry, and that is the value returned.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Scrolls to the index that saveListPosition stored as "listIndex" in this activity's private
     * preferences, or to 0 when none is stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = this.getPreferences(0);
        if (prefs != null) {
            int first = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(first);
            }
        }

    }

    /**
     * Stores the first completely visible row as "listIndex", together with the playlist's player
     * state name and current index. onPause and the manual refresh call it, so the list can return
     * to the same place.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int first = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // The layout manager reports -1 when no row is fully visible, and 0 is stored instead
            // so the restored scroll stays in range.
            if (first == -1) {
                first = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    if (this.playlist != null) {
                        String playerState = this.playlist.state.name();
                        editor.putString("playerState", playerState);
                        int currentTrack = this.playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }


                    editor.commit();
                }
            }

        }
    }

    /**
     * True when the service's playlist is the same as this screen's, whether it is playing, paused
     * or stopped. The service receiver and the previous and next buttons use it to decide whether
     * service commands apply to this list.
     */
    private boolean isCurrentPlaylistPlaying() {
        if (this.audioService != null && this.playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            return this.playlist.isSameAs(servicePlaylist);
        } else {
            return false;
        }
    }

    /**
     * Before API 23, write-settings access was granted at install, so only API 23 and later ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * True when no telephony service is available or when it reports any phone type other than 0
     * (PHONE_TYPE_NONE).
     */
    private boolean isNonGsmPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Compares the storage state with Environment.MEDIA_MOUNTED ("mounted"); read-only and all
     * other states count as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return "mounted".equals(state);
    }

    /**
     * Shows refresh progress by expanding the refresh action view. If the menu item does not exist
     * yet, progressActive is set so that onCreateOptionsMenu calls this again once it does. When
     * the view expands at once, the flag is cleared.
     */
    private void showRefreshItem() {
        boolean animate;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            animate = false;
        } else {
            animate = true;
        }

        this.progressActive = animate;
    }

    /**
     * Collapses the refresh action view if it exists and clears any deferred spinner request.
     */
    private void hideRefreshItem() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressActive = false;
    }

    /**
     * Puts the current playlist in the manager's shared slot, then asks the manager to save it as
     * "Podcast28923_playlist.json". The slot has to be filled before the service handles the
     * intent, so these two steps keep this order.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.Podcast28923.PlaylistManager.action.SAVE", (Uri)null, this, Podcast28923_PlaylistManager.class);
        final String LOADED_FILENAME = "Podcast28923_playlist.json";
        intent.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME", LOADED_FILENAME);
        Podcast28923_PlaylistManager.setSharedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Ids for the activity-managed dialogs. onCreateDialog and onPrepareDialog switch on the same
     * literal values, 2 and 3.
     */
    private static final class Dialogs {
        private static final int TRACK_INFO_DIALOG = 2;
        private static final int BUSY_DIALOG = 3;

        private Dialogs() {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ValraDex.Humood_Al_Khudher.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ValraDex.Humood_Al_Khudher.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Reacts to the playlist manager's local broadcasts. LOADED and EXPANDED both adopt the
     * playlist from the manager's shared slot, apply repeat mode and play order, sync it with the
     * service and redraw the list. NOT_LOADED falls back to expanding from resources, and an ERROR
     * carrying status ERROR_EXPANDING stops the refresh spinner. SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaylistLoadedAction = "com.ValraDex.Humood_Al_Khudher.Podcast28923.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean isPlaylistNotLoadedAction = "com.ValraDex.Humood_Al_Khudher.Podcast28923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action);
            boolean isPlaylistExpandedAction = "com.ValraDex.Humood_Al_Khudher.Podcast28923.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);
            boolean isPlaylistSavedAction = "com.ValraDex.Humood_Al_Khudher.Podcast28923.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action);
            boolean isErrorAction = "com.ValraDex.Humood_Al_Khudher.Podcast28923.PlaylistManager.broadcast.ERROR".equals(action);
            PlaylistManagerStatus status;
            String statusStr;
            boolean isCurrentPlaylistPlaying;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode playOrder;
            Playlist playlist;
            if (isPlaylistLoadedAction) {
                // Computed before this.playlist is replaced. The new list is handed to the service
                // afterwards only if the service had no playlist or held the old one.
                isCurrentPlaylistPlaying = Podcast28923.this.audioService != null && (Podcast28923.this.audioService.getPlaylist() == null || Podcast28923.this.audioService.getPlaylist().isSameAs(Podcast28923.this.playlist));
                // A loaded playlist takes the repeat mode from AudioService.storedRepeatMode, with
                // OFF as the default, while an expanded one always starts with OFF.
                repeatMode = AudioService.storedRepeatMode(Podcast28923.this, Playlist.RepeatMode.OFF);
                playOrder = Podcast28923.this.getPlayOrder();
                playlist = Podcast28923_PlaylistManager.getSharedPlaylist();
                // If the manager's shared slot is empty, the screen keeps its current playlist and
                // menu.
                if (playlist != null) {
                    Podcast28923.this.playlist = playlist;
                    Podcast28923.this.playlist.repeatMode = repeatMode;
                    Podcast28923.this.playlist.shuffleMode = playOrder;
                    Podcast28923.this.syncWithAudioService(Podcast28923.this.playlist);

                    Podcast28923.this.refreshList();
                    // A loaded playlist is saved again right away. The expanded case skips this
                    // because expandPlaylist already asks the manager to save after expanding.
                    Podcast28923.this.savePlaylist();
                    if (isCurrentPlaylistPlaying) {
                        Podcast28923.this.audioService.setPlaylist(Podcast28923.this.playlist);
                        Podcast28923.this.audioService.playerType = 2;
                    }

                    // Rebuilds the options menu so that items depending on the playlist, such as
                    // go-to-current-track, are evaluated again.
                    Podcast28923.this.supportInvalidateOptionsMenu();
                }

            } else if (isPlaylistNotLoadedAction) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                Podcast28923.this.expandPlaylist();
            } else if (isPlaylistExpandedAction) {
                isCurrentPlaylistPlaying = Podcast28923.this.audioService != null && (Podcast28923.this.audioService.getPlaylist() == null || Podcast28923.this.audioService.getPlaylist().isSameAs(Podcast28923.this.playlist));
                repeatMode = Playlist.RepeatMode.OFF;
                playOrder = Podcast28923.this.getPlayOrder();
                playlist = Podcast28923_PlaylistManager.getSharedPlaylist();
                if (playlist != null) {
                    Podcast28923.this.playlist = playlist;
                    Podcast28923.this.playlist.repeatMode = repeatMode;
                    Podcast28923.this.playlist.shuffleMode = playOrder;
                    Podcast28923.this.syncWithAudioService(Podcast28923.this.playlist);

                    Podcast28923.this.refreshList();
                    if (isCurrentPlaylistPlaying) {
                        Podcast28923.this.audioService.setPlaylist(Podcast28923.this.playlist);
                        Podcast28923.this.audioService.playerType = 2;
                    }

                    Podcast28923.this.supportInvalidateOptionsMenu();
                }

                // Runs even when no playlist came back, so the spinner does not stay on after an
                // expansion broadcast.
                Podcast28923.this.hideRefreshItem();
            } else if (!isPlaylistSavedAction && isErrorAction) {
                statusStr = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // Enum valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistManagerStatus constant.
                    status = PlaylistManagerStatus.valueOf(statusStr);
                    switch(status) {
                        case ERROR_EXPANDING:
                            Podcast28923.this.hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Reflects AudioService broadcasts in the UI, but only while the service's playlist is this
     * screen's; broadcasts for another playlist are ignored entirely. State changes redraw the
     * list, position changes move the seek bar and time label, and errors replace the status text.
     * Track-changed and now-playing-text broadcasts cause no update here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Podcast28923.this.isCurrentPlaylistPlaying()) {
                return;
            }
            boolean isStateChanged = "com.ValraDex.Humood_Al_Khudher.broadcast.STATE_CHANGED".equals(action);
            if (isStateChanged) {
                String state = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.STATE");
                int audioType = intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 0);
                // The whole list is redrawn because the rows show each track's playback state.
                RecyclerView.Adapter adapter = Podcast28923.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                boolean isPositionChanged = "com.ValraDex.Humood_Al_Khudher.broadcast.POSITION_CHANGED".equals(action);
                if (isPositionChanged) {
                    if (Podcast28923.this.seekBar != null) {
                        // TimeFormatter turns the position into the current-time text; the label
                        // is looked up once and then cached.
                        int position = intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_POSITION", 0);
                        Podcast28923.this.seekBar.setProgress(position);
                        if (Podcast28923.this.currentTimeView == null) {
                            Podcast28923.this.currentTimeView = (TextView)Podcast28923.this.findViewById(R.id.time_current);
                        }

                        if (Podcast28923.this.currentTimeView != null) {
                            Podcast28923.this.currentTimeView.setText(TimeFormatter.format(position));
                        }

                    }

                } else {
                    boolean isNowPlayingTextChanged = "com.ValraDex.Humood_Al_Khudher.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action);
                    if (!isNowPlayingTextChanged) {
                        boolean isTrackChanged = "com.ValraDex.Humood_Al_Khudher.broadcast.TRACK_CHANGED".equals(action);
                        boolean isError = "com.ValraDex.Humood_Al_Khudher.broadcast.ERROR".equals(action);
                        if (!isTrackChanged && isError) {
                            String errorMsg = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.ERROR_MESSAGE");
                            if (errorMsg != null) {
                                Podcast28923.this.showStatusText(errorMsg);
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Reflects AudioCacheService broadcasts. Status changes redraw the list, and deleting the file
     * of a track in this playlist shows a toast. Loading one of the two cache files restarts the
     * reconciliation task, and errors show their message as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {


        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            RecyclerView.Adapter adapter;
            if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                adapter = Podcast28923.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                String fromURI;
                if (!"com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                    if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DELETED".equals(action)) {
                        fromURI = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                        if (fromURI != null && fromURI.length() > 0 && Podcast28923.this.playlist != null
                                && Podcast28923.this.playlist.indexOfUri(fromURI) != -1) {
                            Toast.makeText(Podcast28923.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }

                    } else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.LOADED".equals(action)) {
                        fromURI = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FILENAME");
                        // Only "audio_cache.dat" and this screen's "Podcast28923_cache.dat"
                        // trigger a resync; loads of any other file are ignored.
                        if (fromURI != null && (fromURI.equals("audio_cache.dat") || fromURI.equals("Podcast28923_cache.dat"))) {

                            // A running sync is cancelled before the new one starts, so only the
                            // latest pass can redraw the list.
                            if (Podcast28923.this.cacheSyncTask != null) {
                                Podcast28923.this.cacheSyncTask.cancel(true);
                            }
                            Podcast28923.this.cacheSyncTask = Podcast28923.this.new TrackCacheSyncTask();
                            if (Podcast28923.this.cacheSyncTask != null) {
                                Podcast28923.this.cacheSyncTask.execute(new Void[0]);
                            }

                            adapter = Podcast28923.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }

                    } else if (!"com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.CANCELLED".equals(action) && "com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ERROR".equals(action)) {
                        fromURI = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.ERROR_MESSAGE");
                        if (fromURI != null && fromURI.length() > 0) {
                            Toast.makeText(Podcast28923.this, fromURI, Toast.LENGTH_LONG).show();
                        }

                    }

                } else {
                    fromURI = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                    if (fromURI != null && fromURI.length() > 0 && Podcast28923.this.playlist != null) {
                        Podcast28923.this.playlist.indexOfUri(fromURI);
                    }

                }
            }
        }
    }

    /**
     * Background pass that brings each playlist item's cache entry in line with the files on
     * storage and with the audio service. Entries flagged downloaded whose file is gone are
     * unflagged, and entries in DOWNLOADED state are either flagged or reset to NONE. With a bound
     * service, queued items start downloading when auto-download is on, and playback states move
     * to the one item the service is on. onPostExecute redraws the list only if something changed
     * and the task was not cancelled.
     */
    final class TrackCacheSyncTask extends AsyncTask {
        TrackCacheSyncTask() {
        }

        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // The cache service is read into a local once, so each later use in this pass sees the
            // same object.
            final AudioCacheService cacheService = Podcast28923.this.audioCacheService;
            if (Podcast28923.this.playlist != null && cacheService != null) {
                boolean sdCardPresent = StorageUtils.isExternalStorageAvailable();
                boolean cacheTracksOnLoad = StorageUtils.isAutoDownloadEnabled();
                if (Podcast28923.this.audioService != null) {
                    boolean isPlaylistCurrent = Podcast28923.this.playlist.isSameAs(Podcast28923.this.audioService.getPlaylist());
                    // When this playlist is not the service's, current is AudioItem.empty(), and
                    // isActive below stays false for every row.
                    AudioItem current = isPlaylistCurrent ? Podcast28923.this.audioService.getCurrentItem() : AudioItem.empty();
                    int count = Podcast28923.this.playlist.size();

                    // The loop checks isCancelled on every item, so a cancel from onStop or from a
                    // newer sync ends it early.
                    for(int position = 0; position < count && !this.isCancelled(); ++position) {
                        AudioItem item = Podcast28923.this.playlist.getItem(position);
                        if (item != null) {
                            String id = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (cacheService.contains(id)) {
                                CacheItem cacheItem = cacheService.getItem(id);
                                if (cacheItem.downloaded) {
                                    // A file counts as gone when external storage is unavailable,
                                    // when the entry has no file name, or when no file exists at
                                    // the cache service's path for that name. Example: a
                                    // downloaded entry named "a.mp3" with no such file leads to
                                    // setDownloaded(id, false).
                                    boolean wasDeleted = !sdCardPresent || cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !(new File(cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (wasDeleted) {
                                        cacheService.setDownloaded(id, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = sdCardPresent && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (fileExists) {
                                        cacheService.setDownloaded(id, true);
                                    } else {
                                        cacheService.setState(id, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued item starts downloading only when auto-download is
                                // enabled and the item is remote and not a live stream.
                                if (cacheTracksOnLoad && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    boolean isActive = isPlaylistCurrent && isCurrent;
                                    if (!isActive) {
                                        cacheService.setState(id, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The active row gets STREAMING or PLAYING while the service plays,
                            // PAUSED while it is paused, and is left as it is otherwise.
                            boolean isActive = isPlaylistCurrent && isCurrent;
                            if (isActive) {
                                if (Podcast28923.this.audioService.isPlaying()) {
                                    if (Podcast28923.this.audioService.isStreaming()) {
                                        cacheService.setState(id, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setState(id, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                    continue;
                                }

                                if (!Podcast28923.this.audioService.isPaused()) {
                                    continue;
                                }

                                cacheService.setState(id, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the file-presence checks run; playback
                    // states and queued downloads are left alone.
                    int count = Podcast28923.this.playlist.size();

                    for(int position = 0; position < count && !this.isCancelled(); ++position) {
                        AudioItem item = Podcast28923.this.playlist.getItem(position);
                        if (item != null) {
                            String id = item.uri;
                            if (cacheService.contains(id)) {
                                CacheItem cacheItem = cacheService.getItem(id);
                                if (cacheItem.downloaded) {
                                    boolean wasDeleted = !sdCardPresent || cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !(new File(cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (wasDeleted) {
                                        cacheService.setDownloaded(id, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    boolean fileExists = sdCardPresent && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (fileExists) {
                                        cacheService.setDownloaded(id, true);
                                    } else {
                                        cacheService.setState(id, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (Podcast28923.this.playlist != null) {
                AudioCacheService service = Podcast28923.this.audioCacheService;
            }

            return changed;
        }

        /**
         * Runs on the main thread with the Boolean that doInBackground returned.
         */
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && Podcast28923.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast28923.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        protected final void onCancelled() {
        }
    }

    /**
     * Opens the episode screen for the tapped row; negative positions are ignored. The playlist
     * travels through the manager's shared slot rather than the intent. The start goes through
     * AdLoader.showInterstitial with the intent wrapped in an AdIntentAction.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast28923_Episode.class);
            intent.addFlags(67108864);
            intent.putExtra("TRACK_INDEX", position);
            Podcast28923_PlaylistManager.setSharedPlaylist(this.playlist);
            AdLoader.showInterstitial(this, new AdIntentAction(this, intent));
        }
    }

    /**
     * Builds the long-press menu for a row. Each entry's group id names the action that
     * onContextItemSelected runs, and its item id is the row position. Remote tracks without a
     * local or downloaded copy get download, cancel, stream, pause, stop and rewind entries
     * according to their cache state. All other tracks get play, pause, stop, rewind and delete
     * based on the playlist's playback state. Share is added for any valid row when sharing is
     * allowed.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.audioCacheService != null) {
                boolean isCurrentTrack = true;
                // This branch covers remote tracks with no downloaded copy; local files and
                // downloaded tracks go to the else branch.
                if (item != null && item.isRemote() && !item.isLocalFile() && !this.audioCacheService.isDownloaded(item.uri)) {
                    if (cacheMenuAllowed) {
                        String key = item.uri;
                        CacheItem.CacheState cacheState1;
                        // Download entries are offered only when the item is not already queued,
                        // downloading, downloaded or playing. "Download and play" is also withheld
                        // while the item streams.
                        boolean enableCache = this.audioCacheService != null && (cacheState1 = this.audioCacheService.getState(key)) != CacheItem.CacheState.QUEUED && cacheState1 != CacheItem.CacheState.DOWNLOADING && cacheState1 != CacheItem.CacheState.DOWNLOADED && cacheState1 != CacheItem.CacheState.PLAYING;
                        if (enableCache) {
                            if (this.audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    String key = item.uri;
                    boolean isDownloading = this.audioCacheService != null && this.audioCacheService.getState(key) == CacheItem.CacheState.DOWNLOADING;
                    if (isDownloading) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    String key2 = item.uri;
                    CacheItem.CacheState cacheState2;
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = this.audioCacheService != null && (cacheState2 = this.audioCacheService.getState(key2)) != CacheItem.CacheState.STREAMING && cacheState2 != CacheItem.CacheState.DOWNLOADING && cacheState2 != CacheItem.CacheState.DOWNLOADED && cacheState2 != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    // isCurrentTrack starts true and is cleared unless this playlist is the
                    // service's and the row is its current index.
                    boolean isPlaylistCurrent = this.audioService != null && this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (!isPlaylistCurrent || !this.playlist.isCurrentIndex(position)) {
                        isCurrentTrack = false;
                    }

                    if (isCurrentTrack && this.audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrack && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if(this.audioCacheService.getValue(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isPlaylistCurrent = this.audioService != null && this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (!isPlaylistCurrent || !this.playlist.isCurrentIndex(position)) {
                        isCurrentTrack = false;
                    }
                    // In this branch the playlist's own state, which syncWithAudioService copies
                    // from the service, decides the entries.
                    AudioService.PlaybackState playbackState = this.playlist.state;
                    if(!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
                        // Play is offered unless this row is the current track and is already
                        // playing. Pause is offered while playing or preparing, and stop unless
                        // stopped.
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrack) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }

                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }

                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if(this.audioCacheService.getValue(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only for tracks that have a downloaded copy.
                    if (item != null && this.audioCacheService.isDownloaded(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * The title and type strings below are what the base class is given for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast28923_activity_title);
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
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = this.getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen that
     * requestWriteSettingsPermission opened. If the permission is now held and a ringtone request
     * is still parked, it moves on to the storage-permission step; otherwise the parked request is
     * dropped. All codes are also passed to the base class afterwards.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            boolean writeSettingsEnabled = this.canWriteSettings();
            if (writeSettingsEnabled) {
                if (this.pendingPermissionType != -1 && this.pendingItemPosition != -1) {
                    this.requestStoragePermissionThenSet(this.pendingPermissionType, this.pendingItemPosition);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingItemPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player control buttons. Play hands the playlist to the service and plays its
     * current index, or 0 without a playlist. Pause and stop send the matching service actions.
     * Previous and next go through the service only when it holds this playlist; otherwise they
     * move the local index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewID = view.getId();
            int trackIndex;
            Intent intent;
            boolean isCurrentPlaylistPlaying;
            Playlist.RepeatMode mode;
            if (viewID == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
                    trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
                    this.startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewID == R.id.pause) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewID == R.id.stop) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewID == R.id.prev) {
                // When the service is not on this playlist, previous only moves the local index,
                // and the list is redrawn so the rows reflect it.
                isCurrentPlaylistPlaying = this.isCurrentPlaylistPlaying();
                if (isCurrentPlaylistPlaying) {
                    intent = new Intent(this.audioService.getPreviousAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewID == R.id.next) {
                isCurrentPlaylistPlaying = this.isCurrentPlaylistPlaying();
                if (isCurrentPlaylistPlaying) {
                    intent = new Intent(this.audioService.getNextAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewID == R.id.indicator_shuffle) {
                Playlist.ShuffleMode playOrder = this.getPlayOrder();
                if (playOrder == Playlist.ShuffleMode.SEQUENTIAL) {
                    playOrder = Playlist.ShuffleMode.SHUFFLE;
                    String playOrderActiveMessage = this.getString(R.string.audio_shuffle_is_on);
                } else {
                    playOrder = Playlist.ShuffleMode.SEQUENTIAL;
                    String playOrderActiveMessage = this.getString(R.string.audio_shuffle_is_off);
                }
            } else if (viewID == R.id.indicator_repeat) {
                // Without a playlist the mode counts as OFF, so the first press sets ONE_TRACK.
                // Each press then moves on: OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast each time.
                mode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }

        }
    }

    /**
     * Runs the action picked from the long-press menu: the group id chooses the action and the
     * item id is the row position. Ringtone types (groups 1 to 3) need write-settings permission
     * first, then storage permission. Download groups use the bound cache service, or start it
     * with an intent when it is not bound. Play, pause, stop and rewind act on the service only
     * for the row it is on. Unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int viewID = item.getItemId();
        // An item id of -1 carries no row position, so the base class handles it.
        if (viewID != -1) {
            int groupID = item.getGroupId();
            Intent intent = null;
            switch (groupID) {
                case 1:
                    if (this.ringtoneAllowed) {
                        boolean writeSettingsEnabled = this.canWriteSettings();
                        // Write-settings access is checked before storage permission; without it,
                        // the system settings round trip comes first and onActivityResult resumes
                        // the chain.
                        if (writeSettingsEnabled) {
                            this.requestStoragePermissionThenSet(1, viewID);
                        } else {
                            this.requestWriteSettingsPermission(1, viewID);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationAllowed) {
                        boolean writeSettingsEnabled = this.canWriteSettings();
                        if (writeSettingsEnabled) {
                            this.requestStoragePermissionThenSet(2, viewID);
                        } else {
                            this.requestWriteSettingsPermission(2, viewID);
                        }
                    }

                    break;
                case 3:
                    if (this.alarmAllowed) {
                        boolean writeSettingsEnabled = this.canWriteSettings();
                        if (writeSettingsEnabled) {
                            this.requestStoragePermissionThenSet(3, viewID);
                        } else {
                            this.requestWriteSettingsPermission(3, viewID);
                        }
                    }
                    break;
                case 4:
                    if (this.shareAllowed) {

                        if (this.playlist != null) {
                            AudioItem selectedAudioItem = this.playlist.getItem(viewID);
                            if (selectedAudioItem != null) {
                                // Share text comes from describeItem; the app-name fallback is
                                // used only when that text is empty.
                                String subject = this.describeItem(selectedAudioItem);
                                if (subject.length() == 0) {
                                    subject = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.toolbarColorIndex));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", subject);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, 1).show();
                        }

                        // intent stays null when no item could be found, so nothing is started
                        // after the error toast.
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem playlistItem = this.playlist.getItem(viewID);
                        if (playlistItem != null) {
                            // Only the pending item is set here; onPrepareDialog for the busy
                            // dialog reads it and starts the fetch.
                            this.pendingTrackInfoItem = playlistItem;
                            this.showDialog(Dialogs.BUSY_DIALOG);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem playlistItem = this.playlist.getItem(viewID);
                        if (playlistItem != null && playlistItem.isRemote()) {
                            boolean result = false;
                            // Live streams cannot be downloaded, so result stays false for them.
                            if (!playlistItem.type.isLiveStream()) {
                                int promptID = RequestCodes.next();
                                // The pending play intent is handed to the cache service as its
                                // AUTOPLAY intent, with a fresh request code so it stays distinct
                                // from earlier ones.
                                PendingIntent autoPlay = pendingPlayIntent(this, this.playlist, viewID, playlistItem.title, promptID);
                                if (autoPlay != null) {
                                    // Without a bound cache service, the same request goes out as
                                    // a DOWNLOAD intent that starts the service, with the URI, the
                                    // autoplay flag and the pending intent as extras.
                                    if (this.audioCacheService == null) {
                                        Intent cacheIntent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", playlistItem.uri);
                                        cacheIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY_INTENT", autoPlay);
                                        this.startService(cacheIntent);
                                    } else {
                                        this.audioCacheService.download(playlistItem.uri, false, true, autoPlay);
                                    }

                                    result = true;
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                                }
                            }

                            if (result) {
                                getEventName();
                                this.getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem playlistItem = this.playlist.getItem(viewID);
                        if (playlistItem != null && playlistItem.isRemote() && !playlistItem.type.isLiveStream()) {
                            // Like the download-and-play case, but AUTOPLAY is false and no play
                            // intent is attached.
                            if (this.audioCacheService == null) {
                                intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", playlistItem.uri);
                                intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY", false);
                                this.startService(intent);
                            } else {
                                this.audioCacheService.download(playlistItem.uri, false);
                            }
                        }
                    }
                    break;
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem playlistItem = this.playlist.getItem(viewID);
                        if (playlistItem != null) {
                            this.audioCacheService.cancelDownload(playlistItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(viewID);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (this.audioService != null && this.playlist != null) {
                        boolean isPlaylistCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
                        // Pause acts on the service only when this row is the service's current
                        // track in this playlist; stop and rewind below use the same test.
                        boolean canStream = isPlaylistCurrent && this.playlist.isCurrentIndex(viewID);
                        if (canStream) {
                            this.audioService.playerType = 2;
                            this.audioService.setActive(true);
                            intent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        boolean isPlaylistCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
                        boolean canStream = isPlaylistCurrent && this.playlist.isCurrentIndex(viewID);
                        if (canStream) {
                            this.audioService.playerType = 2;
                            this.audioService.setActive(true);
                            intent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean updateAdapter = false;
                        boolean isPlaylistCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
                        boolean canStream = isPlaylistCurrent && this.playlist.isCurrentIndex(viewID);
                        if (canStream) {
                            updateAdapter = true;
                            this.audioService.playerType = 2;
                            this.audioService.setActive(true);
                            // Rewinding the active track seeks the player to 0 and also resets the
                            // stored offset, so a later playTrack does not send the old SEEK_TO
                            // value.
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setValue(this.playlist.getUri(viewID), 0);
                            }
                        } else if (this.audioCacheService != null) {
                            updateAdapter = true;
                            this.audioCacheService.setValue(this.playlist.getUri(viewID), 0);
                        }

                        if (updateAdapter) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem playlistItem = this.playlist.getItem(viewID);
                        if (playlistItem != null) {
                            if (this.audioCacheService == null) {
                                Intent cacheIntent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DELETE", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", playlistItem.uri);
                                this.startService(cacheIntent);
                            } else {
                                this.audioCacheService.delete(playlistItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the list, restores dialog and refresh state from a previous instance, and obtains
     * the playlist. When the manager is idle and the playlist is expandable, the list is loaded
     * through the manager. When it is not expandable, the list is built straight from the resource
     * arrays and shown at once. When the manager is already busy, nothing new is requested, and
     * the spinner is shown again if it is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast28923_activity_title);
        boolean isNewPlaylistLoading = false;
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 means no title index yet. It is fetched once and later passed to AppUtils.getAppName
        // for share text.
        if (this.toolbarColorIndex == -1) {
            this.toolbarColorIndex = AppUtils.getAppTitleId(this);
        }

        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending track-info item makes loadPlaylist below use a max age of 0.
            isNewPlaylistLoading = this.pendingTrackInfoItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.showStatusText(this.statusText);
            }

            this.progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        // The auto-play track is read from the launching intent only on a fresh start, so
        // recreation does not play it again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);

        }

        this.autoPlayPending = false;
        // While the manager reports a load in progress, no new load or build is started here.
        boolean isPlaylistLoading = Podcast28923_PlaylistManager.isLoading(this);
        if (!isPlaylistLoading) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28923_track_types, R.array.Podcast28923_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // The max age is 0 when a track-info fetch or dialog is being restored, and
                // 86400000 ms, or 24 hours, otherwise. Example: a fresh start with no dialog gives
                // false | false, so 86400000 is passed.
                this.loadPlaylist(isNewPlaylistLoading | this.showingTrackInfo ? 0L : 86400000L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                String ASSET_FOLDER = "Podcast28923/podcast_playlist_7";
                builder.path = ASSET_FOLDER;
                builder = builder.fromResources(this, R.array.Podcast28923_track_files, R.array.Podcast28923_track_titles, R.array.Podcast28923_track_descriptions, R.array.Podcast28923_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                Playlist.ShuffleMode shuffleMode = this.getPlayOrder();
                builder.shuffleMode = shuffleMode;
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.activityClassName = "com.ValraDex.Humood_Al_Khudher.Podcast28923_Episode";
                // A non-expandable playlist is built synchronously and shown immediately; onStop
                // does not save it.
                this.playlist = builder.build();
                this.refreshList();
            }
        } else {
            // While the manager is loading, the expandable flag is recomputed only on a fresh
            // start; after recreation the restored value is kept.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28923_track_types, R.array.Podcast28923_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }

            boolean isExpandingPlaylist = Podcast28923_PlaylistManager.isExpanding(this);
            if (isExpandingPlaylist) {
                this.showRefreshItem();
            }
        }

        this.setVolumeControlStream(3);
        AdLoader.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

    }

    /**
     * Creates the two managed dialogs. Dialog 2 inflates audio_track_info and keeps the view in
     * trackInfoView for onPrepareDialog to fill; OK and cancel both clear showingTrackInfo. Dialog
     * 3 is an indeterminate progress dialog. Its cancel stops a running fetch and removes the
     * dialog, so it is created fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        DialogInterface.OnClickListener dialogClickListener;
        ProgressDialog progressDialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialogClickListener = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        Podcast28923.this.showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Podcast28923.this.showingTrackInfo = false;
                    }
                };
                dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, dialogClickListener).setOnCancelListener(cancelListener).create();
                break;
            case 3:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (Podcast28923.this.trackInfoTask != null) {
                            Podcast28923.this.trackInfoTask.cancel(true);
                            Podcast28923.this.trackInfoTask = null;
                            Podcast28923.this.pendingTrackInfoItem = null;
                            Podcast28923.this.removeDialog(Dialogs.BUSY_DIALOG);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Inflates the list options menu, keeps share as an action only when it is enabled, and keeps
     * the refresh item only when refreshNeeded is set. A spinner requested before the menu existed
     * is started here, now that the item is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share sits in the toolbar rather than
                // the overflow.
                mi.setShowAsAction(2);
                if (mi != null) {
                    mi.setShowAsAction(2);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressActive) {
                this.showRefreshItem();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running metadata fetch and nulls trackInfoTask, so listener results that arrive
     * later are ignored. It also drops the pending item and the service reference.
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

    /**
     * Handles the options menu. Items whose precondition fails set handled to false and fall back
     * to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;
        Playlist.RepeatMode repeatMode;
        Intent intent;
        switch (item.getItemId()) {
            // Opens the episode screen on the current track only when this playlist is the
            // service's and has a current index. Otherwise a toast says there is no current track.
            case R.id.goto_current_track:
                if (this.playlist != null && this.audioService != null) {
                    boolean isPlaylistCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
                    int currentTrack = this.playlist.getCurrentIndex();
                    if (isPlaylistCurrent && currentTrack != -1) {
                        intent = new Intent(this, Podcast28923_Episode.class);
                        intent.addFlags(67108864);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast28923_PlaylistManager.setSharedPlaylist(this.playlist);
                        this.startActivity(intent);
                        break;
                    }
                }

                Toast.makeText(this, R.string.no_current_track, 1).show();
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                this.startActivity(intent);
                break;
            case R.id.refresh:
                // The scroll position is saved first so that the rebuilt list can return to it.
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            // With an active service, the text is listening_to for the now-playing text, skipped
            // when it is empty or equals no_track, followed by the current item's URI. Otherwise
            // the playlist's current item is described. Example: now playing "Ep 1" with uri "u"
            // gives listening_to("Ep 1") + " u". Empty text falls back to listening_to with the
            // app name.
            case R.id.share: {
                String sharedSubject = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        sharedSubject = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (sharedSubject.length() > 0) {
                            sharedSubject = sharedSubject + " ";
                        }

                        sharedSubject = sharedSubject + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem selectedAudioItem = this.playlist.getCurrentItem();
                    sharedSubject = this.describeItem(selectedAudioItem);
                }

                String shareText = sharedSubject.length() == 0 ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.toolbarColorIndex)) : sharedSubject;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                break;
            }
            // The shuffle items set the playlist's order; without a playlist they fall through to
            // the base class.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SEQUENTIAL;
                if (this.playlist != null) {
                    this.playlist.shuffleMode = playOrder;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SHUFFLE;
                if (this.playlist != null) {
                    this.playlist.shuffleMode = playOrder;
                } else {
                    handled = false;
                }
                break;
            }
            // Sends the same stop action as the stop button, when a service is bound.
            case R.id.stop:
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved on every pause so that restoreScrollPosition finds it later.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the track-info fields and starts the metadata fetch for dialog 3. Live
     * streams fetch listener stats unless their URL is the last one recorded as failing. Asset
     * tracks read tags from the asset file, and other tracks read them from their URI. A
     * successful fetch ends in showTrackInfo, which removes the busy dialog and shows dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        Runnable runnable;
        AssetFileDescriptor assetInfo;
        TrackInfoListener listener;
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleTextView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    titleTextView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                // Each section has a heading, a divider line and a text view. It is shown only
                // when its value is non-empty and set to GONE otherwise, so empty fields take no
                // space.
                View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView a = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (a != null) {
                            // Posted so the scroll runs after the new text is laid out; a
                            // ScrollView clamps scrollTo to its content size, which is not known
                            // before layout.
                            a.post(new Runnable() {
                                public void run() {
                                    a.scrollTo(0, Podcast28923.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }

            }
        } else if (id == 3) {
            if (this.pendingTrackInfoItem != null) {
                if (this.pendingTrackInfoItem.type.isLiveStream()) {
                    final String url = this.pendingTrackInfoItem.uri;
                    // A stream URL equal to lastBadHtml is not fetched again; the dialog opens at
                    // once with empty stats.
                    boolean isNewBadHtml = this.isNewBadHtml(url);
                    if (isNewBadHtml) {
                        final AudioItem playlistItem = this.pendingTrackInfoItem;
                        MetadataFetcher.LoadListener statsListener = new MetadataFetcher.LoadListener() {
                            public void onMetadataLoaded(ListenerStats stats) {
                                if (Podcast28923.this.trackInfoTask != null) {
                                    // An empty stats result records the URL as failing; a real
                                    // result clears the record so the next request fetches again.
                                    Podcast28923.this.lastBadHtml = stats == ListenerStats.empty() ? url : null;
                                    Podcast28923.this.showTrackInfo(playlistItem, stats, null);
                                }

                            }

                            public void onLoadError(String html, int code) {
                                // Only codes -3 and -1 record the html.
                                if (code == -3 || code == -1) {
                                    Podcast28923.this.lastBadHtml = html;
                                }
                            }
                        };
                        this.pendingTrackInfoItem = playlistItem;
                        MetadataFetcher metadataFetcher = new MetadataFetcher(statsListener);
                        this.trackInfoTask = metadataFetcher;
                        metadataFetcher.execute(new String[]{url});
                    } else {
                        this.showTrackInfo(this.pendingTrackInfoItem, ListenerStats.empty(), null);
                    }
                } else {
                    final AudioItem playlistItem = this.pendingTrackInfoItem;
                    // Results arrive here only while trackInfoTask is set; a cancel from the busy
                    // dialog or onDestroy nulls it and drops them.
                    listener = new TrackInfoListener() {
                        public void onTrackInfo(TrackInfo info) {
                            if (Podcast28923.this.trackInfoTask != null) {
                                Podcast28923.this.showTrackInfo(playlistItem, null, info);
                            }

                        }
                    };
                    // Asset tracks are opened through the asset manager, prefixed with the
                    // playlist's asset folder when one is set. Example: folder
                    // "Podcast28923/podcast_playlist_7" and uri "a.mp3" open
                    // "Podcast28923/podcast_playlist_7/a.mp3".
                    if (playlistItem.isAsset()) {
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(listener);
                        this.trackInfoTask = assetMetadataTask;

                        try {
                            String fileToLoad = this.pendingTrackInfoItem.uri;
                            String assetFolder = this.playlist.folder;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                fileToLoad = assetFolder + "/" + fileToLoad;
                            }

                            assetInfo = this.getAssets().openFd(fileToLoad);
                            assetMetadataTask.execute(new AssetFileDescriptor[]{assetInfo});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the dialog is still shown with the
                            // title, or track_has_no_title, and the description only, and the URI
                            // becomes the status text.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.mainHandler != null) {
                                runnable = new Runnable() {
                                    public void run() {
                                        removeDialog(Dialogs.BUSY_DIALOG);
                                        String s = playlistItem.title;
                                        if (s != null && s.length() > 0) {
                                            trackInfoTitle = s;
                                        } else {
                                            trackInfoTitle = getString(R.string.track_has_no_title);
                                        }

                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoShoutcast = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = playlistItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(Podcast28923.Dialogs.TRACK_INFO_DIALOG);
                                        showStatusText(playlistItem.uri);
                                    }
                                };
                                this.mainHandler.post(runnable);
                            }
                        }
                    } else {
                        // Remote and other non-asset tracks are fetched from their URI in a
                        // RemoteMetadataTask with the same listener.
                        RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(listener);
                        this.trackInfoTask = remoteMetadataTask;
                        remoteMetadataTask.execute(new String[]{this.pendingTrackInfoItem.uri});
                    }
                }
            } else if (this.mainHandler != null) {
                // With no pending item there is nothing to fetch, so the busy dialog is removed on
                // the main thread.
                runnable = new Runnable() {
                    public void run() {
                        Podcast28923.this.removeDialog(Podcast28923.Dialogs.BUSY_DIALOG);
                    }
                };
                this.mainHandler.post(runnable);
            }

        }
    }

    /**
     * Go-to-current-track is visible only when this playlist is the service's and it has a current
     * index, the same test onOptionsItemSelected applies.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi = menu.findItem(R.id.goto_current_track);
        if (mi != null) {
            boolean enable = false;
            if (this.playlist != null && this.audioService != null) {
                boolean isPlaylistCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
                int currentTrack = this.playlist.getCurrentIndex();
                if (isPlaylistCurrent && currentTrack != -1) {
                    enable = true;
                }
            }

            mi.setVisible(enable);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answers the storage-permission requests, which use the ringtone type as their request code:
     * 1 ringtone, 2 notification, 3 alarm (passed on as 4). An action proceeds only when the first
     * result is 0, PackageManager.PERMISSION_GRANTED. An empty result array, as when a request is
     * interrupted, counts as denied. The parked request is cleared afterwards in every case,
     * including codes handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted;
        int position;
        switch(requestCode) {
            case 1:
                granted = grantResults.length > 0 && grantResults[0] == 0;
                if (granted) {
                    position = this.pendingItemPosition;
                    this.setAsRingtone(position, 1);
                }
                break;
            case 2:
                granted = grantResults.length > 0 && grantResults[0] == 0;
                if (granted) {
                    position = this.pendingItemPosition;
                    this.setAsRingtone(position, 2);
                }
                break;
            case 3:
                granted = grantResults.length > 0 && grantResults[0] == 0;
                if (granted) {
                    position = this.pendingItemPosition;
                    this.setAsRingtone(position, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingItemPosition = -1;
    }

    /**
     * For expandable playlists, this picks up work the manager finished while the screen was
     * stopped. Status EXPANDED triggers a new expansion, and SAVED reloads the file with a 24-hour
     * (86400000 ms) max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistManagerStatus status = Podcast28923_PlaylistManager.getStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
     * Marks that a non-configuration instance is being kept; the flag is cleared at the next
     * onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, status and refresh state under the keys that onCreate reads back. The
     * scroll offset is taken from the live dialog only while it is showing; otherwise no offset is
     * written and onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending fetch item is written only when present, so a missing key means there is no
        // fetch to resume.
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", this.progressActive);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds AudioService and AudioCacheService unless they are already bound or binding, and
     * registers the four local receivers that onStop unregisters. The cache service is also
     * started, so it keeps running beyond the binding. When it is still bound from before, the
     * shared cache file is selected again and this screen's file merged into it, as the connection
     * callback does on a first bind.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getDefaultPlayMode(this);
        Intent intent;
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The audio service is only bound here, not started; playTrack and the control buttons
            // start it with their own intents.
            intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.START", (Uri)null, this, AudioService.class);
            intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.audioServiceConnection, 1);
        }

        if (!this.cacheBound && !this.cacheBinding) {
            this.cacheBinding = true;
            intent = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.START", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(intent);
            this.bindService(intent, this.audioCacheConnection, 65);
        } else if (this.cacheBound && this.audioCacheService != null) {
            this.audioCacheService.setCurrentFile("audio_cache.dat");
            this.audioCacheService.mergeAndDeleteFile("Podcast28923_cache.dat");
        }

        IntentFilter filter;
        // Registered through LocalBroadcastManager, so only broadcasts sent inside this app
        // through that manager reach these receivers.
        if (this.audioCacheReceiver == null) {
            filter = new IntentFilter("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DELETED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.LOADED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheReceiver = new Podcast28923.AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioCacheReceiver, filter);
            }
        }

        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.ValraDex.Humood_Al_Khudher.broadcast.STATE_CHANGED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.POSITION_CHANGED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.TRACK_CHANGED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Podcast28923.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Podcast28923.SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            filter = new IntentFilter("com.ValraDex.Humood_Al_Khudher.Podcast28923.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.Podcast28923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.Podcast28923.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.Podcast28923.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.Podcast28923.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Podcast28923.PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

    }

    /**
     * Releases what onStart set up. An expandable playlist is saved unless the manager is already
     * saving or expanding. Then the sync task is cancelled and the audio service unbound. The
     * adapter's cache listing is detached before the cache service is asked to save and is
     * unbound. Finally the receivers are unregistered and the cached views and the spinner are
     * dropped.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable) {
            boolean updatingPlaylist = Podcast28923_PlaylistManager.isSavingOrExpanding(this);
            if (!updatingPlaylist) {
                this.savePlaylist();
            }
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        // The adapter stops reading the cache listing before the service reference is dropped
        // below.
        AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheListing((CacheListing)null);
        }
        // Called before unbinding, while audioCacheService still holds the bound service if there
        // is one.
        AudioCacheService.requestSave(this, this.audioCacheService);
        if (this.cacheBound || this.cacheBinding) {
            this.unbindService(this.audioCacheConnection);
            this.cacheBound = false;
            this.cacheBinding = false;
            this.audioCacheService = null;
        }
        if (this.audioCacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshItem();
    }

    /**
     * -1 until onCreate fills it from AppUtils.getAppTitleId.
     */
    int toolbarColorIndex = -1;
    private int themeColor;
    /**
     * Keeps the swatch colour unless it is -1; titleColor is not used.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        if (color != -1) {
            this.themeColor = color;
        }
    }


    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Sets the audio_main layout, which must contain the recycler, contentAdLayout and track_title
     * views that this class looks up.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles the screen's playlist with the AudioService that has just bound. An empty service
     * gets this playlist. A service already holding the same playlist keeps it, and the activity
     * and adapter adopt that instance, sharing its index and state. A different playlist in the
     * service is left alone. A cache sync and any pending auto-play follow, without the
     * stopped-or-paused check that refreshList applies.
     */
    private void onServiceConnected() {
        if (this.playlist != null && this.audioService != null) {
            Playlist audioServicePlaylist = this.audioService.getPlaylist();
            if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                this.audioService.setActive(true);
            } else if (this.playlist.isSameAs(audioServicePlaylist)) {
                this.playlist = audioServicePlaylist;
                this.audioService.playerType = 2;
                this.audioService.setActive(true);
                AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(audioServicePlaylist);
                }
            }

            if (this.cacheSyncTask != null) {
                this.cacheSyncTask.cancel(true);
            }
            this.cacheSyncTask = new Podcast28923.TrackCacheSyncTask();
            if (this.cacheSyncTask != null) {
                this.cacheSyncTask.execute(new Void[0]);
            }

            if (this.autoPlayTrack >= 0) {
                this.playTrack(this.autoPlayTrack);
                this.autoPlayTrack = -1;
                this.autoPlayPending = false;
            } else if (this.autoPlayPending) {
                this.playTrack(0);
                this.autoPlayPending = false;
            }
        }

        // Runs whether or not a playlist and service were available, so the menu always reflects
        // the new connection.
        this.supportInvalidateOptionsMenu();
    }

    /**
     * -1 in both fields means no ringtone request is waiting for a permission answer.
     */
    private int pendingPermissionType = -1;
    private int pendingItemPosition = -1;
    private PlaybackMode streamType = PlaybackMode.STREAM;
    private Toast toast = null;
    private int initialMarker;
    private int initialMarkerAlt;
    /**
     * serviceBound is set by the connection callback, and serviceBinding marks a bind call whose
     * callback has not arrived yet. onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches checked before offering or running the ringtone, notification, alarm and share
     * actions.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareMenuEnabled = false;
    private boolean blinkVisible = false;
    /**
     * Bound to the looper of the thread that constructs the activity, which for activities is the
     * main thread; fetch callbacks post their dialog updates through it.
     */
    private final Handler mainHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. -1 means none, and it returns
     * to -1 after one attempt.
     */
    private int autoPlayTrack = -1;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private Playlist playlist;
    private CacheListing listSource;

    /**
     * Takes the AudioService object from the binder. On connect it runs onServiceConnected; on
     * disconnect it only clears the bound flag and keeps the last service reference.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            Podcast28923.this.audioService = (AudioService)binder.serviceReference.get();
            Podcast28923.this.serviceBound = true;
            Podcast28923.this.onServiceConnected();
        }

        public final void onServiceDisconnected(ComponentName name) {
            Podcast28923.this.serviceBound = false;
        }
    };
    /**
     * On connect, points the cache service at "audio_cache.dat" and merges this screen's file into
     * it, and wakes the audio service if it holds this playlist. It then gives the adapter the
     * listing and starts a fresh sync. On disconnect the adapter loses the listing.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            Podcast28923.this.audioCacheService = (AudioCacheService)binder.serviceReference.get();
            Podcast28923.this.cacheBound = true;
            Podcast28923.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Podcast28923.this.audioCacheService.mergeAndDeleteFile("Podcast28923_cache.dat");
            if (Podcast28923.this.audioService != null && Podcast28923.this.playlist != null && Podcast28923.this.playlist.isSameAs(Podcast28923.this.audioService.getPlaylist())) {
                Podcast28923.this.audioService.setActive(true);
            }

            AudioListAdapter adapter = (AudioListAdapter)Podcast28923.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheListing(Podcast28923.this.audioCacheService);
            }

            if (Podcast28923.this.cacheSyncTask != null) {
                Podcast28923.this.cacheSyncTask.cancel(true);
            }
            Podcast28923.this.cacheSyncTask = Podcast28923.this.new TrackCacheSyncTask();
            if (Podcast28923.this.cacheSyncTask != null) {
                Podcast28923.this.cacheSyncTask.execute(new Void[0]);
            }

        }

        public final void onServiceDisconnected(ComponentName name) {
            Podcast28923.this.cacheBound = false;
            Podcast28923.this.listSource = null;
            AudioListAdapter adapter = (AudioListAdapter)Podcast28923.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheListing((CacheListing)null);
            }

        }
    };
    /**
     * Each run flips the current-time label between visible and invisible; BlinkTimer decides how
     * often it runs.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public final void run() {
            if (Podcast28923.this.currentTimeView != null) {
                if (Podcast28923.this.blinkVisible) {
                    Podcast28923.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Podcast28923.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Podcast28923.this.blinkVisible = !Podcast28923.this.blinkVisible;
            }

        }
    });
    private Runnable progressUpdater;

    public Podcast28923() {
        this.initialMarker = -536870913;
        this.initialMarkerAlt = -536870913;
        // Copies the service position into the seek bar and time label, showing "0:00" when the
        // service reports -1. It reposts itself with a 1000 ms delay while the service is playing,
        // so updates stop once playback stops.
        this.progressUpdater = new Runnable() {
            public final void run() {
                if (Podcast28923.this.audioService != null) {
                    if (Podcast28923.this.seekBar != null) {
                        int position = Podcast28923.this.audioService.getPosition();
                        if (position != -1) {
                            Podcast28923.this.seekBar.setProgress(position);
                            if (Podcast28923.this.currentTimeView == null) {
                                Podcast28923.this.currentTimeView = (TextView)Podcast28923.this.findViewById(R.id.time_current);
                            }

                            if (Podcast28923.this.currentTimeView != null) {
                                Podcast28923.this.currentTimeView.setText(TimeFormatter.format(position));
                            }
                        } else {
                            Podcast28923.this.seekBar.setProgress(position);
                            if (Podcast28923.this.currentTimeView == null) {
                                Podcast28923.this.currentTimeView = (TextView)Podcast28923.this.findViewById(R.id.time_current);
                            }

                            if (Podcast28923.this.currentTimeView != null) {
                                Podcast28923.this.currentTimeView.setText("0:00");
                            }
                        }

                        if (Podcast28923.this.audioService.isPlaying()) {
                            Podcast28923.this.seekBar.postDelayed(Podcast28923.this.progressUpdater, 1000L);
                        }

                    }
                }
            }
        };
    }



}
