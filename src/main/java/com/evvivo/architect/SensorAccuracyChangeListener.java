package com.evvivo.architect;

/**
 * Receives compass accuracy changes forwarded by ServiceManager.
 */
public interface SensorAccuracyChangeListener {

	/**
	 * called when compass accuracy changes
	 *
	 * @param accuracy new accuracy
	 */
	void onCompassAccuracyChanged(int accuracy);
}
