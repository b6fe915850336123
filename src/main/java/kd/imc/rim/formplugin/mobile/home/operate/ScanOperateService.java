/*
 * Collects invoices on mobile by QR scan. operate asks the client to run scanQRCode, and
 * customEvent routes the returned text to one of three paths. An http link without hash= becomes a
 * file list through downloadTaxFileAndDataInfo and opens an upload-list form. A single https field
 * is checked through getUserKey and isBlockChain. Any other comma-separated payload must pass
 * checkInvoice before notBlockChain checks it. A successful check opens a detail form with the
 * invoice data; closedCallBack adds the selections returned by a closed form to the selected set
 * and refreshes it.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.ErrorCodeConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 扫码采集
 *
 */
public class ScanOperateService extends AbstractOperateService {

    /**
     * Used only by downloadTaxFileAndDataInfo; every other method logs through LOGGER below.
     */
    private static Log logger = LogFactory.getLog(ScanOperateService.class);

    /**
     * Values accepted as field 1 of a comma-separated scan; checkInvoice compares by exact string,
     * so an empty or padded value never matches.
     */
    private static String[] VAT_TYPE = {"10", "04", "01", "20", "03", "15", "32", "31", "51", "61", "33", "34"};
    private static Log LOGGER = LogFactory.getLog(ScanOperateService.class);
    /**
     * One checking service per instance, shared by the plain and blockchain paths.
     */
    private InvoiceCollectService invoiceCollectService;

    /**
     * The inherited type is later used as the action id of the upload-list form's close callback.
     */
    public ScanOperateService(String type, AbstractFormPlugin plugin) {
        this.invoiceCollectService = new InvoiceCollectService();
        this.plugin = plugin;
        this.type = type;
    }

    /**
     * 通过 callYZJApi 调用 scanQRCode 扫码
     */
    @Override
    public void operate() {
        LOGGER.info("移动端扫码采集");
        HashMap<String, Object> map = new HashMap<>(2);
        map.put("method", "scanQRCode");
        HashMap<String, Object> args = new HashMap<>(2);
        args.put("needResult", 1);
        map.put("args", args);
        // Sends {method: scanQRCode, args: {needResult: 1}} to the client through the callYZJApi
        // command; the scan result comes back as a custom event handled by customEvent.
        plugin.getView().executeClientCommand("callYZJApi", new Object[]{map});

        // Marks the pending scan as an invoice scan in the page cache; nothing in this class reads
        // the key.
        plugin.getPageCache().put("scanQRCodeType", "invoice");
    }

    /**
     * 扫码结果回调
     *
     * @param e
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        // The event args are JSON text whose qrcode_str field holds the raw scanned string.
        String value = e.getEventArgs();
        LOGGER.info("移动端扫码结果：" + value);
        if (StringUtils.isEmpty(value)) {
            plugin.getView().showErrorNotification(ResManager.loadKDString("扫码结果为空", "ScanOperateService_7", "imc-rim-formplugin"));
            return;
        }

        JSONObject qrcodeInfo = JSON.parseObject(value);
        String infoStr = qrcodeInfo.getString("qrcode_str");
        // 以http开头且不带区块链发票交易哈希（hash参数）的为税局二维码链接，提取税局文件
        if (StringUtils.isNotEmpty(infoStr) && infoStr.startsWith("http") && !infoStr.contains("hash=")) {
            // hideLoading runs only if the download returns normally, since there is no finally
            // around it.
            plugin.getView().showLoading(new LocaleString(ResManager.loadKDString("加载中", "InputDataBoardByDBPlugin_0", "imc-rim-formplugin")));
            JSONArray fileArray = downloadTaxFileAndDataInfo(infoStr);
            plugin.getView().hideLoading();
            // Empty covers three cases: a token failure, an unsuccessful parse response, or no
            // entry with a usable file.
            if (fileArray.isEmpty()) {
                plugin.getView().showTipNotification(ResManager.loadKDString("未提取到税局文件", "ImageFileService_6", "imc-rim-formplugin"));
                return;
            }
            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            // The inherited custom params are reused, so the opened form also receives the current
            // page's parameters plus fileArray.
            Map<String, Object> customParams = getCustomParams();
            customParams.put("fileArray", fileArray);
            FpzsAnonymousUserService.addEventCode(customParams, plugin.getView().getPageId());
            showParameter.setCustomParams(customParams);
            showParameter.setFormId("rim_h5_inv_upload_list");
            showParameter.setCustomParams(customParams);
            // Closing the upload list calls back with this.type, which keeps it apart from the
            // detail form's "mobile_min" callback below.
            CloseCallBack closeCallBack = new CloseCallBack(this.plugin, this.type);
            showParameter.setCloseCallBack(closeCallBack);
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            this.plugin.getView().showForm(showParameter);
        } else {
            // A blockchain invoice link, else a comma-separated payload. notBlockChain reads fields
            // 1 to 6 as type, code, number, amount, date and check code; field 0 is not read.
            if (StringUtils.isEmpty(infoStr)) {
                plugin.getView().showErrorNotification(ResManager.loadKDString("扫码结果为空", "ScanOperateService_7", "imc-rim-formplugin"));
                return;
            }
            // Example: "x,01,C,N,100.00,D,12345678" splits into seven fields, and field 1 "01" is
            // in VAT_TYPE.
            String[] invoice = infoStr.split(",");
            //查验结果返回json
            JSONObject checkResultJson = new JSONObject();
            // 判断是否为区块链发票
            if (invoice.length == 1 && invoice[0].startsWith("https")) {
                //区块链发票查验
                try {
                    checkResultJson = isBlockChain(invoice);
                } catch (IOException ioException) {
                    // On this error checkResultJson stays an empty object, so the errcode test
                    // below fails with a blank description and the generic check-failure message
                    // is shown.
                    LOGGER.error("区块链发票接口获取userKey异常：" + ioException.getMessage());
                }
            } else {
                //判断是否是增值税发票，只有增值税发票才支持二维码识别
                boolean isAllow = checkInvoice(invoice);
                // False when there are fewer than three fields or field 1 is not in VAT_TYPE.
                if (!isAllow) {
                    plugin.getView().showErrorNotification(ResManager.loadKDString("非增值税发票不支持扫码。",
                            "ScanOperateService_0",
                            "imc-rim-formplugin"));
                    return;
                }
                //普通发票查验
                checkResultJson = notBlockChain(invoice);
            }

            // Null reaches here when getUserKey found no AWS config, because isBlockChain then
            // returns that null result.
            if (checkResultJson == null) {
                plugin.getView().showErrorNotification(ResManager.loadKDString("查验返回结果为空。",
                        "ScanOperateService_1", "imc-rim-formplugin"));
                return;
            }
            // Only errcode "0000" opens the detail form; any other value shows the description.
            if ("0000".equals(checkResultJson.getString("errcode"))) {
                //查验成功，获取发票信息
                JSONObject invoiceInfo = checkResultJson.getJSONObject("data");
                // mainId is read from the top level of the response and copied into data, so the
                // detail form gets it with the invoice fields.
                Long mainId = checkResultJson.getLong("mainId");
                invoiceInfo.put("mainId", mainId);

                //根据serialNo查询发票文件表，获取快照图URL
                String serialNo = invoiceInfo.getString("serialNo");
                QFilter filter = new QFilter("serial_no", "=", serialNo);
                DynamicObject object = QueryServiceHelper.queryOne("rim_invoice_file", "snapshot_url",
                        new QFilter[]{filter});
                // The key is set to null first so it is always present, then filled when a
                // rim_invoice_file row matches serial_no.
                invoiceInfo.put("snapshotUrl", null);
                if (!ObjectUtils.isEmpty(object)) {
                    invoiceInfo.put("snapshotUrl", object.get("snapshot_url"));
                }
                // Keeps the invoice JSON in the page cache under mobileCheckInvoiceInfo as well as
                // passing it as a parameter.
                plugin.getView().getPageCache().put("mobileCheckInvoiceInfo", invoiceInfo.toJSONString());
                Map<String, Object> customParams = getCustomParams();
                customParams.put("invoice_info", invoiceInfo);
                MobileFormShowParameter showParameter = new MobileFormShowParameter();
                showParameter.setFormId("rim_mobile_check_info");
                FpzsAnonymousUserService.addEventCode(customParams, plugin.getView().getPageId());
                showParameter.setCustomParams(customParams);
                showParameter.getOpenStyle().setShowType(ShowType.Floating);
                showParameter.setCloseCallBack(new CloseCallBack(this.plugin, "mobile_min"));
                plugin.getView().showForm(showParameter);

            } else {
                String desc = checkResultJson.getString("description");
                // A blank description, or one containing the localized "编辑按钮" text, is replaced by
                // the generic message.
                if (StringUtils.isBlank(desc) || desc.contains(ResManager.loadKDString("编辑按钮", "ScanOperateService_2", "imc-rim-formplugin"))) {
                    desc = ResManager.loadKDString("发票不规范，查验失败", "ScanOperateService_3", "imc-rim-formplugin");
                }
                plugin.getView().showErrorNotification(desc);
            }
        }
    }

    /**
     * 解析税局二维码链接，提取发票文件
     *
     * @param infoStr
     */
    private JSONArray downloadTaxFileAndDataInfo(String infoStr) {
        JSONArray fileArray = new JSONArray();
        String token = "";
        try {
            // The token is only tested for emptiness and is not sent with the request below; an
            // IOException shows a tip and returns the empty array.
            token = AwsFpyService.newInstance().getAccessToken(RequestContext.get().getOrgId());
        } catch (IOException e) {
            plugin.getView().showTipNotification(String.format(ResManager.loadKDString("Token获取失败：%1$s。", "ImageFileService_0", "imc-rim-formplugin"), e.getMessage()));
            return fileArray;
        }
        // An empty token skips the service call, so the caller reports that no files were
        // extracted.
        if (StringUtils.isNotEmpty(token)) {
            //调用提取文件服务
            JSONObject param = new JSONObject();
            param.put("url", infoStr);
            // Posts {url: scanned link} to msg_parselink for the current org.
            JSONObject resData = AwsFpyService.newInstance().postAppJson("msg_parselink", RequestContext.get().getOrgId(), param);
            logger.info("税局二维码扫码结果-接口返回：{}", resData);
            if (resData != null && ResultContant.isSuccess(resData)) {
                JSONArray dataArray = resData.getJSONArray("data");
                // Each data entry contributes at most one file.
                for (int i = 0; i < dataArray.size(); i++) {
                    JSONObject invoiceInfo = dataArray.getJSONObject(i);
                    if (invoiceInfo != null && !invoiceInfo.isEmpty()) {
                        JSONArray invoiceFiles = invoiceInfo.getJSONArray("invoiceFiles");
                        if (invoiceFiles != null && invoiceFiles.size() > 0) {
                            // When an entry lists invoiceFiles, only the file FileUtils picks by
                            // latest update time is kept, and it is skipped if empty.
                            JSONObject maxUpdateTimeFile = FileUtils.getInvoiceFilesMaxUpdateTimeFile(invoiceFiles);
                            if (!maxUpdateTimeFile.isEmpty()) {
                                fileArray.add(maxUpdateTimeFile);
                            }
                        } else {
                            //没有发票文件列表时，直接取文件下载地址
                            JSONObject fileInfo = new JSONObject();
                            // downloadUrl is preferred over localUrl; an entry with neither is
                            // dropped. Kept entries carry url, name and status "success".
                            String url = StringUtils.isEmpty(invoiceInfo.getString("downloadUrl")) ? invoiceInfo.getString("localUrl") : invoiceInfo.getString("downloadUrl");
                            if (StringUtils.isNotEmpty(url)) {
                                fileInfo.put("url", url);
                                fileInfo.put("name", invoiceInfo.getString("fileName"));
                                fileInfo.put("status", "success");
                                fileArray.add(fileInfo);
                            }
                        }
                    }
                }
            }
            logger.info("税局二维码提取最新的文件url：{}", fileArray);
        }

        return fileArray;
    }

    /**
     * 解析普通发票二维码并查验
     *
     * @param invoice
     * @return
     */
    private JSONObject notBlockChain(String[] invoice) {
        try {
            // getValue returns null past the end, so a short payload yields null fields instead of
            // an index exception.
            String scanInvoiceType = getValue(invoice, 1);
            String invoiceCode = getValue(invoice, 2);
            String invoiceNo = getValue(invoice, 3);
            String invoiceAmountStr = getValue(invoice, 4);
            String invoiceDateStr = getValue(invoice, 5);
            String checkCodeStr = getValue(invoice, 6);
            Long invoice_type = null;
            boolean forceAwsCheck = false;
            // 二维码包含发票种类时按种类转换发票类型
            if (StringUtils.isNotEmpty(scanInvoiceType)) {
                invoice_type = InvoiceConvertUtils.getInvoiceTypeForScanner(scanInvoiceType, invoiceCode);
            } else {
                // 无发票种类但有发票代码时，强制走发票云查验
                if (StringUtils.isNotEmpty(invoiceCode)) {
                    forceAwsCheck = true;
                }
            }
            // Whenever the scanner conversion gives no type, or the type field was empty, the type
            // is derived from code and number and the cloud check is forced.
            if (invoice_type == null || forceAwsCheck) {
                // 按发票代码和号码判断发票类型，强制走发票云接口查验
                forceAwsCheck = true;
                String invoiceType = InvoiceConvertUtils.checkInvoiceType(invoiceCode, invoiceNo);
                invoice_type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
            }

            //校验码取后6位
            if (checkCodeStr != null && checkCodeStr.length() > 5) {
                checkCodeStr = checkCodeStr.substring(checkCodeStr.length() - 6);
            }

            JSONObject checkResultJson = new JSONObject();
            Map<String, Object> indexInfo = getCustomParams();
            // Business params come from the page's custom params with the H5_SCAN collect type,
            // then get the mobile-scan resource label.
            JSONObject businessParam = FpzsMainService.getBusinessParam(indexInfo, CollectTypeEnum.H5_SCAN.getCode());
            businessParam.put("resource", ResManager.loadKDString("移动端扫码采集", "ScanOperateService_4", "imc-rim-formplugin"));
            // Three call shapes: no check code checks by amount, no amount checks by check code,
            // and otherwise both are sent.
            if (StringUtils.isEmpty(checkCodeStr)) {
                //校验码为空，按金额查验
                checkResultJson = invoiceCollectService.checkInvoice(invoiceCode, invoiceNo, invoice_type,
                        invoiceDateStr, BigDecimalUtil.transDecimal(invoiceAmountStr), null,
                        businessParam, false, forceAwsCheck);
            } else if (StringUtils.isEmpty(invoiceAmountStr)) {
                checkResultJson = invoiceCollectService.checkInvoice(invoiceCode, invoiceNo, invoice_type,
                        invoiceDateStr, null, checkCodeStr,
                        businessParam, false, forceAwsCheck);
            } else {
                checkResultJson = invoiceCollectService.checkInvoice(invoiceCode, invoiceNo, invoice_type,
                        invoiceDateStr, BigDecimalUtil.transDecimal(invoiceAmountStr), checkCodeStr,
                        businessParam, false, forceAwsCheck);
            }
            LOGGER.info("移动端扫码采集发票查验结果：" + checkResultJson);
            return checkResultJson;
        } catch (Exception e) {
            // Any exception, such as from type conversion or amount parsing, becomes a
            // PARAM_FORMAT_ERROR result, so customEvent shows the unsupported-scan description
            // instead of failing.
            LOGGER.error("扫描二维码格式转换失败：" + e);
            JSONObject checkResultJson = new JSONObject();
            checkResultJson.put("errcode", ErrorCodeConstant.PARAM_FORMAT_ERROR);
            checkResultJson.put("description", ResManager.loadKDString("暂不支持该票扫描二维码上传。", "ScanOperateService_5", "imc-rim-formplugin"));
            return checkResultJson;
        }
    }

    /**
     * Bounds-safe field read: a null array or an index at or past the length gives null.
     */
    private String getValue(String[] invoice, int index) {
        if (invoice != null && invoice.length > index) {
            return invoice[index];
        }
        return null;
    }

    private JSONObject isBlockChain(String[] invoice) throws IOException {

        String path = invoice[0];
        // Uses the text after the first '?'. Example: "...?hash=ab&bill_num=12&total_amount=3.00"
        // maps to {txHash: ab, invoiceNo: 12, totalAmount: 3.00}; other keys are ignored.
        String pathValue = path.split("\\?")[1];
        String[] keyValueStr = pathValue.split("&");
        Map<String, Object> map = Maps.newHashMap();
        for (String keyValue : keyValueStr) {
            String key = keyValue.split("=")[0];
            String value = keyValue.split("=")[1];
            if (StringUtils.equals(key, "hash")) {
                // 交易哈希
                map.put("txHash", value);
            } else if (StringUtils.equals(key, "bill_num")) {
                // 发票号码
                map.put("invoiceNo", value);
            } else if (StringUtils.equals(key, "total_amount")) {
                // 价税合计
                map.put("totalAmount", value);
            }
        }
        JSONObject checkResultJson = new JSONObject();
        JSONObject userKeyResult = getUserKey();
        // Without a "0000" user-key result the result itself is returned, so customEvent shows its
        // description or the null-result message.
        if (userKeyResult != null && "0000".equals(userKeyResult.getString("errcode"))) {
            String userKey = userKeyResult.getJSONObject("data").getString("userKey");
            map.put("userKey", userKey);

            //调发票云接口获取区块链发票信息
            JSONObject resData = AwsFpyService.newInstance().postAppJson("block_chain_check", RequestContext.get().getOrgId(), map);
            LOGGER.info("移动端区块链发票-发票云返回结果：" + resData);
            // A failed or null response leaves checkResultJson empty, which customEvent reports as
            // a generic check failure.
            if (resData != null && "0000".equals(resData.getString("errcode"))) {

                //对区块链发票进行查验
                Map<String, Object> indexInfo = getCustomParams();
                JSONObject businessParam = FpzsMainService.getBusinessParam(indexInfo, CollectTypeEnum.H5_SCAN.getCode());
                businessParam.put("resource", ResManager.loadKDString("移动端扫码采集", "ScanOperateService_4",
                        "imc-rim-formplugin"));
                JSONObject invoiceDataJson = resData.getJSONObject("data");
                String invoiceCode = invoiceDataJson.getString("invoiceCode");
                String invoiceNo = invoiceDataJson.getString("invoiceNo");
                String invoiceDate = invoiceDataJson.getString("invoiceDate");
                String invoiceAmount = invoiceDataJson.getString("amount");
                String checkCode = invoiceDataJson.getString("checkCode");

                // As in the notBlockChain fallback, the type is derived from code and number; this
                // checkInvoice call uses the shorter overload without the force flag.
                String invoiceType = InvoiceConvertUtils.checkInvoiceType(invoiceCode, invoiceNo);
                Long invoice_type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);

                checkResultJson = invoiceCollectService.checkInvoice(invoiceCode, invoiceNo, invoice_type,
                        invoiceDate, BigDecimalUtil.transDecimal(invoiceAmount), checkCode, businessParam);
            }
            return checkResultJson;
        } else {
            return userKeyResult;
        }

    }


    /**
     * 获取区块链用户key
     */
    private JSONObject getUserKey() throws IOException {

        // The page id's MD5 hex is sent as linkKey, billNumber and bxd_key alike.
        String linkKey = plugin.getView().getPageId();
        //对pageId进行MD5
        linkKey = MD5.md5Hex(linkKey);

        AwsFpyService service = AwsFpyService.newInstance();
        RequestContext request = RequestContext.get();
        Long orgId = request.getOrgId();
        JSONObject config = service.getAwsConfig(orgId);
        // An empty config shows an error here and returns null, which isBlockChain passes straight
        // back to customEvent.
        if (ObjectUtils.isEmpty(config)) {
            plugin.getView().showErrorNotification(ResManager.loadKDString("AwsConfig为空", "ScanOperateService_6",
                    "imc-rim-formplugin"));
            return null;
        }
        String timestamp = String.valueOf(System.currentTimeMillis());
        // The sign is the MD5 hex of client_id, client_secret and timestamp concatenated; the same
        // timestamp string is sent alongside it.
        String sign = MD5.md5Hex(config.getString("client_id") + config.getString("client_secret") + timestamp);

        JSONObject map = new JSONObject();
        map.put("tin", TenantUtils.getTaxNoByOrgId(orgId));
        map.put("eid", Long.parseLong(request.getUserId()));
        map.put("client_id", config.getString("client_id"));
        map.put("sign", sign);
        map.put("timestamp", timestamp);
        map.put("linkKey", linkKey);
        // random is a second clock read, taken separately from timestamp.
        map.put("random", System.currentTimeMillis());
        map.put("billNumber", linkKey);
        map.put("bxd_key", linkKey);
        map.put("ticketParam", "00000");

        String url = service.getUrl("get_user_key");
        // The get_user_key URL is resolved first, then the body is posted as a JSON string.
        JSONObject userKeyResult = service.postAppJson(url, map.toJSONString());
        LOGGER.info("移动端扫码区块链发票userKey：" + userKeyResult);
        return userKeyResult;
    }

    /**
     * 判断二维码中的发票种类是否为支持扫码的增值税发票
     */
    private boolean checkInvoice(String[] invoice) {

        boolean flag = true;
        // A two-field scan such as "a,01" fails here even though field 1 is present.
        if (invoice.length < 3) {
            flag = false;
        } else {
            String invoiceType = getValue(invoice, 1);
            if (!Arrays.asList(VAT_TYPE).contains(invoiceType)) {
                flag = false;
            }
        }

        return flag;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Acts only on a non-empty map. It reads invoiceIds as a LinkedHashMap of id to
        // BigDecimal, attachIds as a list, and currencyIds only when present.
        Map<String, Object> data = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if (data != null && !data.isEmpty()) {
            //勾选中的发票列表
            Map<Long, BigDecimal> invoiceIds = (LinkedHashMap<Long, BigDecimal>) data.get("invoiceIds");

            //勾选中的附件列表
            List<Long> attachIds = (List<Long>) data.get("attachIds");
            //勾选中的币种列表
            Map<Long, Long> currencyIds = null;
            Object currencyIdsObj = data.get("currencyIds");
            if (currencyIdsObj != null) {
                currencyIds = (Map<Long, Long>) currencyIdsObj;
            }

            // indexPageId from the custom params names the page whose selected set addSelected
            // updates; refreshSelectedInfo("close") then redraws it.
            String indexPageId = (String) getCustomParams().get("indexPageId");
            //将勾选中的发票和附件添加到已选集合中
            addSelected(indexPageId, invoiceIds, attachIds, currencyIds);
            //刷新已选列表
            refreshSelectedInfo("close");
        }

    }
}
