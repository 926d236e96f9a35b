package unnamed;

import android.hardware.Camera;
import android.view.View;

import com.evvivo.tools.services.PlatformService;

/**
 * Platform service that shows the camera preview and hands its frames on.
 */
public interface CameraHost extends PlatformService {

	void onRotationChanged(int rotation);

	void setCameraParams(Camera.Parameters parameters);

	/**
	 * Returns the view that shows the camera preview, for the caller to place on screen.
	 */
	View getView();

	void addViewToLayout(View view);
}
