/*
 * Shows one episode of a podcast playlist and drives its playback and offline copy through two
 * bound services: AudioService plays tracks, and AudioCacheService downloads files and keeps each
 * file's cache state and last position. onStart loads the playlist, binds both services and
 * registers three local broadcast receivers, and onStop saves the cache and undoes all of it, so
 * the service and receiver fields are only live between those two calls. Broadcasts about playback
 * state, position, track changes, downloads and cache changes are mostly filtered to the file
 * shown, then refresh the seek bar, play and pause buttons, status line and menus. showTrack fills
 * the screen for one index and is reached from the intent, saved-state, service, track-change and
 * goto paths, while startPlayback chooses between playing the cached copy, streaming, or
 * downloading first.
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

public class Podcast28918_Episode extends AndromoActivity
{
	/**
	 * Static, so one value is shared by every instance; it gates the download, cancel and delete
	 * items of the options menu and the two download entries of the context menu, and reads as
	 * false until something assigns it.
	 */
	private static boolean downloadsEnabled;
	
	/**
	 * Created once in the static initializer and shared by all instances; isParentReachable is its
	 * only user here.
	 */
	private static AndromoActivity.ActivityHelper navigationChecker;
	
	/**
	 * Tint for the play and pause icons and the current, total, status, track and date texts; it
	 * starts at the constructor's default and applyToolbarColor replaces it.
	 */
	private int toolbarIconColor;
	/**
	 * Last background colour taken from a toolbar swatch, painted onto the controls and header
	 * layouts.
	 */
	private int toolbarColor;
	
    private AudioService audioService;
    /**
     * Set just before bindService and cleared only in onStop, so together with
     * audioServiceConnected it keeps onStart from binding a second time while a connection is
     * still pending.
     */
    private boolean audioServiceBinding;
    private boolean audioServiceConnected;
    private AudioCacheService audioCacheService;
    /**
     * Set by the connection callback, while cacheServiceBindRequested is set before the bind call;
     * onStop unbinds when either is true and clears both.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBindRequested;
    /**
     * A null receiver means it is not registered: onStart registers each one only when null, and
     * onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Phase of the time-text blink; each timer tick shows the text when this is true and hides it
     * when false, then flips it.
     */
    private boolean statusBlinkVisible;

    /**
     * View fields are looked up lazily and kept; onStop clears statusText and seekBar so they are
     * found afresh on the next start.
     */
    private TextView    currentTimeText;
	private TextView    totalTimeText;
	private TextView    statusText;
	private SeekBar     seekBar;
	private ProgressBar downloadProgress;
	/**
	 * Captured in onCreateOptionsMenu and null until the menu exists, so every use checks for null
	 * first.
	 */
	private MenuItem    gotoTrackItem;
	private MenuItem	downloadItem;
	private MenuItem	cancelDownloadItem;
	private MenuItem	deleteItem;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View        buttonsView;
	
    /**
     * -1 until onCreate resolves it with AppUtils.getActivityId from the section's list class
     * name.
     */
    int contentId;
	/**
	 * Index of the track shown, or -1 for none; every "is this our track" test compares it with
	 * the service's currentTrackIndex or the playlist's current index.
	 */
	private int currentTrackIndex;
	/**
	 * May be swapped for the service's own instance when isSameAs holds, so the current index is
	 * then read from the list the service advances.
	 */
	private Playlist playlist;
	private boolean shareEnabled;
	/**
	 * STREAM until onStart reads the preference; the play button and the context "play" entry pass
	 * it to startPlayback.
	 */
	private PlaybackMode playbackMode;
	
	/**
	 * Created with the activity, so runnables posted to it run on the thread that built the
	 * activity; it carries the delayed status refresh after a deletion.
	 */
	private final Handler handler;
    
    // The parts that name this screen's section; the episode screens of the sections that have
    // none of their own extend this one and override them.

    /** The section's title. */
    protected int getSectionTitle()
    {
        return R.string.Podcast28918_activity_title;
    }

    /** The section's list screen. */
    protected String getSectionClassName()
    {
        return "com.ValraDex.Humood_Al_Khudher.Podcast28918";
    }

    /** The playlist that the section's list screen handed over. */
    protected Playlist getSectionPlaylist()
    {
        return Podcast28918_PlaylistManager.getCurrentPlaylist();
    }

    /** The section's own cache file, merged into the shared one. */
    protected String getSectionCacheFile()
    {
        return "Podcast28918_cache.dat";
    }

    /** Plays a track of the section's list once a download finishes. */
    protected PendingIntent getPlayPendingIntent(Playlist list, int trackIndex, String title, int requestCode)
    {
        // Called for the download-first path of startPlayback and for the download-and-play
        // context entry, each time with a request code from RequestCodes.next().
        return Podcast28918.getPlayPendingIntent(this, list, trackIndex, title, requestCode);
    }

    /**
     * Builds the click listeners, the two service connections, the blink timer and the progress
     * poller here because each of them captures this activity; the start values mean no track
     * shown and streaming by default.
     */
    public Podcast28918_Episode()
    {
        contentId = -1;
        currentTrackIndex = -1;
        shareEnabled = false;
        playbackMode = PlaybackMode.STREAM;
        handler = new Handler();
        toolbarIconColor = 0xdfffffff;
        playClickListener = new PlayClickListener((byte)0);
        pauseClickListener = new PauseClickListener((byte)0);
        audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                // The binder hands out a reference whose get() can yield null; in that case the
                // method returns without marking the service connected.
                audioService = (AudioService)((ServiceBinder)ibinder).serviceReference.get();
                if(audioService == null)
                {
                    return;
                }
                audioServiceConnected = true;
                // The seek bar is brought in line with the service at once, before any state
                // broadcast arrives.
                updateSeekBar();
                if(playlist != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service that already holds a non-empty list is only taken over under the
                    // two cases below; an empty or missing list is replaced outright.
                    if(servicePlaylist != null && servicePlaylist.size() != 0)
                    {
                        if(playlist.isSameAs(servicePlaylist))
                        {
                            // Both lists describe the same episodes, so the service's instance is
                            // adopted and its current index and state are shared from then on.
                            playlist = servicePlaylist;
                        } else
                        if(servicePlaylist.state != AudioService.PlaybackState.Preparing && servicePlaylist.state != AudioService.PlaybackState.Playing
                                && servicePlaylist.state != AudioService.PlaybackState.Paused)
                        {
                            // A different list replaces the service's only when nothing is
                            // preparing, playing or paused; otherwise the service keeps its list
                            // and this screen just watches. Player type 2 is the tag the
                            // STATE_CHANGED handler matches.
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    } else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Redraws the options menu so the goto item reflects the new relation between
                    // the two lists.
                    supportInvalidateOptionsMenu();
                    // Paused on the shown track: stopBlinking starts the blink timer, so the time
                    // text flashes while paused.
                    if(audioService != null && playlist.getCurrentIndex() == currentTrackIndex
                            && audioService.state == AudioService.PlaybackState.Paused)
                    {
                        AudioItem audioitem = playlist.getCurrentItem();
                        if(audioitem != null && audioitem.isSameAs(audioService.getCurrentItem()))
                        {
                            stopBlinking();
                        }
                    }
                    return;
                }
                // With no playlist of its own the screen can still show what the service plays,
                // but only for player type 2 and a list started from this screen's class.
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2)
                {
                    // adopt the service's playlist only if it was started from this activity
                    String className = Podcast28918_Episode.this.getClass().getName();
                    if(className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.activityClassFragment))
                    {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                audioServiceConnected = false;
                audioService = null;
            }
        };
        cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                // cacheServiceBound is set even when the reference yields null, so onStart then
                // skips both rebinding and the merge.
                audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceReference.get();
                cacheServiceBound = true;
                if(audioCacheService != null)
                {
                    // The shared cache file becomes current and the section's own file is merged
                    // into it, the same two steps onStart runs when the service is already bound.
                    audioCacheService.setCurrentFile("audio_cache.dat");
                    audioCacheService.mergeAndDeleteFile(getSectionCacheFile());
                    if(playlist != null)
                    {
                        AudioItem audioitem = playlist.getItem(currentTrackIndex);
                        if(audioitem != null)
                        {
                            // Once the cache is reachable the status line shows the stored state
                            // of the shown file.
                            updateStatusFor(audioitem.uri);
                            boolean flag;
                            // When the service is on this very track its live position wins, so
                            // the stored position is restored only otherwise.
                            if(audioService != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrackIndex)
                            {
                                flag = true;
                            } else
                            {
                                flag = false;
                            }
                            if(!flag)
                            {
                                restoreProgress(audioitem.uri);
                            }
                        }
                        updateMenuItems();
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                cacheServiceBound = false;
                audioCacheService = null;
            }
        };
        // Each tick toggles the current-time text between visible and invisible; the flag is read
        // before it flips, so the first tick after start hides the text.
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run()
            {
                if(currentTimeText != null)
                {
                    if(statusBlinkVisible)
                    {
                        currentTimeText.setVisibility(0);
                    } else
                    {
                        currentTimeText.setVisibility(4);
                    }
                    statusBlinkVisible = statusBlinkVisible ^ true;
                }
            }

        });
        // Polls the service once a second and posts itself again only while playing, so a pause
        // gives one last update and stops; updateSeekBar posts it again when playback resumes.
        progressUpdater = new Runnable() {
            @Override
            public final void run()
            {
                // Nothing to update without a bar or a service, and an idle service ends the loop.
                if(seekBar == null || audioService == null)
                {
                    return;
                }
                if(!audioService.isPlaying() && !audioService.isPaused())
                {
                    return;
                }
                boolean flag;
                // The bar only follows the service when it plays the shown track; another track
                // keeps the loop alive without touching the bar.
                if(playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrackIndex)
                {
                    flag = true;
                } else
                {
                    flag = false;
                }
                if(flag)
                {
                    int i = audioService.getPosition();
                    // Non-positive positions show "0:00" and an empty bar instead of formatting
                    // the raw value.
                    if(i > 0)
                    {
                        seekBar.setProgress(i);
                        setCurrentTime(TimeFormatter.format(i));
                    } else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if(audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }

        };
    }

    static 
    {
        navigationChecker = new AndromoActivity.ActivityHelper();
    }
    
    /**
     * Returns the shown item's URI, or an empty string when there is no playlist or getItem gives
     * null for the index, as it does while no track is shown.
     */
    private String getCurrentFileUrl()
	{
	    if(playlist != null)
        {
            AudioItem audioitem = playlist.getItem(currentTrackIndex);
            if(audioitem != null)
            {
                return audioitem.uri;
            }
        }
        return "";
	}

	/**
	 * Null and empty names never match, so broadcasts without a file are ignored, and so are all
	 * broadcasts while no track is shown.
	 */
	private boolean isCurrentFile(String file)
    {
        if(file != null && file.length() > 0 && file.equals(getCurrentFileUrl()))
        {
            return true;
        } else
        {
            return false;
        }
    }

	@Override
	protected String getActivityTitleForAnalytics()
	{
		// The analytics title is the section's title string, so every section sharing this screen
		// reports its own name.
		return getString(getSectionTitle());
    }

	@Override
	protected void setContentView()
	{
	    setContentView(R.layout.audio_episode_main);
    }
	
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int iconColor)
    {
        // 0xffffffff is the no-colour value here; only another value is stored and painted onto
        // the controls and header layouts, while the icon colour goes to applyToolbarColor either
        // way.
        if(toolbarColor != 0xffffffff)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
            LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);
            if(headerLayout != null)
            {
                headerLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(iconColor);
    }
	
	private void applyToolbarColor(int toolbarColor)
    {
		// Despite its parameter name, this receives the icon colour. With the no-colour value it
		// derives a contrast colour from the theme's toolbar colour; if the theme attribute
		// resolves to 0, toolbarIconColor keeps its earlier value, at first the constructor's
		// default.
		if(toolbarColor == 0xffffffff)
        {
            // no explicit color: derive it from the toolbar theme
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if(themeId != 0)
            {
                toolbarColor = ThemeUtils.getContrastColor(ThemeUtils.getToolbarColor(this, themeId));
                toolbarIconColor = toolbarColor;
            }
        } else
        {
            toolbarIconColor = toolbarColor;
        }
        // Each view is tinted only if the current layout contains it, so layouts without some of
        // these ids still work.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if(imageView != null)
        {
            imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageview1 = (ImageView)findViewById(R.id.pause);
        if(imageview1 != null)
        {
            imageview1.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textview = (TextView)findViewById(R.id.time_current);
        if(textview != null)
        {
            textview.setTextColor(toolbarIconColor);
        }
        TextView textview1 = (TextView)findViewById(R.id.status_text);
        if(textview1 != null)
        {
            textview1.setTextColor(toolbarIconColor);
        }
        TextView textview2 = (TextView)findViewById(R.id.time_total);
        if(textview2 != null)
        {
            textview2.setTextColor(toolbarIconColor);
        }
        TextView textview3 = (TextView)findViewById(R.id.track_text);
        if(textview3 != null)
        {
            textview3.setTextColor(toolbarIconColor);
        }
        TextView textview4 = (TextView)findViewById(R.id.date_text);
        if(textview4 != null)
        {
            textview4.setTextColor(toolbarIconColor);
        }
    }
	
	@Override
	protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }
	
	@Override
	protected boolean isDetailActivity()
	{
		return true;
    }
	
	@Override
	protected boolean isParentReachable()
	{
		// Whether the parent screen can be reached is decided by the shared helper with the
		// "material" key.
		return navigationChecker.isReachable(this, "material");
    }

	@Override
	public String[] getParentClassNamesArray()
    {
		// The parent screens are listed in a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
    {
        return true;
    }
	
	@Override
	public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }
	
	/**
	 * Clicks start playback in the mode read from the preferences, so the same button streams or
	 * downloads first depending on that setting.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View view)
        {
	        startPlayback(playbackMode);
	        getActivityTitleForAnalytics();
        }

	    private PlayClickListener()
        {
        }

	    PlayClickListener(byte byte0)
	    {
		    this();
	    }
    }

	/**
	 * Attached to the play button, and to the whole buttons area whenever updatePlayPauseButtons
	 * is told the track is not playing.
	 */
	private PlayClickListener playClickListener;
	
	@Override
	public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(getSectionTitle());
        // The controls stub is inflated with episode_controls before the play, pause and buttons
        // views are looked up, because those ids only exist once it is inflated.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if(viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(-1);
            if(viewStub.inflate() == null)
            {
                viewStub.setVisibility(8);
            }
        }
        // Each control gets its click listener and is registered for the context menu, so a long
        // press opens the playback menu built in onCreateContextMenu.
        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if(buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if(buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }
        // Resolved once, from the section's list class name.
        if(contentId == -1)
        {
            contentId = AppUtils.getActivityId(this, getSectionClassName());
        }
        // A restored track index is kept even when it cannot be shown yet; onStart then shows it
        // once the playlist is loaded.
        if(bundle != null)
        {
            currentTrackIndex = bundle.getInt("Track");
            if(playlist != null && currentTrackIndex != -1)
            {
                showTrack(currentTrackIndex);
            }
        }
        if(playlist != null && currentTrackIndex == -1)
        {
            Intent intent = getIntent();
            if(intent != null)
            {
                int i = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = getSectionPlaylist();
                showTrack(i);
            }
        }
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(3);
        // Starts with the no-colour value so the icons take a theme-derived tint until a toolbar
        // swatch arrives.
        applyToolbarColor(0xffffffff);
    }
	
    /**
     * Clicks pause only when the service plays the shown track; pausePlayback checks that.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View view)
        {
            pausePlayback();
        }

        private PauseClickListener()
        {
        }

        PauseClickListener(byte byte0)
        {
            this();
        }
    }

    private PauseClickListener pauseClickListener;
    
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The banner is loaded a second time into the same container when delayed ad loading
        // fires.
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
	
	@Override
	public void onDestroy()
    {
        super.onDestroy();
    }
	
	@Override
	public void onNewIntent(Intent intent)
    {
        if(intent != null)
        {
            int i;
            Playlist playlist;
            // setIntent makes later getIntent calls in onStart see the new extras.
            setIntent(intent);
            playlist = getSectionPlaylist();
            // The section's playlist replaces the current one only when it exists, so a null keeps
            // the list already shown.
            if(playlist != null)
            {
                this.playlist = playlist;
            }
            i = intent.getIntExtra("TRACK_INDEX", -1);
            // Without a TRACK_INDEX extra the shown track stays as it is.
            if(i != -1)
            {
                showTrack(i);
            }
        }
    }

	@Override
	public void onPause()
    {
		super.onPause();
    }
	
	@Override
	protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }
	
	@Override
	public void onResume()
    {
        super.onResume();
    }
	
	@Override
	public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
		// Writes -1 when no track is shown; onCreate reads it back under the same key.
		bundle.putInt("Track", currentTrackIndex);
    }
	
	@Override
	public void onStart()
    {
        super.onStart();
        // The playlist comes from the section's manager the first time, or after it was never set.
        if(playlist == null)
        {
            playlist = getSectionPlaylist();
        }
        if(playlist != null)
        {
            // A track index that survived (from the saved state or an earlier start) wins over the
            // intent's TRACK_INDEX.
            if(currentTrackIndex != -1)
            {
                showTrack(currentTrackIndex);
            } else
            {
                Intent intent = getIntent();
                if(intent != null)
                {
                    int i = intent.getIntExtra("TRACK_INDEX", -1);
                    if(i != -1)
                    {
                        showTrack(i);
                    }
                }
            }
        }
        // Read on every start, so a change made on the preferences screen applies when this screen
        // comes back.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        if(!audioServiceConnected && !audioServiceBinding)
        {
            // The flag is set before binding so a second onStart before the callback does not bind
            // again.
            audioServiceBinding = true;
            Intent intent1 = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent1.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
            bindService(intent1, audioServiceConnection, 1);
        }
        if(!cacheServiceBound && !cacheServiceBindRequested)
        {
            cacheServiceBindRequested = true;
            Intent intent2 = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it.
            startService(intent2);
            bindService(intent2, cacheServiceConnection, 65);
        } else
        if(cacheServiceBound && audioCacheService != null)
        {
            // Already bound: repeat the file setup that the connection callback would otherwise
            // do.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile(getSectionCacheFile());
        }
        if(audioServiceReceiver == null)
        {
            // All three filters carry the DEFAULT category, and the receivers go through
            // LocalBroadcastManager, so only broadcasts from inside this app reach them.
            IntentFilter intentfilter = new IntentFilter("com.ValraDex.Humood_Al_Khudher.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.ValraDex.Humood_Al_Khudher.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
            }
        }
        if(fileDownloaderReceiver == null)
        {
            IntentFilter intentfilter1 = new IntentFilter("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.DOWNLOADED");
            intentfilter1.addAction("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.PROGRESS");
            intentfilter1.addAction("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.CANCELLED");
            intentfilter1.addAction("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.ERROR");
            intentfilter1.addCategory("android.intent.category.DEFAULT");
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if(fileDownloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentfilter1);
            }
        }
        if(audioCacheServiceReceiver == null)
        {
            IntentFilter intentfilter2 = new IntentFilter("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADED");
            intentfilter2.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.STATUS_CHANGE");
            intentfilter2.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.LOADED");
            intentfilter2.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADING");
            intentfilter2.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentfilter2.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DELETED");
            intentfilter2.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.CANCELLED");
            intentfilter2.addAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if(audioCacheServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentfilter2);
            }
        }
        // Refreshes the bar at once; with no service bound yet it does nothing, and the connection
        // callback calls it again.
        updateSeekBar();
    }
	
	@Override
	public void onStop()
    {
        super.onStop();
        // Save is requested while audioCacheService still holds the service, since it is cleared a
        // few lines below.
        AudioCacheService.requestSave(this, audioCacheService);
        // Unbinds on a pending bind too, so a connection still on its way is dropped and a later
        // onStart can bind afresh.
        if(audioServiceConnected || audioServiceBinding)
        {
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            audioServiceBinding = false;
            audioService = null;
        }
        if(cacheServiceBound || cacheServiceBindRequested)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
            audioCacheService = null;
        }
        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(fileDownloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if(audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Cleared views are looked up again on the next start, after the layout may have changed.
        statusText = null;
        seekBar = null;
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // These items are kept in fields so updateMenuItems and updateGotoItem can toggle them
        // without rebuilding the menu.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // shareEnabled is false from the constructor; without it the share item is removed from
        // the menu.
        if(shareEnabled)
        {
            MenuItem menuitem = menu.findItem(R.id.share);
            if(menuitem != null)
            {
                menuitem.setShowAsAction(2);
                if(menuitem != null)
                {
                    menuitem.setShowAsAction(2);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        // Calls the base class's three-argument variant, with this inflater and menu.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
	{
	    Intent intent;
	    switch(menuitem.getItemId())
        {
        case R.id.rewind:
            // Rewind acts only when the service holds this screen's playlist; the stored position
            // of the list's current item is set to 0 too, so a later start does not jump back.
            if(isCurrentPlaylistPlaying())
            {
                audioService.seekTo(0);
                if(audioCacheService != null && playlist != null)
                {
                    AudioItem audioitem1 = playlist.getCurrentItem();
                    if(audioitem1 != null)
                    {
                        audioCacheService.setValue(audioitem1.uri, 0);
                    }
                }
                // The bar is reset only when the service is on the shown track, since otherwise it
                // shows another track's position.
                if(findSeekBar() != null && isPlayingCurrentTrack())
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            return true;

        case R.id.stop:
            if(isCurrentPlaylistPlaying())
            {
                // Stop goes to the service as a STOP intent rather than a direct call.
                startService(new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.STOP", null, getApplicationContext(), AudioService.class));
            }
            return true;

        case R.id.download:
            // A bound service downloads directly; otherwise a DOWNLOAD intent with autoplay off
            // starts the service with the shown file's URI.
            if(audioCacheService != null)
            {
                audioCacheService.download(getCurrentFileUrl(), false);
            } else
            {
                Intent intent2 = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent2.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", getCurrentFileUrl());
                intent2.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY", false);
                startService(intent2);
            }
            return true;

        case R.id.cancel_download:
            if(audioCacheService != null)
            {
                // Cancel needs the bound service; without it the item does nothing.
                audioCacheService.cancelDownload(getCurrentFileUrl());
            }
            return true;

        case R.id.delete:
            if(audioCacheService != null)
            {
                // Like download, deletion falls back to a DELETE intent when the service is not
                // bound.
                audioCacheService.delete(getCurrentFileUrl());
            } else
            {
                Intent intent1 = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent1.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", getCurrentFileUrl());
                startService(intent1);
            }
            return true;

        case R.id.goto_current_track:
            if(playlist != null)
            {
                // Jumps to whatever index the playlist marks as current, which the service
                // advances when it holds the same list; -1 means nothing is current and a toast
                // says so.
                int j1 = playlist.getCurrentIndex();
                if(j1 != -1)
                {
                    showTrack(j1);
                    return true;
                }
                int k1 = R.string.no_current_track;
                Toast toast3 = Toast.makeText(this, k1, 1);
                toast3.show();
            } else
            {
                int i = R.string.error_no_playlist;
                Toast toast = Toast.makeText(this, i, 1);
                toast.show();
            }
            return true;

        case R.id.share:
        {
            // Builds "title (artist, album, date) uri", where each part appears only if present
            // and the date only if DateParser accepts it. Example: title "T", artist "A", no album
            // and a parsable date give "T (A, <date>) <uri>"; with none of the three it is "T
            // <uri>".
            String s = "";
            String s2 = getTitle().toString();
            if(playlist != null)
            {
                AudioItem audioitem = playlist.getItem(currentTrackIndex);
                if(audioitem != null)
                {
                    String s3 = audioitem.title;
                    String s4 = audioitem.artist;
                    String s5 = audioitem.album;
                    String s6 = audioitem.date;
                    boolean flag;
                    boolean flag1;
                    boolean flag2;
                    if(s4 != null && s4.length() > 0)
                    {
                        flag = true;
                    } else
                    {
                        flag = false;
                    }
                    if(s5 != null && s5.length() > 0)
                    {
                        flag1 = true;
                    } else
                    {
                        flag1 = false;
                    }
                    if(s6 != null && s6.length() > 0 && DateParser.parse(s6) != null)
                    {
                        flag2 = true;
                    } else
                    {
                        flag2 = false;
                    }
                    // The parenthesis is opened only when at least one of artist, album or a
                    // parsable date exists.
                    if(flag || flag1 || flag2)
                    {
                        String s8 = s3 + " (";
                        Date date;
                        if(flag)
                        {
                            s8 = s8 + s4;
                            if(flag1)
                            {
                                s8 = s8 + ", " + s5;
                            }
                            if(flag2)
                            {
                                date = DateParser.parse(s6);
                                if(date != null)
                                {
                                    s8 = s8 + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
                                }
                            }
                        } else
                        if(flag1)
                        {
                            s8 = s8 + s5;
                            if(flag2)
                            {
                                date = DateParser.parse(s6);
                                if(date != null)
                                {
                                    s8 = s8 + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
                                }
                            }
                        } else
                        if(flag2)
                        {
                            // With only a date present, flag2 means it parses, so the text never
                            // ends in "()".
                            Date date1 = DateParser.parse(s6);
                            if(date1 != null)
                            {
                                s8 = s8 + DateUtils.formatDateTime(this, date1.getTime(), 524304);
                            }
                        }
                        s3 = s8 + ")";
                    }
                    s = s3 + " " + audioitem.uri;
                }
                // Without a playlist the screen's title is shared instead of the episode text.
                s2 = s;
            }
            // Share and preferences fall through to startActivity below; every other case returns
            // on its own.
            Intent intent3 = new Intent("android.intent.action.SEND");
            intent3.setType("text/plain");
            intent3.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, new Object[] {
                s2
            }));
            intent = intent3;
            break;
        }
            
        case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            break;

        default:
            return super.onOptionsItemSelected(menuitem);
        }
        startActivity(intent);
        return true;
    }
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
    {
		// The goto item shows only when both lists are the same, the list has a current index, and
		// it differs from the shown track. Example: showing index 2 while the service plays index
		// 5 makes it visible; showing 5 hides it.
		if(gotoTrackItem != null)
		{
			if(playlist != null && audioService != null)
			{
			    int i;
			    if(playlist.isSameAs(audioService.getPlaylist()))
			    {
			        i = 1;
			    } else
			    {
			        i = 0;
			    }
			    int j = playlist.getCurrentIndex();
			    boolean flag;
			    if(i != 0 && j != -1 && j != currentTrackIndex)
			    {
			        flag = true;
			    } else
			    {
			        flag = false;
			    }
			    gotoTrackItem.setVisible(flag);
		    } else
		    {
		        gotoTrackItem.setVisible(false);
		    }
	    }
		// Download items need downloadsEnabled, a bound cache service and a playlist; otherwise
		// all three are hidden.
		if(downloadsEnabled && audioCacheService != null && playlist != null)
        {
            boolean flag3 = false;
            String s = getCurrentFileUrl();
            AudioItem audioitem = playlist.getItem(currentTrackIndex);
            // Only a remote item that is not yet downloaded can be downloaded or cancelled.
            if(audioitem != null && audioitem.isRemote() && !audioCacheService.isDownloaded(s))
            {
                flag3 = true;
            }
            if(downloadItem != null)
            {
                downloadItem.setVisible(flag3 && canDownload(s));
            }
            if(cancelDownloadItem != null)
            {
                // Cancel also shows for a queued file, not only one downloading.
                cancelDownloadItem.setVisible(flag3 && isQueuedOrDownloading(s));
            }
            if(deleteItem != null)
            {
                // Delete depends only on the file being downloaded, not on whether it is remote.
                boolean flag4 = false;
                if(audioitem != null)
                {
                    flag4 = false;
                    if(audioCacheService.isDownloaded(getCurrentFileUrl()))
                    {
                        flag4 = true;
                    }
                }
                deleteItem.setVisible(flag4);
            }
        } else
        {
            if(downloadItem != null)
            {
                downloadItem.setVisible(false);
            }
            if(cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(false);
            }
            if(deleteItem != null)
            {
                deleteItem.setVisible(false);
            }
        }
		return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reacts to cache service broadcasts; every action but LOADED is ignored unless its URI is the
     * shown file's, so downloads of other episodes leave the screen untouched.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            if("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.LOADED".equals(s))
            {
                // LOADED is matched by cache file name instead of URI: only the shared file or
                // this section's file refreshes the menu.
                String s12 = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FILENAME");
                if(s12 != null && (s12.equals("audio_cache.dat") || s12.equals(getSectionCacheFile())))
                {
                    updateMenuItems();
                }
            } else
            if("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADING".equals(s))
            {
                // A download that starts changes which of download and cancel should show.
                String s11 = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if(s11 != null && s11.length() > 0 && s11.equals(getCurrentFileUrl()))
                {
                    updateMenuItems();
                }
            } else
            if("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADED".equals(s) || "com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ALREADY_IN_CACHE".equals(s))
            {
                // A finished download and a file already in the cache are handled alike: progress
                // bar hidden, menu and status refreshed.
                String s10 = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if(s10 != null && s10.length() > 0 && s10.equals(getCurrentFileUrl()))
                {
                    hideDownloadProgress();
                    updateMenuItems();
                    updateStatusText(CacheItem.CacheState.DOWNLOADED);
                    // The playback position is stored together with the DOWNLOADED state, so the
                    // cached copy resumes where streaming left off. Without a service on this track,
                    // only the state is written.
                    if(audioCacheService != null && playlist != null)
                    {
                        int i = -1;
                        if(isPlayingCurrentTrack())
                        {
                            i = audioService.getPosition();
                        }
                        if(i != -1)
                        {
                            audioCacheService.setValue(s10, i, CacheItem.CacheState.DOWNLOADED);
                        } else
                        {
                            audioCacheService.setState(s10, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else
            if("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DELETED".equals(s))
            {
                String s9 = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if(s9 != null && s9.length() > 0 && s9.equals(getCurrentFileUrl()))
                {
                    // The "deleted" text is temporary; the runnable below replaces it after 4.5
                    // seconds.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if(handler != null)
                    {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public final void run()
                            {
                                // The refresh prefers the player's state: playing or paused wins,
                                // and only otherwise the file's cache state is shown.
                                if(audioService != null)
                                {
                                    if(audioService.isPlaying())
                                    {
                                        updateStatusText(CacheItem.CacheState.PLAYING);
                                    } else
                                    if(audioService.isPaused())
                                    {
                                        updateStatusText(CacheItem.CacheState.PAUSED);
                                    } else
                                    if(audioCacheService != null)
                                    {
                                        updateStatusText(audioCacheService.getState(getCurrentFileUrl()));
                                    }
                                } else
                                if(audioCacheService != null)
                                {
                                    updateStatusText(audioCacheService.getState(getCurrentFileUrl()));
                                }
                                updateMenuItems();
                            }

                        }, 4500L);
                    }
                    // The toast is shown at once, alongside the temporary status text.
                    Toast toast = Toast.makeText(Podcast28918_Episode.this, context.getString(R.string.downloaded_file_deleted), 1);
                    toast.show();
                }
            } else
            if("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.CANCELLED".equals(s))
            {
                String s8 = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if(s8 != null && s8.length() > 0 && s8.equals(getCurrentFileUrl()))
                {
                    updateStatusText(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else
            if("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ERROR".equals(s))
            {
                String s7 = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if(s7 != null && s7.length() > 0 && s7.equals(getCurrentFileUrl()))
                {
                    // A non-empty error message from the broadcast is shown in full; otherwise the
                    // generic ERROR label is used.
                    String s13 = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.ERROR_MESSAGE");
                    if(s13 != null && s13.length() > 0)
                    {
                        setStatusMessage(context.getString(R.string.error_message, new Object[] {
                            s13
                        }));
                    } else
                    {
                        updateStatusText(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else
            if("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.STATUS_CHANGE".equals(s))
            {
                // STATUS_CHANGE names the file with the FILE extra, not FROM_URI.
                String s6 = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FILE");
                if(s6 != null && s6.length() > 0 && s6.equals(getCurrentFileUrl()))
                {
                    String s14 = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.STATUS");
                    if(s14 != null)
                    {
                        // The STATUS extra must be the exact name of a CacheState constant,
                        // because valueOf throws on any other text.
                        updateStatusText(CacheItem.CacheState.valueOf(s14));
                        updateMenuItems();
                    }
                }
            }
        }

    }

    /**
     * Shows raw download progress from the file downloader for the shown file, and clears it on
     * cancel or error.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            if("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.PROGRESS".equals(s))
            {
                String s8 = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if(s8 != null && s8.length() > 0 && s8.equals(getCurrentFileUrl()))
                {
                    long l = intent.getLongExtra("com.ValraDex.Humood_Al_Khudher.extra.PROGRESS_BYTES", 0L);
                    long l1 = intent.getLongExtra("com.ValraDex.Humood_Al_Khudher.extra.TOTAL_BYTES", 0L);
                    // With a known total the status reads "x of y" and the bar is scaled in the
                    // units toProgressUnits gives; without one only the byte count is shown.
                    if(l1 > 0L)
                    {
                        setStatusMessage(TimeFormatter.formatProgress(context, l, l1, context.getString(R.string.downloading_x_of_y_bytesize)));
                        int i = TimeFormatter.toProgressUnits(l);
                        int j = TimeFormatter.toProgressUnits(l1);
                        if(downloadProgress == null)
                        {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if(downloadProgress != null)
                        {
                            downloadProgress.setMax(j);
                            downloadProgress.setProgress(i);
                            // The bar stays visible only while progress is below the maximum, so
                            // the final update with progress equal to the total hides it.
                            int k = 8;
                            if(i < j)
                            {
                                k = 0;
                            }
                            downloadProgress.setVisibility(k);
                        }
                    } else
                    {
                        setStatusMessage(TimeFormatter.formatBytes(context, l, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            } else
            if("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.CANCELLED".equals(s))
            {
                String s7 = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if(s7 != null && s7.length() > 0 && s7.equals(getCurrentFileUrl()))
                {
                    updateStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else
            if("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.ERROR".equals(s))
            {
                String s6 = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
                if(s6 != null && s6.length() > 0 && s6.equals(getCurrentFileUrl()))
                {
                    String s9 = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.ERROR_MESSAGE");
                    if(s9 != null && s9.length() > 0)
                    {
                        setStatusMessage(context.getString(R.string.error_message, new Object[] {
                            s9
                        }));
                    } else
                    {
                        updateStatusText(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }

    }

    /**
     * Follows the audio service's broadcasts: state changes, position updates, track changes and
     * errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            if("com.ValraDex.Humood_Al_Khudher.broadcast.STATE_CHANGED".equals(s))
            {
                String s6 = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.STATE");
                int i = intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 0);
                AudioItem audioitem1 = (AudioItem)intent.getParcelableExtra("com.ValraDex.Humood_Al_Khudher.extra.CURRENT_ITEM");
                AudioService.PlaybackState playbackstate1;
                // Acts only for player type 2 and only when the list's current index is the shown
                // track and the broadcast item matches it; any other broadcast takes the else
                // branch below.
                if(i == 2 && playlist != null && audioitem1 != null && playlist.getCurrentIndex() == currentTrackIndex && audioitem1.isSameAs(playlist.getCurrentItem()))
                {
                    // The STATE extra must name a PlaybackState constant exactly; valueOf throws
                    // on other text and on null.
                    playbackstate1 = AudioService.PlaybackState.valueOf(s6);
                    boolean flag;
                    if(playbackstate1 == AudioService.PlaybackState.Playing)
                    {
                        flag = true;
                    } else
                    {
                        flag = false;
                    }
                    updatePlayPauseButtons(flag);
                    if(playbackstate1 == AudioService.PlaybackState.Playing)
                    {
                        updateSeekBar();
                        startBlinking();
                        // While playing, a stored cache state of the file such as DOWNLOADED is
                        // shown in preference to the plain PLAYING label.
                        updateStatusText(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
                    } else
                    if(playbackstate1 == AudioService.PlaybackState.Paused)
                    {
                        // stopBlinking starts the blink timer, so only the paused state flashes
                        // the time; startBlinking in the other branches stops it and leaves the
                        // text steady.
                        stopBlinking();
                        updateStatusText(CacheItem.CacheState.PAUSED);
                    } else
                    if(playbackstate1 == AudioService.PlaybackState.Stopped)
                    {
                        // Stopped clears the bar and time before the status is set.
                        resetProgress();
                        startBlinking();
                        updateStatusText(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
                    } else
                    if(playbackstate1 == AudioService.PlaybackState.Preparing)
                    {
                        startBlinking();
                        // "Buffering" is shown only for a remote file with no downloaded copy, or
                        // when the cache service cannot tell.
                        if(playlist != null)
                        {
                            AudioItem audioitem2 = playlist.getItem(currentTrackIndex);
                            if(audioitem2 != null && audioitem2.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(audioitem2.uri)))
                            {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    // Only Playing refreshes the goto item; the other states end here by falling
                    // out of the chain.
                    if(playbackstate1 == AudioService.PlaybackState.Playing)
                    {
                        updateGotoItem();
                        return;
                    }
                } else
                {
                    // A state for another player or another track shows this screen as idle: bar
                    // reset, play button shown, time steady.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlinking();
                    return;
                }
            } else
            if("com.ValraDex.Humood_Al_Khudher.broadcast.POSITION_CHANGED".equals(s))
            {
                String s3 = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FILE");
                // Positions for other files are ignored; the shown file's position moves the bar
                // and is stored as its resume point.
                if(isCurrentFile(s3))
                {
                    int j = intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_POSITION", 0);
                    if(findSeekBar() != null)
                    {
                        seekBar.setProgress(j);
                        setCurrentTime(TimeFormatter.format(j));
                    }
                    if(audioCacheService != null)
                    {
                        audioCacheService.setValue(s3, j);
                    }
                }
            } else
            {
                // Now-playing text is not shown on this screen, so that broadcast is dropped.
                if("com.ValraDex.Humood_Al_Khudher.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s))
                    return;
                if("com.ValraDex.Humood_Al_Khudher.broadcast.TRACK_CHANGED".equals(s))
                {
                    int k = intent.getIntExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", -1);
                    // When the service moves to another index of this same list, the screen
                    // follows it.
                    if(k != currentTrackIndex && isCurrentPlaylistPlaying())
                    {
                        showTrack(k);
                        return;
                    }
                } else
                if("com.ValraDex.Humood_Al_Khudher.broadcast.ERROR".equals(s) && audioService != null)
                {
                    // Errors are shown only while the service is bound.
                    updateStatusText(CacheItem.CacheState.ERROR);
                    return;
                }
            }
        }

    }

    /**
     * Returns the file's cache state, or the fallback when there is no cache service or the state
     * is NONE. Example: a file marked DOWNLOADED returns DOWNLOADED; an unknown file with fallback
     * PLAYING returns PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(String file, CacheItem.CacheState state)
    {
        CacheItem.CacheState cachestate;
        if(audioCacheService != null)
        {
            cachestate = audioCacheService.getState(file);
        } else
        {
            cachestate = CacheItem.CacheState.NONE;
        }
        if(cachestate != CacheItem.CacheState.NONE)
        {
            return cachestate;
        } else
        {
            return state;
        }
    }

    private void startAudioService(Intent intent)
    {
        // Starting before binding keeps the service running after onStop unbinds; when already
        // connected, only the bar is refreshed.
        startService(intent);
        if(!audioServiceConnected)
        {
            audioServiceBinding = true;
            bindService(intent, audioServiceConnection, 1);
            return;
        }
        updateSeekBar();
    }

    /**
     * Does nothing unless a playlist exists and the shown index is valid in it.
     */
    private void startPlayback(PlaybackMode mode)
    {
        if(playlist != null && playlist.isValidIndex(currentTrackIndex))
        {
            if(audioService != null)
            {
                // The service gets this list, the player type and the active flag before the PLAY
                // intent reaches it.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem audioitem = playlist.getItem(currentTrackIndex);
            if(audioitem != null)
            {
                // Local files and assets play at once in the else branch below; remote, non-live
                // items go through the cache decisions.
                if(!audioitem.isLocalFile() && !audioitem.isAsset())
                {
                    if(!audioitem.isLiveStream() && audioitem.isRemote())
                    {
                        // Remote playback needs the cache service; without it a toast reports that
                        // the cache cannot be reached.
                        if(audioCacheService != null)
                        {
                            // A downloaded copy plays at once from the cache, whatever the mode.
                            if(audioCacheService.isDownloaded(audioitem.uri))
                            {
                                Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", currentTrackIndex);
                                intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
                                // The bar's position becomes the start point and is saved as the
                                // file's resume value; a bar dragged while stopped therefore sets
                                // where playback begins.
                                int position = getSeekPosition();
                                intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_TO", position);
                                audioCacheService.setValue(audioitem.uri, position);
                                updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                startAudioService(intent);
                                return;
                            }
                            // Stream mode plays from the URI; the status reads PLAYING only if the
                            // service already plays this file from the cache.
                            if(mode == PlaybackMode.STREAM)
                            {
                                Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", currentTrackIndex);
                                intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
                                int position = getSeekPosition();
                                intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_TO", position);
                                audioCacheService.setValue(audioitem.uri, position);
                                updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                                startAudioService(intent);
                                return;
                            }
                            // Download mode: the file is fetched with autoplay on, and playback
                            // starts from the cache once it arrives (the play intent is sent then). Already queued, downloading
                            // or downloaded files are refused by canDownload, and nothing is
                            // started for them.
                            if(canDownload(audioitem.uri))
                            {
                                String url = audioitem.uri;
                                if(url != null && url.length() > 0)
                                {
                                    if(StorageUtils.isExternalStorageAvailable())
                                    {
                                        audioCacheService.setValue(audioitem.uri, getSeekPosition());
                                        // A download that cannot be started is reported with a
                                        // toast; either way the method ends here.
                                        if(!audioCacheService.download(url, false, true, getPlayPendingIntent(playlist, currentTrackIndex, audioitem.title, RequestCodes.next())))
                                        {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, 1).show();
                                        }
                                        return;
                                    }
                                    // Without external storage nothing is downloaded.
                                    Toast.makeText(this, R.string.error_external_storage_not_available, 1).show();
                                }
                                return;
                            }
                        } else
                        {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, 1).show();
                        }
                    }
                } else
                {
                    // Local and asset items always play directly, the cache service only storing
                    // the start position when bound.
                    Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TRACK_INDEX", currentTrackIndex);
                    intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PLAYER_TYPE", 2);
                    int position = getSeekPosition();
                    intent.putExtra("com.ValraDex.Humood_Al_Khudher.extra.SEEK_TO", position);
                    if(audioCacheService != null)
                    {
                        audioCacheService.setValue(audioitem.uri, position);
                    }
                    updateStatusText(CacheItem.CacheState.PLAYING);
                    startAudioService(intent);
                }
            }
        }
    }

    private void setTotalTime(String timeString)
    {
        // Looked up lazily and kept for later calls.
        if(totalTimeText == null)
        {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeText != null)
        {
            totalTimeText.setText(timeString);
        }
    }

    private void setCurrentTime(String timeString)
    {
        if(currentTimeText == null)
        {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeText != null)
        {
            currentTimeText.setText(timeString);
        }
    }

    private void updateStatusFor(String url)
    {
        // Without the cache service the status line is left as it is.
        if(audioCacheService != null)
        {
            CacheItem.CacheState cachestate = audioCacheService.getState(url);
            updateStatusText(cachestate);
        }
    }

    private void updateStatusText(CacheItem.CacheState state)
    {
        if(statusText == null)
        {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if(statusText != null)
        {
            // STOPPED and READY clear the line; every other state shows its label.
            if(state != CacheItem.CacheState.STOPPED && state != CacheItem.CacheState.READY)
            {
                statusText.setText(state.getLabel(this));
            } else
            {
                statusText.setText("");
            }
        }
    }

    /**
     * Shows free text such as progress or an error; the next updateStatusText call replaces it.
     */
    private void setStatusMessage(String statusMessage)
    {
        if(statusText == null)
        {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if(statusText != null)
        {
            statusText.setText(statusMessage);
        }
    }

    /**
     * Visible only when a track is shown, the service holds this list and the list's current index
     * is not the shown track; the menu is redrawn only when visibility changes.
     */
    private void updateGotoItem()
    {
        if(gotoTrackItem != null)
        {
            boolean flag = gotoTrackItem.isVisible();
            boolean flag1 = false;
            if(audioService != null)
            {
                int i = currentTrackIndex;
                // Flips the comparison, so flag1 is true when a track is shown.
                flag1 = i == -1 ^ true;
                if(flag1)
                {
                    flag1 = isCurrentPlaylistPlaying();
                    if(flag1)
                    {
                        flag1 = isCurrentTrack() ^ true;
                    }
                }
            }
            if(flag != flag1)
            {
                gotoTrackItem.setVisible(flag1);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Applies the same visibility rules for the download, cancel and delete items, but redraws the
     * menu only when one actually changed.
     */
    private void updateMenuItems()
    {
        boolean flag = false;
        if(audioCacheService != null && playlist != null)
        {
            String s = getCurrentFileUrl();
            boolean flag1 = false;
            AudioItem audioitem = playlist.getItem(currentTrackIndex);
            if(audioitem != null && audioitem.isRemote() && !audioCacheService.isDownloaded(s))
            {
                flag1 = true;
            }
            if(downloadItem != null)
            {
                boolean flag2 = downloadItem.isVisible();
                boolean flag4 = false;
                if(flag1)
                {
                    flag4 = canDownload(s);
                }
                if(flag2 != flag4)
                {
                    downloadItem.setVisible(flag4);
                    flag = true;
                }
            }
            if(cancelDownloadItem != null)
            {
                boolean flag3 = cancelDownloadItem.isVisible();
                // Here cancel needs the DOWNLOADING state itself.
                boolean flag6 = flag1 && isDownloading(s);
                if(flag3 != flag6)
                {
                    cancelDownloadItem.setVisible(flag6);
                    flag = true;
                }
            }
            if(deleteItem != null)
            {
                boolean flag7 = deleteItem.isVisible();
                boolean flag8 = false;
                if(audioitem != null && audioCacheService.isDownloaded(getCurrentFileUrl()))
                {
                    flag8 = true;
                }
                if(flag7 != flag8)
                {
                    deleteItem.setVisible(flag8);
                    flag = true;
                }
            }
        } else
        {
            // Without the cache service or playlist, any visible download item is hidden.
            if(downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                flag = true;
            }
            if(cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                flag = true;
            }
            if(deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                flag = true;
            }
        }
        if(flag)
        {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Compares with the playlist's own current index, not the service's.
     */
    private boolean isCurrentTrack()
    {
        return playlist != null && playlist.getCurrentIndex() == currentTrackIndex;
    }

    /**
     * True whenever the bound service holds a list that isSameAs this one, whether or not anything
     * is playing.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private int getSeekPosition()
    {
        // Without a bar the start position is 0.
        if(findSeekBar() != null)
        {
            return seekBar.getProgress();
        } else
        {
            return 0;
        }
    }

    private SeekBar findSeekBar()
    {
        // Looked up only while the field is null, unlike updateSeekBar, which always looks it up
        // again.
        if(seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private void updateSeekBar()
    {
        // Always looked up again, so it works after onStop cleared the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null && audioService != null)
        {
            boolean flag;
            if(playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrackIndex)
            {
                flag = true;
            } else
            {
                flag = false;
            }
            // A prepared service on the shown track gives the live duration and position;
            // otherwise the bar shows the resume point stored in the cache.
            if(audioService.isPrepared() && flag)
            {
                seekBar.setMax(audioService.getDuration());
                int k = audioService.getPosition();
                String s3;
                if(k > 0)
                {
                    seekBar.setProgress(k);
                    s3 = TimeFormatter.format(k);
                } else
                {
                    seekBar.setProgress(0);
                    s3 = "0:00";
                }
                setCurrentTime(s3);
                int l = audioService.getDuration();
                String s4;
                if(l > 0)
                {
                    s4 = TimeFormatter.format(l);
                } else
                {
                    s4 = "0:00";
                }
                setTotalTime(s4);
                if(audioService.isPlaying())
                {
                    // Kicks off the once-a-second poller while playing.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else
            {
                AudioItem audioitem;
                if(playlist != null)
                {
                    audioitem = playlist.getItem(currentTrackIndex);
                } else
                {
                    audioitem = null;
                }
                if(audioCacheService != null && audioitem != null)
                {
                    int i = audioCacheService.getValue(audioitem.uri);
                    String s5;
                    if(i > 0)
                    {
                        seekBar.setProgress(i);
                        s5 = TimeFormatter.format(i);
                    } else
                    {
                        seekBar.setProgress(0);
                        s5 = "0:00";
                    }
                    setCurrentTime(s5);
                } else
                {
                    seekBar.setProgress(0);
                }
            }
            // A new listener replaces the old one on every call.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekbar2, int j, boolean flag2)
                {
                    // Only changes made by the user count: they seek the service when it plays the
                    // shown track, and always update the time and the stored resume point.
                    if(flag2 && audioService != null)
                    {
                        boolean flag3 = false;
                        if(playlist != null)
                        {
                            flag3 = playlist.isSameAs(audioService.getPlaylist());
                        }
                        if(flag3 && audioService.currentTrackIndex == currentTrackIndex)
                        {
                            audioService.seekTo(j);
                        }
                        setCurrentTime(TimeFormatter.format(j));
                        if(audioCacheService != null)
                        {
                            audioCacheService.setValue(getCurrentFileUrl(), j);
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekbar2)
                {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekbar2)
                {
                }
            });
            // The pause button shows only when the service plays and is on the shown track.
            updatePlayPauseButtons(audioService.isPlaying() && flag);
        }
    }

    /**
     * Despite its name, the flag means playing: true shows pause, hides play and sends clicks on
     * the buttons area to pause; false does the opposite.
     */
    private void updatePlayPauseButtons(boolean waitingForSeek)
    {
        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if(buttonsView != null)
        {
            buttonsView.setOnClickListener(waitingForSeek ? pauseClickListener : playClickListener);
        }
        if(playButton != null)
        {
            playButton.setVisibility(waitingForSeek ? 8 : 0);
        }
        if(pauseButton != null)
        {
            pauseButton.setVisibility(waitingForSeek ? 0 : 8);
        }
    }
 
    private void hideDownloadProgress()
    {
        if(downloadProgress == null)
        {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if(downloadProgress != null)
        {
            downloadProgress.setVisibility(8);
        }
    }

    /**
     * Adds an entry only when its id is not yet in the menu, so ids the base class already added
     * are not doubled.
     */
    private static void addMenuItemIfMissing(ContextMenu contextmenu, int i, int j)
    {
        if(contextmenu.findItem(i) == null)
        {
            contextmenu.add(0, i, 0, j);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextmenu, View view, ContextMenu.ContextMenuInfo contextmenuinfo)
    {
        super.onCreateContextMenu(contextmenu, view, contextmenuinfo);
        if(contextmenu == null)
        {
            return;
        }
        // The context menu lists play, pause, stop, stream, download and delete choices with ids
        // 11 to 19, and onContextItemSelected handles the same ids.
        contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
        if(audioCacheService != null && playlist != null)
        {
            AudioItem audioitem = playlist.getItem(currentTrackIndex);
            if(audioitem != null && audioitem.isRemote() && !audioCacheService.isDownloaded(getCurrentFileUrl()))
            {
                // Both download choices need downloadsEnabled and a file that canDownload accepts.
                if(Podcast28918_Episode.downloadsEnabled && canDownload(getCurrentFileUrl()))
                {
                    addMenuItemIfMissing(contextmenu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(contextmenu, 12, R.string.audio_context_menu_download);
                }
                if(isQueuedOrDownloading(getCurrentFileUrl()))
                {
                    addMenuItemIfMissing(contextmenu, 13, R.string.audio_context_menu_cancel_download);
                }
                String s = getCurrentFileUrl();
                CacheItem.CacheState cachestate;
                boolean canStream;
                // Stream is offered only while the file is not already streaming, downloading,
                // downloaded, playing or paused.
                if(audioCacheService != null && (cachestate = audioCacheService.getState(s)) != CacheItem.CacheState.STREAMING
                        && cachestate != CacheItem.CacheState.DOWNLOADING && cachestate != CacheItem.CacheState.DOWNLOADED
                        && cachestate != CacheItem.CacheState.PLAYING && cachestate != CacheItem.CacheState.PAUSED)
                {
                    canStream = true;
                } else
                {
                    canStream = false;
                }
                if(canStream)
                {
                    addMenuItemIfMissing(contextmenu, 14, R.string.audio_context_menu_stream);
                }
                if(isPlayingCurrentTrack() && audioService.isPlaying())
                {
                    addMenuItemIfMissing(contextmenu, 16, R.string.audio_context_menu_pause);
                }
                if(isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItemIfMissing(contextmenu, 17, R.string.audio_context_menu_stop);
                }
            } else
            if(audioService == null)
            {
                // With no service, isPlayingCurrentTrack is false, so play is always offered.
                if(!isPlayingCurrentTrack() || !audioService.isPlaying())
                {
                    addMenuItemIfMissing(contextmenu, 15, R.string.audio_context_menu_play);
                }
            } else
            {
                // Play shows unless the shown track is playing; pause only when it is; stop when
                // it is playing or paused.
                if(!isPlayingCurrentTrack() || !audioService.isPlaying())
                {
                    addMenuItemIfMissing(contextmenu, 15, R.string.audio_context_menu_play);
                }
                if(isPlayingCurrentTrack() && audioService.isPlaying())
                {
                    addMenuItemIfMissing(contextmenu, 16, R.string.audio_context_menu_pause);
                }
                if(isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItemIfMissing(contextmenu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind is offered once the bar has moved past 0.
            if(seekBar != null && seekBar.getProgress() > 0)
            {
                addMenuItemIfMissing(contextmenu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete is offered for any downloaded file, remote or not.
            if(audioCacheService.isDownloaded(getCurrentFileUrl()))
            {
                addMenuItemIfMissing(contextmenu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        // Stream and play break to the analytics call at the end; download-and-play does too only
        // when the item exists; the rest return at once.
        switch(menuitem.getItemId())
        {
        case 12: // '\f'
            if(audioCacheService != null)
            {
                audioCacheService.download(getCurrentFileUrl(), false);
                return true;
            }
            Intent intent1 = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent1.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", getCurrentFileUrl());
            intent1.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY", false);
            startService(intent1);
            return true;

        case 13: // '\r'
            if(audioCacheService != null)
            {
                audioCacheService.cancelDownload(getCurrentFileUrl());
            }
            return true;

        case 14: // '\016'
            // Stream ignores the preferred mode and always streams.
            startPlayback(PlaybackMode.STREAM);
            break;

        case 15: // '\017'
            startPlayback(playbackMode);
            break;

        case 16: // '\020'
            if(isPlayingCurrentTrack())
            {
                pausePlayback();
            }
            return true;

        case 17: // '\021'
            if(isCurrentPlaylistPlaying())
            {
                Intent intent = new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
            return true;

        case 18: // '\022'
            // Rewind behaves like the options menu rewind.
            if(isCurrentPlaylistPlaying())
            {
                audioService.seekTo(0);
                if(audioCacheService != null && playlist != null)
                {
                    AudioItem audioitem1 = playlist.getCurrentItem();
                    if(audioitem1 != null)
                    {
                        audioCacheService.setValue(audioitem1.uri, 0);
                    }
                }
                if(findSeekBar() != null && isPlayingCurrentTrack())
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            return true;

        case 11: // '\013'
            if(playlist != null)
            {
                AudioItem audioitem = playlist.getItem(currentTrackIndex);
                if(audioitem != null)
                {
                    // The pending intent plays this track once the download completes; without the
                    // service the same pending intent goes in the DOWNLOAD intent with autoplay
                    // on.
                    int i = RequestCodes.next();
                    PendingIntent pendingintent = getPlayPendingIntent(playlist, currentTrackIndex, audioitem.title, i);
                    if(audioCacheService != null)
                    {
                        audioCacheService.download(getCurrentFileUrl(), false, true, pendingintent);
                    } else
                    {
                        Intent intent2 = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent2.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", getCurrentFileUrl());
                        intent2.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY", true);
                        intent2.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY_INTENT", pendingintent);
                        startService(intent2);
                    }
                    break;
                }
            }
            return true;

        case 19: // '\023'
            if(audioCacheService != null)
            {
                audioCacheService.delete(getCurrentFileUrl());
            } else
            {
                Intent intent3 = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent3.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", getCurrentFileUrl());
                startService(intent3);
            }
            return true;

        default:
            return super.onContextItemSelected(menuitem);
        }
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * False without the cache service or for files that are queued, downloading, downloaded or
     * playing; every other state returns true. Example: a file marked CANCELLED can be downloaded
     * again.
     */
    private boolean canDownload(String file)
    {
        boolean flag;
        if(audioCacheService == null)
        {
            flag = false;
        } else
        {
            CacheItem.CacheState cachestate = audioCacheService.getState(file);
            if(cachestate == CacheItem.CacheState.QUEUED || cachestate == CacheItem.CacheState.DOWNLOADING || cachestate == CacheItem.CacheState.DOWNLOADED || cachestate == CacheItem.CacheState.PLAYING)
            {
                return false;
            }
            flag = true;
        }
        return flag;
    }

    /**
     * True only for the DOWNLOADING state.
     */
    private boolean isDownloading(String file)
    {
        boolean flag;
        if(audioCacheService == null)
        {
            flag = false;
        } else
        {
            CacheItem.CacheState cachestate = audioCacheService.getState(file);
            if(cachestate == CacheItem.CacheState.DOWNLOADING)
            {
                return true;
            }
            flag = false;
        }
        return flag;
    }

    /**
     * True for QUEUED or DOWNLOADING.
     */
    private boolean isQueuedOrDownloading(String file)
    {
        boolean flag;
        if(audioCacheService == null)
        {
            flag = false;
        } else
        {
            CacheItem.CacheState cachestate = audioCacheService.getState(file);
            if(cachestate == CacheItem.CacheState.QUEUED || cachestate == CacheItem.CacheState.DOWNLOADING)
            {
                return true;
            }
            flag = false;
        }
        return flag;
    }

    /**
     * True when the service holds this list and sits on the shown index, whatever its playback
     * state.
     */
    private boolean isPlayingCurrentTrack()
    {
        if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrackIndex)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * NONE when the cache service is not bound.
     */
    private CacheItem.CacheState getCacheState(String file)
    {
        if(audioCacheService != null)
        {
            CacheItem.CacheState cachestate = audioCacheService.getState(file);
            return cachestate;
        } else
        {
            return CacheItem.CacheState.NONE;
        }
    }

    private void restoreProgress(String file)
    {
        // Only a positive stored value moves the bar, so a zero or missing value leaves it
        // unchanged.
        if(audioCacheService != null)
        {
            int i = audioCacheService.getValue(file);
            if(i > 0 && findSeekBar() != null)
            {
                seekBar.setProgress(i);
                setCurrentTime(TimeFormatter.format(i));
            }
        }
    }

    private void pausePlayback()
    {
        if(audioService == null || playlist == null)
        {
            return;
        }
        // Pauses only when the service is on this screen's list and track; the file is marked
        // PAUSED in the cache before the intent goes out.
        if(playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrackIndex)
        {
            if(audioCacheService != null)
            {
                audioCacheService.setState(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
            }
            startService(new Intent("com.ValraDex.Humood_Al_Khudher.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Stops the blink timer and leaves the time text visible; it needs the time text to be looked
     * up already.
     */
    private void startBlinking()
    {
        if(blinkTimer != null && currentTimeText != null)
        {
            blinkTimer.stop();
            currentTimeText.setVisibility(0);
        }
    }

    /**
     * Starts the blink timer, which makes the time text flash.
     */
    private void stopBlinking()
    {
        if(blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    private BlinkTimer blinkTimer;
	
	/**
	 * Sets the bar to 0 and the time to "0:00" even when the service is elsewhere.
	 */
	private void resetProgress()
	{
	    if(seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if(seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

	/**
	 * Brings the buttons, seek bar and status in line with the service's current state. It does
	 * nothing with no service bound, and only shows idle buttons when it holds another track.
	 */
	private void syncPlaybackState()
	{
	    if(audioService != null)
	    {
	        // With the service on another track the buttons show play and the time stays steady.
	        boolean flag = isPlayingCurrentTrack();
	        updatePlayPauseButtons(audioService.isPlaying() && flag);
	        if(!flag)
	        {
	            startBlinking();
	            return;
	        }
	        // The branches match those of the STATE_CHANGED handler, so a track shown later looks
	        // as a broadcast would have left it.
	        AudioService.PlaybackState playbackstate = audioService.getState();
	        if(playbackstate == AudioService.PlaybackState.Playing)
	        {
	            updateSeekBar();
	            startBlinking();
	            updateStatusText(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
	        } else
	        if(playbackstate == AudioService.PlaybackState.Paused)
	        {
	            stopBlinking();
	            updateStatusText(CacheItem.CacheState.PAUSED);
	        } else
	        if(playbackstate == AudioService.PlaybackState.Stopped)
	        {
	            resetProgress();
	            startBlinking();
	            updateStatusText(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
	        } else
	        if(playbackstate == AudioService.PlaybackState.Preparing)
	        {
	            startBlinking();
	            if(playlist != null)
	            {
	                AudioItem audioitem = playlist.getItem(currentTrackIndex);
	                if(audioitem != null && audioitem.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(audioitem.uri)))
	                {
	                    setStatusMessage(getString(R.string.buffering));
	                }
	            }
	        }
	    }
	}

	/**
	 * Ignores an index the playlist has no item for, leaving the shown track as it was; otherwise
	 * it sets currentTrackIndex first, because the helpers called below all read it.
	 */
	private void showTrack(int i)
	{
		if(playlist == null)
        {
            return;
        }
        AudioItem audioitem1 = playlist.getItem(i);
        if(audioitem1 == null)
        {
            return;
        }
        currentTrackIndex = i;
        String s = audioitem1.title;
        String s1 = audioitem1.description;
        String s4 = "";
        // A date DateParser accepts is shown relative to now with a one-minute resolution; one it
        // rejects is shown as raw text.
        if(audioitem1.date != null && audioitem1.date.length() > 0)
        {
            Date date = DateParser.parse(audioitem1.date);
            Date date2 = new Date();
            if(date != null)
            {
                s4 = DateUtils.getRelativeTimeSpanString(date.getTime(), date2.getTime(), 60000L, 327680).toString();
            } else
            {
                s4 = audioitem1.date;
            }
        }
        TextView textview = (TextView)findViewById(R.id.title_text);
        if(textview != null)
        {
            textview.setText(s);
        }
        TextView textview2 = (TextView)findViewById(R.id.track_text);
        if(currentTrackIndex != -1 && playlist != null)
        {
            // The count is one-based: index 0 in a list of 12 passes 1 and 12 to x_of_y.
            String s8 = getString(R.string.x_of_y, new Object[] {
                Integer.valueOf(currentTrackIndex + 1), Integer.valueOf(playlist.size())
            });
            if(textview2 != null)
            {
                textview2.setText(s8);
                textview2.setVisibility(0);
            }
        } else
        if(textview2 != null)
        {
            textview2.setVisibility(8);
        }
        TextView textview7 = (TextView)findViewById(R.id.date_text);
        if(s4 != null && s4.length() > 0)
        {
            if(textview7 != null)
            {
                textview7.setText(s4);
                textview7.setVisibility(0);
            }
        } else
        if(textview7 != null)
        {
            textview7.setVisibility(8);
        }
        TextView textview8 = (TextView)findViewById(R.id.description_text);
        if(textview8 != null)
        {
            String s2;
            // A missing description shows the no_description string.
            if(s1 != null)
            {
                s2 = s1;
            } else
            {
                s2 = getString(R.string.no_description);
            }
            textview8.setText(s2);
        }
        TextView textview11 = (TextView)findViewById(R.id.artist_heading);
        View view = findViewById(R.id.artist_line);
        TextView textview12 = (TextView)findViewById(R.id.artist_text);
        String s3 = "";
        if(s3.length() > 0)
        {
            if(textview11 != null)
            {
                textview11.setVisibility(0);
            }
            if(view != null)
            {
                view.setVisibility(0);
            }
            if(textview12 != null)
            {
                textview12.setText(s3);
                textview12.setVisibility(0);
            }
        } else
        {
            if(textview11 != null)
            {
                textview11.setVisibility(8);
            }
            if(view != null)
            {
                view.setVisibility(8);
            }
            if(textview12 != null)
            {
                textview12.setVisibility(8);
            }
        }
        updateStatusFor(audioitem1.uri);
        // The download bar stays only while this file is downloading.
        if(getCacheState(audioitem1.uri) != CacheItem.CacheState.DOWNLOADING)
        {
            hideDownloadProgress();
        }
        // A positive duration sets the total time and scales the bar by 1000, so 90 gives a
        // maximum of 90000.
        if(audioitem1.duration > 0)
        {
            setTotalTime(TimeFormatter.formatSeconds(audioitem1.duration));
            if(findSeekBar() != null)
            {
                seekBar.setMax(audioitem1.duration * 1000);
            }
        }
        // Restore, menu refresh and sync run after the index is set, so all of them work on the
        // new track.
        restoreProgress(audioitem1.uri);
        updateGotoItem();
        updateMenuItems();
        syncPlaybackState();
        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(AppUtils.getActivityName(this, contentId)).append(")");
    }

    /**
     * Posted by updateSeekBar and reposted by itself while the service plays.
     */
    private Runnable progressUpdater;

    /**
     * Both connections are built in the constructor and bound in onStart.
     */
    private ServiceConnection cacheServiceConnection;
    private ServiceConnection audioServiceConnection;
	
}
