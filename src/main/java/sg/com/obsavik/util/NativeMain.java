/*
 * Declares the entry points into the native game library. Lifecycle, touch, back and text events
 * each get a wrapper that posts the native call to the GL thread through
 * MainActivity.runOnGLThread. The setup, path, resolution and render functions are public natives
 * that run directly on the caller's thread. The event natives are private and can only be reached
 * through the wrappers, which capture their arguments as finals for the posted Runnable.
 */
package sg.com.obsavik.util;

import sg.com.obsavik.monsterraiders.MainActivity;

// Wrapper for native library

public class NativeMain {
    public static native void InitializeNative();
    public static native boolean IsDebug();
    public static native boolean IsEnableInternalDebugBuild();
    public static native void InitializeRenderNative();
    public static native void SetSchemaParameters(String strDeviceInfo, String strAccountInfo, String strMessageInfo);
    public static native void SetInternalStoragePath(String szPath);
    public static native void SetApplicationCachePath(String szPath);
    public static native void SetScreenResolution(int nWidth, int nHeight);
    public static native void RenderGameNative();

    /**
     * Private, so these calls can only come from the wrappers below and always run from a task
     * posted to the GL thread.
     */
    private static native void OnPauseNative();
    private static native void OnResumeNative();
    private static native void OnTouchBeginNative(int nIndex, float fX, float fY);
    private static native void OnTouchMoveNative(int nIndex, float fX, float fY);
    private static native void OnTouchEndNative(int nIndex, float fX, float fY);
    private static native void OnTouchCancelNative();
    private static native void OnBackPressedNative();
    private static native void OnTextChangeCallbackNative();

    public static void OnPause()
    {
        MainActivity.runOnGLThread(new Runnable() {
            public void run() {
                OnPauseNative();
            }
        });
    }

    public static void OnResume()
    {
        MainActivity.runOnGLThread(new Runnable() {
            public void run() {
                OnResumeNative();
            }
        });
    }

    /**
     * The index and coordinates are captured when the event arrives and passed unchanged when the
     * GL thread runs the task.
     */
    public static void OnTouchBegin(final int nIndex, final float fX, final float fY) {
        MainActivity.runOnGLThread(new Runnable() {
            public void run() {
                OnTouchBeginNative(nIndex, fX, fY);
            }
        });
    }

    public static void OnTouchEnd(final int nIndex, final float fX, final float fY) {
        MainActivity.runOnGLThread(new Runnable() {
            public void run() {
                OnTouchEndNative(nIndex, fX, fY);
            }
        });
    }

    public static void OnTouchMove(final int nIndex, final float fX, final float fY) {
        MainActivity.runOnGLThread(new Runnable() {
            public void run() {
                OnTouchMoveNative(nIndex, fX, fY);
            }
        });
    }

    public static void OnTouchCancel()
    {
        MainActivity.runOnGLThread(new Runnable() {
            public void run() {
                OnTouchCancelNative();
            }
        });
    }

    public static void OnBackPressed()
    {
        MainActivity.runOnGLThread(new Runnable() {
            public void run() {
                OnBackPressedNative();
            }
        });
    }

    public static void OnTextChangeCallback() {
        MainActivity.runOnGLThread(new Runnable() {
            public void run() {
                OnTextChangeCallbackNative();
            }
        });
    }
}
