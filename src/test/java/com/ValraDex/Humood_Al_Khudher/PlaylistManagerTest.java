/*
 * Exercises the fourteen per-section playlist manager services the way section screens start them.
 * A test sets the manager's current playlist, sends an EXPAND or LOAD intent and pumps, then
 * inspects the local broadcasts sent and the playlist left behind. The managers are separate
 * copies with differently named static accessors, so the first test finds those accessors by
 * signature through reflection. Expansion reads a section's resource arrays and resolves its feed
 * into episodes on the local host; loading reads the JSON file that expansion saved, subject to an
 * optional age limit. Playlist's cursor rules at the ends and its expandability check are tested
 * here too.
 */
package com.ValraDex.Humood_Al_Khudher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sections' playlist managers, started as the section screens start them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String H = "com.ValraDex.Humood_Al_Khudher.";
    private static final String EXTRA = H + "PlaylistManager.extra.";
    private static final String HOST = "http://localhost:18089/";

    private Application app;
    /**
     * Filled by run for one intent at a time and left in place afterwards, so heard can look back
     * over that run's broadcasts.
     */
    private final List<Intent> heard = new ArrayList<>();

    @Before
    public void setUp() {
        app = AndroidHost.boot();
    }

    @Test
    public void eachManagerExpandsItsFeedIntoFourEpisodesAndSavesThem() throws Exception {
        // 28916 through 28929 covers all fourteen managers, each named "Podcast" + n +
        // "_PlaylistManager".
        for (int n = 28916; n <= 28929; n++) {
            Class<?> manager = Class.forName(H + "Podcast" + n + "_PlaylistManager");
            setCurrent(manager, template(n));
            // With SAVE_AFTER_EXPANDING set, the last broadcast must be PLAYLIST_SAVED, and
            // PLAYLIST_EXPANDED must also have been heard before it.
            Intent saved = run(n, expand(n, "_track_files"));

            // The first static no-argument method returning a Playlist is used as the manager's
            // getter.
            Playlist expanded = (Playlist) staticMethod(manager, Playlist.class).invoke(null);
            assertEquals("Podcast" + n + "/podcast_playlist_1", heard(n, "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(H + "Podcast" + n + ".PlaylistManager.broadcast.PLAYLIST_SAVED", saved.getAction());
            List<String> uris = new ArrayList<>();
            for (int i = 0; i < expanded.size(); i++) {
                uris.add(expanded.getUri(i).replace(HOST + "audio/Podcast" + n, ""));
            }
            assertEquals(Arrays.asList("-1.wav", "-2.wav", "-3.wav", "-intro.wav"), uris);
            // Titles count sections from 1: 28916 - 28915 gives "Podcast 1", and 28918 gives
            // "Podcast 3", as in the other tests.
            assertEquals("Podcast " + (n - 28915) + ", episode 1", expanded.getItem(0).title);
            // Shuffle, repeat and activity class come from the template and must survive
            // expansion.
            assertEquals(Playlist.ShuffleMode.SHUFFLE, expanded.shuffleMode);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
            assertEquals(H + "Podcast" + n + "_Episode", expanded.activityClassName);
            assertTrue(new File(app.getFilesDir(), "Podcast" + n + "_playlist.json").exists());
        }
    }

    @Test
    public void loadReturnsTheSavedListWhileFreshAndSaysWhyNot() throws Exception {
        String file = "Podcast28916_playlist.json";
        Podcast28916_PlaylistManager.setCurrentPlaylist(template(28916));
        // Expanding first writes Podcast28916_playlist.json; clearing the current list afterwards
        // makes the list seen after LOAD come from that file.
        run(28916, expand(28916, "_track_files"));
        Playlist expanded = Podcast28916_PlaylistManager.getCurrentPlaylist();
        Podcast28916_PlaylistManager.setCurrentPlaylist(null);

        Intent loaded = run(28916, load(file, null));
        assertEquals(H + "Podcast28916.PlaylistManager.broadcast.PLAYLIST_LOADED", loaded.getAction());
        Playlist playlist = Podcast28916_PlaylistManager.getCurrentPlaylist();
        // The modes and activity class are checked separately from matches.
        assertTrue(playlist.matches(expanded));
        assertEquals(expanded.shuffleMode, playlist.shuffleMode);
        assertEquals(expanded.repeatMode, playlist.repeatMode);
        assertEquals(expanded.activityClassName, playlist.activityClassName);

        // The sleep makes the file more than 1 ms old, so a 1 ms age limit reports STALE.
        Thread.sleep(5);
        assertEquals("STALE", run(28916, load(file, 1L)).getStringExtra(EXTRA + "STATUS"));
        // newLoadIntent builds a LOAD that still reports PLAYLIST_LOADED for the same file.
        assertTrue(run(28916, Podcast28916_PlaylistManager.newLoadIntent(app, file)).getAction().endsWith("PLAYLIST_LOADED"));
        Intent missing = run(28916, load("Podcast28916_none.json", null));
        assertTrue(missing.getAction().endsWith("PLAYLIST_NOT_LOADED"));
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        try {
            // Loading a file that does not exist throws FileNotFoundException, and the store must
            // report failure afterwards.
            store.load(app, "Podcast28916_none.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        assertTrue("a store that found no file has failed, not still loading", store.hasFailed());
    }

    /**
     * The main resources hold no bad feed, so the manager's error path is driven with the
     * section's titles as its files (the feed entry is then no url); the 404, unparsable and
     * unreachable feeds go to the builder that the manager runs.
     */
    @Test
    public void aBadFeedEndsInErrorExpandingNotInACrash() {
        Playlist template = template(28916);
        Podcast28916_PlaylistManager.setCurrentPlaylist(template);
        Intent error = run(28916, expand(28916, "_track_titles"));
        assertEquals(H + "Podcast28916.PlaylistManager.broadcast.ERROR", error.getAction());
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(template.id, error.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertNull(heard(28916, "PLAYLIST_EXPANDED"));
        // A failed expansion leaves the same template instance in place rather than a partial
        // list.
        assertSame(template, Podcast28916_PlaylistManager.getCurrentPlaylist());

        // Each feed is paired with a working intro file, so a null result shows that one bad feed
        // fails the whole build rather than just dropping its entry.
        for (String feed : new String[] {HOST + "feeds/missing.xml", HOST + "audio/Podcast28916-1.wav", "http://localhost:1/feed.xml"}) {
            assertNull(feed, new Playlist.PlaylistBuilder("id", "title").addTracks(
                    new String[] {feed, HOST + "audio/Podcast28916-intro.wav"}, new String[] {"feed", "intro"},
                    new String[] {"", ""}, new String[] {"rss", "audio"}).build());
        }
    }

    @Test
    public void cursorStopsOrWrapsAtTheEndsByRepeatModeAndFeedsAreFoundInTheArrays() {
        Playlist playlist = new Playlist("id", "title", Arrays.asList(new AudioItem("a", "a", "", AudioItem.TrackType.AUDIO),
                new AudioItem("b", "b", "", AudioItem.TrackType.AUDIO), new AudioItem("c", "c", "", AudioItem.TrackType.AUDIO)));
        // Index 2 is the last of three tracks, so each move below starts at an end of the list.
        playlist.setCurrentIndex(2);
        // In the list's starting repeat mode, an automatic advance from the end returns false and
        // leaves the index where it was.
        assertFalse(playlist.next(Playlist.TrackAdvance.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.TrackAdvance.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.TrackAdvance.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        assertFalse(playlist.previous());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK does not wrap backward; only ALL_TRACKS moves from index 0 to the last index,
        // 2.
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        assertTrue(Playlist.isExpandable(app, R.array.Podcast28916_track_types, R.array.Podcast28916_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Podcast28916_track_titles, R.array.Podcast28916_track_files));
    }

    /** The empty template a section screen hands its manager before EXPAND. */
    private Playlist template(int n) {
        // The builder starts from the app context, and the id the EXPANDED and ERROR broadcasts
        // carry is expected to equal this path, e.g. "Podcast28916/podcast_playlist_1".
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = "Podcast" + n + "/podcast_playlist_1";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.activityClassName = H + "Podcast" + n + "_Episode";
        return builder.build();
    }

    private Intent expand(int n, String filesArray) {
        // The class is named by a string because it depends on n; setClassName makes the intent
        // explicit.
        Intent intent = new Intent(H + "Podcast" + n + ".PlaylistManager.action.EXPAND").setClassName(app, H + "Podcast" + n + "_PlaylistManager");
        // FILES_RES_ID takes the array named by filesArray, so a caller can put in another array,
        // such as the titles.
        intent.putExtra(EXTRA + "FILES_RES_ID", array(n, filesArray));
        intent.putExtra(EXTRA + "TITLES_RES_ID", array(n, "_track_titles"));
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(n, "_track_descriptions"));
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(n, "_track_types"));
        intent.putExtra(EXTRA + "FILENAME", "Podcast" + n + "_playlist.json");
        return intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent load(String file, Long maxAge) {
        Intent intent = new Intent(H + "Podcast28916.PlaylistManager.action.LOAD", null, app, Podcast28916_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", file);
        // With no maxAge, the MAX_AGE_MILLISECS extra is left out of the intent.
        return maxAge == null ? intent : intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge.longValue());
    }

    private int array(int n, String suffix) {
        // For example, "Podcast28916" + "_track_files" resolves to
        // R.array.Podcast28916_track_files; getIdentifier returns 0 when no such array exists.
        return app.getResources().getIdentifier("Podcast" + n + suffix, "array", app.getPackageName());
    }

    /** Starts the manager as a screen does and returns the last broadcast it sent. */
    private Intent run(int n, Intent intent) {
        IntentFilter filter = new IntentFilter();
        // The filter takes all five broadcasts of section n, so whichever one the manager sends is
        // caught.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(H + "Podcast" + n + ".PlaylistManager.broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent received) {
                heard.add(received);
            }
        };
        // Clearing before registering keeps broadcasts from earlier runs out of the result.
        heard.clear();
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        app.startService(intent);
        AndroidHost.pump();
        // Unregistering after the pump stops this receiver from adding to heard during later runs.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        assertFalse("no broadcast from Podcast" + n, heard.isEmpty());
        // The last broadcast is the outcome, e.g. PLAYLIST_SAVED after PLAYLIST_EXPANDED.
        return heard.get(heard.size() - 1);
    }

    private Intent heard(int n, String broadcast) {
        // Returns the first match, or null when the last run sent no such broadcast.
        for (Intent intent : heard) {
            if (intent.getAction().equals(H + "Podcast" + n + ".PlaylistManager.broadcast." + broadcast)) {
                return intent;
            }
        }
        return null;
    }

    /** Each copy names its current-playlist setter and getter its own way. */
    private static void setCurrent(Class<?> manager, Playlist playlist) throws Exception {
        // The setter is found as the static method that returns void and takes one Playlist.
        staticMethod(manager, void.class, Playlist.class).invoke(null, playlist);
    }

    private static Method staticMethod(Class<?> cls, Class<?> returns, Class<?>... params) {
        // getDeclaredMethods has no fixed order, so if two methods fit, either one may be
        // returned.
        for (Method m : cls.getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == returns && Arrays.equals(m.getParameterTypes(), params)) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new AssertionError(cls + " has no static " + returns + "(" + Arrays.toString(params) + ")");
    }
}
