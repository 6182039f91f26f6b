/*
 * Wraps a list of device locations, built through a builder whose list defaults to a new empty
 * ArrayList.
 */
package es.zaltaren.sdk.model.realtime;

import java.util.ArrayList;
import java.util.List;

import es.zaltaren.sdk.model.location.Location;

/**
 * Realtime positions of the devices of a building.
 */
public class RealTimeData {
    private final List<Location> locations;

    private RealTimeData(Builder builder) {
        // Keeps the builder's list reference, so getLocations is empty but not null when locations
        // was never called, and a list passed in shares later changes.
        this.locations = builder.locations;
    }

    public List<Location> getLocations() {
        return locations;
    }

    public static class Builder {
        private List<Location> locations = new ArrayList<>();

        public Builder locations(List<Location> locations) {
            this.locations = locations;
            return this;
        }

        public RealTimeData build() {
            return new RealTimeData(this);
        }
    }
}
