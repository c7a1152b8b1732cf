/*
 * Hosts the game in one full-screen GLSurfaceView driven by OpenGLRenderer, and forwards input,
 * lifecycle events and activity results to NativeMain and the util managers. The current instance,
 * view and renderer live in static fields that are set in onCreate and cleared in onDestroy.
 * Static helpers and other classes reach the activity through GetActivity and return early when it
 * is null. The paused flag turns false in onStart and true in onStop, and the renderer reads it to
 * skip frames. Static helpers also report the app version, package name, a signing-certificate
 * digest and CRCs of APK entries.
 */
package sg.com.obsavik.monsterraiders;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.appsflyer.AppsFlyerLib;

import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import sg.com.obsavik.util.ActivityCode;
import sg.com.obsavik.util.AnalyticsManager;
import sg.com.obsavik.util.FacebookManager;
import sg.com.obsavik.util.FontManager;
import sg.com.obsavik.util.GPSManager;
import sg.com.obsavik.util.GameCenterManager;
import sg.com.obsavik.util.HLLog;
import sg.com.obsavik.util.IAPManager;
import sg.com.obsavik.util.NativeMain;
import sg.com.obsavik.util.NotificationsManager;
import sg.com.obsavik.util.SoundManager;
import sg.com.obsavik.util.TextInputManager;
import sg.com.obsavik.util.WebViewManager;

public class MainActivity extends Activity {

	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever no activity is alive.
	 */
	static private MainActivity s_cActivity = null;

	static GLSurfaceView s_cView = null;
	static OpenGLRenderer s_cRenderer = null;

	/**
	 * Starts true so that no frame renders before onStart. Only onStart and onStop change it;
	 * onPause and onResume leave it alone.
	 */
	private static boolean s_bIsPaused = true;

	static {
		// Runs when the class is first initialised, so the library is loaded before onCreate makes
		// any NativeMain call.
		System.loadLibrary("native-lib");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Published first so that any GetActivity caller during the rest of onCreate, such as
		// AssetsManager, already sees this instance.
		s_cActivity = this;

		NativeMain.SetInternalStoragePath(getFilesDir().getAbsolutePath());
		NativeMain.SetApplicationCachePath(getCacheDir().getAbsolutePath());

		AnalyticsManager.OnCreate(this);
		GPSManager.Instance().OnCreate(this);
		GameCenterManager.Initialize(this);
		FontManager.Initialize(this);
		SoundManager.Initialize(this);
		FacebookManager.Initialise();

		// On KitKat and later, the decor view takes the immersive flags. When the system bars
		// change, the renderer is flagged to recheck the screen size on its next frame.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			final View decorView = getWindow().getDecorView();
			decorView.setSystemUiVisibility(getSystemUiVisibility());
			decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					int nHeight = decorView.getHeight();
					HLLog.v("Current height: " + nHeight);
					if (s_cRenderer != null) {
						s_cRenderer.RecheckDimensions();
					}
				}
			});
		}


		final Context cContext = getApplicationContext();
		s_cView = new GLSurfaceView(cContext);
		s_cView.setEGLContextClientVersion(2);

		// Requests 8 bits each for red, green, blue and alpha, a 24-bit depth buffer and no
		// stencil buffer. The depth buffer backs the depth test that the renderer enables.
		s_cView.setEGLConfigChooser(8, 8, 8, 8, 24, 0);

		s_cRenderer = new OpenGLRenderer();
		s_cView.setRenderer(s_cRenderer);
		setContentView(s_cView);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			s_cView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}

		AppsFlyerLib.getInstance().startTracking(this.getApplication(), "YOUR_APPSFLYER_DEV_KEY");
	}

	/**
	 * Opens this app's system settings page, but only when an activity exists and some activity
	 * can handle the intent.
	 */
	public static void openDeviceSettingsPage(){
		if(s_cActivity != null) {
			Intent cIntent = new Intent();
			cIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.fromParts("package", s_cActivity.getPackageName(), null);
			cIntent.setData(uri);
			if (cIntent.resolveActivity(s_cActivity.getPackageManager()) != null) {
				s_cActivity.startActivity(cIntent);
			}
		}
	}

	/**
	 * Builds the flags that hide the status and navigation bars. On KitKat and later, the layout
	 * extends under the bars and IMMERSIVE_STICKY lets them show briefly on a swipe. Older
	 * versions only dim the bars with LOW_PROFILE.
	 */
	public static int getSystemUiVisibility(){
		int flags;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				flags |= View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_VISIBLE;
			}
		}else{
			flags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
		}

		return flags;
	}

	public static MainActivity GetActivity() {
		return s_cActivity;
	}

	public static boolean IsAppPaused() {
		return s_bIsPaused;
	}

	/**
	 * Queues the runnable on the GL thread. When no view exists, the runnable is silently dropped.
	 */
	public static void runOnGLThread(final Runnable r){
		if(s_cView != null){
			s_cView.queueEvent(r);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean bHasFocus){
		super.onWindowFocusChanged(bHasFocus);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			// Reapplies the immersive flags each time the window regains focus.
			if (bHasFocus){
				getWindow().getDecorView().setSystemUiVisibility(getSystemUiVisibility());
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Cleared before the view resumes, so frames drawn after onStart are rendered rather than
		// skipped.
		s_bIsPaused = false;

		if(s_cView != null){
			s_cView.onResume();
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				s_cView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			}
		}

		GameCenterManager.onActivityStart(this);
	}

	@TargetApi(14)
	@Override
	protected void onResume() {
		super.onResume();

		// Sound, notifications, native code and location follow onResume and onPause here, while
		// the GL view and the paused flag follow onStart and onStop.
		SoundManager.OnResumeApp();
		NotificationsManager.ClearAllNotification();

		NativeMain.OnResume();

		GPSManager.Instance().OnResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		SoundManager.OnPauseApp();
		GPSManager.Instance().OnPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		GameCenterManager.onActivityStop();
		// Native pause and the paused flag happen here rather than in onPause, so an activity that
		// is visible but not focused keeps rendering.
		NativeMain.OnPause();
		s_bIsPaused = true;

		if(s_cView != null){
			s_cView.onPause();
		}
	}

	@Override
	protected void onDestroy() {
		GameCenterManager.Release();
		SoundManager.Release();
		TextInputManager.onDestroy();
		WebViewManager.onDestroy();
		AnalyticsManager.OnDestroy();

		// Dropping the static references makes GetActivity, GetView and runOnGLThread see null
		// once the activity is gone.
		s_cActivity = null;

		s_cRenderer = null;
		s_cView = null;

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int nKeyCode, KeyEvent cEvent) {
		boolean bReturn;
		// Back is always consumed and handed to native code, so the default back handling never
		// runs.
		if (nKeyCode == KeyEvent.KEYCODE_BACK) {
			NativeMain.OnBackPressed();
			bReturn = true;
		} else {
			bReturn = super.onKeyDown(nKeyCode, cEvent);
		}
		return bReturn;
	}

	@Override
	public boolean onTouchEvent(MotionEvent cEvent) {
		// getActionMasked strips the pointer index, so the POINTER_DOWN and POINTER_UP cases can
		// match. getActionIndex gives the pointer that changed; for example, a second finger going
		// down arrives as ACTION_POINTER_DOWN with index 1.
		final int nAction = cEvent.getActionMasked();
		final int nActionIndex = cEvent.getActionIndex();

		final float fX = cEvent.getX(nActionIndex);
		final float fY = cEvent.getY(nActionIndex);

		switch (nAction) {
			case MotionEvent.ACTION_DOWN:
				NativeMain.OnTouchBegin(nActionIndex, fX, fY);
				break;
			case MotionEvent.ACTION_UP:
				NativeMain.OnTouchEnd(nActionIndex, fX, fY);
				break;
			case MotionEvent.ACTION_MOVE:
				// A move event has no single changed pointer, so each pointer's position is sent
				// along with its index.
				int nPointers = cEvent.getPointerCount();
				for (int h = 0; h < nPointers; ++h) {
					NativeMain.OnTouchMove(h, cEvent.getX(h), cEvent.getY(h));
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				NativeMain.OnTouchCancel();
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				NativeMain.OnTouchBegin(nActionIndex, fX, fY);
				break;
			case MotionEvent.ACTION_POINTER_UP:
				NativeMain.OnTouchEnd(nActionIndex, fX, fY);
				break;
		}
		// Every touch is reported as handled, including actions not listed above.
		return true;
	}

	@Override
	public void onActivityResult(int nRequestCode, int nResultCode, Intent cData) {
		super.onActivityResult(nRequestCode, nResultCode, cData);

		// These two managers receive every result. IAPManager receives only its own request code.
		GameCenterManager.onActivityResult(nRequestCode, nResultCode, cData);
		FacebookManager.onActivityResult(nRequestCode, nResultCode, cData);

		if (nRequestCode == ActivityCode.IAPManager) {
			IAPManager.onActivityResult(nRequestCode, nResultCode, cData);
		}

	}

	@Override
	public void onRequestPermissionsResult(int nRequestCode,
											   String[] arrPermissions, int[] arrGrantResults) {
		switch (nRequestCode) {
			// Only the location permission request is forwarded. Results for any other code are
			// ignored.
			case GPSManager.REQUEST_PERMISSIONS_REQUEST_CODE:
				GPSManager.onRequestPermissionsResult(nRequestCode, arrPermissions, arrGrantResults);
				break;
		}
	}

	public static GLSurfaceView GetView() {
		return s_cView;
	}

	/**
	 * Returns versionName followed by versionCode in parentheses, for example "2.3 (45)". Without
	 * an activity, or on any lookup error, it falls back to "1.0.0".
	 */
	public static String GetAppVersionString(){
		String szVersion = "1.0.0";
		if(s_cActivity == null){return szVersion;}

		PackageInfo cPackageInfo;
		try {
			cPackageInfo = s_cActivity.getPackageManager().getPackageInfo(s_cActivity.getPackageName(), 0);

			int versionCode = cPackageInfo.versionCode;
			String versionName = cPackageInfo.versionName;
			szVersion = versionName + " (" + versionCode + ")";

			return szVersion;

		} catch (Exception e) {
			return szVersion;
		}
	}

	public static String GetS1(){
		String szKey = null;
		if(s_cActivity == null){return szKey;}
		// Returns the package name, or null when no activity exists.
		szKey = s_cActivity.getApplicationInfo().packageName;
		return szKey;
	}

	public static String GetS2(){
		String szKey = null;
		if(s_cActivity == null){return szKey;}

		try {
			// Hashes the first signing certificate with SHA and returns the digest Base64-encoded,
			// because the loop returns on its first pass. Null comes back when no activity exists,
			// on any exception, or when no signature is listed.
			PackageInfo info = s_cActivity.getPackageManager().getPackageInfo(s_cActivity.getApplicationInfo().packageName, PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				szKey = Base64.encodeToString(md.digest(), Base64.DEFAULT);
				return szKey;
			}
		} catch (Exception e) {
			return null;
		}

		return null;
	}

	public static long GetS3(int n){
		if(s_cActivity == null){return 0;}

		// Index n selects the APK entry: 0 gives classes.dex and 1 gives the armeabi-v7a native
		// library. Any n of 2 or more returns 0.
		String arrLibList[] = { "classes.dex", "lib/armeabi-v7a/libnative-lib.so" };
		if(n >= arrLibList.length){ return 0; }

		long nCrc = 0;
		try {
			// Reads the stored CRC of that entry from the installed APK's zip directory. A missing
			// entry or any other error leaves the result at 0.
			ZipFile zf = new ZipFile(s_cActivity.getPackageCodePath());
			ZipEntry crc = zf.getEntry(arrLibList[n]);
			nCrc = crc.getCrc();
			zf.close();
		}catch (Exception e){ }

		return nCrc;
	}
}
