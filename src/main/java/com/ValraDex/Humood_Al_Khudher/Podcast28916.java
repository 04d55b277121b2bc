/*
 * Drives the podcast episode list screen. It builds or loads a playlist, shows it in a
 * RecyclerView through AudioListAdapter, and forwards play, pause, stop, download and
 * sound-setting requests to AudioService, AudioCacheService and SetRingtoneService, mostly by
 * starting them with action intents. onStart binds both services and registers four
 * LocalBroadcastManager receivers; onStop saves the playlist when allowed, unbinds and unregisters
 * them, so every broadcast handler runs only between those two calls. The playlist field is shared
 * by all of these paths: the playlist manager's broadcasts replace it, the service connection may
 * swap in the service's own copy, and CacheSyncTask reads it to reconcile each episode's
 * cached-file state. Track details are fetched by background metadata tasks behind a progress
 * dialog and then shown in a second managed dialog whose text survives rotation through the saved
 * instance state.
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
 * AudioListAdapter reports taps and context-menu requests through onItemClick and
 * onCreateItemContextMenu with a playlist index. That index is stored as each menu item's id,
 * which is how onContextItemSelected later finds the track. The same class also answers the play,
 * pause, stop, prev, next, shuffle and repeat buttons through onClick.
 */
public class Podcast28916 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {
    // Activity title.
    int fallbackTitleId = -1;

    // Maximum and minimum time to cache RSS/XML feeds.
    private static final long MAX_RSS_FEED_AGE_MILLISECS = 24 * 60 * 60 * 1000L;
    /**
     * onCreate requests a refresh with a max age of zero while track info is showing or pending.
     * Otherwise a saved feed up to one day old (24 * 60 * 60 * 1000 = 86,400,000 ms) is
     * acceptable, the same value onRestart uses.
     */
    private static final long MIN_RSS_FEED_AGE_MILLISECS = 0L;

    // Codes to identify pending actions.
    private static final int RINGTONE_REQUESTED = 1;
    /**
     * These three codes are reused as permission request codes for requestPermissions and, through
     * the SET_AS_* aliases below, as context menu group ids. onRequestPermissionsResult and
     * onContextItemSelected therefore switch on the very same numbers, and changing one value
     * changes both uses.
     */
    private static final int NOTIFICATION_REQUESTED = 2;
    private static final int ALARM_REQUESTED = 3;
    // Pending request remembered in case we have to ask for permission.
    private int pendingRequestCode = -1;
    /**
     * A value of -1 in both fields means no request is waiting. Each path that finishes or
     * abandons a request (grant, denial, dialog cancel, write-settings refusal) resets the two
     * together, and onActivityResult only resumes a request when both differ from -1.
     */
    private int pendingItemPosition = -1;

    // Request code for the write settings screen.
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    // Codes to identify group IDs for context menu items.
    private static final int SET_AS_RINGTONE_GROUP = RINGTONE_REQUESTED;
    private static final int SET_AS_NOTIFICATION_GROUP = NOTIFICATION_REQUESTED;
    private static final int SET_AS_ALARM_GROUP = ALARM_REQUESTED;
    /**
     * onContextItemSelected picks its action from the group id alone, since every item's id is the
     * list index. Each group value below must therefore stay unique among all the groups,
     * including the three sound groups above.
     */
    private static final int CONTEXT_SHARE_GROUP = 4;
    private static final int DOWNLOAD_AND_PLAY_GROUP = 11;
    private static final int DOWNLOAD_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_GROUP = 13;
    private static final int STREAM_GROUP = 14;
    private static final int PLAY_TRACK_GROUP = 15;
    private static final int PAUSE_TRACK_GROUP = 16;
    private static final int STOP_TRACK_GROUP = 17;
    private static final int REWIND_TRACK_GROUP = 18;
    private static final int DELETE_TRACK_GROUP = 19;
    /**
     * TRACK_INFO_GROUP and CONTEXT_SHARE_GROUP, 6 and 4, fall outside the 11 to 19 range used for
     * cache and playback groups and differ from the sound groups 1 to 3, so no two actions share a
     * group.
     */
    private static final int TRACK_INFO_GROUP = 6;

    // Shared audio cache index file.
    private static final String AUDIO_CACHE_INDEX_FILENAME = "audio_cache.dat";

    // Separate cache service index file for this podcast.
    private static final String PODCAST_CACHE_INDEX_FILENAME = "Podcast28916_cache.dat";

    // Playlist manager file.
    private static final String PODCAST_PLAYLIST_FILENAME = "Podcast28916_playlist.json";

    /**
     * expandPlaylist and the resource-built list in onCreate both set this as the builder path, so
     * either way of building gives the list the same path.
     */
    private static final String PLAYLIST_ID = "Podcast28916/podcast_playlist_9";
    /**
     * Given to every PlaylistBuilder here as activityClassName; it names the episode screen that
     * onItemClick and the goto-current-track item also open.
     */
    private static final String PODCAST_TRACK_CLASS_NAME = "com.ValraDex.Humood_Al_Khudher.Podcast28916_Episode";

    // Codes to identify dialog windows.
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. The progress dialog
     * is shown first while metadata loads; it is then removed and replaced by the info dialog once
     * showTrackInfo has the data.
     */
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    // Keys for shared preferences.
    private static final String LIST_INDEX_KEY = "listIndex";
    /**
     * saveListState writes these three keys into the activity's private preferences on pause and
     * before a refresh. Only LIST_INDEX_KEY is read back here, by restoreScrollPosition, which
     * defaults to row 0.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
     * with the "material" style name.
     */
    private static AndromoActivity.ActivityHelper parentNavigator =
            new AndromoActivity.ActivityHelper();

    // Whether download entries are offered in the context menu.
    private static boolean cacheMenuEnabled;

    // The audio service.
    private AudioService audioService;
    // The audio cache service.
    private AudioCacheService audioCacheService;
    /**
     * The list this screen shows and acts on. It is replaced by the service's matching copy when
     * the audio service connects, and by the manager's current playlist on PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED, so callers re-read the field instead of holding on to it.
     */
    private Playlist playlist;
    /**
     * Set from onToolbarSwatchReady, which ignores a color of -1.
     */
    private int toolbarColor;

    // Desired player type as requested in preferences.
    private PlaybackMode playerType = PlaybackMode.STREAM;

    // Broadcast receiver for messages from audio service.
    private AudioServiceReceiver audioReceiver;

    // Broadcast receiver for messages from audio cache service.
    private AudioCacheServiceReceiver cacheReceiver;

    // Broadcast receiver for setting ringtones.
    private SetRingtoneReceiver ringtoneReceiver;

    // Broadcast receiver for updated playlist from download.
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Created once by setRepeatMode and afterwards only given new text with setText, so tapping
     * the repeat button several times updates a single toast instead of stacking new ones.
     */
    private Toast toast = null;

    /**
     * Set by showTrackInfo2 when the info dialog is shown and cleared by its OK button or cancel.
     * It is saved in onSaveInstanceState, and onCreate uses it to ask for a zero-age feed instead
     * of a cached one.
     */
    boolean trackInfoShowing;
    /**
     * Last text passed to setTrackTitle, kept even when the title view can't be found. It is saved
     * as "StatusText" and pushed back through setTrackTitle in onCreate.
     */
    private String statusText;

    // Used to preserve track information across screen rotation.
    // (Also used in track info dialog's onPrepareDialog method when the dialog is first shown.)
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView. onSaveInstanceState reads it from the live
     * view, onCreate restores it, onPrepareDialog scrolls back to it, and showTrackInfo2 zeroes it
     * for each new track.
     */
    int infoScrollY;
    /**
     * These strings are the info dialog's content. showTrackInfo fills them and
     * onSaveInstanceState saves them, so the dialog can be rebuilt after rotation without fetching
     * again; onPrepareDialog hides any section whose string is null or empty.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    private int pendingPlayOffset = -536870913;
    private int pendingSeekOffset = -536870913;
    /**
     * serviceStarted marks that a bind has been requested, and serviceBound that the connection
     * arrived. onStart binds only when both are false, playTrack binds when not yet bound, and
     * onStop unbinds when either is true and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * The same pairing is used for the cache service: cacheStarted is set as soon as onStart
     * starts and binds it, and cacheBound once cacheConnection fires.
     */
    private boolean cacheBound;
    private boolean cacheStarted;

    /**
     * Toggled by blinkTask after each tick, so the current-time label alternates between visible
     * and invisible.
     */
    private boolean labelVisible = false;

    // Menu features that start out disabled.
    private boolean ringtoneEnabled = false;
    /**
     * Each flag gates one sound group in onContextItemSelected. With the flag false the request is
     * dropped without feedback, and the method still returns true.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Checked both when onCreateItemContextMenu adds the share entry and again in
     * onContextItemSelected before sharing.
     */
    private boolean contextShareEnabled = false;
    /**
     * onCreateOptionsMenu keeps and pins the share action when this is true, and removes it from
     * the inflated menu otherwise.
     */
    private boolean optionsShareEnabled = false;

    /**
     * Track whose details are being fetched. It is set before the progress dialog is shown,
     * re-assigned by onPrepareDialog and saved as a parcelable across instance state. It is
     * cleared by showTrackInfo, the progress dialog's cancel, an asset read failure and onDestroy.
     */
    AudioItem pendingTrackInfo;
    /**
     * Running metadata task, one of MetadataFetcher, AssetMetadataTask or RemoteMetadataTask. It
     * is held so the progress dialog's cancel and onDestroy can call cancel(true) on it.
     */
    MetadataLoader activeTask;
    /**
     * Uri of the last stream whose metadata load failed with code -3 or -1; isTextChanged compares
     * against it to skip a repeat fetch. It is written from a load callback and read on the UI
     * thread, and it survives rotation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * Row list of the playlist. Its adapter is created by refreshEpisodeList on first use, so
     * every adapter access elsewhere checks for null.
     */
    protected RecyclerView episodeList;
    private SeekBar progressBar;
    /**
     * Looked up lazily by the progress updates the first time one arrives, then reused.
     */
    private TextView currentTimeView;
    /**
     * Each sync trigger replaces this field with a new task, so onStop can cancel only the latest
     * one; an earlier task that is still running finishes on its own.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Found lazily by setTrackTitle; playTrack and onStop null it so the next update looks the
     * view up again.
     */
    private TextView trackTitleView;

    // Layout manager of the episode list.
    protected LinearLayoutManager layoutManager;

    /**
     * Cleared when the cache service disconnects, alongside removing the adapter's cache listing.
     */
    private CacheListing cacheIndex;

    /**
     * All four receivers register and unregister through this in-process manager, so they see only
     * broadcasts sent with LocalBroadcastManager inside the app.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Created with the activity on the main thread. Runnables posted to it (dialog removal,
     * showTrackInfo's view work) therefore run on the UI thread, even when they are posted from a
     * background callback.
     */
    private final Handler handler = new Handler();

    // Whether the playlist can be expanded from its track files.
    private boolean playlistExpandable;

    // Whether the refresh action is shown.
    private boolean refreshNeeded;

    /**
     * The refresh action item captured by onCreateOptionsMenu. It is null before the menu exists
     * or when refresh is not offered, and then startRefreshAnimation can only note the request.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was asked for before refreshMenuItem existed.
     * onCreateOptionsMenu starts the animation once the item is found, and the flag is saved
     * across rotation.
     */
    private boolean refreshInProgress;

    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean configChanging;

    // Display rotation when the activity was created.
    private int displayRotation = -1;

    // Track requested through the "AutoPlayTrack" extra, played once the service is bound;
    // -1 if there is none.
    private int autoPlayTrack = -1;
    /**
     * When set without a specific track, refreshEpisodeList or the service connection plays track
     * 0 once both a playlist and the service exist. onCreate starts it as false.
     */
    private boolean autoPlayPending;

    /** Blinks current time. */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Applies the current flag and then inverts it, so successive ticks alternate the
                // time label between shown and hidden; a label not found yet is left alone.
                currentTimeView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
                labelVisible = !labelVisible;
            }
        }
    });

    /**
     * Runs when the bind from onStart or playTrack completes. It reconciles this screen's playlist
     * with whatever the service already holds, starts a cache sync, and performs any pending
     * autoplay, because playTrack needs the service.
     */
    private ServiceConnection audioConnection =
            new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The cast assumes the binder is the app's ServiceBinder. The service reference it
            // carries may still yield null, which the check below handles.
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;
            // Without our own playlist nothing is reconciled or played here; the menu is still
            // refreshed below.
            if (playlist != null && audioService != null) {
                // Adopt the service's playlist if it matches ours.
                Playlist loadedList = audioService.getPlaylist();
                // A non-empty service list that is the same playlist as ours replaces our
                // instance, so the current index and state shown are the service's live values. A
                // different list is left playing untouched.
                if (loadedList != null && loadedList.size() != 0) {
                    if (playlist.isSameAs(loadedList)) {
                        playlist = loadedList;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        AudioListAdapter adapter = (AudioListAdapter) episodeList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(loadedList);
                        }
                    }
                } else {
                    // No playlist loaded - hand ours to the service.
                    audioService.setPlaylist(playlist);
                    // With an empty or missing service list, our playlist becomes the service's,
                    // so later play intents index into it.
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Now that we're sure playlist is initialized, sync adapter with file cache.
                cacheSyncTask = new CacheSyncTask();
                // Both connections start a sync, because doInBackground needs the cache service
                // and uses the audio service when present. Whichever connects second therefore
                // gives the full pass with play-state updates.
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // A specific track from the AutoPlayTrack extra wins over the generic pending
                // flag. Both are cleared after playing, so a later reconnect in onStart does not
                // replay the track.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The goto-current-track item depends on audioService, so the menu is prepared again
            // now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Runs when onStart's bind to the cache service completes. The adapter gets the cache listing
     * so rows can show download state, and a sync reconciles the recorded cache states with the
     * files.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();

            cacheBound = true;
            // Selects the shared index file first and then folds this podcast's own index file
            // into it. onStart repeats the same pair of calls when the service is already bound.
            audioCacheService.setCurrentFile(AUDIO_CACHE_INDEX_FILENAME);
            audioCacheService.mergeAndDeleteFile(PODCAST_CACHE_INDEX_FILENAME);
            if (audioService != null) {
                // Reactivates the audio service only when it is playing our playlist, so another
                // screen's list is not disturbed.
                if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }
            // Update episodes in list with cache status.
            AudioListAdapter adapter = (AudioListAdapter) episodeList.getAdapter();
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
            cacheBound = false;
            // Only the listing reference is dropped; audioCacheService itself stays set until
            // onStop clears it.
            cacheIndex = null;
            AudioListAdapter adapter = (AudioListAdapter) episodeList.getAdapter();
            if (adapter != null) {
                adapter.setCacheListing((CacheListing) null);
            }
        }
    };

    /** Updates progress display. */
    private Runnable progressTask = new Runnable() {
        // Shows the service's position on the progress bar and time label. It then re-posts itself
        // after 1000 ms only while the service reports playing, so pausing or stopping ends the
        // loop.
        @Override
        public void run() {
            if (audioService != null && progressBar != null) {
                int seekPosition = audioService.getPosition();
                // -1 means no position is known: the bar gets -1 and the label shows 0:00 instead
                // of a formatted time.
                if (seekPosition != -1) {
                    progressBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(seekPosition));
                    }
                } else {
                    progressBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressTask, 1000L);
                }
            }
        }
    };

    /** Creates intent to start service for specified track in specified playlist. */
    private static Intent buildPlayIntent(
            Context context, Playlist playlist, int index, String alternateTitle) {
        // The PLAY intent names the track index, player type 2, the playlist id when a list is
        // given, the manager prefix and an optional title. It also carries a PendingIntent that
        // asks the playlist manager to load the saved playlist file.
        Intent result = new Intent(
                "com.ValraDex.Humood_Al_Khudher.audio.action.PLAY", null, context, AudioService.class);
        result.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", index);
        result.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            result.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYLIST_ID", playlist.id);
        }
        result.putExtra(
                "com.ValraDex.Humood_Al_Khudher.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast28916_PlaylistManager.getPrefix());
        if (alternateTitle != null && !alternateTitle.isEmpty()) {
            result.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TITLE", alternateTitle);
        }
        Intent playlistIntent = Podcast28916_PlaylistManager.newLoadIntent(
                context, PODCAST_PLAYLIST_FILENAME);
        // RequestCodes.next() gives this PendingIntent its own request code. Otherwise, under
        // flags 0, it could be matched with an earlier PendingIntent for the same intent, whose
        // extras would be reused.
        PendingIntent playlistPendingIntent = PendingIntent.getService(
                context, RequestCodes.next(), playlistIntent, 0);
        result.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);
        return result;
    }

    /**
     * Wraps the PLAY intent for later delivery. DOWNLOAD_AND_PLAY hands it to the cache service
     * with the download request, using a fresh request code from the caller so each download keeps
     * its own index and title.
     */
    static PendingIntent buildPlayPendingIntent(
            Context context, Playlist playlist, int index, String alternateTitle, int requestCode) {
        return PendingIntent.getService(context, requestCode,
                buildPlayIntent(context, playlist, index, alternateTitle), 0);
    }

    /**
     * Creates share text from the track's title with album, artist and date if available,
     * followed by the track's URI.
     */
    private String describeTrack(AudioItem t) {
        // Builds "title (album, artist, date) uri". The parenthesis only appears when at least one
        // of album, artist or date is non-empty, and its parts are joined with ", ". With no title
        // the uri alone is used, and with neither, buf stays empty.
        String buf = "";
        if (t != null) {
            String title = t.title;
            if (title != null && title.length() > 0) {
                String album = t.album;
                String artist = t.artist;
                String date = t.date;
                boolean hasDescription = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                // Example: title "Ep 7", empty album, artist "Sam" and no date give "Ep 7 (Sam)".
                // Adding a date gives "Ep 7 (Sam, " plus the abbreviated formatted date and ")".
                if (hasDescription || hasArtist || hasDate) {
                    title += " (";
                    if (hasDescription) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasDate) {
                            Date formattedDate = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, formattedDate.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasDate) {
                            Date formattedDate = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, formattedDate.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasDate) {
                        Date formattedDate = DateParser.parse(date);
                        title += DateUtils.formatDateTime(this, formattedDate.getTime(),
                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    title += ")";
                }
                // title is non-empty in this branch, so one space always separates it from the uri
                // that follows, e.g. "Ep 7 (Sam) " plus the uri.
                if (title.length() > 0) {
                    title += " ";
                }
                String song = title + t.uri;
                buf = song;
            } else {
                String song = t.uri;
                if (song != null && song.length() > 0) {
                    buf = t.uri;
                }
            }
        }
        // The listening_to template wraps whatever was built, including an empty string.
        return getString(R.string.listening_to, buf);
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

    private void setTrackTitle(String text) {
        // The text is stored before the view lookup, so it is kept for rotation even when the
        // layout has no track_title view.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // STATUS_CHANGE only rebinds all rows; the adapter reads the new cache states itself.
            if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                String itemUri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if (itemUri != null && itemUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(itemUri);
                }
            } else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String itemUri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if (itemUri != null && itemUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(itemUri);
                }
            } else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DELETED".equals(action)) {
                String itemUri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                // DELETED raises a toast only when the uri is in this playlist, since the index
                // file is shared; deletions of other lists' files pass without a message.
                if (itemUri != null && itemUri.length() > 0 && playlist != null) {
                    int index = playlist.indexOfUri(itemUri);
                    if (index != -1) {
                        // Item was in the playlist - alert user.
                        Toast.makeText(Podcast28916.this, R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.LOADED".equals(action)) {
                // Resync when one of our cache index files has been loaded.
                String filename = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FILENAME");
                // Only a load of the shared index or of this podcast's index triggers a resync and
                // a full row rebind; other index files are ignored.
                if (filename != null && (filename.equals(AUDIO_CACHE_INDEX_FILENAME) ||
                        filename.equals(PODCAST_CACHE_INDEX_FILENAME))) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = episodeList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.ERROR_MESSAGE");
                // Cache errors are shown as a long toast only when the message is non-empty.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast28916.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * This class responds to broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every action is dropped unless the service is playing this playlist. The service is
            // shared with other lists, and their positions and errors would otherwise show up on
            // this screen.
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.ValraDex.Humood_Al_Khudher.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.STATE");
                intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ValraDex.Humood_Al_Khudher.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // The position extra defaults to 0 when absent; the bar and label are updated
                    // only while progressBar is set.
                    int seekPosition = intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(seekPosition));
                    }
                }
            } else if ("com.ValraDex.Humood_Al_Khudher.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.ValraDex.Humood_Al_Khudher.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ValraDex.Humood_Al_Khudher.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.ERROR_MESSAGE");
                // A service error replaces the track title text, which setTrackTitle also records
                // for rotation.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            boolean playlistPlaying;
            if ("com.ValraDex.Humood_Al_Khudher.Podcast28916.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: true when the service has no playlist or
                // holds one that is the same as the old list, meaning the new list should take
                // over playback.
                playlistPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // Repeat is the stored REPEAT_MODE (OFF if none); shuffle comes from currentShuffleMode.
                repeatMode = AudioService.storedRepeatMode(Podcast28916.this, Playlist.RepeatMode.OFF);
                shuffleMode = currentShuffleMode();
                Playlist loadedList = Podcast28916_PlaylistManager.getCurrentPlaylist();
                // With no current playlist in the manager, the broadcast is ignored and the old
                // list stays.
                if (loadedList == null) {
                    return;
                } else {
                    playlist = loadedList;
                }
                // Loaded lists get the stored repeat mode and the current shuffle mode. Then the
                // service copy is reconciled, the rows rebound and the list saved back, in that
                // order, so the saved list carries the current index and state taken from the
                // service.
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                syncServicePlaylist(playlist);
                refreshEpisodeList();
                savePlaylist();
                if (playlistPlaying) {
                    // Our list was playing - give the service the new list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                supportInvalidateOptionsMenu();
            } else if ("com.ValraDex.Humood_Al_Khudher.Podcast28916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.ValraDex.Humood_Al_Khudher.Podcast28916.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                playlistPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // Unlike a loaded list, an expanded list always starts with repeat OFF rather than
                // the stored mode.
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = currentShuffleMode();
                Playlist loadedList = Podcast28916_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshEpisodeList();
                    if (playlistPlaying) {
                        // Our list was playing - give the service the new list.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The refresh animation stops even when the manager had no playlist to return.
                stopRefreshAnimation();
            } else if ("com.ValraDex.Humood_Al_Khudher.Podcast28916.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ValraDex.Humood_Al_Khudher.Podcast28916.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf needs the extra to be the exact name of a PlaylistManagerStatus
                // constant. Only ERROR_EXPANDING stops the refresh animation; other statuses are
                // ignored.
                String s = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.STATUS");
                if (s != null) {
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(s);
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
     * Hands the playlist to the audio service, carrying over the service's current track
     * and player state.
     */
    private void syncServicePlaylist(Playlist newList) {
        // Nothing happens without a service or a new list.
        if (audioService != null && newList != null) {
            Playlist backgroundPlaylist = audioService.getPlaylist();
            if (backgroundPlaylist != null) {
                Playlist.init();
                // There are three outcomes. If the service list matches the screen's current list,
                // only the player state is copied. If it is the same playlist as the new list, the
                // current index is carried over too. Otherwise the method returns and the service
                // keeps its own list.
                if (!backgroundPlaylist.matches(playlist)) {
                    if (!backgroundPlaylist.isSameAs(newList)) {
                        return;
                    }
                    // The service list's current index is trusted only if its item is the one the
                    // service is playing; otherwise the playing item is located in the new list by
                    // indexOf and then by uri. Example: the service's list says index 3 but the
                    // service plays uri U, which sits at index 5 in the new list, so 5 becomes
                    // current.
                    int current = backgroundPlaylist.getCurrentIndex();
                    if (current == -1 || !AudioItem.areSame(
                            backgroundPlaylist.getItem(current), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            current = newList.indexOf(currentItem);
                            if (current == -1) {
                                current = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            current = -1;
                        }
                    }
                    // An index of -1, or one that is out of range, leaves the new list's own
                    // current index as it was.
                    if (newList.isValidIndex(current)) {
                        newList.setCurrentIndex(current);
                    }
                }
                // Always preserve the player state.
                newList.state = audioService.getState();
            }
            // Also reached when the service had no list, so a service without a list always
            // receives the new one.
            audioService.setPlaylist(newList);
            audioService.playerType = 2;
        }
    }

    private void requestStoragePermission(int requestCode, int itemPosition) {
        // If storage permission is already granted, the sound is set at once and the pending
        // fields are cleared. Otherwise the request is parked in the fields so
        // onRequestPermissionsResult can find the item position, since only the request code comes
        // back.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // We already have permission - do whatever we were trying to do.
            switch (requestCode) {
                case RINGTONE_REQUESTED:
                    setAsSound(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUESTED:
                    setAsSound(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUESTED:
                    setAsSound(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemPosition = -1;
        } else {
            pendingRequestCode = requestCode;
            pendingItemPosition = itemPosition;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why we need storage access.
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    // Requests with pendingRequestCode, so the answer reaches the
                                    // matching case in onRequestPermissionsResult.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request storage permission.
                                        ActivityCompat.requestPermissions(
                                                Podcast28916.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Leave permission request denied and abandon any pending request.
                                        pendingRequestCode = -1;
                                        pendingItemPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // Abandon any pending request.
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                            }
                        });


            } else {
                // Request storage permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
    }

    /**
     * Asks the manager to load the podcast's playlist file, accepting a saved copy no older than
     * maxAgeMillis. Results come back through the broadcasts that playlistReceiver listens for.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent download = new Intent("com.ValraDex.Humood_Al_Khudher.Podcast28916.PlaylistManager.action.LOAD", null,
                this, Podcast28916_PlaylistManager.class);
        download.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME", PODCAST_PLAYLIST_FILENAME);
        download.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(download);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28916_activity_title);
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
        // Delegates to the shared static helper with the "material" style name.
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE:
                // resultCode is not consulted; canWriteSettings re-checks the actual permission
                // after the settings screen closes.
                if (canWriteSettings()) {
                    // Execute any pending task.
                    if (pendingRequestCode != -1 && pendingItemPosition != -1) {
                        // With write access granted, the parked request continues to the storage
                        // permission step, which may prompt again.
                        requestStoragePermission(pendingRequestCode, pendingItemPosition);
                    }
                } else {
                    // There is still no write access, so the parked request is dropped.
                    pendingRequestCode = -1;
                    pendingItemPosition = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles button click events.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given our playlist before the PLAY intent, so the index in it
                    // refers to this list; without a playlist, index 0 is sent.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays our list, it moves to the previous track itself.
                // Otherwise only the local list's current index moves and the rows are rebound,
                // without starting playback.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = episodeList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // No background playlist.
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = episodeList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // No background playlist.
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                String shuffleText;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    shuffleText = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    shuffleText = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // A null repeat mode counts as OFF. Each tap advances OFF to ONE_TRACK to
                // ALL_TRACKS and back to OFF, with a toast naming the new mode.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Handles selection events in context menu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // onCreateItemContextMenu always uses a list index as item id, so an id of -1 is handed to the
        // superclass.
        if (id != -1) {
            // The group id chooses the action, and the item id is the list index set by
            // onCreateItemContextMenu.
            int groupID = item.getGroupId();
            Intent intent;
            switch (groupID) {
                case SET_AS_RINGTONE_GROUP:
                    if (ringtoneEnabled) {
                        // Sound requests pass two gates in order. The first is write access to
                        // system settings, which only API 23 and up can lack; the second is
                        // storage permission. Each gate may show a dialog and park the request.
                        if (canWriteSettings()) {
                            requestStoragePermission(RINGTONE_REQUESTED, id);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_REQUESTED, id);
                        }
                    }
                    break;
                case SET_AS_NOTIFICATION_GROUP:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(NOTIFICATION_REQUESTED, id);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_REQUESTED, id);
                        }
                    }
                    break;
                case SET_AS_ALARM_GROUP:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(ALARM_REQUESTED, id);
                        } else {
                            requestWriteSettingsPermission(ALARM_REQUESTED, id);
                        }
                    }
                    break;
                case DOWNLOAD_AND_PLAY_GROUP:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(id);
                        if (item2 != null) {
                            // Only remote tracks that are not live streams are downloaded; other
                            // items are ignored without feedback.
                            if (item2.isRemote() && !item2.type.isLiveStream()) {
                                // A fresh request code keeps this autoplay PendingIntent distinct
                                // from those of earlier downloads.
                                int requestCode = RequestCodes.next();
                                PendingIntent pendingIntent = buildPlayPendingIntent(
                                        this, playlist, id, item2.title, requestCode);
                                if (pendingIntent != null) {
                                    // A bound service takes the request directly. Otherwise a
                                    // DOWNLOAD intent carries the uri, the autoplay flag and the
                                    // same PendingIntent to the service it starts.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(item2.uri, false, true, pendingIntent);
                                    } else {
                                        // If service isn't up yet, start it.
                                        Intent serviceIntent = new Intent(
                                                "com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra(
                                                "com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", item2.uri);
                                        serviceIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY", true);
                                        serviceIntent.putExtra(
                                                "com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(serviceIntent);
                                    }
                                    analyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    // Oops - an error occurred trying to create the service intent!
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                case DOWNLOAD_GROUP:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(id);
                        if (item2 != null) {
                            if (item2.isRemote() && !item2.type.isLiveStream()) {
                                // For a plain download, the started service gets the uri and
                                // autoplay false.
                                if (audioCacheService != null) {
                                    audioCacheService.download(item2.uri, false);
                                } else {
                                    // If service isn't up yet, start it.
                                    intent = new Intent(
                                            "com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", item2.uri);
                                    intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case CANCEL_DOWNLOAD_GROUP:
                    // Cancelling needs the bound service; without it the request is dropped.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(id);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                case PLAY_TRACK_GROUP:
                // Streaming and playing share playTrack, which passes any saved position as
                // SEEK_TO.
                case STREAM_GROUP:
                    playTrack(id);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case PAUSE_TRACK_GROUP:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the service plays our list and the chosen
                        // row is its current track, so another list's playback is not paused from
                        // here.
                        boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
                        if (playlistPlaying && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case STOP_TRACK_GROUP:
                    if (audioService != null && playlist != null) {
                        boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
                        if (playlistPlaying && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case REWIND_TRACK_GROUP:
                    if (audioService != null && playlist != null) {
                        boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
                        // Rewinding the current track seeks the player to 0 and also zeroes its
                        // saved position. Any other track just gets its saved position set to 0,
                        // which playTrack later sends as SEEK_TO; changed triggers a row rebind.
                        boolean changed = false;
                        if (playlistPlaying && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            changed = true;
                            if (audioCacheService != null) {
                                String itemUri = playlist.getUri(id);
                                audioCacheService.setValue(itemUri, 0);
                            }
                        } else if (audioCacheService != null) {
                            String itemUri = playlist.getUri(id);
                            audioCacheService.setValue(itemUri, 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = episodeList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case DELETE_TRACK_GROUP:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(id);
                        if (item2 != null) {
                            if (audioCacheService != null) {
                                // Deletion goes through the bound service when there is one,
                                // otherwise through a DELETE intent that starts it.
                                audioCacheService.delete(item2.uri);
                            } else {
                                // If service isn't up yet, start it.
                                intent = new Intent(
                                        "com.ValraDex.Humood_Al_Khudher.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", item2.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CONTEXT_SHARE_GROUP:
                    if (contextShareEnabled) {
                        // Share text comes from describeTrack, with the app name as a fallback
                        // when the text is empty. A missing list or item produces a toast and no
                        // share.
                        String trackTitle = "";
                        intent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(id);
                            if (item2 != null) {
                                trackTitle = describeTrack(item2);
                                if (trackTitle.length() == 0) {
                                    trackTitle = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, fallbackTitleId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case TRACK_INFO_GROUP:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null) {
                            // The track is stored before showDialog, because onPrepareDialog reads
                            // pendingTrackInfo to start the fetch for the progress dialog.
                            pendingTrackInfo = track;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                    break;
                default:
                    // Groups not listed here belong to the superclass's menu items.
                    return super.onContextItemSelected(item);
            }
            // Any listed group counts as handled, even when a guard inside it skipped the action.
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Initializes the activity when it's created.
     */
    @Override
	public void onCreate(Bundle state) {
        super.onCreate(state);

        // Get local broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast28916_activity_title);

        episodeList = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes won't change its own size,
        // so it can skip a layout pass on updates.
        episodeList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        episodeList.setLayoutManager(layoutManager);

        // Resolved once so the share fallbacks can name the app.
        if (fallbackTitleId == -1) {
            fallbackTitleId = AppUtils.getAppTitleId(this);
        }

        // Restore pending track info request.
        if (state != null) {
            // Restores the dialog text, the pending fetch and the refresh flags that
            // onSaveInstanceState wrote, so the info or progress dialog can be shown again.
            trackInfoShowing = state.getBoolean("ShowingTrackInfo");
            lastBadHtml = state.getString("LastBad7Html");
            pendingTrackInfo = state.getParcelable("GettingTrackInfo");
            infoTitle = state.getString("TrackInfoTitle");
            infoAlbum =  state.getString("TrackInfoAlbum");
            infoArtist =  state.getString("TrackInfoArtist");
            infoYear =  state.getString("TrackInfoYear");
            infoShoutcast =  state.getString("TrackInfoShoutcast");
            infoDescription =  state.getString("TrackInfoDescription");
            infoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restored before the playlist branch below, which keeps these values when the manager
            // is busy and the state is restored.
            refreshInProgress = state.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        // Check whether a track should be played right away.
        Intent startIntent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh start, so a rotation does not replay it.
        if (startIntent != null && state == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is idle, an expandable playlist is requested from it and arrives later
        // through playlistReceiver, while a fixed one is built here from resource arrays. If the
        // manager is busy, nothing is requested here and the receiver takes whatever it reports.
        if (!Podcast28916_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Podcast28916_track_types, R.array.Podcast28916_track_files);
            if (playlistExpandable) {
                // Expandable lists get the refresh action.
                refreshNeeded = true;
                // Disable caching on initial load if track info showing or pending.
                long maxAge = (!trackInfoShowing &&
                        pendingTrackInfo == null) ?
                        MAX_RSS_FEED_AGE_MILLISECS :
                        MIN_RSS_FEED_AGE_MILLISECS;
                // A zero age is used while track info is showing or pending at creation, one day
                // otherwise.
                requestPlaylistLoad(maxAge);
            } else {
                // Make a playlist with the current list of tracks from the resources.
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                // Uses the same path and activity class as expandPlaylist, so both ways of
                // building set the same identity fields.
                builder.path = PLAYLIST_ID;
                builder = builder.fromResources(this, R.array.Podcast28916_track_files,
                        R.array.Podcast28916_track_titles, R.array.Podcast28916_track_descriptions,
                        R.array.Podcast28916_track_types);
                // Resource-built lists use MANUAL source, the current shuffle mode and repeat OFF.
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.activityClassName = PODCAST_TRACK_CLASS_NAME;

                playlist = builder.build();
                // Creates or updates the adapter, and may autoplay if the service is already
                // bound.
                refreshEpisodeList();
            }
        } else {
            // Recompute whether the playlist is expandable.
            if (state == null) {
                // Only a fresh start recomputes these; after rotation the saved flags stay.
                playlistExpandable =
                        Playlist.isExpandable(
                                this, R.array.Podcast28916_track_types, R.array.Podcast28916_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion that is still running keeps its refresh animation;
            // startRefreshAnimation only records the request until the menu exists.
            if (Podcast28916_PlaylistManager.isExpanding(this)) {
                // Still expanding the playlist - show the refresh animation.
                startRefreshAnimation();
            }
        }

        // Set volume control stream type to STREAM_MUSIC.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the banner ad.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation is kept in displayRotation.
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation =  display.getRotation();
        }
	}

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG:
                // The view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int button) {
                                // Stop showing track info so we don't redisplay it on orientation
                                // change.
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // Stop showing track info so we don't redisplay it on orientation
                                // change.
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;
            case TRACK_INFO_PROGRESS_DIALOG:
                // Shows indeterminate progress while metadata loads. Its cancel listener stops the
                // task, forgets the pending track and removes the dialog, so a later request
                // builds it afresh.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new Dialog.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Nothing is cleared when no task is running.
                        if (activeTask != null) {
                            activeTask.cancel(true);
                            activeTask = null;
                            pendingTrackInfo = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            default:
                // Other ids are left to the superclass.
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

	/**
	 * Creates options menu.
	 */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // When sharing is enabled, the share item is pinned to the toolbar with a share icon;
        // otherwise it is removed.
        if (optionsShareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is captured only when the refresh action is wanted. A refresh requested
        // earlier starts animating now that the item exists.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
                if (refreshInProgress) {
                    startRefreshAnimation();
                }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /** Loads the banner ad when ads are loaded with a delay. */
    @Override
    public void onDelayedAdLoad() {
        // Repeats the banner load from onCreate once delayed ads are allowed.
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cleans up the activity when it's destroyed.
     */
    @Override
	public void onDestroy() {
        // If active metadata task isn't null, cancel it immediately.
        if (activeTask != null) {
            // Cancels any running metadata fetch and forgets its track, so nothing is left
            // pending.
            activeTask.cancel(true);
            activeTask = null;
        }
        pendingTrackInfo = null;

        // The service reference is dropped; unbinding already happened in onStop.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles selection events in options menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Uses the same test as onPrepareOptionsMenu: our list must be the service's and
                // have a current index.
                boolean playlistPlaying = false;
                int current = -1;
                if (playlist != null && audioService != null) {
                    playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
                    current = playlist.getCurrentIndex();
                }
                if (!playlistPlaying || current == -1) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, Podcast28916_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", current);
                    // Publishes our list as the manager's current playlist before opening the
                    // episode screen on the current index.
                    Podcast28916_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                }
                result = true;
                break;
            // Menu repeat choices pass no text, so setRepeatMode shows no toast; the shuffle
            // choices just set the list's mode.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode =
                        Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                    result = true;
                }
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                    result = true;
                }
                break;
            case R.id.refresh:
                // Saves the scroll position before expanding, so restoreScrollPosition returns to
                // it when the expanded list is shown.
                saveListState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.share:
                String nowPlaying = "";
                // Share text prefers the active service's now-playing text, skipping the no_track
                // placeholder, followed by its current item's uri. It then falls back to
                // describeTrack of our list's current item, then to the app name. Example: text
                // "Ep 7" and uri U give listening_to("Ep 7"), a space and U.
                if (audioService != null && audioService.isActive()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item2.uri;
                    }
                } else if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        nowPlaying = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppUtils.getAppName(this, fallbackTitleId));
                }
                // A plain-text ACTION_SEND leaves the choice of target app to the user.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                result = true;
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                result = true;
                break;
            case R.id.stop:
                // Stop is sent whenever a service exists, whichever list it is playing.
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            default:
                break;
        }

        // Unhandled ids, and repeat or shuffle choices made with no playlist, fall through to the
        // superclass.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Does housecleaning when the activity is paused.
     */
    @Override
	public void onPause() {
        super.onPause();
        // Stores the first fully visible row, plus the list's state and current index, in
        // preferences.
        saveListState();
        // configChanging is reset on every pause.
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Managed dialogs are reused, so every section's text and visibility is set again on each
        // showing, not only on creation.
        if (id == TRACK_INFO_DIALOG) {
            // The info dialog is filled only while trackInfoShowing is true and the view was
            // inflated in onCreateDialog.
            if (trackInfoShowing && trackInfoView != null) {
                TextView infoTitleText =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                if (infoTitleText != null) {
                    // An empty or missing title shows the track_has_no_title string.
                    infoTitleText.setText(
                            infoTitle != null && infoTitle.length() > 0 ?
                                    infoTitle :
                                    getString(R.string.track_has_no_title));
                }
                View artistHeading =
                        trackInfoView.findViewById(R.id.artist_heading);
                View artistLine =
                        trackInfoView.findViewById(R.id.artist_line);
                TextView artistText =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream stats and description each follow the same rule:
                // heading, separator line and text are all visible with non-empty text, and all
                // GONE otherwise.
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(infoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading =
                        trackInfoView.findViewById(R.id.album_heading);
                View albumLine =
                        trackInfoView.findViewById(R.id.album_line);
                TextView albumText =
                        (TextView) trackInfoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(infoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading =
                        trackInfoView.findViewById(R.id.year_heading);
                View yearLine =
                        trackInfoView.findViewById(R.id.year_line);
                TextView yearText =
                        (TextView) trackInfoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(infoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(infoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine =
                        trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out the
                        // description.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            // Starts the fetch for pendingTrackInfo. With no track, the dialog is removed on a
            // later turn of the message loop, since it is still being shown.
            final AudioItem track = pendingTrackInfo;
            if (track != null) {
                // Live streams query stream statistics and other tracks their file tags; the
                // success paths end in showTrackInfo, which removes this dialog and opens the info
                // dialog.
                if (track.type.isLiveStream()) {
                    // A stream whose uri was the last to fail is not fetched again; the info
                    // dialog opens with empty statistics instead.
                    if (isTextChanged(track.uri)) {
                        // Remember the pending track so the request can be cancelled.
                        pendingTrackInfo = track;
                        MetadataFetcher.LoadListener metadataListener = new MetadataFetcher.LoadListener() {
                            @Override
                            public void onMetadataLoaded(ListenerStats metadata) {
                                showTrackInfo(track, metadata, null);
                            }

                            @Override
                            public void onLoadError(String uri, int code) {
                                // Only codes -3 and -1 record the uri.
                                if (code == -3 || code == -1) {
                                    // Other error codes leave lastBadHtml as it was, so that
                                    // stream is tried again next time.
                                    lastBadHtml = uri;
                                }
                            }
                        };
                        // Kept in activeTask so the progress dialog's cancel and onDestroy can
                        // stop it.
                        activeTask = new MetadataFetcher(metadataListener);
                        ((MetadataFetcher) activeTask).execute(track.uri);
                    } else {
                        // Same input as the last failed request: show the basic track info.
                        showTrackInfo(track, ListenerStats.empty(), null);
                    }
                } else {
                    // Remember the pending track so the request can be cancelled.
                    pendingTrackInfo = track;
                    TrackInfoListener metadataListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            showTrackInfo(track, null, info);
                        }
                    };

                    // Asset tracks are opened from the app's assets, prefixed with the playlist
                    // folder when it is set; e.g. folder "audio" and uri "ep1.mp3" give
                    // "audio/ep1.mp3".
                    if (track.isAsset()) {
                        activeTask = new AssetMetadataTask(metadataListener);
                        try {
                            String filename = track.uri;
                            String path = playlist.folder;
                            if (path != null && !"".equals(path)) {
                                filename = path + "/" + filename;
                            }
                            ((AssetMetadataTask)activeTask).execute(getAssets().openFd(filename));
                        } catch (IOException e) {
                            // A missing asset clears the task state and shows the info dialog with
                            // only the playlist's own text.
                            e.printStackTrace();
                            activeTask = null;
                            pendingTrackInfo = null;
                            if (handler != null){
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // show basic info
                                        showTrackInfo(track, null, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other tracks have their tags read from the uri.
                        activeTask = new RemoteMetadataTask(metadataListener);
                        ((RemoteMetadataTask)activeTask).execute(track.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    });
                }
            }
        }
    }

    /**
     * Shows the go-to-current-track item only while our playlist is playing a track.
     */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;

        // goto_current_track is visible only when our list is the service's and has a current
        // index.
        menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean playlistPlaying = false;
            int current = -1;
            if (playlist != null && audioService != null) {
                playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
                current = playlist.getCurrentIndex();
            }
            menuItem.setVisible(playlistPlaying && current != -1);
        }

        return super.onPrepareOptionsMenu(menu);
	}

    /**
     * Responds to the user's permission decision.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUESTED:
                // Only the first result is checked, since each request asks for the single storage
                // permission; the parked item position picks the track.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_REQUESTED:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_REQUESTED:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Other request codes belong to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // No matter what happens, we don't have any requests pending anymore.
        pendingRequestCode = -1;
        pendingItemPosition = -1;
    }

    @Override
	protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on restart. A stored EXPANDED status re-expands the
        // resource list, SAVED loads the saved list if it is under a day old, and other statuses
        // do nothing.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            PlaylistManagerStatus status =
                    Podcast28916_PlaylistManager.
                            readStoredStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                long maxAge = MAX_RSS_FEED_AGE_MILLISECS;
                requestPlaylistLoad(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
	public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this stop is part of a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // The pending track is saved only when a fetch is in progress, so onCreate reads null for
        // it when it is absent.
        if (pendingTrackInfo != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackInfo);
        }
        state.putString("LastBad7Html", lastBadHtml);
        // Remember whether we're showing track info.
        state.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read from the live dialog view only while the dialog is showing;
        // otherwise no offset is saved.
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        // And all our text, in case we're restoring the info and we lose the task.
        state.putString("TrackInfoTitle", infoTitle);
        state.putString("TrackInfoAlbum", infoAlbum);
        state.putString("TrackInfoArtist", infoArtist);
        state.putString("TrackInfoYear", infoYear);
        state.putString("TrackInfoShoutcast", infoShoutcast);
        state.putString("TrackInfoDescription", infoDescription);

        state.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Binds to the services and registers the receivers when the activity starts.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read the preferred play mode.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, not started, so BIND_AUTO_CREATE creates it; the
        // connection callback does the playlist work.
        if (!serviceBound && !serviceStarted) {
            // Bind to the audio service.
            serviceStarted = true;
            Intent serviceIntent = new Intent(
                    "com.ValraDex.Humood_Al_Khudher.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, and BIND_IMPORTANT raises its priority
        // while bound. When it is already bound, the index file calls from cacheConnection are
        // repeated.
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            // Start and bind to cache service.
            Intent serviceIntent = new Intent(
                    "com.ValraDex.Humood_Al_Khudher.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);
            bindService(serviceIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheBound) {
            if (audioCacheService != null) {
                audioCacheService.setCurrentFile(AUDIO_CACHE_INDEX_FILENAME);
                audioCacheService.mergeAndDeleteFile(PODCAST_CACHE_INDEX_FILENAME);
            }
        }

        // Register receiver for audio cache service.
        if (cacheReceiver == null) {
            // Each receiver is created and registered only while its field is null, and onStop
            // unregisters it and nulls the field, so one registration exists per start.
            IntentFilter filter =
                    new IntentFilter("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DELETED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.LOADED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Register main receiver for audio service.
        if (audioReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.ValraDex.Humood_Al_Khudher.broadcast.STATE_CHANGED");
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

        // Register ringtone receiver.
        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.ValraDex.Humood_Al_Khudher.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register receiver for playlist manager.
        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.ValraDex.Humood_Al_Khudher.Podcast28916.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.Podcast28916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.Podcast28916.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.Podcast28916.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ValraDex.Humood_Al_Khudher.Podcast28916.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Cleans up the activity when it stops.
     */
    @Override
	public void onStop() {
        super.onStop();

        // Save the expandable playlist unless the manager is busy with it.
        if (playlistExpandable &&
                !Podcast28916_PlaylistManager.isSavingOrExpanding(this)) {
            // Saving is skipped while the manager is already saving or expanding the list.
            savePlaylist();
        }

        // Cancel cache adapter sync task.
        if (cacheSyncTask != null) {
            // Cancelling stops the row loop at its next isCancelled check and suppresses the row
            // rebind in onPostExecute.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from audio service.
        if (serviceBound || serviceStarted) {
            // Unbinding happens whenever a bind was requested, even if the connection never
            // arrived.
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        // Remove cache index reference from adapter.
        AudioListAdapter adapter = (AudioListAdapter) episodeList.getAdapter();
        // The adapter drops its cache listing before the cache service reference goes away.
        if (adapter != null) {
            adapter.setCacheListing((CacheListing) null);
        }
        // The save request is made while audioCacheService is still set, before it is nulled
        // below.
        AudioCacheService.requestSave(this, audioCacheService);
        // Unbind from cache service.
        if (cacheBound || cacheStarted) {
            // With audioCacheService nulled, later menus and syncs behave as if no cache service
            // exists until the next bind.
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }
        // Unregister receiver for audio cache service.
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Unregister main receiver for audio service.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        // Unregister receiver for setting ringtones.
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // Unregister receiver for playlist manager.
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Null stuff we won't need.
        trackTitleView = null;
        // trackTitleView is looked up again by the next setTrackTitle.
        progressBar = null;
        // Finally stop the refresh animation, if it's still going.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int colorDark) {
        // -1 means no swatch color, so the previous toolbarColor is kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Sets content for activity.
     */
    @Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static String analyticsEventName() {
        // Yields "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        // Expand playlist into full list of tracks.
        Intent expand = new Intent("com.ValraDex.Humood_Al_Khudher.Podcast28916.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast28916_PlaylistManager.class);
        // An empty list with this screen's path, source, modes and activity class is published as
        // the manager's current playlist before the EXPAND request. That request names the four
        // resource arrays and asks for a save afterwards.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = PODCAST_TRACK_CLASS_NAME;
        Podcast28916_PlaylistManager.setCurrentPlaylist(builder.build());

        expand.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast28916_track_files);
        expand.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast28916_track_titles);
        expand.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast28916_track_descriptions);
        expand.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast28916_track_types);
        expand.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME", PODCAST_PLAYLIST_FILENAME);
        expand.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        // Starts the refresh animation, or records it if the menu item isn't there yet;
        // PLAYLIST_EXPANDED or ERROR_EXPANDING stops it.
        startRefreshAnimation();
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast28916_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        // The episode screen gets only an index, so our list is published as the manager's current
        // playlist first.
        Podcast28916_PlaylistManager.setCurrentPlaylist(playlist);
        // The intent is handed to AdLoader.showInterstitial, wrapped in AdIntentAction, instead of
        // being started directly.
        AdLoader.showInterstitial(this, new AdIntentAction(this, intent));
    }

    // Sets the repeat mode and remembers it in shared preferences.
    private void setRepeatMode(Playlist.RepeatMode mode, String displayText) {
        // Updates the service, our list and the stored preference. The toast appears only for
        // non-empty text, so the options menu, which passes null, changes the mode silently.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        String trackTitle = "";
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getSharedPreferences(
                "com.ValraDex.Humood_Al_Khudher.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored as the enum constant's name in this preferences file; commit writes
                // synchronously.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (displayText != null && displayText.length() > 0) {
            trackTitle = displayText;
        }
        if (trackTitle != null && trackTitle.length() > 0) {
            // One toast is reused, and setText replaces the previous message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(trackTitle);
                toast.show();
            }
        }
    }

    /**
     * Builds context menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // An invalid index or a missing playlist gives an empty menu; without a bound cache
        // service, only the share entry can be added.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
                menu.setHeaderTitle(track.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                boolean cacheFull;
                boolean cacheState;
                // The first branch covers remote tracks that aren't local files and aren't
                // downloaded yet, which can be downloaded, streamed and controlled. The else
                // branch covers local or downloaded tracks.
                if (track != null && track.isRemote() && !track.isLocalFile() &&
                        !audioCacheService.isDownloaded(track.uri)) {
                    // Download entries appear only when cacheMenuEnabled is set.
                    if (cacheMenuEnabled) {
                        String itemUri = track.uri;

                        boolean streamInvalid = false;
                        if (audioCacheService != null) {
                            CacheItem.CacheState state = audioCacheService.getState(itemUri);
                            // Queued, downloading, downloaded or playing tracks get no download
                            // entries.
                            if (state == CacheItem.CacheState.QUEUED ||
                                    state == CacheItem.CacheState.DOWNLOADING ||
                                    state == CacheItem.CacheState.DOWNLOADED ||
                                    state == CacheItem.CacheState.PLAYING) {
                                streamInvalid = true;
                            }
                        } else {
                            streamInvalid = true;
                        }

                        if (streamInvalid == false) {
                            // Download-and-play is also withheld while the track streams, but
                            // plain download is still offered.
                            if (audioCacheService.getState(track.uri) !=
                                    CacheItem.CacheState.STREAMING) {
                                menu.add(DOWNLOAD_AND_PLAY_GROUP,
                                        index, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(DOWNLOAD_GROUP,
                                    index, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    String itemUri = track.uri;
                    boolean cacheCancelable = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState state = audioCacheService.getState(itemUri);
                        // Only a track in the DOWNLOADING state can be cancelled.
                        if (state == CacheItem.CacheState.DOWNLOADING) {
                            cacheCancelable = true;
                        }
                    }
                    if (cacheCancelable) {
                        menu.add(CANCEL_DOWNLOAD_GROUP,
                                index, 0,
                                R.string.audio_context_menu_cancel_download);
                    }
                    String itemUri2 = track.uri;
                    boolean playable = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState state = audioCacheService.getState(itemUri2);
                        // Stream is offered unless the track is already streaming, downloading,
                        // downloaded or playing.
                        if (state != CacheItem.CacheState.STREAMING &&
                                state != CacheItem.CacheState.DOWNLOADING &&
                                state != CacheItem.CacheState.DOWNLOADED &&
                                state != CacheItem.CacheState.PLAYING) {
                            playable = true;
                        }
                    }
                    if (playable) {
                        menu.add(STREAM_GROUP,
                                index, 0,
                                R.string.audio_context_menu_stream);
                    }
                    // cacheFull is true when the service plays our list, and cacheState when this
                    // row is also its current track. Pause, stop and rewind of the live player
                    // need both.
                    cacheFull = audioService != null &&
                            playlist.isSameAs(audioService.getPlaylist());
                    cacheState = cacheFull && playlist.isCurrentIndex(index);
                    // Pause is offered only while playing, stop while playing or paused, and
                    // rewind of the live player only past position 0.
                    if (cacheState && audioService.isPlaying()) {
                        menu.add(PAUSE_TRACK_GROUP,
                                index, 0,
                                R.string.audio_context_menu_pause);
                    }
                    if (cacheState && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(STOP_TRACK_GROUP,
                                index, 0,
                                R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(REWIND_TRACK_GROUP,
                                    index, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // Rewind is offered when a position has been saved for the track.
                        if (audioCacheService.getValue(track.uri) > 0) {
                            menu.add(REWIND_TRACK_GROUP,
                                    index, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // For local or downloaded tracks, the play, pause and stop choices use our
                    // list's stored state rather than asking the service.
                    cacheFull = audioService != null &&
                            playlist.isSameAs(audioService.getPlaylist());
                    cacheState = cacheFull && playlist.isCurrentIndex(index);
                    AudioService.PlaybackState state = playlist.state;
                    // Play is offered unless this row is the current track of the playing list and
                    // its state is Playing. Example: the current row while Paused gets Play and
                    // Stop but no Pause.
                    if (!cacheState ||
                            state != AudioService.PlaybackState.Playing) {
                        menu.add(PLAY_TRACK_GROUP,
                                index, 0,
                                R.string.audio_context_menu_play);
                    }
                    if (cacheState) {
                        if (state == AudioService.PlaybackState.Playing ||
                                state == AudioService.PlaybackState.Preparing) {
                            menu.add(PAUSE_TRACK_GROUP,
                                    index, 0,
                                    R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(STOP_TRACK_GROUP,
                                    index, 0,
                                    R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(REWIND_TRACK_GROUP,
                                    index, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // Rewind is offered when a position has been saved for the track.
                        if (audioCacheService.getValue(track.uri) > 0) {
                            menu.add(REWIND_TRACK_GROUP,
                                    index, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete appears only for downloaded tracks.
                    if (track != null && audioCacheService.isDownloaded(track.uri)) {
                        menu.add(DELETE_TRACK_GROUP,
                                index, 0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for any valid index when enabled, whether or not the cache service is
            // bound.
            if (contextShareEnabled) {
                menu.add(CONTEXT_SHARE_GROUP,
                        index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    private void refreshEpisodeList() {
        if (episodeList == null) {
            return;
        }
        // The adapter is created once with the current list and cache service; later calls only
        // swap in the new list and, when bound, the cache listing.
        if (episodeList.getAdapter() == null) {
            int layoutId = R.layout.podcast_list_row_podcast28916;
            episodeList.setAdapter(
                    new AudioListAdapter(this, this, this, playlist, audioCacheService, layoutId));
        } else {
            AudioListAdapter adapter =
                    (AudioListAdapter) episodeList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheListing(audioCacheService);
                }
            }
        }

        // Scrolls to the row saved by saveListState.
        restoreScrollPosition();

        // Autoplay a requested track, or the first track if autoplay is pending.
        if (playlist != null && audioService != null) {
            // Autoplay happens only if the service is stopped, or paused on a different list, so a
            // list that is already playing is not restarted. autoPlayTrack is cleared either way.
            if (autoPlayTrack >= 0) {
                boolean alreadyPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean alreadyPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying)) {
                    playTrack(0);
                }
            } else {
                // Just bail out.
                return;
            }
            // Reached only when an autoplay was considered; the plain case returned above.
            autoPlayPending = false;
        }
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        // The mode starts as SEQUENTIAL, and callers use the result to seed new builders and
        // loaded lists.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                // Before anything is initialized, default to sequential play.
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void restoreScrollPosition() {
        int index;
        // getPreferences is this activity's own private file; a missing key scrolls to row 0.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            index = preferences.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, e.g. while the list is empty, 0 is saved.
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, firstVisibleItem);
                    if (playlist != null) {
                        // With a playlist, its player state name and current index are stored too.
                        editor.putString(PLAYER_STATE_KEY, playlist.state.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously.
                    editor.commit();
                }
            }
        }
    }

    /** Requests permission to write to Settings. */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        // The request is parked first, so onActivityResult can resume it after the system settings
        // screen closes.
        pendingRequestCode = requestCode;
        pendingItemPosition = position;
        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission to write to Settings.
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens this app's write-settings page; the answer arrives in
                                // onActivityResult with WRITE_SETTINGS_REQUEST_CODE.
                                intent.setData(Uri.parse(
                                        "package:com.ValraDex.Humood_Al_Khudher"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Leave permission request denied and abandon any
                                // pending request.
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Abandon any pending request.
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                    }
                });
    }

    /**
     * Starts the service that sets the track as ringtone, notification sound or alarm sound.
     */
    private void setAsSound(int position, int contentType) {
        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, and for ringtones a phone radio. Each failure shows its own toast.
        boolean mounted = isStorageMounted();
        if (mounted) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // We can't set live streams as the device's sound!
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        soundTypeName(contentType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Ringtones need a phone.
                        if (!hasTelephony() &&
                                contentType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // SetRingtoneService gets the item, the playlist folder and the sound
                            // type; its result broadcasts go to ringtoneReceiver.
                            Intent setRingtone = new Intent(this, SetRingtoneService.class);
                            setRingtone.putExtra("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtone.putExtra("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            setRingtone.putExtra("com.ValraDex.Humood_Al_Khudher.SetRingtoneService.RINGTONE_TYPE", contentType);
                            startService(setRingtone);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            soundTypeName(contentType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before API 23 there is no separate write-settings grant, so access is assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean isPlaylistPlaying() {
        boolean result = false;
        if (audioService != null) {
            // True only with a service and a playlist that is the same as the service's.
            result = playlist != null && playlist.isSameAs(audioService.getPlaylist());
        }
        return result;
    }

    private boolean hasTelephony() {
        TelephonyManager telManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null telephony service counts as having telephony, so only a reported PHONE_TYPE_NONE
        // blocks ringtones.
        return telManager == null ||
                telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        // Only the fully mounted state counts; read-only storage is rejected.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showPermissionRationale(String rationale,
                                                DialogInterface.OnClickListener listener,
                                                DialogInterface.OnCancelListener onCancelListener) {
        // The same listener serves OK and Cancel and tells them apart by button id; dismissing
        // with back goes to the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    private String soundTypeName(int contentType) {
        int resId = 0;
        switch (contentType) {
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
                // Only the three RingtoneManager types used here are valid; any other type throws.
                throw new IllegalArgumentException("Invalid type: " + contentType);
        }
        return getString(resId);
    }

    private boolean isTextChanged(String text) {
        // A null uri counts as unchanged, so no fetch starts for it.
        return text != null && !text.equals(lastBadHtml);
    }

    private void showTrackInfo(final AudioItem track,
                                      final ListenerStats metadata, final TrackInfo tags) {
        // Task state is cleared right away on the calling thread, while all view work is posted to
        // the main handler.
        activeTask = null;
        pendingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String shoutcastInfo = "";

                    // The progress dialog is removed, not just dismissed, so the next request
                    // recreates it.
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                    // The shared empty instance is compared by reference, so a stream whose fetch
                    // was skipped shows no statistics. With a song title, e.g. track "Radio" and
                    // song "Tune", the title reads "Radio", two line breaks, then "Tune".
                    if (metadata != null && metadata != ListenerStats.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            infoTitle = track.title +
                                    lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            infoTitle = track.title;
                        }
                        // The status reads online for any non-zero status.
                        shoutcastInfo =
                                getString(metadata.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        infoTitle = track.title;
                    }
                    // An empty string hides the stream section.
                    infoShoutcast = shoutcastInfo;
                    // Artist, album and year come from a file's tags; without them they are
                    // cleared, so earlier values never carry over.
                    infoArtist = tags != null ? tags.artist : "";
                    infoAlbum = tags != null ? tags.album : "";
                    infoYear = tags != null ? tags.year : "";
                    // The description always comes from the playlist item.
                    infoDescription = track.description;

                    showTrackInfo2(track);
                }
            });
        }
    }

    private void showTrackInfo2(AudioItem track) {
        // A new track starts at the top of the dialog.
        infoScrollY = 0;
        trackInfoShowing = true;
        // showDialog leads to onPrepareDialog, which reads the info fields just set.
        showDialog(TRACK_INFO_DIALOG);

        isTextChanged(track.uri);
    }

    private void savePlaylist() {
        Intent save = new Intent("com.ValraDex.Humood_Al_Khudher.Podcast28916.PlaylistManager.action.SAVE", null,
                this, Podcast28916_PlaylistManager.class);
        save.putExtra("com.ValraDex.Humood_Al_Khudher.PlaylistManager.extra.FILENAME", PODCAST_PLAYLIST_FILENAME);
        // Publishes our list as the manager's current playlist before asking the manager to save
        // it to the podcast's file.
        Podcast28916_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    private void playTrack(int index) {
        // Select the track in our playlist.
        if (playlist != null) {
            // The index is selected in our list before the adapter lookup; if the adapter returns
            // no item, nothing is played.
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter) episodeList.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            // Our list is handed to the service and activated before the PLAY intent, so the index
            // refers to it.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                // A saved position of 0 or more is sent as SEEK_TO, so a rewound track (value 0)
                // starts from the beginning.
                int seekPosition = audioCacheService.getValue(item.uri);
                if (seekPosition >= 0) {
                    playIntent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_TO", seekPosition);
                }
            }
            startService(playIntent);
            // Forces setTrackTitle to look the view up again.
            trackTitleView = null;
            // If the connection hasn't arrived yet, the play intent is also used to bind.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void startRefreshAnimation() {
        boolean startWhenReady = false;
        // With the item present, the action view expands now; otherwise refreshInProgress records
        // the request for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            startWhenReady = true;
        }
        refreshInProgress = startWhenReady;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clears the pending flag even when there was no item to collapse.
        refreshInProgress = false;
    }

    /**
     * Reconciles each playlist item's recorded cache state with the files on storage and, when the
     * service plays our list, with the live player. It runs on a background thread and returns
     * whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        /**
         * If the stated cache state of any item doesn't match the
         * actual state of that item in the cache, adjust the stated
         * cache state to match the actual.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            // The service is read once into a local, so a later change of the field during the
            // loop doesn't affect this pass.
            final AudioCacheService audioCacheService = Podcast28916.this.audioCacheService;
            boolean hasChanges = false;
            if (playlist != null && audioCacheService != null) {
                // storageMounted gates every file-existence check, so with storage unavailable,
                // downloaded items look missing. storageAvailable, taken from the auto-download
                // setting, gates restarting queued downloads.
                boolean storageMounted = StorageUtils.isExternalStorageAvailable();
                boolean storageAvailable = StorageUtils.isAutoDownloadEnabled();
                if (audioService != null) {
                    AudioItem currentTrack;
                    // When another list is playing, items are compared against an empty item, so
                    // no row counts as current.
                    boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
                    if (playlistPlaying) {
                        currentTrack = audioService.getCurrentItem();
                    } else {
                        // When another list is playing, isSameAs compares against an empty item
                        // rather than the service's track.
                        currentTrack = AudioItem.empty();
                    }
                    int count = playlist.size();
                    // The loop checks isCancelled on each step, so onStop can end it early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean currentItem = item.isSameAs(currentTrack);
                            if (audioCacheService.contains(itemUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(itemUri);
                                // A downloaded flag with no file behind it is cleared.
                                if (cacheItem.downloaded) {
                                    String existingFilename = cacheItem.fileName;
                                    boolean fileExists = storageMounted &&
                                            audioCacheService != null &&
                                            existingFilename != null && existingFilename.length() > 0 &&
                                            new File(audioCacheService.getFilePath(
                                                    existingFilename)).exists();
                                    if (!fileExists) {
                                        audioCacheService.setDownloaded(itemUri, false);
                                        hasChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    String existingFilename = cacheItem.fileName;
                                    boolean fileExists = storageMounted &&
                                            audioCacheService != null &&
                                            existingFilename != null && existingFilename.length() > 0 &&
                                            new File(audioCacheService.getFilePath(
                                                    existingFilename)).exists();
                                    if (fileExists) {
                                        audioCacheService.setDownloaded(itemUri, true);
                                    } else {
                                        audioCacheService.setState(
                                                itemUri, CacheItem.CacheState.NONE);
                                    }
                                    hasChanges = true;
                                }
                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                // Queued items restart their download only with auto-download on,
                                // and only for remote items that are not live streams.
                                if (storageAvailable && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else if (cacheItemState == CacheItem.CacheState.PLAYING ||
                                        cacheItemState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING state on any item other than the live
                                    // current track is stale and becomes STOPPED.
                                    if (!playlistPlaying || !currentItem) {
                                        audioCacheService.setState(
                                                itemUri, CacheItem.CacheState.STOPPED);
                                        hasChanges = true;
                                    }
                                }
                            }
                            // The current track's state is taken from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and left as it is
                            // otherwise.
                            if (playlistPlaying && currentItem) {
                                CacheItem.CacheState cacheItemState = null;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheItemState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheItemState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheItemState = CacheItem.CacheState.PAUSED;
                                }
                                if (cacheItemState != null) {
                                    audioCacheService.setState(
                                            itemUri, cacheItemState);
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; play states are left
                    // alone.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (audioCacheService.contains(itemUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(itemUri);
                                if (cacheItem.downloaded) {
                                    String existingFilename = cacheItem.fileName;
                                    boolean fileExists = storageMounted &&
                                            audioCacheService != null &&
                                            existingFilename != null && existingFilename.length() > 0 &&
                                            new File(audioCacheService.getFilePath(
                                                    existingFilename)).exists();
                                    if (!fileExists) {
                                        audioCacheService.setDownloaded(itemUri, false);
                                        hasChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    String existingFilename = cacheItem.fileName;
                                    boolean fileExists = storageMounted &&
                                            audioCacheService != null &&
                                            existingFilename != null && existingFilename.length() > 0 &&
                                            new File(audioCacheService.getFilePath(
                                                    existingFilename)).exists();
                                    if (fileExists) {
                                        audioCacheService.setDownloaded(itemUri, true);
                                    } else {
                                        audioCacheService.setState(
                                                itemUri, CacheItem.CacheState.NONE);
                                    }
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(hasChanges);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object state) {
            // doInBackground always returns a Boolean, so the cast holds.
            boolean hasChanges = ((Boolean) state).booleanValue();
            // Rows are rebound only when something changed and the task wasn't cancelled.
            if (!isCancelled() && hasChanges && episodeList != null) {
                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
