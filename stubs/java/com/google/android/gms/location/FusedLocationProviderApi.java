// Stand-in for Google Play services' fused location provider. It hands the request on to the
// device's android.location.LocationManager (GPS provider, at the request's interval, on the given
// looper) and passes each Location to the listener. Like the real one, it throws SecurityException
// without the fine location permission.
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
	private final Map<LocationListener, android.location.LocationListener> mListeners = new HashMap<>();

	public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
			final LocationListener listener, Looper looper) {
		Context context = client.getContext();
		if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			throw new SecurityException("Client must have ACCESS_FINE_LOCATION permission to request location updates");
		}
		removeLocationUpdates(client, listener);

		android.location.LocationListener cForward = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		mListeners.put(listener, cForward);
		getLocationManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER,
				request.getInterval(), 0.0f, cForward, looper);
	}

	public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		android.location.LocationListener cForward = mListeners.remove(listener);
		if (cForward != null) {
			getLocationManager(client).removeUpdates(cForward);
		}
	}

	private static LocationManager getLocationManager(GoogleApiClient client) {
		return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
	}
}
