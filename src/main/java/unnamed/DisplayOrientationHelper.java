/*
 * Reads the display rotation and sets a camera's preview orientation to match it, finding and
 * invoking the setter by reflection. Both methods are reached through one instance that
 * getInstance creates on first use, and neither keeps state.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.evvivo.tools.compatibility.CapsuleAPI;

import java.lang.reflect.Method;

public class DisplayOrientationHelper
{
	private static final String	TAG											= "Capsule";

	private static DisplayOrientationHelper instance = null;

	public final static DisplayOrientationHelper getInstance()
	{
		if (DisplayOrientationHelper.instance == null)
		{
			DisplayOrientationHelper.instance = new DisplayOrientationHelper();
		}

		return DisplayOrientationHelper.instance;
	}

	public int getDisplayRotation(Display display)
	{
		return display.getRotation();
	}

	// sets the camera display orientation via reflection
	public void setCameraDisplayOrientation(Activity previewHost, Camera cameraObject)
	{
		int displayRotation = CapsuleAPI.displayGetRotation(((WindowManager) previewHost.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());

		int rotationDegree = 0;
		// The angle is 90 minus the screen angle, modulo 360: ROTATION_0 gives 90, ROTATION_90
		// gives 0, ROTATION_180 gives 270 and ROTATION_270 gives 180. Any other value leaves 0.
		switch (displayRotation)
		{
			case Surface.ROTATION_0:
				rotationDegree = 90;
				break;
			case Surface.ROTATION_90:
				rotationDegree = 0;
				break;
			case Surface.ROTATION_180:
				rotationDegree = 270;
				break;
			case Surface.ROTATION_270:
				rotationDegree = 180;
				break;
		}
		
		// If the setter is missing or the call fails, the catch logs the error and the camera's
		// orientation stays unchanged.
		try
		{
			Class<? extends Camera> camClass = cameraObject.getClass();
			Method setDisplayOrientationMethod = camClass.getMethod("setDisplayOrientation", int.class);
			if(setDisplayOrientationMethod != null)
			{
				setDisplayOrientationMethod.invoke(cameraObject, rotationDegree);
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "error while setting display orientation");
			e.printStackTrace();			
		}
	}
}
