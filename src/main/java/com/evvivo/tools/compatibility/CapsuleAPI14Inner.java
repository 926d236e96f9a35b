/*
 * Holds the API 14 camera calls, SurfaceTexture preview and the recording hint, in a lazily
 * created singleton that CapsuleAPI reaches only after its API 14 check.
 */
package com.evvivo.tools.compatibility;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import java.io.IOException;

public class CapsuleAPI14Inner
{
	private static CapsuleAPI14Inner instance;
	
	/**
	 * singleton pattern
	 */
	public static final CapsuleAPI14Inner instance()
	{
		if(instance == null)
		{
			instance = new CapsuleAPI14Inner();
		}
		
		return instance;
	}
	
	private CapsuleAPI14Inner()
	{}

	public void setCameraTexture(Camera camera, Object surfaceTexture) throws IOException
	{
		// Throws ClassCastException if surfaceTexture is not a SurfaceTexture.
		camera.setPreviewTexture((SurfaceTexture)surfaceTexture);
	}

	public SurfaceTexture getSurfaceTexture()
	{
		// Each call builds a new SurfaceTexture; the argument is the OpenGL texture name it is
		// bound to.
		return new SurfaceTexture(10) ;
	}

	public void setRecordingHint(Camera.Parameters params)
	{
		params.setRecordingHint(true);
	}
}
