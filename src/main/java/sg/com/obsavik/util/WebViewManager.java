/*
 * Shows one WebView in a full-screen overlay on the activity, placed and sized by fractions of the
 * screen. OpenWebView creates the container and WebView on first use, re-places the view and loads
 * the URL, all on the UI thread. CloseWebView only detaches the view and keeps it for reuse.
 * onDestroy drops both references so the next activity builds fresh ones.
 */
package sg.com.obsavik.util;

import android.graphics.Color;
import android.graphics.Point;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import sg.com.obsavik.monsterraiders.MainActivity;

public class WebViewManager
{

	private static RelativeLayout	s_cLayout	= null;
	private static WebView			s_cWebView	= null;

	public static void onDestroy()
	{
		MainActivity cMain = MainActivity.GetActivity();
		if (null == cMain)
		{
			s_cLayout = null;
			s_cWebView = null;
			return;
		}

		// Detaches the WebView from the outgoing activity's container before the reference is
		// dropped.
		if (null != s_cWebView)
		{
			if (s_cWebView.getParent() != null)
			{
				if (null != s_cLayout)
				{
					s_cLayout.removeView(s_cWebView);
				}
			}
			s_cWebView = null;
		}
		s_cLayout = null;
	}

	public static void OpenWebView(final float fXRatio, final float fYRatio, final float fWidthRatio, final float fHeightRatio, final String szURL)
	{
		try
		{
			MainActivity cMain = MainActivity.GetActivity();
			if (null == cMain)
			{
				return;
			}

			cMain.runOnUiThread(new Runnable()
			{
				public void run()
				{
					try
					{
						MainActivity cMain = MainActivity.GetActivity();
						if(cMain == null)
							return;

						// Created once per activity and layered above its existing content.
						if (s_cLayout == null)
						{
							s_cLayout = new RelativeLayout(cMain);
							cMain.addContentView(s_cLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
						}

						// access the width and height of the screen
						WindowManager w = cMain.getWindowManager();
						Point size = new Point();
						w.getDefaultDisplay().getSize(size);

						int nW = size.x;
						int nH = size.y;

						// Example: on a 1080-pixel-wide screen, fXRatio 0.5 gives a left margin of
						// 540.
						int nX = (int) (nW * fXRatio);
						int nY = (int) (nH * fYRatio);
						int nWidth = (int) (nW * fWidthRatio);
						int nHeight = (int) (nH * fHeightRatio);

						if (s_cWebView == null)
						{
							s_cWebView = new WebView(cMain);
							s_cWebView.setBackgroundColor(Color.TRANSPARENT);
							// Setting a plain WebViewClient makes link clicks load inside this
							// WebView rather than in a browser.
							s_cWebView.setWebViewClient(new WebViewClient());
						}
						RelativeLayout.LayoutParams childLayout = new RelativeLayout.LayoutParams(nWidth, nHeight);
						childLayout.leftMargin = nX;
						childLayout.topMargin = nY;

						// A view can have only one parent, so it is detached before re-adding with
						// the new layout.
						if (s_cWebView.getParent() != null)
						{
							s_cLayout.removeView(s_cWebView);
						}

						s_cLayout.addView(s_cWebView, childLayout);

						// The URL is loaded on every open, so reopening reloads the page.
						s_cWebView.loadUrl(szURL);

					}
					catch (Exception cE)
					{
					}
				}
			});
		}
		catch (Exception cE)
		{
		}
	}

	public static void CloseWebView()
	{
		MainActivity cMain = MainActivity.GetActivity();
		if (null == cMain)
		{
			return;
		}

		try
		{
			cMain.runOnUiThread(new Runnable()
			{
				public void run()
				{
					try
					{
						if (s_cLayout != null)
						{
							MainActivity cMain = MainActivity.GetActivity();
							// Only detaches the view; s_cWebView stays set, so the next open
							// reuses it.
							if (cMain != null && s_cWebView.getParent() != null)
							{
								s_cLayout.removeView(s_cWebView);
							}
						}
					}
					catch (Exception cE)
					{
					}
				}
			});
		}
		catch (Exception cE)
		{
		}
	}

}
