/*
 * Wraps SurfaceTexture calls for a camera preview behind one instance with a private constructor.
 * Textures are passed as Object and cast to SurfaceTexture, so any other type fails with a
 * ClassCastException.
 */
package unnamed;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import java.io.IOException;

public class PreviewTextureHelper
{

	private static PreviewTextureHelper instance = null;

	public final static PreviewTextureHelper getInstance()
	{
		if (PreviewTextureHelper.instance == null)
		{
			PreviewTextureHelper.instance = new PreviewTextureHelper();
		}

		return PreviewTextureHelper.instance;
	}

	private PreviewTextureHelper()
	{
	}

	public void attachPreviewTexture(Camera camera, Object previewTexture) throws IOException
	{
		camera.setPreviewTexture((SurfaceTexture) previewTexture);
	}

	public SurfaceTexture createSurfaceTexture()
	{
		return new SurfaceTexture(10);
	}

	public void enableRecordingHint(Camera.Parameters params)
	{
		params.setRecordingHint(true);
	}

	/**
	 * Copies the newest camera frame into the texture; this must run on the thread whose GL
	 * context owns it.
	 */
	public void updateTexImage(Object previewTexture)
	{
		((SurfaceTexture) previewTexture).updateTexImage();
	}

	public void readTransformMatrix(Object previewTexture, float[] glRotationMatrix)
	{
		((SurfaceTexture) previewTexture).getTransformMatrix(glRotationMatrix);
	}
}
