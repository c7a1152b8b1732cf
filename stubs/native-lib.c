/*
 * Stand-in for the native engine, libnative-lib.so, which this repository does not hold.
 * It holds the JNI function of every native method that the Java side calls, and each one only
 * logs its name and arguments through android.util.Log under the tag "native-lib", so that a run
 * or a test sees what reached the engine. It has no game logic and draws nothing.
 *
 * Two natives answer the Java side:
 * - IAPManager.getPublicLicenseKey returns an empty string: there is no key, so no purchase
 *   signature verifies.
 * - GameCenterManager.IsAchievementCleared returns true only for the ids listed, comma separated,
 *   in the Java system property "engine.clearedAchievements".
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#define TAG "native-lib"

static void Log(JNIEnv *env, const char *szFormat, ...)
{
	char szMsg[1024];
	va_list args;
	va_start(args, szFormat);
	vsnprintf(szMsg, sizeof(szMsg), szFormat, args);
	va_end(args);

	jclass cLog = (*env)->FindClass(env, "android/util/Log");
	jmethodID mInfo = (*env)->GetStaticMethodID(env, cLog, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring jTag = (*env)->NewStringUTF(env, TAG);
	jstring jMsg = (*env)->NewStringUTF(env, szMsg);
	(*env)->CallStaticIntMethod(env, cLog, mInfo, jTag, jMsg);
	(*env)->DeleteLocalRef(env, jMsg);
	(*env)->DeleteLocalRef(env, jTag);
	(*env)->DeleteLocalRef(env, cLog);
}

/* Copies a Java string into szOut, "null" for a null reference. */
static const char *Str(JNIEnv *env, jstring jStr, char *szOut, size_t nSize)
{
	if (jStr == NULL) {
		snprintf(szOut, nSize, "null");
	} else {
		const char *szChars = (*env)->GetStringUTFChars(env, jStr, NULL);
		snprintf(szOut, nSize, "%s", szChars);
		(*env)->ReleaseStringUTFChars(env, jStr, szChars);
	}
	return szOut;
}

#define JNI(cls, name) JNIEXPORT void JNICALL Java_sg_com_obsavik_util_##cls##_##name
#define NO_ARGS(cls, name) JNI(cls, name)(JNIEnv *env, jclass c) { Log(env, #name "()"); }
#define STRING_ARG(cls, name) \
	JNI(cls, name)(JNIEnv *env, jclass c, jstring a) { char s[512]; Log(env, #name "(%s)", Str(env, a, s, sizeof(s))); }
#define TOUCH(name) \
	JNI(NativeMain, name)(JNIEnv *env, jclass c, jint i, jfloat x, jfloat y) { Log(env, #name "(%d, %g, %g)", i, x, y); }

/* NativeMain */
NO_ARGS(NativeMain, InitializeNative)
NO_ARGS(NativeMain, InitializeRenderNative)
NO_ARGS(NativeMain, RenderGameNative)
NO_ARGS(NativeMain, OnPauseNative)
NO_ARGS(NativeMain, OnResumeNative)
NO_ARGS(NativeMain, OnTouchCancelNative)
NO_ARGS(NativeMain, OnBackPressedNative)
NO_ARGS(NativeMain, OnTextChangeCallbackNative)
STRING_ARG(NativeMain, SetInternalStoragePath)
STRING_ARG(NativeMain, SetApplicationCachePath)
TOUCH(OnTouchBeginNative)
TOUCH(OnTouchMoveNative)
TOUCH(OnTouchEndNative)

JNI(NativeMain, SetSchemaParameters)(JNIEnv *env, jclass c, jstring a, jstring b, jstring d)
{
	char s1[512], s2[512], s3[512];
	Log(env, "SetSchemaParameters(%s, %s, %s)", Str(env, a, s1, sizeof(s1)), Str(env, b, s2, sizeof(s2)),
		Str(env, d, s3, sizeof(s3)));
}

JNI(NativeMain, SetScreenResolution)(JNIEnv *env, jclass c, jint w, jint h)
{
	Log(env, "SetScreenResolution(%d, %d)", w, h);
}

/* FacebookManager */
JNI(FacebookManager, LoginCallback)(JNIEnv *env, jclass c, jint nErrorCode)
{
	Log(env, "LoginCallback(%d)", nErrorCode);
}

/* GameCenterManager */
JNIEXPORT jboolean JNICALL Java_sg_com_obsavik_util_GameCenterManager_IsAchievementCleared(JNIEnv *env, jclass c, jstring jId)
{
	char szId[512], szList[2048];
	jclass cSystem = (*env)->FindClass(env, "java/lang/System");
	jmethodID mGet = (*env)->GetStaticMethodID(env, cSystem, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring jKey = (*env)->NewStringUTF(env, "engine.clearedAchievements");
	jstring jList = (jstring)(*env)->CallStaticObjectMethod(env, cSystem, mGet, jKey);

	Str(env, jId, szId, sizeof(szId));
	jboolean bCleared = JNI_FALSE;
	if (jList != NULL) {
		Str(env, jList, szList, sizeof(szList));
		for (char *szSave = NULL, *szItem = strtok_r(szList, ",", &szSave); szItem != NULL;
			 szItem = strtok_r(NULL, ",", &szSave)) {
			if (strcmp(szItem, szId) == 0) {
				bCleared = JNI_TRUE;
			}
		}
	}
	Log(env, "IsAchievementCleared(%s) = %s", szId, bCleared ? "true" : "false");
	return bCleared;
}

/* IAPManager */
JNIEXPORT jstring JNICALL Java_sg_com_obsavik_util_IAPManager_getPublicLicenseKey(JNIEnv *env, jclass c)
{
	Log(env, "getPublicLicenseKey()");
	return (*env)->NewStringUTF(env, "");
}

JNI(IAPManager, queryProductInformationCallback)(JNIEnv *env, jclass c, jint nCode, jstring jResult)
{
	char s[1024];
	Log(env, "queryProductInformationCallback(%d, %s)", nCode, Str(env, jResult, s, sizeof(s)));
}

JNI(IAPManager, tryPurchaseCallback)(JNIEnv *env, jclass c, jint nCode, jstring jResult)
{
	char s[1024];
	Log(env, "tryPurchaseCallback(%d, %s)", nCode, Str(env, jResult, s, sizeof(s)));
}

JNI(IAPManager, consumeProductCallback)(JNIEnv *env, jclass c, jint nCode, jint nCoins)
{
	Log(env, "consumeProductCallback(%d, %d)", nCode, nCoins);
}

/* GPSManager */
JNI(GPSManager, OnGravityChangeNative)(JNIEnv *env, jclass c, jfloat x, jfloat y, jfloat z)
{
	Log(env, "OnGravityChangeNative(%g, %g, %g)", x, y, z);
}

JNI(GPSManager, onHeadingUpdateNative)(JNIEnv *env, jclass c, jfloat fHeading, jint nAccuracy)
{
	Log(env, "onHeadingUpdateNative(%g, %d)", fHeading, nAccuracy);
}

JNI(GPSManager, onLocationUpdateNative)(JNIEnv *env, jclass c, jfloat fAccuracy, jdouble dLat, jdouble dLong, jdouble dAlt)
{
	Log(env, "onLocationUpdateNative(%g, %g, %g, %g)", fAccuracy, dLat, dLong, dAlt);
}
