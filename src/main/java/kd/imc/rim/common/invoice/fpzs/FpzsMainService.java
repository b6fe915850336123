/*
 * Builds the parameters that invoice-assistant pages work from. A caller stores bill data in the
 * cache under an event code with createEventCode. getCustomParam then merges that data into the
 * params of a page opened with the code, and getBusinessParam turns the merged params into the
 * request passed to the collection services. The user and org helpers supply defaults from the
 * current request context whenever the params have no usable value.
 */
package kd.imc.rim.common.invoice.fpzs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * The parameters of the invoice assistant: the bill and user a page works for (its custom params, or the bill data
 * kept behind an event code), and the business parameters handed to the collection services.
 */
public class FpzsMainService {
    /**
     * Cache keys are this prefix plus the event code, so codes from other features cannot collide
     * with them.
     */
    private static final String EVENT_CODE_CACHE = "fpzs_event_code_";
    public static final String EVENT_CODE = "eventCode";

    private FpzsMainService() {
    }

    /**
     * Keeps the bill data (billType, billNo, billId, resource, ...) for timeout seconds under an event code and returns
     * the code: key when given, else a new one. A page opened with that code as custom param "eventCode" works for
     * that bill.
     */
    public static String createEventCode(JSONObject json, String key, int timeout) {
        // Passing an existing key overwrites the data stored under it; an empty key creates a
        // fresh code.
        String eventCode = StringUtils.isEmpty(key) ? UUID.randomUUID() : key;
        // A null json is stored as "{}", so a later read of the code always parses to an object.
        CacheHelper.put(EVENT_CODE_CACHE + eventCode, json == null ? "{}" : json.toJSONString(), timeout);
        return eventCode;
    }

    /**
     * The page's custom params, with the bill data behind its "eventCode" added where the page has no value, and the
     * sellers of "salerInfo" ([{taxNo, name}]) as the lists "saler_tax_no" and "saler_name".
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getCustomParam(AbstractFormPlugin plugin) {
        // The page's params are copied, so the merged and derived keys never change the view's own
        // map.
        Map<String, Object> params = new LinkedHashMap<>(plugin.getView().getFormShowParameter().getCustomParams());
        Object eventCode = params.get(EVENT_CODE);
        if (eventCode != null) {
            String cached = CacheHelper.get(EVENT_CODE_CACHE + eventCode);
            if (StringUtils.isNotEmpty(cached)) {
                // putIfAbsent lets the page's own values win: a page with billNo "A" and cached
                // billNo "B" keeps "A", while cached keys that the page lacks are added.
                JSON.parseObject(cached).forEach(params::putIfAbsent);
            }
        }
        Object salerInfo = params.get("salerInfo");
        // The seller lists are derived only when "saler_tax_no" is absent, so lists that are
        // already present are left as they are.
        if (salerInfo instanceof List && !params.containsKey("saler_tax_no")) {
            List<String> taxNos = new ArrayList<>(4);
            List<String> names = new ArrayList<>(4);
            for (Object saler : (List<Object>) salerInfo) {
                JSONObject json = (JSONObject) JSON.toJSON(saler);
                // Missing tax numbers or names become "", which keeps the two lists the same
                // length and aligned by index with salerInfo.
                taxNos.add(StringUtils.defaultString(json.getString("taxNo")));
                names.add(StringUtils.defaultString(json.getString("name")));
            }
            params.put("saler_tax_no", taxNos);
            params.put("saler_name", names);
        }
        return params;
    }

    /**
     * What the collection services need to save an invoice for this bill and user: orgId (the current org when not
     * given), userId, rimUser, billId, billNo, billType, entityId, resource, companyInfo, salerInfo, fpzs_pageid
     * (indexPageId) and collect_type.
     */
    public static JSONObject getBusinessParam(Map<String, Object> indexInfo, String collectType) {
        JSONObject param = new JSONObject();
        // Zero or less, including a missing orgId, uses the org of the current request.
        long orgId = BigDecimalUtil.transDecimal(indexInfo.get("orgId")).longValue();
        param.put("orgId", orgId > 0 ? orgId : RequestContext.get().getOrgId());
        param.put("userId", getUserId(indexInfo));
        param.put("rimUser", getRimUser(indexInfo));
        // Only keys with non-null values are copied, so absent bill fields are left out of the
        // request and never sent as null.
        for (String key : new String[]{"billId", "billNo", "billType", "entityId", "resource", "companyInfo", "salerInfo"}) {
            if (indexInfo.get(key) != null) {
                param.put(key, indexInfo.get(key));
            }
        }
        // The assistant page's id travels as "fpzs_pageid" under the "indexPageId" value of the
        // params.
        param.put("fpzs_pageid", indexInfo.get("indexPageId"));
        param.put("collect_type", collectType);
        return param;
    }

    /**
     * The rim user the page works for, 0 when none.
     */
    public static Long getRimUser(Map<String, Object> params) {
        // A missing map or missing key gives 0, not null.
        return params == null ? 0L : BigDecimalUtil.transDecimal(params.get("rim_user")).longValue();
    }

    /**
     * The operator given to the page, else the current user.
     */
    public static Long getUserId(Map<String, Object> params) {
        // A non-positive or missing operator id falls back to the id of the current user.
        long userId = params == null ? 0L : BigDecimalUtil.transDecimal(params.get(InvoiceSaveConstant.OPERATE_USER_ID)).longValue();
        return userId > 0 ? userId : RequestContext.get().getCurrUserId();
    }

    /**
     * The enabled user found by phone (type "3") or by number (any other type): (id, name), or null.
     */
    public static Pair<String, String> getUser(String value, String type) {
        if (StringUtils.isEmpty(value)) {
            return null;
        }
        // Type "3" matches by phone; any other type, including null, matches by user number.
        String field = "3".equals(type) ? "phone" : "number";
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id,name",
                new QFilter[]{new QFilter(field, "=", value).and("enable", "=", "1")});
        return user == null ? null : Pair.of(user.getString("id"), user.getString("name"));
    }
}
