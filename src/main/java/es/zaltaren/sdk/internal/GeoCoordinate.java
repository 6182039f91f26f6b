package es.zaltaren.sdk.internal;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

/**
 * Protobuf-lite geographic coordinate (degrees). The builder setters have no set prefix.
 */
public final class GeoCoordinate extends GeneratedMessageLite<GeoCoordinate, GeoCoordinate.Builder>
        implements MessageLiteOrBuilder {
    private static final GeoCoordinate DEFAULT_INSTANCE = new GeoCoordinate();
    private static volatile Parser<GeoCoordinate> PARSER;
    private float latitude_;
    private float longitude_;

    static {
        GeneratedMessageLite.registerDefaultInstance(GeoCoordinate.class, DEFAULT_INSTANCE);
    }

    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }

    public static final class Builder extends GeneratedMessageLite.Builder<GeoCoordinate, Builder>
            implements MessageLiteOrBuilder {
        public Builder() {
            super(DEFAULT_INSTANCE);
        }

        public Builder latitude(float value) {
            copyOnWrite();
            instance.latitude_ = value;
            return this;
        }

        public Builder longitude(float value) {
            copyOnWrite();
            instance.longitude_ = value;
            return this;
        }
    }

    @Override
    protected Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new GeoCoordinate();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                return newMessageInfo(DEFAULT_INSTANCE,
                        "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001\u0001\u0002\u0001",
                        new Object[]{"latitude_", "longitude_"});
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<GeoCoordinate> parser = PARSER;
                if (parser == null) {
                    synchronized (GeoCoordinate.class) {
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
