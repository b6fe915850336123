/*
 * Runs a form for manually entering an overseas invoice or an overseas receipt and hands the saved
 * result back to the calling form. A click on the save button reads the type field "invoicetype_1"
 * and picks one of two paths. Each path builds a JSON record from its own set of form fields,
 * attaches the first uploaded file, saves it through the matching InvoiceSaveService, then either
 * returns the result to the parent and closes or shows a failure tip. The invoice path first looks
 * for an already used invoice with the same serial number and returns that stored record instead
 * of saving. Between clicks, propertyChanged keeps the values typed so far in the page cache under
 * "overSeaReceiptAndOverSea" and swaps which fields are visible when the type changes.
 */
package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.ExpenseConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.ek.EkServiceFactory;
import kd.imc.rim.common.ek.service.InvoiceSaveEkService;
import kd.imc.rim.common.invoice.collector.InvoiceCollectField;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.recognitionnew.task.FileUploadAndSignTask;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.file.utils.FileConvertUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description:海外发票/海外收据手工录入插件
 */
public class OverseaInvoiceCollectEnterPlugin extends AbstractFormPlugin {

    /**
     * One logger shared by all instances; every failure below is logged at info level only and
     * never rethrown.
     */
    private static Log logger = LogFactory.getLog(OverseaInvoiceCollectEnterPlugin.class);

    /**
     * Control key of the entry button, used both when the listener is registered and when a click
     * is matched.
     */
    private static final String submitButton = "save_btn";

    @Override
    public void registerListener(EventObject e) {
        // The control is cast straight to Button, so the form must have a button with this key or
        // registration throws.
        Button submitbutton = (Button)this.getControl(submitButton);
        submitbutton.addClickListener(this);
    }

    /**
     * The cached values are dropped on every click, before the key check. After a failed save, a
     * later type switch therefore finds no cache and only shows fields, unless fields were edited
     * again since.
     */
    public void click(EventObject evt){
        Control control = (Control)evt.getSource();
        this.getPageCache().remove("overSeaReceiptAndOverSea");
        if(submitButton.equals(control.getKey())){//录入
            // The type field holds a numeric string. An empty or non-numeric value throws
            // NumberFormatException, and any code other than the overseas-invoice one goes down
            // the receipt path.
            Long invoiceType = Long.parseLong((String)this.getModel().getValue("invoicetype_1"));
            if (InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().equals(invoiceType)) {
                enterOverseaInvoice();
            } else {
                enterOverReceiptInvoice();
            }
        }
    }

    /**
     * 发票文件处理
     * @param invoiceData
     */
    private void putOverseaInvoiceFile(JSONObject invoiceData){
        // Only the first attachment is used. With no attachments, or an empty first entry,
        // invoiceData is left untouched and saving goes on without a file.
        AttachmentPanel panel = (AttachmentPanel)this.getControl("attachmentpanelap");
        List<Map<String, Object>> fileInfos = panel.getAttachmentData();
        if (CollectionUtils.isEmpty(fileInfos)){
            return;
        }
        Map<String, Object> file = fileInfos.get(0);
        if (file.isEmpty()){
            return;
        }
        String url = (String)file.get("url");
        String name = (String)file.get("name");
        // Files whose extension is not pdf, ofd, jpg, png or jpeg are skipped silently, so the
        // record is saved with no file fields.
        boolean dialogFileTypePass = FileUtils.checkFileType(name, new String[]{"pdf", "ofd", "jpg", "png", "jpeg"});
        if(dialogFileTypePass) {
            String fileType = FileUtils.getFileType(name);
            final TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            try (InputStream inputStream = tempFileCache.getInputStream(url)) {
                // The storage name is the invoice directory plus the MD5 hex of the temp-cache URL
                // plus the file name, so the same temp URL always maps to the same stored path.
                String path = FileUploadUtils.upload(FileUploadUtils.getInvoiceDir("invoice") + MD5.md5Hex(url) + name, name, inputStream);
                invoiceData.put("fileType", fileType);
                invoiceData.put("originalState", "0");
                invoiceData.put("fileName", name);
                // The stored file is read back from the attachment service so that its bytes, and
                // not the temp copy, are hashed and signed.
                try (InputStream fileInputStream = UrlServiceUtils.getAttachmentDecodedStream(FileServiceFactory.getAttachmentFileService().getInputStream(path))) {
                    byte[] fileContent = FileUtils.getByte(fileInputStream);
                    // When no bytes come back, the stored path itself is used as image and
                    // snapshot URL and fileType is overwritten with "2".
                    if (fileContent == null) {
                        invoiceData.put("fileType", "2");
                        invoiceData.put("imageUrl", path);
                        invoiceData.put("snapshotUrl", path);
                    } else {
                        // The task runs synchronously through call(). Its returned JSON is merged
                        // over invoiceData, and the same SHA-256 is then written as fileHash.
                        FileUploadAndSignTask fileUploadAndSignTask = new FileUploadAndSignTask(path, fileContent, name, fileType, FileConvertUtils.getSHA256(fileContent), false, "1", RequestContext.get());
                        JSONObject fileDetail = fileUploadAndSignTask.call();
                        invoiceData.putAll(fileDetail);
                        invoiceData.put("fileHash", FileConvertUtils.getSHA256(fileContent));
                    }

                }
            } catch (Exception e) {
                // Any failure is swallowed. Keys already put before the failure (fileType,
                // originalState, fileName) stay in invoiceData and still reach the save.
                logger.info("海外发票手工录入-快照生成失败：{}", e);
            }
        }
    }

    /**
     * 国际电子发票手工录入保存
     */
    private void enterOverseaInvoice(){
        // Flow: build the record, then run checkValidate. On TRUE, attach the file and save; on
        // FALSE, reuse the stored record it returned and flag it with overseaDBFlag "1".
        // customParams stays empty only when no save service exists or the save throws, and that
        // case alone shows the failure tip.
        JSONObject invoiceData = this.getValueObj();
        Map<String,Object> customParams = new HashMap<>(1);
        List<Long> invoiceIds = new ArrayList<>(8);
        Pair<Boolean, Object> validatePair = checkValidate(invoiceData);
        if (validatePair.getLeft()) {
            // The enum code is turned into a string because newInstance takes the type as a string
            // key.
            InvoiceSaveService invoiceSaveService = InvoiceSaveService.newInstance(InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode()+"");
            if (invoiceSaveService != null) {
                try {
                    //生成url&快照
                    putOverseaInvoiceFile(invoiceData);
                    InvoiceSaveResult saveResult = invoiceSaveService.save(invoiceData);
                    invoiceData.put("serialNo", saveResult.getSerialNo());
                    invoiceData.put("invoice_info", saveResult.getInvoiceInfo());
                    // mainId is cast to Long, so the save result must carry a Long id or a
                    // ClassCastException is thrown and caught below.
                    invoiceIds.add((Long)saveResult.getMainId());
                    customParams.put("invoice", invoiceData);
                    customParams.put("invoiceIds",invoiceIds);
                } catch (Exception e) {
                    logger.info("海外发票手工录入保存失败:{}", e);
                }
            }
        } else {
            // Here the right side is the InvoiceSaveResult built from the existing database
            // record, not the entered data.
            InvoiceSaveResult saveResult = (InvoiceSaveResult) validatePair.getRight();
            invoiceData = saveResult.getInvoiceJson();
            invoiceIds.add((Long)saveResult.getMainId());
            customParams.put("invoice", invoiceData);
            customParams.put("invoiceIds",invoiceIds);
            customParams.put("overseaDBFlag", "1");
        }
        if (customParams.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("处理失败", "InvSignByExpensePlugin_110", "imc-rim-formplugin"));
        } else {
            getView().returnDataToParent(customParams);
            getView().close();
        }
    }

    /**
     * 发票保存前校验
     *
     * @param invoiceData 发票信息
     * @return
     */
    private Pair<Boolean, Object> checkValidate(JSONObject invoiceData) {
        // TRUE means "go on and save": no service for the type, no invoice number, no stored
        // record, or a stored record not yet used. FALSE is returned only when a stored
        // rim_invoice with the same serial_no counts as used under ExpenseConstant.isUsed. In that
        // case the right side holds a result rebuilt from the database.
        InvoiceSaveService invoiceSaveService = InvoiceSaveService.newInstance(invoiceData.getString("invoiceType"));
        if (invoiceSaveService == null) {
            return Pair.of(Boolean.TRUE, invoiceData);
        }
        DynamicObject invoiceDynamicObject = invoiceSaveService.getInvoiceDynamicObject(invoiceData);
        // Without an invoice number no lookup is done and saving proceeds.
        if (StringUtils.isEmpty(invoiceDynamicObject.getString("invoice_no"))) {
            return Pair.of(Boolean.TRUE, invoiceData);
        }
        // The serial number comes from the dynamic object the save service builds, and that value
        // is what the lookup uses.
        String serialNo = invoiceDynamicObject.getString("serial_no");
        Long invoiceType = invoiceData.getLong("invoiceType");
        // 查询当前发票是否已存在
        DynamicObject mainObj = QueryServiceHelper.queryOne("rim_invoice", MetadataUtil.getFields("rim_invoice"), new QFilter[]{new QFilter("serial_no", "=", serialNo)});
        // 数据库已存在使用该发票的请求单，走数据库使用重号提醒
        if (mainObj != null && ExpenseConstant.isUsed(mainObj.get("expense_status"))) {
            // Only the id is queried first, then the full file entity is loaded. When no file row
            // exists, null is passed on to the converter.
            DynamicObject fileObj = QueryServiceHelper.queryOne("rim_invoice_file", "id", new QFilter[]{new QFilter("serial_no", "=", serialNo)});
            if (fileObj != null) {
                fileObj = BusinessDataServiceHelper.loadSingle(fileObj.get("id"), "rim_invoice_file");
            }
            InvoiceConvertService convertService = InvoiceConvertService.newInstance(invoiceType);
            // The stored main record, the freshly built entity and the file entity are merged into
            // the JSON returned to the parent.
            JSONObject convertObj = convertService.convert(mainObj, invoiceDynamicObject, fileObj);
            convertObj.put("mainId", mainObj.getPkValue());
            InvoiceSaveResult saveResult = new InvoiceSaveResult();
            saveResult.setMainId(mainObj.get("id"));
            saveResult.setInvoiceId(mainObj.get("id"));
            saveResult.setInvoiceJson(convertObj);
            saveResult.setSerialNo(serialNo);
            saveResult.setTenantNo(TenantUtils.getTenantNo());
            saveResult.setInvoiceType(invoiceType);
            saveResult.setInvoiceInfo(mainObj.getString("invoice_info"));
            // The flag marks the result as read from the database, and the extension hook's
            // afterSave runs even though nothing new was saved.
            saveResult.setReturnDBFlag(Boolean.TRUE);
            InvoiceSaveEkService ekService = EkServiceFactory.getInvoiceSaveEkService();
            ekService.afterSave(saveResult);
            return Pair.of(Boolean.FALSE, saveResult);
        }
        return Pair.of(Boolean.TRUE, invoiceData);
    }

    /**
     * 国际电子收据手工录入保存
     */
    private void enterOverReceiptInvoice(){
        // Unlike the invoice path, receipts get no duplicate check; every click attempts a new
        // save.
        JSONObject invoiceData = this.getOverReceiptValueObj();
        InvoiceSaveService invoiceSaveService = InvoiceSaveService.newInstance(InputInvoiceTypeEnum.OVERSEA_RECEIPT.getCode()+"");
        Map<String,Object> customParams = new HashMap<>(1);
        List<Long> invoiceIds = new ArrayList<>(8);
        if (invoiceSaveService != null) {
            try {
                putOverseaInvoiceFile(invoiceData);
                InvoiceSaveResult saveResult = invoiceSaveService.save(invoiceData);
                invoiceData.put("serialNo", saveResult.getSerialNo());
                invoiceData.put("invoice_info", saveResult.getInvoiceInfo());
                invoiceIds.add((Long)saveResult.getMainId());
                customParams.put("invoice", invoiceData);
                customParams.put("invoiceIds",invoiceIds);
            } catch (Exception e) {
                logger.info("海外发票收据录入保存失败:{}", e);
            }
        }
        if (customParams.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("处理失败", "InvSignByExpensePlugin_110", "imc-rim-formplugin"));
        } else {
            getView().returnDataToParent(customParams);
            getView().close();
        }
    }

    /**
     * Reads the invoice fields (keys without suffix). Dates are formatted as yyyyMMdd, or left ""
     * when the field does not hold a Date.
     */
    private JSONObject getValueObj() {
        JSONObject invoiceData = new JSONObject();
        String invoiceNo = (String) this.getModel().getValue("invoiceno");//发票号码
        String invoiceDate = "";//发票日期
        Object invoiceDateValue = this.getModel().getValue("invoicedate");
        if (invoiceDateValue instanceof Date) {
            invoiceDate = DateUtils.format((Date) invoiceDateValue, "yyyyMMdd");
        }
        BigDecimal totalAmount = (BigDecimal) this.getModel().getValue("totalamount");//总金额
        BigDecimal totalTaxAmount = (BigDecimal) this.getModel().getValue("totaltaxamount");//总税额
        // The currency is read without a null check, so an empty currency field throws
        // NullPointerException at the name lookup below.
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");//币种
        String buyerName = (String) this.getModel().getValue("buyer_name");//收票方名称
        String salerName = (String) this.getModel().getValue("saler_name");//销售方名称
        String dueDate = "";//发票到期日
        Object dueDateValue = this.getModel().getValue("due_date");
        if (dueDateValue instanceof Date) {
            dueDate = DateUtils.format((Date) dueDateValue, "yyyyMMdd");
        }
        invoiceData.put("invoiceType", InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode());
        invoiceData.put("invoiceNo",invoiceNo);
        invoiceData.put("invoiceDate",invoiceDate);
        invoiceData.put("totalAmount",totalAmount);
        invoiceData.put("totalTaxAmount",totalTaxAmount);
        invoiceData.put("currencyName",currency.getString("name"));
        invoiceData.put("currencyId",currency.getPkValue());
        invoiceData.put("buyerName",buyerName);
        invoiceData.put("salerName",salerName);
        invoiceData.put("dueDate",dueDate);
        JSONObject businessParam = null;
        // Parameters passed by the opener under "businessParam" are merged after the form fields,
        // so any same-named key in them replaces the entered value.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if(customParams.get("businessParam") != null){
            businessParam = JSON.parseObject(customParams.get("businessParam").toString());
            invoiceData.putAll(businessParam);
        }
        // A fresh random serial number is set last and overrides any serialNo that came in through
        // businessParam.
        invoiceData.put("serialNo", UUID.randomUUID());
        return invoiceData;
    }

    /**
     * Reads the receipt fields (keys with suffix "1"). Unlike the invoice record it carries the
     * pre-tax amount and seller tax number, has no buyer name or due date, and treats currency as
     * optional.
     */
    private JSONObject getOverReceiptValueObj() {
        JSONObject invoiceData = new JSONObject();
        String invoiceNo = (String) this.getModel().getValue("invoiceno1");//发票号码
        String invoiceDate = "";//发票日期
        Object invoiceDateValue = this.getModel().getValue("invoicedate1");
        if (invoiceDateValue instanceof Date) {
            invoiceDate = DateUtils.format((Date) invoiceDateValue, "yyyyMMdd");
        }
        BigDecimal totalAmount = (BigDecimal) this.getModel().getValue("totalamount1");//总金额
        BigDecimal totalTaxAmount = (BigDecimal) this.getModel().getValue("totaltaxamount1");//总税额
        BigDecimal invoiceAmount = (BigDecimal) this.getModel().getValue("notaxamount1");//不含税金额
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency1");//币种
        String salerTaxNo = (String) this.getModel().getValue("saler_taxno1");//纳税人识别号
        String salerName = (String) this.getModel().getValue("saler_name1");//销售方名称
        invoiceData.put("invoiceType", InputInvoiceTypeEnum.OVERSEA_RECEIPT.getCode());
        invoiceData.put("invoiceNo",invoiceNo);
        invoiceData.put("invoiceDate",invoiceDate);
        invoiceData.put("totalAmount",totalAmount);
        invoiceData.put("totalTaxAmount",totalTaxAmount);
        if (!ObjectUtils.isEmpty(currency)) {
            invoiceData.put("currencyName", currency.getString("name"));
            invoiceData.put("currencyId", currency.getPkValue());
        }
        invoiceData.put("salerName",salerName);
        invoiceData.put("invoiceAmount",invoiceAmount);
        invoiceData.put("salerTaxNo",salerTaxNo);
        JSONObject businessParam = null;
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Same merge as the invoice path: opener parameters win over form fields, and serialNo is
        // then replaced.
        if(customParams.get("businessParam") != null){
            businessParam = JSON.parseObject(customParams.get("businessParam").toString());
            invoiceData.putAll(businessParam);
        }
        invoiceData.put("serialNo", UUID.randomUUID());
        return invoiceData;
    }

    /**
     * Keeps a JSON copy of the entered values in the page cache under "overSeaReceiptAndOverSea",
     * rewritten on every change.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        //发生变化的字段key
        String fieldKey = e.getProperty().getName();
        // parseObject returns null when the cache is empty, which is then replaced by an empty
        // object.
        JSONObject invoice = JSONObject.parseObject(this.getPageCache().get("overSeaReceiptAndOverSea"));
        if (invoice == null) {
            invoice = new JSONObject();
        }
        //发票种类
        if (StringUtils.equals("invoicetype_1", fieldKey)) {
            String newInvoiceType = "";
            String oldInvoiceType = "";
            ChangeData[] changeDatas = e.getChangeSet();
            // The type change is handled only when exactly one change is reported. With several
            // rows or none, visibility stays as it is.
            if (changeDatas.length == 1) {
                newInvoiceType = changeDatas[0].getNewValue().toString();
                oldInvoiceType = changeDatas[0].getOldValue().toString();
                logger.info("选择海外发票种类{}-{}", fieldKey, newInvoiceType);
                // 隐藏变更前的字段
                Map<String, String> oldInvoiceFieldMap = InvoiceCollectField.getOverSeaAndRecField(Long.parseLong(oldInvoiceType));
                for (Map.Entry<String, String> invoiceField : oldInvoiceFieldMap.entrySet()) {
                    if (null != this.getControl(invoiceField.getValue())) {
                        this.getView().setVisible(Boolean.FALSE, invoiceField.getValue());
                    }
                }
                // 展现变更后的字段（读取先前保存的值）
                Map<String, String> invoiceFieldMap = InvoiceCollectField.getOverSeaAndRecField(Long.parseLong(newInvoiceType));
                // With cached values, each visible field of the new type is filled from the cache
                // entry named by its map key. Fields with no cached entry are set to null.
                if (!invoice.isEmpty()) {
                    for (Map.Entry<String, String> invoiceField : invoiceFieldMap.entrySet()) {
                        if (null != this.getControl(invoiceField.getValue())) {
                            this.getView().setVisible(Boolean.TRUE, invoiceField.getValue());
                            this.getModel().setValue(invoiceField.getValue(), invoice.get(invoiceField.getKey()));
                        }
                    }
                } else { // 首次展现
                    for (Map.Entry<String, String> invoiceField : invoiceFieldMap.entrySet()) {
                        if (null != this.getControl(invoiceField.getValue())) {
                            this.getView().setVisible(Boolean.TRUE, invoiceField.getValue());
                        }
                    }
                }
            }
        } else if (fieldKey.contains("invoiceno")){
            invoice.put("invoiceNo",this.getModel().getValue(fieldKey));
        } else if (fieldKey.contains("invoicedate")) {
            if (this.getModel().getValue(fieldKey) instanceof  Date) {
                invoice.put("invoiceDate", DateUtils.format((Date) this.getModel().getValue(fieldKey)));
            }
        } else if (fieldKey.contains("totalamount")) {
            invoice.put("totalAmount", this.getModel().getValue(fieldKey));
        } else if (fieldKey.contains("totaltaxamount")) {
            invoice.put("totalTaxAmount", this.getModel().getValue(fieldKey));
        } else if (fieldKey.contains("currency")) {
            DynamicObject currency = (DynamicObject) this.getModel().getValue(fieldKey);//币种
            // The currency's id, not its name, is stored under currencyName, and this id is what
            // gets written back into the currency field on restore.
            invoice.put("currencyName", currency == null ? null : currency.get("id"));
        } else if (fieldKey.contains("saler_name")) {
            invoice.put("salerName", this.getModel().getValue(fieldKey));
        }
        // The cache is written even for changes that matched no branch; the content is then
        // unchanged.
        this.getPageCache().put("overSeaReceiptAndOverSea", JSON.toJSONString(invoice));
    }

    /**
     * Runs once for a new form: every overseas field is hidden, then only the fields of the
     * default type are shown.
     */
    @Override
    public void afterCreateNewData(EventObject e){
        // 初始化隐藏
        initHiding();
        // 初始化展现
        Long invoiceType = Long.parseLong((String)this.getModel().getValue("invoicetype_1"));
        logger.info("初始发票种类：{}", invoiceType);
        // A null map for an unknown type leaves every field hidden.
        Map<String, String> invoiceFieldMap = InvoiceCollectField.getOverSeaAndRecField(invoiceType);
        if(invoiceFieldMap != null){
            for (Map.Entry<String, String> invoiceField : invoiceFieldMap.entrySet()) {
                if (null != this.getControl(invoiceField.getValue())) {
                    this.getView().setVisible(Boolean.TRUE, invoiceField.getValue());
                }
            }
        }
    }

    // 初始化隐藏
    private void initHiding() {
        // Hides in one call every field known for either overseas type, so the later show calls
        // start from a clean state.
        Set<String> allInvoiceField = InvoiceCollectField.getOverSeaField();
        this.getView().setVisible(Boolean.FALSE, allInvoiceField.toArray(new String[allInvoiceField.size()]));
    }
}
