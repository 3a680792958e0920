/*
 * Starts the app with no intent, waits for the five shipped tracks, and checks the first screen as
 * a whole: the action bar title, the row titles in order, an idle player bar with no track, 0:00
 * for both times, play shown and pause gone, an empty ad area, and the manager's SAVED status.
 */
package com.belvotor.laguexolengkap;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The screen as the README's start opens it. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Test
    public void opensWithTheExpandedShippedTracksAndAnIdlePlayerBar() {
        AppHost host = AppHost.start(null);
        // The wait's result is not asserted; if the list never reaches five rows, the title checks
        // below fail instead.
        host.pumpUntil(() -> host.list().getAdapter() != null
                && host.list().getAdapter().getItemCount() == 5, 5000);

        assertEquals("Audio", host.screen().getSupportActionBar().getTitle());
        PlaylistAdapter adapter = (PlaylistAdapter) host.list().getAdapter();
        String[] titles = {"Chime", "Beep", "Sweep", "Sample download", "Live radio"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((AudioItem) adapter.getItem(i)).title);
        }
        // "No track" and 0:00 for both the current and total times mean no track is loaded at
        // start.
        assertEquals("No track", host.text(R.id.track_title).getText().toString());
        assertEquals("0:00", host.text(R.id.time_current).getText().toString());
        assertEquals("0:00", host.text(R.id.time_total).getText().toString());
        assertEquals(View.VISIBLE, host.screen().findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, host.screen().findViewById(R.id.pause).getVisibility());
        // The ad area is there and left to the ad stand-in, which fills nothing.
        assertEquals(0, ((LinearLayout) host.screen().findViewById(R.id.contentAdLayout)).getChildCount());
        assertEquals(LoadStatus.SAVED, Audio483026_PlaylistManager.getStatus(host.app));
    }
}
