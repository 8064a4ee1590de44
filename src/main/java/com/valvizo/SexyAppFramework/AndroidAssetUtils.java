/*
 * Turns a framework file name into an asset path by dropping an "ASSET:" prefix, turning
 * backslashes into forward slashes and adding ".smf" unless the name already ends in ".smf" or
 * ".rton".
 */
package com.valvizo.SexyAppFramework;

import android.util.Log;

public class AndroidAssetUtils {
	
	private static final String sAssetPrefix = "ASSET:";
	
	public static String GetAssetNameFromFileName( String theFileName ) {
		try {
			String aFileName = 
					theFileName.startsWith( sAssetPrefix ) ? theFileName.substring( sAssetPrefix.length() ) : theFileName;
					
			aFileName = aFileName.replace('\\', '/');
			// For example, "ASSET:images\\logo" becomes "images/logo.smf", while "data/x.rton" is
			// returned unchanged.
			aFileName = aFileName.endsWith( ".smf" ) || aFileName.endsWith( ".rton" ) ? aFileName : aFileName + ".smf";

			return aFileName;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Error",  e.toString());
		}
		
		// Reached only when an exception is thrown, such as from a null name.
		return "";
	}

}
