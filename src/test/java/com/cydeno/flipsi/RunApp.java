/*
 * Launches the app's start screen inside a JVM test and records what it shows. A local FlipsServer
 * is started first, and the three services the app binds are given real binders. Then the launcher
 * activity is built, and the main looper runs while background threads also get real time.
 * Afterwards the window's visible texts are printed depth-first, and the decor view is drawn into
 * a PNG. The server is stopped in the finally block even when a step throws.
 */
package com.cydeno.flipsi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.cydeno.flipsi.network.FlipsiWebSService;
import com.cydeno.flipsi.network.flipsnetwork.FlipsRequestService;
import com.cydeno.stub.server.FlipsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app on this machine: `mvn -B test -Dtest=RunApp`. It starts the Flipsi server
 * stand-in, launches the launcher activity as Android would (FlipsApp first), prints the texts of
 * the screen it shows and saves a screenshot to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class RunApp {

    @Test
    public void run() throws Exception {
        // Started before any binding or launch so the app's first requests reach it.
        FlipsServer server = FlipsServer.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Host glue: Robolectric hands bindService a null binder unless told which service answers,
            // so each service the app binds gets its binder: its own two and Google Play's billing
            // (the stand-in).
            bind(app, new Intent(app, FlipsiWebSService.class), FlipsiWebSService.class);
            bind(app, new Intent(app, FlipsRequestService.class), FlipsRequestService.class);
            // This intent has no component, so bind() names the service from the intent's package
            // and the service class; setPackage is what keeps that package non-null.
            bind(app, new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                    InAppBillingService.class);

            // the manifest's launcher activity (ui.login2.Login2Activity)
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // The class comes from the manifest's launch intent rather than a fixed name; setup()
            // takes the activity through create, start, resume and visible.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            // Twenty rounds of 100 ms looper time plus 50 ms real sleep: delayed posts up to 2 s
            // fire, and app threads get about a second of wall time to post back.
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                Thread.sleep(50);
            }

            View root = activity.getWindow().getDecorView();
            System.out.println("Screen " + activity.getClass().getName() + ":");
            printTexts(root);

            int width = 480, height = 800;
            // Measured and laid out by hand so the drawing below has exactly these bounds.
            root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, width, height);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // Relative to the working directory; if target/ does not exist, the FileOutputStream
            // constructor throws.
            File file = new File("target/start-screen.png");
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /**
     * Takes the created service's binder and ties it to this exact intent, so a later bindService
     * with an equal intent receives it under name.
     */
    private static void bind(Application app, Intent intent, Class<? extends Service> service) {
        IBinder binder = Robolectric.setupService(service).onBind(intent);
        ComponentName name = intent.getComponent() != null ? intent.getComponent() : new ComponentName(intent.getPackage(), service.getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
    }

    /**
     * Depth-first; a view that isn't VISIBLE hides its whole subtree, and an empty text falls back
     * to the hint in brackets.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) System.out.println("  " + text);
            else if (hint != null && hint.length() > 0) System.out.println("  [" + hint + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
