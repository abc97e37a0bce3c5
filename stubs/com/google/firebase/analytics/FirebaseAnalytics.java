// Stand-in for Firebase Analytics: sends nothing, only logs each event and user property it is given.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

	private static final String TAG = "FirebaseAnalytics";
	private static FirebaseAnalytics sInstance;

	private FirebaseAnalytics() {
	}

	/**
	 * The context is ignored here, while the library's getInstance uses it to build its one shared
	 * instance.
	 */
	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new FirebaseAnalytics();
		}
		return sInstance;
	}

	public void logEvent(String name, Bundle params) {
		Log.i(TAG, "event " + name + " " + params);
	}

	public void setUserProperty(String name, String value) {
		Log.i(TAG, "user property " + name + "=" + value);
	}

	public static class Param {
		public static final String ITEM_NAME = "item_name";
		public static final String ITEM_CATEGORY = "item_category";
	}
}
