/*
 * Singleton that passes fused location, compass heading and gravity readings to native code,
 * posting each to the GL thread first. OnCreate builds the location client and a high-accuracy
 * request (1 second interval, 0.5 second fastest) and fetches the sensor service. OnResume
 * connects the client and registers the accelerometer and magnetometer. OnPause removes location
 * updates, disconnects and unregisters them. Location updates begin only after StartGPSService
 * sets a flag, the client connects and fine-location permission is held. Gravity uses its own
 * listener, started and stopped apart from the pause cycle.
 */
package sg.com.obsavik.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import sg.com.obsavik.monsterraiders.MainActivity;

public class GPSManager implements
	GoogleApiClient.ConnectionCallbacks,
	GoogleApiClient.OnConnectionFailedListener,
	LocationListener,
	SensorEventListener
{

    /* Code used in requesting runtime permissions. */
    public static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;

	/**
	 * Passed to startResolutionForResult, so the result returns to the activity under this code.
	 * Nothing in this class reads it.
	 */
	private final static int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9191;
	
	/**
	 * Created lazily by Instance and never cleared here, so the same object keeps the client and
	 * listeners across pause and resume.
	 */
	private static GPSManager mInstance = null;

	private GoogleApiClient				mGoogleApiClient 	= null;
	private LocationRequest				mLocationRequest 	= null;
	/**
	 * Set true only by StartGPSServiceInternal and cleared only by OnCreate. While true, each
	 * onConnected checks permission and starts updates, and OnPause removes them.
	 */
	private boolean						mTryGPSUpdate    	= false;

    /**
     * Latest accelerometer and magnetometer samples, stored as clones so they stay fixed after the
     * event returns. A heading needs both, so none is sent until each sensor has reported once.
     */
    private float[]                     mAcceleroReading    = null;
    private float[]                     mMagneticReading    = null;
    private SensorManager               mSensorManager      = null;

	/**
	 * Non-null exactly while the gravity listener is registered, and it doubles as the flag that
	 * stops StartGravitySensor from registering twice.
	 */
	private SensorEventListener	        mGravityListener	= null;
	 
	/**
	 * Lazily creates the single instance and returns it, so it never returns null.
	 */
	public static GPSManager Instance()
	{
		if(mInstance == null)
		{
			mInstance = new GPSManager();
		}
		return mInstance;
	}
	
    public void OnCreate(MainActivity cMain)
    {
        try
        {
            // Clearing the flag means a new activity waits for another StartGPSService call before
            // asking for location.
            mTryGPSUpdate = false;
            // The client is only built here. OnResume connects it, and onConnected fires once the
            // connection is up.
            mGoogleApiClient = new GoogleApiClient.Builder(cMain)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();

            // Create the LocationRequest object
            mLocationRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(1000)        // 1 seconds, in milliseconds
                    .setFastestInterval(500); // 0.5 second, in milliseconds 

            // A null sensor manager makes OnResume, OnPause and the gravity methods skip all
            // sensor work.
            mSensorManager = (SensorManager)cMain.getSystemService(Context.SENSOR_SERVICE);
        }
        catch(Exception e)
        {

        }
    }
	
	public void OnPause()
	{
        try
        {
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
            {
                // Removal is attempted under the same conditions as a request: the flag is set and
                // permission is held.
                if (mTryGPSUpdate && HasPermission())
                {
                    LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
                }

                mGoogleApiClient.disconnect();
            }

            if (mSensorManager != null)
            {
                // Unregisters this object from both sensors it listens to. The gravity listener is
                // a separate object, so it stays registered across a pause.
                mSensorManager.unregisterListener(this);
            }
        }
        catch(Exception e)
        {

        }
	}
	
	public void OnResume(MainActivity cMain)
	{
        try
        {
            if (mGoogleApiClient != null)
            {
                // connect returns at once. onConnected later starts updates if StartGPSService has
                // already set the flag.
                mGoogleApiClient.connect();
            }

            if (mSensorManager != null)
            {
                Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                // A heading needs both sensors, so if either is missing, neither is registered and
                // no heading is ever sent.
                if (accelerometer == null)
                {
                    HLLog.e("Device does not support accelerometer");
                } 
                else 
                {
                    Sensor magnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                    if (magnetometer == null)
                    {
                        HLLog.e("Device does not support magnetometer");
                    }
                    else 
                    {
                        // SENSOR_DELAY_UI is a slower rate than the SENSOR_DELAY_GAME rate that
                        // the gravity listener uses.
                        mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
                        mSensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
                    }
                }
            }
        }
        catch(Exception e)
        {

        }
	}

    /**
     * Assumes permission is already held. Without it, the request throws SecurityException, which
     * is swallowed and no updates start.
     */
    public void StartGPSUpdates()
    {
        if (mGoogleApiClient != null && mLocationRequest != null)
        {
            try
            {
                // Passing the main looper makes onLocationChanged run on the main thread, which is
                // why onLocationUpdate hops to the GL thread.
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
                        mLocationRequest,
                        this,
                        Looper.getMainLooper()
                );
            }
            catch (SecurityException e)
            {
                //no permission
            }
            catch(Exception e)
            {

            }
        }
    }

	public static void StartGPSService()
	{
		GPSManager instance = GPSManager.Instance();
		if(instance != null)
		{
			instance.StartGPSServiceInternal();
		}
	}
	
	private void StartGPSServiceInternal()
	{
		// The flag check turns repeated calls into no-ops until OnCreate resets it.
		if (mGoogleApiClient != null && !mTryGPSUpdate)
        {
            mTryGPSUpdate = true;
            try
            {
                // If the client is not connected yet, nothing else happens here and onConnected
                // finishes the work once the connection is up.
                if (mGoogleApiClient.isConnected())
                {

                    if (!HasPermission())
                    {
                        requestPermissions();
                    }
                    else
                    {
                        StartGPSUpdates();
                    }
                }
            }
            catch(Exception e)
            {

            }
        }
	}

    /**
     * Any exception from the check is treated as permission not granted.
     */
    public static boolean HasPermission()
    {
        boolean bGranted = false;

        try
        {
            final int permissionState = ActivityCompat.checkSelfPermission(MainActivity.GetActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
            if(permissionState == PackageManager.PERMISSION_GRANTED)
            {
                bGranted = true;
            }
        }
        catch(Exception e)
        {

        }

        return bGranted;
    }

    /**
     * Requests the fine location permission from the user.
     */
    private static void startLocationPermissionRequest()
    {
        try
        {
            // The answer arrives in the activity, which must forward it to the static
            // onRequestPermissionsResult below with REQUEST_PERMISSIONS_REQUEST_CODE.
            ActivityCompat.requestPermissions(MainActivity.GetActivity(),
                    new String[]{ Manifest.permission.ACCESS_FINE_LOCATION },
                    REQUEST_PERMISSIONS_REQUEST_CODE);
        }
        catch(Exception e)
        {

        }
    }

    /**
     * Requests the location permission, showing a rationale {@link Snackbar} first if needed.
     */
    private static void requestPermissions()
    {
        try
        {
            final boolean shouldProvideRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.GetActivity(),
                            Manifest.permission.ACCESS_FINE_LOCATION);

            // Provide an additional rationale to the user. This would happen if the user denied the
            // request previously, but didn't check the "Don't ask again" checkbox.
            if (shouldProvideRationale)
            {
                // The snackbar stays until tapped, and only the tap issues the request, so
                // location waits on the user.
                showSnackbar("Rationale",
                        "OK",
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                // Request permission
                                startLocationPermissionRequest();
                            }
                        });
            }
            else
            {
                HLLog.d("Requesting permission");
                // Request permission. It's possible this can be auto answered if device policy
                // sets the permission in a given state or the user denied the permission
                // previously and checked "Never ask again".
                startLocationPermissionRequest();
            }
        }
        catch(Exception e)
        {
            HLLog.e("requestPermissions e:" + e.getLocalizedMessage());
        }
    }


    /**
     * Shows a {@link Snackbar}.
     *
     * @param mainTextString The Snackbar text.
     * @param actionString   The text of the action item.
     * @param listener       The listener associated with the Snackbar action.
     */
    private static void showSnackbar(
            final String mainTextString, final String actionString,
            View.OnClickListener listener)
    {
        try
        {
            // MainActivity.GetView supplies the anchor view. Any failure is only logged, so the
            // caller gets no signal that nothing was shown.
            Snackbar.make(
                    MainActivity.GetView(),
                    mainTextString,
                    Snackbar.LENGTH_INDEFINITE)
                .setAction(actionString, listener)
                .show();
        }
        catch(Exception e)
        {
            HLLog.e("showSnackbar e:" + e.getLocalizedMessage());
        }
    }

    public static void onRequestPermissionsResult(int requestCode,
        String[] permissions,
        int[] grantResults)
    {
        // Other request codes are ignored, so the activity can pass every result here. Only index
        // 0 is read, because startLocationPermissionRequest asks for exactly one permission.
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE)
        {
            if (grantResults.length <= 0)
            {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                HLLog.d("User interaction was cancelled.");
            }
            else if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Permission granted.
                // nothing to do. location updates started when google api client connected

            }
            else
            {
                // Permission denied.

                // Notify the user via a SnackBar that they have rejected a core permission and
                // offer a shortcut to the app settings screen.
                showSnackbar("Explanation",
                        "Settings",
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                // Build intent that displays the App settings screen.
                                try {
                                    Intent intent = new Intent();
                                    intent.setAction(
                                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    // Builds the package: URI that tells the settings screen which
                                    // application's details to show.
                                    Uri uri = Uri.fromParts("package", "sg.com.obsavik.monsterraiders", null);
                                    intent.setData(uri);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    // The resolveActivity guard skips startActivity when no
                                    // component can open the details screen.
                                    if (intent.resolveActivity(MainActivity.GetActivity().getPackageManager()) != null) {
                                        MainActivity.GetActivity().startActivity(intent);
                                    }
                                }
                                catch(Exception e)
                                {
                                    HLLog.e("onRequestPermissionsResult e:" + e.getLocalizedMessage());
                                }
                            }
                        });
            }
        }
    }

    /**
     * Location callbacks arrive on the main looper, so this posts to the GL thread before the
     * native call runs.
     */
    private static void onLocationUpdate(final float fAccuracy, final double dLatitude, final double dLongitude, final double dAltitude)
    {
        MainActivity.runOnGLThread(new Runnable() {
            public void run() {
                GPSManager.onLocationUpdateNative(fAccuracy, dLatitude, dLongitude, dAltitude);
            }
        });
    }

	/**
	 * onSensorChanged always passes 3 as the accuracy.
	 */
	private static void onHeadingUpdate(final float fHeading, final int nAccuracy)
    {
        MainActivity.runOnGLThread(new Runnable() {
            public void run() {
                GPSManager.onHeadingUpdateNative(fHeading, nAccuracy);
            }
        });
    }
	
	@Override
	public void onConnected(@Nullable Bundle bundle)
	{
        // Runs after every successful connect, including each resume, so updates restart after
        // OnPause disconnected the client, but only once StartGPSService has set the flag.
        if (mGoogleApiClient != null && mTryGPSUpdate)
        {
            if (!HasPermission())
            {
                requestPermissions();
            }
            else
            {
                StartGPSUpdates();
            }
        }
	}

	@Override
    public void onConnectionSuspended(int cause)
    {
        MainActivity cMain = MainActivity.GetActivity();
        if(cMain != null)
        {
            // An accuracy of -1 with zeroed coordinates marks the fix as lost, since a real
            // Location never reports a negative accuracy. The activity reference is only a null
            // check here.
            onLocationUpdate( -1.0f, 0.0d, 0.0d, 0.0d);
        }
    }
	
	@Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult)
    {
        MainActivity cMain = MainActivity.GetActivity();
        if(cMain != null)
        {
            onLocationUpdate( -1.0f, 0.0d, 0.0d, 0.0d);

            try
            {
                // Only failures with a resolution start the resolution activity. Others end after
                // the lost-fix report above.
                if (connectionResult.hasResolution())
                {
                    connectionResult.startResolutionForResult(cMain, CONNECTION_FAILURE_RESOLUTION_REQUEST);
                }
            }
            catch(Exception e)
            {

            }
        }        
    }
	
	@Override
	public void onLocationChanged(Location location)
	{
		MainActivity cMain = MainActivity.GetActivity();
		if(cMain != null)
		{
			// Report to the UI that the location was updated
	        double currentLatitude = location.getLatitude();
	        double currentLongitude = location.getLongitude();
	        
	        // Accuracy, latitude, longitude and altitude go to native code unchanged, accuracy and
	        // altitude in metres as Location reports them.
	        onLocationUpdate(location.getAccuracy(), currentLatitude, currentLongitude, location.getAltitude());
		}
	}

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
		MainActivity cMain = MainActivity.GetActivity();
		if(cMain != null)
		{
	        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
	            mAcceleroReading = sensorEvent.values.clone();

	        if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
	        	mMagneticReading = sensorEvent.values.clone();

	        // Each sensor's reading is replaced independently, so one heading can pair a fresh
	        // sample with an older one from the other sensor.
	        if (mAcceleroReading != null && mMagneticReading != null)
	        {
	            final float[] Rmat = new float[9];
	            final float[] Imat = new float[9];
	            // getRotationMatrix returns false when the readings cannot give a rotation, such
	            // as in free fall, and then no heading is sent for that event.
	            boolean success = SensorManager.getRotationMatrix(Rmat, Imat, mAcceleroReading, mMagneticReading);

	            if (success) {
	                final float[] orientation = new float[3];
	                SensorManager.getOrientation(Rmat, orientation);
	                // orientation[0] is azimuth in radians from -pi to pi, so degrees range from
	                // -180 to 180, not 0 to 360. For example, -pi/2 gives -90.
	                final float degree = 180.0f * (float)(orientation[0] / Math.PI);

	                onHeadingUpdate(degree, 3);
	            }
	        }
		}
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    	// do nothing
    }
	
	/**
	 * Returns true if the gravity listener is already running or was just registered. Returns
	 * false when there is no sensor manager or no gravity sensor.
	 */
	public static boolean StartGravitySensor()
	{
		return GPSManager.Instance().StartGravitySensorInternal();
	}

    private boolean StartGravitySensorInternal()
    {
        boolean bStarted = false;

        if(mSensorManager != null)
        {
            Sensor gravitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
            if(gravitySensor != null)
            {
                // Already registered: report success without adding a second listener.
                if(mGravityListener != null)
                {
                    bStarted = true;
                }
                else
                {
                    // One g is 9.80665 m/s^2, and 1/9.80665 is about 0.10197162. Multiplying by
                    // its negative flips each axis, so a device lying flat that reads about +9.81
                    // on z reports about -1.0.
                    mGravityListener = new SensorEventListener()
                    {
                        @Override
                        public void onSensorChanged(SensorEvent sensorEvent)
                        {
                        	// convert m/s^2 to inverted g units
                            OnGravityChange( sensorEvent.values[0] * -0.10197162f,
                            				 sensorEvent.values[1] * -0.10197162f,
                                			 sensorEvent.values[2] * -0.10197162f);
                        }

                        @Override
                        public void onAccuracyChanged(Sensor sensor, int accuracy) {
                            // do nothing
                        }
                    };

                    // SENSOR_DELAY_GAME is faster than the UI rate used for heading. This
                    // registration is not undone by OnPause, only by StopGravitySensor.
                    mSensorManager.registerListener(mGravityListener, gravitySensor, SensorManager.SENSOR_DELAY_GAME);

                    bStarted = true;
                }
            }
        }

        return bStarted;
    }
	
	public static void StopGravitySensor()
	{
		GPSManager.Instance().StopGravitySensorInternal();
	}

    private void StopGravitySensorInternal()
    {
        // Does nothing when no listener is registered, so repeated calls have no effect.
        if(mGravityListener != null)
        {
            if(mSensorManager != null)
            {
                mSensorManager.unregisterListener(mGravityListener);
            }

            // Clearing the field lets a later StartGravitySensor register a fresh listener.
            mGravityListener = null;
        }
    }

    private void OnGravityChange(final float fX, final float fY, final float fZ)
    {
        // While no activity exists, the gravity reading is dropped rather than posted.
        final MainActivity ma = MainActivity.GetActivity();
        if(ma != null)
        {
            MainActivity.runOnGLThread(new Runnable() {
                public void run() {

                    GPSManager.OnGravityChangeNative(fX, fY, fZ);
                }
            });
        }
    }

    // *****  START OF NATIVE METHODS *****

    private native static void OnGravityChangeNative(float fX, float fY, float fZ);

    private native static void onHeadingUpdateNative(float fHeading, int nAccuracy);

    private native static void onLocationUpdateNative(float fAccuracy, double dLatitude, double dLongitude, double dAltitude);


    // *****  END OF NATIVE METHODS *****

}
