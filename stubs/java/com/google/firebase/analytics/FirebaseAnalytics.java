// Plain stand-in for Firebase Analytics: each event is logged with its values through
// android.util.Log under the tag "FirebaseAnalytics".
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeSet;

public class FirebaseAnalytics {
	private static final String TAG = "FirebaseAnalytics";

	private static FirebaseAnalytics s_cInstance = null;

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (s_cInstance == null) {
			s_cInstance = new FirebaseAnalytics();
		}
		return s_cInstance;
	}

	public void logEvent(String szName, Bundle params) {
		StringBuilder cText = new StringBuilder("logEvent " + szName);
		if (params != null) {
			for (String szKey : new TreeSet<>(params.keySet())) {
				cText.append(' ').append(szKey).append('=').append(params.get(szKey));
			}
		}
		Log.i(TAG, cText.toString());
	}
}
