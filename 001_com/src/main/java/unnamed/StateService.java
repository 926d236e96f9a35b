/*
 * Extends PlatformService with a single callback for rotation changes.
 */
package unnamed;

import com.evvivo.tools.services.PlatformService;

public interface StateService extends PlatformService {

	void onRotationChanged(int rotation);
}
