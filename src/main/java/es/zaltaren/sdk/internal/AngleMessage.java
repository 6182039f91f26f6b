package es.zaltaren.sdk.internal;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

public final class AngleMessage extends GeneratedMessageLite<AngleMessage, AngleMessage.AngleMessageBuilder> implements MessageLiteOrBuilder {

    public static final class AngleMessageBuilder extends GeneratedMessageLite.Builder<AngleMessage, AngleMessageBuilder> implements MessageLiteOrBuilder {
        public AngleMessageBuilder() {
            super(DEFAULT_INSTANCE);
        }
    }

    @Override
    public final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new AngleMessage();
            case NEW_BUILDER:
                return new AngleMessageBuilder();
            case BUILD_MESSAGE_INFO:
                Object[] objects = new Object[]{"angle_"};
                String info = "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0000\u0000\u0001\u0001";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<AngleMessage> parser = PARSER;
                if (parser == null) {
                    synchronized (AngleMessage.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new GeneratedMessageLite
                                    .DefaultInstanceBasedParser<>(
                                    DEFAULT_INSTANCE);
                            PARSER = parser;

                        }
                    }
                }
                return parser;
            case GET_MEMOIZED_IS_INITIALIZED:
                return Byte.valueOf((byte) 1);
            case SET_MEMOIZED_IS_INITIALIZED:
                return null;
        }
        throw new UnsupportedOperationException();
    }

    public static final int ANGLE_FIELD_NUMBER = 1;
    private float angle_;

    private static final AngleMessage DEFAULT_INSTANCE;

    static {
        AngleMessage defaultInstance = new AngleMessage();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(AngleMessage.class, defaultInstance);
    }

    public static AngleMessage getDefault() {
        return DEFAULT_INSTANCE;
    }

    private static volatile Parser<AngleMessage> PARSER;

}
