/*
 * Holds a per-instance enabled flag and one shared, empty holder instance.
 */
package es.zaltaren.sdk.internal;

public final class FeatureFlags {

    public static final FeatureFlagsHolder HOLDER = new FeatureFlagsHolder();

    public boolean enabled;

    public static final class FeatureFlagsHolder {

    }

}
