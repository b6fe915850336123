/*
 * Shares the page-cache keys and the result totals across the deduction services, and runs the
 * loop over tax numbers that may pause for a login page. operate reads the cached work and handles
 * each tax number either straight away or through loginEleClient. When a page has to be shown,
 * loginEleClient writes back only the work still to do and stops the loop. closedCallBack finishes
 * the tax number whose login page closed, then either shows the result or calls operate again for
 * the rest. Subclasses supply their own work through afterLoginDoOperation and report it with
 * setOperationResult2Cache, failResult, fpdkResult and dataSize.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.formplugin.message.service.fpdk.AbstractFpdkService;

/**
 * 扫码登录：works through the tax numbers cached under "deduct_tax_no" ({taxNo: {…work of that tax
 * number…}}). A tax number on the new e-tax channel ("4") is logged in first; when the platform
 * asks for a login page the page opens, the rest stays cached and the run resumes when the page
 * closes. Every tax number ends in afterLoginDoOperation, which the login services override with
 * their own work; results add up in the page cache under "deduct_result" and are shown at the end.
 */
public class DeductionLoginOperateService extends InvoiceOperateService {
    private static Log LOGGER = LogFactory.getLog(DeductionLoginOperateService.class);

    /**
     * Holds an ordered JSON string of work per tax number; tax numbers are removed as they finish.
     */
    public static final String CACHE_TAX_NO = "deduct_tax_no";
    /**
     * Title passed to the result display at the end of a run.
     */
    public static final String CACHE_TITLE = "deduct_title";
    /**
     * JSON totals of successNum, failNum and message, added up across tax numbers and across
     * paused steps.
     */
    public static final String CACHE_RESULT = "deduct_result";

    public DeductionLoginOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin) {
        this(type, currentOrgId, plugin, null);
    }

    public DeductionLoginOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin, Consumer<String> showResult) {
        this.type = type;
        this.currentOrgId = currentOrgId;
        this.plugin = plugin;
        // Without a caller's consumer the gathered result is shown in the standard result view.
        this.showResult = showResult != null ? showResult : title -> {
            if (StringUtils.isNotEmpty(title)) {
                plugin.getPageCache().put(CACHE_TITLE, title);
            }
            DeductionUtils.showResultSelect(plugin);
        };
    }

    @Override
    public void operate() {
        // The title is read at the start and passed on only when the loop finishes without
        // pausing.
        String cache = plugin.getPageCache().get(CACHE_TAX_NO);
        String title = plugin.getPageCache().get(CACHE_TITLE);
        JSONObject cacheJson = StringUtils.isEmpty(cache) ? null : JSONObject.parseObject(cache);
        // A missing or empty cache shows a data-error tip, and no result is shown.
        if (ObjectUtils.isEmpty(cacheJson)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("数据错误,缓存为空。", "DeductionLoginOperateService_0", "imc-rim-formplugin"));
            return;
        }
        // Collects the tax numbers finished in this pass, so that loginEleClient can drop them
        // from the cache if it pauses.
        List<String> handled = new ArrayList<>(cacheJson.size());
        for (Map.Entry<String, Object> entry : cacheJson.entrySet()) {
            String taxNo = entry.getKey();
            JSONObject configObj = cacheJson.getJSONObject(taxNo);
            // A blank tax number is reported as failed with no channel, and the loop goes on.
            if (StringUtils.isBlank(taxNo)) {
                handled.add(taxNo);
                afterLoginDoOperation(null, taxNo, configObj, ResManager.loadKDString("税号为空", "DeductionLoginOperateService_1", "imc-rim-formplugin"));
                continue;
            }
            String dkType = DeductionConstant.getDkType(taxNo);
            LOGGER.info("{}抵扣通道:{}", taxNo, dkType);
            // Only the new e-tax channel has a login of its own; the others go straight on.
            if (!DeductionConstant.DK_TYPE_NEW_ETAX.equals(dkType)) {
                handled.add(taxNo);
                afterLoginDoOperation(dkType, taxNo, configObj, null);
                continue;
            }
            // A true return means a login page is open. The loop stops here, and closedCallBack
            // continues it later.
            if (loginEleClient(cacheJson, handled, taxNo, configObj, dkType)) {
                return;
            }
        }
        // Every tax number is done, so the work cache and the pending login marker are cleared
        // before the result is shown.
        plugin.getPageCache().remove(CACHE_TAX_NO);
        plugin.getPageCache().remove("loginTaxNo");
        showResult.accept(title);
    }

    /**
     * Returns true when a login page was opened: the tax numbers still to do are cached again and
     * the run stops until the page closes.
     */
    public boolean loginEleClient(JSONObject cacheJson, List<String> list, String taxNo, JSONObject configObj, String dkType) {
        // A null org is passed to the service as 0.
        NewEtaxDeductService service = new NewEtaxDeductService(currentOrgId == null ? 0L : currentOrgId);
        JSONObject loginResult = service.login(taxNo);
        if (ResultContant.isSuccess(loginResult)) {
            JSONObject data = loginResult.getJSONObject("data");
            // For example, with a cache of A, B and C where A is done and B needs a page, the
            // cache becomes {B, C} and loginTaxNo is set to B.
            if (service.needOpenLoginPage(data)) {
                data.put("taxNo", taxNo);
                service.showLoginPage(data, plugin, type);
                plugin.getPageCache().put("loginTaxNo", taxNo);
                for (String done : list) {
                    cacheJson.remove(done);
                }
                plugin.getPageCache().put(CACHE_TAX_NO, cacheJson.toJSONString());
                return true;
            }
            // A login that needs no page counts as finished now and runs the work straight away.
            list.add(taxNo);
            afterLoginDoOperation(dkType, taxNo, configObj, null);
        } else {
            list.add(taxNo);
            // The failure text comes from the description, falling back to the generic login
            // failure when the result is null or the description is empty.
            String failMsg = loginResult == null ? ErrorType.ALl_E_LOGIN_FAIL.getName() : loginResult.getString("description");
            afterLoginDoOperation(dkType, taxNo, configObj, StringUtils.isEmpty(failMsg) ? ErrorType.ALl_E_LOGIN_FAIL.getName() : failMsg);
        }
        return false;
    }

    /**
     * The plain login: a failure is counted with its message, a login without failure counts as done.
     */
    @Override
    public void afterLoginDoOperation(String dkType, String taxNo, JSONObject configObj, String failMsg) {
        // The plain login counts each tax number as one item, either failed with its message or
        // succeeded.
        if (StringUtils.isNotEmpty(failMsg)) {
            setOperationResult2Cache(failResult(taxNo, failMsg, 1));
            return;
        }
        JSONObject result = ResultContant.createSuccessJSONObject();
        result.put("successNum", 1);
        result.put("failNum", 0);
        setOperationResult2Cache(result);
    }

    /**
     * The login page closed: the tax number that was logging in is done (logged in when the page
     * returned a result, failed when it was closed without one), then the run goes on with the tax
     * numbers still cached.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only the login page opened with this type as its action id resumes the run.
        if (!StringUtils.equals(type, closedCallBackEvent.getActionId())) {
            return;
        }
        String loginTaxNo = plugin.getPageCache().get("loginTaxNo");
        String cache = plugin.getPageCache().get(CACHE_TAX_NO);
        JSONObject cacheJson = StringUtils.isEmpty(cache) ? new JSONObject() : JSONObject.parseObject(cache);
        // The tax number waiting on the page is removed from the cache before its work runs.
        // Return data from the page means the login happened; a close without return data records
        // 未完成税局登录.
        if (StringUtils.isNotEmpty(loginTaxNo) && cacheJson.containsKey(loginTaxNo)) {
            JSONObject configObj = cacheJson.getJSONObject(loginTaxNo);
            cacheJson.remove(loginTaxNo);
            plugin.getPageCache().put(CACHE_TAX_NO, cacheJson.toJSONString());
            plugin.getPageCache().remove("loginTaxNo");
            afterLoginDoOperation(DeductionConstant.getDkType(loginTaxNo), loginTaxNo, configObj, closedCallBackEvent.getReturnData() != null ? null
                    : ResManager.loadKDString("未完成税局登录。", "DeductionLoginOperateService_3", "imc-rim-formplugin"));
            // When nothing is left, the result is shown here, because operate on an empty cache
            // would show the data-error tip instead.
            if (cacheJson.isEmpty()) {
                plugin.getPageCache().remove(CACHE_TAX_NO);
                showResult.accept(plugin.getPageCache().get(CACHE_TITLE));
                return;
            }
        }
        // Continues with the remaining tax numbers. This is also reached when no pending login is
        // known, and operate then shows its own error if the cache is empty.
        operate();
    }

    /**
     * Adds successNum, failNum and message of one result to the totals kept in the page cache.
     */
    public void setOperationResult2Cache(JSONObject resultParam) {
        // A null result adds nothing to the totals.
        if (resultParam == null) {
            return;
        }
        String cached = plugin.getPageCache().get(CACHE_RESULT);
        JSONObject total = StringUtils.isEmpty(cached) ? new JSONObject() : JSONObject.parseObject(cached);
        // getIntValue reads a missing count as 0. For example, totals of 3/1 plus a result of 2/2
        // give 5/3.
        total.put("successNum", total.getIntValue("successNum") + resultParam.getIntValue("successNum"));
        total.put("failNum", total.getIntValue("failNum") + resultParam.getIntValue("failNum"));
        String message = resultParam.getString("message");
        if (StringUtils.isNotEmpty(message)) {
            // Messages are appended in the order results arrive. Each failResult message ends with
            // a line separator, so the lines stay apart.
            total.put("message", StringUtils.isEmpty(total.getString("message")) ? message : total.getString("message") + message);
        }
        plugin.getPageCache().put(CACHE_RESULT, total.toJSONString());
    }

    /**
     * One failure line "税号：…，message" counted num times.
     */
    protected static JSONObject failResult(String taxNo, String message, int num) {
        // The object starts from the success shape, but successNum 0 and failNum num make it count
        // as a failure in the totals.
        JSONObject result = ResultContant.createSuccessJSONObject();
        result.put("successNum", 0);
        result.put("failNum", num);
        result.put("message", String.format(ResManager.loadKDString("税号：%1$s，%2$s", "DeductionLoginOperateService_2", "imc-rim-formplugin"), taxNo, message)
                + ViewUtil.LINE_SEPARATOR);
        return result;
    }

    /**
     * Runs one deduction message service (AbstractFpdkService) for the tax number and turns its
     * answer into a result of num items.
     */
    protected static JSONObject fpdkResult(String taxNo, String msgType, JSONObject req, int num) {
        // req is changed in place to add the tax number before it is sent.
        req.put("taxNo", taxNo);
        try {
            ApiResult apiResult = AbstractFpdkService.newInstance(msgType).doBusiness(req);
            // A null or unsuccessful answer counts all num items as failed; a null answer gives an
            // empty message.
            if (apiResult != null && apiResult.getSuccess()) {
                JSONObject result = ResultContant.createSuccessJSONObject(apiResult.getData());
                result.put("successNum", num);
                result.put("failNum", 0);
                return result;
            }
            return failResult(taxNo, apiResult == null ? "" : apiResult.getMessage(), num);
        } catch (MsgException e) {
            return failResult(taxNo, e.getErrorMsg(), num);
        }
    }

    /**
     * Number of cached rows ("data") of a tax number, at least one.
     */
    protected static int dataSize(JSONObject configObj) {
        JSONArray data = configObj == null ? null : configObj.getJSONArray("data");
        // A tax number with no cached rows still counts as one item, so it is never left out of
        // the totals.
        return data == null || data.isEmpty() ? 1 : data.size();
    }
}
