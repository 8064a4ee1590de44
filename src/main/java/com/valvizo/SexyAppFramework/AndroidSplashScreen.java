package com.valvizo.SexyAppFramework;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

/**
 * The splash view shown over the game surface until the engine takes focus: the registered image
 * that best fits the display, scaled to the view, or black when none fits.
 */
public class AndroidSplashScreen extends View {

    /**
     * An image registered with AddSplashScreenImage and the display size it is meant for.
     */
    public static class SplashImage {
        private final int mResourceID;
        private final int mWidth;
        private final int mHeight;

        public SplashImage(int resourceID, int width, int height) {
            mResourceID = resourceID;
            mWidth = width;
            mHeight = height;
        }

        public Rect GetIntendedDisplayRect() {
            return new Rect(0, 0, mWidth, mHeight);
        }

        public int GetResourceID() {
            return mResourceID;
        }

        public Integer GetIntendedArea() {
            return mWidth * mHeight;
        }
    }

    public AndroidSplashScreen(SexyAppFrameworkActivity activity) {
        super(activity);
        Point displaySize = activity.getDisplaySize();
        int resourceID = SexyAppFrameworkActivity.GetBestFitSplashImage(displaySize.x, displaySize.y);
        if (resourceID == -1) {
            setBackgroundColor(Color.BLACK);
        } else {
            setBackgroundResource(resourceID);
        }
    }
}
