/*
 * Syncs save data with Google Play's app-state cloud storage. storeDataInCloud writes a string
 * under an integer key as UTF-8 bytes. attemptSilentSync requests key 1, and the shared callback
 * passes the loaded result to processStateLoaded. That method hands the decoded string, or null
 * for a missing key, to doLoad. Neither entry point does anything unless the client is connected.
 */
package com.valvizo.SexyAppFramework.cloud;

import android.util.Log;

import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.appstate.AppStateManager.StateConflictResult;
import com.google.android.gms.appstate.AppStateManager.StateLoadedResult;
import com.google.android.gms.appstate.AppStateManager.StateResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.valvizo.SexyAppFramework.SexyAppFrameworkActivity;

class CloudAppStateSaveHandler extends CloudSaveHandler
{
	/**
	 * These mirror the numeric status codes returned by the app-state API so the switch below can
	 * match them; only 0, 2, 3, 4 and 2002 get their own case.
	 */
	final static int STATUS_OK = 0;
	final static int STATUS_INTERNAL_ERROR = 1;
	final static int STATUS_CLIENT_RECONNECT_REQUIRED = 2;
	final static int STATUS_NETWORK_ERROR_STALE_DATA = 3;
	final static int STATUS_NETWORK_ERROR_NO_DATA = 4;
	final static int STATUS_NETWORK_ERROR_OPERATION_DEFERRED = 5;
	final static int STATUS_NETWORK_ERROR_OPERATION_FAILED = 6;
	final static int STATUS_DEVELOPER_ERROR = 7;
	final static int STATUS_WRITE_OUT_OF_DATE_VERSION = 2000;
	final static int STATUS_WRITE_SIZE_EXCEEDED = 2001;
	final static int STATUS_STATE_KEY_NOT_FOUND = 2002;
	final static int STATUS_STATE_KEY_LIMIT_EXCEEDED = 2003;
	
	public CloudAppStateSaveHandler(Cloud iCloudInstance)
	{
		super(iCloudInstance);
	}
	
	public void storeDataInCloud(GoogleApiClient iClient, int iKey, String iData)
	{
		if(iClient.isConnected())
		{
			// The pending result of update is not kept, so the log line below records only that
			// the write was issued, not that it succeeded.
			AppStateManager.update(iClient, iKey, iData.getBytes(CloudStorageConstants.UTF8));
			Log.d("CloudAppStateSaveHandler", "stored data in cloud: " + iKey);
		}
	}
	
	public void attemptSilentSync(GoogleApiClient iClient)
	{
		if(iClient.isConnected())
		{
			// Only state key 1 is loaded, and its result arrives later on mResultCallback.
			AppStateManager.load(iClient, 1).setResultCallback(mResultCallback);
		}
	}
	
	// Handles the result of a state load; conflicts are only logged
	private ResultCallback<StateResult> mResultCallback = new ResultCallback<StateResult>()
	{
	  @Override
	  public void onResult(StateResult iResult)
	  {
	    // A loaded result is checked first; a conflict result is only logged and never resolved.
	    StateConflictResult conflictResult = iResult.getConflictResult();
	    StateLoadedResult loadedResult = iResult.getLoadedResult();
	    if (loadedResult != null)
	    {
	      processStateLoaded(loadedResult);
	    } else if (conflictResult != null)
	    {
	    	Log.d("CloudAppStateSaveHandler", "conflict in cloud load");
	    }
	  }
	};
	
	private void processStateLoaded(StateLoadedResult iResult)
	{
		switch (iResult.getStatus().getStatusCode())
		{
			case STATUS_OK:
				Log.d("CloudAppStateSaveHandler", "opening saved key: " + iResult.getStateKey());
      			// Decoding uses the same UTF-8 charset as storeDataInCloud, so the stored text
      			// round-trips unchanged.
      			doLoad(iResult.getStateKey(), new String(iResult.getLocalData(), CloudStorageConstants.UTF8));
      			break;
			case STATUS_STATE_KEY_NOT_FOUND:
				Log.d("CloudAppStateSaveHandler", "key not found: " + iResult.getStateKey());
      			// A missing key still reaches doLoad, with null data in place of a string.
      			doLoad(iResult.getStateKey(), null);
		        break;
			case STATUS_CLIENT_RECONNECT_REQUIRED:
				// This uses return rather than break, and nothing is reloaded here after the
				// reconnect.
				SexyAppFrameworkActivity.instance().reconnectClient();
		        return;
			case STATUS_NETWORK_ERROR_STALE_DATA:
			{
			  Log.d("CloudAppStateSaveHandler", "unhandled stale data");
		      break;
			}
		    case STATUS_NETWORK_ERROR_NO_DATA:
			{
				Log.d("CloudAppStateSaveHandler", "unhandled no network connection or cached data");
			    break;
			}
		    default:
			{
				Log.d("CloudAppStateSaveHandler", "unhandled status code");
			    break;
			}
		}
	}
	
	
}
