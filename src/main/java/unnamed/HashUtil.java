package unnamed;

/**
 * Combines field values into a hash code, one field at a time.
 */
public class HashUtil {

	private static final int PRIME = 37;

	HashUtil() {
	}

	/**
	 * Each step is seed * 37 + value in int arithmetic, so overflow wraps. Example: hash(17, 5)
	 * gives 634.
	 */
	public static int hash(final int seed, final int value) {
		return PRIME * seed + value;
	}

	public static int hash(final int seed, final boolean value) {
		return hash(seed, value ? 1 : 0);
	}

	public static int hash(final int seed, final Object value) {
		// A null value adds 0, the same as false or the int 0.
		return hash(seed, value == null ? 0 : value.hashCode());
	}
}
