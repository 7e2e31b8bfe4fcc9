/*
 * launch builds the launcher activity, hands it to Host.follow, optionally fills the CMS and Xsi
 * login screens through Host.type and Host.press, and ends by printing the shown screen's view
 * tree and taking the optional screenshot; print walks that tree recursively.
 */
package com.Cyvarel.android.uc;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of starting the program: resolves the launcher activity from the manifest as a
 * launcher does, starts it and the screens it goes on to, prints the screen it shows and, with
 * -Dapp.screenshot=FILE, saves it as PNG. With -Dapp.code=CODE it types the provisioning code on the CMS
 * login screen and presses Login; with -Dapp.user=USER -Dapp.password=PW it does the same on the Xsi login.
 * Run by {@link Launcher}; its name keeps it out of "mvn test".
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("Launch intent: " + launch);
        String name = launch.getComponent().getClassName();
        Class<? extends Activity> cls;
        try {
            // Loading the class here, rather than letting buildActivity fail, turns a class not
            // yet in the build into a message pointing at pom.xml.
            cls = Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("The launcher activity " + name
                    + " is not in the build yet: see the exclude list in pom.xml for the classes it waits on", e);
        }
        long start = System.currentTimeMillis();
        // setup drives the activity through create, start, post-create, resume and visible, so the
        // time printed covers its whole start.
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        System.out.println("Resumed " + activity.getClass().getName() + " in " + (System.currentTimeMillis() - start) + " ms");
        activity = Host.follow(activity);
        System.out.println("Shows " + activity.getClass().getName());
        String code = System.getProperty("app.code", "");
        // Matching the simple class name skips this step whenever the program shows any other
        // screen; an empty app.code skips it too.
        if (!code.isEmpty() && activity.getClass().getSimpleName().equals("CmsLoginActivity")) {
            System.out.println("Typing the code and pressing Login");
            Host.type(activity, com.oblezo.android.ucdc.R.id.unique_id_layout, code);
            activity = Host.press(activity, com.oblezo.android.ucdc.R.id.login_login_btn);
            System.out.println("Shows " + activity.getClass().getName());
        }
        String user = System.getProperty("app.user", "");
        if (!user.isEmpty() && activity.getClass().getSimpleName().equals("XsiLoginActivity")) {
            System.out.println("Typing the password (and the user where it can be changed) and pressing Login");
            // The user field is typed into only when it has a click listener, since Host.type
            // opens the popup keyboard by clicking the field; without one the name cannot be
            // changed.
            if (activity.findViewById(com.oblezo.android.ucdc.R.id.login_name_layout).hasOnClickListeners()) {
                Host.type(activity, com.oblezo.android.ucdc.R.id.login_name_layout, user);
            }
            // With no app.password set, the empty string is typed.
            Host.type(activity, com.oblezo.android.ucdc.R.id.login_password_layout, System.getProperty("app.password", ""));
            activity = Host.press(activity, com.oblezo.android.ucdc.R.id.login_login_btn);
            System.out.println("Shows " + activity.getClass().getName());
        }
        View root = activity.getWindow().getDecorView();
        print(root, "");
        String file = System.getProperty("app.screenshot", "");
        if (!file.isEmpty()) {
            // The bitmap takes the decor view's laid-out size, so the view must have a nonzero
            // width and height for createBitmap to accept it.
            Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value 100 has no effect.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved to " + file);
        }
    }

    private static void print(View view, String indent) {
        // An invisible or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only TextView and its subclasses, such as buttons and edit fields, print their text in
        // quotes.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each level of nesting adds two spaces of indent.
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
