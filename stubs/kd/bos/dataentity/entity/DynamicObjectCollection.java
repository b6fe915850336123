// Stand-in for the host platform (not the real platform): a list of data entities (entry rows or query rows).
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.entity.MainEntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final MainEntityType rowType;
    private final DynamicObject parent;

    public DynamicObjectCollection() {
        this(new MainEntityType(""), null);
    }

    public DynamicObjectCollection(MainEntityType rowType, DynamicObject parent) {
        this.rowType = rowType;
        this.parent = parent;
    }

    public DynamicObjectCollection(MainEntityType rowType, DynamicObject parent, Collection<DynamicObject> rows) {
        this(rowType, parent);
        addAll(rows);
    }

    public MainEntityType getRowType() {
        return rowType;
    }

    public DynamicObject getParent() {
        return parent;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        if (row != null && parent != null) {
            row.setParent(parent);
        }
        if (row != null && !row.values().containsKey("seq")) {
            row.values().put("seq", size() + 1);
        }
        return super.add(row);
    }
}
