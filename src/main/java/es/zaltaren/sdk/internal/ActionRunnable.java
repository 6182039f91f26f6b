/*
 * Wraps a DeferredAction so it can be passed wherever a Runnable is expected; run calls its
 * perform method.
 */
package es.zaltaren.sdk.internal;

public class ActionRunnable implements Runnable {
    public final DeferredAction task;

    public ActionRunnable(DeferredAction task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.perform();
    }
}
