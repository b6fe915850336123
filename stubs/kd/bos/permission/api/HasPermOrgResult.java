// Stand-in for the host platform (not the real platform): the orgs a user has a permission in: all of them, or those the
// scenario's settings "permission.orgs" list.
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.host.Host;

public class HasPermOrgResult {
    private static final String ORGS = "permission.orgs";

    public List<Long> getHasPermOrgs() {
        List<Long> orgs = new ArrayList<>();
        if (Host.SETTINGS.get(ORGS) instanceof List) {
            // the scenario's settings "permission.orgs": the only orgs the user has the permission in
            for (Object id : (List<?>) Host.SETTINGS.get(ORGS)) {
                orgs.add(Long.valueOf(String.valueOf(id)));
            }
            return orgs;
        }
        for (DynamicObject org : Host.STORE.table("bos_org").values()) {
            orgs.add(org.getLong("id"));
        }
        return orgs;
    }

    public boolean hasAllOrgPerm() {
        return !(Host.SETTINGS.get(ORGS) instanceof List);
    }
}
