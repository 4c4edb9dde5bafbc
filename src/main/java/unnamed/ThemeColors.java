package unnamed;

/**
 * The app's holder of theme colours, settings flags and small shared functions.
 */
public final class ThemeColors {

    // -- members added by the part helpers --
}
