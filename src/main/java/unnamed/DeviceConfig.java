/*
 * Holds an integer version, two nested ConfigInfo values and an enabled flag, plus a bit field
 * that records which fields were set. Each setter writes its value and raises its bit, and each
 * has-method tests that bit. The message getters return ConfigInfo's default instance when the
 * field is null. A single default instance is built and registered in the static block, and it
 * backs newBuilder, the parser and the generic dispatchMethod called by LiteMessage.
 */
package unnamed;

public final class DeviceConfig extends LiteMessage
        implements LiteMessageView {
    /**
     * Presence bits are 1 for version, 2 for primary info, 4 for secondary info and 8 for enabled;
     * for example, after setVersion and setEnabled the field holds 9.
     */
    private int bitField0;
    private int version;
    private ConfigInfo primaryInfo;
    private ConfigInfo secondaryInfo;
    private boolean enabled;
    private static final DeviceConfig DEFAULT_INSTANCE;
    private static volatile MessageParser PARSER;

    public DeviceConfig() {
    }

    public static DeviceConfigBuilder newBuilder() {
        return (DeviceConfigBuilder)DEFAULT_INSTANCE.toNewBuilder();
    }

    public static DeviceConfig getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public final Object dispatchMethod(int method, Object arg0, Object arg1) {
        switch(method) {
            case 1:
                return (byte)1;
            case 3:
                Object[] fields = new Object[]{"", "", "", "", ""};
                return LiteMessage.buildMessageInfo(DEFAULT_INSTANCE, "", fields);
            case 4:
                return new DeviceConfig();
            case 5:
                return new DeviceConfigBuilder(null);
            case 6:
                return DEFAULT_INSTANCE;
            case 7:
                MessageParser parser = PARSER;
                // The volatile field lets callers skip the lock once the parser exists, and the
                // second read inside the lock stops two racing threads from each building one.
                if (parser == null) {
                    synchronized(DeviceConfig.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new InstanceParser(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }

                return parser;
            default:
                throw null;
        }
    }

    public final boolean hasVersion() {
        return (this.bitField0 & 1) != 0;
    }

    public final int getVersion() {
        return this.version;
    }

    public final ConfigInfo getPrimaryInfo() {
        ConfigInfo info = this.primaryInfo;
        return info == null ? ConfigInfo.defaultInstance() : info;
    }

    public final boolean hasSecondaryInfo() {
        return (this.bitField0 & 4) != 0;
    }

    public final ConfigInfo getSecondaryInfo() {
        ConfigInfo info = this.secondaryInfo;
        if (info == null) {
            info = ConfigInfo.defaultInstance();
        }

        return info;
    }

    public final boolean hasEnabled() {
        return (this.bitField0 & 8) != 0;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void setVersion(int value) {
        this.bitField0 |= 1;
        this.version = value;
    }

    public final void setPrimaryInfo(ConfigInfo value) {
        // Rejects null with a NullPointerException before any state changes.
        value.getClass();
        this.primaryInfo = value;
        this.bitField0 |= 2;
    }

    public final void setSecondaryInfo(ConfigInfo value) {
        this.secondaryInfo = value;
        this.bitField0 |= 4;
    }

    public final void setEnabled(boolean value) {
        this.bitField0 |= 8;
        this.enabled = value;
    }

    static {
        DeviceConfig instance = new DeviceConfig();
        DEFAULT_INSTANCE = instance;
        LiteMessage.registerDefault(DeviceConfig.class, instance);
    }
}
