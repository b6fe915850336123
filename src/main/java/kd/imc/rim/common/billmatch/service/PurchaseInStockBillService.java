/*
 * Fetches purchase in-stock bills from the source ERP page by page. The base URL is fixed when the
 * instance is built, taken from the parameter configuration or from the deployment fallback.
 * queryPurchaseInStockBills posts the date range and page with the configured token, and
 * extractBillList and isLastPage read the rows and paging from what it returns. Every failure is
 * reduced to a null result, which the helpers treat as an empty last page.
 */
package kd.imc.rim.common.billmatch.service;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.config.client.util.ConfigUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.utils.HttpUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 来源ERP的采购入库单查询（按入库日期分页）。地址取参数配置 rim_bill_match.instock_url（未配置时取部署配置
 * instock.url），口令 rim_bill_match.instock_token 放在请求头 accessToken。
 * 应答：{status, message, data {rows:[入库单…], lastPage, totalCount}}。
 */
public class PurchaseInStockBillService {

    private static final Log LOGGER = LogFactory.getLog(PurchaseInStockBillService.class);
    private static final String CONFIG_TYPE = "rim_bill_match";
    private static final String QUERY_PATH = "/purchase/instock/query";

    private final String baseUrl;

    public PurchaseInStockBillService() {
        this(ImcConfigUtil.getValue(CONFIG_TYPE, "instock_url"));
    }

    private PurchaseInStockBillService(String configuredUrl) {
        // A blank parameter falls back to the deployment value; a configured value is trimmed
        // first.
        String url = StringUtils.isBlank(configuredUrl) ? ConfigUtils.getConfigValue("instock.url") : configuredUrl.trim();
        // One trailing slash is removed, so QUERY_PATH, which starts with a slash, joins without
        // doubling it.
        this.baseUrl = StringUtils.removeEnd(url, "/");
    }

    /**
     * 单元测试环境用的实例：地址取 rim_bill_match.instock_unitest_url（未配置时同正式实例）
     */
    public static PurchaseInStockBillService newUnitTestInstance() {
        String url = ImcConfigUtil.getValue(CONFIG_TYPE, "instock_unitest_url");
        // A blank test URL yields an instance built exactly like the public constructor.
        return StringUtils.isBlank(url) ? new PurchaseInStockBillService() : new PurchaseInStockBillService(url);
    }

    /**
     * 查询入库日期在 [startDate, endDate]（yyyy-MM-dd）内的采购入库单的第 pageNo 页；调用失败返回 null
     */
    public JSONObject queryPurchaseInStockBills(String startDate, String endDate, int pageNo, int pageSize) {
        // A base URL missing from both sources is only reported here, when a query is attempted.
        if (StringUtils.isBlank(baseUrl)) {
            LOGGER.error("未配置采购入库单接口地址");
            return null;
        }
        JSONObject body = new JSONObject(true);
        body.put("startDate", startDate);
        body.put("endDate", endDate);
        body.put("pageNo", pageNo);
        body.put("pageSize", pageSize);
        Map<String, String> headers = new HashMap<>(2);
        // The token is read on every call, so a changed configuration applies without building a
        // new instance.
        headers.put("accessToken", ImcConfigUtil.getValue(CONFIG_TYPE, "instock_token"));
        try {
            String text = HttpUtil.doPostJson(baseUrl + QUERY_PATH, null, headers, body.toJSONString());
            JSONObject result = StringUtils.isBlank(text) ? null : JSON.parseObject(text);
            // A blank body, a body that parses to null, or one whose status is false or absent all
            // give null, with the raw text logged.
            if (result == null || !result.getBooleanValue("status")) {
                LOGGER.error("查询采购入库单失败：{}", text);
                return null;
            }
            return result;
        } catch (RuntimeException e) {
            // Parse errors and any transport errors thrown as runtime exceptions are also returned
            // as null.
            LOGGER.error("查询采购入库单失败", e);
            return null;
        }
    }

    public JSONArray extractBillList(JSONObject result) {
        JSONObject data = result == null ? null : result.getJSONObject("data");
        return data == null ? null : data.getJSONArray("rows");
    }

    /**
     * 没有分页信息时按最后一页处理
     */
    public boolean isLastPage(JSONObject result) {
        JSONObject data = result == null ? null : result.getJSONObject("data");
        // True unless lastPage is explicitly false, so a null result or missing paging ends a page
        // loop instead of repeating it.
        return data == null || !Boolean.FALSE.equals(data.getBoolean("lastPage"));
    }
}
