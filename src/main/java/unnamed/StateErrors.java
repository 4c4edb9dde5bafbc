/*
 * Formats the message with String.format and throws the result as an IllegalStateException.
 */
package unnamed;

public final class StateErrors {
    public static void throwFormatted(String message, Object[] args) {
        String msg = String.format(message, args);
        throw new IllegalStateException(msg);
    }
}
