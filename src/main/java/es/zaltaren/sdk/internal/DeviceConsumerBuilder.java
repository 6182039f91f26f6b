package es.zaltaren.sdk.internal;

/**
 * Device that consumes the positions (model, app package, OS and SDK), sent in the location
 * request message. The message takes the builder itself.
 */
public final class DeviceConsumerBuilder {
    private String model = "";
    private String packageName = "";
    private String os = "";
    private String sdk = "";

    public static DeviceConsumerBuilder newBuilder() {
        return new DeviceConsumerBuilder();
    }

    public DeviceConsumerBuilder model(String model) {
        this.model = model;
        return this;
    }

    public DeviceConsumerBuilder packageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    public DeviceConsumerBuilder os(String os) {
        this.os = os;
        return this;
    }

    public DeviceConsumerBuilder sdk(String sdk) {
        this.sdk = sdk;
        return this;
    }
}
