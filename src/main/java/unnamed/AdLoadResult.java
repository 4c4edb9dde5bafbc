/*
 * Read-only view of a loaded ad's response details, size, items and validity.
 */
package unnamed;

import java.util.List;

public interface AdLoadResult {

    ResponseDetails getResponseInfo();

    AdDimensions getAdSize();

    List getItems();

    boolean isValid();
}
