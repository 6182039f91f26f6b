package es.zaltaren.sdk.internal;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

/**
 * Protobuf-lite cartesian coordinate (meters, building frame). The builder setters have no set prefix.
 */
public final class CartesianCoordinateMessage extends GeneratedMessageLite<CartesianCoordinateMessage, CartesianCoordinateMessage.Builder>
        implements MessageLiteOrBuilder {
    private static final CartesianCoordinateMessage DEFAULT_INSTANCE = new CartesianCoordinateMessage();
    private static volatile Parser<CartesianCoordinateMessage> PARSER;
    private float x_;
    private float y_;

    static {
        GeneratedMessageLite.registerDefaultInstance(CartesianCoordinateMessage.class, DEFAULT_INSTANCE);
    }

    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }

    public static final class Builder extends GeneratedMessageLite.Builder<CartesianCoordinateMessage, Builder>
            implements MessageLiteOrBuilder {
        public Builder() {
            super(DEFAULT_INSTANCE);
        }

        public Builder x(float value) {
            copyOnWrite();
            instance.x_ = value;
            return this;
        }

        public Builder y(float value) {
            copyOnWrite();
            instance.y_ = value;
            return this;
        }
    }

    @Override
    protected Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new CartesianCoordinateMessage();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                return newMessageInfo(DEFAULT_INSTANCE,
                        "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001\u0001\u0002\u0001",
                        new Object[]{"x_", "y_"});
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<CartesianCoordinateMessage> parser = PARSER;
                if (parser == null) {
                    synchronized (CartesianCoordinateMessage.class) {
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
