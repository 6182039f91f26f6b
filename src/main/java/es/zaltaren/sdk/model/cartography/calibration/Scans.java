package es.zaltaren.sdk.model.cartography.calibration;

import es.zaltaren.sdk.model.location.CartesianCoordinate;

import java.util.List;
import java.util.Map;

/**
 * Calibration scans of a floor grouped in square cells: per cell, the mean RSSI of each emitter.
 */
public class Scans {
    private final String floorIdentifier;
    private final float cellSize;
    private final List<Cell> cells;

    public Scans(String floorIdentifier, float cellSize, List<Cell> cells) {
        this.floorIdentifier = floorIdentifier;
        this.cellSize = cellSize;
        this.cells = cells;
    }

    public String getFloorIdentifier() {
        return floorIdentifier;
    }

    public float getCellSize() {
        return cellSize;
    }

    public List<Cell> getCells() {
        return cells;
    }

    public static class Cell {
        private final CartesianCoordinate center;
        private final Map<String, Float> rssi;

        public Cell(CartesianCoordinate center, Map<String, Float> rssi) {
            this.center = center;
            this.rssi = rssi;
        }

        public CartesianCoordinate getCenter() {
            return center;
        }

        /**
         * Mean RSSI (dBm) by emitter id (Wi-Fi BSSID or BLE beacon key).
         */
        public Map<String, Float> getRssi() {
            return rssi;
        }
    }
}
