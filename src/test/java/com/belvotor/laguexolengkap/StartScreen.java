/*
 * Drives the app's start screen from system properties and prints a text report of what it shows.
 * An optional playlist file is copied into the app's file storage before AppHost starts the
 * screen, so the screen loads it on that start. Each action is parsed and sent to AppHost, and the
 * main loop is pumped after every action. describe then builds the report from several sources:
 * the list adapter, the cache and audio services, the default sound settings, and the latest
 * dialog and toast. appendTexts walks a dialog's view tree to collect its visible texts.
 */
package com.belvotor.laguexolengkap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The app's start (see README): opens Audio483026 through AppHost, carries out the actions given in
 * -Dstart.actions, prints what the screen shows and writes a screenshot to -Dstart.png.
 * -Dstart.playlist names a saved playlist file (JSON) that the app finds as its own on this start.
 * Actions, comma-separated: tap:ROW, menu:ROW:ITEM TITLE, option:ID NAME, grant (the permission
 * asked for last), wait:MILLIS.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void start() throws Exception {
        String playlist = System.getProperty("start.playlist", "");
        if (!playlist.isEmpty()) {
            // The copy has to happen before AppHost.start below, or the screen would not find the
            // playlist on this start; Files.copy fails if the target file already exists.
            Files.copy(Paths.get(playlist), RuntimeEnvironment.getApplication()
                    .getFileStreamPath("Audio483026_playlist.json").toPath());
        }
        AppHost host = AppHost.start(null);
        // The condition is never true, so this call can only end when its limit of 1500 runs out,
        // which gives the screen time to settle.
        host.pumpUntil(() -> false, 1500);
        // With no actions set, the empty string splits to one empty entry, which falls to the
        // default case; only the 1000 pump after it runs.
        for (String action : System.getProperty("start.actions", "").split(",")) {
            // A limit of 3 keeps colons inside a menu title: "menu:2:Track info" gives ["menu",
            // "2", "Track info"].
            String[] parts = action.trim().split(":", 3);
            switch (parts[0]) {
                case "tap":
                    host.tap(Integer.parseInt(parts[1]));
                    break;
                case "menu":
                    host.chooseFromRowMenu(Integer.parseInt(parts[1]), parts[2]);
                    break;
                case "option":
                    // The id is looked up by its resource name; an unknown name makes
                    // getIdentifier return 0.
                    host.chooseOption(host.app.getResources().getIdentifier(parts[1], "id",
                            host.app.getPackageName()));
                    break;
                case "grant":
                    // The user allows what the screen asked for last, as the system's dialog would.
                    ShadowActivity.PermissionsRequest request =
                            shadowOf(host.screen()).getLastRequestedPermission();
                    shadowOf(host.app).grantPermissions(request.requestedPermissions);
                    // An array of zeros means every permission was granted, because
                    // PERMISSION_GRANTED is 0.
                    host.screen().onRequestPermissionsResult(request.requestCode,
                            request.requestedPermissions, new int[request.requestedPermissions.length]);
                    break;
                case "wait":
                    host.advance(Long.parseLong(parts[1]));
                    break;
                default:
                    break;
            }
            // The pump runs after every action, including ignored ones, so the next action sees
            // the screen in its settled state.
            host.pumpUntil(() -> false, 1000);
        }
        System.out.println(describe(host));
        File png = new File(System.getProperty("start.png", "target/screen.png"));
        host.screenshot(png);
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    static String describe(AppHost host) {
        Audio483026 screen = host.screen();
        StringBuilder out = new StringBuilder();
        out.append("title: ").append(screen.getSupportActionBar().getTitle()).append('\n');
        RecyclerView list = host.list();
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        // If no adapter is set yet, the report has no rows and goes straight to the player line.
        int rows = adapter == null ? 0 : adapter.getItemCount();
        for (int i = 0; i < rows; i++) {
            AudioItem item = (AudioItem) adapter.getItem(i);
            CacheItem.Status cached = host.service(AudioCacheService.class).getItem(item.uri).status;
            out.append("row ").append(i).append(": ").append(item.title).append(" — ")
                    .append(item.description)
                    .append(cached == CacheItem.Status.NONE ? "" : "  [cache: " + cached + "]")
                    .append('\n');
        }
        out.append("player: ").append(host.text(R.id.track_title).getText())
                .append("  ").append(host.text(R.id.time_current).getText())
                .append(" / ").append(host.text(R.id.time_total).getText())
                .append("  showing ")
                .append(screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause");
        AudioService audio = host.service(AudioService.class);
        AudioItem current = audio.getCurrentItem();
        // Only REMOTE items report their source, which is either the stream URI or the cache's
        // file path, depending on isStreaming.
        if (current != null && current.type == AudioItem.Type.REMOTE) {
            out.append(audio.isStreaming() ? "  streamed from " + current.uri
                    : "  played from " + host.service(AudioCacheService.class).getFilePath(current.uri));
        }
        out.append('\n');
        String[] sounds = {"ringtone", "notification sound", "alarm"};
        // The type doubles each pass (1, 2, 4), which matches RingtoneManager's TYPE_RINGTONE,
        // TYPE_NOTIFICATION and TYPE_ALARM for the three names. Sounds with no default are left
        // out.
        for (int type = 1, i = 0; i < sounds.length; type <<= 1, i++) {
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
            if (uri != null) {
                out.append(sounds[i]).append(": ").append(uri).append('\n');
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, so it is reported only while it is showing.
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog:");
            appendTexts(dialog.getWindow().getDecorView(), out);
            out.append('\n');
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    private static void appendTexts(View view, StringBuilder out) {
        // A hidden view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews, so their labels appear too. A TextView with empty text adds
        // nothing and is not searched further, giving output like " | Title | OK".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" | ").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                appendTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
