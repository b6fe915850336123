package kd.imc.rim.common.utils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 收票用户（rim_user）：来源系统的用户在收票中的身份
 */
public class RimUserService {
    private static final String ENTITY = "rim_user";

    /**
     * 来源系统用户的 openid：租户、账套、来源和来源用户确定唯一值
     */
    public static String getOpenid(RequestContext ctx, String resource, String extendUserId) {
        return MD5.md5Hex(ctx.getTenantId() + '|' + ctx.getAccountId() + '|' + resource + '|' + extendUserId);
    }

    /**
     * 按 openid 找收票用户，没有时新建，返回其id
     */
    public static Long createRimUser(String extendUserId, String resource, String userType, String openId, String name) {
        DynamicObject exist = QueryServiceHelper.queryOne(ENTITY, "id", new QFilter("openid", "=", openId).toArray());
        if (exist != null) {
            return exist.getLong("id");
        }
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        user.set("openid", openId);
        user.set("extend_user_id", extendUserId);
        user.set("resource", resource);
        user.set("user_type", userType);
        user.set("name", name);
        user.set("user", RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[]{user});
        return user.getLong("id");
    }
}
