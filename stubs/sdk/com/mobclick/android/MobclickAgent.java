/*
 * Stand-in for the analytics SDK's agent: the app's calls only go to the log, nothing is sent.
 */
package com.mobclick.android;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
	static String TAG = "MobclickAgent";

	public static void onEvent(Context context, String event) {
		Log.i(TAG, "event " + event + " in " + context.getClass().getSimpleName());
	}

	public static void onError(Context context) {
		Log.i(TAG, "error reports on for " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.i(TAG, "pause " + context.getClass().getSimpleName());
	}

	public static void onResume(Context context) {
		Log.i(TAG, "resume " + context.getClass().getSimpleName());
	}
}
