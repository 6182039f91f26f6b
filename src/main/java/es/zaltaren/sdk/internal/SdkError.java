/*
 * Holds an error's domain, code, message and extras, copied from a Builder, and carries them
 * across Android parcels. writeToParcel and CREATOR must write and read the same fields in the
 * same order: domain name, code, message, extras.
 */
package es.zaltaren.sdk.internal;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import es.zaltaren.sdk.error.Error;

/**
 * The SDK's own {@link Error}, built from a {@link Builder}.
 */
public class SdkError implements Error {

    private final Domain domain;
    private final int code;
    private final String message;
    private final Bundle extras;

    public SdkError(Builder builder) {
        this.domain = builder.domain;
        this.code = builder.code;
        this.message = builder.message;
        this.extras = builder.extras;
    }

    @Override
    public Domain getDomain() {
        return domain;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public Bundle getExtras() {
        return extras;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The domain is written by its enum name, and a null domain is written as a null string.
        dest.writeString(domain == null ? null : domain.name());
        dest.writeInt(code);
        dest.writeString(message);
        dest.writeBundle(extras);
    }

    public static final Parcelable.Creator<SdkError> CREATOR = new Parcelable.Creator<SdkError>() {
        @Override
        public SdkError createFromParcel(Parcel in) {
            Builder builder = new Builder();
            String domain = in.readString();
            // A name that matches no Domain constant makes valueOf throw IllegalArgumentException.
            builder.domain = domain == null ? null : Domain.valueOf(domain);
            builder.code = in.readInt();
            builder.message = in.readString();
            // The bundle is read with this class's loader, so values of SDK types stored in it can
            // be rebuilt.
            builder.extras = in.readBundle(SdkError.class.getClassLoader());
            return new SdkError(builder);
        }

        @Override
        public SdkError[] newArray(int size) {
            return new SdkError[size];
        }
    };

    @Override
    public String toString() {
        return "SdkError{domain=" + domain + ", code=" + code + ", message='" + message + "'}";
    }

    public static class Builder {
        public Domain domain;
        public int code;
        public String message;
        /**
         * Extras default to an empty bundle, so an error built without setting them returns that
         * bundle from getExtras, not null.
         */
        public Bundle extras = new Bundle();
    }
}
