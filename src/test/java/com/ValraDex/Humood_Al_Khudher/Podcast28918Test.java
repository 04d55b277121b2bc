/*
 * Opens section 28918 from the launcher before each test, then drives its list screen through the
 * menu, row context items, transport buttons and row taps. Each test checks what results in the
 * playback service, the episode screen or the preferences screen. Screens and AndroidHost do the
 * navigation and waiting, and the opened list activity is kept in the list field for the test.
 */
package com.ValraDex.Humood_Al_Khudher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.ListPreference;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The first section, through the app as it starts: launcher → Podcast28918 → its episode screen. */
@RunWith(RobolectricTestRunner.class)
public class Podcast28918Test {
    /**
     * Set afresh in setUp, so each test begins on a newly opened section screen.
     */
    private Activity list;

    @Before
    public void setUp() throws Exception {
        AndroidHost.boot();
        list = Screens.openSection(28918);
    }

    @Test
    public void listsTheFeedsEpisodesAndRefreshExpandsItAgain() {
        assertEquals("Podcast 3, episode 1", Screens.rowTitle(list, 0));
        assertEquals("Podcast 3, introduction", Screens.rowTitle(list, 3));
        // The adapter's first item is kept to compare by identity, since the test expects a new
        // expansion to give a different object even though the titles stay the same.
        Object before = ((AudioListAdapter) Screens.recycler(list).getAdapter()).getItem(0);

        shadowOf(list).clickMenuItem(R.id.refresh);
        AndroidHost.await("the list expanded again", 10000,
                () -> ((AudioListAdapter) Screens.recycler(list).getAdapter()).getItem(0) != before);
        // Refresh expands the feed to the same four episodes.
        assertEquals(4, Screens.rows(list));
    }

    @Test
    public void trackInfoShowsTheArtistOfTheEpisodesFile() {
        Screens.trackInfoShowsTheArtist(list, 28918);
    }

    @Test
    public void upReturnsToTheLauncher() {
        shadowOf(list).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // Up both starts the launcher and finishes the list screen.
        assertTrue(list.isFinishing());
    }

    @Test
    public void streamFromARowPlaysItAndPauseAndStopActOnIt() {
        // Row indexes start at zero, so row 2 is the third episode, whose title the next check
        // expects.
        Screens.contextItem(list, Screens.STREAM, 2);
        Screens.awaitPlaying(2);
        assertEquals("Podcast 3, episode 3", Screens.player().getCurrentItem().title);

        Screens.contextItem(list, Screens.PAUSE, 2);
        assertTrue(Screens.player().isPaused());
        Screens.contextItem(list, Screens.STOP, 2);
        assertTrue(Screens.player().isStopped());
    }

    @Test
    public void theTransportButtonsDriveTheService() {
        list.findViewById(R.id.play).performClick();
        // The pump after each click lets the request the click triggered reach the service before
        // the check.
        AndroidHost.pump();
        Screens.awaitPlaying(0);
        list.findViewById(R.id.next).performClick();
        AndroidHost.pump();
        // Next from row 0 moves to row 1, and previous returns to row 0.
        Screens.awaitPlaying(1);
        list.findViewById(R.id.prev).performClick();
        AndroidHost.pump();
        Screens.awaitPlaying(0);
        list.findViewById(R.id.pause).performClick();
        AndroidHost.pump();
        assertTrue(Screens.player().isPaused());
        list.findViewById(R.id.stop).performClick();
        AndroidHost.pump();
        assertTrue(Screens.player().isStopped());
    }

    @Test
    public void aRowTapOpensTheEpisodeWhichPlaysAndPausesWithTheSeekBarFollowing() throws Exception {
        Activity episode = Screens.tapRow(list, 1);
        assertEquals(Podcast28918_Episode.class, episode.getClass());
        assertEquals("Podcast 3, episode 2", Screens.text(episode, R.id.title_text));
        // Row 1 shows as "2 of 4" because the count starts at one and runs over the four episodes.
        assertEquals("2 of 4", Screens.text(episode, R.id.track_text));
        assertTrue(Screens.text(episode, R.id.date_text).length() > 0);
        assertEquals("Episode 2 of podcast 3.", Screens.text(episode, R.id.description_text));

        Screens.playAndPause(episode, 1);
    }

    @Test
    public void inDownloadModePlayDownloadsTheEpisodeFromTheHostThenPlaysTheFile() throws Exception {
        Screens.playDownloaded(list, 0);
        // The cache must report the episode as downloaded, and its file must be non-empty.
        assertTrue(AndroidHost.service(AudioCacheService.class).isDownloaded(Screens.firstEpisode(28918)));
        assertTrue(Screens.downloadedFile(28918).length() > 0);
    }

    @Test
    public void goToCurrentTrackOpensThePlayingEpisode() throws Exception {
        Screens.contextItem(list, Screens.STREAM, 2);
        Screens.awaitPlaying(2);
        // The options menu is rebuilt after playback starts and before its go-to entry is clicked.
        list.invalidateOptionsMenu();
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        // The menu item starts the episode screen for the track now playing, row 2.
        Activity episode = AndroidHost.startNext();
        assertEquals("Podcast 3, episode 3", Screens.text(episode, R.id.title_text));
    }

    @Test
    public void thePreferencesScreenShowsAndStoresThePlayMode() throws Exception {
        shadowOf(list).clickMenuItem(R.id.preferences);
        AppCompatActivity settings = (AppCompatActivity) AndroidHost.startNext();
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment)
                settings.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // The stored default is Stream until it is changed; setting DOWNLOAD updates the summary
        // and the value PodcastPreferences reads back.
        assertEquals("Stream", mode.getSummary().toString());
        mode.setValue("DOWNLOAD");
        assertEquals("Download, then play", mode.getSummary().toString());
        assertEquals(PlaybackMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(settings));
    }
}
