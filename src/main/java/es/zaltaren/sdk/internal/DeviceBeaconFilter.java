package es.zaltaren.sdk.internal;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

/**
 * Protobuf-lite beacon filter of {@link DeviceConfig}: the proximity UUID of the beacons to use.
 */
public final class DeviceBeaconFilter extends GeneratedMessageLite<DeviceBeaconFilter, DeviceBeaconFilter.Builder>
        implements MessageLiteOrBuilder {
    private static final DeviceBeaconFilter DEFAULT_INSTANCE = new DeviceBeaconFilter();
    private static volatile Parser<DeviceBeaconFilter> PARSER;
    private String uuid_ = "";

    static {
        GeneratedMessageLite.registerDefaultInstance(DeviceBeaconFilter.class, DEFAULT_INSTANCE);
    }

    public static final class Builder extends GeneratedMessageLite.Builder<DeviceBeaconFilter, Builder>
            implements MessageLiteOrBuilder {
        public Builder() {
            super(DEFAULT_INSTANCE);
        }
    }

    @Override
    protected Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new DeviceBeaconFilter();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                return newMessageInfo(DEFAULT_INSTANCE,
                        "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0000\u0000\u0001\u0208",
                        new Object[]{"uuid_"});
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<DeviceBeaconFilter> parser = PARSER;
                if (parser == null) {
                    synchronized (DeviceBeaconFilter.class) {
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
}
