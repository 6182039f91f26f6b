package es.zaltaren.sdk.model;

/**
 * An address of a resource on the dashboard (an image, a model file).
 */
public class URL {

    private final String value;

    public URL(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
