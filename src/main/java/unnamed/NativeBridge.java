package unnamed;

/**
 * A Java object backed by a native counterpart.
 */
public interface NativeBridge {

	/**
	 * The returned handle is the value destroyNative takes.
	 */
	long createNative();

	void destroyNative(long nativeHandle);
}
