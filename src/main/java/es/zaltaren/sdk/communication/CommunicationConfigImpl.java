/*
 * Holds the NetworkOptions given at construction and returns them unchanged; the constructor
 * requires the concrete NetworkOptionsImpl, but the getter exposes only the interface.
 */
package es.zaltaren.sdk.communication;

import es.zaltaren.sdk.configuration.network.NetworkOptions;
import es.zaltaren.sdk.configuration.network.NetworkOptionsImpl;

public class CommunicationConfigImpl implements CommunicationConfig {
    private final NetworkOptions networkOptions;

    public CommunicationConfigImpl(NetworkOptionsImpl networkOptions) {
        this.networkOptions = networkOptions;
    }

    @Override
    public NetworkOptions getNetworkOptions() {
        return networkOptions;
    }
}
