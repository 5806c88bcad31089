/*
 * Holds one device's four credential strings, fixed at construction; isComplete reports whether
 * every one of them is non-empty.
 */
package Models;

/** 设备凭证：产品 key、设备号、MAC 和认证码，四项都有才算完整。 */
public final class DeviceCredentials {
    public final String productKey;
    public final String deviceId;
    public final String deviceMac;
    public final String deviceAuth;

    public DeviceCredentials(String productKey, String deviceId, String deviceMac, String deviceAuth) {
        this.productKey = productKey;
        this.deviceId = deviceId;
        this.deviceMac = deviceMac;
        this.deviceAuth = deviceAuth;
    }

    /**
     * Stops at the first empty field; length() is called on each field, so none may be null here.
     */
    public final boolean isComplete() {
        return productKey.length() > 0 && deviceId.length() > 0 && deviceMac.length() > 0 && deviceAuth.length() > 0;
    }
}
