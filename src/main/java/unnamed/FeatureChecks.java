/*
 * Asks the shared default feature support whether one feature is supported.
 */
package unnamed;

public abstract class FeatureChecks {
    public static boolean isSupported(Feature featureId) {
        return FeatureSupport.DEFAULT.supports(featureId);
    }
}
