package es.zaltaren.sdk.internal;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

/**
 * Protobuf message with a motion probability and an x, y and yaw estimate.
 */
public final class MotionEstimate extends
        GeneratedMessageLite<
                MotionEstimate, MotionEstimate.MotionEstimateBuilder> implements
        MessageLiteOrBuilder {
    public static final int MOTIONPROB_FIELD_NUMBER = 1;
    private float motionProb_;

    public static void setMotionProb(MotionEstimate message, float value) {
        message.motionProb_ = value;
    }

    public static final int X_FIELD_NUMBER = 2;
    private float x_;

    public static void setX(MotionEstimate message, float value) {
        message.x_ = value;
    }

    public static final int Y_FIELD_NUMBER = 3;
    private float y_;

    public static void setY(MotionEstimate message, float value) {
        message.y_ = value;
    }

    public static final int YAW_FIELD_NUMBER = 4;
    private float yaw_;

    public static void setYaw(MotionEstimate message, float value) {
        message.yaw_ = value;
    }

    public static MotionEstimateBuilder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }

    public static final class MotionEstimateBuilder extends
            GeneratedMessageLite.Builder<
                    MotionEstimate, MotionEstimate.MotionEstimateBuilder> implements
            MessageLiteOrBuilder {
        public MotionEstimateBuilder() {
            super(MotionEstimate.getDefaultInstance());
        }

        public MotionEstimateBuilder setMotionProb(float value) {
            copyOnWrite();
            MotionEstimate.setMotionProb(instance, value);
            return this;
        }

        public MotionEstimateBuilder setX(float value) {
            copyOnWrite();
            MotionEstimate.setX(instance, value);
            return this;
        }

        public MotionEstimateBuilder setY(float value) {
            copyOnWrite();
            MotionEstimate.setY(instance, value);
            return this;
        }

        public MotionEstimateBuilder setYaw(float value) {
            copyOnWrite();
            MotionEstimate.setYaw(instance, value);
            return this;
        }
    }

    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    public final Object dynamicMethod(
            GeneratedMessageLite.MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new MotionEstimate();
            }
            case NEW_BUILDER: {
                return new MotionEstimateBuilder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[] {
                        "motionProb_",
                        "x_",
                        "y_",
                        "yaw_",
                };
                String info =
                        "\u0000\u0004\u0000\u0000\u0001\u0004\u0004\u0000\u0000\u0000\u0001\u0001\u0002"
                                +"\u0001\u0003\u0001\u0004\u0001";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                Parser<MotionEstimate> parser = PARSER;
                if (parser == null) {
                    synchronized (MotionEstimate.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                    new GeneratedMessageLite.DefaultInstanceBasedParser<MotionEstimate>(
                                            DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            }
            case GET_MEMOIZED_IS_INITIALIZED: {
                return (byte) 1;
            }
            case SET_MEMOIZED_IS_INITIALIZED: {
                return null;
            }
        }
        throw new UnsupportedOperationException();
    }


    private static final MotionEstimate DEFAULT_INSTANCE = new MotionEstimate();
    static {
        GeneratedMessageLite.registerDefaultInstance(
                MotionEstimate.class, DEFAULT_INSTANCE);
    }

    public static MotionEstimate getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static volatile Parser<MotionEstimate> PARSER;
}
