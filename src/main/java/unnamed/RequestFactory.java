/*
 * Contract for building a Request from a JsonHelper and a ResponseType.
 */
package unnamed;

public interface RequestFactory {
    Request create(JsonHelper helper, ResponseType type);
}
