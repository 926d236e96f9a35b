/*
 * Declares a single accessor that returns an int index.
 */
package unnamed;

public interface IndexedSource {

	int getIndex();
}
