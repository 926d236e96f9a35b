package unnamed;

import android.hardware.Camera;
import android.view.View;

import com.evvivo.architect.PlatformCamera;
import com.evvivo.tools.services.PlatformService;

/**
 * interface of the camera platform service
 */
public interface CameraService extends PlatformService {
	
	/**
	 * Set the orientation
	 * 
	 * @param orientation
	 *            the orientation
	 */
	public void setOrientation(final int orientation);
	
	/**
	 * Get the view of this service
	 * 
	 * @return Current view
	 */
	public View getView();
	
	/**
	 * add a view to the layout of this service
	 * @param v the view to add
	 */
	public void addViewToLayout(View v);
		
	/**
	 * prepare this service with the given camera parameters
	 * @param params the camera parameters
	 */
	public void prepareParameters(Camera.Parameters params);

	/**
	 * set the platform camera that receives the preview frames
	 * @param cam the platform camera
	 */
	public void setPlatformCamera(PlatformCamera cam);

}
