/*
 * Tests the game activity and its framework base under Robolectric, observing native engine calls
 * as printed lines collected by the EngineOutput rule. Activities are built through Robolectric
 * controllers, and tests check the order of engine calls at launch and across lifecycle steps, the
 * surface and splash views under the content root, and the input queue the engine drains through
 * UI_ProcessEvents. Lifecycle callbacks are also read back from log lines tagged
 * "ApplicationLifecycle", and crash reports from the "Crashlytics" tag. Other checks cover network
 * broadcasts and the memory sampler thread, which is found among all live threads. Some state is
 * global, such as the static activity instance and running threads, so tests reset what they read
 * before each step.
 */
package com.valvizo.PvZ2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.ea.game.pvz2_row.R;
import com.valvizo.SexyAppFramework.AndroidSplashScreen;
import com.valvizo.SexyAppFramework.AndroidSurfaceView;
import com.valvizo.SexyAppFramework.AndroidUIEventManager;
import com.valvizo.SexyAppFramework.CrashlyticsNonFatalErrorLogger;
import com.valvizo.SexyAppFramework.EngineOutput;
import com.valvizo.SexyAppFramework.MemoryAnalyticCollector;
import com.valvizo.SexyAppFramework.SexyAppFrameworkActivity;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class PvZ2GameActivityTest {

    /**
     * Collects only this test's engine lines; tests clear the live list between steps so each
     * check sees just the calls that step made.
     */
    @Rule
    public final EngineOutput engine = new EngineOutput();

    private static ViewGroup content(SexyAppFrameworkActivity activity) {
        return activity.findViewById(android.R.id.content);
    }

    private static AndroidSurfaceView surface(SexyAppFrameworkActivity activity) {
        // The surface is expected as the content root's first child; the splash, while shown, is
        // the second.
        return (AndroidSurfaceView) content(activity).getChildAt(0);
    }

    /** Hands the queued input to the engine's buffer and reads it back as {type, arg} pairs. */
    private static List<String> events(SexyAppFrameworkActivity activity) {
        // Room for 64 events; the loop below reads each event as an int type, an int arg and two
        // floats it discards.
        ByteBuffer buffer = ByteBuffer.allocateDirect(AndroidUIEventManager.EVENT_SIZE * 64);
        activity.UI_ProcessEvents(buffer);
        // Flip makes the written length the limit so only what ProcessEvents wrote is read;
        // calling events() also drains the queue, which tests use to start from empty.
        buffer.flip();
        List<String> events = new ArrayList<>();
        while (buffer.hasRemaining()) {
            int type = buffer.getInt();
            int arg = buffer.getInt();
            buffer.getFloat();
            buffer.getFloat();
            events.add(type + ":" + arg);
        }
        return events;
    }

    private static List<String> nimble() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ApplicationLifecycle")) {
            // Keeps only the first word of each message, the callback name, and clears the log so
            // the next call sees only new entries.
            events.add(item.msg.split(" ")[0]);
        }
        ShadowLog.clear();
        return events;
    }

    @Test
    public void launchInitializesTheEngineAndShowsTheSplash() {
        // The launch URI must reach the engine through setStartUrl between the two launch
        // callbacks, after which the intent's data is cleared.
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?level=3"));
        PvZ2GameActivity activity = Robolectric.buildActivity(PvZ2GameActivity.class, launch).setup().get();

        assertSame(activity, SexyAppFrameworkActivity.instance());
        assertTrue(SexyAppFrameworkActivity.getLoadedLibraries());
        List<String> lines = engine.lines();
        // Locates the initialize call and checks only the three lines right after it, so earlier
        // engine lines don't affect the check.
        int init = lines.indexOf("GameAppInitialize(AndroidSurfaceView, AndroidHttpProxy, Cloud, GooglePlayConnect,"
                + " GooglePlayAchievements, GooglePlayLeaderboard, AndroidNotification, PvZ2GameActivity)");
        assertEquals(Arrays.asList("applicationWillFinishLaunching()", "setStartUrl(game://open?level=3)",
                "applicationDidFinishLaunching()"), lines.subList(init + 1, init + 4));
        assertNull(activity.getIntent().getData());

        assertTrue(content(activity).getChildAt(0) instanceof AndroidSurfaceView);
        assertTrue(content(activity).getChildAt(1) instanceof AndroidSplashScreen);
        assertTrue(activity.SplashScreenShowing());
        // Masking with just these three flags lets other visibility bits be set without failing
        // the check.
        int immersive = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(immersive, activity.getWindow().getDecorView().getSystemUiVisibility() & immersive);
        assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof MemoryAnalyticCollector));

        // The engine takes focus: the splash goes.
        activity.UI_DidRecieveFocus();
        // Removing the splash is posted to the main looper, so it runs before the check; the
        // content root then holds only the surface.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.SplashScreenShowing());
        assertEquals(1, content(activity).getChildCount());
    }

    @Test
    public void bestFitSplashIsTheSmallestImageThatCoversTheScreen() {
        Robolectric.buildActivity(PvZ2GameActivity.class).setup();
        // The lookup takes a screen size and returns the smallest splash drawable that covers it:
        // 320×470 gets the normal splash, 1440×2560 the large one, and 1440×3040 is covered by
        // none, so -1.
        assertEquals(R.drawable.splash, SexyAppFrameworkActivity.GetBestFitSplashImage(320, 470));
        assertEquals(R.drawable.splash_large, SexyAppFrameworkActivity.GetBestFitSplashImage(1440, 2560));
        assertEquals(-1, SexyAppFrameworkActivity.GetBestFitSplashImage(1440, 3040));
    }

    @Test
    public void lifecycleIsHandedOnToNimbleAndTheEngine() {
        ActivityController<PvZ2GameActivity> controller = Robolectric.buildActivity(PvZ2GameActivity.class).setup();
        PvZ2GameActivity activity = controller.get();
        // Clears what setup produced so only the steps below are checked.
        ShadowLog.clear();
        engine.lines().clear();

        // Pause then stop log two callbacks, and the engine gets audio loss before going to the
        // background.
        controller.pause().stop();
        assertEquals(Arrays.asList("onActivityPause", "onActivityStop"), nimble());
        assertEquals(Arrays.asList("NotifyAudioLostFocus()", "applicationDidEnterBackground()"), engine.lines());

        engine.lines().clear();
        // Restart and resume log three callbacks, and the engine comes to the foreground before
        // audio focus returns.
        controller.restart().resume();
        assertEquals(Arrays.asList("onActivityRestart", "onActivityStart", "onActivityResume"), nimble());
        assertEquals(Arrays.asList("applicationWillBecomeForeground()", "NotifyAudioGainedFocus()"), engine.lines());

        controller.saveInstanceState(new Bundle());
        shadowOf(activity).callOnActivityResult(67, 0, null);
        controller.windowFocusChanged(false);
        assertEquals(Arrays.asList("onActivitySaveInstanceState", "onActivityResult", "onActivityWindowFocusChanged"), nimble());

        Intent intent = new Intent("again");
        // The new intent replaces the activity's intent as the same object.
        controller.newIntent(intent);
        assertSame(intent, activity.getIntent());

        engine.lines().clear();
        activity.onLowMemory();
        // Switching qualifiers to landscape before the configuration change makes the engine get
        // exactly the orientation call with the two arguments checked below.
        RuntimeEnvironment.setQualifiers("+land");
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        controller.configurationChange(landscape);
        assertEquals(Arrays.asList("LowMemoryWarning()", "onOrientationChanged(1, 4)"), engine.lines());
    }

    @Test
    public void focusFollowsTheSurface() {
        PvZ2GameActivity activity = Robolectric.buildActivity(PvZ2GameActivity.class).setup().get();
        // Drains events queued during setup so only the focus events below remain.
        events(activity);
        engine.lines().clear();

        activity.onSurfaceCreated();
        assertEquals(Arrays.asList("applicationDidBecomeActive()", "NotifyAudioGainedFocus()"), engine.lines());

        // Losing the window while the surface lives only pauses the audio.
        engine.lines().clear();
        activity.onWindowFocusChanged(false);
        assertEquals(Arrays.asList("NotifyAudioLostFocus()"), engine.lines());

        engine.lines().clear();
        // Since the drain above, the queue holds just one got-focus and one lost-focus event, in
        // that order, both with arg 0.
        activity.onSurfaceDestroyed();
        assertEquals(Arrays.asList("applicationWillResignActive()", "NotifyAudioLostFocus()"), engine.lines());
        assertEquals(Arrays.asList(AndroidUIEventManager.GOT_FOCUS + ":0", AndroidUIEventManager.LOST_FOCUS + ":0"),
                events(activity));
    }

    @Test
    public void inputReachesTheEngineQueue() {
        PvZ2GameActivity activity = Robolectric.buildActivity(PvZ2GameActivity.class).setup().get();
        AndroidSurfaceView view = surface(activity);
        // Taking focus and idling removes the splash before input; the drain then empties the
        // queue.
        activity.UI_DidRecieveFocus();
        shadowOf(Looper.getMainLooper()).idle();
        events(activity);

        // A down and an up at the same point 10 ms apart yield down, tap and up, with the tap
        // queued between them.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 20, 0));
        InputConnection keyboard = view.onCreateInputConnection(new EditorInfo());
        // Each committed character becomes its own CHARACTER event, é included; deleting one
        // character before the cursor becomes a DEL key; Enter is sent as a KEY but digit 7 as the
        // character '7'; finishing the "ab" composition sends a and b, and committing "cd" over
        // the composing "c" sends c and d once each.
        keyboard.commitText("hé", 1);
        keyboard.deleteSurroundingText(1, 0);
        keyboard.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        keyboard.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7));
        keyboard.setComposingText("ab", 1);
        keyboard.finishComposingText();
        keyboard.setComposingText("c", 1);
        keyboard.commitText("cd", 1);
        keyboard.finishComposingText();
        activity.onBackPressed();

        // Back is queued for the engine as a BACK event instead of finishing the activity.
        assertFalse(activity.isFinishing());
        assertEquals(Arrays.asList(AndroidUIEventManager.TOUCH_DOWN + ":0", AndroidUIEventManager.TAP + ":0",
                AndroidUIEventManager.TOUCH_UP + ":0", AndroidUIEventManager.CHARACTER + ":" + (int) 'h',
                AndroidUIEventManager.CHARACTER + ":" + (int) 'é', AndroidUIEventManager.KEY + ":" + KeyEvent.KEYCODE_DEL,
                AndroidUIEventManager.KEY + ":" + KeyEvent.KEYCODE_ENTER, AndroidUIEventManager.CHARACTER + ":" + (int) '7',
                AndroidUIEventManager.CHARACTER + ":" + (int) 'a', AndroidUIEventManager.CHARACTER + ":" + (int) 'b',
                AndroidUIEventManager.CHARACTER + ":" + (int) 'c', AndroidUIEventManager.CHARACTER + ":" + (int) 'd',
                AndroidUIEventManager.BACK + ":0"), events(activity));
    }

    @Test
    public void processEventsKeepsWhatDoesNotFitAndSaysWhetherItWrote() {
        AndroidUIEventManager manager = new AndroidUIEventManager();
        manager.onBackButtonPressed();
        manager.HandleKeyDown(KeyEvent.KEYCODE_DEL);

        // One event plus 8 spare bytes fits only the first queued event, BACK; ProcessEvents
        // returns true and keeps DEL queued.
        ByteBuffer room = ByteBuffer.allocate(AndroidUIEventManager.EVENT_SIZE + 8);
        assertTrue(manager.ProcessEvents(room));
        assertEquals(AndroidUIEventManager.EVENT_SIZE, room.position());
        assertEquals(AndroidUIEventManager.BACK, room.getInt(0));

        room.clear();
        // The next call writes the held DEL; after that the queue is empty, so the call returns
        // false and writes nothing.
        assertTrue(manager.ProcessEvents(room));
        assertArrayEquals(new int[] {AndroidUIEventManager.KEY, KeyEvent.KEYCODE_DEL}, new int[] {room.getInt(0), room.getInt(4)});

        room.clear();
        assertFalse(manager.ProcessEvents(room));
        assertEquals(0, room.position());
    }

    @Test
    public void networkChangesAreReported() throws Exception {
        PvZ2GameActivity activity = Robolectric.buildActivity(PvZ2GameActivity.class).setup().get();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each row is a network type and the status argument the engine must get; -1 stands for no
        // active network, set as null info.
        int[][] networks = {{ConnectivityManager.TYPE_WIFI, 2}, {ConnectivityManager.TYPE_MOBILE, 1}, {-1, 0}};
        for (int[] network : networks) {
            engine.lines().clear();
            shadowOf(connectivity).setActiveNetworkInfo(network[0] < 0 ? null : ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, network[0], 0, true, NetworkInfo.State.CONNECTED));
            // The broadcast is delivered on the main looper, so it is idled before the check.
            activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(engine.lines().contains("SetCurrentNetworkStatus(" + network[1] + ")"));
        }
    }

    @Test
    public void telemetryReachesTheEngineAndCrashlytics() throws Exception {
        Robolectric.buildActivity(PvZ2GameActivity.class).setup();
        // The error logged here is looked for at the end under the "Crashlytics" log tag.
        CrashlyticsNonFatalErrorLogger.LogNonFatalError("lost the save");
        // The sampler submits once it holds a minute of captures.
        assertTrue(engine.await("SubmitMemoryAnalytics(", 75_000));
        // An interrupt ends the sampler.
        Thread sampler = Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof MemoryAnalyticCollector).findFirst().get();
        // The sampler must end on interrupt; the join waits up to 5 s before liveness is checked.
        sampler.interrupt();
        sampler.join(5_000);
        assertFalse(sampler.isAlive());
        // The logged error reaches the log as a throwable carrying the same message.
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").stream()
                .anyMatch(item -> item.throwable != null && "lost the save".equals(item.throwable.getMessage())));
    }
}
