/*
 * Keeps one static FirebaseAnalytics handle, set by OnCreate and cleared by OnDestroy. LogEvent
 * sends an event with an "id" string, plus a "param" string when one is given, only while the
 * handle is set, and it swallows any exception.
 */
package sg.com.obsavik.util;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import sg.com.obsavik.monsterraiders.MainActivity;

public class AnalyticsManager
{
	static FirebaseAnalytics s_cAnalytics = null;

	public static void OnCreate(MainActivity cMain)
	{
		try
		{
			// If getInstance throws, the handle stays null and every later LogEvent call does
			// nothing.
			s_cAnalytics = FirebaseAnalytics.getInstance(cMain);
		}
		catch(Exception e)
		{

		}
	}

	public static void OnDestroy()
	{
		s_cAnalytics = null;
	}

	public static void LogEvent(String szEventID, String szID, String szParam)
	{
		if(s_cAnalytics != null)
		{
			try
			{
				Bundle cBundle = new Bundle();
				cBundle.putString("id", szID);
				if(szParam != null)
				{
					cBundle.putString("param", szParam);
				}
				s_cAnalytics.logEvent(szEventID, cBundle);				
			}
			catch(Exception e)
			{

			}
		}
	}
}
