/*
 * Runs on the GLSurfaceView render thread. It sets up GL state when the surface is created, gives
 * native code the screen size in portrait order, and draws each frame through NativeMain at up to
 * about 30 fps. The first surface creation initialises native code fully, while later ones only
 * rebuild its rendering state. Drawing stops while MainActivity reports itself paused, and a flag
 * set from the UI thread asks for the size to be rechecked on the next frame.
 */
package sg.com.obsavik.monsterraiders;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.DisplayMetrics;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import sg.com.obsavik.util.NativeMain;

public class OpenGLRenderer implements GLSurfaceView.Renderer {

	private long m_lPrev = 0;
	private boolean m_bNativeMainInitialized = false;
	/**
	 * Set by RecheckDimensions from the UI thread, then read and cleared in onDrawFrame on the GL
	 * thread.
	 */
	private boolean m_bReCheckDimensions = false;

	public void RecheckDimensions(){
		m_bReCheckDimensions = true;
	}
	public static void CheckDimensions(){
		MainActivity cMain = MainActivity.GetActivity();
		if(cMain != null){
			DisplayMetrics cMetrics = new DisplayMetrics();
			if(cMetrics != null){
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
					// getRealMetrics covers the whole display, including the area behind system
					// bars. Older versions fall back to getMetrics.
					cMain.getWindowManager().getDefaultDisplay().getRealMetrics(cMetrics);
				}else{
					cMain.getWindowManager().getDefaultDisplay().getMetrics(cMetrics);
				}

				int nW = cMetrics.widthPixels;
				int nH = cMetrics.heightPixels;
				// Width is always sent as the shorter side, so a 1920x1080 landscape reading
				// becomes 1080x1920.
				if (cMetrics.widthPixels > cMetrics.heightPixels) {
					// Swap width and height
					nW = nH + nW;
					nH = nW - nH;
					nW = nW - nH;
				}

				NativeMain.SetScreenResolution(nW, nH);
			}
		}
	}

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.5f);
		GLES20.glClearDepthf(1f);
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		GLES20.glDepthFunc(GLES20.GL_LEQUAL);

		// Resets the frame timer so that time spent creating the surface is not charged to the
		// first frame.
		m_lPrev = System.currentTimeMillis();

		CheckDimensions();

		// The flag lives on the renderer instance, so any later surface creation only
		// reinitialises native rendering.
		if(!m_bNativeMainInitialized){
			m_bNativeMainInitialized = true;
			NativeMain.InitializeNative();
		} else {
			NativeMain.InitializeRenderNative();
		}
	}

	@Override
	public void onDrawFrame(GL10 unused) {
		if (MainActivity.IsAppPaused() == false) {
			if(m_bReCheckDimensions){
				m_bReCheckDimensions = false;
				CheckDimensions();
			}

			NativeMain.RenderGameNative();

			long lNow = System.currentTimeMillis();
			long lDiff = lNow - m_lPrev;
			m_lPrev += lDiff;
			// Caps the frame rate near 30 fps. For example, 20 ms since the previous timestamp
			// sleeps 13 ms. The timestamp then moves past the sleep, so the next frame is timed
			// without it.
			if (lDiff < 33) {
				try {
					Thread.sleep(33 - lDiff);
				} catch (InterruptedException e) {
				}
				m_lPrev = System.currentTimeMillis();
			}
		}
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int w, int h) {
		GLES20.glViewport(0, 0, w, h);

		CheckDimensions();
	}

}
