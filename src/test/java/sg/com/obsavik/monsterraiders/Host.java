package sg.com.obsavik.monsterraiders;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;


/**
 * The host's part under Robolectric, shared by the start (Launch) and the tests: the device as a
 * phone has it, the launcher starting the app, and waits for the GL thread and the main looper.
 */
public class Host {
	/** The tag under which the engine stand-in logs every call that reaches it. */
	public static final String ENGINE = "native-lib";

	/** The launcher activity that the last launch started. */
	public static Activity redirect;

	public static void installPlayServices() {
		PackageInfo cInfo = new PackageInfo();
		cInfo.packageName = "com.google.android.gms";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(cInfo);
	}

	/** Binds the stand-in store the way Robolectric binds a service for an intent. */
	public static StandInBillingService bindBillingStore() {
		Application cApp = RuntimeEnvironment.getApplication();
		StandInBillingService cStore = new StandInBillingService(cApp);
		Intent cBind = new Intent(StandInBillingService.ACTION_BIND).setPackage(StandInBillingService.PACKAGE);
		ComponentName cName = new ComponentName(StandInBillingService.PACKAGE, "InAppBillingService");

		ResolveInfo cResolve = new ResolveInfo();
		cResolve.serviceInfo = new ServiceInfo();
		cResolve.serviceInfo.packageName = cName.getPackageName();
		cResolve.serviceInfo.name = cName.getClassName();
		shadowOf(cApp.getPackageManager()).addResolveInfoForIntent(cBind, cResolve);
		shadowOf(cApp).setComponentNameAndServiceForBindServiceForIntent(cBind, cName, cStore);
		return cStore;
	}

	/** Starts the launcher activity from the manifest, which starts MainActivity and finishes. */
	public static ActivityController<MainActivity> launch(Intent cIntent) throws ClassNotFoundException {
		Application cApp = RuntimeEnvironment.getApplication();
		Intent cLauncher = cApp.getPackageManager().getLaunchIntentForPackage(cApp.getPackageName());
		cIntent.setComponent(cLauncher.getComponent());
		Class<? extends Activity> cClass = Class.forName(cLauncher.getComponent().getClassName()).asSubclass(Activity.class);
		redirect = Robolectric.buildActivity(cClass, cIntent).setup().get();

		Intent cStarted = shadowOf(redirect).getNextStartedActivity();
		shadowOf(redirect).clearNextStartedActivities();
		return Robolectric.buildActivity(MainActivity.class, cStarted).setup();
	}

	public static Intent launcherIntent() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	}

	/** Waits until everything queued on the GL thread so far has run. */
	public static void waitForGLThread() throws InterruptedException {
		final CountDownLatch cDone = new CountDownLatch(1);
		MainActivity.runOnGLThread(new Runnable() {
			public void run() {
				cDone.countDown();
			}
		});
		if (!cDone.await(10, TimeUnit.SECONDS)) {
			throw new AssertionError("GL thread did not run");
		}
	}

	/** Runs the main looper until the condition holds, for work that other threads post to it. */
	public static void idleUntil(java.util.concurrent.Callable<Boolean> cCondition) throws Exception {
		long lEnd = System.currentTimeMillis() + 10000;
		while (!cCondition.call()) {
			if (System.currentTimeMillis() > lEnd) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	/** The calls that reached the engine stand-in, in order. */
	public static List<String> engineCalls() {
		List<String> cCalls = new ArrayList<>();
		for (ShadowLog.LogItem cItem : ShadowLog.getLogsForTag(ENGINE)) {
			cCalls.add(cItem.msg);
		}
		return cCalls;
	}

}
