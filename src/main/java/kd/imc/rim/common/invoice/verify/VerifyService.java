/*
 * Copies buyer and seller parties from a business request into the verification parameter, as
 * arrays of {name, taxNo} under companyInfo and salerInfo. Both public methods delegate to one
 * helper. The helper prefers a party array supplied in the request and otherwise builds a single
 * party from the flat name and tax number fields.
 */
package kd.imc.rim.common.invoice.verify;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;

/**
 * 合规校验的参数：把业务方请求中的购方、销方信息转为校验参数的 companyInfo、salerInfo（[{taxNo, name}]）。
 */
public class VerifyService {

    private VerifyService() {
    }

    /**
     * 购方：请求的 companyInfo 数组优先，否则用 buyerName、buyerTaxNo（都没有时不放，购方不校验）
     */
    public static void convertBuyerInfo(JSONObject request, JSONObject verifyParam) {
        putParties(request, verifyParam, "companyInfo", "buyerName", "buyerTaxNo");
    }

    /**
     * 销方：请求的 salerInfo 数组优先，否则用 salerName、salerTaxNo（都没有时不放，销方不校验）
     */
    public static void convertSalerInfo(JSONObject request, JSONObject verifyParam) {
        putParties(request, verifyParam, "salerInfo", "salerName", "salerTaxNo");
    }

    /**
     * Party entries with neither a name nor a tax number are dropped, and the flat fields are used
     * only when no entry survives. Example: salerInfo is [{}] and salerName is " ACME ", so the
     * array becomes [{name:"ACME", taxNo:null}].
     */
    private static void putParties(JSONObject request, JSONObject verifyParam, String listKey, String nameKey, String taxNoKey) {
        if (request == null || verifyParam == null) {
            return;
        }
        JSONArray parties = new JSONArray();
        Object given = request.get(listKey);
        if (given instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) given).size(); i++) {
                JSONObject party = ((JSONArray) given).getJSONObject(i);
                if (party != null && (StringUtils.isNotBlank(party.getString("name")) || StringUtils.isNotBlank(party.getString("taxNo")))) {
                    parties.add(party(party.getString("name"), party.getString("taxNo")));
                }
            }
        }
        if (parties.isEmpty() && (StringUtils.isNotBlank(request.getString(nameKey)) || StringUtils.isNotBlank(request.getString(taxNoKey)))) {
            parties.add(party(request.getString(nameKey), request.getString(taxNoKey)));
        }
        // When nothing was found the key is not written, so any value already in verifyParam
        // stays. With no key at all, VerifyUtil does not compare that party.
        if (!parties.isEmpty()) {
            verifyParam.put(listKey, parties);
        }
    }

    private static JSONObject party(String name, String taxNo) {
        JSONObject party = new JSONObject();
        party.put("name", StringUtils.trimToNull(name));
        party.put("taxNo", StringUtils.trimToNull(taxNo));
        return party;
    }
}
