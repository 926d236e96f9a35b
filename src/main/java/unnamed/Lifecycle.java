package unnamed;

/**
 * Objects implementing this interface can be explicitly told to reflect lifecycle changes by their owner.
 */
public interface Lifecycle {
	/**
	 * Is called when the owner has been paused.
	 */
	public void pause();

	/**
	 * Is called when the owner has been resumed.
	 */
	public void resume();

	/**
	 * Is called when the owner is destroyed.
	 */
	public void destroy();
}
