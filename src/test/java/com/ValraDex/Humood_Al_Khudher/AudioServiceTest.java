/*
 * Drives the playback service the way a screen would: before each request it hands the service the
 * section's four-episode playlist, then sends a play, pause, next or stop intent. A local receiver
 * records every broadcast and the sequence of states. Robolectric's shadow media player plays the
 * tracks, and idling the main looper's clock moves it forward, so positions, completions and data
 * source errors happen on demand. The last test sends a play request for a list the service does
 * not hold; the service gets that list through the section's playlist manager and a saved list
 * file.
 */
package com.ValraDex.Humood_Al_Khudher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.ValraDex.Humood_Al_Khudher.";
    private static final String MANAGER = P + "Podcast28918.PlaylistManager.";

    private Application app;
    private AudioService service;
    private Playlist playlist;
    /**
     * Only STATE_CHANGED broadcasts add to this, in arrival order, so a test can compare the whole
     * sequence.
     */
    private final List<String> states = new ArrayList<>();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = AndroidHost.boot();
        service = AndroidHost.service(AudioService.class);
        playlist = expanded();
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.POSITION_CHANGED");
        filter.addAction(P + "broadcast.TRACK_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                if (intent.getAction().endsWith("STATE_CHANGED")) {
                    states.add(intent.getStringExtra(P + "extra.STATE"));
                }
            }
        }, filter);
    }

    /** The section's four episodes (its feed expanded from the podcast host, plus its direct file). */
    private Playlist expanded() {
        Resources res = app.getResources();
        // Built from the same resource arrays as the section, so the builder expands the feed
        // entry; the builder can return null when an expansion fails.
        return new Playlist.PlaylistBuilder("Podcast28918/podcast_playlist_1", "Podcast 3").addTracks(
                res.getStringArray(R.array.Podcast28918_track_files), res.getStringArray(R.array.Podcast28918_track_titles),
                res.getStringArray(R.array.Podcast28918_track_descriptions),
                res.getStringArray(R.array.Podcast28918_track_types)).build();
    }

    /** As a screen does: hands over its list, then sends the action. */
    private void send(String action, int trackIndex, int seekTo) {
        // Handing over the list, player type 2 and the active flag before every intent keeps each
        // request working on the same playlist object the test asserts against.
        service.setPlaylist(playlist);
        service.playerType = 2;
        service.setActive(true);
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index or seek leaves that extra out, so passing -1 means the request carries
        // none.
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex).putExtra(P + "extra.PLAYER_TYPE", 2);
        }
        if (seekTo >= 0) {
            intent.putExtra(P + "extra.SEEK_TO", seekTo);
        }
        app.startService(intent);
        AndroidHost.pump();
    }

    private static void run(Duration time) {
        // Advancing the main looper's clock is what moves the shadow player and its position
        // updates forward.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private Intent last(String broadcast) {
        // Keeps scanning to the end so the latest matching broadcast wins; returns null when none
        // arrived.
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "broadcast." + broadcast)) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void playsPausesResumesMovesOnAndStopsBroadcastingEachState() {
        send(service.getPlayAction(), 1, 5000);
        run(Duration.ofMillis(100));
        assertTrue(service.isPlaying() && service.isStreaming());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, playlist.state);
        run(Duration.ofSeconds(2));
        Intent position = last("POSITION_CHANGED");
        assertEquals(playlist.getUri(1), position.getStringExtra(P + "extra.FILE"));
        // Playback began at the 5000 ms seek and the clock has since moved more than 2 seconds, so
        // the reported position must be at least 6000.
        assertTrue(position.getIntExtra(P + "extra.SEEK_POSITION", 0) >= 6000);

        send(service.getPauseAction(), -1, -1);
        int paused = service.getPosition();
        send(service.getPlayAction(), 1, -1);
        // Play with the same index and no seek resumes where the pause left off rather than
        // restarting the track.
        assertEquals(paused, service.getPosition());
        send(service.getNextAction(), -1, -1);
        run(Duration.ofMillis(100));
        assertEquals(2, service.currentTrackIndex);
        assertEquals(2, last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals(playlist.getItem(2).title, service.getNowPlayingText());
        send(service.getStopAction(), -1, -1);

        // Resuming goes straight to Playing, while moving to the next track prepares again; that
        // is why the second Preparing appears only after next.
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Preparing", "Playing", "Stopped"), states);
        assertEquals(2, last("STATE_CHANGED").getIntExtra(P + "extra.PLAYER_TYPE", 0));
        assertTrue(service.isStopped() && !service.isStreaming() && service.getPosition() == -1);
        assertEquals(AudioService.PlaybackState.Stopped, playlist.state);
    }

    @Test
    public void completionStopsAfterTheLastTrackUnlessRepeatingAll() {
        send(service.getPlayAction(), 3, -1);
        // Index 3 is the last of the four tracks, and 61 seconds of clock let it play to
        // completion.
        run(Duration.ofSeconds(61));
        assertTrue(service.isStopped());
        assertEquals(3, service.currentTrackIndex);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Setting the mode on the service writes it through to the playlist the service holds.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        send(service.getPlayAction(), 3, -1);
        run(Duration.ofSeconds(61));
        assertTrue(service.isPlaying());
        // With ALL_TRACKS, completing the last track wraps to index 0 and playback continues.
        assertEquals(0, service.currentTrackIndex);
    }

    @Test
    public void aDataSourceErrorStopsAndBroadcastsError() {
        // The shadow player throws this IOException when the first track's uri is set as its data
        // source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(0)), new IOException("unreachable"));
        send(service.getPlayAction(), 0, -1);
        assertTrue(service.isStopped());
        // The failure ends playback before any Preparing state is broadcast.
        assertEquals(List.of("Stopped"), states);
        assertEquals(app.getString(R.string.audio_error_unable_to_play, playlist.getItem(0).title),
                last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    /**
     * A finished download's play intent (the list screen's PendingIntent) for a list the service
     * does not hold: the service has the section's manager load the saved list, then plays the track.
     */
    @Test
    public void loadsTheListItDoesNotHoldThroughTheManagerThenPlaysTheTrack() throws Exception {
        // commit writes synchronously, so the stored repeat mode is in place before the service
        // reads it.
        app.getSharedPreferences(P + "SoundBoardActivity", Context.MODE_PRIVATE).edit()
                .putString("REPEAT_MODE", "ALL_TRACKS").commit();
        Podcast28918_PlaylistManager.setCurrentPlaylist(playlist);
        app.startService(new Intent(MANAGER + "action.SAVE", null, app, Podcast28918_PlaylistManager.class)
                .putExtra(P + "PlaylistManager.extra.FILENAME", "Podcast28918_playlist.json"));
        AndroidHost.pump();
        // Clearing the manager's current list forces the service to load the saved file instead of
        // reusing a list in memory.
        Podcast28918_PlaylistManager.setCurrentPlaylist(null);

        Podcast28918.getPlayPendingIntent(app, playlist, 2, playlist.getItem(2).title, RequestCodes.next()).send();
        AndroidHost.await("the loaded list playing", 5000, () -> service.isPlaying());
        assertEquals(playlist.id, service.getPlaylist().id);
        assertSame(Podcast28918_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        // ALL_TRACKS matches the preference written at the start of the test.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        assertEquals(2, service.currentTrackIndex);
    }
}
