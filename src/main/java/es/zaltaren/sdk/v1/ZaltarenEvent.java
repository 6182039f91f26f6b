package es.zaltaren.sdk.v1;

import es.zaltaren.sdk.model.cartography.Circle;

import java.util.Map;

/**
 * An event of a building: it triggers inside the trigger circle and converts inside the
 * conversion circle or area.
 */
public class ZaltarenEvent {
    private int id;
    public String name;
    public String info;
    public ZaltarenConversionArea conversionArea;
    public Map<String, String> customFields;
    public Circle trigger;
    public Circle conversion;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "ZaltarenEvent{id=" + id + ", name=" + name + "}";
    }
}
