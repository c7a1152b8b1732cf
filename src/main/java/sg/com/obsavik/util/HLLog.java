package sg.com.obsavik.util;

import android.util.Log;

/**
 * The project's log: every message goes to android.util.Log under one tag, unless a tag is given.
 */
public class HLLog
{
	private static final String TAG = "HLabs";

	public static void d(String szMsg)
	{
		Log.d(TAG, szMsg);
	}

	public static void v(String szMsg)
	{
		Log.v(TAG, szMsg);
	}

	public static void w(String szMsg)
	{
		Log.w(TAG, szMsg);
	}

	public static void e(String szMsg)
	{
		Log.e(TAG, szMsg);
	}

	public static void e(String szTag, String szMsg)
	{
		Log.e(szTag, szMsg);
	}
}
