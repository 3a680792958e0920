/*
 * Checks the playlist manager service and the screen that relies on it. Playlist files are written
 * with Playlist.PlaylistStore, then either the app is started through AppHost or the service is
 * run directly, and the result is read back from the list adapter, the manager's static status and
 * current playlist, or the local broadcasts it sends. Action names are built as PREFIX + "action."
 * + name, and broadcast names as PREFIX + "broadcast." + name. Every test first calls
 * AppHost.freshProcess() in its @Before method.
 */
package com.belvotor.laguexolengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The playlist manager loads, expands, saves and cancels; Refresh re-expands. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Name of the saved playlist that the tests and the manager's load and save intents share;
     * context.getFileStreamPath(FILE) resolves it in the app's private files directory.
     */
    private static final String FILE = "Audio483026_playlist.json";
    /**
     * runManager listens for PREFIX + "broadcast." + name, the cancel and expand intents use
     * PREFIX + "action." + name, and status() strips this prefix off again.
     */
    private static final String PREFIX = "com.belvotor.laguexolengkap.Audio483026.PlaylistManager.";

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshProcess() {
        // Runs before each test, ahead of anything here that starts the screen or the manager.
        AppHost.freshProcess();
    }

    /** Saves a playlist of the screen's own id with the given titles, as the app would. */
    private File saveOwnPlaylist(String... titles) throws Exception {
        // The expander's playlistId and ownerId fields are set directly, before setTracks and
        // build are called on it.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.playlistId = "Audio483026/playlist_0";
        expander.ownerId = Audio483026.class.getName();
        // Each title becomes a "remote" track on the loopback address whose file name is its
        // index, so titles ("A", "B") give 0.mp3 and 1.mp3; the titles array is passed in two
        // argument positions.
        String[] files = new String[titles.length];
        String[] types = new String[titles.length];
        for (int i = 0; i < titles.length; i++) {
            files[i] = "http://127.0.0.1:9/" + i + ".mp3";
            types[i] = "remote";
        }
        // The built playlist is saved under FILE. The File is returned so callers can back-date it
        // or check it.
        new Playlist.PlaylistStore(expander.setTracks(files, titles, titles, types).build())
                .save(context, FILE);
        return context.getFileStreamPath(FILE);
    }

    /**
     * Collects the list's titles in adapter order. If the adapter is not set yet the list is
     * empty, so pumpUntil can poll this before the screen has filled its list.
     */
    private static List<String> rows(AppHost host) {
        List<String> titles = new ArrayList<>();
        PlaylistAdapter adapter = (PlaylistAdapter) host.list().getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            titles.add(((AudioItem) adapter.getItem(i)).title);
        }
        return titles;
    }

    @Test
    public void aFreshSavedPlaylistIsListedAndRefreshExpandsTheTracksAgain() throws Exception {
        saveOwnPlaylist("Mine one", "Mine two");
        AppHost host = AppHost.start(null);
        // The file was written just now, so its two rows are shown instead of the five shipped
        // tracks. The wait's result is not asserted here; the assertion on the next line checks
        // the outcome.
        host.pumpUntil(() -> rows(host).size() == 2, 5000);
        assertEquals("[Mine one, Mine two]", rows(host).toString());

        // The options menu is rebuilt and pumped so that the shadow's getOptionsMenu() holds the
        // refresh item.
        host.screen().invalidateOptionsMenu();
        host.pump();
        MenuItem refresh = shadowOf(host.screen()).getOptionsMenu().findItem(R.id.refresh);
        host.screen().onOptionsItemSelected(refresh);
        // The spinner runs on the action until the manager reports the expansion.
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        // Refresh replaces the two saved rows with the five shipped tracks, starting with "Chime".
        // The spinner must be gone once they appear.
        assertTrue(host.pumpUntil(() -> rows(host).size() == 5, 5000));
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
        assertEquals("Chime", rows(host).get(0));
    }

    @Test
    public void aStaleSavedPlaylistIsExpandedFromTheTrackArraysAndSaved() throws Exception {
        File saved = saveOwnPlaylist("Old");
        // Back-dates the file by 2 * 86400000 ms, which is two days, so that the load below finds
        // it stale.
        saved.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        AppHost host = AppHost.start(null);
        // Waits for both the five rows and the SAVED status, so that the file read below holds the
        // expanded playlist rather than the single "Old" track.
        host.pumpUntil(() -> rows(host).size() == 5
                && Audio483026_PlaylistManager.getStatus(host.app) == LoadStatus.SAVED, 5000);
        assertEquals("[Chime, Beep, Sweep, Sample download, Live radio]", rows(host).toString());
        // Reads the file directly, without the manager, to prove that five tracks were written
        // over the one saved earlier.
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(context, FILE);
        assertEquals(5, new Playlist(store, context).size());
    }

    /** Runs the manager as Android would with these intents and returns the broadcasts it sent. */
    private List<Intent> runManager(Intent... intents) {
        // Filled on the main looper by the receiver below, in the order the broadcasts arrive.
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + b);
        }
        // CATEGORY_DEFAULT is added so that broadcasts carrying that category still match the
        // filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Only onCreate is run on the service. Each intent then goes straight to onStartCommand,
        // with its class set to the manager and start ids 1, 2, 3 in argument order.
        Audio483026_PlaylistManager manager =
                Robolectric.buildService(Audio483026_PlaylistManager.class).create().get();
        int id = 0;
        for (Intent intent : intents) {
            manager.onStartCommand(intent.setClass(context, Audio483026_PlaylistManager.class), 0, ++id);
        }
        // This fresh AppHost is used only to pump, for up to 3000 ms, until at least one broadcast
        // has arrived. Whatever has arrived by then is returned, and the list may be empty.
        AppHost host = new AppHost();
        host.pumpUntil(() -> !received.isEmpty(), 3000);
        return received;
    }

    /**
     * Turns a broadcast into a short string. For example, PREFIX + "broadcast.PLAYLIST_NOT_LOADED"
     * with the STATUS extra "NOT_FOUND" gives "broadcast.PLAYLIST_NOT_LOADED NOT_FOUND", and a
     * missing extra prints as "null".
     */
    private static String status(Intent broadcast) {
        return broadcast.getAction().substring(PREFIX.length()) + " "
                + broadcast.getStringExtra("com.belvotor.laguexolengkap.PlaylistManager.extra.STATUS");
    }

    @Test
    public void loadReportsFreshNotFoundBrokenAndCancelled() throws Exception {
        // No file has been saved yet, so the first load reports NOT_FOUND.
        Intent load = Audio483026_PlaylistManager.createLoadIntent(context, FILE);
        List<Intent> got = runManager(load);
        assertEquals("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND", status(got.get(0)));

        saveOwnPlaylist("Mine");
        // Each run gets its own copy of the load intent, because runManager changes the intent's
        // class on the copy it is given.
        got = runManager(new Intent(load));
        assertEquals("broadcast.PLAYLIST_LOADED null", status(got.get(0)));
        assertEquals(LoadStatus.FRESH, Audio483026_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
        assertEquals("Mine", Audio483026_PlaylistManager.getCurrentPlaylist().getItem(0).title);

        // Replaces the saved file with bytes that are not JSON, so the next load reports
        // ERROR_LOADING instead of NOT_FOUND.
        try (FileOutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("{not json".getBytes("UTF-8"));
        }
        got = runManager(new Intent(load));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING", status(got.get(0)));

        // A CANCEL acts at once, so the load and the expansion queued behind it end cancelled, each
        // with one error.
        List<Intent> cancelled = runManager(new Intent(PREFIX + "action.CANCEL"), new Intent(load),
                new Intent(PREFIX + "action.EXPAND"));
        // Waits a further 1000 ms for any third broadcast, so that the count below proves exactly
        // two errors arrived.
        new AppHost().pumpUntil(() -> cancelled.size() > 2, 1000);
        assertEquals(2, cancelled.size());
        assertEquals("broadcast.ERROR CANCELLED_LOADING", status(cancelled.get(0)));
        assertEquals("broadcast.ERROR CANCELLED_EXPANDING", status(cancelled.get(1)));
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndFailsWithoutOne() throws Exception {
        // With no current playlist, a SAVE request must end in ERROR_SAVING.
        Audio483026_PlaylistManager.setCurrentPlaylist(null);
        Intent save = new Intent(PREFIX + "action.SAVE")
                .putExtra("com.belvotor.laguexolengkap.PlaylistManager.extra.FILENAME", FILE);
        assertEquals("broadcast.ERROR ERROR_SAVING", status(runManager(save).get(0)));

        // Builds a current playlist of A and B, drops A, and deletes the file. After that, the
        // file can only come from the manager's save.
        saveOwnPlaylist("A", "B");
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(context, FILE);
        Playlist playlist = new Playlist(store, context);
        playlist.items.remove(0);
        assertTrue(context.getFileStreamPath(FILE).delete());
        Audio483026_PlaylistManager.setCurrentPlaylist(playlist);
        assertEquals("broadcast.PLAYLIST_SAVED null", status(runManager(new Intent(save)).get(0)));
        store = new Playlist.PlaylistStore();
        store.load(context, FILE);
        // The reloaded first track is "B", so the edited playlist was written rather than the one
        // built earlier.
        assertEquals("B", new Playlist(store, context).getItem(0).title);
    }
}
