/*
 * Exercises the app's static managers for sound effects, music, notifications, text input, web
 * views and system calls against the activity and controller inherited from AppTestCase. Outcomes
 * are checked through Robolectric's shadows of the platform objects the managers drive, or through
 * the engine log. Private state such as the sound effect thread and its SoundPool is reached by
 * reflection through field. The MediaPlayer that SoundManager builds is captured through a
 * ShadowMediaPlayer create listener. Each test makes a manager's public static calls, then reads
 * the shadow for the result.
 */
package sg.com.obsavik.monsterraiders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.provider.Settings;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.util.Locale;

import sg.com.obsavik.util.NotificationsManager;
import sg.com.obsavik.util.SoundConstant;
import sg.com.obsavik.util.SoundManager;
import sg.com.obsavik.util.SystemManager;
import sg.com.obsavik.util.TextInputManager;
import sg.com.obsavik.util.WebViewManager;
import sg.com.obsavik.util.sound.SoundThread;

public class ManagersTest extends AppTestCase {

	/**
	 * Reads a declared field by reflection, private ones included; cObject is null for a static
	 * field, as with SoundManager's m_cSEThread.
	 */
	private static Object field(Class<?> cClass, Object cObject, String szName) throws Exception {
		Field cField = cClass.getDeclaredField(szName);
		cField.setAccessible(true);
		return cField.get(cObject);
	}

	@Test
	public void soundEffectsPlayOnceLoadedUntilUncached() throws Exception {
		// The sound effect thread and its pool are private, so the SoundPool is reached by
		// reflection to get at its shadow.
		Object cThread = field(SoundManager.class, null, "m_cSEThread");
		SoundPool cPool = (SoundPool) field(SoundThread.class, cThread, "m_cSoundPool");
		ShadowSoundPool cShadow = shadowOf(cPool);
		// Effect index 3 maps to this resource id, which is the key the shadow records loads and
		// plays under.
		int nRes = SoundConstant.se[3];

		SoundManager.CacheSE(3);
		SoundManager.PlaySE(3, 1.0f);
		cShadow.notifyResourceLoaded(nRes, true);
		// A play asked for before the load completes is dropped, not held for later: even after
		// the load is reported and 100 ms have passed, nothing has played.
		Thread.sleep(100);
		assertFalse("played while loading", cShadow.wasResourcePlayed(nRes));

		SoundManager.PlaySE(3, 0.5f);
		// Playback happens on the sound thread, so the test waits until the shadow records it; the
		// volume passed to PlaySE becomes the left volume.
		Host.idleUntil(() -> cShadow.wasResourcePlayed(nRes));
		assertEquals(0.5f, cShadow.getResourcePlaybacks(nRes).get(0).leftVolume, 0.0f);

		// Cleared so the check below sees only plays made after the uncache.
		cShadow.clearPlayed();
		SoundManager.UnCacheSE(3);
		SoundManager.PlaySE(3, 1.0f);
		Thread.sleep(100);
		assertFalse("played after uncache", cShadow.wasResourcePlayed(nRes));

		// Uncached while still loading: unloaded once the load completes, so it can load again.
		SoundManager.CacheSE(4);
		SoundManager.UnCacheSE(4);
		cShadow.notifyResourceLoaded(SoundConstant.se[4], true);
		// The effect's entry in the private state array must be back to 0 once the late load has
		// finished.
		assertEquals("state", 0, ((int[]) field(SoundThread.class, cThread, "m_anSoundState"))[4]);
	}

	@Test
	public void musicPlaysPausesWithTheAppAndResumes() throws Exception {
		final MediaPlayer[] arrPlayer = new MediaPlayer[1];
		// Every source reports a 60000 ms duration, and the create listener captures the player
		// SoundManager builds, which the test can't otherwise reach.
		ShadowMediaPlayer.setMediaInfoProvider(cSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((cPlayer, cShadow) -> arrPlayer[0] = cPlayer);

		SoundManager.PlayBGM(1, true, 0.8f);
		MediaPlayer cPlayer = arrPlayer[0];
		assertTrue(cPlayer.isPlaying());
		assertTrue(cPlayer.isLooping());
		SoundManager.SetBGMVolume(0.3f);
		// SetBGMVolume acts on the playing player at once; 0.3 shows up as its left volume.
		assertEquals(0.3f, shadowOf(cPlayer).getLeftVolume(), 0.0f);

		// Pausing the activity pauses the music and resuming restarts it, with no SoundManager
		// call in between.
		controller.pause();
		assertFalse(cPlayer.isPlaying());
		controller.resume();
		assertTrue(cPlayer.isPlaying());

		SoundManager.StopBGM();
		// END is the shadow's state after release, so StopBGM releases the player rather than only
		// stopping it.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(cPlayer).getState());
	}

	@Test
	public void notificationIsScheduledDeliveredAndCleared() throws Exception {
		AlarmManager cAlarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		NotificationManager cNotifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Read before the trigger so the alarm time can be checked against it.
		long lNow = System.currentTimeMillis();

		NotificationsManager.TriggerNotification("Your raid is ready", "Raid", 60, true);
		ShadowAlarmManager.ScheduledAlarm cAlarm = shadowOf(cAlarms).getNextScheduledAlarm();
		// A delay of 60 seconds puts the trigger at about lNow + 60000 ms; 5 s of slack covers the
		// time between the two clock reads.
		assertTrue(Math.abs(cAlarm.getTriggerAtMs() - lNow - 60000) < 5000);

		// Sending the alarm's PendingIntent by hand plays the part of the alarm going off; the
		// notification is then looked up under id 80000.
		cAlarm.operation.send();
		idle();
		Notification cShown = shadowOf(cNotifications).getNotification(80000);
		assertEquals(R.mipmap.ic_notification, cShown.getSmallIcon().getResId());
		assertEquals("Raid", cShown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Your raid is ready", cShown.extras.getString(Notification.EXTRA_TEXT));

		// IsNotificationEnabled tracks the NotificationManager's enabled flag: true by default,
		// false once the shadow turns it off.
		assertTrue(NotificationsManager.IsNotificationEnabled());
		shadowOf(cNotifications).setNotificationsEnabled(false);
		assertFalse(NotificationsManager.IsNotificationEnabled());

		// ClearAllNotification cancels the alarm still pending from this call as well as the
		// notification already shown.
		NotificationsManager.TriggerNotification("again", "Raid", 30, false);
		NotificationsManager.ClearAllNotification();
		assertNull(shadowOf(cAlarms).getNextScheduledAlarm());
		assertEquals(0, shadowOf(cNotifications).size());
	}

	@Test
	public void textInputOpensReportsDoneAndCloses() throws Exception {
		// A max length of 5 cuts the initial "hello world" to "hello".
		TextInputManager.OpenTextInput(0.1f, 0.2f, 0.8f, 0.1f, 5, "hello world", false);
		EditText cInput = find(EditText.class);
		assertEquals("hello", TextInputManager.GetText());
		assertTrue(cInput.hasFocus());

		// The Done key is what sends the text-change callback to the engine.
		cInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEngineGot("OnTextChangeCallbackNative()");

		TextInputManager.CloseTextInput();
		// Closing detaches the EditText but keeps its last text for GetText.
		assertNull(cInput.getParent());
		assertEquals("hello", TextInputManager.GetText());

		// The next activity gets an input of its own.
		controller.pause().stop().destroy();
		start();
		TextInputManager.OpenTextInput(0.1f, 0.2f, 0.8f, 0.1f, 5, "", false);
		assertEquals(activity, find(EditText.class).getContext());
	}

	@Test
	public void webViewOpensOnTheUrlAndCloses() {
		WebViewManager.OpenWebView(0.0f, 0.25f, 1.0f, 0.5f, "https://example.com/news");
		WebView cWeb = find(WebView.class);
		assertEquals("https://example.com/news", shadowOf(cWeb).getLastLoadedUrl());
		// A width fraction of 1.0 gives a layout width equal to the whole display width.
		assertEquals(activity.getWindowManager().getDefaultDisplay().getWidth(), cWeb.getLayoutParams().width);

		WebViewManager.CloseWebView();
		assertNull(cWeb.getParent());
	}

	@Test
	public void systemCallsOpenPagesAndAnswer() {
		// A URL opens only where something handles it (the sign-in screen of the start aside).
		shadowOf(activity).clearNextStartedActivities();
		Intent cView = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/"));
		SystemManager.OpenUrl("https://example.com/");
		// With nothing to handle the VIEW intent, OpenUrl starts no activity; once a handler is
		// added it starts one for the same URI.
		assertNull(shadowOf(activity).getNextStartedActivity());
		addHandler(cView);
		SystemManager.OpenUrl("https://example.com/");
		assertEquals(cView.getData(), shadowOf(activity).getNextStartedActivity().getData());

		// The app details page for this package is the page openDeviceSettingsPage is expected to
		// open.
		Intent cSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
		addHandler(cSettings);
		MainActivity.openDeviceSettingsPage();
		assertEquals(cSettings.getData(), shadowOf(activity).getNextStartedActivity().getData());

		Locale cDefault = Locale.getDefault();
		// Simplified Chinese maps to zh-Hans and Taiwan's Chinese to zh-Hant; any other language,
		// French here, falls back to en.
		Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
		assertEquals("zh-Hans", SystemManager.GetLocale());
		Locale.setDefault(Locale.TAIWAN);
		assertEquals("zh-Hant", SystemManager.GetLocale());
		Locale.setDefault(Locale.FRENCH);
		assertEquals("en", SystemManager.GetLocale());
		// Restored so later tests see the JVM's own default locale.
		Locale.setDefault(cDefault);

		// The version string is built as "name (code)".
		assertEquals("1.0.0 (1)", MainActivity.GetAppVersionString());
		assertEquals("sg.com.obsavik.monsterraiders", MainActivity.GetS1());
		assertEquals(0, MainActivity.GetS3(2));

		// ExitApplication finishes the activity.
		SystemManager.ExitApplication();
		assertTrue(activity.isFinishing());
	}
}
