/*
 * Returns the preview sizes that a camera's parameters report as supported, through one instance
 * that is created on the first getInstance call.
 */
package unnamed;

import android.hardware.Camera;

import java.util.List;

public class CameraSizeHelper
{

	private static CameraSizeHelper instance = null;

	public final static CameraSizeHelper getInstance()
	{
		if (CameraSizeHelper.instance == null)
		{
			CameraSizeHelper.instance = new CameraSizeHelper();
		}

		return CameraSizeHelper.instance;
	}

	public List<Camera.Size> getPreviewSizes(Camera.Parameters params)
	{
		return params.getSupportedPreviewSizes();
	}

}
