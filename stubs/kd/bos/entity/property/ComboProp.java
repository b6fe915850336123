// Stand-in for the host platform (not the real platform): a combo field of an entity type, with its items (value -> name).
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp implements IDataEntityProperty {
    private final String name;
    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp() {
        this(null);
    }

    public ComboProp(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    @Override
    public String toString() {
        return name;
    }
}
