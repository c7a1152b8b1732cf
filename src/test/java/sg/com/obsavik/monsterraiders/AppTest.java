/*
 * Robolectric tests of the app's host side. Each test starts from the launcher, as AppTestCase
 * does, and checks what reached the engine through its call log. They cover paths and a single
 * initialisation at launch, deep-link parameters, touches and the back key, pause and resume,
 * bundled files read whole or in segments, and glyph textures from FontManager.
 */
package sg.com.obsavik.monsterraiders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;

import sg.com.obsavik.util.FontManager;

public class AppTest extends AppTestCase {

	@Test
	public void launchGivesTheEnginePathsScreenSizeAndOneInitialisation() throws Exception {
		// The launcher activity hands over to MainActivity and finishes itself.
		assertTrue(Host.redirect.isFinishing());
		assertEngineGot("SetInternalStoragePath(" + activity.getFilesDir().getAbsolutePath() + ")");
		assertEngineGot("SetApplicationCachePath(" + activity.getCacheDir().getAbsolutePath() + ")");

		OpenGLRenderer cRenderer = MainActivity.s_cRenderer;
		cRenderer.onSurfaceCreated(null, null);
		// Two surface creations must still yield exactly one InitializeNative call, as checked
		// below.
		cRenderer.onSurfaceCreated(null, null);
		cRenderer.onDrawFrame(null);
		assertEngineGot("RenderGameNative()");
		assertEquals(1, Collections.frequency(Host.engineCalls(), "InitializeNative()"));
		assertEngineGot("InitializeRenderNative()");

		// Landscape sizes reach the engine in portrait order.
		RuntimeEnvironment.setQualifiers("+land");
		DisplayMetrics cMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getRealMetrics(cMetrics);
		// Confirms the landscape qualifier took effect, so the swapped order checked below is
		// really exercised.
		assertTrue(cMetrics.widthPixels > cMetrics.heightPixels);
		cRenderer.onSurfaceChanged(null, cMetrics.widthPixels, cMetrics.heightPixels);
		assertEngineGot("SetScreenResolution(" + cMetrics.heightPixels + ", " + cMetrics.widthPixels + ")");
	}

	@Test
	public void linkPathAndQueryReachTheEngine() throws Exception {
		// With MainActivity running, the parameters go through its UI thread.
		controller = Host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("monsterraiders://open/first/second?third")));
		// Both path segments and the raw query become the three parameters, in that order.
		assertEngineGot("SetSchemaParameters(first, second, third)");

		// Without it, they are set directly; a link with one segment is only logged.
		destroyApp();
		// The log is cleared so the next assertion cannot match the first launch's call.
		ShadowLog.reset();
		controller = Host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("monsterraiders://open/a/b?c=d")));
		// The query is passed whole as c=d, not split at the equals sign.
		assertEngineGot("SetSchemaParameters(a, b, c=d)");
		destroyApp();
		controller = Host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("monsterraiders://open/only")));
		// Read from the HLabs tag, the one HLLog writes under.
		assertTrue(ShadowLog.getLogsForTag("HLabs").stream().anyMatch(l -> l.msg.startsWith("SetURLSchemeIfExists err:")));
	}

	@Test
	public void touchesAndBackReachTheEngine() throws Exception {
		MotionEvent.PointerProperties[] arrProps = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		arrProps[1].id = 1;
		MotionEvent.PointerCoords[] arrCoords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		arrCoords[0].x = 10; arrCoords[0].y = 20;
		arrCoords[1].x = 30; arrCoords[1].y = 40;
		// Puts pointer index 1 into the action's index bits, so the POINTER_DOWN and POINTER_UP
		// below refer to the second pointer, id 1 at (30, 40).
		int nPointer1 = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

		activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | nPointer1, 2, arrProps, arrCoords, 0, 0, 1, 1, 0, 0, 0, 0));
		activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, arrProps, arrCoords, 0, 0, 1, 1, 0, 0, 0, 0));
		activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_UP | nPointer1, 2, arrProps, arrCoords, 0, 0, 1, 1, 0, 0, 0, 0));
		activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 11, 21, 0));
		activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// Input reaches the engine through the GL thread, so the queue is drained before the log
		// is read.
		Host.waitForGLThread();

		// Compared from the first touch onward, so calls made during launch don't matter. The move
		// reports both pointers, and POINTER_UP ends only pointer 1.
		assertEquals(Arrays.asList("OnTouchBeginNative(0, 10, 20)", "OnTouchBeginNative(1, 30, 40)",
				"OnTouchMoveNative(0, 10, 20)", "OnTouchMoveNative(1, 30, 40)", "OnTouchEndNative(1, 30, 40)",
				"OnTouchEndNative(0, 11, 21)", "OnTouchCancelNative()", "OnBackPressedNative()"),
				Host.engineCalls().subList(Host.engineCalls().indexOf("OnTouchBeginNative(0, 10, 20)"), Host.engineCalls().size()));
	}

	@Test
	public void pauseAndResumeReachTheEngine() throws Exception {
		// Pause then stop, the order the framework uses when the app leaves the screen.
		controller.pause().stop();
		assertEngineGot("OnPauseNative()");
		// The log is cleared so the resume check cannot match a call from the launch.
		ShadowLog.reset();
		controller.start().resume();
		assertEngineGot("OnResumeNative()");
	}

	@Test
	public void bundledFilesLoadWholeOrInSegments() throws Exception {
		String szFont = "language/BPreplayBold.otf";
		byte[] arrExpected;
		try (InputStream cIn = activity.getAssets().open(szFont)) {
			arrExpected = cIn.readAllBytes();
		}
		assertArrayEquals(arrExpected, AssetsManager.LoadFile(szFont));
		// Offset 100 with length 16 must equal bytes 100 through 115 of the whole file.
		assertArrayEquals(Arrays.copyOfRange(arrExpected, 100, 116), AssetsManager.LoadFileSegment(szFont, 100, 16));
		// A segment that ends exactly at the file's end loads; one that runs a single byte past
		// the end gives null.
		assertNotNull(AssetsManager.LoadFileSegment(szFont, arrExpected.length - 16, 16));
		assertNull(AssetsManager.LoadFileSegment(szFont, arrExpected.length - 15, 16));
		assertNull(AssetsManager.LoadFile("missing.bin"));
	}

	@Test
	public void glyphTexturesHoldRealPixels() {
		// The array holds the width at index 0 and the height at index 1, then one int per pixel
		// from index 2 on.
		int[] arrInfo = FontManager.GetTextureInfo("A", 0);
		int nWidth = arrInfo[0];
		int nHeight = arrInfo[1];
		assertTrue(nWidth > 10 && nHeight > 10);
		int nInked = 0;
		for (int i = 2; i < 2 + nWidth * nHeight; ++i) {
			// The top 8 bits above 128 count as inked: 0xFF000000 counts, while 0x40FFFFFF does
			// not.
			if ((arrInfo[i] >>> 24) > 128) {
				nInked++;
			}
		}
		assertTrue("inked pixels: " + nInked, nInked > 20);

		assertNull(FontManager.GetTextureInfo("A", 5));
		assertNull(FontManager.GetTextureInfo("WWWWWWWW", 0));
	}
}
