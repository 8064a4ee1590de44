/*
 * Base for cloud save handlers, which fetch or write data and then call doLoad. For key 1, doLoad
 * caches the text as the pcpid and forwards it to the native callback on the Cloud instance.
 */
package com.valvizo.SexyAppFramework.cloud;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

abstract class CloudSaveHandler
{
    private String mPcpId = "";
    private Cloud mCloudInstance;

    public CloudSaveHandler(Cloud cloud)
    {
        mCloudInstance = cloud;
    }

    public abstract void attemptSilentSync(GoogleApiClient client);

    public abstract void storeDataInCloud(GoogleApiClient client, int key, String data);

    /**
     * Other keys are ignored. Null data keeps the previous id but still notifies the Cloud, so the
     * callback can receive the initial empty value.
     */
    protected void doLoad(int key, String data)
    {
        if (key == 1)
        {
            if (data != null)
            {
                mPcpId = data;
                Log.d("CloudSaveHandler", "Loaded pcpid: " + mPcpId);
            }
            if (mCloudInstance == null) {
                FirebaseCrashlytics.getInstance().log("CloudSaveGameSaveHandler::doLoad: mCloudInstance is NULL");
                return;
            }
            mCloudInstance.Native_CloudStateLoaded(mPcpId);
        }
    }
    
    public String getPCPID(){
        return mPcpId;
    }
}
