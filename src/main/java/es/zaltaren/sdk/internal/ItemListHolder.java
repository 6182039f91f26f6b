/*
 * Holds a mutable list of Item that starts empty rather than null.
 */
package es.zaltaren.sdk.internal;

import java.util.ArrayList;
import java.util.List;

public class ItemListHolder {
    public List<Item> items = new ArrayList<>();
}
