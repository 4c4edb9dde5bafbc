/*
 * Keeps one AdsInstanceProvider, created once when the class loads.
 */
package unnamed;

public abstract class ProviderHolder {

    public static final AdsInstanceProvider provider = new AdsInstanceProvider();
}
