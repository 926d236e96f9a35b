package unnamed;

import com.evvivo.tools.services.PlatformService;

public interface ConfigurableService extends PlatformService {

	float getValue();

	void setValue(float value);

	void reset();

	void setMode(int mode);

	void setSize(int width, int height);
}
