/*
 * Handles text from a barcode scanner gun entered into the form. Each change either pulls out an
 * expense report number and returns it to the parent form, or parses an invoice QR string, then
 * checks and saves that invoice. Invoice ids and check results build up across scans in two
 * parallel JSON arrays in the page cache, and repeats are rejected by serialNo. The btnok button
 * returns both arrays to the parent and closes the form. After each invoice scan attempt the
 * qrstring field is cleared for the next scan.
 */
package kd.imc.rim.formplugin.fpzs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.multitenant.service.impl.SimplyCheckServiceAdapter;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 扫码枪
 */
public class FpzsScanGunPlugin extends AbstractFormPlugin {
    private static Log logger = LogFactory.getLog(FpzsScanGunPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // labelap1 opens a help page and btnok ends the session; click handles both.
        this.addClickListeners("labelap1", "btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        TextEdit textEdit = this.getView().getControl("");
    }

    @SuppressWarnings("unchecked")
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read, and its new value is the raw scanned
        // text. An empty value, including the one written when the field is cleared, does nothing.
        ChangeData[] data = e.getChangeSet();
        String value = (String)data[0].getNewValue();
        // The resource custom parameter picks the mode. expense_manage reads an expense report
        // number; any other value, or none, parses an invoice QR code. The same map is later
        // passed to the check service.
        Map<String, Object> busiParams = this.getView().getFormShowParameter().getCustomParams();

        String resource = "";
        if (busiParams != null && busiParams.get("resource") != null) {
            resource = (String)busiParams.get("resource");
        }

        if (StringUtils.isNotEmpty(value)) {
            if ("expense_manage".equals(resource)) {
                // 61 is the char code of '=', so the expense number is whatever follows the last
                // '=', e.g. "...no=BX001" gives BX001. If there is no '=', or '=' is the last
                // character, a tip is shown and the view stays open.
                int index = value.lastIndexOf(61);
                if (index == -1) {
                    this.getView().showTipNotification(ResManager.loadKDString("报销单编号不存在，请检查输入法。", "FpzsScanGunPlugin_21", "imc-rim-formplugin", new Object[0]));
                    return;
                }

                if (index == value.length() - 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("二维码中的报销单号不能为空。", "FpzsScanGunPlugin_22", "imc-rim-formplugin", new Object[0]));
                    return;
                }

                String expenseNo = value.substring(index + 1);
                if (StringUtils.isEmpty(expenseNo)) {
                    this.getView().showTipNotification(ResManager.loadKDString("二维码无效，未找到报销单信息。", "FpzsScanGunPlugin_23", "imc-rim-formplugin", new Object[0]));
                    this.getView().close();
                    return;
                }

                // The number goes back to the parent under expenseNo and the form closes at once,
                // so in this mode one scan ends the session.
                Map<String, Object> customParams = new HashMap(1);
                customParams.put("expenseNo", expenseNo);
                this.getView().returnDataToParent(customParams);
                this.getView().close();
                return;
            }
            // 二维码数据以逗号分隔：[1]发票类型 [2]发票代码 [3]发票号码 [4]金额 [5]日期 [6]校验码
            String[] fpInfo = value.replace('\uff0c', ',').split(",");
            // At least seven fields are needed because index 6 is read; any fields after that are
            // ignored.
            if (fpInfo.length >= 7) {
                String scanInvoiceType = fpInfo[1];
                String invoiceCode = fpInfo[2];
                String invoiceNo = fpInfo[3];
                String invoiceDate = fpInfo[5];
                String invoiceAmount = fpInfo[4];
                String checkCode = null;
                // 校验码长度不少于6位时只取后六位
                if (fpInfo[6].length() >= 6) {
                    checkCode = fpInfo[6].substring(fpInfo[6].length() - 6, fpInfo[6].length());
                } else {
                    checkCode = fpInfo[6];
                }
                Long invoice_type = null;

                // The type code from the scan is used first. If it is empty, or maps to no type,
                // the type is derived from the invoice code and number instead, and forceAwsCheck
                // becomes true and is passed to checkInvoiceAndSave. When both type and code are
                // empty the derivation still runs, because invoice_type stays null.
                boolean forceAwsCheck = false;
                if (!StringUtils.isEmpty(scanInvoiceType)) {
                    invoice_type = InvoiceConvertUtils.getInvoiceTypeForScanner(scanInvoiceType,invoiceCode);
                } else if (StringUtils.isNotEmpty(invoiceCode)){
                    forceAwsCheck = true;
                }
                if(invoice_type == null || forceAwsCheck){
                    forceAwsCheck = true;
                    String invoiceType = InvoiceConvertUtils.checkInvoiceType(invoiceCode,invoiceNo);
                    invoice_type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
                }
                try {
                    // 校验发票入账
                    CheckParam checkParam = new CheckParam(invoiceCode,
                            invoiceNo, invoice_type, invoiceDate, BigDecimalUtil.transDecimal(invoiceAmount), checkCode, null);
                    // The extra map gives the check service the current org, that org's tax number
                    // and the current user id. The tax number is also passed to the service
                    // directly.
                    Map<String, Object> extMap = Maps.newHashMap();
                    extMap.put("orgId", RequestContext.get().getOrgId());
                    String taxNo = TenantUtils.getTaxNoByOrgId(RequestContext.get().getOrgId());
                    extMap.put("taxNo", taxNo);
                    extMap.put("eid", RequestContext.get().getUserId());
                    checkParam.setExtMap(extMap);
                    CheckResult checkResult = SimplyCheckServiceAdapter.checkInvoiceAndSave(checkParam,
                            RequestContext.get().getOrgId(), taxNo, busiParams, forceAwsCheck);
                    // Only errcode 0000 counts as success. The returned data is turned into JSON
                    // so its mainId and serialNo can be read without knowing its class.
                    if (checkResult != null && "0000".equals(checkResult.getErrcode())) {
                        Object invoiceEntity = checkResult.getData();
                        String invoiceCheckStr = JSONObject.toJSONString(invoiceEntity);

                        /*
                        往pageCache里添加发票id数组，用于返回父界面
                        */
                        JSONObject invoiceJson = JSON.parseObject(invoiceCheckStr);
                        JSONArray invoiceIds = null;
                        JSONArray checkResults = null;
                        // These two cache entries are parallel arrays in scan order, written
                        // together below and read by the btnok handler. When the ids entry is
                        // absent, both arrays start empty.
                        String cacheInvoiceIds = this.getView().getPageCache().get("invoiceIds");
                        String cacheCheckResults = this.getView().getPageCache().get("checkResults");
                        if (StringUtils.isEmpty(cacheInvoiceIds)) {
                            invoiceIds = new JSONArray();
                            checkResults = new JSONArray();
                        } else {
                            invoiceIds = JSONArray.parseArray(cacheInvoiceIds);
                            checkResults = JSONArray.parseArray(cacheCheckResults);
                        }
                        /*******************   添加校验   防止重复的   begin *********************/
                        if (StringUtils.isNotEmpty(cacheCheckResults) && checkResults.size() > 0) {
                            List<String> serialNos = new ArrayList<>(checkResults.size());
                            for (int i = 0; i < checkResults.size(); i++) {
                                JSONObject json = checkResults.getJSONObject(i);
                                if (null != json) {
                                    serialNos.add(json.getString("serialNo"));
                                }
                            }
                            if (!CollectionUtils.isEmpty(serialNos) && serialNos.contains(invoiceJson.get("serialNo"))) {
                                this.getView().showTipNotification(ResManager.loadKDString("重复扫描", "FpzsScanGunPlugin_25", "imc-rim-formplugin", new Object[0]), 2000);
                                // Any change raised by this clear carries an empty value, which
                                // the isNotEmpty check at the top ignores.
                                this.getModel().beginInit();
                                this.getModel().setValue("qrstring", "");
                                this.getModel().endInit();
                                return;
                            }
                        }
                        /*******************   添加校验   防止重复的   end *********************/

                        invoiceIds.add(invoiceJson.get("mainId"));
                        checkResults.add(invoiceJson);
                        if(!invoiceIds.isEmpty()){
                            this.getView().getPageCache().put("invoiceIds", invoiceIds.toJSONString());
                            this.getView().getPageCache().put("checkResults", checkResults.toJSONString());
                            this.getView().showSuccessNotification(ResManager.loadKDString("录入成功。", "FpzsScanGunPlugin_26", "imc-rim-formplugin", new Object[0]));
                            //显示累计扫码成功份数
                            Label label = this.getControl("success");
                            // The count is the size of the cached id array, so it counts the scans
                            // accepted in this session; e.g. after three scans without repeats it
                            // shows 3.
                            label.setText(String.format(ResManager.loadKDString("扫码成功份数%1$s。", "FpzsScanGunPlugin_18", "imc-rim-formplugin", new Object[0]), invoiceIds.size()));
                        }

                    } else {
                        // On failure, the service description is shown when there is one;
                        // otherwise the result object itself is formatted into the message.
                        if (checkResult != null && StringUtils.isNotEmpty(checkResult.getDescription())) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("查验失败：%1$s。", "FpzsScanGunPlugin_19", "imc-rim-formplugin", new Object[0]), checkResult.getDescription()), 2000);
                        } else {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("查验失败：%1$s。", "FpzsScanGunPlugin_19", "imc-rim-formplugin", new Object[0]), checkResult), 2000);
                        }
                    }
                } catch (MsgException exception) {
                    // A MsgException has its own error message shown as is. Any other exception is
                    // shown as a format error and also logged.
                    getView().showErrorNotification(exception.getErrorMsg());
                } catch (Exception exception) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("格式有误：%1$s。", "FpzsScanGunPlugin_20", "imc-rim-formplugin", new Object[0]), exception.getMessage()));
                    logger.info("扫码枪获取的数据格式有误："+exception);
                }
            } else {
                // Fewer than seven comma-separated fields means the text is not read as an invoice
                // QR code.
                this.getView().showTipNotification(ResManager.loadKDString("二维码数据格式有误。", "FpzsScanGunPlugin_24", "imc-rim-formplugin", new Object[0]), 2000);
            }
            // Every invoice attempt, whether it succeeds or fails, ends here by clearing the
            // field. Only the duplicate path clears earlier and returns.
            this.getModel().beginInit();
            this.getModel().setValue("qrstring", "");
            this.getModel().endInit();
        }
    }

    /**
     * For btnok, the cached ids become a Long list and are returned with the check results under
     * invoiceIds and checkResults. If nothing was cached nothing is returned, but the form still
     * closes.
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if ("labelap1".equals(control.getKey())) {
            // The help label opens an external instruction page.
            this.getView().openUrl("https://jingyan.baidu.com/article/363872ec3b3a3a6e4ba16fc0.html");
        }

        /*
        点击“完成”按钮，需要返回数据给父界面
        */
        if("btnok".equals(control.getKey())){
            String invoiceIdsStr = this.getView().getPageCache().get("invoiceIds");
            String checkResultsStr = this.getView().getPageCache().get("checkResults");
            if(StringUtils.isNotEmpty(invoiceIdsStr)){
                Map<String, Object> customParams = new HashMap(1);
                List<Long> invoiceIds = JSONArray.parseArray(invoiceIdsStr).toJavaList(Long.class);
                JSONArray checkResults = JSONArray.parseArray(checkResultsStr);
                customParams.put("invoiceIds", invoiceIds);
                customParams.put("checkResults", checkResults);
                this.getView().returnDataToParent(customParams);
            }
            this.getView().close();
        }

    }
}
