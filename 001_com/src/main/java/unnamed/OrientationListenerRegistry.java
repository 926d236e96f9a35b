/*
 * Declares adding and removing OrientationListener instances; OrientationManager implements it.
 */
package unnamed;

public interface OrientationListenerRegistry {

	void addListener(OrientationListener listener);

	void removeListener(OrientationListener listener);
}
