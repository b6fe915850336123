/*
 * Runs the retry page for files whose invoice recognition failed, and returns any later successes
 * to the calling page. initView fills the "retry_list" entry from the "retryArray" custom
 * parameter. The toolbar "retry" button or the "retry_recognition" operation then runs retry for
 * each selected row. retry records successes in two page-cache keys: "successData" holds the
 * merged results and "remove_index" holds the comma-joined row indexes. removeEntryList deletes
 * those rows only after the whole batch, and beforeClosed hands "successData" back to the parent.
 * Clicking a hyperlink in the grid opens a modal file preview.
 */
package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.recognition.RecognitionCheckParentTask;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionCheckRemoteTask;
import kd.imc.rim.common.multitenant.service.MultiTenantService;
import kd.imc.rim.common.service.EInvoiceZipXmlDealService;
import kd.imc.rim.common.service.ElectAccVoucherService;
import kd.imc.rim.common.service.ExcelInvoiceUploadService;
import kd.imc.rim.common.service.RecognitionCheckService;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang3.StringUtils;

public class InvoiceRecognitionRetryPlugin extends AbstractFormPlugin implements HyperLinkClickListener {
    private static Log logger = LogFactory.getLog(InvoiceRecognitionRetryPlugin.class);

    /**
     * Key used both as the grid control key and as the entry entity key, so grid selection indexes
     * and model row indexes refer to the same rows.
     */
    private static final String retryList = "retry_list";// 重试列表

    /**
     * Compared with the result's "errcode"; this code, or the description "签名认证不通过", selects the
     * branch that adds tax number and ClientID details to the failure message.
     */
    private static final String ACCESS_TOKEN_ERROR_TYPE = "A0220";

    private static final String AWS_CONFIG_COLUMN_CLIENT_ID = "client_id";

    /**
     * Registers this plugin for grid hyperlink clicks and for item clicks on the "toolbarap"
     * toolbar; without this, hyperLinkClick and itemClick are never called.
     */
    @Override
    public void registerListener(EventObject e) {
        EntryGrid entryGrid = this.getView().getControl(retryList);
        entryGrid.addHyperClickListener(this);

        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // 判断重试按钮
        if ("retry".equals(evt.getItemKey())) {
            EntryGrid entryGrid = this.getControl(retryList);
            int[] selectRows = entryGrid.getSelectRows();
            // An empty selection stops here with a tip, and no row is retried.
            if (selectRows.length < 1) {
                getView().showTipNotification(
                        ResManager.loadKDString("请选择数据。", "InvoiceRecognitionRetryPlugin_0", "imc-rim-formplugin"),
                        3000);
                return;
            }
            DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity(retryList);
            if (entryEntity.size() == 0) {
                getView().showTipNotification(
                        ResManager.loadKDString("请重新上传文件。", "InvoiceRecognitionRetryPlugin_5", "imc-rim-formplugin"),
                        3000);
                return;
            }
            // Rows are retried in selection order; an IOException from one row is only logged, and
            // the loop goes on with the next row.
            for (int index : selectRows) {
                try {
                    this.retry(index);
                } catch (IOException e) {
                    logger.info("InvoiceRecognitionRetryPlugin IOException:{}", e);
                }
            }
            // Deletion waits until every selected row has been retried, because retry stores row
            // indexes; deleting inside the loop would shift the indexes of the rows still to be
            // processed.
            removeEntryList(getPageCache().get("remove_index"));
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent arg0) {

        // The clicked row index selects the model row; Excel files are refused, and any other file
        // opens a modal "rim_inv_file_preview" form with its "fileUrl" and no close callback.
        DynamicObject dynamicObject = this.getView().getModel().getEntryEntity(retryList).get(arg0.getRowIndex());
        String fileName = dynamicObject.getString("file_name");
        if (FileUtils.isExcel(fileName)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("excel文件不支持预览", "InvoiceRecognitionRetryPlugin_1",
                            "imc-rim-formplugin"),
                    2000);
            return;
        }
        String fileUrl = dynamicObject.getString("file_url");
        Map<String, Object> customParams = new HashMap<String, Object>(4);
        customParams.put("fileUrl", fileUrl);
        // 弹窗
        FormShowParameter showParameter = newPage("rim_inv_file_preview", customParams, null);
        showParameter.setCaption(
                ResManager.loadKDString("文件预览", "InvoiceRecognitionRetryPlugin_2", "imc-rim-formplugin"));
        this.getView().showForm(showParameter);

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        if ("retry_recognition".equals(afterDoOperationEventArgs.getOperateKey())) {
            EntryGrid entryGrid = this.getControl(retryList);
            int[] selectRows = entryGrid.getSelectRows();
            // 判断是否只有一个行选中
            if (selectRows.length != 1) {
                getView().showTipNotification(
                        ResManager.loadKDString("请选择一条数据!", "InvoiceRecognitionRetryPlugin_3", "imc-rim-formplugin"),
                        3000);
                return;
            }
            try {
                this.retry(selectRows[0]);
            } catch (IOException e) {
                logger.info("InvoiceRecognitionRetryPlugin IOException:{}", e);
            }
            removeEntryList(getPageCache().get("remove_index"));
        }
    }

    /**
     * @Description 识别成功删除分录数据
     */
    private void removeEntryList(String removeIndex) {
        // A null or empty cache value means no row succeeded, so nothing is deleted.
        if (StringUtils.isEmpty(removeIndex)) {
            return;
        }
        // For example, the cached value "3,5" becomes {3, 5}, and those two rows are deleted in
        // one call.
        String[] split = removeIndex.split(",");
        int[] target = new int[split.length];
        for (int i = 0; i < split.length; i++) {
            target[i] = Integer.parseInt(split[i]);
        }
        this.getModel().deleteEntryRows(retryList, target);
        // Clearing the key stops indexes from this batch, which are stale once rows have shifted,
        // from being deleted again by a later batch.
        getPageCache().remove("remove_index");

    }

    /**
     * @Description 重试
     */
    private void retry(int index) throws IOException {
        // A row with an empty "file_url" is skipped silently: it stays in the grid and its failure
        // text is unchanged.
        DynamicObject dynamicObject = this.getView().getModel().getEntryEntity(retryList).get(index);
        String fileUrl = dynamicObject.getString("file_url");
        String fileName = dynamicObject.getString("file_name");
        // 重试
        if (StringUtils.isNotEmpty(fileUrl)) {
            // 识别结果
            JSONObject invoiceResult = new JSONObject();
            // Within one call, the same businessParam object is reused by every recognition path
            // below, so keys added to it here reach those services.
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // Without the "businessParam" custom parameter an empty one is used.
            JSONObject businessParam = customParams.get("businessParam") == null ? new JSONObject()
                    : JSONObject.parseObject(customParams.get("businessParam").toString());
            // Uses "org_id" from businessParam when present, otherwise the current request's org.
            Long orgId = getOrgId(businessParam);
            // 判断是否多租户
            if (new MultiTenantService().isMultiTenant()) {
                // 多租户识别
                businessParam.put("noDealFlag", "1");
                RecognitionCheckParentTask task =
                    new RecognitionCheckRemoteTask(RequestContext.get(), "fpzs", this.getView().getPageId(), businessParam, null, fileUrl, fileName);
                invoiceResult = task.execute();
            } else {
                // 电子凭证识别
                boolean isNeedDeal =FileUtils.checkFileType(fileName, new String[] {"zip", "ofd", "pdf"});
                if (isNeedDeal) {
                    ElectAccVoucherService electAccVoucherService = new ElectAccVoucherService();
                    invoiceResult =
                        electAccVoucherService.dealVoucher(fileUrl, fileName, orgId, businessParam, null);
                }
                // 判断电子发票 ZIP+XML格式
                boolean isZipXmlEI = FileUtils.checkFileType(fileName, new String[] {"zip", "xml"});
                if (isZipXmlEI && !"0000".equals(invoiceResult.getString("errcode"))) {
                    invoiceResult = EInvoiceZipXmlDealService.analysisAndCheckSave(fileUrl, fileName, orgId, businessParam, null);
                }

                //增值税发票（EXCEL格式）
                if (!"0000".equals(invoiceResult.getString("errcode"))) {
                    //excel识别
                    if (FileUtils.isExcel(fileName)) {
                        invoiceResult = ExcelInvoiceUploadService.getInstance().uploadExcelInvoice(fileUrl, fileName, null, businessParam);
                    } else {
                        // 调识别递交内部接口
                        invoiceResult =
                            RecognitionCheckService.getInstance().recognitionCheckInvoice(fileUrl, fileName, null, businessParam);
                    }

                }
            }
            logger.info(fileUrl + "重试识别结果：" + invoiceResult);
            // True only when "data" exists and has at least one element; attachFlag applies the
            // same test to "attach".
            boolean dataFlag =
                null != invoiceResult.get("data") && invoiceResult.getJSONArray("data").size() > 0 ? true : false;
            boolean attachFlag =
                null != invoiceResult.get("attach") && invoiceResult.getJSONArray("attach").size() > 0 ? true : false;
            // 表示成功
            if (ResultContant.isSuccess(invoiceResult)
                && (dataFlag || attachFlag)) {
                JSONArray invoiceData = invoiceResult.getJSONArray("data");
                JSONArray attachData = invoiceResult.getJSONArray("attach");
                JSONArray successData = new JSONArray();
                // pageCache判断是否已有成功数据，如果有则合并返回
                if(null != getPageCache().get("successData")){
                    JSONArray successDataCache = JSONArray.parseArray(getPageCache().get("successData"));
                    successData.addAll(successDataCache);
                }
                // Serial numbers already returned are collected so that invoices with the same
                // serialNo are not added twice.
                Set<String> serialNo = new HashSet<>();
                for (int i = 0; i < successData.size(); i++) {
                    JSONObject successInvoice = successData.getJSONObject(i);
                    if (StringUtils.isNotEmpty(successInvoice.getString("serialNo"))){
                        serialNo.add(successInvoice.getString("serialNo"));
                    }
                }
                if (invoiceData != null) {
                    for (int i = 0; i < invoiceData.size(); i++) {
                        JSONObject invoice = invoiceData.getJSONObject(i);
                        // serialNo判断，不同组则都需要返回
                        if (StringUtils.isEmpty(invoice.getString("serialNo"))||serialNo.add(invoice.getString("serialNo"))){
                            successData.add(invoice);
                        }
                    }
                }

                if (attachData != null) {
                    for (int i = 0; i < attachData.size(); i++) {
                        JSONObject attach = attachData.getJSONObject(i);
                        // Attachments are appended without any duplicate check.
                        successData.add(attach);
                    }
                }
                // pagecache存入成功数据
                getPageCache().put("successData", successData.toJSONString());

                // The row index is appended for removeEntryList: an empty value plus row 3 gives
                // "3", and then row 5 gives "3,5".
                String postResult = getPageCache().get("remove_index");
                if (StringUtils.isEmpty(postResult)) {
                    postResult = String.valueOf(index);
                    getPageCache().put("remove_index", postResult);
                } else {
                    String removeIndex = String.join(",", postResult, String.valueOf(index));
                    getPageCache().put("remove_index", removeIndex);
                }
                getView().showSuccessNotification(
                        ResManager.loadKDString("识别成功。", "InvoiceRecognitionRetryPlugin_4", "imc-rim-formplugin"),
                        3000);
            } else {
                String desc = invoiceResult.getString("description");
                // When the failure has no description, nothing is written or shown, and the row
                // keeps its old failure text.
                if (StringUtils.isNotEmpty(desc)) {
                    // 判断返回失败信息是否为AccessToken过期
                    if (ACCESS_TOKEN_ERROR_TYPE.equals(invoiceResult.getString("errcode"))
                        || "签名认证不通过".equals(invoiceResult.getString("description"))) {
                        // The detailed message with the tax number of orgId and the configured
                        // ClientID is built only when an AWS config exists for orgId; otherwise
                        // the raw description is stored.
                        JSONObject awsConfig = AwsFpyService.newInstance().getAwsConfig(orgId);
                        if (awsConfig != null) {
                            String clientId = awsConfig.getString(AWS_CONFIG_COLUMN_CLIENT_ID);
                            String taxNo = TenantUtils.getTaxNoByTaxOrgId(orgId);
                            // 错误描述增加客户端ID、税号等信息
                            String formatMsg = String.format(ResManager.loadKDString(
                                "签名认证不通过。请求的税号为“%1$s”，ClientID为“%2$s”。请进行以下检查：1、发票云授权配置页面，配置的授权信息是否正确。2、发票云配置菜单，税号对应的发票云配置项是否正确。",
                                "ErrorFomatMessage_0", "imc-rim-formplugin"), taxNo, clientId);
                            // 将formatMsg设置到表格
                            this.getModel().setValue("fail_description", formatMsg, index);
                        } else {
                            this.getModel().setValue("fail_description", desc, index);
                        }
                    } else if (invoiceResult.get("data") == null) {
                        desc = invoiceResult.getString("description");
                        if (StringUtils.isEmpty(desc)) {
                            desc = ResManager.loadKDString("处理失败", "FpzsService_7", "imc-rim-common");
                        }
                        this.getModel().setValue("fail_description", desc, index);
                    } else {
                        this.getModel().setValue("fail_description", desc, index);
                    }
                    // The popup always shows the raw description, even when the row received the
                    // formatted message.
                    getView().showErrorNotification(desc);
                }
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Data goes back to the parent only if some retry succeeded on this page; the value is the
        // cached JSON array string under "successData".
        if (null != getPageCache().get("successData")) {
            Map<String, Object> customParams = new HashMap<>(1);
            customParams.put("successData", getPageCache().get("successData"));
            this.getView().returnDataToParent(customParams);
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.initView();
    }

    /**
     * @Description 初始化页面数据
     */
    private void initView() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The "retryArray" custom parameter must be present; each element supplies the "fileUrl",
        // "fileName" and "failDescription" for one new row.
        JSONArray retryArray = JSONObject.parseArray(customParams.get("retryArray").toString());
        JSONObject awsConfig = null;
        Long orgId = null;
        // 获取awsConfig信息
        if (customParams.get("businessParam") != null) {
            JSONObject businessParam = JSONObject.parseObject(customParams.get("businessParam").toString());
            orgId = getOrgId(businessParam);
            awsConfig = AwsFpyService.newInstance().getAwsConfig(orgId);
        }
        for (int i = 0, size = retryArray.size(); i < size; i++) {
            JSONObject retry = retryArray.getJSONObject(i);
            String fileName = retry.getString("fileName");
            int row = this.getModel().createNewEntryRow(retryList);
            this.getModel().setValue("file_url", retry.getString("fileUrl"), row);
            this.getModel().setValue("file_name", fileName, row);
            // A stored signature-failure text is replaced by the detailed tax number and ClientID
            // message; every other description is copied as it is.
            if ("签名认证不通过".equals(retry.getString("failDescription")) && awsConfig != null && orgId != null) {
                String clientId = awsConfig.getString(AWS_CONFIG_COLUMN_CLIENT_ID);
                String taxNo = TenantUtils.getTaxNoByTaxOrgId(orgId);
                String showMsg = String.format(ResManager.loadKDString(
                    "签名认证不通过。请求的税号为“%1$s”，ClientID为“%2$s”。请进行以下检查：1、发票云授权配置页面，配置的授权信息是否正确。2、发票云配置菜单，税号对应的发票云配置项是否正确。",
                    "ErrorFomatMessage_0", "imc-rim-formplugin"), taxNo, clientId);
                this.getModel().setValue("fail_description", showMsg, row);
            } else {
                this.getModel().setValue("fail_description", retry.getString("failDescription"), row);
            }
        }
    }

    private Long getOrgId(JSONObject businessParam) {
        // Starts from the request context's org and is overridden only by a non-null "org_id" in
        // businessParam.
        Long orgId = RequestContext.get().getOrgId();
        if (businessParam != null && businessParam.getLong("org_id") != null) {
            orgId = businessParam.getLong("org_id");
        }
        return orgId;
    }

    /**
     * 打开弹窗
     *
     * @param formId
     *            表单编码
     * @param customParams
     *            自定义参数
     * @param callBackId
     *            回调ID
     */
    private FormShowParameter newPage(String formId, Map<String, Object> customParams, String callBackId) {
        // 不操作原单据，打开新页面
        FormShowParameter showParameter = new FormShowParameter();
        // 设置页面标题是否显示
        showParameter.setShowTitle(true);
        // 设置自定义参数
        showParameter.setCustomParams(customParams);
        // 设置要打开的表单
        showParameter.setFormId(formId);
        // 设置打开方式【模态】
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (StringUtils.isNotEmpty(callBackId)) {
            // 设置父页面的回调函数
            CloseCallBack closeCallBack = new CloseCallBack(this, callBackId);
            showParameter.setCloseCallBack(closeCallBack);
        }
        return showParameter;
    }
}
