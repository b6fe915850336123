// Stand-in for the host platform (not the real platform): the orgs a user has a permission in: all of them.
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.host.Host;

public class HasPermOrgResult {
    public List<Long> getHasPermOrgs() {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject org : Host.STORE.table("bos_org").values()) {
            orgs.add(org.getLong("id"));
        }
        return orgs;
    }

    public boolean hasAllOrgPerm() {
        return true;
    }
}
