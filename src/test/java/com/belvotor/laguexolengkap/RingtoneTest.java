/*
 * Drives the row context menu's "Set as ..." items on the running screen and answers the dialogs,
 * settings screen and permission requests they lead to. Each action ends in one of two ways:
 * either SetRingtoneService is started and its RINGTONE_SET or ERROR broadcast is recorded, or no
 * service is started and a toast or request is checked instead. After a success, assertSet checks
 * the copied file in the public directory, the newest MediaStore insert, and the default sound
 * URI. open() must run first, because it starts the host and registers the receiver that fills
 * results.
 */
package com.belvotor.laguexolengkap;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.RingtoneManager.*;
import static android.os.Environment.*;
import static android.provider.MediaStore.Audio.AudioColumns.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.*;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.function.Consumer;

/** A row's "Set as ringtone / notification sound / alarm". */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Sent as the requested permissions in answer() and compared with the screen's last permission
     * request.
     */
    static final String[] STORAGE = {WRITE_EXTERNAL_STORAGE};
    /**
     * Broadcast action names with the service's class name and dot removed, which the tests
     * compare with "RINGTONE_SET" and "ERROR". act() clears the list before each action.
     */
    final List<String> results = new ArrayList<>();
    AppHost host;

    /**
     * Asserts that the list reaches the expected row count within 5000 ms before the receiver is
     * registered.
     */
    private void open(int rows) {
        host = AppHost.start(null);
        assertTrue(host.pumpUntil(() -> host.list().getAdapter() != null
                && host.list().getAdapter().getItemCount() == rows, 5000));
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().replace(SetRingtoneService.class.getName() + ".", ""));
            }
        }, filter);
    }

    /** Does what the user does and lets the host run the SetRingtoneService start it makes, if any. */
    private Intent act(Consumer<Audio483026> action) {
        results.clear();
        action.accept(host.screen());
        // Runs the main-looper work the action posted, so that any service start it makes is
        // recorded before the check.
        ShadowLooper.idleMainLooper();
        Intent start = shadowOf(host.app).peekNextStartedService();
        // A start must be for SetRingtoneService, and then the test waits up to 10 s for its
        // broadcast. null means the action started no service.
        if (start != null) {
            assertEquals(SetRingtoneService.class.getName(), start.getComponent().getClassName());
            assertTrue(host.pumpUntil(() -> !results.isEmpty(), 10000));
        }
        // Pumps once more so that whatever the action or broadcast posted has run before the
        // caller asserts.
        host.pump();
        return start;
    }

    /**
     * Matches menu items by exact title text. If no item matches, it fails with an AssertionError
     * that carries the title.
     */
    private Intent choose(int row, String title) {
        ContextMenu menu = host.rowMenu(row);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                return act(screen -> assertTrue(screen.onContextItemSelected(item)));
            }
        }
        throw new AssertionError(title);
    }

    /**
     * Delivers one result for STORAGE under the given request code. The tests pass 0, which is
     * PERMISSION_GRANTED, or -1, which is PERMISSION_DENIED.
     */
    private Intent answer(int code, int result) {
        return act(screen -> screen.onRequestPermissionsResult(code, STORAGE, new int[]{result}));
    }

    private ShadowActivity.PermissionsRequest asked() {
        return shadowOf(host.screen()).getLastRequestedPermission();
    }

    /**
     * Checks the newest dialog's message, then clicks its positive button inside act(), so that a
     * service start caused by the click is awaited.
     */
    private void confirm(String message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        act(screen -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
    }

    /**
     * Sets the write-settings app op for this app's uid and package. MODE_ERRORED makes it refused
     * and MODE_ALLOWED makes it granted.
     */
    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    /** The copy holds these bytes (else the asset's) and is the default sound of this type. */
    private void assertSet(int type, String dir, String name, String title, byte[] bytes) throws Exception {
        assertEquals(Arrays.asList("RINGTONE_SET"), results);
        // If bytes is null, the copy must match the asset of the same name.
        File copy = new File(getExternalStoragePublicDirectory(dir), name);
        assertArrayEquals(bytes != null ? bytes : host.app.getAssets().open(name).readAllBytes(),
                Files.readAllBytes(copy.toPath()));
        List<ShadowContentResolver.InsertStatement> inserts =
                shadowOf(host.app.getContentResolver()).getInsertStatements();
        ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
        assertEquals(copy.getAbsolutePath(), insert.getContentValues().getAsString(DATA));
        assertEquals(title, insert.getContentValues().getAsString(TITLE));
        // bit walks 1, 2, 4, matching TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. So type 2
        // expects IS_RINGTONE false, IS_NOTIFICATION true and IS_ALARM false.
        int bit = 1; // TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM
        for (String is : new String[]{IS_RINGTONE, IS_NOTIFICATION, IS_ALARM}) {
            assertEquals(type == bit, insert.getContentValues().getAsBoolean(is));
            bit <<= 1;
        }
        // The default URI must be the inserted row's URI, which is the insert URI followed by "/"
        // and a row id.
        assertTrue(getActualDefaultRingtoneUri(host.app, type).toString().startsWith(insert.getUri() + "/"));
    }

    private void assertNoneSet(int... types) {
        for (int type : types) assertNull(getActualDefaultRingtoneUri(host.app, type));
    }

    @Test
    public void anAssetIsCopiedAndBecomesTheRingtone() throws Exception {
        open(5);
        // Storage is granted before the choice, so no request is made and the service starts at
        // once.
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        assertNotNull(choose(0, "Set as ringtone"));
        assertSet(TYPE_RINGTONE, DIRECTORY_RINGTONES, "chime.wav", "Chime", null);
    }

    @Test
    public void asksForWriteSettingsThenStorage_aRefusalSetsNothing() throws Exception {
        open(5);
        writeSettings(AppOpsManager.MODE_ERRORED);
        // With write settings refused, the choice starts no service and shows a dialog instead.
        assertNull(choose(1, "Set as notification sound"));
        confirm("Permission to modify system settings is needed to set the sound.");
        // Confirming opens the system write-settings screen for this package, expecting a result.
        ShadowActivity.IntentForResult settings = shadowOf(host.screen()).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        assertEquals("package:com.belvotor.laguexolengkap", settings.intent.getDataString());
        // Once the setting is allowed, returning from that screen starts no service yet. It asks
        // for storage under request code 2.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        assertNull(act(screen -> shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null)));
        assertArrayEquals(STORAGE, asked().requestedPermissions);
        assertEquals(2, asked().requestCode);
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Granting request 2 starts the service for row 1, which copies beep.wav and makes it the
        // notification sound.
        assertNotNull(answer(2, 0));
        assertSet(TYPE_NOTIFICATION, DIRECTORY_NOTIFICATIONS, "beep.wav", "Beep", null);

        // Storage refused after the rationale: nothing is set.
        shadowOf(host.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        // When a rationale is due, the rationale dialog comes before the storage request, which
        // then uses code 3.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        assertNull(choose(1, "Set as alarm"));
        confirm("Storage access is needed to save the sound file.");
        assertEquals(3, asked().requestCode);
        assertNull(answer(3, -1));
        // The denial left both the alarm and the ringtone unset.
        assertNoneSet(TYPE_ALARM, TYPE_RINGTONE);
    }

    @Test
    public void refusesALiveStream_aRingtoneWithoutPhone_andNoStorage() {
        open(5);
        // Without storage, choosing the ringtone first asks for it, under request code 1.
        assertNull(choose(0, "Set as ringtone"));
        assertEquals(1, asked().requestCode);
        // The phone goes before storage is granted: the ringtone is refused, and no longer offered.
        shadowOf((TelephonyManager) host.screen().getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // The grant arrives after the phone type is set to none, so no service starts: a toast
        // explains why, and the item leaves row 0's menu.
        assertNull(answer(1, 0));
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());
        assertFalse(host.chooseFromRowMenu(0, "Set as ringtone"));

        // Row 4 is refused as an alarm with a toast before any permission or storage step.
        assertNull(choose(4, "Set as alarm"));
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        // With external storage unmounted, the choice is refused with a toast and no service is
        // started.
        ShadowEnvironment.setExternalStorageState(MEDIA_UNMOUNTED);
        assertNull(choose(0, "Set as notification sound"));
        assertEquals("No storage to save the notification sound on", ShadowToast.getTextOfLatestToast());
        assertNoneSet(TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM);
    }

    @Test
    public void aRemoteFileIsDownloaded_aFailureBroadcastsErrorAndLeavesNoFile() throws Exception {
        // Serves the song bytes on an ephemeral loopback port for "/music/ring.mp3" only. Every
        // other path, including gone.mp3, gets a 404.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] song = "ID3 a song".getBytes();
        server.createContext("/", ex -> {
            boolean found = ex.getRequestURI().getPath().equals("/music/ring.mp3");
            ex.sendResponseHeaders(found ? 200 : 404, found ? song.length : -1);
            if (found) ex.getResponseBody().write(song);
            ex.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/music/";
        // Saves a two-row playlist of remote tracks on that server, which open(2) then waits for.
        TrackInfoTest.savePlaylist("{'uri':'" + url + "ring.mp3','title':'Ring','type':'REMOTE'},"
                + "{'uri':'" + url + "gone.mp3','title':'Gone','type':'REMOTE'}");
        try {
            open(2);
            shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
            assertNotNull(choose(0, "Set as alarm"));
            assertSet(TYPE_ALARM, DIRECTORY_ALARMS, "ring.mp3", "Ring", song);
            // The service still starts for the missing file, but it broadcasts ERROR, leaves no
            // file in the notifications directory and sets no default.
            assertNotNull(choose(1, "Set as notification sound"));
            assertEquals(Arrays.asList("ERROR"), results);
            assertFalse(new File(getExternalStoragePublicDirectory(DIRECTORY_NOTIFICATIONS), "gone.mp3").exists());
            assertNoneSet(TYPE_NOTIFICATION);
        } finally {
            // Stops the server in finally, so it is stopped even when an assertion fails.
            server.stop(0);
        }
    }
}
