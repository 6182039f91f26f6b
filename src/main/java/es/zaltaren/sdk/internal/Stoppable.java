/*
 * Contract for components that can be started and stopped.
 */
package es.zaltaren.sdk.internal;

public interface Stoppable {
    void start();
    void stop();
}
