package com.valvizo.PvZ2;

import android.os.Bundle;
import android.util.Log;

import com.ea.game.pvz2_row.BuildConfig;
import com.ea.game.pvz2_row.R;
import com.valvizo.SexyAppFramework.AndroidUIEventManager;
import com.valvizo.SexyAppFramework.SexyAppFrameworkActivity;
import com.valvizo.SexyAppFramework.GooglePlay.GameHelper;
import com.valvizo.SexyAppFramework.cloud.Cloud;

/**
 * The game activity the launch screens hand on to. It loads the engine library, sets up what the
 * framework activity expects (Firebase, the application lifecycle, cloud and Play Games, the input
 * manager, the splash images) and launches the game.
 */
public class PvZ2GameActivity extends SexyAppFrameworkActivity {
    private static final String TAG = "PvZ2GameActivity";

    static {
        AddSplashScreenImage(R.drawable.splash, 1280, 1280);
        AddSplashScreenImage(R.drawable.splash_large, 2560, 2560);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sm_activity = this;
        try {
            System.loadLibrary("game");
            sm_loadedLibraries = true;
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "The engine library could not be loaded", e);
            sm_loadedLibraries = false;
        }

        StartFirebase();
        SetupApplicationLifecycle1();
        SetupApplicationLifecycle2();
        SetupApplicationLifecycle3(savedInstanceState);

        // Sign-in may finish before launchGame, so GameHelper knows the cloud and listener first.
        mCloud = new Cloud();
        GameHelper.Instance().Initialize(this, BuildConfig.DEBUG, this, mCloud);
        mUIEventManager = new AndroidUIEventManager();

        launchGame();
        StopTracing("app_startup");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (getLoadedLibraries()) {
            Native_LowMemoryWarning();
        }
    }
}
