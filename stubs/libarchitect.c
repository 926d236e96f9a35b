/*
 * Plain stand-in for the native engine libarchitect (renderer, tracker and JS core), which is not
 * part of this project. It gives each native method that the SDK's jobs call a JNI function that
 * does the plainest thing: it returns its type's default, a new id, the value last set, or true for
 * "accepted", and logs one line naming the call and its arguments, so that a run shows what
 * reached the engine. The lines go to the file named by ARCHITECT_ENGINE_LOG, else to stdout.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

#define FN(cls, name) JNICALL Java_com_evvivo_architect_##cls##_##name

static void logCall(const char *format, ...) {
	static FILE *out = NULL;
	va_list args;
	if (out == NULL) {
		const char *path = getenv("ARCHITECT_ENGINE_LOG");
		out = path != NULL ? fopen(path, "a") : NULL;
		if (out == NULL) out = stdout;
	}
	va_start(args, format);
	flockfile(out); /* one whole line at a time, whichever thread calls */
	fprintf(out, "engine: ");
	vfprintf(out, format, args);
	fprintf(out, "\n");
	fflush(out);
	funlockfile(out);
	va_end(args);
}

/* Logs a call with one string argument. */
static void logString(JNIEnv *env, const char *call, jstring value) {
	const char *chars = value != NULL ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
	logCall("%s(%s)", call, chars != NULL ? chars : "null");
	if (chars != NULL) (*env)->ReleaseStringUTFChars(env, value, chars);
}

/* Logs a call with an id and one string argument. */
static void logIdString(JNIEnv *env, const char *call, jlong id, jstring value) {
	const char *chars = value != NULL ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
	logCall("%s(%lld, %s)", call, (long long) id, chars != NULL ? chars : "null");
	if (chars != NULL) (*env)->ReleaseStringUTFChars(env, value, chars);
}

static jlong nextImageId = 0;
static jfloat cullingDistance = 0;
static jfloat shellCullingDistance = 0;
static jint shellPreferences[64];

/* ArchitectWebView */
void FN(ArchitectWebView, init)(JNIEnv *env, jobject self, jobject instance) { logCall("ArchitectWebView.init()"); }
void FN(ArchitectWebView, setActive)(JNIEnv *env, jobject self, jboolean active) { logCall("ArchitectWebView.setActive(%d)", active); }
void FN(ArchitectWebView, onClick)(JNIEnv *env, jobject self, jfloat x, jfloat y, jboolean positionBased) { logCall("ArchitectWebView.onClick(%g, %g, %d)", x, y, positionBased); }
void FN(ArchitectWebView, onSoundError)(JNIEnv *env, jobject self, jstring id, jint error, jstring text) { logIdString(env, "ArchitectWebView.onSoundError", error, id); }
void FN(ArchitectWebView, onSoundFinishedLoading)(JNIEnv *env, jobject self, jstring id) { logString(env, "ArchitectWebView.onSoundFinishedLoading", id); }
void FN(ArchitectWebView, onSoundFinishedPlaying)(JNIEnv *env, jobject self, jstring id, jint soundId) { logIdString(env, "ArchitectWebView.onSoundFinishedPlaying", soundId, id); }
jstring FN(ArchitectWebView, getArchitectVersion)(JNIEnv *env, jclass cls) { return (*env)->NewStringUTF(env, "stand-in"); }
void FN(ArchitectWebView, modelLoaded)(JNIEnv *env, jobject self, jlong id, jstring path) { logIdString(env, "ArchitectWebView.modelLoaded", id, path); }
void FN(ArchitectWebView, errorLoadingModel)(JNIEnv *env, jobject self, jlong id) { logCall("ArchitectWebView.errorLoadingModel(%lld)", (long long) id); }

/* PlatformBridge */
jstring FN(PlatformBridge, callSyncImpl)(JNIEnv *env, jobject self, jstring message) { logString(env, "PlatformBridge.callSyncImpl", message); return NULL; }
void FN(PlatformBridge, callAsyncImpl)(JNIEnv *env, jobject self, jstring message) { logString(env, "PlatformBridge.callAsyncImpl", message); }

/* TrackerInterface */
void FN(TrackerInterface, errorLoading)(JNIEnv *env, jobject self, jlong id, jstring error) { logIdString(env, "TrackerInterface.errorLoading", id, error); }
void FN(TrackerInterface, finishedLoading)(JNIEnv *env, jobject self, jlong id, jstring path) { logIdString(env, "TrackerInterface.finishedLoading", id, path); }

/* ImageResourceInterface */
jlong FN(ImageResourceInterface, createImageResource)(JNIEnv *env, jobject self, jstring path, jboolean retain, jboolean inTable) { logString(env, "ImageResourceInterface.createImageResource", path); return ++nextImageId; }
void FN(ImageResourceInterface, setOnLoadedTriggerActive)(JNIEnv *env, jobject self, jlong id, jboolean active) { logCall("ImageResourceInterface.setOnLoadedTriggerActive(%lld, %d)", (long long) id, active); }
void FN(ImageResourceInterface, setOnErrorTriggerActive)(JNIEnv *env, jobject self, jlong id, jboolean active) { logCall("ImageResourceInterface.setOnErrorTriggerActive(%lld, %d)", (long long) id, active); }
jboolean FN(ImageResourceInterface, finishedLoadingImage)(JNIEnv *env, jobject self, jlong id, jobject bitmap, jboolean transparent, jboolean hasColor, jint sidesMissing, jint bytesPerPixel) { logCall("ImageResourceInterface.finishedLoadingImage(%lld)", (long long) id); return JNI_TRUE; }
void FN(ImageResourceInterface, errorLoadingImage)(JNIEnv *env, jobject self, jlong id, jstring message) { logIdString(env, "ImageResourceInterface.errorLoadingImage", id, message); }
jint FN(ImageResourceInterface, getWidth)(JNIEnv *env, jobject self, jlong id) { return 0; }
jint FN(ImageResourceInterface, getHeight)(JNIEnv *env, jobject self, jlong id) { return 0; }
jboolean FN(ImageResourceInterface, isLoaded)(JNIEnv *env, jobject self, jlong id) { return JNI_FALSE; }

/* HtmlDrawableInterface */
void FN(HtmlDrawableInterface, updateHtmlDrawableTexture)(JNIEnv *env, jobject self, jlong id, jobject bitmap, jint textureId) { logCall("HtmlDrawableInterface.updateHtmlDrawableTexture(%lld, %d)", (long long) id, textureId); }
jboolean FN(HtmlDrawableInterface, onDocumentLocationChange)(JNIEnv *env, jobject self, jlong id, jstring url) { logIdString(env, "HtmlDrawableInterface.onDocumentLocationChange", id, url); return JNI_FALSE; }
void FN(HtmlDrawableInterface, finishedLoading)(JNIEnv *env, jobject self, jlong id) { logCall("HtmlDrawableInterface.finishedLoading(%lld)", (long long) id); }
void FN(HtmlDrawableInterface, errorLoading)(JNIEnv *env, jobject self, jlong id, jstring error) { logIdString(env, "HtmlDrawableInterface.errorLoading", id, error); }

/* BenchmarkInterface and DebugInterface */
void FN(BenchmarkInterface, startFpsMeasure)(JNIEnv *env, jobject self) { logCall("BenchmarkInterface.startFpsMeasure()"); }
void FN(BenchmarkInterface, stopFpsMeasure)(JNIEnv *env, jobject self, jstring title) { logString(env, "BenchmarkInterface.stopFpsMeasure", title); }
jlong FN(BenchmarkInterface, getUsedTextureMemory)(JNIEnv *env, jobject self) { return 0; }
jlong FN(BenchmarkInterface, getUsedMainMemory)(JNIEnv *env, jobject self) { return 0; }
void FN(BenchmarkInterface, setOrientationHeading)(JNIEnv *env, jobject self, jint heading) { logCall("BenchmarkInterface.setOrientationHeading(%d)", heading); }
void FN(BenchmarkInterface, setOrientationAngles)(JNIEnv *env, jobject self, jfloat pitch, jfloat roll, jfloat yaw) { logCall("BenchmarkInterface.setOrientationAngles(%g, %g, %g)", pitch, roll, yaw); }
void FN(DebugInterface, printSnapshot)(JNIEnv *env, jobject self) { logCall("DebugInterface.printSnapshot()"); }
void FN(DebugInterface, printInterface)(JNIEnv *env, jobject self, jstring name) { logString(env, "DebugInterface.printInterface", name); }
void FN(DebugInterface, printObject)(JNIEnv *env, jobject self, jlong id) { logCall("DebugInterface.printObject(%lld)", (long long) id); }

/* ServiceManager and SensorService */
void FN(ServiceManager, setOrientationMatrix)(JNIEnv *env, jobject self, jfloatArray matrix) {
	jfloat m[16] = {0};
	(*env)->GetFloatArrayRegion(env, matrix, 0, (*env)->GetArrayLength(env, matrix) < 16 ? (*env)->GetArrayLength(env, matrix) : 16, m);
	logCall("ServiceManager.setOrientationMatrix(%g, %g, %g, ...)", m[0], m[1], m[2]);
}
void FN(ServiceManager, platformServiceStarted)(JNIEnv *env, jclass cls, jstring name) { logString(env, "ServiceManager.platformServiceStarted", name); }
void FN(ServiceManager, platformServiceFailed)(JNIEnv *env, jclass cls, jstring name, jstring reason) { logString(env, "ServiceManager.platformServiceFailed", name); }
void FN(ServiceManager, orientationChanged)(JNIEnv *env, jclass cls, jint rotation) { logCall("ServiceManager.orientationChanged(%d)", rotation); }
void FN(SensorService, setLocation)(JNIEnv *env, jobject self, jdouble lat, jdouble lon, jdouble alt, jstring provider, jfloat accuracy, jlong time) { logCall("SensorService.setLocation(%g, %g, %g, %g)", lat, lon, alt, accuracy); }
void FN(SensorService, setLocationAltitudeUnknown)(JNIEnv *env, jobject self, jdouble lat, jdouble lon, jstring provider, jfloat accuracy, jlong time) { logCall("SensorService.setLocationAltitudeUnknown(%g, %g, %g)", lat, lon, accuracy); }

/* CameraPreviewAR */
void FN(CameraPreviewAR, Update)(JNIEnv *env, jclass cls, jbyteArray frame, jint length) { logCall("CameraPreviewAR.Update(%d)", length); }
void FN(CameraPreviewAR, UpdatePreviewSize)(JNIEnv *env, jclass cls, jint w, jint h) { logCall("CameraPreviewAR.UpdatePreviewSize(%d, %d)", w, h); }
void FN(CameraPreviewAR, SetCoreRendering)(JNIEnv *env, jclass cls, jboolean render) { logCall("CameraPreviewAR.SetCoreRendering(%d)", render); }
void FN(CameraPreviewAR, SetCameraLandscape)(JNIEnv *env, jclass cls, jboolean landscape) { logCall("CameraPreviewAR.SetCameraLandscape(%d)", landscape); }

/* Gameplay */
void FN(Gameplay, SetTouch)(JNIEnv *env, jobject self, jfloat x, jfloat y, jboolean pressed) { logCall("Gameplay.SetTouch(%g, %g, %d)", x, y, pressed); }
void FN(Gameplay, KeyPressed)(JNIEnv *env, jobject self, jint key) { logCall("Gameplay.KeyPressed(%d)", key); }
void FN(Gameplay, onDrawFrame)(JNIEnv *env, jobject self) { logCall("Gameplay.onDrawFrame()"); }
void FN(Gameplay, setResourcePath)(JNIEnv *env, jobject self, jstring path) { logString(env, "Gameplay.setResourcePath", path); }
void FN(Gameplay, orientationChanged)(JNIEnv *env, jobject self, jint orientation) { logCall("Gameplay.orientationChanged(%d)", orientation); }
void FN(Gameplay, onSurfaceChanged)(JNIEnv *env, jobject self, jint w, jint h) { logCall("Gameplay.onSurfaceChanged(%d, %d)", w, h); }
void FN(Gameplay, onSurfaceCreated)(JNIEnv *env, jobject self) { logCall("Gameplay.onSurfaceCreated()"); }
void FN(Gameplay, onPause)(JNIEnv *env, jobject self) { logCall("Gameplay.onPause()"); }
void FN(Gameplay, onResume)(JNIEnv *env, jobject self) { logCall("Gameplay.onResume()"); }
void FN(Gameplay, onDestroy)(JNIEnv *env, jobject self) { logCall("Gameplay.onDestroy()"); }
jfloat FN(Gameplay, getCullingDistance)(JNIEnv *env, jobject self) { return cullingDistance; }
void FN(Gameplay, setCullingDistance)(JNIEnv *env, jobject self, jfloat value) { cullingDistance = value; logCall("Gameplay.setCullingDistance(%g)", value); }
void FN(Gameplay, setFieldOfView)(JNIEnv *env, jobject self, jfloat value) { logCall("Gameplay.setFieldOfView(%g)", value); }
void FN(Gameplay, setFarClippingPlane)(JNIEnv *env, jobject self, jfloat value) { logCall("Gameplay.setFarClippingPlane(%g)", value); }
void FN(Gameplay, setDistanceBasedScalingParameters)(JNIEnv *env, jobject self, jfloat a, jfloat b, jfloat c) { logCall("Gameplay.setDistanceBasedScalingParameters(%g, %g, %g)", a, b, c); }

/* PVRShell, behind the deprecated PVRShellView */
jboolean FN(PVRShell, Init)(JNIEnv *env, jclass cls) { logCall("PVRShell.Init()"); return JNI_TRUE; }
jboolean FN(PVRShell, InitApplication)(JNIEnv *env, jclass cls) { logCall("PVRShell.InitApplication()"); return JNI_TRUE; }
jboolean FN(PVRShell, InitView)(JNIEnv *env, jclass cls) { logCall("PVRShell.InitView()"); return JNI_TRUE; }
jboolean FN(PVRShell, RenderScene)(JNIEnv *env, jclass cls) { return JNI_TRUE; }
jboolean FN(PVRShell, SurfaceChanged)(JNIEnv *env, jclass cls, jint w, jint h) { logCall("PVRShell.SurfaceChanged(%d, %d)", w, h); return JNI_TRUE; }
jboolean FN(PVRShell, ReleaseView)(JNIEnv *env, jclass cls) { logCall("PVRShell.ReleaseView()"); return JNI_TRUE; }
jboolean FN(PVRShell, QuitApplication)(JNIEnv *env, jclass cls) { logCall("PVRShell.QuitApplication()"); return JNI_TRUE; }
jboolean FN(PVRShell, IsDefined)(JNIEnv *env, jclass cls, jstring name) { return JNI_FALSE; }
jboolean FN(PVRShell, GetBool)(JNIEnv *env, jclass cls, jint pref) { return pref >= 0 && pref < 64 && shellPreferences[pref] != 0; }
jint FN(PVRShell, GetInt)(JNIEnv *env, jclass cls, jint pref) { return pref >= 0 && pref < 64 ? shellPreferences[pref] : 0; }
jboolean FN(PVRShell, SetInt)(JNIEnv *env, jclass cls, jint pref, jint value) { if (pref < 0 || pref >= 64) return JNI_FALSE; shellPreferences[pref] = value; return JNI_TRUE; }
jboolean FN(PVRShell, SetString)(JNIEnv *env, jclass cls, jint pref, jstring value) { return JNI_TRUE; }
jboolean FN(PVRShell, SetReadPath)(JNIEnv *env, jclass cls, jstring path) { logString(env, "PVRShell.SetReadPath", path); return JNI_TRUE; }
jboolean FN(PVRShell, SetWritePath)(JNIEnv *env, jclass cls, jstring path) { logString(env, "PVRShell.SetWritePath", path); return JNI_TRUE; }
void FN(PVRShell, SetFieldOfView)(JNIEnv *env, jclass cls, jfloat value) { logCall("PVRShell.SetFieldOfView(%g)", value); }
void FN(PVRShell, SetCullingDistance)(JNIEnv *env, jclass cls, jfloat value) { shellCullingDistance = value; logCall("PVRShell.SetCullingDistance(%g)", value); }
jfloat FN(PVRShell, GetCullingDistance)(JNIEnv *env, jclass cls) { return shellCullingDistance; }
void FN(PVRShell, SetFarClippingPlane)(JNIEnv *env, jclass cls, jfloat value) { logCall("PVRShell.SetFarClippingPlane(%g)", value); }
void FN(PVRShell, SetDistanceBasedScalingParameters)(JNIEnv *env, jclass cls, jfloat a, jfloat b, jfloat c) { logCall("PVRShell.SetDistanceBasedScalingParameters(%g, %g, %g)", a, b, c); }
void FN(PVRShell, SetTouch)(JNIEnv *env, jclass cls, jfloat x, jfloat y, jboolean pressed) { logCall("PVRShell.SetTouch(%g, %g, %d)", x, y, pressed); }
void FN(PVRShell, KeyPressed)(JNIEnv *env, jclass cls, jint key) { logCall("PVRShell.KeyPressed(%d)", key); }
void FN(PVRShell, OrientationChanged)(JNIEnv *env, jclass cls, jint orientation) { logCall("PVRShell.OrientationChanged(%d)", orientation); }
