package com.belvotor.laguexolengkap;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Plays Android's part for the app under Robolectric: it creates Audio483026 as the launcher would,
 * creates and binds the services the screen binds, and runs each service that is started (services
 * the app starts, and PendingIntents it sends) with the intent it was started with. Robolectric
 * decodes no audio, so the host's media player gives every data source a length of TRACK_MILLIS.
 */
final class AppHost {

    /**
     * Tests derive lengths and labels from this value: 10000 ms shows as "0:10" and is the seek
     * bar's maximum.
     */
    static final int TRACK_MILLIS = 10000;

    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new HashMap<>();
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    private final Set<Class<?>> bound = new HashSet<>();
    ActivityController<Audio483026> controller;
    private int startId;

    /**
     * Android's managed dialogs, which Robolectric replaces with its own (those prepare a dialog
     * once, and dismiss and save none). Named in robolectric.properties.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * direct = true runs Activity's own code rather than this shadow's, so the overrides below
         * do not call themselves.
         */
        @ForType(value = Activity.class, direct = true)
        interface Real {
            boolean showDialog(int id, Bundle args);

            void removeDialog(int id);
        }

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Real.class, realActivity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(Real.class, realActivity).removeDialog(id);
        }
    }

    /** Statics of the process outlive Robolectric's application: each start is a new process. */
    static void freshProcess() {
        clearStatic(LocalBroadcastManager.class, "mInstance");
        clearStatic(AudioCacheService.class, "cacheMapRegistry");
        Audio483026_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Opens the screen with the launching intent's extras, or none. */
    static AppHost start(Intent extras) {
        freshProcess();
        AppHost host = new AppHost();
        // Reports external storage as mounted, so the app can use its external files directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MediaInfo takes a duration and a preparation delay. A delay of 0 lets every source
        // prepare at once.
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Bindings are registered before the activity is built, because setup() runs onCreate and
        // onStart, which bind. Each intent carries the action and class the screen binds with.
        host.bindable(new Intent("com.belvotor.laguexolengkap.audio.action.START"), AudioService.class);
        host.bindable(new Intent("com.belvotor.laguexolengkap.audio.action.PLAY"), AudioService.class);
        host.bindable(new Intent(), AudioCacheService.class);
        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(host.app, Audio483026.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // setup() takes the activity through create, start, resume and visible.
        host.controller = Robolectric.buildActivity(Audio483026.class, intent).setup();
        host.pump();
        return host;
    }

    Audio483026 screen() {
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        // Each class gets one instance, made on first use, which is kept until destroyStopped() or
        // a test ends it.
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return (T) service;
    }

    private static void clearStatic(Class<?> cls, String name) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A renamed field fails the test at once, instead of leaving state from an earlier
            // test behind.
            throw new AssertionError(e);
        }
    }

    private void bindable(Intent intent, Class<? extends Service> cls) {
        bound.add(cls);
        intent.setClass(app, cls);
        // onBind runs once here. Every later bind to this class is handed this same binder.
        IBinder binder = service(cls).onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, cls), binder);
    }

    /** Runs the main looper and every started service until nothing is left to do. */
    void pump() {
        // With a condition that never holds, this returns once 300 ms pass with no new start.
        pumpUntil(() -> false, 300);
    }

    /**
     * Runs the main looper and the started services until the condition holds; background threads
     * (IntentService workers, AsyncTasks) are given up to timeoutMillis of real time.
     */
    boolean pumpUntil(Callable<Boolean> condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        try {
            while (true) {
                // Idling first runs posted main-thread work, so any service it starts is recorded
                // before the check below.
                shadowOf(Looper.getMainLooper()).idle();
                destroyStopped();
                Intent intent = shadowOf(app).getNextStartedService();
                if (intent != null) {
                    deliver(intent);
                    // Each delivered start pushes the deadline at least 300 ms past now, so a
                    // chain of starts is not cut off by an earlier deadline.
                    end = Math.max(end, System.currentTimeMillis() + 300);
                    continue;
                }
                // The condition is checked only when the looper is idle and no start is waiting.
                if (condition.call()) {
                    return true;
                }
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                // The short sleep gives background threads real time to post their results to the
                // main looper.
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // Any exception, including one thrown by the condition, fails the test.
            throw new AssertionError(e);
        }
    }

    private void deliver(Intent intent) throws ClassNotFoundException {
        // Robolectric records each bindService as a start too; the screen only binds with these two.
        String action = intent.getAction();
        if ("com.belvotor.laguexolengkap.audio.action.START".equals(action) || (action == null
                && intent.getComponent().getClassName().equals(AudioCacheService.class.getName()))) {
            return;
        }
        // The class comes from the intent's component, so a started intent needs an explicit
        // class.
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        Service service = service(cls.asSubclass(Service.class));
        // Start ids rise across all services and begin at 1, so the latest id per service is the
        // one stopSelf(id) must match.
        lastStartIds.put(service, ++startId);
        service.onStartCommand(intent, 0, startId);
    }

    /**
     * Destroys a service that stopped itself (with stopSelf(), or stopSelf(id) for its latest start,
     * as an IntentService does once its queue is empty), unless the screen binds it.
     */
    private void destroyStopped() {
        Iterator<Service> it = services.values().iterator();
        while (it.hasNext()) {
            Service service = it.next();
            ShadowService shadow = shadowOf(service);
            // A stop id of 0 is stopSelf() with no id. A bound class is never destroyed here,
            // whatever it asks.
            if (!bound.contains(service.getClass()) && shadow.isStoppedBySelf()
                    && (shadow.getStopSelfId() == 0
                        || lastStartIds.get(service).equals(shadow.getStopSelfId()))) {
                service.onDestroy();
                it.remove();
            }
        }
    }

    /** Moves the clock on, as time passing on the device, and runs what falls due. */
    void advance(long millis) {
        // idleFor moves the clock on and runs the main-thread work that falls due. pump() then
        // delivers the starts that work made.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        pump();
    }

    TextView text(int id) {
        return (TextView) screen().findViewById(id);
    }

    RecyclerView list() {
        return (RecyclerView) screen().findViewById(R.id.recycler);
    }

    /** Taps a row of the track list. */
    void tap(int row) {
        // A row gets a view holder only once it is laid out, so the list is scrolled and pumped
        // before the lookup.
        list().scrollToPosition(row);
        pump();
        list().findViewHolderForAdapterPosition(row).itemView.performClick();
        pump();
    }

    /** Opens a row's context menu, as a long press does, and chooses the item with this title. */
    boolean chooseFromRowMenu(int row, String title) {
        ContextMenu menu = rowMenu(row);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                boolean handled = screen().onContextItemSelected(item);
                pump();
                return handled;
            }
        }
        return false;
    }

    /** The context menu a long press on the row builds (the framework's own menu, not shown). */
    ContextMenu rowMenu(int row) {
        list().scrollToPosition(row);
        pump();
        // An internal framework menu builder collects the items the row's view adds, as a real
        // long press would.
        ContextMenu menu = new com.android.internal.view.menu.ContextMenuBuilder(screen());
        list().findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        return menu;
    }

    /** Chooses an item of the options menu by its id. */
    boolean chooseOption(int id) {
        boolean handled = shadowOf(screen()).clickMenuItem(id);
        pump();
        return handled;
    }

    /** Writes what the screen shows, with a dialog that shows over it, to a PNG file. */
    void screenshot(File file) throws IOException {
        View root = screen().getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            // Dims what lies behind the dialog. The dialog's window is then drawn centred over the
            // screen.
            canvas.drawColor(0x99000000);
            canvas.translate((root.getWidth() - window.getWidth()) / 2f,
                    (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static long now() {
        // Under Robolectric, uptime follows the main looper's clock, which advance() moves on.
        return SystemClock.uptimeMillis();
    }
}
