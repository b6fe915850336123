// Stand-in for the host platform (not the real platform): application parameters, read from the store's bos_app_param
// rows {app, org, name, value}; a row of the org wins over a row without org (org 0 or empty).
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.host.Host;

public class SystemParamServiceHelper {
    public static Object loadAppParameterFromCache(AppParam param, String name) {
        Object common = null;
        for (DynamicObject row : Host.STORE.table("bos_app_param").values()) {
            if (!String.valueOf(name).equals(row.getString("name"))
                    || (row.get("app") != null && !row.getString("app").equals(param.getAppId()))) {
                continue;
            }
            long org = row.get("org") == null ? 0L : row.getLong("org");
            if (param.getOrgId() != null && org == param.getOrgId()) {
                return row.get("value");
            }
            if (org == 0L) {
                common = row.get("value");
            }
        }
        return common;
    }
}
