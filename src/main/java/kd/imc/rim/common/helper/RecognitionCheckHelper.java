/*
 * Turns an uploaded invoice file into saved invoices in three stages. getFormFileEntity reads the
 * bytes and builds a content hash. recognitionInvoiceFile sends the Base64 file to the
 * invoice-cloud recognition API, uploads the file once and stamps its location onto every
 * recognized invoice. checkInvoiceByRecognitionInfo then checks or directly saves each invoice
 * according to its type. Files are read through readFile, which tries the temporary file cache
 * before the attachment file service, and dealInvoiceAttachRelation is a separate step that
 * rebinds sale-list attachments to an already saved invoice.
 */
package kd.imc.rim.common.helper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FormFileEntity;
import kd.imc.rim.file.utils.SignatureUtils;

import org.apache.commons.io.IOUtils;

/**
 * 发票文件识别：文件送发票云识别出票面信息，再逐张查验、保存（带上文件）。
 */
public class RecognitionCheckHelper {

    private static final Log LOGGER = LogFactory.getLog(RecognitionCheckHelper.class);

    /** 发票云识别接口 */
    public static final String API_RECOGNITION = "invoice_recognition";

    /** 普通发票识别 */
    public static final String RECOG_TYPE_INVOICE = "1";

    /** 海外发票识别 */
    public static final String RECOG_TYPE_OVERSEA = "2";

    /** 销货清单附件的关联类型 */
    private static final String SALE_LIST_RELATION = "2";

    /**
     * Shared by every call to checkInvoiceByRecognitionInfo on this instance; each invoice that
     * needs a check goes through its checkInvoice.
     */
    private final InvoiceCollectService collectService = new InvoiceCollectService();

    /**
     * Same as the four-argument form with recogType 1, so no recognition-type suffix is added to
     * the hash.
     */
    public FormFileEntity getFormFileEntity(String fileUrl, String fileName, Object pageNo) {
        return getFormFileEntity(fileUrl, fileName, pageNo, RECOG_TYPE_INVOICE);
    }

    /**
     * 识别用的文件：文件哈希为文件内容的 SHA-256，按页识别时加页码，海外等其他识别方式再加识别方式
     */
    public FormFileEntity getFormFileEntity(String fileUrl, String fileName, Object pageNo, String recogType) {
        byte[] bytes = readFile(fileUrl);
        // An empty read is treated like a missing file: both raise 1001 with the file name.
        if (bytes == null || bytes.length == 0) {
            throw new MsgException("1001", String.format(ResManager.loadKDString("文件不存在或已过期：%s", "RecognitionCheckHelper_0",
                    "imc-rim-common"), fileName));
        }
        FormFileEntity entity = new FormFileEntity(fileUrl, fileName);
        // The hash identifies the content, not the name, so the same file uploaded under two names
        // gets the same base hash. The page number and a non-default recogType are appended so
        // that each page and each recognition mode get their own key. For pageNo 3 and recogType 2
        // the result is the 64 hex characters followed by 3_2.
        String hash = sha256(bytes);
        if (pageNo != null) {
            hash = hash + pageNo;
        }
        if (recogType != null && !RECOG_TYPE_INVOICE.equals(recogType)) {
            hash = hash + "_" + recogType;
        }
        entity.setFileHash(hash);
        return entity;
    }

    /**
     * 识别文件中的发票。识别结果带上文件（上传到文件服务器后的地址）和采集组织；海外发票识别的还带上采集方式。
     *
     * @param extMap recogType（1 发票，2 海外发票）、orgId 等
     * @throws MsgException 识别失败，带发票云的错误码和描述
     */
    public List<JSONObject> recognitionInvoiceFile(FormFileEntity file, Map<String, Object> extMap) {
        // A null extMap becomes an empty map, so recogType falls back to 1 and the org comes from
        // the request context.
        Map<String, Object> ext = extMap == null ? new HashMap<>(0) : extMap;
        byte[] bytes = readFile(file.getFileUrl());
        // Only null is rejected here; the bytes are read again from the URL rather than reused
        // from getFormFileEntity.
        if (bytes == null) {
            throw new MsgException("1001", String.format(ResManager.loadKDString("文件不存在或已过期：%s", "RecognitionCheckHelper_0",
                    "imc-rim-common"), file.getFileName()));
        }
        Object recogType = ext.get("recogType");
        Map<String, Object> body = new HashMap<>(8);
        body.put("fileName", file.getFileName());
        body.put("fileType", file.getFileType());
        body.put("fileHash", file.getFileHash());
        body.put("recogType", recogType == null ? RECOG_TYPE_INVOICE : recogType.toString());
        body.put("file", Base64.getEncoder().encodeToString(bytes));
        // orgIdOf throws NumberFormatException if orgId or org_id is present but is not a number.
        long orgId = orgIdOf(ext);
        JSONObject resp = AwsFpyService.newInstance().postAppJson(API_RECOGNITION, orgId, body);
        if (resp == null) {
            throw new MsgException("1002", ResManager.loadKDString("识别服务无响应", "RecognitionCheckHelper_1", "imc-rim-common"));
        }
        // Any unsuccessful answer is passed on with the cloud's own errcode and description.
        if (!ResultContant.isSuccess(resp)) {
            throw new MsgException(resp.getString("errcode"), resp.getString("description"));
        }
        JSONArray data = resp.getJSONArray("data");
        List<JSONObject> result = new ArrayList<>(data == null ? 0 : data.size());
        // Nothing is uploaded when no invoice is recognized, so an empty result leaves no file on
        // the file server.
        if (data == null || data.isEmpty()) {
            return result;
        }
        JSONObject fileInfo = storeFile(file, bytes);
        // org_id is stamped only when the caller supplied one; a value taken from the request
        // context is used for the API call but is not written to the invoices.
        if (ext.get("orgId") != null || ext.get("org_id") != null) {
            fileInfo.put("org_id", orgId);
        }
        if (RECOG_TYPE_OVERSEA.equals(String.valueOf(recogType))) {
            // 海外发票上传：采集方式和海外发票的来源均为“海外发票上传”
            fileInfo.put("collect_type", CollectTypeEnum.OVERSEA_UPLOAD.getCode());
            fileInfo.put("resource", CollectTypeEnum.OVERSEA_UPLOAD.getCode());
        }
        // File fields fill only the keys the recognition left null, so recognized values always
        // win; every invoice from one file shares the same upload path.
        for (int i = 0; i < data.size(); i++) {
            JSONObject invoice = data.getJSONObject(i);
            for (Map.Entry<String, Object> e : fileInfo.entrySet()) {
                if (invoice.get(e.getKey()) == null) {
                    invoice.put(e.getKey(), e.getValue());
                }
            }
            result.add(invoice);
        }
        LOGGER.info("识别出发票 " + result.size() + " 张：" + file.getFileName());
        return result;
    }

    /**
     * 识别出的发票逐张处理：需查验的查验（通过的按查验数据保存，不通过的按未查验保存并带错误信息），其余直接保存。
     *
     * @param collectType 采集方式，为空时取采集参数中的
     * @return 保存后的发票（serialNo、mainId、checkStatus，查验不通过的带 errcode、description）
     */
    public List<JSONObject> checkInvoiceByRecognitionInfo(List<JSONObject> invoices, JSONObject businessParam, Object collectType) {
        // The collect_type override goes into a clone, so businessParam itself is not modified; a
        // null collectType keeps whatever collect_type the parameters already carry.
        JSONObject param = businessParam == null ? new JSONObject() : (JSONObject) businessParam.clone();
        if (collectType != null) {
            param.put("collect_type", collectType.toString());
        }
        List<JSONObject> result = new ArrayList<>(invoices == null ? 0 : invoices.size());
        if (invoices == null) {
            return result;
        }
        for (JSONObject recognized : invoices) {
            // If the save service cannot map the invoice type, or there is no save service for it,
            // the invoice is reported with errcode 0301 on a copy of the recognized data and is
            // not saved.
            Long type = InvoiceSaveService.toTypeCode(recognized.getString("invoiceType"));
            InvoiceSaveService saveService = type == null ? null : InvoiceSaveService.newInstance(String.valueOf(type));
            if (saveService == null) {
                JSONObject fail = (JSONObject) recognized.clone();
                fail.put("errcode", "0301");
                fail.put("description", ResManager.loadKDString("不支持的发票类型。", "RecognitionCheckHelper_2", "imc-rim-common"));
                result.add(fail);
                continue;
            }
            JSONObject invoice = (JSONObject) recognized.clone();
            // Business parameters fill only the keys the recognized invoice left null, and
            // invoiceType is then replaced by the internal type code.
            for (String k : param.keySet()) {
                if (invoice.get(k) == null) {
                    invoice.put(k, param.get(k));
                }
            }
            invoice.put("invoiceType", type);
            // Types that need no check are saved straight away with checkStatus 1.
            if (!InputInvoiceTypeEnum.needCheck(type)) {
                invoice.put("checkStatus", "1");
                result.add(saved(saveService.save(invoice), null));
                continue;
            }
            // Electronic invoices are checked against totalAmount and all others against
            // invoiceAmount. For example, an electronic type with totalAmount 113.00 and
            // invoiceAmount 100.00 sends 113.00.
            BigDecimal amount = InputInvoiceTypeEnum.isEleInvoice(type) ? recognized.getBigDecimal("totalAmount")
                    : recognized.getBigDecimal("invoiceAmount");
            // The check key fields come from the recognized data, while the merged invoice travels
            // along as business data.
            JSONObject check = collectService.checkInvoice(recognized.getString("invoiceCode"), recognized.getString("invoiceNo"),
                    type, recognized.getString("invoiceDate"), amount, recognized.getString("checkCode"), invoice);
            // On success the checked data from the response is returned as is, with repeat added,
            // and saved() is not used. On failure the invoice is saved as unchecked with source
            // recognition and carries the check's errcode and description.
            if (ResultContant.isSuccess(check)) {
                JSONObject checked = check.getJSONObject("data");
                checked.put("repeat", check.getBooleanValue("repeat"));
                result.add(checked);
            } else {
                invoice.put("errcode", check.getString("errcode"));
                invoice.put("description", check.getString("description"));
                result.add(saved(saveService.saveUncheckInvoice(invoice, "recognition"), check));
            }
        }
        return result;
    }

    /**
     * 销货清单识别的发票：把清单附件重新关联到发票（附件只关联这一张发票）
     */
    public void dealInvoiceAttachRelation(JSONObject invoice) {
        // Without a serialNo, the saved invoice is looked up by invoice number and code, with a
        // null code matched as an empty code.
        String serialNo = invoice.getString("serialNo");
        if (serialNo == null || serialNo.isEmpty()) {
            DynamicObject main = QueryServiceHelper.queryOne(InvoiceSaveService.MAIN_ENTITY, "serial_no",
                    new QFilter[] { new QFilter("invoice_no", "=", invoice.getString("invoiceNo")),
                            new QFilter("invoice_code", "=", invoice.getString("invoiceCode") == null ? "" : invoice.getString("invoiceCode")) });
            serialNo = main == null ? null : main.getString("serial_no");
        }
        List<String> attachIds = new ArrayList<>();
        // A saleListAttachIds array takes precedence; the single saleListAttachId is used only
        // when no array is present.
        JSONArray ids = invoice.getJSONArray("saleListAttachIds");
        if (ids != null) {
            for (int i = 0; i < ids.size(); i++) {
                attachIds.add(ids.getString(i));
            }
        } else if (invoice.getString("saleListAttachId") != null) {
            attachIds.add(invoice.getString("saleListAttachId"));
        }
        // Nothing changes when no saved invoice is found or when there are no attachments.
        if (serialNo == null || attachIds.isEmpty()) {
            return;
        }
        // Existing sale-list relations of these attachments are deleted first, whatever invoice
        // they point to, and only then are the new rows saved; saving first and deleting
        // afterwards would remove the new rows too. Relations of other types are left alone.
        DeleteServiceHelper.delete("rim_attach_relation", new QFilter[] { new QFilter("attach_id", "in", attachIds),
                new QFilter("relation_type", "=", SALE_LIST_RELATION) });
        List<DynamicObject> rows = new ArrayList<>(attachIds.size());
        for (String attachId : attachIds) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("rim_attach_relation");
            row.set("attach_id", attachId);
            row.set("relation_id", serialNo);
            row.set("relation_type", SALE_LIST_RELATION);
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /**
     * Builds the reply from a save result. The internal invoice type is converted back to the
     * cloud type, check errors are copied only for a failed check, and repeat comes from the save.
     */
    private static JSONObject saved(InvoiceSaveResult saveResult, JSONObject check) {
        JSONObject invoice = saveResult.getInvoiceJson();
        invoice.put("invoiceType", InputInvoiceTypeEnum.getAwsType(saveResult.getInvoiceType()));
        if (check != null && !ResultContant.isSuccess(check)) {
            invoice.put("errcode", check.getString("errcode"));
            invoice.put("description", check.getString("description"));
        }
        invoice.put("repeat", saveResult.isRepeat());
        return invoice;
    }

    /** 文件存到文件服务器：PDF、OFD、XML 为版式文件，其余为影像（同时作为快照） */
    private static JSONObject storeFile(FormFileEntity file, byte[] bytes) {
        JSONObject info = new JSONObject();
        String name = file.getFileName();
        String type = file.getFileType() == null ? "" : file.getFileType();
        // The upload path is the invoice directory plus the content hash plus the file name, so
        // files with different hashes never share a path.
        String path = FileUploadUtils.upload(FileUploadUtils.getInvoiceDir("invoice") + file.getFileHash() + "/" + name, name,
                new ByteArrayInputStream(bytes));
        info.put("fileName", name);
        info.put("fileHash", file.getFileHash());
        // originalState is 1 only when SignatureUtils returns TRUE; false or null give 0.
        info.put("originalState", Boolean.TRUE.equals(SignatureUtils.isOriginal(bytes, type)) ? "1" : "0");
        // Only the exact lowercase values pdf, ofd and xml pick a layout-file branch. Anything
        // else, including a null type turned into empty, is stored as an image whose URL doubles
        // as the snapshot.
        switch (type) {
            case "pdf":
                info.put("pdfUrl", path);
                info.put("fileType", "1");
                break;
            case "ofd":
                info.put("ofdUrl", path);
                info.put("fileType", "4");
                break;
            case "xml":
                info.put("xmlUrl", path);
                info.put("fileType", "5");
                break;
            default:
                info.put("imageUrl", path);
                info.put("snapshotUrl", path);
                info.put("fileType", "2");
        }
        return info;
    }

    /** 临时文件或文件服务器上的文件内容 */
    public static byte[] readFile(String url) {
        // A null or empty URL returns null without touching either store.
        if (url == null || url.isEmpty()) {
            return null;
        }
        // A missing temp entry (null stream) or a failure there falls through to the attachment
        // file service; the first failure is only logged at info level.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            if (in != null) {
                return IOUtils.toByteArray(in);
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.info("临时文件读取失败，改从文件服务器读取：" + url);
        }
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
            return in == null ? null : IOUtils.toByteArray(in);
        } catch (IOException | RuntimeException e) {
            LOGGER.error("文件读取失败：" + url, e);
            return null;
        }
    }

    static String sha256(byte[] bytes) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            StringBuilder sb = new StringBuilder(64);
            // Each digest byte becomes two lowercase hex digits, giving 64 characters for the
            // 32-byte digest; a byte 0x0a prints as 0a.
            for (byte b : md.digest(bytes)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static long orgIdOf(Map<String, Object> ext) {
        // orgId wins over org_id and blank values are skipped. For example, {org_id: "100"} gives
        // 100 and {orgId: "", org_id: "7"} gives 7; with neither, the request context's org is
        // used.
        for (String k : new String[] { "orgId", "org_id" }) {
            Object v = ext.get(k);
            if (v != null && !v.toString().isEmpty()) {
                return Long.parseLong(v.toString());
            }
        }
        return RequestContext.get().getOrgId();
    }
}
