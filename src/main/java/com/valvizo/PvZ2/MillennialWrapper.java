/*
 * Starts the Millennial Media SDK with the running game activity, then reports true.
 */
package com.valvizo.PvZ2;

import com.millennialmedia.android.MMSDK;

public class MillennialWrapper {
	public boolean Millenial_SDKInitialize(){
		//initialize the MM SDK
		MMSDK.initialize(PvZ2GameActivity.instance());
		return true;
	} 
}
