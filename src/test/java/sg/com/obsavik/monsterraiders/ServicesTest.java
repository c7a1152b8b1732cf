/*
 * Covers Google Play Games sign-in and achievements, Facebook login and page, and analytics
 * logging, each seen from the activity. Screens the activity starts for a result are read off its
 * shadow and answered through onActivityResult. The engine's side is read from the log under
 * Host.ENGINE, where logged searches a tag's entries for an exact message. The activity opens a
 * sign-in screen when it starts, so a test that needs a later screen first takes that one off the
 * queue.
 */
package sg.com.obsavik.monsterraiders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.facebook.CallbackManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.example.games.basegameutils.GameHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

import sg.com.obsavik.util.AnalyticsManager;
import sg.com.obsavik.util.FacebookManager;
import sg.com.obsavik.util.GameCenterManager;

public class ServicesTest extends AppTestCase {

	/**
	 * Takes the next screen started for a result off the shadow's queue, or null when there is
	 * none.
	 */
	private ShadowActivity.IntentForResult nextForResult() {
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	private static boolean logged(String szTag, String szMsg) {
		return ShadowLog.getLogsForTag(szTag).stream().anyMatch(l -> l.msg.equals(szMsg));
	}

	@Test
	public void signInPromptOnStartStopsAfterThreeFailures() {
		// Each start shows the sign-in chooser under GameHelper.RC_SIGN_IN, and cancelling it
		// raises fail_signin_count in the app's preferences by one. A stop and start shows the
		// chooser again until the count reaches 3; after that, no prompt appears.
		for (int nFailures = 1; nFailures <= 3; ++nFailures) {
			ShadowActivity.IntentForResult cChooser = nextForResult();
			assertEquals(GameHelper.RC_SIGN_IN, cChooser.requestCode);
			activity.onActivityResult(cChooser.requestCode, Activity.RESULT_CANCELED, null);
			assertEquals(nFailures, activity.getSharedPreferences("sg.com.obsavik.util", 0).getInt("fail_signin_count", 0));
			controller.stop().start();
		}
		assertNull(nextForResult());
	}

	@Test
	public void achievementsScreenSignsInAndUnlocksWhatTheEngineCleared() throws Exception {
		// Drops the chooser opened at start so the next screen read is the one DisplayGPGSUI
		// triggers.
		nextForResult();
		GameCenterManager.DisplayGPGSUI();
		// DisplayGPGSUI first needs a sign-in; answering it with RESULT_OK lets the achievements
		// screen open under request code 4115.
		activity.onActivityResult(nextForResult().requestCode, Activity.RESULT_OK, null);
		idle();
		ShadowActivity.IntentForResult cScreen = nextForResult();
		assertEquals(4115, cScreen.requestCode);
		assertEquals(Games.Achievements.getAchievementsIntent(connectedClient()).getAction(), cScreen.intent.getAction());

		// The engine's list of cleared achievements is set through this property; the log line
		// shows LoadAchievements asked the engine about ach_cleared.
		System.setProperty("engine.clearedAchievements", "ach_cleared,ach_zero");
		GameCenterManager.SetAchievementProgress("ach_cleared", 3);
		GameCenterManager.SetAchievementProgress("ach_open", 1);
		GameCenterManager.SetAchievementProgress("ach_zero", 0);
		GameCenterManager.LoadAchievements();
		idle();
		assertTrue(logged(Host.ENGINE, "IsAchievementCleared(ach_cleared) = true"));

		final Map<String, Integer> cStates = new HashMap<>();
		// States are read back with a fresh client: ach_cleared is unlocked, ach_open with
		// progress 1 is only revealed, and ach_zero, with progress 0, has no entry at all.
		Games.Achievements.load(connectedClient(), true).setResultCallback(r -> {
			for (Achievement a : r.getAchievements()) {
				cStates.put(a.getAchievementId(), a.getState());
			}
		});
		idle();
		assertEquals(Achievement.STATE_UNLOCKED, (int) cStates.get("ach_cleared"));
		assertEquals(Achievement.STATE_REVEALED, (int) cStates.get("ach_open"));
		assertFalse(cStates.containsKey("ach_zero"));
	}

	/**
	 * Builds and connects a new client, idling the looper after connect before handing it out.
	 */
	private GoogleApiClient connectedClient() {
		GoogleApiClient cClient = new GoogleApiClient.Builder(activity).build();
		cClient.connect();
		idle();
		return cClient;
	}

	@Test
	public void facebookLoginOutcomesReachTheEngine() {
		// Each case is {result code, whether a token comes back, expected engine code}: OK with a
		// token gives 200, a cancel gives 405, and OK with no token gives 401.
		int[][] arrCases = { { Activity.RESULT_OK, 1, 200 }, { Activity.RESULT_CANCELED, 0, 405 }, { Activity.RESULT_OK, 0, 401 } };
		for (int[] arrCase : arrCases) {
			FacebookManager.login();
			ShadowActivity.IntentForResult cLogin = nextForResult();
			assertEquals(CallbackManager.LOGIN_REQUEST_CODE, cLogin.requestCode);
			Intent cAnswer = arrCase[1] == 1 ? new Intent().putExtra(CallbackManager.EXTRA_ACCESS_TOKEN, "token-1") : new Intent();
			activity.onActivityResult(cLogin.requestCode, arrCase[0], cAnswer);
			assertTrue("LoginCallback(" + arrCase[2] + ")", logged(Host.ENGINE, "LoginCallback(" + arrCase[2] + ")"));
			// Only a successful login leaves an access token, and logout clears it again.
			if (arrCase[2] == 200) {
				assertEquals("token-1", FacebookManager.GetAccessToken());
				FacebookManager.logout();
				assertNull(FacebookManager.GetAccessToken());
			}
		}
	}

	@Test
	public void facebookPageOpensOnlyInTheFacebookApp() {
		// Without the Facebook app installed the page is not opened and the call returns false.
		assertFalse(FacebookManager.OpenMonsterRaidersFBPage());

		PackageInfo cFacebook = new PackageInfo();
		cFacebook.packageName = "com.facebook.katana";
		cFacebook.applicationInfo = new ApplicationInfo();
		cFacebook.applicationInfo.packageName = cFacebook.packageName;
		cFacebook.applicationInfo.enabled = true;
		shadowOf(activity.getPackageManager()).installPackage(cFacebook);
		Intent cPage = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/1234567890"));
		addHandler(cPage);
		shadowOf(activity).clearNextStartedActivities();

		assertTrue(FacebookManager.OpenMonsterRaidersFBPage());
		assertEquals(cPage.getData(), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void analyticsEventsAndTrackingAreLogged() {
		// Tracking starts with the app, logging the package name and the dev key before any event.
		assertTrue(logged("AppsFlyer", "startTracking sg.com.obsavik.monsterraiders YOUR_APPSFLYER_DEV_KEY"));
		AnalyticsManager.LogEvent("level_up", "7", "boss");
		AnalyticsManager.LogEvent("shop", "2", null);
		assertTrue(logged("FirebaseAnalytics", "logEvent level_up id=7 param=boss"));
		// A null param leaves the param field out of the logged event.
		assertTrue(logged("FirebaseAnalytics", "logEvent shop id=2"));
	}
}
