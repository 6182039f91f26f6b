package es.zaltaren.sdk.internal;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class LocationPosition
        extends GeneratedMessageLite<LocationPosition, LocationPosition.LocationPositionBuilder>
        implements LocationPositionOrBuilder {

    public static final int BUILDINGIDENTIFIER_FIELD_NUMBER = 1;
    public static final int CARTESIANCOORDINATE_FIELD_NUMBER = 3;
    public static final int COORDINATE_FIELD_NUMBER = 4;
    public static final int FLOORIDENTIFIER_FIELD_NUMBER = 2;
    private static volatile Parser<LocationPosition> PARSER;
    private static final LocationPosition DEFAULT_INSTANCE;
    private long buildingIdentifier_;
    private CartesianCoordinateMessage cartesianCoordinate_;
    private GeoCoordinate coordinate_;
    private long floorIdentifier_;

    public static final class LocationPositionBuilder
            extends GeneratedMessageLite.Builder<LocationPosition, LocationPositionBuilder>
            implements LocationPositionOrBuilder {
        public LocationPositionBuilder() {
            super(LocationPosition.DEFAULT_INSTANCE);
        }

        public LocationPositionBuilder setBuildingIdentifier(long buildingIdentifier) {
            copyOnWrite();
            LocationPosition.setBuildingIdentifier(this.instance, buildingIdentifier);
            return this;
        }

        public LocationPositionBuilder setCartesianCoordinate(CartesianCoordinateMessage cartesianCoordinate) {
            copyOnWrite();
            LocationPosition.setCartesianCoordinate(this.instance, cartesianCoordinate);
            return this;
        }

        public LocationPositionBuilder setCoordinate(GeoCoordinate geoCoordinate) {
            copyOnWrite();
            LocationPosition.setCoordinate(this.instance, geoCoordinate);
            return this;
        }

        public LocationPositionBuilder setFloorIdentifier(long floorIdentifier) {
            copyOnWrite();
            LocationPosition.setFloorIdentifier(this.instance, floorIdentifier);
            return this;
        }
    }

    @Override
    public final Object dynamicMethod(MethodToInvoke methodToInvoke, Object arg0, Object arg1) {
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new LocationPosition();
            case NEW_BUILDER:
                return new LocationPositionBuilder();
            case BUILD_MESSAGE_INFO:
                Object[] objArr = {"buildingIdentifier_", "floorIdentifier_", "cartesianCoordinate_", "coordinate_"};
                return newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0004\u0000\u0000\u0001\u0004\u0004\u0000\u0000\u0000\u0001\u0003\u0002\u0003\u0003\t\u0004\t", objArr);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<LocationPosition> parser = PARSER;
                if (parser == null) {
                    synchronized (LocationPosition.class) {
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
        LocationPosition locationPosition = new LocationPosition();
        DEFAULT_INSTANCE = locationPosition;
        GeneratedMessageLite.registerDefaultInstance(LocationPosition.class, locationPosition);
    }

    public static void setBuildingIdentifier(LocationPosition locationPosition, long buildingIdentifier) {
        locationPosition.buildingIdentifier_ = buildingIdentifier;
    }

    public static void setFloorIdentifier(LocationPosition locationPosition, long floorIdentifier) {
        locationPosition.floorIdentifier_ = floorIdentifier;
    }

    public static void setCartesianCoordinate(LocationPosition locationPosition, CartesianCoordinateMessage cartesianCoordinate) {
        locationPosition.getClass();

        cartesianCoordinate.getClass();
        locationPosition.cartesianCoordinate_ = cartesianCoordinate;
    }

    public static void setCoordinate(LocationPosition locationPosition, GeoCoordinate geoCoordinate) {
        locationPosition.getClass();

        geoCoordinate.getClass();
        locationPosition.coordinate_ = geoCoordinate;
    }

    public static LocationPosition getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static LocationPositionBuilder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }
}
