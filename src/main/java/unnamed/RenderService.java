/*
 * Platform service for the renderer: view size, culling distance, redraw requests and orientation
 * changes.
 */
package unnamed;

import com.evvivo.tools.services.PlatformService;

/**
 * Platform service that renders the scene.
 */
public interface RenderService extends PlatformService {

	void setViewSize(int width, int height);

	void setCullingDistance(float distance);

	float getCullingDistance();

	void requestRedraw();

	void orientationChanged(int orientation);
}
