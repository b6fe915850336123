// Stand-in for the host platform (not the real platform): a multi-language text field of an entity type.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MuliLangTextProp implements IDataEntityProperty {
    private final String name;

    public MuliLangTextProp(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
