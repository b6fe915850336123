/*
 * Handles an invoice edit request end to end: the request is turned into JSON, checked for
 * required fields and formats, and matched to a stored invoice. The stored invoice is found by
 * serial number, or else by invoice type plus key fields. After deciding whether the edit is
 * allowed and settling source, collect type and org, the data is saved through
 * InvoiceCollectService.checkAndSaveInvoice. getInvoice then runs either a compliance pass
 * (verify) or a full verification. addErrorCode stamps errorCode and description on the result
 * from the rim_invoice_uncheck check_result. getInvoiceInfoOfDB and setInvoiceFiled build the
 * stored-invoice JSON that the edit is compared with and may be merged over.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.collector.InvoiceCollectPluginService;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.invoice.verify.VerifyService;
import kd.imc.rim.common.invoice.verify.VerifyStatisticsService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.message.constant.ErrorType;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.InvoiceCheckUtils;
import kd.imc.rim.common.utils.RimConfigUtils;

/**
 * 发票修改对外接口
 *
 */
public class InvoiceEditOpenService extends AbstractMessageServie {

    private static Log logger = LogFactory.getLog(InvoiceEditOpenService.class);

    /**
     * One collector per service object; doBusiness uses it for the final check-and-save of either
     * the merged stored invoice or the raw request data.
     */
    private InvoiceCollectService invoiceCollectService = new InvoiceCollectService();

    @Override
    public ApiResult doBusiness(Object reqObject) {
        long start = System.currentTimeMillis();
        // The request object is serialized and re-parsed, so any bean or map input becomes a
        // mutable JSONObject; later steps add keys such as serialNo, collect_type, resource and
        // org_id to it.
        JSONObject data = JSONObject.parseObject(SerializationUtils.toJsonString(reqObject));
        logger.info("【发票云API】发票编辑，传过来的发票数据：" + data);
        if(data == null){
            return ApiResult.fail(ErrorType.EMPTY_PARAM.getName(), ErrorType.EMPTY_PARAM.getCode());
        }
        // Each check returns null when it passes; otherwise its ApiResult is returned to the
        // caller unchanged and nothing is saved.
        ApiResult checkResult = InvoiceCheckUtils.checkMust(data, true);
        if (checkResult != null){
            return checkResult;
        }
        checkResult = InvoiceCheckUtils.checkFieldFormat(data);
        if (checkResult != null){
            return checkResult;
        }

        // A null service means the requested invoiceType is not supported. The same service is
        // used below to find an existing invoice by its key fields.
        InvoiceSaveService invoiceSaveService = InvoiceSaveService.newInstance(data.getString("invoiceType"));
        if (invoiceSaveService == null) {
            return ApiResult.fail(ResManager.loadKDString("当前发票类型有误。","InvoiceEditOpenService_0","imc-rim-formplugin",new Object[0]),"9999");
        }
        String serialNo = data.getString("serialNo");
        // 查询传入的需要修改的发票信息
        JSONObject needEditInvoice = getInvoiceInfoOfDB(data);
        // 如果发票的数据库雪花id查找不到发票信息，则根据发票类型+关键字查找唯一的发票信息
        if (needEditInvoice == null) {
            // Fallback when serialNo is blank or unknown: the row found by key fields supplies its
            // serial_no. That value is written back into data, so the second lookup finds the
            // stored invoice and the save targets it.
            DynamicObject invoiceDynamicObject = invoiceSaveService.getInvoiceDynamicObject(data);
            if (invoiceDynamicObject != null) {
                data.put("serialNo",invoiceDynamicObject.getString("serial_no"));
                needEditInvoice = getInvoiceInfoOfDB(data);
            }
        }

        // 需要认证的发票类型已认证时不允许修改类型，直接返回发票不能修改
        if (needEditInvoice != null ) {
            // Only a change of invoice type is checked here: if the stored type needs checking and
            // the stored checkStatus is "1", the edit is refused. This must run before the stored
            // invoiceType and checkStatus are overwritten below.
            if(!StringUtils.equals(needEditInvoice.getString("invoiceType"),data.getString("invoiceType"))){
                Long type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(needEditInvoice.getString("invoiceType"));
                if (InputInvoiceTypeEnum.needCheck(type) && "1".equals(needEditInvoice.getString("checkStatus"))) {
                    return ApiResult.fail(ResManager.loadKDString("当前发票无法修改","InvoiceEditOpenService_1","imc-rim-formplugin",new Object[0]),"9999");
                }
            }
        }
        if (needEditInvoice != null ) {
            // The stored copy now carries the requested type and checkStatus, so canEdit below
            // judges the stored data combined with the requested values.
            needEditInvoice.put("checkStatus", data.getString("checkStatus"));
            needEditInvoice.put("invoiceType",  data.getString("invoiceType"));

            //如果没有传发票名称，且数据库存在，则从数据库里获取
            if(StringUtils.isEmpty(data.getString("fileName"))){
                data.put("fileName",  needEditInvoice.getString("originalFileName"));
            }
        }
        // 非强制修改时判断是否可以修改
        if(!"1".equals(data.getString("forceEdit"))&& !(needEditInvoice == null || InvoiceCollectPluginService.canEdit(needEditInvoice)) ){
            return ApiResult.fail(ResManager.loadKDString("当前发票无法修改","InvoiceEditOpenService_1","imc-rim-formplugin",new Object[0]),"9999");
        }

        //发票来源，数据库中已有且非默认来源时使用原来的，否则使用传过来的，都没有则使用默认的
        String collectType = CollectTypeEnum.MSG_SERVICE.getCode();
        String resource = data.getString("resource");
        if(StringUtils.isEmpty(resource) ){
            resource = "第三方";
        }
        if (needEditInvoice != null  ) {
            if(StringUtils.isNotBlank(needEditInvoice.getString("collect_type") )){
                collectType = needEditInvoice.getString("collect_type");
            }
            if(StringUtils.isNotBlank(needEditInvoice.getString("resource") ) && !"第三方".equals(needEditInvoice.getString("resource"))){
                resource = needEditInvoice.getString("resource");
            }
        }
        data.put("collect_type", collectType);
        data.put("resource",resource);

        //组织赋值
        Long orgId = RimApiHelper.getOrgId(data.get("orgId"), data.getString("orgNumber"), data.getString("taxNo"));
        data.put("org_id",orgId);
        JSONObject saveResult = null;

        //是否补录掉的字段
        boolean supplementDatabaseData = "1".equals(RimConfigUtils.getConfig("supplement_database_data"));

        // org_id, checkStatus and delete are removed from the stored copy so that they come only
        // from the request. putAll overwrites only keys the request actually has, so without the
        // removal stored values of these keys would survive. Both branches set handUpdateFlag "1".
        if (supplementDatabaseData && needEditInvoice != null) {
            needEditInvoice.remove("org_id");
            needEditInvoice.remove("checkStatus");
            needEditInvoice.remove("delete");
            needEditInvoice.putAll(data);
            needEditInvoice.put("handUpdateFlag", "1");
            //不直接用数据库的org_id和checkStatus
            saveResult = invoiceCollectService.checkAndSaveInvoice(needEditInvoice, false);
        } else {
            data.put("handUpdateFlag", "1");
            saveResult = invoiceCollectService.checkAndSaveInvoice(data, false);
        }
        long end = System.currentTimeMillis();
        logger.info("【发票云API】发票编辑，修改数据所耗费的时间："+ (end - start)+"ms，修改完成后获得的数据："+  saveResult);
        // saveFlag false means the check-and-save did not store the invoice, and the request fails
        // with "修改失败".
        if (!saveResult.getBoolean("saveFlag")) {
            return ApiResult.fail(ResManager.loadKDString("修改失败","InvoiceEditOpenService_2","imc-rim-formplugin",new Object[0]),"9999");
        }
        ApiResult result = successResult();
        // data is passed along because it holds verifyFlag, org_id and the buyer, seller and bill
        // fields that full verification needs.
        JSONObject invoiceResult = getInvoice(saveResult,data);
        result.setData(invoiceResult);
        logger.info("【发票云API】发票编辑，返回给调用方的数据："+ invoiceResult);
        return result;
    }

    /**
     * Builds the response from the saved "data" object. If verifyFlag is not "1", the compliance
     * pass runs only when the save reports checkStatus true. If it is "1", a full verification
     * runs by id, statuses and statistics are updated, and its first result replaces the saved
     * data.
     */
    private JSONObject getInvoice(JSONObject saveResult , JSONObject param) {
        JSONObject invoiceResult = saveResult.getJSONObject("data");
        if(!"1".equals(param.getString("verifyFlag"))){
            if (saveResult.getBoolean("checkStatus")) {
                JSONArray verifyInvoice = verify(invoiceResult);
                if (verifyInvoice != null && !verifyInvoice.isEmpty()) {
                    invoiceResult = verifyInvoice.getJSONObject(0);
                }
            }
        }else {
            Long orgId = param.getLong("org_id");
            JSONObject verifyParam = new JSONObject();
            VerifyService.convertBuyerInfo( param,verifyParam);
            VerifyService.convertSalerInfo(param,verifyParam);
            verifyParam.put("orgId", orgId);
            verifyParam.put("billType", param.getString("billType"));
            verifyParam.put("billId", param.getString("billId"));
            List<Long> mainIdList = Lists.newArrayListWithExpectedSize(1);
            List<Long> uncheckIdList = Lists.newArrayListWithExpectedSize(1);
            Long mainId = invoiceResult.getLong("mainId");
            Long uncheckId = invoiceResult.getLong("unCheckId");
            // Only one id is sent: the uncheck id takes priority, and mainId is used only when no
            // uncheck id exists.
            if (uncheckId != null) {
                uncheckIdList.add(uncheckId);
            } else if (mainId != null) {
                mainIdList.add(mainId);
            }
            JSONArray verify = VerifyUtil.verifyByMainIds(verifyParam, mainIdList, uncheckIdList,true);
            // 更新核验状态
            for (int i = 0; i < verify.size(); i++) {
                JSONObject invoiceInfo = verify.getJSONObject(i);
                String errorLevel = invoiceInfo.getString("errorLevel");
                String invoiceType = invoiceInfo.getString("invoiceType");
                String serialNo = invoiceInfo.getString("serialNo");
                // Each verified invoice's stored status is updated from its errorLevel, with the
                // API type string converted back to the numeric type code.
                VerifyUtil.updateDataStatus(errorLevel, serialNo, InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType), Boolean.TRUE,true);
            }
            if (!CollectionUtils.isEmpty(verify)) {
                VerifyStatisticsService.asyncSaveVerifyStatistics(verify,null,null);
                invoiceResult = verify.getJSONObject(0);
            }
        }
        // 数据封装返回
        JSONArray resultAddError = new JSONArray();
        resultAddError.add(invoiceResult);
        addErrorCode(resultAddError, null);
        String invoiceType = InputInvoiceTypeEnum.getAwsType(invoiceResult.getLong("invoiceType"));
        if (StringUtils.isNotEmpty(invoiceType)){
            invoiceResult.put("invoiceType", invoiceType);
        }
        return invoiceResult;
    }

    /**
     * 从数据库获取到目前的业务数据
     */
    private JSONObject getInvoiceInfoOfDB( JSONObject data) {
        // Returning null on a blank serialNo sends doBusiness to the key-field lookup instead.
        String serialNo = data.getString("serialNo");
        if (StringUtils.isBlank(serialNo)) {
            return null;
        }

        // The lookup yields rows keyed "main", "file" and "detail". They are merged into one map,
        // which the converter chosen by the stored invoice_type turns into the API JSON shape.
        Map<String, DynamicObject> mainDetailMap = VerifyUtil.queryInvoiceDynamicObjectBySerialNo(serialNo);
        if (mainDetailMap.isEmpty()) {
            return null;
        }
        DynamicObject mainObj = mainDetailMap.get("main");
        Long invoiceType = mainObj.getLong("invoice_type");
        InvoiceConvertService convertService = InvoiceConvertService.newInstance(invoiceType, null);
        Map<String, Object> mainMap = DynamicObjectUtil.dynamicObjectToMap(mainObj);
        Map<String, Object> fileMap = DynamicObjectUtil.dynamicObjectToMap(mainDetailMap.get("file"));
        Map<String, Object> bodyMap = DynamicObjectUtil.dynamicObjectToMap(mainDetailMap.get("detail"));
        InvoiceConvertService.putAll(mainMap, fileMap);
        InvoiceConvertService.putAll(mainMap, bodyMap);

        JSONObject oldInvoiceInfo = convertService.convert(mainMap);
        setInvoiceFiled(oldInvoiceInfo);
        return oldInvoiceInfo;
    }
    
    /**
     * 按流水号补充发票的采集类型
     */
    private void setInvoiceFiled(JSONObject invoiceJson) {
    	// Adds collect_type from the first row matching the serial number. Nothing changes when
    	// serialNo is blank or no row matches.
    	String serialNo = invoiceJson.getString("serialNo");
    	
    	if(org.apache.commons.lang3.StringUtils.isBlank(serialNo)) {
    		return;
    	}
    	
    	QFilter qFilter = new QFilter("serial_no", "=", serialNo);
    	InvoiceQueryService invoiceQueryService = new InvoiceQueryService();
    	
    	DynamicObjectCollection collection = invoiceQueryService.findByFilter("collect_type", qFilter);
    	
    	if(!CollectionUtils.isEmpty(collection)) {
    		invoiceJson.put("collect_type", collection.get(0).getString("collect_type"));
    	}
    }

    /**
     * 核验校验，修改完发票数据后，离线点确认校验
     */
    private JSONArray verify(JSONObject invoice) {
        // fileMap is created empty here, so it is always filled. It carries the invoice's file
        // URLs into addErrorCode for results that come back without a serial number.
        long start = System.currentTimeMillis();
        JSONArray result = new JSONArray();
        List<Long> mainIdList = Lists.newArrayListWithExpectedSize(1);
        List<Long> uncheckIdList = Lists.newArrayListWithExpectedSize(1);
        Map<String, String> fileMap = Maps.newHashMap();
        if (fileMap.isEmpty()) {
            fileMap.put("snapshotUrl", invoice.getString("snapshotUrl"));
            fileMap.put("imageUrl", invoice.getString("imageUrl"));
            fileMap.put("ofdUrl", invoice.getString("ofdUrl"));
            fileMap.put("pdfUrl", invoice.getString("pdfUrl"));
            fileMap.put("fileType", invoice.getString("fileType"));
        }
        // Only mainId is sent. A null mainId is added as a null element.
        mainIdList.add(invoice.getLong("mainId"));
        //传null不校验错误信息
        Map<String, Object> map = VerifyUtil.noVerify(mainIdList, uncheckIdList, null);
        result.addAll((JSONArray) map.get("data"));
        addErrorCode(result, fileMap);
        logger.info("【发票云API】识别查验，合规性校验耗时{}", System.currentTimeMillis() - start);
        return result;
    }


    /**
     * 设置错误码
     */
    private void addErrorCode(JSONArray result, Map<String, String> fileMap) {
        logger.info("openservice addErrorCode fileMap:{}", fileMap);
        // Every result object starts as "0000"/成功. A missing serialNo becomes "3006" and gets file
        // URLs: downloadUrl defaults to imageUrl and is replaced by pdfUrl for fileType "1" or by
        // ofdUrl for "4". Otherwise a stored check_result on a row whose delete is not "3"
        // overrides the code, unless checkStatus is "1".
        List<String> serialNos = result.toJavaList(JSONObject.class).stream().map(v -> v.getString("serialNo")).collect(Collectors.toList());
        QFilter qf = new QFilter("serial_no", "in", serialNos);
        QFilter deleteFilter = new QFilter("delete", "!=", "3");
        DynamicObject[] checkResultArr = BusinessDataServiceHelper.load("rim_invoice_uncheck", "check_result,serial_no", new QFilter[]{qf, deleteFilter});
        Map<String, String> serialNoMapChechResult = Maps.newHashMap();
        if (checkResultArr != null && checkResultArr.length > 0) {
            serialNoMapChechResult = Arrays.asList(checkResultArr).stream().collect(Collectors.toMap(v -> v.getString("serial_no"), v -> v.getString("check_result")));
        }
        for (int i = 0; i < result.size(); i++) {
            JSONObject json = result.getJSONObject(i);
            String serialNo = json.getString("serialNo");
            String checkStatus = json.getString("checkStatus");
            json.put("errorCode", "0000");//0000表示成功
            json.put("description", ResManager.loadKDString("成功","InvoiceEditOpenService_3","imc-rim-formplugin",new Object[0]));
            //如果是无发票文件的情况下，解析报错的查询不到该serialNo
            if (StringUtils.isEmpty(serialNo)) {
                json.put("errorCode", "3006");
                json.put("description",  ResManager.loadKDString("发票必要字段缺失，请编辑补全","InvoiceEditOpenService_4","imc-rim-formplugin",new Object[0]));
                if (fileMap != null && !fileMap.isEmpty()) {
                    String fileType = fileMap.get("fileType");
                    json.put("snapshotUrl", fileMap.get("snapshotUrl"));
                    json.put("imageUrl", fileMap.get("imageUrl"));
                    json.put("downloadUrl", fileMap.get("imageUrl"));
                    json.put("fileType", fileType);
                    //文件类型（1:pdf 4:ofd）
                    if ("1".equals(fileType)) {
                        json.put("pdfUrl", fileMap.get("pdfUrl"));
                        json.put("downloadUrl", fileMap.get("pdfUrl"));
                    } else if ("4".equals(fileType)) {
                        json.put("ofdUrl", fileMap.get("ofdUrl"));
                        json.put("downloadUrl", fileMap.get("ofdUrl"));
                    }
                }
            } else {
                String checkResult = serialNoMapChechResult.get(serialNo);
                if (StringUtils.isNotBlank(checkResult) && !"1".equals(checkStatus)) {
                    String errorCode = "", description = "";
                    int rightIndex = checkResult.indexOf(']');
                    int leftIndex = checkResult.indexOf('[');
                    // check_result is read as "[code]text". Example: "[1002]税额不符" gives errorCode
                    // "1002" and description "税额不符".
                    errorCode = checkResult.substring(leftIndex + 1, rightIndex);
                    description = checkResult.substring(rightIndex + 1);
                    json.put("errorCode", errorCode);
                    json.put("description", description);
                }
            }
        }
    }
}
