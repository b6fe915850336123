// Stand-in for the host platform (not the real platform): an organisation field of an entity type, with its
// organisation function (a scenario's metadata gives it as "org:<function>").
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class OrgProp implements IDataEntityProperty {
    private final String name;
    private final String orgFunc;

    public OrgProp() {
        this(null, null);
    }

    public OrgProp(String name, String orgFunc) {
        this.name = name;
        this.orgFunc = orgFunc;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getOrgFunc() { return orgFunc; }

    @Override
    public String toString() {
        return name;
    }
}
