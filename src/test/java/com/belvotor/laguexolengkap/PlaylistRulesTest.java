/*
 * Pins down Playlist's cursor rules on small lists whose tracks are "0.wav" to "n-1.wav".
 * next(AUTOMATIC) gives the index to play when a track ends, or -1 to stop. next(MANUAL) and
 * previous() wrap around the ends, and with SHUFFLE set they walk shuffleOrder instead of the
 * list. Each assertion starts from the cursor that the call before it left behind, so the steps
 * must stay in this order.
 */
package com.belvotor.laguexolengkap;

import static com.belvotor.laguexolengkap.Playlist.AdvanceMode.AUTOMATIC;
import static com.belvotor.laguexolengkap.Playlist.AdvanceMode.MANUAL;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The cursor rules playback rests on: Playlist.next(), previous() and shuffle(). */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    /**
     * The file names are used as titles as well; the other two arrays passed to setTracks are
     * null.
     */
    private static Playlist list(int n) {
        String[] files = new String[n];
        for (int i = 0; i < n; i++) files[i] = i + ".wav";
        return new Playlist.PlaylistExpander("Test/playlist", "Test").setTracks(files, files, null, null).build();
    }

    /**
     * Sorts a copy and compares it with 0..n-1, so a duplicate or a missing index fails. For
     * example, [2, 0, 1] passes for n = 3.
     */
    private static void assertPermutation(int n, List<Integer> order) {
        List<Integer> sorted = new ArrayList<>(order);
        Collections.sort(sorted);
        List<Integer> all = new ArrayList<>();
        for (int i = 0; i < n; i++) all.add(i);
        assertEquals(all, sorted);
    }

    @Test
    public void trackEndFollowsRepeatModeWhileManualStepsWrap() {
        Playlist p = list(3);
        // A new playlist has no cursor, so the first automatic step is track 0.
        assertEquals(0, p.next(AUTOMATIC));
        p.setCurrentIndex(2);
        // OFF: the end of the list stops playback and keeps the cursor.
        assertEquals(-1, p.next(AUTOMATIC));
        assertEquals(2, p.currentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // From index 2, ONE_TRACK repeats track 2, ALL_TRACKS wraps to 0, and OFF then steps from
        // 0 to 1.
        assertEquals(2, p.next(AUTOMATIC));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(0, p.next(AUTOMATIC));
        p.repeatMode = Playlist.RepeatMode.OFF;
        assertEquals(1, p.next(AUTOMATIC));
        // Manual steps go from 1 to 2 and then wrap to 0. previous() wraps from 0 to 2 and then
        // goes to 1.
        assertEquals(2, p.next(MANUAL));
        assertEquals(0, p.next(MANUAL));
        assertEquals(2, p.previous());
        assertEquals(1, p.previous());
        // Without a cursor, previous starts at the last track and ONE_TRACK at the first.
        p.setCurrentIndex(-1);
        assertEquals(2, p.previous());
        p.setCurrentIndex(-1);
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(0, p.next(AUTOMATIC));
        // An empty list has nothing to step to in either direction.
        assertEquals(-1, list(0).next(MANUAL));
        assertEquals(-1, list(0).previous());
    }

    @Test
    public void shuffleOrderIsAPermutationThatNextAndPreviousFollow() {
        Playlist p = list(6);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        List<Integer> order = new ArrayList<>(p.shuffleOrder);
        assertPermutation(6, order);
        List<Integer> played = new ArrayList<>();
        // Six automatic steps play shuffleOrder exactly. With repeat OFF, the seventh step returns
        // -1.
        for (int i = 0; i < 6; i++) played.add(p.next(AUTOMATIC));
        assertEquals(order, played);
        assertEquals(-1, p.next(AUTOMATIC));
        // A manual step wraps to the start of the order. previous() from there wraps to the
        // order's last entry, then goes to the one before it.
        assertEquals(order.get(0).intValue(), p.next(MANUAL));
        assertEquals(order.get(5).intValue(), p.previous());
        assertEquals(order.get(4).intValue(), p.previous());

        // An order that no longer fits the list is drawn again before stepping.
        p.items.add(new AudioItem("6.wav", "6", null, AudioItem.Type.ASSET));
        p.next(MANUAL);
        assertPermutation(7, p.shuffleOrder);
        // In SEQUENTIAL mode, stepping from 5 reaches the added track 6 and then wraps to 0.
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        p.setCurrentIndex(5);
        assertEquals(Arrays.asList(6, 0), Arrays.asList(p.next(MANUAL), p.next(MANUAL)));
    }
}
