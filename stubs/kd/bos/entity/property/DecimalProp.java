// Stand-in for the host platform (not the real platform): a decimal field of an entity type, with its scale.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DecimalProp implements IDataEntityProperty {
    private final String name;
    private final int scale;

    public DecimalProp(String name, int scale) {
        this.name = name;
        this.scale = scale;
    }

    @Override
    public String getName() {
        return name;
    }

    public int getScale() {
        return scale;
    }

    @Override
    public String toString() {
        return name;
    }
}
