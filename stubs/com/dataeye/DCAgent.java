/*
 * Stand-in for the DataEye analytics SDK, which is not in this repository:
 * each call is written to the Android log under the tag DataEye, and nothing is sent.
 */
package com.dataeye;

import android.content.Context;
import android.util.Log;

public class DCAgent {
	static final String TAG = "DataEye";

	public static void setReportMode(int mode) {
		Log.i(TAG, "setReportMode " + mode);
	}

	public static void setDebugMode(boolean debug) {
		Log.i(TAG, "setDebugMode " + debug);
	}

	public static void setVersion(String version) {
		Log.i(TAG, "setVersion " + version);
	}

	public static void onResume(Context context) {
		Log.i(TAG, "onResume");
	}

	public static void onPause(Context context) {
		Log.i(TAG, "onPause");
	}
}
