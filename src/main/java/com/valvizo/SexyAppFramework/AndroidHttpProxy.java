/*
 * Reports the device's network reachability to native code as one of four integer codes. The
 * constructor registers the object for connectivity-change broadcasts. The first broadcast starts
 * a background thread that calls SetNetworkStatus once a second, and every broadcast also calls it
 * directly. The thread is kept in mConnectionThread and is told to stop when the object is
 * finalized.
 */
package com.valvizo.SexyAppFramework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class  AndroidHttpProxy extends BroadcastReceiver
{	
	//	Network reachability values passed to native code
	private static final int NET_NOT_REACHABLE = 0;
	private static final int NET_REACHABLE_WWAN = 1;
	private static final int NET_REACHABLE_WIFI = 2;
	private static final int NET_REACHABILITY_UNKNOWN = 3;
	
	private final ConnectivityManager		mConnectivityManager;
	private CheckNetworkStatusThread		mConnectionThread;
	
	public AndroidHttpProxy( Context theContext )
	{
		mConnectivityManager = (ConnectivityManager) theContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		IntentFilter anIntentFilter = new IntentFilter();
		anIntentFilter.addAction ( ConnectivityManager.CONNECTIVITY_ACTION );
		theContext.registerReceiver ( this, anIntentFilter );
	}
	
	private native void Native_SetCurrentNetworkStatus( int theStatus );
	
	private void SetNetworkStatus()
	{
		boolean aWifiAvailable = ConnectivityManager.isNetworkTypeValid( ConnectivityManager.TYPE_WIFI );
		boolean aWwanAvailable = ConnectivityManager.isNetworkTypeValid( ConnectivityManager.TYPE_MOBILE );
		boolean aWimaxAvailable = ConnectivityManager.isNetworkTypeValid( ConnectivityManager.TYPE_WIMAX );

		// If none of the three types is reported valid, native code gets "not reachable" without
		// the active network being looked up.
		if ( !aWifiAvailable && !aWwanAvailable && !aWimaxAvailable )
		{
			try {
				Native_SetCurrentNetworkStatus( NET_NOT_REACHABLE );
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return;
		}
		
		NetworkInfo anInfo = mConnectivityManager.getActiveNetworkInfo();
		
		// A null result means there is no active network. A network that is still connecting or is
		// disconnecting also counts as not reachable.
		if ( anInfo == null || anInfo.getState() != NetworkInfo.State.CONNECTED )
		{
			try {
				Native_SetCurrentNetworkStatus( NET_NOT_REACHABLE );
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		} else {
			int aNetworkStatus = NET_REACHABILITY_UNKNOWN;
			// Wi-Fi maps to 2. Mobile and WiMAX both map to 1. Any other connected type, such as
			// Ethernet, gives 3.
			switch ( anInfo.getType() )
			{
			case ConnectivityManager.TYPE_WIFI:
				aNetworkStatus = NET_REACHABLE_WIFI;
				break;
				
			case ConnectivityManager.TYPE_MOBILE:
			case ConnectivityManager.TYPE_WIMAX:
				aNetworkStatus = NET_REACHABLE_WWAN;
				break;

			default:
				aNetworkStatus = NET_REACHABILITY_UNKNOWN;
				break;
			}

			try {
				Native_SetCurrentNetworkStatus( aNetworkStatus );
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	//	Polls the network status once a second on a secondary thread.
	private static class CheckNetworkStatusThread extends Thread
	{
		private boolean						mThreadEnd;
		private final AndroidHttpProxy 	mHttpProxy;
		
		public CheckNetworkStatusThread( AndroidHttpProxy theHttpProxy )
		{
			mThreadEnd = false;
			mHttpProxy = theHttpProxy;
		}
		
		public void EndThread() 
		{ 
			// The loop sees the flag on its next check, so it can keep going for up to one more
			// sleep of about a second.
			mThreadEnd = true;
		}
		
		public void run()
		{
			while ( !mThreadEnd )
			{
				mHttpProxy.SetNetworkStatus();							
				try
				{
					Thread.sleep(1000);
				} catch (Exception E) {}
			}
		}
	}
	
	@Override
	protected void finalize()
	{
		// Signals the polling thread to stop and drops the reference to it.
		if ( mConnectionThread != null ) { mConnectionThread.EndThread(); }
		mConnectionThread = null;
	}

	@Override
	public void onReceive( Context theContext, Intent theIntent )
	{
		// Only the first broadcast starts the polling thread; later broadcasts reuse it.
		if ( mConnectionThread == null )
		{
			 mConnectionThread = new CheckNetworkStatusThread(this);
			 mConnectionThread.start();
		}
		// Reports the new state right away instead of waiting for the next poll.
		SetNetworkStatus();
	}
}
