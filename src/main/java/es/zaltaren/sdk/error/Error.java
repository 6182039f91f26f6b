package es.zaltaren.sdk.error;

import android.os.Bundle;
import android.os.Parcelable;

/**
 * An error reported by the SDK: a domain, a numeric code, a message and optional extras.
 */
public interface Error extends Parcelable {

    enum Domain {
        LOCATION,
        INTERNAL,
        ROUTE,
        COMMUNICATION
    }

    Domain getDomain();

    int getCode();

    String getMessage();

    Bundle getExtras();
}
