package es.zaltaren.sdk.error;

/**
 * Roots of the error codes and error property keys that each SDK component extends.
 */
public interface CommonErrorConstant {

    interface Code {
    }

    interface PropertyKey {
    }
}
