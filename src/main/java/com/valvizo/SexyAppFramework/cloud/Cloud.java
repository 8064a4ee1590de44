/*
 * Forwards cloud player id storage and lookup, server auth code requests and silent sync to the
 * GameHelper singleton, and declares two native callbacks, implemented outside Java, for reporting
 * cloud state loading and auth status changes.
 */
package com.valvizo.SexyAppFramework.cloud;

import com.valvizo.SexyAppFramework.GooglePlay.GameHelper;

public class Cloud {
    public void Cloud_Connect() {
    }

    public void Cloud_SetPcpId(String id) {
        GameHelper.Instance().storeDataInCloud(id);
    }

    public String Cloud_GetPcpId() {
        return GameHelper.Instance().GetPcpId();
    }

    public void Cloud_RequestAuthCode(String id, AuthCodeRequestCallback callback) {
        GameHelper.Instance().requestServerAuthCode(id, callback);
    }

    public void Cloud_attemptSilentSync() {
        GameHelper.Instance().attemptSilentSync();
    }

    public native void Native_CloudStateLoaded(String loaded);

    public native void Native_AuthStatusChanged(boolean status);
}
