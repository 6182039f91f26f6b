/*
 * A map point tagged with an integer id. Two nodes are equal only when they have the same class,
 * equal Point fields and the same id. The hash folds the id into Point's hash as 31 * hash + id.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.model.cartography.Point;

public class DefaultNode extends Point {

    public final int id;

    public DefaultNode(int id, Point point) {
        super(point);
        this.id = id;
    }

    public int getId() {
        return id;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        // Comparing exact classes instead of using instanceof means a subclass instance never
        // equals a DefaultNode, which keeps equals symmetric.
        if (object == null || DefaultNode.class != object.getClass()) return false;
        if (!super.equals(object)) return false;

        DefaultNode that = (DefaultNode) object;

        return id == that.id;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + id;
        return result;
    }

    @Override
    public String toString() {
        return "DefaultNode{"
                + "id=" + id
                + "} " + super.toString();
    }
}
