/*
 * Tests the "Track info" dialog that opens from a row's context menu. A local HTTP server answers
 * /7.html with a fixed status body and an icy-name header. It counts the requests it gets and the
 * replies it finishes, and it can hold a reply behind a latch. Before each test, a two-row
 * playlist is saved (an asset and a live stream that points at that server) and the screen is
 * started. The tests then open the dialog, recreate the activity or cancel it, and compare each
 * section with what they expect. asked, answered, status and gate are shared between the test
 * thread and the server's threads.
 */
package com.belvotor.laguexolengkap;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A row's "Track info": a file's tags, a live stream's 7.html status, kept on recreation. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /** Saves the screen's playlist (items: JSON objects, ' for ") for the next start. */
    static void savePlaylist(String items) throws Exception {
        // Every setting is fixed, so only the items vary. Single quotes become double quotes at
        // 180, so item text cannot hold a literal apostrophe.
        String json = "{'expandTrigger':'AUTOMATIC','shuffleMode':'SEQUENTIAL','repeatMode':'OFF',"
                + "'currentIndex':-1,'shuffleOrder':[],'items':[" + items + "]}";
        Files.write(RuntimeEnvironment.getApplication().getFileStreamPath("Audio483026_playlist.json").toPath(),
                json.replace('\'', '"').getBytes("UTF-8"));
    }

    /**
     * The live title expected is the row title, a blank line, then the station name from the
     * icy-name header.
     */
    static final String NL = System.lineSeparator(), LIVE = "Live radio" + NL + NL + "Test FM";
    /**
     * These lines match the served body "12,1,30,100,9,128,Song": 12 listeners, 9 unique, peak 30,
     * max 100 and 128 kbps.
     */
    static final String STATUS = "Server is online" + NL + "Listeners: 12 (9 unique)" + NL
            + "Peak listeners: 30" + NL + "Max listeners: 100" + NL + "Bitrate: 128 kbps";
    /**
     * asked counts requests that reach the handler; answered counts replies that are fully sent
     * and closed.
     */
    final AtomicInteger asked = new AtomicInteger(), answered = new AtomicInteger();
    /**
     * volatile because the test thread writes it and the server's threads read it.
     */
    volatile int status = 200;
    /**
     * A count of 0 lets await return at once; tests replace it with a count of 1 to hold a reply
     * until they count it down.
     */
    volatile CountDownLatch gate = new CountDownLatch(0);
    HttpServer server;
    AppHost host;

    @Before
    public void serveStatusAndOpenScreen() throws Exception {
        // Port 0 picks a free port, which is read back when the stream URI is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a reply held at the gate leave other requests free to be served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/7.html", ex -> {
            asked.incrementAndGet();
            try {
                gate.await();
            } catch (InterruptedException ignored) {
            }
            byte[] body = "<html><body>12,1,30,100,9,128,Song</body></html>".getBytes("UTF-8");
            ex.getResponseHeaders().add("icy-name", "Test FM");
            // A length of -1 sends the headers with no body, which is what a failed status gets.
            ex.sendResponseHeaders(status, status == 200 ? body.length : -1);
            if (status == 200) ex.getResponseBody().write(body);
            ex.close();
            answered.incrementAndGet();
        });
        server.start();
        savePlaylist("{'uri':'chime.wav','title':'Chime','description':'A chime','type':'ASSET'},"
                + "{'uri':'http://127.0.0.1:" + server.getAddress().getPort() + "/stream','title':'Live radio',"
                + "'description':'A live stream','type':'LIVE'}");
        host = AppHost.start(null);
        // Waits until both saved rows are in the list, so row 0 is the asset and row 1 is the
        // stream.
        assertTrue(host.pumpUntil(() -> host.list().getAdapter() != null
                && host.list().getAdapter().getItemCount() == 2, 5000));
    }

    @After
    public void stopServer() {
        // Releases any handler still blocked on the current gate before the server stops without
        // delay.
        gate.countDown();
        server.stop(0);
    }

    private void askInfo(int row, boolean wait) {
        assertTrue(host.chooseFromRowMenu(row, "Track info"));
        // With wait false, the caller checks for itself what follows the menu choice.
        assertTrue(!wait || host.pumpUntil(() -> host.screen().showingTrackInfo, 5000));
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static View view(String id) {
        Dialog d = dialog();
        return d.findViewById(d.getContext().getResources().getIdentifier(id, "id", d.getContext().getPackageName()));
    }

    /** The section's text, or null when hidden with its heading and line. */
    private static String section(String name) {
        TextView text = (TextView) view(name + "_text");
        if (text.getVisibility() != View.GONE) return text.getText().toString();
        assertEquals(View.GONE, view(name + "_heading").getVisibility() | view(name + "_line").getVisibility());
        return null;
    }

    private void assertShows(String title, String artist, String year, String stream, String about) {
        assertTrue(dialog() instanceof AlertDialog && dialog().isShowing());
        // Album is always expected hidden, because no test gives one.
        assertArrayEquals(new String[]{title, artist, null, year, stream, about}, new String[]{section("title"),
                section("artist"), section("album"), section("year"), section("shoutcast"), section("description")});
    }

    private void ok() {
        ((AlertDialog) dialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The pump lets the click be handled before the dialog and the screen's flag are checked.
        host.pump();
        assertFalse(dialog().isShowing() || host.screen().showingTrackInfo);
    }

    @Test
    public void showsAFilesTagsThenALiveStreamsStatusAndKeepsItOnRecreate() throws Exception {
        // The retriever here keys an asset's descriptor by its offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Opening the asset gives its real start offset, so the tags below sit under the same key
        // the app's read of chime.wav will make.
        AssetFileDescriptor chime = RuntimeEnvironment.getApplication().getAssets().openFd("chime.wav");
        DataSource file = DataSource.toDataSource("asset@" + chime.getStartOffset());
        chime.close();
        ShadowMediaMetadataRetriever.addMetadata(file, METADATA_KEY_TITLE, "Glass chime");
        ShadowMediaMetadataRetriever.addMetadata(file, METADATA_KEY_ARTIST, "Belvotor");
        ShadowMediaMetadataRetriever.addMetadata(file, METADATA_KEY_YEAR, "2024");

        askInfo(0, true);
        // The first dialog shown is the progress dialog, and it is closed by the time the info
        // shows.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals("Getting track info…", shadowOf(progress).getMessage().toString());
        assertFalse(progress.isShowing());
        assertShows("Glass chime", "Belvotor", "2024", null, "A chime");
        ok();

        askInfo(1, true);
        assertShows(LIVE, null, null, STATUS, "A live stream");
        Dialog before = dialog();
        // After recreation a new dialog shows the same content while asked stays at 1, so the info
        // was kept and not fetched again.
        host.controller.recreate();
        host.pump();
        assertFalse(before.isShowing());
        assertNotSame(before, dialog());
        assertShows(LIVE, null, null, STATUS, "A live stream");
        assertEquals(1, asked.get());
    }

    @Test
    public void aStreamWhosePageFailedIsShownWithoutStatusAndNotAskedAgain_anUntaggedFileShowsNothing() {
        // On 404 the status section is hidden. The title is the row title alone, even though the
        // header is still sent.
        status = 404;
        askInfo(1, true);
        assertShows("Live radio", null, null, null, "A live stream");
        ok();
        host.controller.recreate();
        host.pump();
        // The server would now succeed, but asked stays at 1, so the failed stream is not asked
        // again even after recreation.
        status = 200;
        askInfo(1, true);
        assertShows("Live radio", null, null, null, "A live stream");
        assertEquals(1, asked.get());
        ok();

        // Nothing is read from the untagged asset: the progress dialog closes, no info is shown.
        askInfo(0, false);
        assertTrue(host.pumpUntil(() -> !dialog().isShowing(), 5000));
        assertTrue(dialog() instanceof ProgressDialog);
        assertFalse(host.screen().showingTrackInfo);

        // Rotated while the asset's request is out, before the playlist is back: it is asked again.
        ContextMenu menu = host.rowMenu(0);
        // The first menu item is chosen directly and the activity is recreated with no pump in
        // between, so the request is still out.
        assertTrue(host.screen().onContextItemSelected(menu.getItem(0)));
        host.controller.recreate();
        assertTrue(host.pumpUntil(() -> !dialog().isShowing(), 5000));
        assertFalse(host.screen().showingTrackInfo);
    }

    @Test
    public void aRequestOutlivesRecreationAndCancellingItShowsNothing() {
        // The reply is held so that recreation happens while the request is still pending.
        gate = new CountDownLatch(1);
        askInfo(1, false);
        assertTrue(host.pumpUntil(() -> asked.get() == 1, 5000));
        Dialog first = dialog();
        assertTrue(first instanceof ProgressDialog && first.isShowing());
        host.controller.recreate();
        host.pump();
        assertFalse(first.isShowing());
        assertTrue(dialog() instanceof ProgressDialog && dialog().isShowing());
        gate.countDown();
        assertTrue(host.pumpUntil(() -> host.screen().showingTrackInfo, 5000));
        assertShows(LIVE, null, null, STATUS, "A live stream");
        // A second request reached the server, so the stream was asked again across recreation.
        assertEquals(2, asked.get());
        ok();

        gate = new CountDownLatch(1);
        askInfo(1, false);
        // The new gate holds the third request, so the cancel below comes before its reply.
        assertTrue(host.pumpUntil(() -> asked.get() == 3, 5000));
        dialog().cancel();
        host.pump();
        assertFalse(dialog().isShowing());
        gate.countDown();
        assertTrue(host.pumpUntil(() -> answered.get() == 3, 5000));
        // After the held reply finishes, this pump delivers any result, which must not show a
        // dialog once the request was cancelled.
        host.pump();
        assertFalse(host.screen().showingTrackInfo);
    }
}
