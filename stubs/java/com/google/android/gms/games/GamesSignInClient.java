/*
 * Stand-in for Play Games Services v2's GamesSignInClient. Whether the device's player is signed
 * in to Play Games (and accepts the sign-in screen) is the one setting the test or the run makes;
 * an auth code is a fresh one-time code for a signed-in player.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class GamesSignInClient {
    private static boolean sPlayerSignedIn;

    public static void setPlayerSignedIn(boolean signedIn) {
        sPlayerSignedIn = signedIn;
    }

    public Task<AuthenticationResult> isAuthenticated() {
        return Task.forResult(new AuthenticationResult(sPlayerSignedIn));
    }

    public Task<AuthenticationResult> signIn() {
        return Task.forResult(new AuthenticationResult(sPlayerSignedIn));
    }

    public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
        if (!sPlayerSignedIn) {
            return Task.forException(new ApiException(4, "SIGN_IN_REQUIRED"));
        }
        return Task.forResult(serverClientId + ":" + UUID.randomUUID());
    }
}
