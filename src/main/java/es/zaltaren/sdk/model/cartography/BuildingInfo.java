package es.zaltaren.sdk.model.cartography;

import java.util.Map;

import es.zaltaren.sdk.model.location.Angle;
import es.zaltaren.sdk.model.location.Coordinate;

/**
 * A building with the information the dashboard keeps about it: its custom fields and whether it
 * has been calibrated for positioning.
 */
public class BuildingInfo extends Building {

    private final Map<String, String> customFields;
    private final boolean calibrated;

    public BuildingInfo(String identifier, String name, Dimensions dimensions, Coordinate center, Angle rotation,
                        Map<String, String> customFields, boolean calibrated) {
        super(identifier, name, dimensions, center, rotation);
        this.customFields = customFields;
        this.calibrated = calibrated;
    }

    public Map<String, String> getCustomFields() {
        return customFields;
    }

    public boolean getCalibrated() {
        return calibrated;
    }
}
