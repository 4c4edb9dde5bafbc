package unnamed;

/**
 * Reads the "measurement.service.fix_stop_bundling_bug" flag, which defaults to true.
 */
public final class StopBundlingFlag implements StopBundlingConfig {
    public static final Flag fixStopBundlingBug = FlagBuilders.getBuilder().createFlag("measurement.service.fix_stop_bundling_bug", true);

    @Override public final boolean isEnabled() {
        // The flag defaults to true. Unboxing throws NullPointerException if get returns null.
        return (Boolean) fixStopBundlingBug.get();
    }
}
