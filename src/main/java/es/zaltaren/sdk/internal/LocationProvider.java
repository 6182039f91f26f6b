package es.zaltaren.sdk.internal;

/**
 * Where the positions of a location request message are computed.
 */
public enum LocationProvider {
    INPHONE
}
