package es.zaltaren.sdk.internal;

/**
 * Costs added to routing edges, in meters of walking.
 */
public enum CostConstant {
    ALMOST_INFINITE(1000000),
    LEVEL_ADDITIONAL_COST(10);

    public final int value;

    CostConstant(int value) {
        this.value = value;
    }
}
