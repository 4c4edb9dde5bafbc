/*
 * Creates a new ads_mobile_sdk.uo3 instance on every call to get.
 */
package unnamed;

public final class AdsInstanceProvider implements InstanceProvider {
    @Override
    public final Object get() {
        return new ads_mobile_sdk.uo3();
    }
}
