// Stand-in for Google Play services' LocationRequest: the settings of a location request. Only the
// interval is kept: it is all that android.location.LocationManager takes from it.
package com.google.android.gms.location;

public class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;

	private long mInterval = 0;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int nPriority) {
		return this;
	}

	public LocationRequest setInterval(long lMillis) {
		mInterval = lMillis;
		return this;
	}

	public LocationRequest setFastestInterval(long lMillis) {
		return this;
	}

	public long getInterval() {
		return mInterval;
	}
}
