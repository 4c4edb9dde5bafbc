/*
 * Builds a CancellationException with the given message, attaches the given cause through
 * initCause, and returns it to the caller without throwing it.
 */
package unnamed;

import java.util.concurrent.CancellationException;

public abstract class CancellationUtils {
    public static final CancellationException createCancellation(
            String message,
            Throwable cause
    ) {
        CancellationException exception = new CancellationException(message);
        exception.initCause(cause);
        return exception;
    }
}
