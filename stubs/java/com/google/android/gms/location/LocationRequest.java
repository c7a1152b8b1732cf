// Stand-in for Google Play services' LocationRequest: the settings of a location request.
package com.google.android.gms.location;

public class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;

	private int mPriority = PRIORITY_HIGH_ACCURACY;
	private long mInterval = 0;
	private long mFastestInterval = 0;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int nPriority) {
		mPriority = nPriority;
		return this;
	}

	public LocationRequest setInterval(long lMillis) {
		mInterval = lMillis;
		return this;
	}

	public LocationRequest setFastestInterval(long lMillis) {
		mFastestInterval = lMillis;
		return this;
	}

	public long getInterval() {
		return mInterval;
	}
}
