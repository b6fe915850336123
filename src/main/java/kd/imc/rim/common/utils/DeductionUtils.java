/*
 * Validates the deduction fields of imported invoices and the tax numbers of smart-selection
 * schemes, reads the statistics status from the deduction channel, parses yyyyMM tax periods and
 * shows selection results. Every channel decision starts from DeductionConstant.getDkType for the
 * tax number. showResultSelect reads a tally and a title that other code stores in the page cache
 * under RESULT_CACHE_KEY and TITLE_CACHE_KEY. It removes both keys after display, so it belongs
 * after the selection work has finished, and the next run starts counting from zero.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.message.exception.MsgException;

/**
 * 抵扣相关的校验和结果展示
 */
public class DeductionUtils {

    /** 页面缓存：勾选操作的累计结果 {successNum, failNum, message} */
    public static final String RESULT_CACHE_KEY = "deduct_result";

    /** 页面缓存：结果标题 */
    public static final String TITLE_CACHE_KEY = "deduct_title";

    /**
     * Allowed codes are matched as exact strings, so a value with spaces or a form such as "1.0"
     * fails the check.
     */
    private static final List<String> PURPOSES = Arrays.asList("1", "2", "3", "4");
    private static final List<String> NOT_DEDUCTIBLE_TYPES = Arrays.asList("1", "2", "3", "4", "5");
    /**
     * These flag values mark an invoice as already selected, so it must then carry both a tax
     * period and a purpose.
     */
    private static final List<String> SELECTED_FLAGS = Arrays.asList("1", "2", "3");

    /**
     * 导入发票的抵扣字段：用途取值、不抵扣原因、已勾选发票的所属期。通过为 null，否则为原因。
     */
    public static String checkDeductionFiled(JSONObject invoice) {
        // The rules run in order and the first failure wins. An empty purpose passes the first
        // rule, and purpose "2" is checked before the flag rules. Example: purpose "2" with a null
        // not_deductible_type returns DeductionUtils_1, even when the tax period is also missing.
        String purpose = invoice.getString("deduction_purpose");
        String notDeductibleType = invoice.getString("not_deductible_type");
        String authenticateFlag = invoice.getString("authenticate_flag");
        if (StringUtils.isNotEmpty(purpose) && !PURPOSES.contains(purpose)) {
            return ResManager.loadKDString("抵扣用途只能为1、2、3、4。", "DeductionUtils_0", "imc-rim-common");
        }
        if ("2".equals(purpose) && !NOT_DEDUCTIBLE_TYPES.contains(notDeductibleType)) {
            return ResManager.loadKDString("抵扣用途为不抵扣时，不抵扣原因只能为1至5。", "DeductionUtils_1", "imc-rim-common");
        }
        // Any flag outside the list, including null, skips both remaining rules. Example: flag "1"
        // with a non-blank tax_period and an empty purpose returns DeductionUtils_3.
        if (SELECTED_FLAGS.contains(authenticateFlag)) {
            Object taxPeriod = invoice.get("tax_period");
            if (taxPeriod == null || StringUtils.isBlank(taxPeriod.toString())) {
                return ResManager.loadKDString("已勾选的发票，抵扣税期不能为空。", "DeductionUtils_2", "imc-rim-common");
            }
            if (StringUtils.isEmpty(purpose)) {
                return ResManager.loadKDString("已勾选的发票，抵扣用途不能为空。", "DeductionUtils_3", "imc-rim-common");
            }
        }
        return null;
    }

    /**
     * 当期统计表已生成或已确认时为 true（勾选被锁定）；通道不支持或查询失败时为 false
     */
    public static boolean checkStatisticsStatus(String taxNo, Long orgId) {
        DeductService service = DeductServiceFactory.newInstanceForDeduct(DeductionConstant.getDkType(taxNo), orgId);
        // A channel with no service, which includes an unconfigured tax number, reads as not
        // locked, and so does a failed call below. False therefore does not show that the period
        // is open.
        if (service == null) {
            return false;
        }
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        JSONObject result = service.getTaxPeriod(param);
        if (!ResultContant.isSuccess(result) || result.getJSONObject("data") == null) {
            return false;
        }
        String status = result.getJSONObject("data").getString("statisticStatus");
        return "1".equals(status) || "2".equals(status);
    }

    /**
     * 智能勾选方案的税号：未配置抵扣通道或通道不支持（只支持 4、5）时在 message 中追加一行
     */
    public static void checkTaxStatus(List<String> taxNos, StringBuilder message, String name) {
        for (String taxNo : taxNos) {
            if (StringUtils.isBlank(taxNo)) {
                continue;
            }
            String dkType = DeductionConstant.getDkType(taxNo);
            // Each problem tax number adds one line ending in LINE_SEPARATOR. Supported channels
            // add nothing, so the caller reads the whole accumulated message afterwards.
            if (StringUtils.isBlank(dkType)) {
                message.append(String.format(ResManager.loadKDString("方案“%1$s”：税号%2$s未配置抵扣通道。", "DeductionUtils_4",
                        "imc-rim-common"), name, taxNo)).append(ViewUtil.LINE_SEPARATOR);
            } else if (!DeductionConstant.DK_TYPE_NEW_ETAX.equals(dkType) && !DeductionConstant.DK_TYPE_LEQI.equals(dkType)) {
                message.append(String.format(ResManager.loadKDString("方案“%1$s”：税号%2$s的抵扣通道“%3$s”不支持智能勾选。", "DeductionUtils_5",
                        "imc-rim-common"), name, taxNo, DeductionConstant.getDkTypeName(dkType))).append(ViewUtil.LINE_SEPARATOR);
            }
        }
    }

    /**
     * 接口的税款所属期 yyyyMM，转为当月第一天；为空或格式不对时抛参数错误
     */
    public static Date getParamTaxPeriod(String taxPeriod) {
        if (StringUtils.isEmpty(taxPeriod)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("税款所属期不能为空。", "DeductionUtils_6", "imc-rim-common"));
        }
        if (!DateUtils.matchyyyyMM(taxPeriod)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(
                    ResManager.loadKDString("税款所属期%s格式错误，正确格式为yyyyMM。", "DeductionUtils_7", "imc-rim-common"), taxPeriod));
        }
        return DateUtils.stringToDate(taxPeriod, "yyyyMM");
    }

    /**
     * 乐企通道（5）实时返回勾选结果，其余通道异步
     */
    public static boolean isSyncSelect(String taxNo) {
        // An unconfigured tax number gives a blank channel and so counts as asynchronous.
        return DeductionConstant.DK_TYPE_LEQI.equals(DeductionConstant.getDkType(taxNo));
    }

    /**
     * 展示页面缓存中累计的勾选结果，然后清除
     */
    public static void showResultSelect(AbstractFormPlugin plugin) {
        IPageCache pageCache = plugin.getPageCache();
        String title = pageCache.get(TITLE_CACHE_KEY);
        String cache = pageCache.get(RESULT_CACHE_KEY);
        // A missing cache entry gives zero counts and no message, so the summary shows 0 successes
        // and 0 failures as a success notification.
        JSONObject result = StringUtils.isEmpty(cache) ? new JSONObject() : JSONObject.parseObject(cache);
        int successNum = result.getIntValue("successNum");
        int failNum = result.getIntValue("failNum");
        String summary = String.format(ResManager.loadKDString("%1$s：成功%2$s张，失败%3$s张。", "DeductionUtils_8", "imc-rim-common"),
                StringUtils.isEmpty(title) ? "" : title, successNum, failNum);
        String message = result.getString("message");
        // Only a clean run, with no failures and no text, gets the brief notification. Any failure
        // or accumulated text opens a message box holding the summary, a line break and the text.
        if (failNum == 0 && StringUtils.isBlank(message)) {
            plugin.getView().showSuccessNotification(summary);
        } else {
            plugin.getView().showMessage(summary + ViewUtil.LINE_SEPARATOR + (message == null ? "" : message));
        }
        // Both keys are cleared even when nothing was cached, so a later call shows an empty
        // summary instead of repeating this one.
        pageCache.remove(RESULT_CACHE_KEY);
        pageCache.remove(TITLE_CACHE_KEY);
    }
}
