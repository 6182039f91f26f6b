package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.v1.messages.Messages;
import es.zaltaren.sdk.v1.messages.Responses;

/**
 * Defines a message listener for zaltaren messages
 *
 */

public interface MessageListener {

    /**
     * Defines what happens when receive a response
     * @param response Zaltaren response
     */
    void onResponse(Responses.Response response);

    /**
     * Defines what happens when receive a message
     * @param message Zaltaren message
     */
    void onZaltarenMessage(Messages.ZaltarenMessage message);
}
