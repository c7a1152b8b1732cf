// Plain stand-in for the AppsFlyer SDK: starting tracking is logged through android.util.Log under
// the tag "AppsFlyer".
package com.appsflyer;

import android.app.Application;
import android.util.Log;

public class AppsFlyerLib {
	private static final AppsFlyerLib s_cInstance = new AppsFlyerLib();

	public static AppsFlyerLib getInstance() {
		return s_cInstance;
	}

	public void startTracking(Application application, String szDevKey) {
		Log.i("AppsFlyer", "startTracking " + application.getPackageName() + " " + szDevKey);
	}
}
