// Stand-in for Google Analytics v2's Tracker (not served here): sends nothing
// and logs each value it is given, so that a run can see them.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
	static final String TAG = "GAStandIn";

	public void setSampleRate(double sampleRate) {
		Log.i(TAG, "sampleRate=" + sampleRate);
	}

	public void setCampaign(String campaign) {
		Log.i(TAG, "campaign=" + campaign);
	}

	public void setReferrer(String referrer) {
		Log.i(TAG, "referrer=" + referrer);
	}
}
