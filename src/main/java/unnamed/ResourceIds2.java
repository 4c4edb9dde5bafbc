/*
 * Holds two fixed integer resource identifiers as compile-time constants.
 */
package unnamed;

public abstract class ResourceIds2 {
   public static final int firstResId = 2131165304;
   public static final int secondResId = 2131165306;
}
