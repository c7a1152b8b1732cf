package sg.com.obsavik.monsterraiders;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Every test starts the app from the launcher on a phone with Play services, and destroys it at
 * the end; the engine's side is read from what reached the engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	@Before
	public void launchApp() throws Exception {
		Host.installPlayServices();
		start();
	}

	protected void start() throws Exception {
		controller = Host.launch(Host.launcherIntent());
		activity = controller.get();
	}

	@After
	public void destroyApp() {
		if (MainActivity.GetActivity() != null) {
			controller.pause().stop().destroy();
		}
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Asserts that the call reached the engine, once all that the GL thread had queued has run. */
	protected static void assertEngineGot(String szCall) throws InterruptedException {
		Host.waitForGLThread();
		assertTrue(szCall + " not in " + Host.engineCalls(), Host.engineCalls().contains(szCall));
	}

	/** Makes an app on the device handle the intent. */
	protected void addHandler(Intent cIntent) {
		ResolveInfo cInfo = new ResolveInfo();
		cInfo.activityInfo = new ActivityInfo();
		cInfo.activityInfo.packageName = "com.example.handler";
		cInfo.activityInfo.name = "Handler";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(cIntent, cInfo);
	}

	/** The first view of the type under the activity's window, or null. */
	protected <T extends View> T find(Class<T> cType) {
		return find(activity.getWindow().getDecorView(), cType);
	}

	private static <T extends View> T find(View cView, Class<T> cType) {
		if (cType.isInstance(cView)) {
			return cType.cast(cView);
		}
		if (cView instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) cView).getChildCount(); ++i) {
				T cFound = find(((ViewGroup) cView).getChildAt(i), cType);
				if (cFound != null) {
					return cFound;
				}
			}
		}
		return null;
	}
}
