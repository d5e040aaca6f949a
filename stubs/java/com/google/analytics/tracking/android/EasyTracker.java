// Stand-in for Google Analytics v2's EasyTracker (not served here): an analytics
// service, so it sends nothing; its Tracker logs each value it is given.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {
	private static final EasyTracker INSTANCE = new EasyTracker();
	private static final Tracker TRACKER = new Tracker();

	public static EasyTracker getInstance() {
		return INSTANCE;
	}

	public static Tracker getTracker() {
		return TRACKER;
	}

	public void setContext(Context context) {
		Log.i(Tracker.TAG, "context=" + context.getPackageName());
	}

	public void activityStart(Activity activity) {
		Log.i(Tracker.TAG, "activityStart=" + activity.getClass().getSimpleName());
	}

	public void activityStop(Activity activity) {
		Log.i(Tracker.TAG, "activityStop=" + activity.getClass().getSimpleName());
	}
}
