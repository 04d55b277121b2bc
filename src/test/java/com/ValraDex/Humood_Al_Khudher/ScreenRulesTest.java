/*
 * Checks the formatting rules: times in milliseconds and seconds as text, feed date parsing, and
 * how a list row's status line is chosen from playback and cache state.
 */
package com.ValraDex.Humood_Al_Khudher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the screens show their rows and times by. */
@RunWith(RobolectricTestRunner.class)
public class ScreenRulesTest {
    @Test
    public void timesShowAsMinutesAndSecondsOrHours() {
        // A negative time shows as zero; 61999 ms truncates to 61 s, giving 1:01 rather than
        // rounding up to 1:02.
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("1:01", TimeFormatter.format(61999));
        // 3723000 ms is 3723 s, one hour, two minutes and three seconds, so the hour form appears.
        assertEquals("1:02:03", TimeFormatter.format(3723000));
        assertEquals("12:05", TimeFormatter.formatSeconds(725));
    }

    @Test
    public void feedDatesParseAndOthersGiveNull() {
        // 10:00 at +0100 is 09:00 GMT, so both dates give the same instant; the single-digit day
        // also parses.
        assertEquals(1793782800000L, DateParser.parse("Wed, 04 Nov 2026 09:00:00 GMT").getTime());
        assertEquals(1793782800000L, DateParser.parse("Wed, 4 Nov 2026 10:00:00 +0100").getTime());
        assertNull(DateParser.parse("yesterday"));
        assertNull(DateParser.parse(null));
    }

    @Test
    public void aRowShowsThePlaybackStateWhenCurrentElseTheCacheStateAndPosition() {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context).fromResources(context,
                R.array.Podcast28918_track_files, R.array.Podcast28918_track_titles,
                R.array.Podcast28918_track_descriptions, R.array.Podcast28918_track_types);
        Playlist playlist = builder.build();
        // Reports every uri as downloaded with a stored value of 65000, which the row shows as
        // 1:05.
        CacheListing cache = new CacheListing() {
            @Override
            public CacheItem.CacheState getState(String uri) {
                return CacheItem.CacheState.DOWNLOADED;
            }

            @Override
            public int getValue(String uri) {
                return 65000;
            }
        };
        AudioListAdapter adapter = new AudioListAdapter(context, null, null, playlist, null, R.layout.podcast_list_row_podcast28918);
        AudioItem first = playlist.getItem(0);
        // With no cache listing set, the row has no status text.
        assertEquals("", adapter.getStatusText(first, false));
        adapter.setCacheListing(cache);
        assertEquals("Downloaded \u00b7 1:05", adapter.getStatusText(first, false));
        playlist.setCurrentIndex(0);
        playlist.state = AudioService.PlaybackState.Preparing;
        // Once the item is current and the second argument is true, the playback state wins over
        // the cache state.
        assertEquals("Buffering…", adapter.getStatusText(first, true));
        playlist.state = AudioService.PlaybackState.Paused;
        assertEquals("Paused", adapter.getStatusText(first, true));
        // Stopped is not shown as a playback state, so the row falls back to the cache text.
        playlist.state = AudioService.PlaybackState.Stopped;
        assertEquals("Downloaded \u00b7 1:05", adapter.getStatusText(first, true));
    }
}
