/*
 * Stand-in for the DataEye analytics SDK's events, which are not in this repository:
 * each event is written to the Android log under the tag DataEye, and nothing is sent.
 */
package com.dataeye;

import android.util.Log;

import java.util.Map;

public class DCEvent {

	public static void onEvent(String id, Map<String, String> map) {
		Log.i(DCAgent.TAG, "onEvent " + id + " " + map);
	}
}
