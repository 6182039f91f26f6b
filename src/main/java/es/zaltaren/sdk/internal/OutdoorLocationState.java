/*
 * Names four outdoor location states: stopped, initializing, started, and no outdoor location.
 */
package es.zaltaren.sdk.internal;

public enum OutdoorLocationState {
    STOPPED,
    INITIALIZING,
    STARTED,
    NO_OUTDOOR_LOCATION
}
