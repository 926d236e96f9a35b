/*
 * Wraps static native rendering-shell methods behind an object that holds an Android Context.
 * Callers run initialise first: it calls Init, sets write and read paths under the app data
 * directory, sets the display width and height, then calls InitApplication, and throws if Init or
 * InitApplication returns false. Touch and key events are turned into native touch and key ids.
 * Most remaining public methods forward their arguments and results to one native call each.
 */
package com.evvivo.architect;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

/*
PVRShell serves as a wrapper around the native PVRShell JNI methods
 */
class PVRShell {

	/*
	Method declarations to be implemented in JNI
	 */
	private static native boolean Init();

	private static native boolean InitApplication();

	private static native boolean InitView();

	private static native boolean RenderScene();

	private static native boolean SurfaceChanged(int inWidth, int inHeight);

	private static native boolean ReleaseView();

	private static native boolean QuitApplication();

	private static native boolean IsDefined(String str);

	private static native boolean GetBool(int prefName);

	private static native int GetInt(int prefName);

	private static native boolean SetInt(int prefName, int prefValue);

	private static native boolean SetString(int prefName, String prefValue);

	private static native boolean SetReadPath(String path);

	private static native boolean SetWritePath(String path);

	private static native void SetFieldOfView(float angleOfViewVertical);

	private static native void SetCullingDistance(float distance);

	private static native float GetCullingDistance();

	private static native void SetFarClippingPlane(float distance);

	private static native void SetDistanceBasedScalingParameters(float dbsParam, float minFarClippingPlane, float maxFarClippingPlane);

	public static native void SetTouch(float x, float y, boolean pressed);

	public static native void KeyPressed(int inKeys);

	private static native void OrientationChanged(int orientation);

	//-- properties -- //
	public static final int prefAppName                         =  0;		// application name
	/**
	 * Preference ids passed as prefName to SetInt, GetInt and GetBool; initialise sets only
	 * prefWidth and prefHeight.
	 */
	public static final int prefZbufferContext                  =  5;		// int
	public static final int prefStencilBufferContext            =  8;		// int
	public static final int prefFSAAMode                        =  9;		// int
	public static final int prefWidth                           =  2;		// int
	public static final int prefHeight                          =  3;		// int
	public static final int prefColorBPP                        = 11;		// int
	public static final int prefDepthBPP                        = 12;		// int


	public static final int prefConfig = 18;
	public static final int prefRequestedConfig = 19;


	// ------------------------------- //

	//-- platform dependent events -- //
	public static final int KeyNameQUIT    = 1; // Quit the application
	/**
	 * Key ids passed to KeyPressed; for example KEYCODE_DPAD_UP sends 5 and KEYCODE_S sends 9.
	 */
	public static final int KeyNameSELECT    = 2; // Select key
	public static final int KeyNameACTION1    = 3; // Primary action, space key or touch
	public static final int KeyNameACTION2    = 4; // Secondary action
	public static final int KeyNameUP    =    5; // The Up key
	public static final int KeyNameDOWN    =   6; // The Down key
	public static final int KeyNameLEFT    =   7; // The Left key
	public static final int KeyNameRIGHT    =  8; // The Right key
	public static final int KeyNameScreenshot = 9;
	// ------------------------------- //

	private final Context ctx;

	/**
	 * The context is used only by initialise, for application info and the window service.
	 */
	public PVRShell(final Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * initialise PVRShell JNI components
	 */
	public void initialise() {
		final ApplicationInfo appInfo = ctx.getApplicationInfo();
		// Init must succeed before paths and sizes are set; its failure stops initialisation with
		// an exception.
		if (!Init()) {
			throw new RuntimeException("Failed to initialise PVRShell");
		}

		// With data directory D, reads come from D/files/ and writes go to D/; the results of both
		// setters are ignored.
		final String readPath= appInfo.dataDir+"/files/";
		SetWritePath(appInfo.dataDir+"/"); // path PVRShell writes to
		SetReadPath(readPath); // path PVRShell reads its files from
		
		// Pixel sizes of the default display are set before InitApplication, so they are in place
		// when it runs.
		final DisplayMetrics dm= new DisplayMetrics();
		((WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
		SetInt(prefWidth, dm.widthPixels);
		SetInt(prefHeight, dm.heightPixels);

		if (!InitApplication()) {
			throw new RuntimeException("Failed to initialise application");
		}

	}

	/**
	 * destroy PVRShell JNI components
	 */
	public boolean destroy() {
		// Returns the native result unchanged.
		return QuitApplication();
	}

	/**
	 * inform PVRShell on touch event
	 *
	 * @param ev
	 */
	public boolean onTouchEvent(final MotionEvent ev) {
        // Only ACTION_UP is forwarded, as a pressed touch at the lift position followed by an
        // ACTION1 key; every event is reported as handled.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
                SetTouch(ev.getX(), ev.getY(), true);
                KeyPressed(KeyNameACTION1);
                break;
            default:
                break;
        }
        return true;
	}

	/**
	 * inform PVRShell on key down event
	 *
	 * @param ev
	 */
	public boolean onKeyDown(final KeyEvent ev) {
		// Non-down actions fall through and return true; on a down, an unmapped key code returns
		// false so the caller may handle it.
		if (ev.getAction() == KeyEvent.ACTION_DOWN) {
            switch (ev.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    KeyPressed(KeyNameSELECT);
                    break;
                case KeyEvent.KEYCODE_SHIFT_LEFT:
                    KeyPressed(KeyNameACTION2);
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    KeyPressed(KeyNameUP);
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    KeyPressed(KeyNameDOWN);
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    KeyPressed(KeyNameLEFT);
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    KeyPressed(KeyNameRIGHT);
                    break;
                case KeyEvent.KEYCODE_SPACE:
                    KeyPressed(KeyNameACTION1);
                    break;
                case KeyEvent.KEYCODE_S:
                    KeyPressed(KeyNameScreenshot);
                    break;
                default:
                    return false;
            }
		}

		return true;
	}

	/**
	 * Instance forwarders to the native methods, returning their results as is.
	 */
	public boolean InitViewNative() {
		return InitView();
	}

	public boolean RenderSceneNative() {
		return RenderScene();
	}

	public boolean ReleaseViewNative() {
		return ReleaseView();
	}

	public boolean SurfaceChangedNative(final int inWidth, final int inHeight) {
		return SurfaceChanged(inWidth, inHeight);
	}

	public boolean IsDefinedNative(final String str) {
		return IsDefined(str);
	}

	public boolean SetIntNative(final int prefName, final int prefValue) {
		return SetInt(prefName, prefValue);
	}

	/**
	 * Unlike its neighbours, this is static and needs no instance.
	 */
	public static int GetIntNative(final int prefName) {
		return GetInt(prefName);
	}

	public boolean GetBoolNative(final int prefName) {
		return GetBool(prefName);
	}

	public void setFieldOfViewNative(final float angleOfViewVertical) {
		SetFieldOfView(angleOfViewVertical);
	}
	
	public void setCullingDistance(final float distance) {
		SetCullingDistance(distance);
	}
	
	public void setFarClippingPlane(final float distance) {
		SetFarClippingPlane(distance);
	}

	public void setDistanceBasedScalingParams(final float dbsParam, final float minFarClippingPlane, final float maxFarClippingPlane) {
		SetDistanceBasedScalingParameters(dbsParam, minFarClippingPlane, maxFarClippingPlane);
	}
	
	public float getCullingDistance() {
		return GetCullingDistance();
	}

	/**
	 * The orientation value is passed through unchanged.
	 */
	public void OrientationChangedNative(int orientation) {
		OrientationChanged(orientation);
	}
}
