/*
 * Stand-in for the Capacitor host's PluginCall: one call from JavaScript, which keeps its
 * resolution or its error for the host to read.
 */
package com.getcapacitor;

public class PluginCall {

    private boolean keepAlive;
    private boolean resolved;
    private String errorMessage;

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public boolean isKeptAlive() {
        return keepAlive;
    }

    public void resolve() {
        resolved = true;
    }

    public void error(String message) {
        errorMessage = message;
    }

    public boolean isResolved() {
        return resolved;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
