/*
 * Hosts a natively implemented game inside an Android activity and bridges platform services to
 * the native library. Startup runs in stages: StartFirebase and the SetupApplicationLifecycle
 * steps wire up analytics and lifecycle listeners, then launchGame builds the GL surface,
 * initializes the native app with its helper objects, shows a splash view and reports launch
 * milestones. Android lifecycle, window-focus and surface callbacks pass through TryGainFocus and
 * TryLoseFocus, which share the focused and surface-exists flags so native code hears one activate
 * or resign per transition. The remaining public methods answer platform queries about storage,
 * package, locale, preferences, memory and orientation, returning simple values with fallbacks
 * instead of throwing, and every native call is skipped while the libraries-loaded flag is false.
 */
package com.valvizo.SexyAppFramework;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentActivity;

import com.ea.nimble.ApplicationEnvironment;
import com.ea.nimble.ApplicationLifecycle;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.impl.DownloadInfo;
import com.google.android.vending.expansion.downloader.impl.DownloadsDB;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.valvizo.PvZ2.PvZ2GameActivity;
import com.valvizo.SexyAppFramework.GooglePlay.GameHelper;
import com.valvizo.SexyAppFramework.GooglePlay.GooglePlayAchievements;
import com.valvizo.SexyAppFramework.GooglePlay.GooglePlayConnect;
import com.valvizo.SexyAppFramework.GooglePlay.GooglePlayLeaderboard;
import com.valvizo.SexyAppFramework.cloud.Cloud;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

public class SexyAppFrameworkActivity extends FragmentActivity implements GameHelper.GameHelperListener
{
    private static final String TAG = "SexyAppFramework";
    /**
     * Static handle returned by instance(); the static expansion-path lookup reads it, and
     * onDestroy resets it to null, so a caller can get null after destruction.
     */
    protected static SexyAppFrameworkActivity sm_activity;

    protected static boolean sm_loadedLibraries = false;

    /**
     * Set in StartFirebase from Crashlytics' record of whether the previous run crashed; stays
     * false if StartFirebase never runs.
     */
    private static boolean mHasCrashReport = false;
    
    /**
     * Latches true on the first successful auth callback; nothing in this class resets it, so a
     * later failed callback leaves silent cloud sync enabled.
     */
    private boolean mSignInSucceeded = false;
    /**
     * Set near the end of launchGame; until then auth callbacks only record the sign-in result,
     * and focus changes skip the native audio notifications.
     */
    private boolean mLaunchGameCalled = false;

    public boolean mbAppIsSuspended;

    /**
     * Last orientation code from Device_GetCurrentUIOrientation; onConfigurationChanged compares
     * against it and passes the old and new codes to native code.
     */
    private int mCurrentOrientation;
    private AndroidSurfaceView mGLView;
    private AndroidSplashScreen mSplashScreen;
    private boolean mbIsKeyboardShowing = false;
    /**
     * Tracks the GL surface between onSurfaceCreated and onSurfaceDestroyed; activation requires
     * it to be true and resignation requires it to be false.
     */
    private boolean mbSurfaceExists = false;
    /**
     * True between a TryGainFocus that activated and a TryLoseFocus that resigned, which keeps
     * either notification from being sent twice in a row.
     */
    private boolean mbAppIsFocusedState = false;
    /**
     * Running traces keyed by name; StartTracing ignores a name already present, so each name has
     * at most one open trace at a time.
     */
    private final HashMap<String, TraceInfo> mTraces = new HashMap<String, TraceInfo>();

    /**
     * Pairs a Firebase performance Trace with the wall-clock start time that StopTracing uses to
     * compute the logged duration.
     */
    private static class TraceInfo
    {
        public Date mStartTime;
        public Trace mTrace;
    }

    //
    // UI orientation values returned by Device_GetCurrentUIOrientation
    private final static int UI_ORIENTATION_UNKNOWN = 0;
    private final static int UI_ORIENTATION_PORTRAIT = 1;
    private final static int UI_ORIENTATION_PORTRAIT_UPSIDE_DOWN = 2;
    private final static int UI_ORIENTATION_LANDSCAPE_RIGHT = 3;
    private final static int UI_ORIENTATION_LANDSCAPE_LEFT = 4;

    /**
     * Returns the static handle, which is null until it is assigned and again after onDestroy.
     */
    public static SexyAppFrameworkActivity instance(){
        return sm_activity;
    }
    
    public static String getAndroidPackageName(){
        return instance().getPackageName();
    }

    public static boolean getLoadedLibraries() {
        return sm_loadedLibraries;
    }

    public static boolean getHasCrashReport() {
        return mHasCrashReport;
    }

    /*Miscellaneous services*/

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Asks Google Play services whether it is usable on this device. A user-fixable error shows
     * the library's resolution dialog and lets the activity keep running; any other failure ends
     * the activity with finish(). onResume calls this each time, so the dialog can reappear on
     * every resume while the problem remains.
     */
    protected void checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                // Show a dialog corresponding to this error code
                new ShowErrorDialogThread(this, resultCode);
                return;
            }
            Log.i(TAG, "This device is not supported.");
            finish();
        }
    }

    /**
     * Background thread whose only work is to post the error dialog back to the UI thread, where
     * Android dialogs must be created and shown. It starts itself from its constructor.
     */
    private static class ShowErrorDialogThread extends Thread {
        private final SexyAppFrameworkActivity m_activity;
        private final int m_resultCode;

        public ShowErrorDialogThread(SexyAppFrameworkActivity activity, int resultCode) {
            m_activity = activity;
            m_resultCode = resultCode;

            this.start();
        }

        @Override
        public void run() {
            final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            m_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // PLAY_SERVICES_RESOLUTION_REQUEST is the request code the dialog uses when it
                    // launches a resolution screen, so that screen's result arrives in
                    // onActivityResult with this code.
                    Dialog errorDialog = googleAPI.getErrorDialog(m_activity, m_resultCode, PLAY_SERVICES_RESOLUTION_REQUEST);

                    // getErrorDialog can return null for a code it has no dialog for; nothing is
                    // shown then.
                    if (errorDialog != null) {
                        errorDialog.show();
                    }
                }
            });
        }
    }

    protected AndroidUIEventManager mUIEventManager;
    protected Cloud mCloud;
    private int mVisibilityFlags = 0;
    private Runnable mHideCallback = null;
    private Handler mHideHandler = null;
    private InputMethodManager m_cachedIMM;

    /**
     * Enters immersive full-screen mode once: after the first call the callback and handler are
     * both non-null, so later calls only open and close the trace. launchGame and
     * onWindowFocusChanged both call it, and whichever runs first does the setup, which guarantees
     * mHideHandler exists before onWindowFocusChanged posts to it.
     */
    private void initHideHandler(){
        StartTracing("initHideHandler");

        if(mHideCallback == null || mHideHandler == null){
            // Hides the status and navigation bars while keeping the layout stable; the callback
            // below reapplies exactly this set whenever the system clears any of its bits.
            mVisibilityFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

            getWindow().getDecorView().setSystemUiVisibility(mVisibilityFlags);

            mHideCallback = new Runnable(){
                @Override
                public void run() {
                    getWindow().getDecorView().setSystemUiVisibility(mVisibilityFlags);
                }
            };

            // A no-argument Handler binds to the looper of the thread that first calls
            // initHideHandler, and the re-hide runnable runs on that thread.
            mHideHandler = new Handler();

            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                    new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // If any of the hiding flags got cleared, hide the system bars again after a delay
                            if ((visibility & mVisibilityFlags) != mVisibilityFlags) {
                                // Removing first keeps at most one pending re-hide, so a burst of
                                // visibility changes restarts the 1000 ms delay instead of
                                // queueing several re-hides.
                                mHideHandler.removeCallbacks(mHideCallback);
                                mHideHandler.postDelayed(mHideCallback, 1000);
                            }
                        }
                    });

        }

        StopTracing("initHideHandler");
    }

    /**
     * First of three numbered setup steps; registers this activity as the lifecycle environment's
     * current activity.
     */
    protected void SetupApplicationLifecycle1(){
        StartTracing("SetupApplicationLifecycle1");

        ApplicationEnvironment.setCurrentActivity(this);

        StopTracing("SetupApplicationLifecycle1");
    }

    /**
     * Creates the native lifecycle observer only when the native libraries are loaded; otherwise
     * the step only records its trace.
     */
    protected void SetupApplicationLifecycle2(){
        StartTracing("SetupApplicationLifecycle2");

        if (getLoadedLibraries()) {
            Native_createNativeApplicationLifecycleObserver();
        }

        StopTracing("SetupApplicationLifecycle2");
    }

    /**
     * Forwards the creation bundle, which is null on a fresh start, to the lifecycle dispatcher.
     */
    protected void SetupApplicationLifecycle3(Bundle savedInstanceState){
        StartTracing("SetupApplicationLifecycle3");

        ApplicationLifecycle.onActivityCreate(savedInstanceState, this);

        StopTracing("SetupApplicationLifecycle3");
    }

    /**
     * Initializes Firebase before the analytics, Crashlytics and performance calls that follow,
     * including the StartTracing calls, all of which go through Firebase instances. It then
     * records whether the previous run crashed, opens the app_startup trace, and tags crash
     * reports with a stored player ID when one exists.
     */
    protected void StartFirebase(){
        // Initialize Firebase
        FirebaseApp.initializeApp(this);
        FirebaseAnalytics.getInstance(this);

        // Enable Firebase Crashlytics collection
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        // Describes the previous execution, not this one; kept in the static field so
        // getHasCrashReport can report it later.
        mHasCrashReport = FirebaseCrashlytics.getInstance().didCrashOnPreviousExecution();

        StartTracing("app_startup");

        StartTracing("StartFirebasePostInstanceCreate");
        // MODE_PRIVATE gives the activity's private preferences file, the same file the Config_
        // methods use. A "pcpid" stored with a non-string type throws ClassCastException, which is
        // logged, and the user ID is not set.
        SharedPreferences info = getPreferences(MODE_PRIVATE);
        try {
            String pcpid = info.getString("pcpid", null);
            if (pcpid != null) {
                FirebaseCrashlytics.getInstance().setUserId(pcpid);
                FirebaseCrashlytics.getInstance().setCustomKey("pcpid", pcpid);
            }
        } catch (java.lang.ClassCastException ex) {
            Log.e("SexyAppFrameworkActivity", "" + ex);
        }
        StopTracing("StartFirebasePostInstanceCreate");
    }

    /**
     * getRealSize gives the full physical display, including the areas system bars would cover,
     * which matches the immersive layout from initHideHandler; Device_GetCurrentUIOrientation uses
     * getSize instead.
     */
    public Point getDisplaySize(){
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        Point size = new Point();

        display.getRealSize(size);

        return size;
    }

    /**
     * The view is built before CreateGameApp because native initialization receives it. Preserving
     * the EGL context asks the view to keep its GL context while paused, so GL resources can
     * survive a trip to the background.
     */
    private void CreateSurface(){
        StartTracing("CreateSurface");
        mGLView = new AndroidSurfaceView(this, this.getWindowManager(), mUIEventManager, 2, this);
        mGLView.setPreserveEGLContextOnPause(true);
        StopTracing("CreateSurface");
    }

    /**
     * Builds the helper objects the native app works through (HTTP proxy, cloud, Play Games
     * connection, achievements, leaderboards, notifications) and hands them, with the GL view and
     * this activity, to native initialization. An existing Cloud instance is reused, while the
     * other helpers are new on each call. It ends by caching the starting orientation so
     * onConfigurationChanged has a baseline.
     */
    private void CreateGameApp(){
        StartTracing("CreateGameApp");

        // Create Cloud instance
        if (mCloud == null) {
            mCloud = new Cloud();
        }

        AndroidHttpProxy httpProxy = new AndroidHttpProxy(getApplicationContext());

        mbAppIsSuspended = false;

        GooglePlayConnect googlePlayConnect = new GooglePlayConnect();
        GooglePlayAchievements googlePlayAchievements = new GooglePlayAchievements();
        GooglePlayLeaderboard googlePlayLeaderboard = new GooglePlayLeaderboard();
        AndroidNotification androidNotification = new AndroidNotification();
        if (getLoadedLibraries()) {
            Native_GameAppInitialize(mGLView, httpProxy, mCloud, googlePlayConnect, googlePlayAchievements, googlePlayLeaderboard, androidNotification, this);
        }

        mCurrentOrientation = Device_GetCurrentUIOrientation();
        Log.v("CreateGameApp", String.format("CurrentUIOrientation %d", mCurrentOrientation));

        StopTracing("CreateGameApp");
    }

    /**
     * Sizes the GL view to the real display, initializes it and makes it the content view; this
     * has to come before AddSplashScreen, which layers the splash over it with addContentView.
     */
    private void ConfigureView(){
        StartTracing("ConfigureView");

        Point displaySize = getDisplaySize();
        mGLView.SetScreenSizeInPixels(displaySize.x, displaySize.y);
        mGLView.init();
        setContentView(mGLView);

        StopTracing("ConfigureView");
    }

    /**
     * Reads a deep-link URI from the launching intent. onNewIntent only swaps the stored intent,
     * so a URI that arrives later is read only when this method runs again.
     */
    private void UpdateLaunchURI(){
        StartTracing("UpdateLaunchURI");

        Uri uriData = getIntent().getData();
        if (uriData != null) {
            // Pass the launch URI to native code, then clear it so it is not read again
            setStartUrl(uriData.toString());
            getIntent().setData(null);
        }

        StopTracing("UpdateLaunchURI");
    }

    /**
     * Syncs only if sign-in already succeeded; otherwise onAuthStatusChanged starts the sync once
     * the launch flag is set.
     */
    private void CloudSilentSync(){
        StartTracing("CloudSilentSync");
        if (mSignInSucceeded) {
            mCloud.Cloud_attemptSilentSync();
        }
        StopTracing("CloudSilentSync");
    }

    /**
     * Runs before UpdateLaunchURI in launchGame, so native code hears will-finish-launching before
     * it receives any start URL.
     */
    private void GameAppOnActivityCreate(){
        StartTracing("GameAppOnActivityCreate");

        if (getLoadedLibraries()) {
            Native_applicationWillFinishLaunching();
        }

        StopTracing("GameAppOnActivityCreate");
    }

    /**
     * Runs after UpdateLaunchURI, so any launch URL has already reached native code when
     * did-finish-launching is sent.
     */
    private void GameAppOnActivityStart(){
        StartTracing("GameAppOnActivityStart");

        if (getLoadedLibraries()) {
            Native_applicationDidFinishLaunching();
        }

        StopTracing("GameAppOnActivityStart");
    }

    /**
     * The collector is built with this activity and not stored here.
     */
    private void StartTrackingMemory(){
        StartTracing("StartTrackingMemory");

        new MemoryAnalyticCollector(this);

        StopTracing("StartTrackingMemory");
    }

    /**
     * The order matters: the surface exists before native initialization takes it, the content
     * view is set before the splash is layered over it, and the launch URI reaches native code
     * between the two launching notifications. mLaunchGameCalled is set before GameHelper hears
     * the activity is ready, so any later auth callback is forwarded to the cloud object, and
     * CloudSilentSync afterwards covers a sign-in that succeeded before launch.
     */
    public void launchGame(){
        StartTracing("launchGame");

        initHideHandler();
        CreateSurface();
        CreateGameApp();
        ConfigureView();
        AddSplashScreen();
        GameAppOnActivityCreate();
        UpdateLaunchURI();
        GameAppOnActivityStart();
        mLaunchGameCalled = true;
        GameHelperActivityReady();
        CloudSilentSync();
        StartTrackingMemory();

        StopTracing("launchGame");
    }

    private void GameHelperActivityReady(){
        StartTracing("GameHelperActivityReady");

        GameHelper.Instance().SetActivityReady();

        StopTracing("GameHelperActivityReady");
    }

    /**
     * Static list shared by all instances and filled by AddSplashScreenImage; it is created only
     * on the first add, so it stays null until then.
     */
    private static ArrayList<AndroidSplashScreen.SplashImage> mSplashScreenImages;

    /**
     * Adds the splash view over the content view at most once, since a non-null mSplashScreen
     * skips creation. AddSplashScreenImage has to have run first, because the list only exists
     * after it; an empty list only logs.
     */
    public void AddSplashScreen(){
        StartTracing("AddSplashScreen");

        if(!mSplashScreenImages.isEmpty())
        {
            if(mSplashScreen == null){
                mSplashScreen = new AndroidSplashScreen(this);
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                this.addContentView(mSplashScreen, layoutParams);
            }
        }
        else{
            Log.e("SexyAppFramework", "No splash screen specified for app. Add a call AddSplashScreenImage in your source wrapper to enable a splash screen.");
        }

        StopTracing("AddSplashScreen");
    }

    /**
     * Posted to the UI thread because view removal must happen there; the showing check runs
     * inside the runnable, so it sees the field as it is when the runnable executes.
     */
    public void RemoveSplashScreen(){
        runOnUiThread(new Runnable(){
            @Override
            public void run(){
                if(SplashScreenShowing()){
                    ((ViewGroup) mSplashScreen.getParent()).removeView(mSplashScreen);
                    mSplashScreen = null;
                }
            }
        });
    }

    /**
     * True from AddSplashScreen until RemoveSplashScreen clears the field; no other state is
     * consulted.
     */
    public boolean SplashScreenShowing(){
        return mSplashScreen != null;
    }

    @Override
    public void onRestart()
    {
        Log.i(TAG, "onRestart");
        super.onRestart();

        // Lifecycle forwarding is skipped while the native libraries are not loaded; the super
        // call above still runs, as Android requires for lifecycle callbacks.
        if (!PvZ2GameActivity.getLoadedLibraries()) {
            return;
        }

        ApplicationLifecycle.onActivityRestart(this);
    }

    @Override
    public void onStart()
    {
        Log.i(TAG, "onStart");
        super.onStart();

        if (!PvZ2GameActivity.getLoadedLibraries()) {
            return;
        }
        GameHelper.Instance().onStart(this);
        ApplicationLifecycle.onActivityStart(this);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Unlike the neighbouring callbacks, this forwards without checking whether the libraries
        // are loaded.
        ApplicationLifecycle.onActivityRestoreInstanceState(savedInstanceState, this);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (!PvZ2GameActivity.getLoadedLibraries()) {
            return;
        }

        StartTracing("onResume");

        // Runs on every resume, so a Play services problem is re-checked each time the user
        // returns.
        checkPlayServices();

        GameHelper.Instance().onResume();

        ApplicationLifecycle.onActivityResume(this);

        // The GL view exists only after launchGame and is cleared in onDestroy, so a resume before
        // launch reaches only Play services, GameHelper and the lifecycle dispatcher.
        if (mGLView != null)
        {
            mGLView.Resume();

            if (getLoadedLibraries()) {
                Native_applicationWillBecomeForeground();
            }

            TryGainFocus(); // called before mGLView.requestFocus()
            mGLView.requestFocus();
        }

        StopTracing("onResume");
    }

    private void ApplicationLifecyclePause() {

        StartTracing("ApplicationLifecyclePause");

        ApplicationLifecycle.onActivityPause(this);

        StopTracing("ApplicationLifecyclePause");
    }

    /**
     * Hides the keyboard and tries to drop focus before telling native code the app went to the
     * background. TryLoseFocus resigns only once the surface is gone, so while the surface is
     * alive the resign waits for onSurfaceDestroyed.
     */
    private void GameAppPause() {
        StartTracing("GameAppPause");

        HideKeyboard();

        TryLoseFocus();

        if (getLoadedLibraries()) {
            Native_applicationDidEnterBackground();
        }

        StopTracing("GameAppPause");
    }

    private void GLViewPause() {
        StartTracing("GLViewPause");

        if (mGLView != null)
            mGLView.Pause();

        StopTracing("GLViewPause");
    }

    /**
     * The GL view is not paused here; GLViewPause runs from onStop, so only a stop pauses the
     * view.
     */
    @Override
    public void onPause()
    {
        StartTracing("onPause");

        super.onPause();

        if (!PvZ2GameActivity.getLoadedLibraries()) {
            return;
        }

        ApplicationLifecyclePause();

        GameAppPause();

        StopTracing("onPause");
    } // onPause

    private void ApplicationLifecycleStop() {
        StartTracing("ApplicationLifecycleStop");

        ApplicationLifecycle.onActivityStop(this);

        StopTracing("ApplicationLifecycleStop");
    }

    @Override
    public void onStop()
    {
        StartTracing("onStop");

        super.onStop();

        if (!PvZ2GameActivity.getLoadedLibraries()) {
            return;
        }

        GameHelper.Instance().onStop();

        ApplicationLifecycleStop();

        // Pauses the view after the lifecycle dispatcher has heard about the stop.
        GLViewPause();

        StopTracing("onStop");
    }

    /**
     * Ends the whole process with System.exit(0) after dropping references, so nothing else runs
     * in this process after it. The next launch starts with fresh static state, including
     * sm_loadedLibraries, sm_activity and the splash image list.
     */
    @Override
    public void onDestroy()
    {
        Log.i(TAG, "onDestroy");
        super.onDestroy();

        if (!PvZ2GameActivity.getLoadedLibraries()) {
            return;
        }

        ApplicationLifecycle.onActivityDestroy(this);

        mGLView = null;
        mUIEventManager = null;

        sm_activity = null;
        System.exit(0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (!PvZ2GameActivity.getLoadedLibraries()) {
            return;
        }

        ApplicationLifecycle.onActivitySaveInstanceState(outState, this);
    } // OnSaveInstanceState

    /**
     * Compares against the cached code, so native code hears only real changes, as old and new
     * codes: turning from landscape-left (4) to landscape-right (3) passes (4, 3). The cache
     * updates even when the libraries are not loaded.
     */
    @Override 
    public void  onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        final int newOrientation = this.Device_GetCurrentUIOrientation();
        if (mCurrentOrientation != newOrientation) {
            if (getLoadedLibraries()) {
                Native_onOrientationChanged(mCurrentOrientation, newOrientation);
            }
            mCurrentOrientation = newOrientation;
        } 
    }

    /**
     * Calls initHideHandler first because focus can arrive before launchGame, when the handler and
     * callback do not exist yet. Gaining focus reapplies the immersive flags at once, and losing
     * focus cancels a pending re-hide.
     */
    @Override 
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        if (!PvZ2GameActivity.getLoadedLibraries()) {
            return;
        }
	
        ApplicationLifecycle.onActivityWindowFocusChanged(hasFocus, this);

        initHideHandler();
        if(hasFocus){
            mHideHandler.post(mHideCallback);
            TryGainFocus();
        }
        else{
            mHideHandler.removeCallbacks(mHideCallback);
            TryLoseFocus();
        }
    }    

    /**
     * Together with window focus this gates activation: TryGainFocus needs both a focus attempt
     * and a surface, so whichever event arrives second triggers it.
     */
    public void onSurfaceCreated() {
        mbSurfaceExists = true;
        TryGainFocus();
    }

    /**
     * Clearing the flag first is what lets TryLoseFocus resign, because it resigns only once no
     * surface exists.
     */
    public void onSurfaceDestroyed() {
        mbSurfaceExists = false;
        TryLoseFocus();
    }    

    /**
     * Replaces the stored intent so UpdateLaunchURI and Info_SysGetIntentExtraDataString read the
     * newest one; the new intent is not processed here.
     */
    @Override
    protected void onNewIntent(Intent intent){
        setIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Logs every result at error level, including successful ones.
        Log.e(TAG, String.format("onActivityResult: requestCode: %d; resultCode: %d", requestCode, resultCode));
        super.onActivityResult(requestCode, resultCode, data);

        if (!PvZ2GameActivity.getLoadedLibraries()) {
            return;
        }

        GameHelper.Instance().onActivityResult(requestCode, resultCode, data);

        ApplicationLifecycle.onActivityResult(requestCode, resultCode, data, this);
    }    

    /**
     * Images can be added in any order; GetBestFitSplashImage sorts the list before choosing.
     */
    protected static void AddSplashScreenImage(int resourceID, int width, int height){
        if(mSplashScreenImages == null)
            mSplashScreenImages = new ArrayList<AndroidSplashScreen.SplashImage>();

        mSplashScreenImages.add(new AndroidSplashScreen.SplashImage(resourceID, width, height));
    }

    /**
     * Returns the resource ID of the first image, after sorting by GetIntendedArea's compareTo,
     * whose intended display rect fully contains a rect from 0,0 to the given size, or -1 if none
     * does. Rect.contains needs every edge inside, so a rect from 0,0 to 1280,800 holds a 1024x600
     * screen but not 1920x1080. The list has to exist already.
     */
    public static int GetBestFitSplashImage(int width, int height){
        int idx = -1;

        if(!mSplashScreenImages.isEmpty()) {
            // Sorts the shared static list in place, so later callers iterate it in sorted order.
            mSplashScreenImages.sort(new SplashImageComparator());

            Rect screenSize = new Rect(0, 0, width, height);
            for(AndroidSplashScreen.SplashImage image : mSplashScreenImages) {
                if(image.GetIntendedDisplayRect().contains(screenSize)) {
                    idx = image.GetResourceID();
                    break;
                }
            }
        }

        if(idx == -1)
            Log.e("SexyAppFramework", String.format("No splash screen for display size: %dx%d", width, height));

        return idx;
    }

    public static class SplashImageComparator implements Comparator<AndroidSplashScreen.SplashImage>{
        @Override
        public int compare(AndroidSplashScreen.SplashImage lhs, AndroidSplashScreen.SplashImage rhs) {
            return lhs.GetIntendedArea().compareTo(rhs.GetIntendedArea());
        }
    }

    /**
     * Finds the main expansion (OBB) file path, first from the downloader's database entry with
     * index 0 and, if that yields nothing, by building the main expansion file name from the
     * installed versionCode. Returns an empty string when external storage is not mounted or no
     * path could be built; failures are logged, not thrown.
     */
    public static String FrameworkInfo_SysGetMainExpansionFilePath() {
        final boolean expansionFilePresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        String expansionFilePath = "";
        
        if( expansionFilePresent ) {
            DownloadInfo[] downloadInfoList = DownloadsDB.getDB(sm_activity).getDownloads();

            if (downloadInfoList != null) {
                for (DownloadInfo download : downloadInfoList) {
                    download.logVerboseInfo();
                    // If several entries have index 0, the path from the last one processed wins.
                    if (download.mIndex == 0) {
                        String fileName = download.mFileName;
                        if(instance() != null) {
                            try {
                                expansionFilePath = Helpers.generateSaveFileName(instance(), fileName);
                            } catch (Exception e) {
                                Log.e(TAG, "Error in getting SysGetMainExpansionFilePath. Helpers.generateSaveFileName method " + "thrown the exception: " + e);
                            }
                        }
                    }
                }
            }

            // If the file path is still empty, try to construct it based on the package version this app is currently running. 
            if( expansionFilePath.isEmpty() && instance() != null ) {
                Log.e(TAG, "Could not determine OBB path from download DB.");

                android.content.Context applicationCtx = instance().getApplicationContext();
                android.content.pm.PackageInfo pInfo = null;
                try {
                    pInfo = applicationCtx.getPackageManager().getPackageInfo(applicationCtx.getPackageName(), 0);
                } catch( android.content.pm.PackageManager.NameNotFoundException nnfe ) {
                    Log.e(TAG, "Couldn't determine package name to use.");
                }

                int appVersion = pInfo != null ? pInfo.versionCode : -1;

                // The true argument asks for the main expansion file name rather than the patch
                // file.
                String fileName = Helpers.getExpansionAPKFileName(instance(), true, appVersion);

                try {
                    expansionFilePath = Helpers.generateSaveFileName(instance(), fileName);
                } catch (Exception e) {
                    Log.e(TAG, "Error in getting SysGetMainExpansionFilePath. Helpers.generateSaveFileName method thrown the exception: " + e);
                }
            }
            
        } else {
            Log.e(TAG, "External Storage not mounted. Can not download OBB.");
        }
        
        Log.e(TAG, "OBB file loc: " + expansionFilePath);

        return expansionFilePath;
    }

    /**
     * super.onBackPressed is not called, so the back key never finishes the activity by itself;
     * the UI event manager handles it, and before that manager exists the key does nothing.
     */
    @Override
    public void onBackPressed(){
        Log.d(TAG, "Back Button pressed.");
        if(mUIEventManager!=null) {
            mUIEventManager.onBackButtonPressed();
        }
    }

    /**
     * Only clears the showing flag; no input method call is made, since the keyboard is already
     * closed by the back key.
     */
    public void onKeyboardDismissedWithBackButton(){
        if(mbIsKeyboardShowing){
            mbIsKeyboardShowing = false;
        }

    }


    @Override
    public void onAuthStatusChanged(boolean success) {
        if (success) {
            mSignInSucceeded = true;
        }
        Log.d(TAG, "mLaunchGameCalled=" + mLaunchGameCalled);
        // Before launch only the flag is updated; CloudSilentSync in launchGame picks up a success
        // from then.
        if (mCloud != null && mLaunchGameCalled) {
            if (getLoadedLibraries()) {
                mCloud.Native_AuthStatusChanged(success);
            }

            if (mSignInSucceeded) {
                mCloud.Cloud_attemptSilentSync();
            }
        }
    }

    public void KillApplication(){
        finish();
    }
    
    /**
     * Looks the input method service up once and reuses it on later calls.
     */
    private InputMethodManager GetIMM(){
        if(m_cachedIMM == null)
            m_cachedIMM = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            
        return m_cachedIMM;
    }

    public boolean IsKeyboardShowing(){
        return mbIsKeyboardShowing;
    }

    /**
     * restartInput makes the input method re-read the view after the numeric flag changes, so
     * switching between text and numeric keyboards takes effect on a keyboard that is already
     * open. mGLView has to exist, which means launchGame has run.
     */
    public void ShowKeyboard(){
        InputMethodManager imm = GetIMM();
        if(imm!=null){
            mGLView.setUseNumericKeyboard(false);
            imm.restartInput(mGLView);
            imm.showSoftInput(mGLView, InputMethodManager.SHOW_FORCED, null);
            mbIsKeyboardShowing = true;
        }

    }

    public void ShowNumericKeyboard(){
        InputMethodManager imm = GetIMM();
        if(imm!=null){
            mGLView.setUseNumericKeyboard(true);
            imm.restartInput(mGLView);
            imm.showSoftInput(mGLView, InputMethodManager.SHOW_FORCED, null);
            mbIsKeyboardShowing = true;
        }
    }

    /**
     * Does nothing unless the flag says the keyboard is showing. The log shows whole milliseconds
     * by integer division, so 2,700,000 ns logs 2.
     */
    public void HideKeyboard(){
        if(!mbIsKeyboardShowing)
            return;

        long DStart = System.nanoTime();

        InputMethodManager imm = GetIMM();

        if(imm!=null){
            imm.hideSoftInputFromWindow(mGLView.getWindowToken(), 0);
            mbIsKeyboardShowing = false;
        }

        long elapsed = System.nanoTime() - DStart;
        Log.d(TAG, "SexyAppFrameworkActivity::HideKeyboard took : " + elapsed / 1000000);
    }

    /**
     * Returns true even when no activity could open the URL; that exception is only logged.
     */
    public boolean Web_SysOpenURL(String urlPath){
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlPath));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Web_SysOpenURL", e.toString());
        }

        return true;
    }

    /**
     * Returns the platform ANDROID_ID, or the literal "UNKNOWN/EMULATOR" when it is null or empty.
     */
    public String Diag_GetDeviceID(){    
        String handheldID = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        String returnCode = "UNKNOWN/EMULATOR";
        if (handheldID != null && !handheldID.isEmpty()){
            returnCode = handheldID;
        }
        return returnCode;
    }

    public String Diag_GetOSVersion(){
        return Build.VERSION.RELEASE;
    }

    /**
     * Avoids repeating the brand when the model already starts with it: manufacturer "Maker" with
     * model "Maker M1" gives "Maker M1", and with model "M1" it also gives "Maker M1". The check
     * is case-sensitive.
     */
    public String Diag_GetHardwareModel(){
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String returnCode = null;
        if(model.startsWith(manufacturer))
        {
            returnCode = model;
        }
        else
        {
            returnCode = manufacturer + " " + model;
        }
        return returnCode;
        
    }

    /**
     * Bytes above the system's low-memory threshold: 900 MB available with a 216 MB threshold
     * gives 684 MB. Below the threshold the result is negative.
     */
    public long Diag_GetMemoryAvailable(){
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memInfo);
        return memInfo.availMem - memInfo.threshold;
    }

    public long Diag_GetMemoryUsed(){
        Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memoryInfo);
        // getTotalPss reports kilobytes; the 1024L factor converts to bytes in long arithmetic, so
        // 150,000 KB gives 153,600,000 bytes.
        return memoryInfo.getTotalPss() * 1024L;
    }

    public long Diag_GetMemoryTotal(){
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memInfo);
        // Total device RAM in bytes as reported by the activity manager.
        return memInfo.totalMem;
    }
    /** Resources Starts**/

    public String Resources_GetResourceFolder(){
        // Absolute path of the app's internal files directory.
        return getFilesDir().toString();
    }

    /**
     * Prefers the app-specific external files directory and falls back to internal storage;
     * returns null only when both are unavailable. The cache and app-support folder methods below
     * return this same path.
     */
    public String Resources_GetUserDataFolder(){
        String returnCode = null;

        Context ctx = getApplicationContext();
        File userDataFolder = ctx.getExternalFilesDir(null);

        // If external storage is not available, we fall back to internal storage for the app
        if(userDataFolder == null) {
            userDataFolder = ctx.getFilesDir();
        }

        if(userDataFolder != null) {
            returnCode = userDataFolder.getAbsolutePath();
        }

        return returnCode;

    }

    public String Resources_GetCacheDataFolder(){
        return Resources_GetUserDataFolder();
    }

    public String Resources_GetAppSupportDataFolder(){
        return Resources_GetUserDataFolder();
    }

    /**
     * Finds a file native code can open directly and fills returnSize with [offset, length], so
     * the array needs at least two elements. A path that exists on disk comes back unchanged with
     * offset 0 and its full length. Otherwise the name is treated as an APK asset: the result is
     * the APK path from getPackageResourcePath, with the asset's offset and length inside it.
     * Empty names, missing assets and compressed assets, which openFd rejects with an IOException,
     * give null.
     */
    public String Resources_GetAssetFileInfo(String fileName, long[] returnSize){
        String packName = null;
        try {
            File fileNameFile = new File( fileName );
            if( fileNameFile.exists() ) {
                returnSize[0] = 0;
                returnSize[1] = fileNameFile.length();
                return fileName;
            }

            AssetManager assetManager = getAssets();
            if(assetManager == null || fileName.isEmpty())
                return null;
            
            AssetFileDescriptor assetFileDescriptor = assetManager.openFd(AndroidAssetUtils.GetAssetNameFromFileName(fileName));
            if(assetFileDescriptor != null) {
                returnSize[0] = assetFileDescriptor.getStartOffset();
                returnSize[1] = assetFileDescriptor.getLength();

                assetFileDescriptor.close();
                packName = getPackageResourcePath();
            }
        } catch (IOException e) {

            Log.e("GetAssetFileInfo", e.toString());
        }

        return packName;

    }

    /**
     * Length of the asset inside the APK, or -1 for an empty name or when openFd fails.
     */
    public long Resources_GetAssetFileSize(String fileName){
        long returnCode = -1;

        try {
            AssetManager assetManager = getAssets();
            if(assetManager == null || fileName.isEmpty())
                return -1;
            
            AssetFileDescriptor assetFileDescriptor = assetManager.openFd(AndroidAssetUtils.GetAssetNameFromFileName(fileName));
    
            returnCode = assetFileDescriptor.getLength();
            assetFileDescriptor.close();
        }
        catch(IOException e) {
            Log.e("GetAssetFileSize", e.toString());
        }

        return returnCode;

    }

    /**
     * Total block count of the file system holding the path, or -1 on any failure; multiply by the
     * block size for bytes, so 1,000,000 blocks of 4096 bytes is 4,096,000,000 bytes.
     */
    public long Resources_GetFileSystemBlockCount(String systemPath){
        long returnCode = -1;
        
        try {
            StatFs stat = new StatFs(systemPath);
            returnCode = stat.getBlockCountLong();
        } catch (Exception e) {
            Log.e("GetFileSystemBlockCount", e.toString());
        }

        return returnCode;
    }
    
    public long Resources_GetFileSystemBlocksFree(String systemPath){
        long returnCode = -1;
        
        try {
            StatFs stat = new StatFs(systemPath);
            // Counts blocks available to apps, which can be fewer than the free blocks because
            // some are reserved.
            returnCode = stat.getAvailableBlocksLong();
        } catch (Exception e) {
            Log.e("GetFileSystemBlocksFree", e.toString());
        }
        
        return returnCode;
    }
    
    public long Resources_GetFileSystemBlockSize(String systemPath){
        long returnCode = -1;
        
        try {
            StatFs stat = new StatFs(systemPath);
            returnCode = stat.getBlockSizeLong();
        } catch (Exception e) {
            Log.e("GetFileSystemBlockSize", e.toString());
        }
        
        return returnCode;
    }

    /**
     * Returns the shared external storage root only while it is mounted; null when it is not or
     * when the lookup throws.
     */
    public String Resources_GetExternalStorageDirectory()
    {
        String returnCode = null;
        try
        {
            if( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) )
            {
                returnCode = Environment.getExternalStorageDirectory().getAbsolutePath();
            }
        }
        catch( Exception e )
        {
            Log.e("SexyAppFrameworkActivity", e.toString());
        }

        return returnCode;
    }

    /** Info Start**/

    public int Info_SysGetProductVersion(){
        // Starts at -1, which stays as the result when the package info cannot be read.
        int returnCode = -1;

        Context ctx = getApplicationContext();

        PackageInfo packageInfo = null;
        try{
            packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        }
        catch(PackageManager.NameNotFoundException e) {
            Log.e("SexyAppFrameworkActivity", e.toString());
        }

        if(packageInfo != null)
            returnCode = packageInfo.versionCode;

        return returnCode;
    }

    public String Info_SysGetProductVersionString(){
        // Null when the package info cannot be read.
        String returnCode = null;

        Context ctx = getApplicationContext();

        PackageInfo packageInfo = null;
        try{
            packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        }
        catch(PackageManager.NameNotFoundException e) {
            Log.e("SexyAppFrameworkActivity", e.toString());
        }

        if(packageInfo != null)
            returnCode = packageInfo.versionName;

        return returnCode;
    }

    public String Info_SysGetPackageName(){
        return getApplicationContext().getPackageName();
    }

    public String Info_SysGetActivityName(){
        return getComponentName().getClassName();
    }

    /**
     * Makes sure the stored intent carries a "data.fields" bundle, inserting an empty one when it
     * is missing, then reads the key from it. An empty bundle or a missing key gives null, and the
     * inserted empty bundle stays on the intent for later calls.
     */
    public String Info_SysGetIntentExtraDataString(String key){

        String returnCode = null;

	    Intent appIntent = getIntent();

	    if (!appIntent.hasExtra("data.fields")) {
		    appIntent.putExtra("data.fields", new Bundle());	    	
	    }

	    // If "data.fields" is available in the bundle, extract its data string
    	if (appIntent.hasExtra("data.fields")) {
       	    Bundle bundleData = appIntent.getExtras();
       		Bundle appBundle = bundleData.getBundle("data.fields");
       		if (!appBundle.isEmpty()) {
       			returnCode = appBundle.getString(key, null);
       		}
    	}
        return returnCode;

    }

    public String Info_SysGetUserCurrencySymbol(){
        String returnCode = null;

        try {
            // Currency.getInstance throws for a locale without a supported country, such as a
            // language-only locale; the catch turns that into null.
            Currency defaultCurrency = Currency.getInstance(Locale.getDefault());
            returnCode = defaultCurrency.getSymbol(Locale.getDefault());
        }
        catch ( Exception e ) {
            e.printStackTrace();
            Log.e(TAG, "Info_SysGetUserCurrencySymbol: " + e );
        }

        return returnCode;

    }

    public String Info_SysGetUserCurrencyCode(){
        String returnCode = null;

        try {
            Currency defaultCurrency = Currency.getInstance(Locale.getDefault());
            // Same failure rule as the symbol lookup: null when the locale has no currency.
            returnCode = defaultCurrency.getCurrencyCode();
        }
        catch ( Exception e ) {
            e.printStackTrace();
            Log.e(TAG, "Info_SysGetUserCurrencyCode" + e );
        }

        return returnCode;

    }

    public String Info_SysGetUserLocale(){
        // Language and country joined by an underscore, such as "en_US".
        return Locale.getDefault().toString();
    }

    public String Info_SysGetCountryCodeString(){
        // Empty when the default locale has no country.
        return Locale.getDefault().getCountry();
    }
    /** Config starts**/

    public boolean Config_ConfigKeyExists(String key){
        // Every Config_ method uses the activity's private preferences file from getPreferences,
        // the same file StartFirebase reads "pcpid" from.
        SharedPreferences info = getPreferences(MODE_PRIVATE);
        return info.contains(key);
    }

    public void Config_ConfigEraseKey(String key){
        SharedPreferences info = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = info.edit();
        // apply writes asynchronously and reports nothing, unlike the Write methods below, which
        // commit synchronously and return success.
        editor.remove(key).apply();
    }

    public String Config_ConfigReadString(String key){
        String returnCode = null;
        SharedPreferences info = getPreferences(MODE_PRIVATE);
        try {
            // Null when the key is missing, and an empty string when the key holds another type,
            // so a caller can tell the two cases apart.
            returnCode = info.getString(key, null);
        } catch (java.lang.ClassCastException e) {
            Log.e("SexyAppFrameworkActivity", e.toString());
            returnCode = "";
        }

        return returnCode;

    }

    public int Config_ConfigReadInteger(String key){
        int returnCode = -1;
        SharedPreferences info = getPreferences(MODE_PRIVATE);
        try {
            // Both a missing key and a wrong-typed value give 0; the initial -1 is always
            // overwritten.
            returnCode = info.getInt(key, 0);
        } catch (java.lang.ClassCastException e) {
            Log.e("SexyAppFrameworkActivity", e.toString());
            returnCode = 0;
        }

        return returnCode;

    }

    public boolean Config_ConfigReadBoolean(String key){
        boolean returnCode = false;
        SharedPreferences info = getPreferences(MODE_PRIVATE);
        try {
            // False for a missing key and for a wrong-typed value.
            returnCode = info.getBoolean(key, false);
        } catch (java.lang.ClassCastException e) {
            Log.e("SexyAppFrameworkActivity", e.toString());
            returnCode = false;
        }

        return returnCode;

    }

    public boolean Config_ConfigWriteString(String key, String value){
        SharedPreferences info = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = info.edit();
        // commit writes before returning and reports whether the write succeeded.
        return editor.putString(key, value).commit();
    }

    public boolean Config_ConfigWriteInteger(String key, int value){
        SharedPreferences info = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = info.edit();
        return editor.putInt(key, value).commit();
    }

    public boolean Config_ConfigWriteBoolean(String key, boolean value){
        SharedPreferences info = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = info.edit();
        return editor.putBoolean(key, value).commit();
    }

    /** Device Starts**/

    public int Device_GetCurrentUIOrientation(){
        // Derives a UI code from display shape and rotation. Width at least equal to height counts
        // as landscape, so a square display is landscape; rotations 0 and 90 give left or
        // portrait, and 180 and 270 give right or upside-down. A 2340x1080 size at ROTATION_90
        // gives 4 (landscape-left), at ROTATION_270 it gives 3, and a zero dimension gives 0.
        int orientation = UI_ORIENTATION_UNKNOWN;
        Display currentDisplay = null;

        try {
            currentDisplay = getWindowManager().getDefaultDisplay();
        } catch (Exception e) {
            Log.e("Exception", e.toString());
            return UI_ORIENTATION_UNKNOWN;
        }

        Point displaySize = new Point();

        currentDisplay.getSize(displaySize);

        int desiredWidth = displaySize.x;
        int desiredHeight = displaySize.y;

        int rotation = currentDisplay.getRotation();

        int orientationPlatform = Configuration.ORIENTATION_UNDEFINED;
        if (desiredWidth > 0 && desiredHeight > 0) {
            if (desiredWidth >= desiredHeight) {
                orientationPlatform = Configuration.ORIENTATION_LANDSCAPE;
            } else {
                orientationPlatform = Configuration.ORIENTATION_PORTRAIT;
            }
        }

        if (orientationPlatform == Configuration.ORIENTATION_LANDSCAPE) {
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90)
                orientation = UI_ORIENTATION_LANDSCAPE_LEFT;
            else
                orientation = UI_ORIENTATION_LANDSCAPE_RIGHT;
        } else if (orientationPlatform == Configuration.ORIENTATION_PORTRAIT) {
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90)
                orientation = UI_ORIENTATION_PORTRAIT;
            else
                orientation = UI_ORIENTATION_PORTRAIT_UPSIDE_DOWN;
        }
        return orientation;
    }

    public void Device_ForceRotateToOrientation(int gameOrientation){

        // The argument goes straight to setRequestedOrientation, so it is read as an ActivityInfo
        // screen-orientation constant, not as one of the UI_ORIENTATION codes.
        setRequestedOrientation(gameOrientation);

    }

    public String Device_GetDeviceName(){
        return AndroidUtil.getDeviceName();
    }

    public boolean Device_IsKeyboardShowing(){
        return IsKeyboardShowing();
    }

    public void Device_ShowKeyboard(){
        ShowKeyboard();
    }

    public void Device_ShowNumericKeyboard(){
        ShowNumericKeyboard();
    }

    public void Device_HideKeyboard(){
        HideKeyboard();
    }

    public String Device_GetCachesDir(){
        return getApplicationContext().getCacheDir().getAbsolutePath();
    }

    public void Device_ExitToHome(){

        // Finishes on the UI thread; Device_KillApplication instead calls finish on the caller's
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                KillApplication();
            }
        });


    }

    public void Device_KillApplication(){
        KillApplication();
    }

    public boolean Device_IsTablet(){
        // Large and extra-large screen size classes both count as tablets.
        final int screenSize = getApplicationContext().getResources().getConfiguration().screenLayout
		& Configuration.SCREENLAYOUT_SIZE_MASK;
	    return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public boolean Device_IsSupportedUIOrientation(int gameOrientation){
        // Accepts only codes 1 to 4; UNKNOWN (0) and any other value is rejected.
        return gameOrientation == UI_ORIENTATION_LANDSCAPE_LEFT
                || gameOrientation == UI_ORIENTATION_LANDSCAPE_RIGHT
                || gameOrientation == UI_ORIENTATION_PORTRAIT
                || gameOrientation == UI_ORIENTATION_PORTRAIT_UPSIDE_DOWN;
    }

    /** UI Starts**/
    public boolean UI_ProcessEvents(ByteBuffer renderCommands){
        // Needs mUIEventManager to be set; onDestroy clears it.
        return mUIEventManager.ProcessEvents(renderCommands);
    }

    public void UI_DidRecieveFocus(){
        // Goes through the static instance rather than this; the removal itself is posted to the
        // UI thread.
        instance().RemoveSplashScreen();
    }

    public String Util_GetUUIDString(){
        // A new random UUID string on every call.
        return UUID.randomUUID().toString();
    }

    /*native functions*/

    private native boolean Native_GameAppInitialize(AndroidSurfaceView glView, AndroidHttpProxy httpProxy, Cloud cloud, GooglePlayConnect googlePlayConnect, GooglePlayAchievements googlePlayAchievements, GooglePlayLeaderboard googlePlayLeaderboard, AndroidNotification androidNotification, SexyAppFrameworkActivity sexyAppFrameworkActivity);

    /**
     * Implemented in the native library; each call made in this class checks getLoadedLibraries
     * first, because calling one before the library is loaded throws UnsatisfiedLinkError.
     */
    private native void Native_applicationWillFinishLaunching();

    private native void Native_applicationDidFinishLaunching();

    private native void Native_applicationDidBecomeActive();

    private native void Native_applicationWillResignActive();

    private native void Native_applicationWillBecomeForeground();

    private native void Native_applicationDidEnterBackground();

    private native void Native_setStartUrl(String startUrl);

    private native void Native_onOrientationChanged(int oldOrientation, int newOrientation);

    private native void Native_NotifyAudioGainedFocus();

    private native void Native_NotifyAudioLostFocus();
    
    private native void Native_createNativeApplicationLifecycleObserver();

    protected native void Native_LowMemoryWarning();
    protected native void Native_SubmitMemoryAnalytics(long currentMemoryBytes,
                                                       long maxMemoryBytes,
                                                       long unmanagedUsedBytes,
                                                       long textureMemoryUsedBytes,
                                                       boolean outOfMemory,
                                                       boolean inForeground,
                                                       long eventTime,
                                                       long elapsedTime);

    /**
     * Opens a Firebase performance trace under this name, records its start time and logs the
     * start to Crashlytics. A name that is already running is ignored, so the first start time is
     * kept.
     */
    public void StartTracing(String traceName)
    {
        if(!mTraces.containsKey(traceName))
        {
            // Add a new trace object
            TraceInfo info = new TraceInfo();
            info.mStartTime = new Date();

            // Start a firebase performance tracker
            info.mTrace = FirebasePerformance.getInstance().newTrace(traceName);
            info.mTrace.start();

            // Add to the list
            mTraces.put(traceName, info);

            // Report to analytics
            FirebaseCrashlytics.getInstance().log(String.format("%s started", traceName));
        }
    }

    /**
     * Stops and removes the trace and prints its duration in milliseconds from two Date readings:
     * a trace stopped 250 ms after starting prints duration=250. Unknown names are ignored, and
     * once a trace is removed, metric calls for that name do nothing.
     */
    public void StopTracing(String traceName)
    {
        if(mTraces.containsKey(traceName))
        {
            // Get the trace info obj
            TraceInfo oldTrace = mTraces.get(traceName);

            // Stop tracing
            oldTrace.mTrace.stop();
            mTraces.remove(traceName);

            // Get stop time and elapsed time
            Date stopTime = new Date();
            long elapsedTime = stopTime.getTime() - oldTrace.mStartTime.getTime();

            // Log to console
            String startTime = oldTrace.mStartTime.toString();
            String endTime = stopTime.toString();
            String elapsed = String.valueOf(elapsedTime);
            String msg = "Trace:" + traceName + " startTime=" + startTime + " endTime=" + endTime + " duration=" + elapsed;
            System.out.println(msg);

            // Report to analytics
            FirebaseCrashlytics.getInstance().log(String.format("%s ended", traceName));
        }
    }

    /**
     * Adds delta to a metric on a running trace; does nothing if the trace is not running.
     */
    public void IncrementMetrics(String traceName, String metricName, long delta)
    {
        if(mTraces.containsKey(traceName))
        {
            // Get the trace info obj
            TraceInfo oldTrace = mTraces.get(traceName);

            // Increment
            oldTrace.mTrace.incrementMetric(metricName, delta);
        }
    }

    /**
     * Sets a metric's value on a running trace; does nothing if the trace is not running.
     */
    public void PutMetrics(String traceName, String metricName, long value)
    {
        if(mTraces.containsKey(traceName))
        {
            // Get the trace info obj
            TraceInfo oldTrace = mTraces.get(traceName);

            // Set the value
            oldTrace.mTrace.putMetric(metricName, value);
        }
    }

    // Should be called before sending focus-state events
    private void TryGainFocus() {
        // Refreshes the cached orientation on every call, whether or not activation follows.
        mCurrentOrientation = Device_GetCurrentUIOrientation();
        Log.v(TAG, String.format("TryGainFocus IsFocused=%b Orientation=%d SurfaceExists=%b", 
                mbAppIsFocusedState, mCurrentOrientation, mbSurfaceExists));
        
        // Activates only when not already active and a surface exists; the flag is set after the
        // native call so a repeat call does not send it twice.
        if (!mbAppIsFocusedState && mbSurfaceExists) {
            // Notify the UI event manager and native code that the app became active
            mUIEventManager.HandleGotFocus();
            StartTracing("NativeApplicationDidBecomeActive");            
            if (getLoadedLibraries()) {
                Native_applicationDidBecomeActive();
            }
            StopTracing("NativeApplicationDidBecomeActive");
            mbAppIsFocusedState = true;
            // Notify the GLView state change
            mGLView.SetFocusState(true);
        }
        // Notify the audio layer to re-resume if appropriate
        if (mLaunchGameCalled) {
            StartTracing("NativeNotifyAudioGainedFocus");
            if (getLoadedLibraries()) {
                Native_NotifyAudioGainedFocus();
            }
            StopTracing("NativeNotifyAudioGainedFocus");
        }
    }

    // Counterpart of TryGainFocus, called when the app loses focus
    private void TryLoseFocus() {
        // Resigns only when the app is active and the surface is already gone; losing window focus
        // while the surface is alive keeps the app active until onSurfaceDestroyed calls here
        // again. The audio notification below is still sent on every call after launch.
        Log.v(TAG, String.format("TryLoseFocus IsFocused=%b, Orientation=%d SurfaceExists=%b", 
                mbAppIsFocusedState, mCurrentOrientation, mbSurfaceExists));

        // Notify native code and the UI event manager that the app becomes inactive
        if (mbAppIsFocusedState && !mbSurfaceExists) {
            // Update system focus state flag
            mbAppIsFocusedState = false;
            this.HideKeyboard();
            // Notify the GLView state change
            if (mGLView != null) {
                mGLView.SetFocusState(false);
            }
            // Notify UI event manager
            if (mUIEventManager != null) {
                mUIEventManager.HandleLostFocus();
            }
            // Notify native code of deactivate
            StartTracing("NativeApplicationWillResignActive");
            if (getLoadedLibraries()) {
                Native_applicationWillResignActive();
            }
            StopTracing("NativeApplicationWillResignActive");
        }
        // Notify the audio layer to suspend play
        if (mLaunchGameCalled) {
            StartTracing("NativeNotifyAudioLostFocus");
            if (getLoadedLibraries()) {
                Native_NotifyAudioLostFocus();
            }
            StopTracing("NativeNotifyAudioLostFocus");
        }
    }

    /**
     * Drops the URL without notice when the native libraries are not loaded.
     */
    public void setStartUrl(String startUrl) {
        if (getLoadedLibraries()) {
            Native_setStartUrl(startUrl);
        }
    }

    /**
     * Forwards the memory sample to native code, and drops it when the libraries are not loaded.
     */
    public void SubmitMemoryAnalytics(long currentMemoryBytes,
                                      long maxMemoryBytes,
                                      long unmanagedUsedBytes,
                                      long textureMemoryUsedBytes,
                                      boolean outOfMemory,
                                      boolean inForeground,
                                      long eventTime,
                                      long elapsedTime)
    {
        if (getLoadedLibraries()) {
            Native_SubmitMemoryAnalytics(currentMemoryBytes, maxMemoryBytes, unmanagedUsedBytes, textureMemoryUsedBytes,
                    outOfMemory, inForeground, eventTime, elapsedTime);
        }
    }
}
