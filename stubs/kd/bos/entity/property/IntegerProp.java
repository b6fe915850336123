// Stand-in for the host platform (not the real platform): an integer field of an entity type.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class IntegerProp implements IDataEntityProperty {
    private final String name;

    public IntegerProp() {
        this(null);
    }

    public IntegerProp(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
