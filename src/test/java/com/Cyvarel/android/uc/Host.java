package com.Cyvarel.android.uc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitor;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part under Robolectric: what the system does (starting the activities and services the
 * program asks for, pausing, stopping and destroying those it leaves or finishes), what a device has
 * (a default ringtone, media for MediaPlayer) and what a user does (typing into the popup keyboards,
 * pressing buttons).
 */
public final class Host {

    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    private Host() {
    }

    /**
     * What a device gives each application (AppTestRunner, before each test): a default ringtone, the
     * ring volume it plays at, and media for every MediaPlayer source (the ringtone, the raw files).
     */
    public static void device() {
        Application app = RuntimeEnvironment.getApplication();
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, Uri.parse("content://media/internal/audio/media/1"));
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    /** Starts the launcher activity as a launcher does, and the screens it goes on to. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return follow(start(launch));
    }

    /** Starts the activities and services the program asked for, up to the screen that stays. */
    public static Activity follow(Activity current) throws Exception {
        for (int i = 0; i < 10; i++) {
            runServices();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) {
                break;
            }
            if (next.getComponent() != null) {
                current = start(next);
            }
        }
        Activity shown = settle();
        return current != null && current.isFinishing() && shown != null ? shown : current;
    }

    /** Starts the screen as the system does: the screen left is paused, and stopped once the new one shows. */
    private static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Collection<Activity> left = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED);
        left.forEach(InstrumentationRegistry.getInstrumentation()::callActivityOnPause);
        Activity next = Robolectric.buildActivity(cls, intent).setup().get();
        left.forEach(InstrumentationRegistry.getInstrumentation()::callActivityOnStop);
        return next;
    }

    /**
     * Destroys the screens that finished (pausing and stopping them first), as the system does, and
     * brings back the screen below when the one shown finished; returns the screen shown. Does nothing
     * while a started screen waits for follow.
     */
    private static Activity settle() {
        if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null) {
            return null;
        }
        ActivityLifecycleMonitor screens = ActivityLifecycleMonitorRegistry.getInstance();
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        boolean shownFinished = false;
        for (Stage stage : EnumSet.range(Stage.CREATED, Stage.RESTARTED)) {
            for (Activity screen : screens.getActivitiesInStage(stage)) {
                if (screen.isFinishing()) {
                    if (stage == Stage.RESUMED) {
                        system.callActivityOnPause(screen);
                        shownFinished = true;
                    }
                    if (stage != Stage.CREATED && stage != Stage.STOPPED) {
                        system.callActivityOnStop(screen);
                    }
                    system.callActivityOnDestroy(screen);
                }
            }
        }
        List<Activity> shown = new ArrayList<>(screens.getActivitiesInStage(Stage.RESUMED));
        List<Activity> stopped = new ArrayList<>(screens.getActivitiesInStage(Stage.STOPPED));
        if (shownFinished && shown.isEmpty() && !stopped.isEmpty()) {
            Activity below = stopped.get(stopped.size() - 1);
            system.callActivityOnRestart(below);
            system.callActivityOnStart(below);
            system.callActivityOnResume(below);
            return below;
        }
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    /** Creates (once) and starts each service the program started; destroys those it stopped. */
    public static void runServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue;
            }
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = services.get(cls);
            if (controller == null) {
                controller = Robolectric.buildService(cls, intent).create();
                services.put(cls, controller);
                bind(intent, controller.get());
            }
            controller.withIntent(intent).startCommand(0, 1);
        }
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = intent.getComponent() == null ? null
                    : services.remove(Class.forName(intent.getComponent().getClassName()));
            if (controller != null) {
                controller.destroy();
            }
        }
    }

    /** Hands the service's binder to the program's connections (the app binds only this one service). */
    private static void bind(Intent intent, Service service) {
        IBinder binder = service.onBind(intent);
        if (binder == null) {
            return;
        }
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
        for (ServiceConnection connection : app.getBoundServiceConnections()) {
            connection.onServiceConnected(intent.getComponent(), binder);
        }
    }

    /** Forgets the services of an earlier application (each test has its own). */
    public static void reset() {
        services.clear();
    }

    /** Runs the main looper, then destroys the screens that finished. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        settle();
    }

    /** Runs the main looper and the started services until cond holds or the time is up. */
    public static boolean waitFor(BooleanSupplier cond, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            idle();
            runServices();
            if (cond.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** Presses the view, waits (up to a minute) for the screen the program goes to, and starts it. */
    public static Activity press(Activity activity, int viewId) throws Exception {
        activity.findViewById(viewId).performClick();
        return next(activity);
    }

    /** Waits (up to a minute) for the screen the program goes to, and starts it. */
    public static Activity next(Activity activity) throws Exception {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 60000);
        return follow(activity);
    }

    /** Types text as a user does: opens the field's popup keyboard, writes, presses OK. */
    public static void type(Activity activity, int fieldLayout, String text) {
        activity.findViewById(fieldLayout).performClick();
        idle();
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) popup.findViewById(com.oblezo.android.ucdc.R.id.EditText_popupkeyboard)).setText(text);
        popup.findViewById(com.oblezo.android.ucdc.R.id.Button_popupKeyboard_ok).performClick();
        idle();
    }
}
