/*
 * Checks that location, compass and gravity readings reach the native engine, and how the location
 * permission prompts behave. It drives GPSManager and the activity while Robolectric shadows play
 * the permission system, the location manager and the sensors. Sensor readings are pushed through
 * ShadowSensorManager, and the engine's side is checked by the calls it logged, via
 * assertEngineGot. Permission prompts appear as snackbars, which post themselves to the main
 * looper, so snackbarAction idles before it looks for the action button.
 */
package sg.com.obsavik.monsterraiders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import sg.com.obsavik.util.GPSManager;

public class SensorsTest extends AppTestCase {
	/**
	 * The one permission that the location requests ask for and that the tests grant or deny.
	 */
	private static final String[] FINE = { Manifest.permission.ACCESS_FINE_LOCATION };

	private ShadowSensorManager sensors() {
		return shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
	}

	/**
	 * Snackbar.show posts the bar to the main thread, so the looper is idled before the bar's
	 * Button can be found; its label tells which prompt is showing.
	 */
	private Button snackbarAction(String szText) {
		idle();
		Button cAction = find(Button.class);
		assertEquals(szText, cAction.getText().toString());
		return cAction;
	}

	@Test
	public void locationAsksPermissionThenReachesTheEngine() throws Exception {
		idle();
		GPSManager.StartGPSService();
		ShadowActivity.PermissionsRequest cRequest = shadowOf(activity).getLastRequestedPermission();
		// StartGPSService asks for fine location under request code 34.
		assertEquals(34, cRequest.requestCode);

		shadowOf(activity.getApplication()).grantPermissions(FINE);
		activity.onRequestPermissionsResult(34, FINE, new int[] { PackageManager.PERMISSION_GRANTED });
		// After the grant the activity goes through pause and resume before the fix is sent.
		controller.pause().resume();
		idle();

		Location cWhere = new Location(LocationManager.GPS_PROVIDER);
		cWhere.setLatitude(1.25);
		cWhere.setLongitude(103.5);
		cWhere.setAltitude(15);
		cWhere.setAccuracy(5);
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(cWhere);
		idle();
		// The engine receives accuracy first, then latitude, longitude and altitude: 5, 1.25,
		// 103.5, 15 from the fix above.
		assertEngineGot("onLocationUpdateNative(5, 1.25, 103.5, 15)");
	}

	@Test
	public void deniedPermissionOffersTheSettingsAndRationaleAsksAgain() throws Exception {
		// Results for other request codes don't reach GPSManager.
		activity.onRequestPermissionsResult(35, FINE, new int[] { PackageManager.PERMISSION_DENIED });
		idle();
		assertNull(find(Button.class));

		// A denial under code 34 shows a snackbar whose Settings action opens the app details
		// page; the click also dismisses the bar, so no Button is left.
		activity.onRequestPermissionsResult(34, FINE, new int[] { PackageManager.PERMISSION_DENIED });
		Intent cSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				android.net.Uri.fromParts("package", activity.getPackageName(), null));
		addHandler(cSettings);
		shadowOf(activity).clearNextStartedActivities();
		Button cSettingsAction = snackbarAction("Settings");
		cSettingsAction.performClick();
		assertEquals(cSettings.getData(), shadowOf(activity).getNextStartedActivity().getData());
		assertNull(find(Button.class));

		// With the rationale flag set, StartGPSService requests nothing at once and shows an OK
		// snackbar instead; only its click makes the request, again under code 34.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(FINE[0], true);
		idle();
		GPSManager.StartGPSService();
		assertNull(shadowOf(activity).getLastRequestedPermission());
		snackbarAction("OK").performClick();
		assertEquals(34, shadowOf(activity).getLastRequestedPermission().requestCode);
	}

	@Test
	public void withoutPlayServicesTheEngineGetsNoLocation() throws Exception {
		destroyApp();
		// Play Services is removed before the activity starts, so the engine is sent accuracy -1
		// with zero coordinates.
		shadowOf(activity.getPackageManager()).deletePackage("com.google.android.gms");
		start();
		idle();
		assertEngineGot("onLocationUpdateNative(-1, 0, 0, 0)");
	}

	@Test
	public void compassHeadingReachesTheEngine() throws Exception {
		Sensor cAccel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor cMagnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		sensors().addSensor(cAccel);
		sensors().addSensor(cMagnet);
		// The sensors exist only after the activity started, so it is cycled through pause and
		// resume before readings are sent.
		controller.pause().resume();

		sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(cAccel, new float[] { 0, 0, 9.81f }).build());
		sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(cMagnet, new float[] { 30, 0, -40 }).build());
		// Gravity straight along z and a field whose horizontal part points along +x give a
		// heading of -90 degrees.
		assertEngineGot("onHeadingUpdateNative(-90, 3)");
	}

	@Test
	public void gravityReachesTheEngineInInvertedGUntilStopped() throws Exception {
		// False while the device has no gravity sensor; true once one is added.
		assertFalse(GPSManager.StartGravitySensor());

		Sensor cGravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
		sensors().addSensor(cGravity);
		assertTrue(GPSManager.StartGravitySensor());
		sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(cGravity, new float[] { 9.80665f, -4.903325f, 0.980665f }).build());
		// Each reading is divided by minus standard gravity, 9.80665: x 9.80665 gives -1, y
		// -4.903325 gives 0.5 and z 0.980665 gives -0.1.
		assertEngineGot("OnGravityChangeNative(-1, 0.5, -0.1)");

		GPSManager.StopGravitySensor();
		// The log is reset so only engine calls after StopGravitySensor count, and the GL thread
		// is waited on before the engine log is checked.
		ShadowLog.reset();
		sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(cGravity, new float[] { 1, 1, 1 }).build());
		Host.waitForGLThread();
		assertTrue(Host.engineCalls().isEmpty());
	}
}
