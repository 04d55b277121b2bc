package com.ValraDex.Humood_Al_Khudher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import java.util.EnumSet;
import java.util.Set;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Walks the app as a user does: launcher → section → episode. */
final class Screens {
    static final int STREAM = 14, PLAY = 15, PAUSE = 16, STOP = 17;

    private Screens() {
    }

    /** Opens a section from the launcher and waits until its list shows the feed's 3 episodes and the intro. */
    static Activity openSection(int section) throws Exception {
        Activity launcher = AndroidHost.start(MainActivity.class);
        shadowOf((ListView) launcher.findViewById(R.id.sections)).performItemClick(section - 28916);
        Activity list = AndroidHost.startNext();
        assertEquals("com.ValraDex.Humood_Al_Khudher.Podcast" + section, list.getClass().getName());
        AndroidHost.await("the episodes of " + section, 10000, () -> rows(list) == 4);
        return list;
    }

    static RecyclerView recycler(Activity list) {
        return (RecyclerView) list.findViewById(R.id.recycler);
    }

    static int rows(Activity list) {
        RecyclerView.Adapter<?> adapter = recycler(list).getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /** The title shown in a row (rows are laid out by the main looper). */
    static String rowTitle(Activity list, int row) {
        RecyclerView recycler = recycler(list);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 720, 2000);
        return ((TextView) recycler.getChildAt(row).findViewById(R.id.title)).getText().toString();
    }

    /** Picks an entry of a row's context menu (group = action, id = row). */
    static void contextItem(Activity list, int action, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(action);
        list.onContextItemSelected(item);
        AndroidHost.pump();
    }

    /** Taps a row and returns the screen it opens. */
    static Activity tapRow(Activity list, int row) throws Exception {
        rowTitle(list, row);
        recycler(list).getChildAt(row).performClick();
        return AndroidHost.startNext();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static AudioService player() {
        return AndroidHost.service(AudioService.class);
    }

    /** Waits until the service plays the list's track. */
    static void awaitPlaying(int track) {
        AndroidHost.await("track " + track + " playing", 5000,
                () -> player().isPlaying() && player().currentTrackIndex == track);
    }

    /**
     * One walk through a section from the launcher: its list shows its feed's episodes, a row
     * streams, and a row tap opens the section's episode screen showing that episode.
     */
    static Activity walk(int section) throws Exception {
        Activity list = openSection(section);
        String podcast = "Podcast " + (section - 28915);
        assertEquals(podcast + ", episode 1", rowTitle(list, 0));
        assertEquals(podcast + ", introduction", rowTitle(list, 3));
        trackInfoShowsTheArtist(list, section);
        contextItem(list, STREAM, 0);
        awaitPlaying(0);
        assertEquals(podcast + ", episode 1", player().getCurrentItem().title);
        Set<Playlist.RepeatMode> modes = EnumSet.noneOf(Playlist.RepeatMode.class);
        for (int tap = 0; tap < 3; tap++) {
            list.findViewById(R.id.indicator_repeat).performClick();
            modes.add(player().getPlaylist().repeatMode);
        }
        assertEquals("the repeat indicator cycles through the modes", 3, modes.size());
        Activity episode = tapRow(list, 1);
        assertEquals("com.ValraDex.Humood_Al_Khudher.Podcast" + section + "_Episode", episode.getClass().getName());
        assertEquals(podcast + ", episode 2", text(episode, R.id.title_text));
        assertEquals("2 of 4", text(episode, R.id.track_text));
        return episode;
    }

    /** A row's Track info (6) opens a dialog with the artist that the first episode's file tags give. */
    static void trackInfoShowsTheArtist(Activity list, int section) {
        ShadowMediaMetadataRetriever.addMetadata(firstEpisode(section), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Host");
        contextItem(list, 6, 0);
        AndroidHost.await("the track info dialog with the artist", 5000, () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView artist = dialog == null ? null : (TextView) dialog.findViewById(R.id.artist_text);
            return artist != null && artist.getVisibility() == View.VISIBLE && "Host".contentEquals(artist.getText());
        });
        ShadowDialog.getLatestDialog().dismiss();
    }

    /** In download mode, Play on a row's episode screen downloads the episode from the host, then plays the file. */
    static Activity playDownloaded(Activity list, int row) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(list).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Activity episode = tapRow(list, row);
        episode.findViewById(R.id.play).performClick();
        AndroidHost.pump();
        awaitPlaying(row);
        assertTrue(player().isPlayingFromCache());
        return episode;
    }

    /** The downloaded file of a section's first episode. */
    static File downloadedFile(int section) {
        AudioCacheService cache = AndroidHost.service(AudioCacheService.class);
        return new File(cache.getFilePath(cache.getItem(firstEpisode(section)).fileName));
    }

    static String firstEpisode(int section) {
        return "http://localhost:18089/audio/Podcast" + section + "-1.wav";
    }

    /** The episode screen plays its first episode in download mode; its context menu's Delete (19) removes the file again. */
    static void downloadPlayAndDelete(int section) throws Exception {
        Activity episode = playDownloaded(openSection(section), 0);
        File file = downloadedFile(section);
        assertTrue(file.length() > 0);
        episode.onContextItemSelected(new RoboMenuItem(19));
        AndroidHost.await("the downloaded file deleted", 5000,
                () -> !AndroidHost.service(AudioCacheService.class).isDownloaded(firstEpisode(section)));
        assertFalse(file.exists());
    }

    /** An episode screen plays its episode with the seek bar and the times following, then pauses it. */
    static void playAndPause(Activity episode, int row) {
        episode.findViewById(R.id.play).performClick();
        AndroidHost.pump();
        awaitPlaying(row);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        assertEquals(60000, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals("1:00", text(episode, R.id.time_total));
        assertNotEquals("0:00", text(episode, R.id.time_current));

        episode.findViewById(R.id.pause).performClick();
        AndroidHost.pump();
        assertTrue(player().isPaused());
    }
}
