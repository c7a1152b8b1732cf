/*
 * Draws one string at a time with a bundled font into a shared 128x128 ARGB bitmap. It returns the
 * pixels in a reused int array: width at index 0, height at index 1, then rows of width pixels
 * from index 2. Initialize must run first so the paint carries the loaded typeface. GetTextureInfo
 * picks one of five sizes by index.
 */
package sg.com.obsavik.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Manage all opengl text manipulation info
 */
public class FontManager
{
    private static Paint	m_cPaint				= new Paint();
    private static Bitmap	m_cBitmap				= Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
    private static Canvas	m_Canvas				= new Canvas(m_cBitmap);
    /**
     * Every successful call returns this same array, so a caller must copy the pixels before the
     * next call overwrites them.
     */
    private static int[]	m_cColorArray			= new int[128 * 128 + 2];
    private static Typeface m_cTypeface				= null;
    
	private static final float[]	m_fFontSizes =
	{
		50.0f, 40.0f, 32.0f, 24.0f, 20.0f
	};
	
    public static boolean Initialize(Activity cContext)
	{
		m_cPaint.setAntiAlias(true);
		m_cPaint.setTextAlign(Paint.Align.LEFT);
		m_cPaint.setARGB(255, 255, 255, 255);
		m_cTypeface = Typeface.createFromAsset(cContext.getAssets(), "language/BPreplayBold.otf");
		m_cPaint.setTypeface(m_cTypeface);
		return true;
	}

    public static int[] GetTextureInfo(String szChar,int nFontID)
	{
		try
		{
			// An nFontID outside 0 to 4 throws here and is caught, which returns null.
			m_cPaint.setTextSize(m_fFontSizes[nFontID]);
			m_cBitmap.eraseColor(0);
			
			// Adding 0.9 before truncating rounds most fractions up: 23.2 gives 24, while 23.05
			// gives 23.
			int n =  (int)(m_cPaint.measureText(szChar) + 0.9f);
			// The 2-pixel top margin below is added, so the rows below the baseline are read whole.
			int h =  (int)(m_cPaint.getFontSpacing() + 0.9f) + 2;
			
			if(128 < n || 128 < h)
			{
				return null;
			}
			
			m_cColorArray[0] = n;
			m_cColorArray[1] = h;
			final int nOffset = 2;
			
	    	float x = 0;
	    	// ascent is negative, so y becomes 2 plus its magnitude, and the tallest glyph's top
	    	// lands on row 2. For example, an ascent of -37.5 casts to -37, giving y = 39.
	    	float y = nOffset - ((int)m_cPaint.ascent());
			m_Canvas.drawText(szChar, x, y, m_cPaint);
	
			m_cBitmap.getPixels(m_cColorArray, nOffset, n, 0, 0, n, h);
	
			return m_cColorArray;
		}
		catch (Exception e)
		{
		}
		
		// error occured
		return null;
	}
}
