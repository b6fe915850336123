/*
 * Exposes invoice file operations as map-in, map-out calls: recognition with optional
 * verification, standalone verification, conversion of OFD to an image and a PDF, and parsing of
 * PDF invoices. Each method starts from the success result of ResultContant and, on its own
 * failures, adds errcode and description with fixed codes from 9995 to 9999. Input maps are
 * serialized to JSON and parsed back, so values can be read with fastjson's typed getters. Source
 * files come from the attachment file service, and the OFD methods return the locations of the
 * produced image and PDF under data.
 */
package kd.imc.rim.servicehelper.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileServiceFactory;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.recognitionnew.task.SnapshotService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.SimplyCheckService;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.FormFileEntity;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.itextpdf.ItextPdfUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.file.utils.FileConvertUtils;
import kd.imc.rim.file.utils.ofd.OfdConvertUtil;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * @Description: 识别服务
 *
 */

public class RecognitionService {

    /**
     * One helper per service instance; recognitionCheck uses it to load the file, recognize it and
     * verify the recognized invoices.
     */
    private RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();

    /**
     * 识别并查验
     * @param param fileUrl 文件地址
     * fileName 文件名称
     * fileHash 文件哈希
     * pageNo 页码
     * notCheck 不查验标识
     * @return
     */
    public Map<String, Object> recognitionCheck(Map<String,Object> param) {
        Map<String, Object> result = ResultContant.createSuccessJSONObject();
        String json = SerializationUtils.toJsonString(param);
        JSONObject jsonObj = JSONObject.parseObject(json);
        JSONObject businessParam =new JSONObject();
        // Recognition and verification run for the organization of the current request, not for
        // one given in param.
        businessParam.put("orgId",RequestContext.get().getOrgId());
        String notCheck=jsonObj.getString("notCheck");//不查验标识 1 不查验
        String fileHash=jsonObj.getString("fileHash");
        String pageNo=jsonObj.getString("pageNo");
        try {
            FormFileEntity fileEntity = recognitionCheckHelper.getFormFileEntity(jsonObj.getString("fileUrl"), jsonObj.getString("fileName"), null);
            // Appending the page number gives each page its own hash key, e.g. fileHash abc with
            // pageNo 2 becomes abc2; with no fileHash the entity keeps whatever hash
            // getFormFileEntity set.
            if (!StringUtils.isEmpty(fileHash)){
                fileEntity.setFileHash(fileHash+pageNo);
            }
            List<JSONObject>  recognitionResultList=recognitionCheckHelper.recognitionInvoiceFile(fileEntity, businessParam);
            // Verification is skipped only when notCheck is exactly "1"; a missing or other value
            // runs it and returns verification results in place of the raw recognition results.
            if (!"1".equals(notCheck)){
                List<JSONObject>  checkResultList=recognitionCheckHelper.checkInvoiceByRecognitionInfo(recognitionResultList, businessParam, null);
                result.put("data",checkResultList);
            }else{
                result.put("data",recognitionResultList);
            }

        }catch (MsgException me){
            result.put("errcode", me.getErrorCode());
            result.put("description", me.getErrorMsg());
        }catch (Exception e){
            result.put("errcode", "9999");
            result.put("description", ResManager.loadKDString("识别失败","RecognitionService_0", "imc-rim-formplugin"));
        }
        return result;
    }

    /**
     * 发票查验
     * @param param 查验参数
     * @return
     */
    public Map<String, Object> check(Map<String, Object> param) {
        Map<String, Object> result = ResultContant.createSuccessJSONObject();
        String json = SerializationUtils.toJsonString(param);
        // If the parameters cannot be turned into a CheckParam, nothing is verified and the plain
        // success result is returned.
        CheckParam checkParam = ConvertFieldUtil.getInvoiceCheckPart(JSONObject.parseObject(json));
        Long orgId = 0L;
        try {
            // A missing or non-numeric orgId leaves orgId at 0 instead of failing the call.
            orgId = Long.parseLong(param.get("orgId") + "");
        }catch (Exception e){

        }
        String taxNo = param.get("taxNo") + "";
        if (checkParam != null){
            try {
                CheckResult checkResult = SimplyCheckService.checkInvoice(checkParam, orgId, taxNo);
                // Status 1 needs both code 0000 and non-null data; the data goes through a JSON
                // string so it comes back as a plain JSONObject. Any other outcome is status 2,
                // carrying the service's own code and description.
                if ("0000".equals(checkResult.getErrcode()) && null!=checkResult.getData()){
                    Object invoiceEntity = checkResult.getData();
                    String invoiceCheckStr = JSONObject.toJSONString(invoiceEntity);
                    JSONObject invoiceCheckInfo = JSON.parseObject(invoiceCheckStr);
                    result.put("checkStatus", "1");
                    result.put("data", invoiceCheckInfo);
                }else{
                    result.put("checkStatus", "2");
                    result.put("errcode", checkResult.getErrcode());
                    result.put("description", checkResult.getDescription());
                }
            }catch (Exception e){
                result.put("errcode", "9998");
                result.put("description", ResManager.loadKDString("查验失败","RecognitionService_1", "imc-rim-formplugin"));
            }
        }
        return result;
    }

    /**
     * ofd文件生成jpg快照并转换为pdf
     * @param param ofdUrl ofd读取地址
     * fileName 文件名称
     * savePath 保存路径
     * @return
     */
    public Map<String, Object> ofdConvert(Map<String,Object> param) {
        Map<String, Object> result = ResultContant.createSuccessJSONObject();
        String json = SerializationUtils.toJsonString(param);
        JSONObject jsonObj = JSONObject.parseObject(json);
        String ofdUrl=jsonObj.getString("ofdUrl");
        String fileName=jsonObj.getString("fileName");
        // The extension is stripped so that .jpg and .pdf can be appended: inv.ofd becomes inv,
        // while .ofd stays whole because its dot is at index 0; a null name is replaced by
        // UUID.randomUUIDZero().
        if(fileName==null){
            fileName= UUID.randomUUIDZero();
        }else if (fileName.lastIndexOf('.')>0) {
            int indx = fileName.lastIndexOf('.');
            if (indx>0){
                fileName = fileName.substring(0,indx);
            }
        }
        String savePath=jsonObj.getString("savePath");
        Map<String, String> map = new HashMap<>(2);
        try {
            // Rejecting any .. segment in either value stops the built paths savePath/fileName.jpg
            // and savePath/fileName.pdf from leaving savePath; the rejection ends in the 9997
            // catch below.
            if (hasParentSegment(savePath) || hasParentSegment(fileName)) {
                throw new IllegalArgumentException("savePath/fileName");
            }
            try (InputStream fileInputStream =
                UrlServiceUtils.getAttachmentDecodedStream(FileServiceFactory.getAttachmentFileService().getInputStream(ofdUrl));) {
                byte[] streamByte = FileUtils.getByte(fileInputStream);
                // The OFD bytes, read once above, feed both this image conversion and the PDF
                // conversion further down.
                byte[] imageByte = OfdConvertUtil.convertToImage(streamByte, 1.0f, 2, 0);
                try (ByteArrayInputStream stream = new ByteArrayInputStream(imageByte);){
                    String path = FileUploadUtils.upload(savePath + "/" + fileName + ".jpg", fileName + ".jpg", stream);
                    // An empty upload path records 9996, but the PDF step still runs and data is
                    // still set, just without an image entry.
                    if (StringUtils.isEmpty(path)) {
                        result.put("errcode", "9996");
                        result.put("description", ResManager.loadKDString("ofd生成快照失败","RecognitionService_2", "imc-rim-formplugin"));
                    }else{
                        map.put("image",path);
                    }
                }
                String pdf= FileConvertUtils.ofd2pdf(streamByte, fileName + ".pdf", savePath + "/" + fileName + ".pdf");
                map.put("pdf",pdf);
                result.put("data", map);
            }
        }catch (Exception e){
            result.put("errcode", "9997");
            result.put("description", ResManager.loadKDString("ofd生成快照失败","RecognitionService_2", "imc-rim-formplugin"));
        }
        return result;
    }

    /**
     * 解析pdf发票
     * @param param fileUrl 文件地址
     * @return
     */
    public Map<String, Object> analysis(Map<String,Object> param) {
        String fileUrl = (String) param.get("fileUrl");
        Map<String, Object> result = ResultContant.createSuccessJSONObject();
        try(InputStream fileInputStream =
            UrlServiceUtils.getAttachmentDecodedStream(FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl));){
            // 先读取字节，避免加载文档后流已被读完
            byte[] streamByte = FileUtils.getByte(fileInputStream);
            // The document is loaded only to count pages; more than one page sets isMore, and
            // ItextPdfUtils does the parsing on the same bytes.
            try (PDDocument document = PDDocument.load(streamByte)) {
                int numberOfPages = document.getNumberOfPages();
                boolean isMore = false;
                if (numberOfPages > 1) {
                    isMore = true;
                }
                JSONArray pdfInvoice = ItextPdfUtils.analysis(streamByte, isMore);
                result.put("data",pdfInvoice);
            }
        }catch (IOException ex) {
            result.put("errcode", "9995");
            result.put("description", ResManager.loadKDString("解析失败","RecognitionService_3", "imc-rim-formplugin"));
        }
        return result;
    }


    /**
     * 生成ofd快照及pdf
     *
     * @param param 参数
     * @return 快照结果
     */
    public Map<String, Object> ofdConvertV2(Map<String, Object> param) {
        Map<String, Object> ofdResult = ResultContant.createSuccessJSONObject();
        String snapshotUrl = null;
        String pdfUrl = null;
        try {
            JSONObject paramJson = covertJson(param);
            String ofdUrl = paramJson.getString("ofdUrl");
            String fileHash = paramJson.getString("fileHash");
            String fileName = paramJson.getString("fileName");
            // SnapshotService receives the OFD bytes together with fileHash, source URL and name,
            // and its result supplies both output URLs.
            JSONObject snapResult = new SnapshotService().createSnapshot(FileUtils.getAttachmentByte(ofdUrl), fileHash, ofdUrl, fileName, "ofd", false);
            // The assignments run inside the short-circuit test, so pdfUrl is set only when
            // snapResult exists and snapshotUrl only when pdfUrl is non-null; e.g. a result with
            // pdfUrl but no snapshotUrl yields 9997, with data holding the pdf URL and a null
            // image.
            if (Objects.isNull(snapResult) || Objects.isNull(pdfUrl = snapResult.getString("pdfUrl")) || Objects.isNull(snapshotUrl = snapResult.getString("snapshotUrl"))) {
                ofdResult.put("errcode", "9997");
                ofdResult.put("description", ResManager.loadKDString("ofd生成快照失败", "RecognitionService_2", "imc-rim-formplugin"));
            }
            // data is also added on the failure path above, holding whichever URLs were found.
            Map<String, Object> data = new HashMap<>();
            data.put("image", snapshotUrl);
            data.put("pdf", pdfUrl);
            ofdResult.put("data", data);
        } catch (Exception e) {
            ofdResult.put("errcode", "9997");
            ofdResult.put("description", ResManager.loadKDString("ofd生成快照失败", "RecognitionService_2", "imc-rim-formplugin"));
        }
        return ofdResult;
    }

    /**
     * Serializes and then parses, as the other methods do inline, so that nested values can be
     * read as JSON.
     */
    private JSONObject covertJson(Object obj) {
        String json = SerializationUtils.toJsonString(obj);
        return JSONObject.parseObject(json);
    }

    /**
     * Splits on both / and \ and trims each segment, so a/../b and a\ .. \b are rejected while
     * a..b is not; null counts as having no parent segment.
     */
    private static boolean hasParentSegment(String path) {
        if (path == null) {
            return false;
        }
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment.trim())) {
                return true;
            }
        }
        return false;
    }

}
