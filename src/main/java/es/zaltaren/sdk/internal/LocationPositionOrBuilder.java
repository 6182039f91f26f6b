package es.zaltaren.sdk.internal;

import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Read side of {@link LocationPosition}, as protobuf-lite generates it.
 */
public interface LocationPositionOrBuilder extends MessageLiteOrBuilder {
}
