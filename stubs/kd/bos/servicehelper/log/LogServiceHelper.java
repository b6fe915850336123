// Stand-in for the host platform (not the real platform): the operation log. A log entry becomes a bos_log row in the
// in-memory store and is printed.
package kd.bos.servicehelper.log;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.host.Host;

public class LogServiceHelper {
    public static void addLog(AppLogInfo info) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_log");
        log.set("bizappid", info.getBizAppID());
        log.set("bizobjid", info.getBizObjID());
        log.set("org", info.getOrgID());
        log.set("user", info.getUserID());
        log.set("opname", info.getOpName());
        log.set("opdescription", info.getOpDescription());
        log.set("optime", info.getOpTime());
        SaveServiceHelper.save(new DynamicObject[]{log});
        Host.print("[oplog] " + info.getBizObjID() + " " + info.getOpName()
                + (info.getOpDescription() == null ? "" : ": " + info.getOpDescription()));
    }
}
