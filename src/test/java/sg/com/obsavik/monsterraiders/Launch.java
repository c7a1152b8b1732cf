package sg.com.obsavik.monsterraiders;

import android.content.Intent;
import android.net.Uri;

import com.android.vending.billing.StandInBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does the host's part and no more. Run as `mvn test -Dtest=Launch`, with
 * -Dlink=monsterraiders://open/first/second?third to start from a link. The log is printed as it
 * comes.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;

		Host.installPlayServices();
		StandInBillingService cStore = Host.bindBillingStore();
		cStore.addProduct("coins_100", "100 coins", "$0.99");
		cStore.addProduct("coins_550", "550 coins", "$4.99");

		String szLink = System.getProperty("link");
		Intent cIntent = szLink == null || szLink.isEmpty() ? Host.launcherIntent()
				: new Intent(Intent.ACTION_VIEW, Uri.parse(szLink));
		ActivityController<MainActivity> cMain = Host.launch(cIntent);

		// As a GL surface would: created, sized, then a few frames.
		OpenGLRenderer cRenderer = MainActivity.s_cRenderer;
		cRenderer.onSurfaceCreated(null, null);
		cRenderer.onSurfaceChanged(null, 1080, 1920);
		for (int nFrame = 0; nFrame < 3; ++nFrame) {
			cRenderer.onDrawFrame(null);
		}
		Host.waitForGLThread();

		cMain.pause().stop().destroy();
	}
}
