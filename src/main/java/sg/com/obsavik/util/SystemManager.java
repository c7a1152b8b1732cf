/*
 * Small static helpers on the current MainActivity: closing it on the UI thread, opening a URL in
 * another app, and mapping the device locale to the language codes the app uses.
 */
package sg.com.obsavik.util;

import android.content.Intent;
import android.net.Uri;

import java.util.Locale;

import sg.com.obsavik.monsterraiders.MainActivity;

public class SystemManager 
{
	public static void ExitApplication()
	{
		MainActivity cMain = MainActivity.GetActivity();
		if (null != cMain)
		{
			cMain.runOnUiThread(new Runnable()
			{
				public void run()
				{
					// Fetched again inside the Runnable because the activity can be gone by the
					// time the UI thread runs it.
					MainActivity cMain	= MainActivity.GetActivity();
					if (cMain != null)
					{
						cMain.finish();
					}
				}
			});
		}
	}

	public static void OpenUrl(String szUrl)
	{
		MainActivity cMain = MainActivity.GetActivity();
		if (null != cMain)
		{
			try
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(szUrl));
				// Starts only if some activity can handle the URI; otherwise nothing happens, and
				// exceptions are only logged.
				if (intent.resolveActivity(cMain.getPackageManager()) != null)
				{
					cMain.startActivity(intent);
				}
			}
			catch (Exception cE)
			{
				HLLog.e("OpenUrl e:" + cE.getLocalizedMessage());
			}
		}
	}

	public static String GetLocale()
	{
		String code = Locale.getDefault().getLanguage();
		// The region tags below compare against the language with its country, e.g. "zh-rTW".
		String region = code + "-r" + Locale.getDefault().getCountry();

		// The region checks come before the plain "zh" fallback, so "zh-rHK" gives "zh-Hant" while
		// "zh-rMO" falls to "zh-Hans"; Java reports Indonesian as "in", mapped to "id"; anything
		// unmatched gives "en".
		if(code.equals("ja"))
			return "ja";
		else if(region.equals("zh-rCN"))
			return "zh-Hans";
		else if(region.equals("zh-rSG"))
			return "zh-Hans";
		else if(region.equals("zh-rHK"))
			return "zh-Hant";
		else if(region.equals("zh-rTW"))
			return "zh-Hant";
		else if(code.equals("zh"))
			return "zh-Hans";
		else if(code.equals("in"))
			return "id";
		else if(code.equals("th"))
			return "th";

		return "en";
	}

}
