/*
 * Builds the module version label. For example, 1, 5 and 1 give "TrackingModule Ver 1.5.1". A
 * non-empty STATUS such as "-beta" is appended to give "TrackingModule Ver 1.5.1-beta".
 */
package com.daldavel.module.tracking;

import android.text.TextUtils;

public class C2STrackingConstants {
	private static int VERSION_MAJOR = 1;
	private static int VERSION_MINOR = 5;
	private static int VERSION_BUILD = 1;
	private static String STATUS = null;    // ex) STATUS="-beta"

	public static String getVersion() {
		StringBuilder verStr = new StringBuilder();
		
		verStr.append("TrackingModule Ver ");
		verStr.append(VERSION_MAJOR);
		verStr.append(".");
		verStr.append(VERSION_MINOR);
		verStr.append(".");
		verStr.append(VERSION_BUILD);
		
		if(!TextUtils.isEmpty(STATUS)) verStr.append(STATUS);
		
		return verStr.toString();
	}
	
}
