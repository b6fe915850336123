// Stand-in for the host platform (not the real platform): an application's description.
package kd.bos.entity;

import kd.bos.dataentity.entity.OrmLocaleValue;

public class AppInfo {
    private final OrmLocaleValue name;

    public AppInfo(String name) {
        this.name = new OrmLocaleValue(name);
    }

    public OrmLocaleValue getName() {
        return name;
    }
}
