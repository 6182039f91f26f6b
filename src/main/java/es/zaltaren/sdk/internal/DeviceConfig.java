package es.zaltaren.sdk.internal;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

public final class DeviceConfig
        extends GeneratedMessageLite<DeviceConfig, DeviceConfig.DeviceConfigBuilder>
        implements MessageLiteOrBuilder {

    public static final int BEACONFILTERS_FIELD_NUMBER = 6;
    public static final int DEVICEID_FIELD_NUMBER = 9;
    public static final int DEVICEVENDOR_FIELD_NUMBER = 3;
    public static final int ENABLEWIFIVIRTUALMACSUPPORT_FIELD_NUMBER = 8;
    public static final int OSVERSION_FIELD_NUMBER = 5;
    private static volatile Parser<DeviceConfig> PARSER;
    public static final int SDKVERSION_FIELD_NUMBER = 4;
    public static final int USEACCELEROMETER_FIELD_NUMBER = 7;
    public static final int USEBLE_FIELD_NUMBER = 2;
    public static final int USEWIFI_FIELD_NUMBER = 1;
    private static final DeviceConfig DEFAULT_INSTANCE;
    private long deviceId_;
    private boolean enableWifiVirtualMacSupport_;
    private boolean useAccelerometer_;
    private boolean useBle_;
    private boolean useWifi_;
    private String deviceVendor_ = "";
    private String sdkVersion_ = "";
    private String osVersion_ = "";
    private Internal.ProtobufList<DeviceBeaconFilter> beaconFilters_ = emptyProtobufList();

    public static final class DeviceConfigBuilder
            extends GeneratedMessageLite.Builder<DeviceConfig, DeviceConfigBuilder>
            implements MessageLiteOrBuilder {
        public DeviceConfigBuilder() {
            super(DeviceConfig.DEFAULT_INSTANCE);
        }

        public DeviceConfigBuilder addBeaconFilter(DeviceBeaconFilter beaconFilter) {
            copyOnWrite();
            DeviceConfig.addBeaconFilter(this.instance, beaconFilter);
            return this;
        }

        public DeviceConfigBuilder setDeviceId(long deviceId) {
            copyOnWrite();
            DeviceConfig.setDeviceId(this.instance, deviceId);
            return this;
        }

        public DeviceConfigBuilder setDeviceVendor(String value) {
            copyOnWrite();
            DeviceConfig.setDeviceVendor(this.instance, value);
            return this;
        }

        public DeviceConfigBuilder setEnableWifiVirtualMacSupport(boolean enableWifiVirtualMacSupport) {
            copyOnWrite();
            DeviceConfig.setEnableWifiVirtualMacSupport(this.instance, enableWifiVirtualMacSupport);
            return this;
        }

        public DeviceConfigBuilder setOsVersion(String value) {
            copyOnWrite();
            DeviceConfig.setOsVersion(this.instance, value);
            return this;
        }

        public DeviceConfigBuilder setUseAccelerometer(boolean useAccelerometer) {
            copyOnWrite();
            DeviceConfig.setUseAccelerometer(this.instance, useAccelerometer);
            return this;
        }

        public DeviceConfigBuilder setSdkVersion(String value) {
            copyOnWrite();
            DeviceConfig.setSdkVersion(this.instance, value);
            return this;
        }

        public DeviceConfigBuilder setUseBle(boolean useBle) {
            copyOnWrite();
            DeviceConfig.setUseBle(this.instance, useBle);
            return this;
        }

        public DeviceConfigBuilder setUseWifi(boolean useWifi) {
            copyOnWrite();
            DeviceConfig.setUseWifi(this.instance, useWifi);
            return this;
        }
    }

    @Override
    public final Object dynamicMethod(MethodToInvoke methodToInvoke, Object arg0, Object arg1) {
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new DeviceConfig();
            case NEW_BUILDER:
                return new DeviceConfigBuilder();
            case BUILD_MESSAGE_INFO:
                Object[] objArr = {"useWifi_", "useBle_", "deviceVendor_", "sdkVersion_", "osVersion_", "beaconFilters_", DeviceBeaconFilter.class, "useAccelerometer_", "enableWifiVirtualMacSupport_", "deviceId_"};
                return newMessageInfo(DEFAULT_INSTANCE, "\u0000\t\u0000\u0000\u0001\t\t\u0000\u0001\u0000\u0001\u0007\u0002\u0007\u0003\u0208\u0004\u0208\u0005\u0208\u0006\u001b\u0007\u0007\b\u0007\t\u0003", objArr);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<DeviceConfig> parser = PARSER;
                if (parser == null) {
                    synchronized (DeviceConfig.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            case GET_MEMOIZED_IS_INITIALIZED:
                return (byte) 1;
            case SET_MEMOIZED_IS_INITIALIZED:
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }

    static {
        DeviceConfig deviceConfig = new DeviceConfig();
        DEFAULT_INSTANCE = deviceConfig;
        GeneratedMessageLite.registerDefaultInstance(DeviceConfig.class, deviceConfig);
    }

    public static void setUseWifi(DeviceConfig deviceConfig, boolean useWifi) {
        deviceConfig.useWifi_ = useWifi;
    }

    public static void setUseBle(DeviceConfig deviceConfig, boolean useBle) {
        deviceConfig.useBle_ = useBle;
    }

    public static void setDeviceVendor(DeviceConfig deviceConfig, String value) {
        deviceConfig.getClass();

        value.getClass();
        deviceConfig.deviceVendor_ = value;
    }

    public static void setSdkVersion(DeviceConfig deviceConfig, String value) {
        deviceConfig.getClass();

        value.getClass();
        deviceConfig.sdkVersion_ = value;
    }

    public static void setOsVersion(DeviceConfig deviceConfig, String value) {
        deviceConfig.getClass();

        value.getClass();
        deviceConfig.osVersion_ = value;
    }

    public static void setUseAccelerometer(DeviceConfig deviceConfig, boolean useAccelerometer) {
        deviceConfig.useAccelerometer_ = useAccelerometer;
    }

    public static void setEnableWifiVirtualMacSupport(DeviceConfig deviceConfig, boolean enableWifiVirtualMacSupport) {
        deviceConfig.enableWifiVirtualMacSupport_ = enableWifiVirtualMacSupport;
    }

    public static void addBeaconFilter(DeviceConfig deviceConfig, DeviceBeaconFilter beaconFilter) {
        deviceConfig.getClass();

        beaconFilter.getClass();
        if (!deviceConfig.beaconFilters_.isModifiable()) {
            deviceConfig.beaconFilters_ = mutableCopy(deviceConfig.beaconFilters_);
        }
        deviceConfig.beaconFilters_.add(beaconFilter);
    }

    public static void setDeviceId(DeviceConfig deviceConfig, long deviceId) {
        deviceConfig.deviceId_ = deviceId;
    }

    public static DeviceConfig getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static DeviceConfigBuilder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }
}
