package es.zaltaren.sdk.communication;

import es.zaltaren.sdk.configuration.network.NetworkOptions;

/**
 * Fetch behaviour of one CommunicationManager call.
 */
public interface CommunicationConfig {
    NetworkOptions getNetworkOptions();
}
