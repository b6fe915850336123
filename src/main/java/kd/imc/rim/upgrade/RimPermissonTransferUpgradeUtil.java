/*
 * Copies role function permissions in perm_rolepermdetail: for each mapping row, every role
 * holding the source entity's source permission item gets a new grant for the target entity and
 * permission item, with the source grant's bizapp and control type. upgrade checks each row and
 * calls transfer. It appends one localized line per row to processInfo and counts failures into
 * the PermResult code. Rows are independent: a row that throws is logged and counted, and the rows
 * saved before it stay saved.
 */
package kd.imc.rim.upgrade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.PermResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 权限项迁移（平台没有迁移方法时的本地实现）：角色的功能权限 perm_rolepermdetail（role 角色、entitytype 实体、
 * permitem 权限项、bizapp 应用、controltype 控制类型）中，有源实体源权限项的角色，补上目标实体的目标权限项。
 */
public class RimPermissonTransferUpgradeUtil {

    private static final Log LOGGER = LogFactory.getLog(RimPermissonTransferUpgradeUtil.class);

    private static final String ROLE_PERM = "perm_rolepermdetail";

    public RimPermissonTransferUpgradeUtil() {
    }

    /**
     * @param mapping 每行：源实体、源权限项、目标实体、目标权限项、控制类型（Long[]，非空时只迁移这些控制类型的授权）
     * @param processInfo 追加每行的处理情况
     * @return 全部行处理成功时 code 为 0，否则为 1
     */
    public PermResult upgrade(List<Object[]> mapping, StringBuilder processInfo) {
        // Counts both incomplete rows and rows whose transfer threw, so a single bad row of ten
        // still makes the code 1.
        int failed = 0;
        // A null mapping skips the loop, appends nothing and returns code 0.
        for (int i = 0; mapping != null && i < mapping.size(); i++) {
            Object[] row = mapping.get(i);
            // Only the first four cells are required; row[4] is optional. A cell is blank when it
            // is null or its toString() is only whitespace.
            if (row == null || row.length < 4 || isBlank(row[0]) || isBlank(row[1]) || isBlank(row[2]) || isBlank(row[3])) {
                // The message numbers rows from 1, so mapping index 0 is reported as row 1.
                processInfo.append(String.format(ResManager.loadKDString("第%1$s行迁移参数不完整；", "RimPermissonTransferUpgradeUtil_0",
                        "imc-rim-formplugin"), i + 1));
                failed++;
                continue;
            }
            try {
                int added = transfer(row);
                processInfo.append(String.format(ResManager.loadKDString("%1$s/%2$s→%3$s/%4$s：新增%5$s个角色授权；",
                        "RimPermissonTransferUpgradeUtil_1", "imc-rim-formplugin"), row[0], row[1], row[2], row[3], added));
            } catch (RuntimeException e) {
                LOGGER.error("权限迁移失败：" + Arrays.toString(row), e);
                processInfo.append(String.format(ResManager.loadKDString("%1$s/%2$s→%3$s/%4$s：迁移失败 %5$s；",
                        "RimPermissonTransferUpgradeUtil_2", "imc-rim-formplugin"), row[0], row[1], row[2], row[3], e.getMessage()));
                failed++;
            }
        }
        return new PermResult(failed == 0 ? 0 : 1);
    }

    /**
     * Returns how many new grants were saved for this row, which upgrade reports as the added
     * count.
     */
    private int transfer(Object[] row) {
        QFilter source = new QFilter("entitytype", "=", row[0].toString()).and("permitem", "=", row[1].toString());
        // The control type filter applies only when row[4] is a non-empty array (a Long[] passes
        // the Object[] check). A missing, empty or non-array cell copies grants of every control
        // type.
        if (row.length > 4 && row[4] instanceof Object[] && ((Object[]) row[4]).length > 0) {
            source.and("controltype", "in", Arrays.asList((Object[]) row[4]));
        }
        DynamicObjectCollection granted = QueryServiceHelper.query(ROLE_PERM, "role,bizapp,controltype", new QFilter[]{source});
        List<DynamicObject> added = new ArrayList<>(granted.size());
        // Roles already queued in this call; a role with several source grants, such as one per
        // control type, gets a single target grant that takes the bizapp and control type of its
        // first source row.
        List<String> roles = new ArrayList<>(granted.size());
        for (DynamicObject grant : granted) {
            String role = grant.getString("role");
            QFilter target = new QFilter("role", "=", grant.get("role")).and("entitytype", "=", row[2].toString())
                    .and("permitem", "=", row[3].toString());
            // The in-memory check runs first and spares a query. It also covers grants queued but
            // not yet saved, which the exists query cannot see.
            if (roles.contains(role) || QueryServiceHelper.exists(ROLE_PERM, new QFilter[]{target})) {
                continue;
            }
            roles.add(role);
            DynamicObject perm = BusinessDataServiceHelper.newDynamicObject(ROLE_PERM);
            perm.set("role", grant.get("role"));
            perm.set("entitytype", row[2].toString());
            perm.set("permitem", row[3].toString());
            perm.set("bizapp", grant.get("bizapp"));
            // The control type is set only when the source grant has one; otherwise the new object
            // keeps its default.
            if (grant.get("controltype") != null) {
                perm.set("controltype", grant.get("controltype"));
            }
            added.add(perm);
        }
        if (!added.isEmpty()) {
            // All new grants for the row go out in one save call; nothing is saved when every role
            // already had the target grant.
            SaveServiceHelper.save(added.toArray(new DynamicObject[0]));
        }
        return added.size();
    }

    private static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }
}
