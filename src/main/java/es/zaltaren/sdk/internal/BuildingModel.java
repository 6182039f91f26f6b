package es.zaltaren.sdk.internal;

import java.util.Date;

import es.zaltaren.sdk.model.URL;

/**
 * The positioning model of a building as the MODEL endpoint describes it: which calibration model
 * is current, when it was trained and where its file is.
 */
public class BuildingModel {
    private final String buildingId;
    private final String calibrationModelId;
    private final Date updatedAt;
    private final URL downloadUrl;

    public BuildingModel(CalibrationModelBuilder builder) {
        buildingId = builder.buildingId;
        calibrationModelId = builder.calibrationModelId;
        updatedAt = builder.updatedAt;
        downloadUrl = builder.downloadUrl;
    }

    public String getBuildingId() {
        return buildingId;
    }

    public String getCalibrationModelId() {
        return calibrationModelId;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Null when the building has no calibration model.
     */
    public URL getDownloadUrl() {
        return downloadUrl;
    }

    public static class CalibrationModelBuilder {
        public String buildingId;
        public URL serverUrl;
        public String calibrationModelId;
        public Date updatedAt;
        public URL downloadUrl;

        public CalibrationModelBuilder() {
        }
    }
}
