package com.Cyvarel.android.uc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The host's part under Robolectric: what the system does (starting the activities and services the
 * program asks for) and what a user does (typing into the popup keyboards, pressing buttons).
 */
public final class Host {

    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    private Host() {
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
        return current;
    }

    private static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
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

    /** Forgets the services of an earlier application (each test has its own). */
    public static void reset() {
        services.clear();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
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
