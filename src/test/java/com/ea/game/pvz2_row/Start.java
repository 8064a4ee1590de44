/*
 * Walks the app's screens one at a time. Each pass builds the activity from the current intent,
 * gives its surface views a surface, and pumps the main looper until the activity starts another.
 * It then reports the screen and follows the intent that was started. The walk ends after the game
 * screen, or at any screen that starts nothing within the wait.
 */
package com.ea.game.pvz2_row;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (README): does the host's part and no more. Builds the manifest's launcher activity,
 * lets the main looper run, follows each activity a screen starts until the game activity is up,
 * and prints each screen's class and texts and saves its PNG under target/start/.
 * Run with: mvn -Pstart test
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private static final String GAME = "com.valvizo.PvZ2.PvZ2GameActivity";

    @Test
    public void start() throws Exception {
        // The device's shared storage. The host has no OpenGL ES, so the game view's GL thread
        // ends when it gets its surface.
        ShadowEnvironment.addExternalDir("storage");
        // Uncaught exceptions on any thread, such as the game view's GL thread, are printed as one
        // line naming the thread.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> System.out.println("  " + thread.getName() + " ended: " + e));
        Context app = RuntimeEnvironment.getApplication();
        // The launch intent resolves to the manifest's launcher activity; if it is null, the loop
        // never runs.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (int screen = 1; intent != null; screen++) {
            String name = intent.getComponent().getClassName();
            // setup runs create, start, post-create, resume and visible, and the activity receives
            // the intent with its extras.
            Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
            // Called after setup, once the content views exist, so the callbacks they registered
            // are found.
            createSurfaces(activity.getWindow().getDecorView());
            Intent next = null;
            // Each round sleeps 20 ms of real time for background threads and advances the main
            // looper by 100 ms, for at most 100 rounds.
            for (int i = 0; i < 100 && next == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                next = shadowOf(activity).getNextStartedActivity();
                // The game screen is the last one, so its wait stops after eleven rounds, i = 0 to
                // 10, instead of 100.
                if (name.equals(GAME) && i == 10) {
                    break;
                }
            }
            System.out.println("Screen " + screen + ": " + name);
            print(activity.getWindow().getDecorView());
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            }
            // The toast is cleared so that the next screen's report shows only its own toast.
            ShadowToast.reset();
            // File names carry the screen number and the class name, for example
            // target/start/3-SomeActivity.png.
            save(activity, new File("target/start/" + screen + "-" + activity.getClass().getSimpleName() + ".png"));
            // Null ends the loop: after the game screen, or when no activity was started within
            // the wait.
            intent = name.equals(GAME) ? null : next;
        }
    }

    /** The window system gives each surface view its surface. */
    private static void createSurfaces(View view) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = Shadow.<ShadowSurfaceView>extract(view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                // Each callback gets created and then changed, the order Android uses, with
                // RGBA_8888 and the view's current size, which is 0 by 0 if it has not been laid
                // out.
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                createSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void print(View view) {
        // Only visible, non-empty texts are printed, and isShown also requires every ancestor to
        // be visible.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void save(Activity activity, File file) throws Exception {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        View root = activity.getWindow().getDecorView();
        // The decor view is measured and laid out again at exactly the display size so that
        // drawing fills the whole bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved: " + file);
    }
}
