/*
 * Drives playback through the screen's player bar, options menu and rows, checking the bound
 * AudioService and the saved modes. open starts the app through AppHost and waits for the five
 * rows, which the assertions show as Chime, Beep, Sweep, Sample download and Live radio in that
 * order; playing() waits out Preparing before reading what plays. The last two tests send
 * AudioService a play intent for a playlist it does not hold, one loaded from a file and one held
 * by the screen.
 */
package com.belvotor.laguexolengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** Playback and the player bar's controls, driven through the screen. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private AppHost host;
    private AudioService service;

    /**
     * Returns once five rows show or 5 seconds pass; the service is fetched afterwards, so it is
     * the instance the screen bound.
     */
    private void open(Intent extras) {
        host = AppHost.start(extras);
        host.pumpUntil(() -> host.list().getAdapter() != null
                && host.list().getAdapter().getItemCount() == 5, 5000);
        service = host.service(AudioService.class);
    }

    private void click(int id) {
        host.screen().findViewById(id).performClick();
        // Pumps so the click's posted work and any service start it causes have run before the
        // next check.
        host.pump();
    }

    private boolean shown(int id) {
        return host.screen().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return host.text(id).getText().toString();
    }

    private String row(int row, int id) {
        // The row must be laid out; RecyclerView gives no holder for a row that is off screen.
        return ((TextView) host.list().findViewHolderForAdapterPosition(row).itemView.findViewById(id))
                .getText().toString();
    }

    private String playing() {
        // Waits up to 2 seconds for preparation to end, then gives the track title while playing,
        // else the state's name such as "Stopped".
        host.pumpUntil(() -> service.getState() != AudioService.PlaybackState.Preparing, 2000);
        return service.isPlaying() ? service.getTrackTitle() : service.getState().name();
    }

    private String shared() {
        // Takes the next started activity off the queue, so each call reads the next share.
        Intent sent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String saved(String key) {
        // The modes are saved as enum names under PLAYLIST_MODE and REPEAT_MODE in this
        // preferences file.
        return host.app.getSharedPreferences("com.belvotor.laguexolengkap.AudioActivity",
                Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void tapOrAutoPlayTrackPlaysTrackInPlayerBar() {
        // Row 2 auto-plays from the launching extra.
        open(new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals("Sweep", playing());

        host.tap(0);
        assertEquals("Chime", playing());
        host.advance(3000);
        assertEquals("Chime", text(R.id.track_title));
        // 3000 ms is shown as 0:03 and the 10000 ms length as 0:10, in m:ss form.
        assertEquals("0:03", text(R.id.time_current));
        assertEquals("0:10", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) host.screen().findViewById(R.id.seekbar);
        assertEquals(AppHost.TRACK_MILLIS, seekBar.getMax());
        assertEquals(3000, seekBar.getProgress(), 100);
        assertTrue(!shown(R.id.play) && shown(R.id.pause));
        // The playing row's title carries a play mark and its status reads Playing; other rows
        // show the plain title.
        assertEquals("▶ Chime", row(0, R.id.row_title));
        assertEquals("Playing", row(0, R.id.row_status));
        assertEquals("Sweep", row(2, R.id.row_title));
    }

    @Test
    public void playPauseAndStopDriveServiceAndPausedTimeBlinks() {
        open(null);
        host.tap(1);
        assertEquals("Beep", playing());
        host.advance(2000);
        click(R.id.pause);
        assertTrue(service.isPaused() && shown(R.id.play) && !shown(R.id.pause));
        assertEquals("Paused", row(1, R.id.row_status));
        int position = service.getPosition();
        View time = host.screen().findViewById(R.id.time_current);
        String blinks = "";
        // Each 500 ms step toggles the paused time, starting hidden, so four steps read -+-+.
        for (int i = 0; i < 4; i++) {
            host.advance(500);
            blinks += time.getVisibility() == View.VISIBLE ? "+" : "-";
        }
        assertEquals("-+-+", blinks);
        assertEquals("0:02", text(R.id.time_current));
        // The position does not move while paused.
        assertEquals(position, service.getPosition());

        click(R.id.play);
        assertEquals("Beep", playing());
        assertTrue(shown(R.id.pause) && time.getVisibility() == View.VISIBLE);
        host.advance(1000);
        // One more second of play from the paused position, within 100 ms.
        assertEquals(position + 1000, service.getPosition(), 100);

        host.chooseOption(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void prevNextGoThroughServiceWhenItHoldsTheListElseMoveItsCursor() {
        open(null);
        host.tap(1);
        // With the service holding this list, next goes from Beep (row 1) to Sweep (row 2) and
        // prev comes back.
        click(R.id.next);
        assertEquals("Sweep", playing());
        click(R.id.prev);
        assertEquals("Beep", playing());
        host.chooseOption(R.id.stop);

        // The service holds another screen's playlist: only this list's cursor moves.
        Playlist other = new Playlist.PlaylistExpander("Other/playlist_0", "Other")
                .setTracks(new String[]{"beep.wav"}, new String[]{"B"}, null, null).build();
        // From here the service holds another playlist, so next and prev move only this screen's
        // cursor.
        service.setPlaylist(other);
        click(R.id.next);
        assertEquals("▶ Sweep", row(2, R.id.row_title));
        click(R.id.prev);
        // Two steps back from row 2 reach row 0; nothing plays and the other playlist's index
        // stays -1.
        click(R.id.prev);
        assertEquals("▶ Chime", row(0, R.id.row_title));
        assertEquals("Beep", row(1, R.id.row_title));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(-1, other.currentIndex());
    }

    @Test
    public void draggingSeekBarMovesPlayback() {
        open(null);
        host.tap(0);
        assertEquals("Chime", playing());
        SeekBar seekBar = (SeekBar) host.screen().findViewById(R.id.seekbar);
        seekBar.setProgress(5000);
        // Calls the listener with fromUser true, as a drag would report it, after setting the
        // bar's progress.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        host.pump();
        assertEquals(5000, service.getPosition());
        assertEquals("0:05", text(R.id.time_current));
        host.advance(1000);
        // Playback continues from the new 5000 ms point.
        assertEquals(6000, service.getPosition(), 100);
    }

    @Test
    public void shuffleIndicatorAndMenuSetSavedModeThatOrdersPlayback() {
        open(null);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", saved("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleModeValue());
        // A copy of the order taken once shuffle is on: tapping the row at position 2 and pressing
        // next must play the row at position 3, so for order [3, 0, 4, 1, 2] row 4 is tapped and
        // row 1 plays.
        List<Integer> order = new ArrayList<>(service.getPlaylist().shuffleOrder);
        host.tap(order.get(2));
        click(R.id.next);
        assertEquals(service.getPlaylist().getItem(order.get(3)).title, playing());

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", saved("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleModeValue());
        // The options menu items set the same saved mode as the indicator.
        host.chooseOption(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", saved("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleModeValue());
        host.chooseOption(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", saved("PLAYLIST_MODE"));
    }

    @Test
    public void repeatIndicatorCyclesSavedModeThatDecidesTrackEnd() {
        open(null);
        // The indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per click.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", saved("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatModeValue());
        host.tap(1);
        assertEquals("Beep", playing());
        // Running a full track length under ONE_TRACK restarts the same track, so Beep is again
        // within its first second.
        host.advance(AppHost.TRACK_MILLIS);
        assertEquals("Beep", playing());
        assertTrue(service.getPosition() < 1000);

        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals("ALL_TRACKS", saved("REPEAT_MODE"));
        host.tap(4);
        // From the last row, row 4, ALL_TRACKS wraps to row 0.
        host.advance(AppHost.TRACK_MILLIS);
        assertEquals("Chime", playing());

        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", saved("REPEAT_MODE"));
        host.tap(4);
        // With repeat off, the end of the last row stops playback.
        host.advance(AppHost.TRACK_MILLIS);
        assertEquals("Stopped", playing());
        assertTrue(shown(R.id.play));

        // The menu items set the mode directly, in any order.
        host.chooseOption(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", saved("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatModeValue());
        host.chooseOption(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", saved("REPEAT_MODE"));
        host.chooseOption(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatModeValue());
    }

    @Test
    public void shareSendsWhatPlaysElseChosenItemElseScreenName() {
        open(null);
        // Before anything is chosen, the share text names the screen.
        host.chooseOption(R.id.share);
        assertEquals("Listening to Audio", shared());
        host.tap(0);
        assertEquals("Chime", playing());
        host.chooseOption(R.id.stop);
        // After a stop the chosen track is still the one shared.
        host.chooseOption(R.id.share);
        assertEquals("Listening to Chime", shared());
        host.tap(3);
        assertEquals("Sample download", playing());
        host.chooseOption(R.id.share);
        // For the remote track the text also carries its address.
        assertEquals("Listening to Sample download https://audio.example.com/sample.mp3", shared());
        // The row menu shares that row's track, not the one playing.
        assertTrue(host.chooseFromRowMenu(1, "Share"));
        assertEquals("Listening to Beep", shared());
    }

    @Test
    public void gotoCurrentTrackSaysThereIsNone() {
        open(null);
        host.tap(0);
        assertEquals("Chime", playing());
        host.chooseOption(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedTrackShowsErrorInPlayerBar() {
        open(null);
        // The live stream gets no media info, so it fails when prepared; the remote file prepares
        // but reports an error 2 seconds in; every other source plays normally.
        DataSource live = DataSource.toDataSource(host.app, Uri.parse("http://radio.example.com:8000/stream"));
        DataSource remote = DataSource.toDataSource(host.app, Uri.parse("https://audio.example.com/sample.mp3"));
        ShadowMediaPlayer.MediaInfo failsAt2s = new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MILLIS, 0);
        failsAt2s.scheduleErrorAtOffset(2000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(live) ? null
                : source.equals(remote) ? failsAt2s : new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MILLIS, 0));

        host.tap(4);
        assertEquals("Stopped", playing());
        // A failure replaces the title in the player bar with an error naming the track.
        assertEquals("Unable to play \"Live radio\"", text(R.id.track_title));
        host.tap(3);
        assertEquals("Sample download", playing());
        host.advance(2000);
        assertEquals("Stopped", playing());
        assertEquals("Unable to play \"Sample download\"", text(R.id.track_title));
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
    }

    @Test
    public void playForAPlaylistNotHeldLoadsItThenPlays() throws Exception {
        // A host with no screen: the service is created directly and holds no playlist.
        AppHost host = new AppHost();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MILLIS, 0));
        AudioService service = host.service(AudioService.class);
        Playlist other = new Playlist.PlaylistExpander("Other/playlist_0", "Other").setTracks(
                new String[]{"beep.wav", "sweep.wav"}, new String[]{"B", "S"}, null, null).build();
        // A hand-over nobody waits for is not taken.
        AudioService.onPlaylistLoaded(other);
        host.pump();
        assertEquals(null, service.getPlaylist());

        // Saved to other.json so the manager's load intent can read it back.
        new Playlist.PlaylistStore(other).save(host.app, "other.json");
        String extra = "com.belvotor.laguexolengkap.extra.";
        // The play intent names index 1 of a playlist the service lacks and carries a
        // PendingIntent for loading it; AppHost runs that service start when it is sent.
        host.app.startService(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra(extra + "TRACK_INDEX", 1).putExtra(extra + "PLAYLIST_ID", "Other/playlist_0")
                .putExtra(extra + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 7,
                        Audio483026_PlaylistManager.createLoadIntent(host.app, "other.json"), 0)));
        assertTrue(host.pumpUntil(service::isPlaying, 5000));
        assertEquals("Other/playlist_0", service.getPlaylist().playlistId);
        // Index 1 of the loaded list is S.
        assertEquals("S", service.getTrackTitle());
    }

    @Test
    public void playForThisPlaylistWhileAnotherIsHeldPlaysOnceRefreshed() {
        open(null);
        Playlist other = new Playlist.PlaylistExpander("Other/playlist_0", "Other")
                .setTracks(new String[]{"sweep.wav"}, new String[]{"S"}, null, null).build();
        // The service holds another list, so a play for the screen's own id cannot start at once.
        service.setPlaylist(other);
        host.app.startService(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra("com.belvotor.laguexolengkap.extra.TRACK_INDEX", 1)
                .putExtra("com.belvotor.laguexolengkap.extra.PLAYLIST_ID", "Audio483026/playlist_0"));
        host.pump();
        // The expanded playlist, not the unexpanded one the manager started from, is handed over.
        host.chooseOption(R.id.refresh);
        assertTrue(host.pumpUntil(service::isPlaying, 5000));
        assertEquals("Audio483026/playlist_0", service.getPlaylist().playlistId);
        // Index 1 of the screen's list is Beep.
        assertEquals("Beep", service.getTrackTitle());
    }
}
