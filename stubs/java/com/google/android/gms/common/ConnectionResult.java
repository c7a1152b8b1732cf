// Stand-in for Google Play services' ConnectionResult: the members this project calls.
package com.google.android.gms.common;

import android.app.Activity;

public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;

	/** The stand-in offers no resolution screen for a failure. */
	public boolean hasResolution() {
		return false;
	}

	public void startResolutionForResult(Activity activity, int nRequestCode) {
	}
}
