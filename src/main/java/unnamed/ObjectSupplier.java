/*
 * Combines ValueHolder and Releasable, and adds a get method that returns an Object.
 */
package unnamed;

public interface ObjectSupplier extends ValueHolder, Releasable {
   Object get();
}
