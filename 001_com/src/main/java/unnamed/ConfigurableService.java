/*
 * Adds culling distance access, redraw requests, orientation changes and size updates to a
 * PlatformService.
 */
package unnamed;

import com.evvivo.tools.services.PlatformService;

public interface ConfigurableService extends PlatformService {

	float getCullingDistance();

	void setCullingDistance(float distance);

	void requestRedraw();

	void orientationChanged(int orientation);

	void setSize(int width, int height);
}
