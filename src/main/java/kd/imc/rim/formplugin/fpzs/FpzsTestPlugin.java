/*
 * Drives a form that exercises invoice-collection services. A toolbar item key picks an action in
 * itemClick, which either opens a form with custom parameters built from the model or calls a
 * business service through DispatchServiceHelper and shows the result. The parameters come from
 * header fields such as bill id, resource and entity id, and from the company and seller grids.
 * Uploaded files are read, checked for a signature, converted and parsed, with timings reported.
 * The operate action takes a method name and a text parameter from the model and routes them to
 * maintenance routines for download logs, caches, configuration and invoice records, or to a named
 * rim service. The page cache holds the last method name and a one-shot flag read by viewInvoice,
 * and closedCallBack writes invoice rows returned by opened forms back into the entry grid.
 */
package kd.imc.rim.formplugin.fpzs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.aws.ofd.util.analysis.OfdReadUtils;
import kd.imc.rim.common.constant.RimPermItemEnum;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.invoice.download.InputOutInvoiceApplyService;
import kd.imc.rim.common.invoice.download.InvoiceDownServiceFactory;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.AesUtil;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.FormFileEntity;
import kd.imc.rim.common.utils.HttpUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.RimUserService;
import kd.imc.rim.file.model.FileConvertResult;
import kd.imc.rim.file.pdfanalysis.PdfUtil;
import kd.imc.rim.file.utils.FileConvertUtils;
import kd.imc.rim.file.utils.SignatureUtils;
import kd.imc.rim.formplugin.message.service.AwsSyncExpenseOpenService;
import kd.imc.rim.formplugin.message.service.AwsSyncSerialOpenService;
import kd.imc.rim.formplugin.message.service.InvoiceUpdateOpenService;
import kd.imc.rim.upgrade.UpdateInvoiceIsDownloadFileService;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

public class FpzsTestPlugin extends AbstractFormPlugin implements UploadListener, HyperLinkClickListener {
    /**
     * Shared logger. Only the seal-update routines use it, to record file or recognition failures
     * without interrupting the operation.
     */
    private static Log LOGGER = LogFactory.getLog(FpzsTestPlugin.class);

    /**
     * Wires the toolbar for both item clicks and uploads, so afterUpload receives files uploaded
     * through the toolbar. It also listens for hyperlink clicks on the entry grid, which
     * hyperLinkClick uses to open a single invoice.
     */
    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
        Toolbar toolbarap = (Toolbar) this.getView()
            .getControl("toolbarap");
        toolbarap.addUploadListener(this);
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Seeds the bill id and bill number with the current millisecond time, so each new page
        // has a fresh pair that the import, save, delete and send actions pass to the services.
        // The two calls read the clock separately, so the two values can differ.
        getModel().setValue("expenseid", System.currentTimeMillis());
        getModel().setValue("expense_num", System.currentTimeMillis());
    }

    /**
     * For each uploaded url that exists in the attachment store, reads the bytes and records the
     * signature check, the conversion result and, for pdf or ofd, the parsed invoice data. The
     * timing keys all measure from the same start, so they are cumulative. For example, a 40 ms
     * read, a 15 ms signature check and a 60 ms conversion give getByte 40, SignatureUtils 55 and
     * convert 115.
     */
    @Override
    public void afterUpload(UploadEvent evt) {
        Object[] urls = evt.getUrls();

        FileService fileService = FileServiceFactory.getAttachmentFileService();
        // One result object is shared by all urls, so each file overwrites the same keys. Keys a
        // later file does not write, such as invoice for a non-pdf, non-ofd file, keep an earlier
        // file's value.
        JSONObject result = new JSONObject();
        for (Object url : urls) {
            String urlStr = String.valueOf(url);
            result.put("file", urlStr);
            if (fileService.exists(urlStr)) {
                String fileType = FileUtils.getFileType(urlStr);

                long start = System.currentTimeMillis();
                byte[] bytes = FileUtils.getByte(fileService.getInputStream(urlStr));
                result.put("getByte", System.currentTimeMillis() - start);
                Boolean isOriginal = SignatureUtils.isOriginal(bytes, fileType);
                result.put("SignatureUtils", System.currentTimeMillis() - start);
                result.put("isOriginal", isOriginal);

                FileConvertResult convertResult = FileConvertUtils.convert(bytes, fileType);
                result.put("convertResult", convertResult);

                result.put("convert", System.currentTimeMillis() - start);
                // Invoice extraction depends on the type string from FileUtils.getFileType. Any
                // other type, such as an image, leaves the invoice key untouched.
                if ("pdf".equals(fileType)) {
                    JSONArray invoice = PdfUtil.getAllDigitalVatInvoiceByPages(bytes);
                    result.put("invoice", invoice);
                } else if ("ofd".equals(fileType)) {
                    result.put("invoice", OfdReadUtils.readData(bytes));
                }
            }
        }

        // Runs once after the loop and shows the whole result, including the serialized conversion
        // object, as raw JSON in a single message.
        getView().showMessage(result.toJSONString());

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Each key is tested in its own if rather than an else-if chain, but the literals are
        // distinct, so at most one action runs per click. Save and submit both go through
        // saveInvoice and differ only in the status string they pass, "1" or "30".
        String key = evt.getItemKey();
        if ("import".equals(key)) {
            importInvoice();
        }
        if ("edit".equals(key)) {
            FormShowParameter param = new FormShowParameter();
            Map<String, Object> customParams = new HashMap<>(8);
            // The serial number for the edit form comes from the tax_no field of row 0, the same
            // field the company grid loops read as a tax number.
            customParams.put("serialNo", (String) this.getModel().getValue("tax_no", 0));
            customParams.put("editAllow", true);
            customParams.put("resource", ResManager.loadKDString("发票助手4", "FpzsTestPlugin_0", "imc-rim-formplugin"));
            param.setCaption(ResManager.loadKDString("发票编辑", "FpzsTestPlugin_1", "imc-rim-formplugin"));
            param.setCustomParams(customParams);
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setFormId("rim_inv_collect_edit");

            // The callback id matches the form id. closedCallBack does not check the id, so data
            // returned by this form is handled like data from any other opened form.
            CloseCallBack closeCallBack = new CloseCallBack(this, "rim_inv_collect_edit");
            param.setCloseCallBack(closeCallBack);
            this.getView().showForm(param);
        }
        if ("view".equals(key)) {
            viewInvoice();
        }
        if ("savevoucher".equals(key)) {
            saveVoucher("");
        }
        if ("delete".equals(key)) {
            deleteInvoice();
        }
        if ("save".equals(key)) {
            saveInvoice("1");
        }
        if ("submit".equals(key)) {
            saveInvoice("30");
        }
        if ("query".equals(key)) {
            queryInvoice();
        }
        if ("socket".equals(key)) {
            socket();
        }
        if ("operate".equals(key)) {
            operate();
        }
        if ("del_attach".equals(key)) {
            showAttachDel();
        }
        if ("send_bds".equals(key)) {
            sendBds();
        }
        if ("request_aws".equals(key)) {
            requestAws();
        }
       
    }

    /**
     * Evicts and rereads the dim_imc_config_fpy settings, then posts a signed token request to the
     * configured base url plus /base/oauth/token through the configured proxy. The body carries
     * only the client id, the sign and the timestamp, never the secret itself. The outcome is
     * shown as a message rather than thrown.
     */
    private void requestAws() {
        // Removing the cache first makes getValue read the stored configuration, so settings
        // edited moments ago are used.
        ImcConfigUtil.removeCache("dim_imc_config_fpy");
        Map<String, String> map = ImcConfigUtil.getValue("dim_imc_config_fpy");
        String url = map.get("dim_imc_config_fpy_url") + "/base/oauth/token";
        String clientId = map.get("dim_imc_config_fpy_clientid");
        String proxy = map.get("dim_imc_config_fpy_proxy");
        String clientSecret = map.get("dim_imc_config_fpy_clientsecret");
        HttpClient client = HttpUtil.getConnection(proxy);
        HttpPost post = new HttpPost(url);
        CloseableHttpResponse response = null;
        String timestamp = String.valueOf(System.currentTimeMillis());
        // The sign is the MD5 hex of clientId, clientSecret and timestamp joined with no
        // separator. For example, client "abc", secret "xyz" and timestamp "123" hash the string
        // "abcxyz123". The same timestamp string is sent alongside so the server can rebuild the
        // sign.
        String sign = MD5.md5Hex(clientId + clientSecret + timestamp);
        JSONObject param = new JSONObject();
        param.put("client_id", clientId);
        param.put("sign", sign);
        param.put("timestamp", timestamp);
        String rs = null;
        try {
            post.setHeader("Content-Type", "application/json");
            post.setHeader("Accept", "application/json");
            StringEntity httpEntity = new StringEntity(param.toJSONString(), "UTF-8");
            post.setEntity(httpEntity);
            response = (CloseableHttpResponse) client.execute(post);
            int statusCode = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            // The body is read as UTF-8 before the status check so it can appear in either
            // message. consume then releases the entity stream. With no entity, rs stays null and
            // prints as null.
            if (entity != null) {
                rs = EntityUtils.toString(entity, "UTF-8");
                EntityUtils.consume(entity);
            }
            // Status 200 and status 500 both produce the first message; every other status
            // produces the second. Both messages show the url, the status and the body.
            if (statusCode == 200 || statusCode == 500) {
                getView().showMessage(String.format(ResManager.loadKDString("连接成功[%1$s]statusCode[%2$s]statusCode[%3$s]",
                        "FpzsTestPlugin_9", "imc-rim-formplugin"), url, statusCode, rs));
            } else {
                getView().showMessage(String.format(ResManager.loadKDString("连接失败[%1$s]statusCode[%2$s]statusCode[%3$s]",
                        "FpzsTestPlugin_10", "imc-rim-formplugin"), url, statusCode, rs));
            }


        } catch (Exception e) {
            // Any exception from building or executing the request, including connection and proxy
            // errors, is shown with its message instead of propagating out of the click handler.
            getView().showMessage(String.format(ResManager.loadKDString("连接失败[%1$s]error[%2$s]", "FpzsTestPlugin_16",
                    "imc-rim-formplugin"), url, e.getMessage()));
        } finally {
            // Cleanup closes the response, then aborts and releases the post so the client can
            // reuse the connection. Errors during cleanup are swallowed so they cannot replace the
            // message already shown.
            try {
                if (response != null) {
                    response.close();
                }
            } catch (IOException ignored) {
            }
            try {
                post.abort();
                post.releaseConnection();
            }catch(Exception e) {
            	//ignore
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        JSONObject data = (JSONObject) closedCallBackEvent.getReturnData();
        if (data != null) {
            List list = data.getJSONArray("invoiceData");
            if (list != null) {
                for (Object obj : list) {
                    // fastjson's JSONObject implements Map, so array elements that are JSON
                    // objects pass this cast.
                    Map<String, Object> map = (Map<String, Object>) obj;
                    int index = this.getModel().createNewEntryRow("entryentity");
                    this.getModel().setValue("serial_no", map.get("serialNo"), index);
                    this.getModel().setValue("invoice_code", map.get("invoiceCode"), index);
                    this.getModel().setValue("invoice_no", map.get("invoiceNo"), index);
                    // The available amount may arrive as a string or a number in the JSON, so it
                    // is converted to a decimal through BigDecimalUtil before being set on the
                    // amount field.
                    this.getModel().setValue("use_amount", BigDecimalUtil.transDecimal(map.get("availableAmount")), index);
                }
            }
            getView().showMessage(SerializationUtils.toJsonString(data));
        }
    }

    /**
     * Builds the parameters for the rim_fpzs_main modal from the header fields and both grids, and
     * sets a close callback so selected invoices come back through closedCallBack. The resource
     * falls back from the form field to the fpzs_test_resource config, then to a localized default
     * text. The entity id falls back to fpzsTest.
     */
    public void importInvoice() {

        FormShowParameter param = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("billId", this.getModel().getValue("expenseid"));
        customParams.put("billNo", this.getModel().getValue("expense_num"));
        customParams.put("showBillData", this.getModel().getValue("showbilldata"));
        String resource = (String) this.getModel().getValue("resource");
        if (StringUtils.isEmpty(resource)) {
            // Resolves the resource value itself rather than only writing it to the map, because
            // the open id lookup below also needs it.
            resource = RimConfigUtils.getConfig("fpzs_test_resource");
            if (StringUtils.isEmpty(resource)) {
                resource = ResManager.loadKDString("发票助手4", "FpzsTestPlugin_0", "imc-rim-formplugin");
            }
        }
        customParams.put("resource", resource);
        customParams.put("sourceSys", "fpzsTest");
        customParams.put("viewPage", "fpzsTest");
        String entityId = (String) this.getModel().getValue("entityid");
        if (StringUtils.isEmpty(entityId)) {
            entityId = "fpzsTest";
        }
        customParams.put("entityId", entityId);
        // Only when fpzs_test_rim_user is configured, the open id for that external user is
        // resolved for the current context and resource. That id is passed to createRimUser with
        // type third, and the returned id is sent as rim_user.
        String extenduserId = RimConfigUtils.getConfig("fpzs_test_rim_user");
        if (StringUtils.isNotEmpty(extenduserId)) {
            String openId = RimUserService.getOpenid(RequestContext.get(), resource, extenduserId);
            Long rimUser = RimUserService.createRimUser(extenduserId, resource, "third", openId, "");
            customParams.put("rim_user", rimUser);
        }

        // The bill type is sent by its number and omitted when no bill type is selected.
        DynamicObject typeObject = (DynamicObject) this.getModel().getValue("bill_type");
        if (null != typeObject) {
            customParams.put("billType", typeObject.getString("number"));
        }
        // The org id is sent unconditionally here, unlike saveInvoice, which adds it only when it
        // is positive.
        customParams.put("orgId", DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("orgid")));
        String show = (String) this.getModel().getValue("show");
        // Only a show value of exactly "0" adds delete "2". Any other value, including empty,
        // leaves the key out.
        if ("0".equals(show)) {
            customParams.put("delete", "2");
        }
        List<Map<String, String>> list = new ArrayList<>(8);
        // Each company_info row becomes a taxNo/name map in row order. An empty grid still sends
        // an empty list, and the seller grid below is handled the same way.
        int total = this.getModel().getEntryRowCount("company_info");
        for (int i = 0; i < total; i++) {
            Map<String, String> map = new HashMap<>(8);
            map.put("taxNo", (String) this.getModel().getValue("tax_no", i));
            map.put("name", (String) this.getModel().getValue("company_name", i));
            list.add(map);
        }
        customParams.put("companyInfo", list);
        List<Map<String, String>> salerList = new ArrayList<>(8);
        int salerTotal = this.getModel().getEntryRowCount("saler_info");
        for (int i = 0; i < salerTotal; i++) {
            Map<String, String> map = new HashMap<>(8);
            map.put("taxNo", (String) this.getModel().getValue("saler_tax_no", i));
            map.put("name", (String) this.getModel().getValue("saler_name", i));
            salerList.add(map);
        }
        customParams.put("salerInfo", salerList);

        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("rim_fpzs_main");

        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_fpzs_main");
        param.setCloseCallBack(closeCallBack);

        this.getView().showForm(param);
    }


    /**
     * Opens rim_view_invoice modally for the non-blank serial numbers in the invoice grid. It also
     * sends the non-blank attach numbers from attachinfo, header values and both grids. serialList
     * is always sent, possibly empty, while attachList is added only when at least one number was
     * found.
     */
    public void viewInvoice() {

        FormShowParameter param = new FormShowParameter();
        List<String> taxNoList = new ArrayList<>(8);
        DynamicObjectCollection existedInvoices = this.getModel().getEntryEntity("entryentity");
        if (!CollectionUtils.isEmpty(existedInvoices)) {
            for (DynamicObject existedInvoice : existedInvoices) {
                if (StringUtils.isNotBlank(existedInvoice.getString("serial_no"))) {
                    taxNoList.add(existedInvoice.getString("serial_no"));
                }
            }
        }
        // attachList stays null when the attachinfo grid is empty; the size check below then keeps
        // the key out of the parameters.
        List<String> attachList = null;
        DynamicObjectCollection existedAttaches = this.getModel().getEntryEntity("attachinfo");
        if (!CollectionUtils.isEmpty(existedAttaches)) {
            attachList = new ArrayList<>(existedAttaches.size());
            for (DynamicObject attach : existedAttaches) {
                String serialNo = attach.getString("attach_no");
                if (StringUtils.isNotBlank(serialNo)) {
                    attachList.add(serialNo);
                }
            }
        }
        DynamicObject typeObject = (DynamicObject) this.getModel().getValue("bill_type");
        Map<String, Object> customParams = new HashMap<>(8);
        if (null != typeObject) {
            customParams.put("billType", typeObject.getString("number"));
        }
        customParams.put("vouchId", this.getModel().getValue("vouchid"));
        customParams.put("showCover", this.getModel().getValue("showcover"));
        customParams.put("expenseId", this.getModel().getValue("expenseid"));
        customParams.put("sourceSys", "fpzsTest");
        customParams.put("viewPage", "fpzsTest");
        // Resource and entity id use the same fallback chain as importInvoice, through the shared
        // helper.
        setResouceAndEntityid(customParams);
        customParams.put("serialList", taxNoList);
        if (attachList != null && attachList.size() > 0) {
            customParams.put("attachList", attachList);
        }
        // operate's viewRepeatInvoie branch sets this flag just before calling here. It is removed
        // after use so a later plain view does not pick it up. The ids come from splitting
        // param_text_tag on commas without trimming, so "E1,E2" gives [E1, E2] and "E1, E2" keeps
        // the leading space in the second id. Blank text sends an empty list.
        if (StringUtils.equals(this.getPageCache().get("relevanceExpenseId"), "1")) {
            String extParam = (String) this.getModel().getValue("param_text_tag");
            List<String> relevanceExpenseIds = Lists.newArrayList();
            if (StringUtils.isNotBlank(extParam)) {
                String[] split = extParam.split(",");
                relevanceExpenseIds.addAll(Arrays.stream(split).collect(Collectors.toList()));
            }
            customParams.put("relevanceExpenseId", relevanceExpenseIds);
            this.getPageCache().remove("relevanceExpenseId");
        }
        List<Map<String, String>> list = new ArrayList<>(8);
        int total = this.getModel().getEntryRowCount("company_info");
        for (int i = 0; i < total; i++) {
            Map<String, String> map = new HashMap<>(8);
            map.put("taxNo", (String) this.getModel().getValue("tax_no", i));
            map.put("name", (String) this.getModel().getValue("company_name", i));
            list.add(map);
        }
        customParams.put("companyInfo", list);
        List<Map<String, String>> salerList = new ArrayList<>(8);
        int salerTotal = this.getModel().getEntryRowCount("saler_info");
        for (int i = 0; i < salerTotal; i++) {
            Map<String, String> map = new HashMap<>(8);
            map.put("taxNo", (String) this.getModel().getValue("saler_tax_no", i));
            map.put("name", (String) this.getModel().getValue("saler_name", i));
            salerList.add(map);
        }
        customParams.put("salerInfo", salerList);


        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("rim_view_invoice");

        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_view_invoice");
        param.setCloseCallBack(closeCallBack);

        this.getView().showForm(param);
    }


    /**
     * Builds the save request and calls FpzsService.save. Each invoiceData item carries the row's
     * serial number and amount, deduction flag "1" and the same status as the header. The request
     * also holds header ids, resource and entity id, bill type, a positive org id, and an optional
     * cover. An errcode of "0000" shows the saved notice; any other code shows the service's
     * description.
     */
    public void saveInvoice(String status) {
        Map<String, Object> map = new HashMap<>(8);
        map.put("billId", this.getModel().getValue("expenseid"));
        map.put("billNo", this.getModel().getValue("expense_num"));
        map.put("sourceSys", "fpzsTest");
        map.put("viewPage", "fpzsTest");
        setResouceAndEntityid(map);
        map.put("status", status);
        if (this.getModel().getValue("expenseid") == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("“报销单Id”不能为空。", "FpzsTestPlugin_3", "imc-rim-formplugin"));
        }


        DynamicObject typeObject = (DynamicObject) this.getModel().getValue("bill_type");
        if (null != typeObject) {
            map.put("billType", typeObject.getString("number"));
        }
        int total = this.getModel().getEntryRowCount("entryentity");
        if (total == 0) {
            total = 2;
        }
        List<Map<String, Object>> list = new ArrayList<>(2);
        for (int i = 0; i < total; i++) {
            Map<String, Object> invoiceItem = new HashMap<>();
            invoiceItem.put("serialNo", this.getModel().getValue("serial_no", i));
            invoiceItem.put("useAmount", this.getModel().getValue("use_amount", i));
            invoiceItem.put("deductionFlag", "1");
            invoiceItem.put("status", status);
            list.add(invoiceItem);
        }
        // A zero or negative value from the helper leaves orgId out of the request entirely.
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("orgid"));
        if (orgId > 0) {
            map.put("orgId", orgId);
        }

        String cove_no = (String) this.getModel().getValue("cover_no");
        String cove_url = (String) this.getModel().getValue("cover_url");
        // The cover is sent only when a cover number is set. The file at cover_url is read from
        // attachment storage and sent as base64 with its type; for example, a 3-byte file becomes
        // 4 base64 characters.
        if (StringUtils.isNotEmpty(cove_no)) {
            //获取封面文件
            JSONObject coverData = new JSONObject();
            String coveType = FileUtils.getFileType(cove_url);
            coverData.put("coveType", coveType);
            coverData.put("coveNo", cove_no);
            String retStr = Base64.encodeBase64String(FileUtils.getAttachmentByte(cove_url));
            coverData.put("base64", retStr);
            map.put("coverData", coverData);
        }
        map.put("invoiceData", list);

        JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService(
                "imc", "rim", "FpzsService", "save",
                new Object[]{map});
        // The result is cast to JSONObject, so the service must return that type for this
        // comparison to run.
        if ("0000".equals(result.getString("errcode"))) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "FpzsTestPlugin_2", "imc-rim-formplugin"));
        } else {
            this.getView().showErrorNotification(result.getString("description"));
        }
    }

    /**
     * Writes the resolved entity id and resource into the given map, overwriting any existing
     * keys. The resource falls back from the form field to the fpzs_test_resource config, then to
     * the localized default text. The entity id falls back to fpzsTest. viewInvoice and
     * saveInvoice use this helper; importInvoice repeats the same chain inline.
     */
    private void setResouceAndEntityid(Map<String, Object> map) {
        String resource = (String) this.getModel().getValue("resource");
        if (StringUtils.isEmpty(resource)) {
            resource = RimConfigUtils.getConfig("fpzs_test_resource");
            if (StringUtils.isEmpty(resource)) {
                resource = ResManager.loadKDString("发票助手4", "FpzsTestPlugin_0", "imc-rim-formplugin");
            }
        }
        String entityId = (String) this.getModel().getValue("entityid");
        if (StringUtils.isEmpty(entityId)) {
            entityId = "fpzsTest";
        }
        map.put("entityId", entityId);
        map.put("resource", resource);
    }

    /**
     * Sends bill id, bill number and the fixed fpzsTest entity id to the bds BillService
     * receiveBill call. The return value is discarded and nothing is shown, so only an exception
     * makes a failure visible.
     */
    public void sendBds() {
        Map<String, Object> customParams = new HashMap<>(4);
        customParams.put("billId", this.getModel().getValue("expenseid"));
        customParams.put("billNo", this.getModel().getValue("expense_num"));
        customParams.put("entityId", "fpzsTest");

        DispatchServiceHelper.invokeBizService(
                "imc", "bds", "BillService", "receiveBill",
                new Object[]{customParams});

    }

    /**
     * Opens the attachment-delete form modally with queryDb true. Resource and entity id are
     * always the default text and fpzsTest here, whatever the form fields hold.
     */
    public void showAttachDel() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("rim_fpzs_attach_delete");
        Map<String, Object> customParams = new HashMap<>(4);
        customParams.put("billId", this.getModel().getValue("expenseid"));
        customParams.put("entityId", "fpzsTest");
        customParams.put("resource", ResManager.loadKDString("发票助手4", "FpzsTestPlugin_0", "imc-rim-formplugin"));
        customParams.put("queryDb", Boolean.TRUE);
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.Modal);

        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_fpzs_attach_delete");
        param.setCloseCallBack(closeCallBack);

        this.getView().showForm(param);
    }

    /**
     * Sends the delete request with the fixed fpzsTest entity id and no resource key. The whole
     * result is shown as JSON, success or not.
     */
    public void deleteInvoice() {
        Map<String, Object> map = new HashMap<>(8);
        map.put("billId", this.getModel().getValue("expenseid"));
        map.put("billNo", this.getModel().getValue("expense_num"));
        map.put("sourceSys", "fpzsTest");
        map.put("viewPage", "fpzsTest");
        map.put("entityId", "fpzsTest");
        if (this.getModel().getValue("expenseid") == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("“报销单Id”不能为空。", "FpzsTestPlugin_3", "imc-rim-formplugin"));
        }
        DynamicObject typeObject = (DynamicObject) this.getModel().getValue("bill_type");
        if (null != typeObject) {
            map.put("billType", typeObject.getString("number"));
        }


        JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService(
                "imc", "rim", "FpzsService", "delete",
                new Object[]{map});
        getView().showMessage(SerializationUtils.toJsonString(result));
    }

    /**
     * Passes every row's serial number, blank or null ones included, in row order as the single
     * argument. The service must return an ApiResult for the cast.
     */
    public void queryInvoice() {
        List<String> list = new ArrayList<>(2);
        int total = this.getModel().getEntryRowCount("entryentity");
        for (int i = 0; i < total; i++) {
            list.add((String) this.getModel().getValue("serial_no", i));
        }

        ApiResult result = (ApiResult) DispatchServiceHelper.invokeBizService(
                "imc", "rim", "FpzsService", "query",
                new Object[]{list});

        getView().showMessage(SerializationUtils.toJsonString(result));

    }

    /**
     * Sends row 0's tax_no as the identifier and company_name as the message through the default
     * MsgSendFactory sender, then echoes both values.
     */
    public void socket() {
        String identifytype = (String) this.getModel().getValue("tax_no", 0);
        String msg = (String) this.getModel().getValue("company_name", 0);
        MsgSendFactory.getSender().send(identifytype, msg);
        this.getView().showMessage(identifytype + "  " + msg);
    }

    public void saveVoucher(String status) {
        // The voucher info and the two serial numbers are literals, so the saveVoucher call does
        // not depend on any form data. The error code decides which notification text appears.
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> voucherInfo = new HashMap<>();
        voucherInfo.put("vouchId", "billId21221");
        voucherInfo.put("vouchNo", "billNo2122");
        voucherInfo.put("accountDate", "2021-02-03");
        List<String> list = new ArrayList<>();
        list.add("0cfc56dcca9642e5b6bfa9166c3b734b0");
        list.add("783cd4339dce417eaed769f0ede610af0");
        map.put("serialNoArray", list);
        map.put("voucherInfo", voucherInfo);
        ApiResult result = (ApiResult) DispatchServiceHelper.invokeBizService(
                "imc", "rim", "FpzsService", "saveVoucher",
                new Object[]{map});
        if ("0000".equals(result.getErrorCode())) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "FpzsTestPlugin_2", "imc-rim-formplugin"));
        } else {
            this.getView().showSuccessNotification(result.getMessage());
        }

    }

    /**
     * Runs a maintenance or service call chosen by the method field, with param_text_tag as its
     * input. An empty method field reuses the last method stored in the page cache, and a
     * non-empty one replaces it. So clearing the field repeats the previous method with the new
     * parameter. Branches are tried in order: exact names first, then the FpzsAwsService. and
     * InputService. substring checks, then a generic service dispatch.
     */
    public void operate() {
        String method = (String) this.getModel().getValue("method");
        String param = (String) this.getModel().getValue("param_text_tag");
        if (StringUtils.isEmpty(method)) {
            method = this.getPageCache().get("method");
        } else {
            this.getPageCache().put("method", method);
        }
        if ("schedule".equals(method)) {
            try {
                RequestContext context = RequestContext.get();
                // param is a fully qualified class name. It is loaded with this class's loader
                // without initialization, but newInstance initializes it anyway. asSubclass
                // rejects classes that do not extend AbstractTask. The task then runs
                // synchronously with the current context and a null parameter map, and any failure
                // is rethrown as MsgException.
                AbstractTask task = Class.forName(param, false, FpzsTestPlugin.class.getClassLoader()).asSubclass(AbstractTask.class).newInstance();
                task.execute(context, null);
            } catch (Exception e) {
                throw new MsgException(e, ResManager.loadKDString("错误", "FpzsTestPlugin_4", "imc-rim-formplugin"));
            }
        } else if ("syncExpenseInfo".equals(method)) {
            //syncExpenseInfo
            AwsSyncExpenseOpenService service = new AwsSyncExpenseOpenService();
            // param must be a JSON array here; it is parsed and handed whole to the expense sync
            // service.
            JSONArray array = JSONArray.parseArray(param);
            ApiResult result = service.doBusiness(array);
            this.getView().showMessage(SerializationUtils.toJsonString(result));
        } else if ("qd".equals(method)) {
            // param is JSON with t (entity), s (select fields) and f (an array of filters with p
            // property, c compare and v value). For example,
            // {"t":"rim_invoice","s":"id","f":[{"p":"serial_no","c":"=","v":"X"}]}. Any permission
            // result other than 1 for view rights on t throws before the query.
            JSONObject json = JSONObject.parseObject(param);
            RequestContext context = RequestContext.get();
            if (PermissionServiceHelper.checkPermission(context.getCurrUserId(), context.getOrgId(), "rim",
                    json.getString("t"), RimPermItemEnum.ITEM_VIEW.getPermId()) != 1) {
                throw new KDBizException(ResManager.loadKDString("无查看权限。", "FpzsTestPlugin_17", "imc-rim-formplugin"));
            }
            List<QFilter> qfilters = new ArrayList<>(8);
            // The user's data-permission filter, when one exists, goes first in the same filter
            // array as the f filters.
            QFilter dataPermission = PermissionServiceHelper.getDataPermission(context.getCurrUserId(), "rim", json.getString("t"));
            if (dataPermission != null) {
                qfilters.add(dataPermission);
            }
            JSONArray array = json.getJSONArray("f");
            for (int i = 0; i < array.size(); i++) {
                JSONObject fj = array.getJSONObject(i);
                qfilters.add(new QFilter(fj.getString("p"), fj.getString("c"), fj.get("v")));
            }
            DynamicObjectCollection collection = QueryServiceHelper.query(json.getString("t"), json.getString("s"),
                    qfilters.toArray(new QFilter[0]), null, 1000);
            List<Map<String, Object>> reulst = DynamicObjectUtil.dynamicObjectslist2ListMap(collection);
            this.getView().showMessage(SerializationUtils.toJsonString(reulst));
        } else if ("updateInvoiceMain".equals(method)) {
            //updateInvoiceMain
            ExpenseService service = new ExpenseService();
            // param is a JSON array of serial numbers, each read as a string, with null passed as
            // the second argument.
            JSONArray array = JSONArray.parseArray(param);
            List<String> serial = new ArrayList<>(8);
            for (int i = 0; i < array.size(); i++) {
                serial.add(array.getString(i));
            }
            service.updateInvoiceMain(serial, null);
        } else if ("syncSerial".equals(method)) {
            //syncSerial
            AwsSyncSerialOpenService service = new AwsSyncSerialOpenService();
            // The serial sync service takes the parameter as a single JSON object.
            JSONObject jsonObj = JSONObject.parseObject(param);
            ApiResult result = service.doBusiness(jsonObj);
            getView().showMessage(SerializationUtils.toJsonString(result));
        } else if (method.indexOf("FpzsAwsService.") >= 0) {
            JSONObject json = JSONObject.parseObject(param);

            Object result = DispatchServiceHelper.invokeBizService(
                    "imc", "rim", "FpzsAwsService",
                    method.replace("FpzsAwsService.", ""),
                    new Object[]{json});
            getView().showMessage(SerializationUtils.toJsonString(result));
        } else if (method.indexOf("InputService.") >= 0) {
            JSONObject json = JSONObject.parseObject(param);
            Object result = DispatchServiceHelper.invokeBizService(
                    "imc", "rim", "InputService",
                    method.replace("InputService.", ""),
                    new Object[]{json});
            getView().showMessage(SerializationUtils.toJsonString(result));
        } else if ("InvoiceUpdateOpenService".equals(method)) {
            InvoiceUpdateOpenService service = new InvoiceUpdateOpenService();
            // Unlike the other open services, this one receives the raw parameter string, not
            // parsed JSON.
            ApiResult result = service.doBusiness(param);
            getView().showMessage(SerializationUtils.toJsonString(result));
        } else if ("removeCache".equals(method)) {
            // removeCache and getCache take a config-type key for ImcConfigUtil, while
            // getStringCache reads a raw string value from CacheHelper.
            ImcConfigUtil.removeCache(param);
        } else if ("getCache".equals(method)) {
            Map<String, String> map = ImcConfigUtil.getValue(param);
            getView().showMessage(SerializationUtils.toJsonString(map));
        } else if ("getStringCache".equals(method)) {
            String value = CacheHelper.get(param);
            getView().showMessage(value);
        } else if ("setCache".equals(method)) {
            try {
                // param is {"cacheKey":..., "data":...} with data base64 encoded. An empty key or
                // data stops early with an error. The decoded text is stored under the key, and
                // any exception is rethrown with code 001 and the raw param in the message.
                JSONObject paramJson = JSONObject.parseObject(param);
                String data = paramJson.getString("data");
                String cacheKey = paramJson.getString("cacheKey");
                if (StringUtils.isEmpty(cacheKey) || StringUtils.isEmpty(data)) {
                    getView().showErrorNotification(ResManager.loadKDString("参数错误", "FpzsTestPlugin_11", "imc-rim-formplugin"));
                    return;
                }
                String dataTag = AesUtil.base64DecodeToString(data);
                if (StringUtils.isEmpty(dataTag)) {
                    getView().showErrorNotification(ResManager.loadKDString("参数data错误", "FpzsTestPlugin_12", "imc-rim-formplugin"));
                }
                CacheHelper.put(cacheKey, dataTag);
                getView().showSuccessNotification(ResManager.loadKDString("操作成功", "FpzsTestPlugin_13", "imc-rim-formplugin"));
                return;
            } catch (Exception e) {
                throw new KDBizException(e, new ErrorCode("001", String.format(ResManager.loadKDString("%s操作失败", "FpzsTestPlugin_14", "imc-rim-formplugin"), param)));
            }
        } else if ("updateDownLog".equals(method)) {
            try {
                // Updates rim_down_log records matched by whichever filters are given: batch
                // numbers, tax numbers, inout values, gov_status values and an invoice_startdate
                // range. gov_status defaults to "6".
                JSONObject paramJson = JSONObject.parseObject(param);
                String govStatus = paramJson.getString("govStatus");
                String queryStatus = paramJson.getString("queryStatus");
                String totalNum = paramJson.getString("totalNum");
                String applyDate = paramJson.getString("applyDate");
                Date startDate = paramJson.getDate("startDate");
                Date endDate = paramJson.getDate("endDate");
                String taxNos = paramJson.getString("taxNos");
                String inout = paramJson.getString("inout");
                Integer applyStep = paramJson.getInteger("applyStep");
              
                
                if (StringUtils.isEmpty(govStatus)) {
                    govStatus = "6";
                }
                String batchNos = paramJson.getString("batchNos");
                // At least one of batchNos or taxNos is required. Without both, only the error is
                // shown and nothing is loaded.
                if (!StringUtils.isNotEmpty(batchNos) && !StringUtils.isNotEmpty(taxNos)) {
                    getView().showErrorNotification(ResManager.loadKDString("批次号不能为空", "FpzsTestPlugin_5", "imc-rim-formplugin"));
                    return;
                    
                } else {
                    
                    
                    QFilter batchFilter = null;
                    if (StringUtils.isNotEmpty(batchNos)) {
                        // The replace strips all whitespace before getMultiValues splits the list;
                        // for example, "B1, B2\n" becomes "B1,B2".
                        batchNos = batchNos.replaceAll("\\s*|\t|\r|\n", "");
                        batchFilter = new QFilter("batch_no", "in", CommonUtils.getMultiValues(batchNos));
                    }
                    QFilter taxFilter = null;
                    if (StringUtils.isNotEmpty(taxNos)) {
                    	taxNos = taxNos.replaceAll("\\s*|\t|\r|\n", "");
                    	taxFilter = new QFilter("tax_no", "in", CommonUtils.getMultiValues(taxNos));
                    }
                    QFilter statusFilter = null;
                    if(StringUtils.isNotEmpty(queryStatus)) {
                    	statusFilter = new QFilter("gov_status","in",CommonUtils.getMultiValues(queryStatus));
                    }
                    QFilter inoutFilter = null;
                    if(StringUtils.isNotBlank(inout)) {
                    	inoutFilter = new QFilter("inout","in",CommonUtils.getMultiValues(inout));
                    }
                    // The start and end dates both filter invoice_startdate, giving an inclusive
                    // range. Either bound may be absent.
                    QFilter startFilter = null;
                    if(startDate!=null) {
                    	startFilter = new QFilter("invoice_startdate",">=",startDate);
                    }
                    QFilter endFilter = null;
                    if(endDate!=null) {
                    	endFilter = new QFilter("invoice_startdate","<=",endDate);
                    }
                    
                    // Filters for absent criteria stay null in the same array.
                    DynamicObject[] objects = BusinessDataServiceHelper.load("rim_down_log", "id,gov_status,total_num,apply_date,modifytime,apply_step", new QFilter[]{batchFilter,taxFilter,inoutFilter,statusFilter,startFilter,endFilter});
                    if (!ObjectUtils.isEmpty(objects)) {
                        for (DynamicObject object : objects) {
                            object.set("gov_status", govStatus);
                            object.set("modifytime", new Date());
                            if (StringUtils.isNotEmpty(totalNum)) {
                                // totalNum is parsed with Integer.parseInt, so a non-numeric value
                                // throws; the catch below turns it into the update-failure error.
                                // applyStep is written only when it is above zero.
                                object.set("total_num", Integer.parseInt(totalNum));
                            }
                            if (StringUtils.isNotEmpty(applyDate)) {
                                object.set("apply_date", DateUtils.stringToDate(applyDate));
                            }
                            if (applyStep != null && applyStep > 0) {
                                object.set("apply_step", applyStep);
                            }
                        }

                        // All loaded records are saved in one call, and only when at least one
                        // matched.
                        SaveServiceHelper.save(objects);
                    }
                }
            } catch (Exception e) {
                throw new KDBizException(e, new ErrorCode("001", String.format(ResManager.loadKDString("%s更新失败", "FpzsTestPlugin_15", "imc-rim-formplugin"), param)));
            }
            getView().showSuccessNotification(ResManager.loadKDString("更新成功。", "FpzsTestPlugin_6", "imc-rim-formplugin"));
        } //重新申请
        else if ("againApply".equals(method)) {
            try {
                // Re-applies download requests in rim_down_log with inout 1, 2 or 6, optionally
                // narrowed by sync_type. With batchNos, only the batch filter is added and the
                // time and status fields are ignored. Without batchNos, govStatus is required and
                // createtime must be at or after startTime, with optional endTime, tax numbers and
                // download error code.
                JSONObject paramJson = JSONObject.parseObject(param);
                String syncType = paramJson.getString("syncType");
                Date startTime = paramJson.getDate("startTime");
                Date endTime = paramJson.getDate("endTime");
                String downloadErrcode = paramJson.getString("downloadErrcode");
                String batchNos = paramJson.getString("batchNos");

                // This check guarantees startTime is non-null whenever the else branch below runs,
                // so its createtime lower bound always has a value.
                if (StringUtils.isEmpty(batchNos) && startTime == null) {
                    getView().showErrorNotification(ResManager.loadKDString("“批次号”和“时间”不能同时为空。", "FpzsTestPlugin_7", "imc-rim-formplugin"));
                    return;
                }
                QFilter qFilter = new QFilter("inout", "in", new String[]{"1", "2", "6"});
                if (StringUtils.isNotEmpty(syncType))
                    qFilter.and("sync_type", "=", syncType);
                if (StringUtils.isNotEmpty(batchNos)) {
                    batchNos = batchNos.replaceAll("\\s*|\t|\r|\n", "");
                    qFilter.and("batch_no", "in", CommonUtils.getMultiValues(batchNos));
                } else {

                    String govStatus = paramJson.getString("govStatus");
                    String taxNos = paramJson.getString("taxNos");

                    if (StringUtils.isEmpty(govStatus)) {
                        getView().showErrorNotification(ResManager.loadKDString("同步状态不能为空。", "FpzsTestPlugin_8", "imc-rim-formplugin"));
                        return;
                    }

                    QFilter taxFilter = null;
                    if (StringUtils.isNotEmpty(taxNos)) {
                    	taxNos = taxNos.replaceAll("\\s*|\t|\r|\n", "");
                    	qFilter.and("tax_no", "in", CommonUtils.getMultiValues(taxNos));
                    }
                    if (StringUtils.isNotEmpty(downloadErrcode)) {
                        qFilter.and("download_errcode", "=", downloadErrcode);
                    }
                    qFilter.and("gov_status", "=", govStatus);
                    qFilter.and("createtime", ">=", startTime);
                    if (endTime != null) {
                        qFilter.and("createtime", "<=", endTime);
                    }
                }
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("rim_down_log", "id,tax_no,inout", qFilter.toArray());
                if (!CollectionUtils.isEmpty(dynamicObjects)) {
                    String taxNo = "";
                    long id = 0;
                    InputOutInvoiceApplyService inputOutInvoiceApplyService = null;
                    for (DynamicObject dynamicObject : dynamicObjects) {
                        id = dynamicObject.getLong("id");
                        taxNo = dynamicObject.getString("tax_no");
                        String inout = dynamicObject.getString("inout");
                        // The service comes from the record's own tax number: the init-apply
                        // factory for inout "6", the regular apply factory otherwise. Records for
                        // which the factory returns null are skipped.
                        if ("6".equals(inout)) {
                            inputOutInvoiceApplyService = InvoiceDownServiceFactory.newInstanceForInitApply(taxNo);
                        } else {
                            inputOutInvoiceApplyService = InvoiceDownServiceFactory.newInstanceForApply(taxNo);
                        }
                        if (inputOutInvoiceApplyService == null) {
                            continue;
                        }
                        // Records run one by one. An exception from one againApply leaves the loop
                        // through the catch below, so later records are not processed and no
                        // success is shown.
                        inputOutInvoiceApplyService.againApply(id);
                    }
                }
            } catch (Exception e) {
                throw new KDBizException(e, new ErrorCode("001", String.format(ResManager.loadKDString("%s更新失败", "FpzsTestPlugin_15", "imc-rim-formplugin"), param)));
            }
            getView().showSuccessNotification(ResManager.loadKDString("更新成功。", "FpzsTestPlugin_6", "imc-rim-formplugin"));
            return;
        } else if ("updateDownInput".equals(method)) {
            try {
                // Resets rim_down_input records by setting sync_status "2", the current modifytime
                // and handle_num 0. They are selected by sync_status, default "0", plus optional
                // inout and serial numbers. An empty param parses to null, so all defaults apply
                // and every record with sync_status "0" is reset. Unlike the other branches,
                // serialNos is not whitespace-stripped here.
                JSONObject paramJson = JSONObject.parseObject(param);
                String serialNos = "";
                String inout = "";
                String syncStatus = "";
                if (paramJson != null) {
                    serialNos = paramJson.getString("serialNos");
                    inout = paramJson.getString("inout");
                    syncStatus = paramJson.getString("syncStatus");

                }
                if (StringUtils.isEmpty(syncStatus)) {
                    syncStatus = "0";
                }
                QFilter qFilter = new QFilter("sync_status", "=", syncStatus);
                if (StringUtils.isNotEmpty(inout)) {
                    qFilter.and("inout", "=", inout);
                }
                if (StringUtils.isNotEmpty(serialNos)) {
                    qFilter.and("serial_no", "in", CommonUtils.getMultiValues(serialNos));
                }
                DynamicObject[] objects = BusinessDataServiceHelper.load("rim_down_input", "id,handle_num,sync_status,modifytime", qFilter.toArray());
                if (!ObjectUtils.isEmpty(objects)) {
                    for (DynamicObject object : objects) {
                        object.set("sync_status", "2");
                        object.set("modifytime", new Date());
                        object.set("handle_num", 0);
                    }
                    SaveServiceHelper.save(objects);
                }
            } catch (Exception e) {
                throw new KDBizException(e, new ErrorCode("001", String.format(ResManager.loadKDString("%s更新失败", "FpzsTestPlugin_15", "imc-rim-formplugin"), param)));
            }
            getView().showSuccessNotification(ResManager.loadKDString("更新成功。", "FpzsTestPlugin_6", "imc-rim-formplugin"));
        } else if ("upgrade".equals(method)) {
            try {
                //执行升级脚本 
                String serviceName = "kd.imc.rim.upgrade." + param;

                IUpgradeService upgradeService = (IUpgradeService) Class.forName(serviceName).newInstance();
                upgradeService.afterExecuteSqlWithResult("a", "a", "taxc", "s");
            } catch (Exception e) {
                throw new KDBizException(e, new ErrorCode("001", String.format(ResManager.loadKDString("%s更新失败", "FpzsTestPlugin_15", "imc-rim-formplugin"), param)));
            }
            getView().showSuccessNotification(ResManager.loadKDString("更新成功。", "FpzsTestPlugin_6", "imc-rim-formplugin"));
        } else if ("updateDownInit".equals(method)) {
            try {
                // Both numbers and startTime are needed; otherwise nothing changes, though the
                // success notice still appears. Each rim_down_init record with a matching number
                // gets begin set to startTime, end cleared and modifydate set to now.
                JSONObject paramJson = JSONObject.parseObject(param);
                String numbers = paramJson.getString("numbers");
                Date startTime = paramJson.getDate("startTime");
                if (StringUtils.isNotEmpty(numbers) && startTime != null) {
                    numbers = numbers.replaceAll("\\s*|\t|\r|\n", "");
                    QFilter qFilter = new QFilter("number", "in", CommonUtils.getMultiValues(numbers));
                    DynamicObject[] objects = BusinessDataServiceHelper.load("rim_down_init", "id,begin,end,modifydate", qFilter.toArray());
                    if (!ObjectUtils.isEmpty(objects)) {
                        for (DynamicObject object : objects) {
                            object.set("modifydate", new Date());
                            object.set("end", null);
                            object.set("begin", startTime);
                        }
                        SaveServiceHelper.save(objects);
                    }
                }
            } catch (Exception e) {
                throw new KDBizException(e, new ErrorCode("001", String.format(ResManager.loadKDString("%s更新失败", "FpzsTestPlugin_15", "imc-rim-formplugin"), param)));
            }
            getView().showSuccessNotification(ResManager.loadKDString("更新成功。", "FpzsTestPlugin_6", "imc-rim-formplugin"));
        } else if ("removeBillCache".equals(method)) {
            // param is an entity number. Its metadata type is looked up and the business data
            // cache for that entity is cleared.
            BusinessDataServiceHelper.removeCache(EntityMetadataCache.getDataEntityType(param));
            getView().showSuccessNotification(ResManager.loadKDString("更新成功。", "FpzsTestPlugin_6", "imc-rim-formplugin"));
        } else if ("createPdfUrl".equals(method)) {
            try {
                // Creates one rim_invoice_file_aws record per serial number with status "0".
                // attachment_name is set when invoiceType is given, and down_type uses the given
                // value or gen. Each record is saved separately, so records saved before a failure
                // stay saved.
                JSONObject paramJson = JSONObject.parseObject(param);
                String serialNos = paramJson.getString("serialNos");
                String invoiceType = paramJson.getString("invoiceType");
                String downType = paramJson.getString("downType");

                if (StringUtils.isNotEmpty(serialNos)) {
                    serialNos = serialNos.replaceAll("\\s*|\t|\r|\n", "");
                    List<String> serialNoList = CommonUtils.getMultiValues(serialNos);
                    if (!ObjectUtils.isEmpty(serialNoList)) {
                        for (String serialNo : serialNoList) {
                            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file_aws");
                            dynamicObject.set("serial_no", serialNo);
                            dynamicObject.set("status", "0");
                            if (StringUtils.isNotEmpty(invoiceType)) {
                                dynamicObject.set("attachment_name", invoiceType);
                            }
                            if (StringUtils.isNotEmpty(downType)) {
                                dynamicObject.set("down_type", downType);
                            } else {
                                dynamicObject.set("down_type", "gen");
                            }
                            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                        }
                    }
                }
            } catch (Exception e) {
                throw new KDBizException(e, new ErrorCode("001", String.format(ResManager.loadKDString("%s更新失败", "FpzsTestPlugin_15", "imc-rim-formplugin"), param)));
            }
            getView().showSuccessNotification(ResManager.loadKDString("更新成功。", "FpzsTestPlugin_6", "imc-rim-formplugin"));
        }//gdTaxNoConfig
        else if ("gdTaxNoConfig".equals(method)) {
            try {
                JSONObject paramJson = JSONObject.parseObject(param);
                List<String> taxNos = Lists.newArrayList();
                // When initData is "1", tax numbers come from every bdm_enterprise_baseinfo number
                // with authtype "4"; otherwise they come from the taxNos list in param.
                if("1".equals(paramJson.getString("initData"))){
                    QFilter filter = new QFilter("authtype","=","4");
                    DynamicObjectCollection objs =  QueryServiceHelper.query("bdm_enterprise_baseinfo","number",new QFilter[]{filter});
                    if(!CollectionUtils.isEmpty(objs)){
                        taxNos = objs.stream().map(s->s.getString("number")).collect(Collectors.toList());
                    }
                }else {
                    taxNos = CommonUtils.getMultiValues(paramJson.getString("taxNos"));
                }
                if(!CollectionUtils.isEmpty(taxNos)){
                    Map<String, String> map = ImcConfigUtil.getValue("rim_gd_taxno");
                    List<DynamicObject> configs = Lists.newArrayList();
                    for(String taxNo:taxNos){
                        // A tax number with no non-empty value in rim_gd_taxno gets a new
                        // configuration row with value "1", so existing keys are not duplicated
                        // across runs. A number listed twice in one request is checked against the
                        // same map both times and yields two rows.
                        if(StringUtils.isEmpty(map.get(taxNo))) {
                            DynamicObject configuration = BusinessDataServiceHelper.newDynamicObject("invsm_param_configuration");
                            configuration.set("config_type", "rim_gd_taxno");
                            configuration.set("config_key", taxNo);
                            configuration.set("config_value", "1");
                            configs.add(configuration);
                        }
                    }

                    SaveServiceHelper.save(configs.toArray(new DynamicObject[0]));
                    // The config cache is evicted after saving so the next getValue for
                    // rim_gd_taxno sees the new rows.
                    ImcConfigUtil.removeCache("rim_gd_taxno");

                }
            }catch(Exception e){
                throw new KDBizException(e, new ErrorCode("001", String.format(ResManager.loadKDString("%s更新失败", "FpzsTestPlugin_15", "imc-rim-formplugin"), param)));
            }
            getView().showSuccessNotification(ResManager.loadKDString("更新成功。", "FpzsTestPlugin_6", "imc-rim-formplugin"));
        }
        else if ("updateCompanySeal".equals(method)) {
            // param is an attachment-store path to a text file. Each line is treated as a serial
            // number and passed to updateCompanySeal in order. The reader uses the platform
            // default charset.
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            InputStream stream = null;
            InputStreamReader ibf = null;
            BufferedReader bf = null;
            try {
                stream = fileService.getInputStream(param);
                ibf = new InputStreamReader(stream);
                bf = new BufferedReader(ibf);
                String str;
                try {
                    // An IOException while reading ends the loop silently, keeping the seals
                    // already updated. A failure to open the file only logs the path.
                    while ((str = bf.readLine()) != null) {
                        updateCompanySeal(str);
                    }
                } catch (IOException e) {
                }

            } catch (Exception e) {
                LOGGER.info("文件处理失败{}", param);
            } finally {
                // Readers are closed from the outermost wrapper to the raw stream, each in its own
                // try so one close failure does not skip the others.
                try {
                    if (bf != null) {
                        bf.close();
                    }
                } catch (IOException e) {
                }
                try {
                    if (ibf != null) {
                        ibf.close();
                    }
                } catch (IOException e) {
                }
                try {
                    if (stream != null) {
                        stream.close();
                    }
                } catch (IOException e) {
                }
            }


        } else if ("viewRepeatInvoie".equals(method)) {
            // Sets the one-shot flag that viewInvoice reads to add relevance expense ids, then
            // runs the normal view.
            this.getPageCache().put("relevanceExpenseId", "1");
            viewInvoice();
        }
        else if ("viewInvoice".equalsIgnoreCase(method)) {
            FormShowParameter showparam = new FormShowParameter();
            // param must be a JSON object and is used directly as the form's custom parameters,
            // since fastjson's JSONObject is a Map. No close callback is set, so closedCallBack is
            // not involved.
            Map<String, Object> customParams = JSONObject.parseObject(param);
            showparam.setCustomParams(customParams);
            showparam.getOpenStyle().setShowType(ShowType.Modal);
            showparam.setFormId("rim_view_invoice");
            this.getView().showForm(showparam);
        } else if ("wxCard".equals(method)) {
            JSONObject paramJson = JSONObject.parseObject(param);
            String operate = paramJson.getString("operate");
            // Only the getInvoice operation is handled. When isEncrypt is "1", the invoice array
            // is wrapped as {"cardAry":[...]} and sent as backdata; otherwise the array text goes
            // in cardData. Both open rim_mobile_check_list in a main tab with the access token.
            if ("getInvoice".equals(operate)) {
                JSONArray array = paramJson.getJSONArray("invoice");
                FormShowParameter showParameter = new FormShowParameter();
                Map<String, Object> params = new HashMap<>();
                params.put("access_token", paramJson.getString("access_token"));
                if ("1".equals(paramJson.getString("isEncrypt"))) {
                    JSONObject backdata = new JSONObject();
                    backdata.put("cardAry", array);
                    params.put("backdata", backdata.toJSONString());
                } else {
                    params.put("cardData", array.toJSONString());
                }
                showParameter.setCustomParams(params);
                showParameter.setFormId("rim_mobile_check_list");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(showParameter);
            }
        } else if ("batchSyncSimInvoice".equals(method)) {
            try {
           	 JSONObject paramJson = JSONObject.parseObject(param);
           	 String serialNos = paramJson.getString("serialNos");
           	 if (StringUtils.isNotEmpty(serialNos)) {
                    serialNos = serialNos.replaceAll("\\s*|\t|\r|\n", "");
                    List<String> multiValues = CommonUtils.getMultiValues(serialNos);
            	    // One JSONObject is reused, with serialNo overwritten before each
            	    // syncSimInvoice call. Results are discarded, and success is shown only when
            	    // serialNos was non-empty.
            	    JSONObject paramSim = new JSONObject();
            	    for (String serialNo : multiValues) {
            		    paramSim.put("serialNo",serialNo);
               	    	DispatchServiceHelper.invokeBizService(
                                "imc", "rim", "FpzsService", "syncSimInvoice",
                                new Object[]{paramSim});
                    	}
                    this.getView().showSuccessNotification(ResManager.loadKDString("更新成功。", 
                    		"FpzsTestPlugin_6", "imc-rim-formplugin"));                                       
                    }
                 
            } catch (Exception e) {
                throw new KDBizException(e, new ErrorCode("001", String.format(ResManager.loadKDString("%s更新失败", "FpzsTestPlugin_15", "imc-rim-formplugin"), param)));
            }
        } else if ("refreshTaxFileDownload".equals(method)) {
            UpdateInvoiceIsDownloadFileService service = new UpdateInvoiceIsDownloadFileService();
            // The boolean from the download-file service picks which of the two notification texts
            // appears.
            boolean isSuccess = service.execute();
            if(isSuccess) {
            	getView().showSuccessNotification(ResManager.loadKDString("更新成功。",
                        "FpzsTestPlugin_6", "imc-rim-formplugin"));
            } else {
            	getView().showSuccessNotification(ResManager.loadKDString("操作失败", "ReadyDudectSelectConfirmPlugin_48", "imc-rim-formplugin"));
            }
            
        } else {
            // Splits the method on dots. "InvoiceService.get" calls get on InvoiceService, a name
            // without a dot calls that method on FpzsService, and "A.b.c" uses A and b and ignores
            // the rest.
            String[] str = method.split("\\.");
            String service = "FpzsService";
            if (str.length > 1) {
                service = str[0];
                method = str[1];
            }
            // JSON.parse returns an object, an array or a scalar depending on the text, and that
            // value goes as the single argument. An empty param passes null.
            Object json = JSON.parse(param);
            
            Object result = DispatchServiceHelper.invokeBizService(
                    "imc", "rim", service,
                    method,
                    new Object[]{json});
            getView().showMessage(SerializationUtils.toJsonString(result));
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String fieldName = event.getFieldName();
        if ("serial_no".equals(fieldName)) {
            FormShowParameter param = new FormShowParameter();
            List<String> taxNoList = new ArrayList<>(8);
            DynamicObject existedInvoice = this.getModel().getEntryEntity("entryentity").get(event.getRowIndex());
            taxNoList.add(existedInvoice.getString("serial_no"));
            DynamicObject typeObject = (DynamicObject) this.getModel().getValue("bill_type");
            Map<String, Object> customParams = new HashMap<>(8);
            if (null != typeObject) {
                customParams.put("billType", typeObject.getString("number"));
            }
            customParams.put("expenseId", this.getModel().getValue("expenseid"));
            customParams.put("sourceSys", "fpzsTest");
            customParams.put("viewPage", "fpzsTest");
            customParams.put("entityId", "fpzsTest");
            customParams.put("resource", ResManager.loadKDString("发票助手4", "FpzsTestPlugin_0", "imc-rim-formplugin"));
            customParams.put("serialList", taxNoList);
            List<Map<String, String>> list = new ArrayList<>(8);
            int total = this.getModel().getEntryRowCount("company_info");
            for (int i = 0; i < total; i++) {
                Map<String, String> map = new HashMap<>(8);
                map.put("taxNo", (String) this.getModel().getValue("tax_no", i));
                map.put("name", (String) this.getModel().getValue("company_name", i));
                list.add(map);
            }
            customParams.put("companyInfo", list);
            List<Map<String, String>> salerList = new ArrayList<>(8);
            int salerTotal = this.getModel().getEntryRowCount("saler_info");
            for (int i = 0; i < salerTotal; i++) {
                Map<String, String> map = new HashMap<>(8);
                map.put("taxNo", (String) this.getModel().getValue("saler_tax_no", i));
                map.put("name", (String) this.getModel().getValue("saler_name", i));
                salerList.add(map);
            }
            customParams.put("salerInfo", salerList);


            param.setCustomParams(customParams);
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setFormId("rim_view_invoice");

            CloseCallBack closeCallBack = new CloseCallBack(this, "rim_view_invoice");
            param.setCloseCallBack(closeCallBack);

            this.getView().showForm(param);
        }
    }

    /**
     * Sets company_seal to "1" on a rim_invoice record when recognition of its stored file reports
     * a company seal. Empty serials and unknown invoices are skipped, and already sealed invoices
     * are not recognized again. Recognition failures are only logged, so the caller's loop over
     * file lines continues.
     */
    private void updateCompanySeal(String serialNo) {
        if (StringUtils.isEmpty(serialNo)) {
            return;
        }
        QFilter filter = new QFilter("serial_no", "=", serialNo);
        DynamicObject object = QueryServiceHelper.queryOne("rim_invoice", "id,company_seal", new QFilter[]{filter});
        if (object != null) {
            if (!"1".equals(object.get("company_seal"))) {
                //识别盖章
                DynamicObject fileobject = QueryServiceHelper.queryOne("rim_invoice_file", "id,image_url,snapshot_url", new QFilter[]{filter});

                // The image url is preferred, with the snapshot url used when it is empty.
                String fileUrl = fileobject.getString("image_url");
                if (StringUtils.isEmpty(fileUrl)) {
                    fileUrl = fileobject.getString("snapshot_url");
                }
                Map<String, Object> extMap = new HashMap<>(8);
                RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
                // The file name carries only the type taken from the url; for example, a pdf type
                // gives aaa.pdf.
                String fileName = "aaa." + FileUtils.getFileType(fileUrl);
                try {
                    FormFileEntity fileEntity = recognitionCheckHelper.getFormFileEntity(fileUrl, fileName, null);
                    List<JSONObject> recognitionResultList = recognitionCheckHelper.recognitionInvoiceFile(fileEntity, extMap);
                    if (!recognitionResultList.isEmpty()) {
                        // Only the first recognition result is consulted; a companySeal of exactly
                        // "1" triggers the update.
                        boolean companySeal = "1".equals(recognitionResultList.get(0).getString("companySeal"));
                        if (companySeal) {
                            // The query row holds only id and company_seal, so the invoice is
                            // loaded as a full entity before the field is set and saved.
                            DynamicObject invoice= BusinessDataServiceHelper.loadSingle(object.get("id"), "rim_invoice");
                            invoice.set("company_seal", "1");
                            SaveServiceHelper.save(new DynamicObject[]{invoice});
                        }
                    }
                } catch (Exception e) {
                    LOGGER.info("修改签章标识失败{}", serialNo);
                }
            }
        }

    }
}
