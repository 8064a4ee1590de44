/*
 * Stand-in for the legacy Google Mobile Ads NativeAd: its image asset type.
 */
package com.google.android.gms.ads.formats;

import android.net.Uri;

public class NativeAd {

    public static class Image {
        private final Uri mUri;

        public Image(Uri uri) {
            mUri = uri;
        }

        public Uri getUri() {
            return mUri;
        }
    }
}
