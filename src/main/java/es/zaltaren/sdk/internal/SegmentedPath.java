/*
 * Mutable holder for a list of floor changes that starts empty; toString prints the list's size
 * and its items.
 */
package es.zaltaren.sdk.internal;

import java.util.ArrayList;
import java.util.List;

public class SegmentedPath {
    public List<FloorChange> floorChanges = new ArrayList<>();

    public String toString() {
        return "FloorChanges{" + "size=" + this.floorChanges.size() + ',' + "floorChanges=" + this.floorChanges + '}';
    }
}
