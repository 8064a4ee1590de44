/*
 * Exposes connect, disconnect and connected-state queries by forwarding them to the GameHelper
 * singleton. Play_Connect_Silent does nothing, because silent sign-in runs from
 * GameHelper.onResume.
 */
package com.valvizo.SexyAppFramework.GooglePlay;

import com.valvizo.SexyAppFramework.SexyAppFrameworkActivity;

public class GooglePlayConnect {
    SexyAppFrameworkActivity GetGamesActivity() {
        return SexyAppFrameworkActivity.instance();
    }

    void Play_Connect() {
        GameHelper.Instance().beginUserInitiatedSignIn();
    }

    void Play_Connect_Silent() {
        // No-op
    }

    void Play_Disconnect() {
        GameHelper.Instance().signOut();
    }

    boolean Play_IsConnected() {
        return GameHelper.Instance().isSignedIn();
    }
}
