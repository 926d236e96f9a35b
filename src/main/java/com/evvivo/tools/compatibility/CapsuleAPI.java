/*
 * Gates newer Android calls behind runtime SDK checks so callers can use one static entry point on
 * any API level. Each method reads Build.VERSION.SDK_INT through one of the version predicates.
 * When the level is high enough it forwards to a helper singleton (CapsuleAPI11Inner,
 * CapsuleAPI14Inner or the camera and display helpers). Otherwise it falls back to an older call,
 * does nothing, or returns a neutral value such as 0 or null.
 */
package com.evvivo.tools.compatibility;

import android.app.Activity;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Display;

import java.io.IOException;
import java.util.List;

import unnamed.CameraConfigHelper;
import unnamed.CameraSizeHelper;
import unnamed.DisplayOrientationHelper;

/**
 *	With this class, some new API classes/functions can be used in applications around the 3.x android API
 *	Note: the users of these classes can assure they are using them only on API-XY+
 */
public class CapsuleAPI
{
	/**
	 * private constructor
	 */
	private CapsuleAPI()
	{
	
	}

	public static boolean isAPI11OrHigher()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
	
	/**
	 * True only for API 7 and 8 exactly, not a range, so setCameraDisplayOrientation can send
	 * those two levels down their own path.
	 */
	public static boolean isAPI7Or8()
	{
		return 	Build.VERSION.SDK_INT == Build.VERSION_CODES.ECLAIR_MR1 ||
				Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO;
	}

	public static boolean isAPI7()
	{
		return 	Build.VERSION.SDK_INT == Build.VERSION_CODES.ECLAIR_MR1;
	}
	
	public static boolean isAPI9OrHigher()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	public static boolean isAPI5OrHigher()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;
	}

	public static boolean isAPI14OrHigher()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	public static boolean isAPI8OrHigher()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}
	
	/**
	 * Runs the task on the thread pool executor where available, otherwise executes it normally.
	 * @param task - the task to start
	 * @param params - the execution parameters
	 */
	public static void startAsyncTaskParallel(final AsyncTask<Object, ?, ?> task, final Void params)
	{
		// On API 11 and higher the task goes to CapsuleAPI11Inner; below that execute() runs with
		// no arguments, so params is not passed on.
		if(isAPI11OrHigher())
		{
			CapsuleAPI11Inner.instance().startAsyncTaskParallel(task, params);
		}
		else
		{
			task.execute();
		}
	}
	
	public static int displayGetRotation(Display display)
	{
		// Below API 8 the older Display.getOrientation value is returned instead.
		if(isAPI8OrHigher())
		{
			return DisplayOrientationHelper.getInstance().getDisplayRotation(display);
		}
		else
		{
			return display.getOrientation();
		}
	}
	
	public static void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera)
	{
		// API 7 and 8 are tested first and ignore cameraId; API 9 and higher use cameraId; below
		// API 7 no orientation is set at all.
		if(isAPI7Or8())
		{
			DisplayOrientationHelper.getInstance().setCameraDisplayOrientation(activity, camera);
		}
		else if(isAPI9OrHigher())
		{
			CameraConfigHelper.getInstance().setPreviewOrientation(activity, cameraId, camera);
		}
	}
	
	public static int getCameraDisplayOrientation(int cameraId, Camera camera)
	{
		if(isAPI9OrHigher())
		{
			return CameraConfigHelper.getInstance().getCameraOrientation(cameraId, camera);
		}
		
		// Below API 9 the orientation is reported as 0.
		return 0;
	}
	
	public static List<Camera.Size> getSupportedPreviewSizes(Camera.Parameters params) 
	{
        if (CapsuleAPI.isAPI5OrHigher()) 
        {
        	return CameraSizeHelper.getInstance().getPreviewSizes(params);
        }
        // On API levels below 5 this returns null, so callers must handle a null list.
        return null;
	}

	public static void setRecordingHint(Camera.Parameters params)
	{
		if (CapsuleAPI.isAPI14OrHigher())
		{
			CapsuleAPI14Inner.instance().setRecordingHint(params);
		}
	}

	/**
	 * Does nothing below API 14.
	 */
	public static void setCameraTexture(Camera camera, Object surfaceTexture) throws IOException
	{
		if (CapsuleAPI.isAPI14OrHigher())
		{
			CapsuleAPI14Inner.instance().setCameraTexture(camera, surfaceTexture);
		}
	}

	public static Object getSurfaceTexture()
	{
		if (CapsuleAPI.isAPI14OrHigher())
		{
			return CapsuleAPI14Inner.instance().getSurfaceTexture();
		}

		// Below API 14 the result is null; otherwise it is a SurfaceTexture typed as Object, which
		// setCameraTexture casts back.
		return null;
	}
}
