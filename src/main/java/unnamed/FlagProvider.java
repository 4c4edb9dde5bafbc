/*
 * Holds one shared instance whose get casts the value from a wrapped FlagSetFactory supplier to
 * FlagSet; isFlagEnabled queries that shared instance.
 */
package unnamed;

public final class FlagProvider implements ValueSupplier {

    public static final FlagProvider instance = new FlagProvider();
    public final ValueSupplier provider =
            SupplierUtils.wrap(new FlagSetFactory());

    @Override
    public final FlagSet get() {
        return (FlagSet) provider.get();
    }

    public static boolean isFlagEnabled() {
        return instance.get().isEnabled();
    }
}
