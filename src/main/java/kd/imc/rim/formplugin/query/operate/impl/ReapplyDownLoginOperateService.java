/*
 * Retries failed invoice-download requests for the tax numbers held in the page cache, logging in
 * to the tax platform first when needed. operate walks the cached tax numbers. It reports the ones
 * that cannot be retried, calls loginEleClient for channel "4", and hands each retryable one to
 * afterLoginDoOperation and then reapply. reapply reloads the rim_down_log rows, takes a per-batch
 * lock and routes each row by its inout code to a full reapply, a header download, an
 * electronic-file download or an agricultural-product download. Every outcome goes through
 * dealData or setCacheTip into setOperationResult2Cache, and showResult runs once no tax number is
 * left in the cache.
 */
package kd.imc.rim.formplugin.query.operate.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.collector.InvoiceHeaderDownService;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.invoice.download.InputOutInvoiceApplyService;
import kd.imc.rim.common.invoice.download.RpaFileDownApplyService;
import kd.imc.rim.common.invoice.download.impl.NewEtaxInputOutInvoiceApplyServiceImpl;
import kd.imc.rim.common.invoice.download.impl.NewEtaxTaxperiodInvoiceDownServiceImpl;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.ListUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.formplugin.query.operate.DeductionLoginOperateService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.compress.utils.Lists;

/**
 * Description: 重新申请登录操作处理
 **/
public class ReapplyDownLoginOperateService extends DeductionLoginOperateService {
    private static Log LOGGER = LogFactory.getLog(ReapplyDownLoginOperateService.class);

    /**
     * inout codes whose channel is resolved with DeductionConstant.getDkType instead of
     * getDownDkType; reapply and its helpers apply this same test. Code "6" is listed here, but
     * reapply has no branch for it, so such rows get the unsupported-type result.
     */
    private static final List<String> deductInout = Arrays.asList("3","6","9");

    public ReapplyDownLoginOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin){
        super(type,currentOrgId,plugin);
    }
    public ReapplyDownLoginOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin, Consumer<String> consumer){
        super(type,currentOrgId,plugin,consumer);
    }

    /**
     * Each tax number that finishes in this pass goes into list, and the keys are removed only
     * after the loop, because the loop is iterating cacheJson's own entries. The loop stops early
     * only when a login page has to be opened.
     */
    @Override
    public void operate() {
        // The cached value is a JSON object keyed by tax number; each value holds a "data" array
        // of download-log entries carrying at least "id" and "batch_no".
        String cache = plugin.getPageCache().get("deduct_tax_no");
        String title = plugin.getPageCache().get("deduct_title");

        // An empty string and a string that parses to an empty object end the same way: a tip is
        // shown and nothing is retried.
        if (StringUtils.isEmpty(cache)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("数据错误,缓存为空。", "DeductionLoginOperateService_0", "imc-rim-formplugin"));
            return;
        }
        JSONObject cacheJson = JSONObject.parseObject(cache);
        if(ObjectUtils.isEmpty(cacheJson)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("数据错误,缓存为空。", "DeductionLoginOperateService_0", "imc-rim-formplugin"));
            return;
        }
        // Read once before the loop; the value "1" lets channel "4" tax numbers skip the login
        // call entirely.
        String notLoginReapply = ImcConfigUtil.getValue("rim_download", "not_login_reapply");
        List<String> list = new ArrayList<>(cacheJson.size());
        LOGGER.info("登录检测税号:{}", cacheJson.keySet());
        for (Iterator<Map.Entry<String, Object>> it = cacheJson.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Object> entry = it.next();
            String taxNo = entry.getKey();
            JSONObject configObj = cacheJson.getJSONObject(taxNo);

            // 税号为空校验
            if (StringUtils.isBlank(taxNo)) {
                list.add(taxNo);
                JSONArray jsonArray = configObj.getJSONArray("data");
                setCacheTip(taxNo, ResManager.loadKDString("税号为空", "DownLogListPlugin_14", "imc-rim-formplugin"), jsonArray,0);
                continue;
            }
            String dkType = DeductionConstant.getDownDkType(taxNo);
            LOGGER.info("{}收票通道:{}", taxNo, dkType);
            if (StringUtils.isBlank(dkType)){
                list.add(taxNo);
                JSONArray jsonArray = configObj.getJSONArray("data");
                setCacheTip(taxNo, ResManager.loadKDString("“收票通道”不能为空。", "DownLogListPlugin_17", "imc-rim-formplugin"), jsonArray,0);
                continue;
            }
            // Only channel "4" goes on to the login step. The one other case that is retried is
            // channel "5" when the operation type is select_reapply_login, and that retry runs
            // with no login. Every other channel is reported as unsupported for all of its
            // entries.
            if (!"4".equals(dkType)) {
                if ("select_reapply_login".equals(type) && "5".equals(dkType)) {
                    afterLoginDoOperation(dkType, taxNo, configObj, null);
                    list.add(taxNo);
                } else {
                    list.add(taxNo);
                    JSONArray jsonArray = configObj.getJSONArray("data");
                    setCacheTip(taxNo, ResManager.loadKDString("收票通道非新电子平台，不支持重试操作。", "DownLogListPlugin_16", "imc-rim-formplugin"), jsonArray,0);
                }
                continue;
            }
            if (StringUtils.equals("1", notLoginReapply)) {
                afterLoginDoOperation(dkType, taxNo, configObj, null);
                list.add(taxNo);
                continue;
            }

            // A true result means a login page is now open. loginEleClient has already written the
            // remaining tax numbers, including this one, back to the page cache, so operate
            // returns without removing keys or calling showResult.
            boolean isBreak = loginEleClient(cacheJson, list, taxNo, configObj, dkType);
            if(isBreak){
                return;
            }
        }
        // Every path that completes the loop adds its tax number to list, so reaching this point
        // leaves cacheJson empty and showResult receives the title.
        for (String tt : list) {
            cacheJson.remove(tt);
        }
        if (cacheJson.isEmpty()) {
            showResult.accept(title);
        }
    }

    /**
     * Returns true only when the platform asks for an interactive login page; every other outcome
     * adds taxNo to list and returns false so that operate moves on to the next tax number.
     */
    @Override
    public boolean loginEleClient(JSONObject cacheJson,List<String> list, String taxNo, JSONObject configObj,String dkType){
        // The login check is made through a service built with org id 0L, not with the current
        // org.
        NewEtaxDeductService service = new NewEtaxDeductService(0L);
        JSONObject loginResult = service.login(taxNo);
        // data is null when there was no response at all. The failure branch below then builds its
        // own error object.
        JSONObject data = loginResult == null ? null : loginResult.getJSONObject("data");
        // 登录成功
        if (ResultContant.isSuccess(loginResult)) {
            // 判断接口返回是否需要弹窗
            if (service.needOpenLoginPage(data)) {
                // taxNo goes into the page data and into the loginTaxNo cache entry so that the
                // login page can tell which tax number it is logging in.
                data.put("taxNo", taxNo);
                service.showLoginPage(data, plugin, type);
                plugin.getPageCache().put("loginTaxNo", taxNo);
                // Removes only the tax numbers already finished in this pass. The current taxNo
                // was never added to list, so it stays in the rewritten deduct_tax_no cache
                // together with the tax numbers not yet visited.
                for (String tt : list) {
                    cacheJson.remove(tt);
                }
                plugin.getPageCache().put("deduct_tax_no", cacheJson.toJSONString());
                return true;
            } else {
                afterLoginDoOperation(dkType, taxNo, configObj, null);
                list.add(taxNo);
            }
        } else {
            // 登录失败
            if (loginResult == null) {
                loginResult = new JSONObject();
                loginResult.put("errcode", ErrorType.ALl_E_LOGIN_FAIL.getCode());
                loginResult.put("description", ErrorType.ALl_E_LOGIN_FAIL.getName());
            }

            list.add(taxNo);
            StringBuilder failMsg = new StringBuilder();

            JSONArray donwLogArr = configObj.getJSONArray("data");
            // A login failure marks every log entry of this tax number as failed, each with the
            // platform's description.
            setCacheTip(taxNo, loginResult.getString("description"), donwLogArr,0);
        }
        return false;
    }

    /**
     * Within this document every caller passes null for failMsg, so the first branch cannot be
     * taken and reapply always runs. The not_reapply_down_fail config matters only for callers
     * that pass a non-empty message.
     */
    @Override
    public void afterLoginDoOperation(String dkType,String taxNo,JSONObject configObj,String failMsg){
        JSONArray donwLogArr = configObj.getJSONArray("data");
        String notSelectLoginFail = RimConfigUtils.getConfig("not_reapply_down_fail");
        if(StringUtils.isNotEmpty(failMsg) && "1".equals(notSelectLoginFail)){
            setCacheTip(taxNo, failMsg, donwLogArr,0);
        }else{
            // 这里去遍历税号下的数据，去下载
            reapply(taxNo, donwLogArr);
        }
    }


    /**
     * 设置缓存提示信息
     *
     * @param taxNo
     */
    public void setCacheTip(String taxNo, String messageParam, JSONArray downLogArr, int successNum) {
        JSONObject resultParam = ResultContant.createSuccessJSONObject();
        StringBuilder message = new StringBuilder();
        if (StringUtils.isNotBlank(messageParam)) {
            if(CollectionUtils.isNotEmpty(downLogArr)){
                for(int i=0;i<downLogArr.size();i++){
                    JSONObject downLog = downLogArr.getJSONObject(i);
                    String batchNo = downLog.getString("batch_no");
                    // batch_no：%1$s，税号：%2$s，%3$s
                    message.append(String.format(ResManager.loadKDString("批次号：%1$s，税号：%2$s，%3$s。", "ReapplyDownLoginOperateService_0", "imc-rim-formplugin"), batchNo, taxNo, messageParam)).append(ViewUtil.LINE_SEPARATOR);
                }
            }else{
                message.append(messageParam).append(ViewUtil.LINE_SEPARATOR);
            }
            resultParam.put("message", message.toString());
        }
        resultParam.put("successNum", successNum);
        resultParam.put("failNum", CollectionUtils.isNotEmpty(downLogArr)?downLogArr.size():0);
        setOperationResult2Cache(resultParam);
    }

    /**
     * The ids are collected into a set, so a log entry listed twice is retried once. An id with no
     * matching rim_down_log row simply produces no result.
     */
    public void reapply(String taxNo, JSONArray donwLogArr ) {
        if(kd.bos.orm.util.CollectionUtils.isEmpty(donwLogArr)){
            LOGGER.info("同步日志信息为空");
            return;
        }
        Set<Object> idSet = donwLogArr.toJavaList(JSONObject.class).stream().map(t -> t.get("id")).collect(Collectors.toSet());
        QFilter filter = new QFilter("id", "in", idSet);
        DynamicObjectCollection logList = QueryServiceHelper.query("rim_down_log",
                "id,gov_status,tax_no,inout,taskno,batch_no,invoice_type,sync_type,org.id as org,requestid,invoice_startdate,invoice_enddate,aws_invoice_type,json_tag",
                new QFilter[]{filter});

        for (DynamicObject dynamicObject : logList) {
            String govStatus = dynamicObject.getString("gov_status");
            String batchNo = dynamicObject.getString("batch_no");
            String inout = dynamicObject.getString("inout");
            String dkType = "";
            if(deductInout.contains(inout)){
                dkType = DeductionConstant.getDkType(taxNo);
            }else{
                dkType = DeductionConstant.getDownDkType(taxNo);
            }
            long id = dynamicObject.getLong("id");
            // The lock key is built from the batch number, so two rows or users that share a batch
            // cannot retry it at the same time. tryLock does not wait: when the lock is already
            // held, the row is skipped and no success or failure is recorded for it.
            String key = "rim.ReapplyDownLoginOperateService-" + batchNo;
            try (DLock lock = DLock.create(key, "ReapplyDownLoginOperateService.lock")) {
                if (lock.tryLock()) {
                    try {
                        // Codes "1" and "2" reapply through the input/output full-download service
                        // by log id. Codes "3", "7" and "9" use the header, electronic-file and
                        // agricultural helpers below. Any other code is reported as unsupported
                        // with code 0201.
                        if ("1".equals(inout) || "2".equals(inout)) {
                            InputOutInvoiceApplyService applyService = new NewEtaxInputOutInvoiceApplyServiceImpl();
                            JSONObject result = applyService.reapply(id);
                            dealData(dynamicObject, taxNo, result);
                        }else if("3".equals(inout)){
                            JSONObject result = reapplyHeadDown(dynamicObject);
                            dealData(dynamicObject, taxNo, result);
                        } else if("7".equals(inout)){
                            JSONObject result = reapplyEleFile(dynamicObject);
                            dealData(dynamicObject, taxNo, result);
                        } else if("9".equals(inout)){
                            JSONObject result = reapplyAgricInvoice(dynamicObject);
                            dealData(dynamicObject, taxNo, result);
                        }else{
                            LOGGER.info("税号：{}，id: {}, 下载类型不支持: {}",taxNo,id,inout);
                            JSONObject result = ResultContant.createJSONObject("0201",
                                    ResManager.loadKDString("当前只支持“进、销项全量”、“进项要素”、“数电文件”和“农产品”下载。",
                                            "DownLogListPlugin_18", "imc-rim-formplugin"));
                            dealData(dynamicObject, taxNo, result);
                        }
                    } catch (Exception e) {
                        LOGGER.error("同步日志重试失败:"+batchNo, e);
                        JSONArray jsonArray = new JSONArray(1);
                        jsonArray.add(DynamicObjectUtil.dynamicObject2Map(dynamicObject));
                        setCacheTip(taxNo, e.getMessage(), jsonArray,0);
                    } finally {
                        // The lock is released in the finally block on both the success and the
                        // exception path, and only on the branch where tryLock succeeded.
                        lock.unlock();
                    }
                }
            }
        }
    }

    /**
     * Turns one helper result into a cache entry: a success counts one with no message, and
     * anything else counts the single row as failed. When the result is null or has no
     * description, the message is empty, so setCacheTip records failNum 1 with no message text.
     */
    private void dealData(DynamicObject dynamicObject, String taxNo,JSONObject result){
        if (ResultContant.isSuccess(result)) {
            setCacheTip(taxNo, "", null,1);
        } else {
            JSONArray jsonArray = new JSONArray(1);
            jsonArray.add(DynamicObjectUtil.dynamicObject2Map(dynamicObject));
            String description = "";
            if(result!=null){
                description = result.getString("description");
            }
            setCacheTip(taxNo, description, jsonArray, 0);
        }
    }

    /**
     * Re-runs an input-element header download for an inout "3" log row. The stored json_tag
     * decides the mode: rpadownAsyn "1" means asynchronous, anything else means synchronous.
     */
    private JSONObject reapplyHeadDown(DynamicObject dynamicObject){
        JSONObject success = ResultContant.createSuccessJSONObject();
        String taxNo = dynamicObject.getString("tax_no");
        Date invoiceStartdate = dynamicObject.getDate("invoice_startdate");
        Date invoiceEnddate = dynamicObject.getDate("invoice_enddate");
        Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("invoice_type"));
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("org"));
        String jsonTag = dynamicObject.getString("json_tag");
        String syncType = dynamicObject.getString("sync_type");

        String dkType = "";
        if(deductInout.contains(dynamicObject.getString("inout"))){
            dkType = DeductionConstant.getDkType(taxNo);
        }else{
            dkType = DeductionConstant.getDownDkType(taxNo);
        }
        long id = dynamicObject.getLong("id");

        boolean synFlg = true;
        JSONObject jsonParam = null;
        try {
            // When parsing yields null, for example because the tag is absent, synFlg stays true
            // and the row is handled as synchronous. Only a parse exception returns the 0201
            // error.
            jsonParam = JSON.parseObject(jsonTag);
            if(jsonParam != null){
                synFlg = !StringUtils.equals("1", jsonParam.getString("rpadownAsyn"));
            }
        }catch (Exception e){
            LOGGER.info("税号：{}，id: {},表头下载，json解析失败, {}",taxNo,id,jsonTag);
            // 进项要素重试，解析数据异常。
            return ResultContant.createJSONObject("0201", ResManager.loadKDString("进项要素重试，解析数据异常。", "ReapplyDownLoginOperateService_1", "imc-rim-formplugin"));
        }
        // The synchronous retry makes no remote call. It loads the stored log row, sets its
        // gov_status to "6" and saves it, and returns success even when the row no longer exists.
        if(synFlg){
            // 同步下载
            DynamicObject dynamicObjectDB = BusinessDataServiceHelper.loadSingle(id, "rim_down_log");
            if(dynamicObjectDB!=null){
                dynamicObjectDB.set("gov_status", "6");
                SaveServiceHelper.save(new DynamicObject[]{dynamicObjectDB});
            }
        }else{
            // 异步下载：用之前的下载参数重新申请
            if(jsonParam == null){
                LOGGER.info("税号：{}，id: {},表头下载，json解析失败, {}",taxNo,id,jsonTag);
                return ResultContant.createJSONObject("0201", ResManager.loadKDString("进项要素重试，解析数据异常。", "ReapplyDownLoginOperateService_1", "imc-rim-formplugin"));
            }else{
                JSONObject resultObject = null;
                NewEtaxTaxperiodInvoiceDownServiceImpl newEtaxTaxperiodInvoiceDownService = new NewEtaxTaxperiodInvoiceDownServiceImpl();
                // The original request parameters are reused with reapply set to "1", and the
                // request goes through a service bound to the log row's org.
                jsonParam.put("reapply", "1");
                NewEtaxDeductService newEtaxDeductService = new NewEtaxDeductService(orgId);
                resultObject = newEtaxDeductService.downInvoiceHeadApply(jsonParam);
                // After a successful asynchronous apply, a new download log is written under a
                // fresh task number from UUID.getBatchNo("DOWN"), copying searchOpt, rpadownAsyn
                // and billType from the old parameters. A failed apply writes no log, and its
                // result, even a null one, is returned for dealData to report.
                if(resultObject != null && ResultContant.isSuccess(resultObject)){
                    // rpa申请下载成功
                    InvoiceHeaderDownService invoiceHeaderDownService = new InvoiceHeaderDownService(orgId);
                    JSONObject logParam = new JSONObject();
                    logParam.put("searchOpt", jsonParam.getJSONObject("searchOpt"));
                    logParam.put("rpadownAsyn", jsonParam.getString("rpadownAsyn"));
                    logParam.put("billType", jsonParam.getString("billType"));
                    logParam.put("taxNo", taxNo);
                    logParam.put("taskNo", UUID.getBatchNo("DOWN"));
                    logParam.put("syncType",syncType);
                    invoiceHeaderDownService.insertDownLog(logParam, resultObject,jsonParam);
                }else{
                    LOGGER.info("rpa重新申请-已勾选或已抵扣异步表头下载申请失败, 税号-{}, id-{}, 返回值-{}",taxNo, id, resultObject);
                }
                return resultObject;
            }
        }
        return success;
    }

    /**
     * Re-runs an agricultural-product download for an inout "9" log row, and only on channel "4".
     * The farm product type, invoice status and processing status are copied from the stored
     * json_tag, and the date range is taken from the log row.
     */
    private JSONObject reapplyAgricInvoice(DynamicObject dynamicObject){
        String batchNo = dynamicObject.getString("batch_no");
        String taxNo = dynamicObject.getString("tax_no");
        Date invoiceStartdate = dynamicObject.getDate("invoice_startdate");
        Date invoiceEnddate = dynamicObject.getDate("invoice_enddate");
        Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("invoice_type"));
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("org"));
        String jsonTag = dynamicObject.getString("json_tag");
        String dkType = "";
        if(deductInout.contains(dynamicObject.getString("inout"))){
            dkType = DeductionConstant.getDkType(taxNo);
        }else{
            dkType = DeductionConstant.getDownDkType(taxNo);
        }
        long id = dynamicObject.getLong("id");
        if(!"4".equals(dkType)){
            LOGGER.info("税号：{}，id: {},农产品下载只有新电子税务通道支持",taxNo,id);
            return ResultContant.createJSONObject("0201", ResManager.loadKDString("收票通道非新电子平台，不支持重试操作。", "DownLogListPlugin_16", "imc-rim-formplugin"));
        }
        JSONObject object = null;
        try {
            object = JSON.parseObject(jsonTag);
        }catch (Exception e){
            LOGGER.info("税号：{}，id: {},农产品下载，json解析失败, {}",taxNo,id,jsonTag);
            return ResultContant.createJSONObject("0201", ResManager.loadKDString("农产品下载重试，解析数据异常。", "ReapplyDownLoginOperateService_9", "imc-rim-formplugin"));
        }
        // A tag that parses to null gets the same error as a parse exception, because the three
        // stored fields below cannot be read without it.
        if(object ==  null){
            LOGGER.info("税号：{}，id: {},农产品下载，jsonTag数据有误, {}",taxNo, id, jsonTag);
            return ResultContant.createJSONObject("0201", ResManager.loadKDString("农产品下载重试，解析数据异常。", "ReapplyDownLoginOperateService_9", "imc-rim-formplugin"));
        }
        String farmProductType = object.getString("farmProductType");
        String invoiceStatus = object.getString("invoiceStatus");
        String processingStatusOld = object.getString("processingStatus");
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("farmProductType", farmProductType);
        param.put("invoiceStatus", invoiceStatus);
        param.put("processingStatus", processingStatusOld);
        // The start and end dates come from the log row's columns, not from json_tag. Both go
        // through DateUtils.format before the call.
        param.put("startDate", DateUtils.format(invoiceStartdate));
        param.put("endDate", DateUtils.format(invoiceEnddate));
        param.put("reapply", "1");
        InvoiceHeaderDownService invoiceHeaderDownService = new InvoiceHeaderDownService(orgId);
        return invoiceHeaderDownService.downAgricInvoice(taxNo,orgId,param);
    }

    /**
     * Re-applies an electronic-file download for an inout "7" log row, on channel "4" only. If the
     * batch has account rows in rim_down_account, those invoice numbers are used and the method
     * returns inside that branch. Otherwise it searches rim_invoice by date range and invoice
     * type, pages through the matches and applies in chunks.
     */
    private JSONObject reapplyEleFile(DynamicObject dynamicObject){
        String taxNo = dynamicObject.getString("tax_no");
        String batchNo = dynamicObject.getString("batch_no");
        String inout = dynamicObject.getString("inout");
        Date invoiceStartdate = dynamicObject.getDate("invoice_startdate");
        Date invoiceEnddate = dynamicObject.getDate("invoice_enddate");
        Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("invoice_type"));
        String awsInvoiceType = dynamicObject.getString("aws_invoice_type");
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("org"));
        long id = dynamicObject.getLong("id");
        String dkType = "";
        if(deductInout.contains(dynamicObject.getString("inout"))){
            dkType = DeductionConstant.getDkType(taxNo);
        }else{
            dkType = DeductionConstant.getDownDkType(taxNo);
        }
        if(!"4".equals(dkType)){
            LOGGER.info("税号：{}，id: {}, 进项发票下载文件只有新电子税务通道支持: {}",taxNo,id,inout);
            return ResultContant.createJSONObject("0201", ResManager.loadKDString("收票通道非新电子平台，不支持重试操作。", "DownLogListPlugin_16", "imc-rim-formplugin"));
        }

        // 存在全量台账，不走本地找发票数据，重试走原来的数据下载申请
        QFilter batchNoFilter = new QFilter("batch_no", "=", batchNo);
        QFilter invoiceTypeFilter = null;
        // When invoiceType is not positive, the filter stays null and the array passed below holds
        // a null element in its place.
        if(invoiceType > 0){
            invoiceTypeFilter = new QFilter("invoice_type", "=", invoiceType);
        }
        QFilter dataTypeFilter = new QFilter("data_type_tb", "=", "7");
        DynamicObjectCollection downAccountCollection = QueryServiceHelper.query("rim_down_account","id, batch_no, invoice_no, serial_no",new QFilter[]{batchNoFilter,dataTypeFilter, invoiceTypeFilter});
        List<String> invoiceNoList = new ArrayList<>(16);
        // With no account rows the method falls through to the local search below. With account
        // rows present it always returns inside the else branch, making a single replenish and
        // apply call with no chunking.
        if(kd.bos.orm.util.CollectionUtils.isEmpty(downAccountCollection)){
            LOGGER.info("税号：{}，id: {}, 进项发票下载文件-不存在台账: {}",taxNo,id,inout);
        }else{
            invoiceNoList = downAccountCollection.stream().filter(t -> StringUtils.isNotBlank(t.getString("invoice_no")))
                    .map(t -> t.getString("invoice_no")).collect(Collectors.toList());
            if(kd.bos.orm.util.CollectionUtils.isEmpty(invoiceNoList)){
                LOGGER.info("税号：{}，id: {}, 发票号码为空",taxNo,id);
                return ResultContant.createJSONObject("0201",
                        ResManager.loadKDString("发票号码为空", "ReapplyDownLoginOperateService_7", "imc-rim-formplugin"));
            }
            RpaFileDownApplyService rpaFileDownApplyService = new RpaFileDownApplyService();
            Map<String, JSONArray> applyFiles = rpaFileDownApplyService.replenishApplyData(taxNo,invoiceNoList,invoiceType);
            if(MapUtils.isNotEmpty(applyFiles)){
                return rpaFileDownApplyService.applyTaxFile(applyFiles, invoiceStartdate, invoiceEnddate, 0, "1");
            }
            LOGGER.info("税号：{}，id: {},重新申请文件下载，组装参数为空，不申请",taxNo, id);
            return ResultContant.createJSONObject("0201",
                    ResManager.loadKDString("数电文件已下载或业务逻辑校验失败", "ReapplyDownLoginOperateService_8", "imc-rim-formplugin"));
        }

        // 存在起始日期，走发票本地数据跟进起始日期进行查找发票然后重新下载
        if(invoiceStartdate == null || invoiceEnddate == null){
            LOGGER.info("税号：{}，id: {}, 台账为空且不存在起止日期，不进行下载: {}",taxNo,id,inout);
            return ResultContant.createJSONObject("0201",
                    ResManager.loadKDString("台账为空且不存在起止日期", "ReapplyDownLoginOperateService_3", "imc-rim-formplugin"));
        }
        if(invoiceType > 0){
            // 要排除纸电票数据
            if(!InputInvoiceTypeEnum.isEleInvoice(invoiceType)){
                LOGGER.info("税号：{}，id: {}, 票种不支持下载数电文件",taxNo,id);
                return ResultContant.createJSONObject("0201",
                        ResManager.loadKDString("暂不支持该票种下载数电文件。", "ReapplyDownLoginOperateService_5", "imc-rim-formplugin"));
            }
        }
        List<QFilter> filters = Lists.newArrayList();
        filters.add(new QFilter("buyer_tax_no", "=", taxNo));
        if(invoiceType > 0){
            if(InputInvoiceTypeEnum.isEleInvoice(invoiceType)){
                filters.add(new QFilter("invoice_type", "=", invoiceType));
            }else{
                LOGGER.info("税号：{}，id: {}, 票种不支持下载数电文件",taxNo,id);
                return ResultContant.createJSONObject("0201",
                        ResManager.loadKDString("暂不支持该票种下载数电文件。", "ReapplyDownLoginOperateService_5", "imc-rim-formplugin"));
            }
        }else{
            // With no invoice type on the log row, the aws_invoice_type values are mapped to
            // invoice types and only the electronic ones are kept. If none are left, the filter
            // falls back to every type that InputInvoiceTypeEnum.getEleInvoice returns.
            Set<Long> invoiceTypeSet = new HashSet<>(1);
            if(StringUtils.isNotBlank(awsInvoiceType)){
                List<String> awsTypeList = CommonUtils.getMultiValues(awsInvoiceType);
                if(!kd.bos.orm.util.CollectionUtils.isEmpty(awsTypeList)){
                    for(String awsType: awsTypeList){
                        Long invoiceTypeByAwsType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType);
                        if(InputInvoiceTypeEnum.isEleInvoice(invoiceTypeByAwsType)){
                            invoiceTypeSet.add(invoiceTypeByAwsType);
                        }
                    }
                }
            }
            filters.add(new QFilter("invoice_type", "in", !kd.bos.orm.util.CollectionUtils.isEmpty(invoiceTypeSet)? invoiceTypeSet.toArray():InputInvoiceTypeEnum.getEleInvoice()));
        }

        // The upper bound is the start of the day after invoiceEnddate, so invoices from any time
        // on the end day are included. An end date of day D at 15:00 yields invoice_date <
        // midnight at the start of D+1.
        filters.add(new QFilter("invoice_date", ">=", invoiceStartdate));
        if(invoiceEnddate != null){
            filters.add(new QFilter("invoice_date", "<", DateUtils.trunc(DateUtils.addDay(invoiceEnddate,1))));
        }
        filters.add(new QFilter("delete", "=", "1"));

        // Page size for the rim_invoice query, 500 unless reapply_max_num_down_file sets it. The
        // paging test below compares page length against this same number.
        int maxNum = InvoiceDownloadConstant.getPageSizeFromConfig(500, "reapply_max_num_down_file");
        // The first page is requested with no cursor row. An empty first page returns the 0201
        // "not in the invoice pool" error before any paging.
        DynamicObjectCollection eleInvoiceCollection = getInvoiceData(filters, null, maxNum);
        if(kd.bos.orm.util.CollectionUtils.isEmpty(eleInvoiceCollection)){
            LOGGER.info("税号：{}，id: {}, 发票主表无数据",taxNo,id);
            return ResultContant.createJSONObject("0201",
                    ResManager.loadKDString("全票池不存在对应的发票数据。", "ReapplyDownLoginOperateService_6", "imc-rim-formplugin"));
        }
        RpaFileDownApplyService rpaFileDownApplyService = new RpaFileDownApplyService();

        // Pages through rim_invoice by createtime and id, ascending: each next page asks for rows
        // after the last row of the previous page. The loop stops on a short page (the last one),
        // on a last row with no createtime, or after maxCount pages. Because the count is checked
        // after adding, one extra page is kept. With the defaults of 500 and 20, that is up to 21
        // pages, or 10,500 invoice numbers.
        int i = 0;
        int maxCount = InvoiceDownloadConstant.getPageSizeFromConfig(20, "reapply_max_num_down_file");
        while (!kd.bos.orm.util.CollectionUtils.isEmpty(eleInvoiceCollection)){
            i ++;
            invoiceNoList.addAll(eleInvoiceCollection.stream().filter(t -> StringUtils.isNotBlank(t.getString("invoice_no")))
                            .map(t -> t.getString("invoice_no")).collect(Collectors.toList()));
            if(i > maxCount ){
                LOGGER.info("税号：{}，id: {},重新申请文件下载，达到最大循环次数20次",taxNo, id);
                break;
            }
            // A page shorter than maxNum is the last one. For example, asking for 500 and getting
            // 320 ends the loop without another query.
            if(eleInvoiceCollection.size() != maxNum || eleInvoiceCollection.get(eleInvoiceCollection.size() -1).getDate("createtime") == null){
                break;
            }
            // The last row of this page becomes the cursor for the next query, which
            // getInvoiceData turns into a createtime/id bound.
            eleInvoiceCollection = getInvoiceData(filters, eleInvoiceCollection.get(eleInvoiceCollection.size() -1), maxNum);
        }
        if(kd.bos.orm.util.CollectionUtils.isEmpty(invoiceNoList)){
            LOGGER.info("税号：{}，id: {}, 发票号码为空",taxNo,id);
            return ResultContant.createJSONObject("0201",
                    ResManager.loadKDString("发票号码为空", "ReapplyDownLoginOperateService_7", "imc-rim-formplugin"));
        }
        JSONObject result = null;
        if(!kd.bos.orm.util.CollectionUtils.isEmpty(invoiceNoList)){
            LOGGER.info("税号：{}，id: {}, 发票号码为空",taxNo,id);
            // Apply batch size, 1000 unless max_size_down_ele_file sets it. A list longer than
            // that goes to ListUtils.splitList with this size, and each resulting list gets its
            // own replenish and apply call.
            int applySize = InvoiceDownloadConstant.getPageSizeFromConfig(1000, "max_size_down_ele_file");
            if(invoiceNoList.size() > applySize){
                List<List<String>> lists = ListUtils.splitList(invoiceNoList, applySize);
                // result holds the response of the most recent chunk that was applied. A chunk
                // with nothing to apply sets the 0201 error only when result is not already a
                // success. So chunks of success then empty return success, while chunks of success
                // then failed apply return the failure.
                for(List<String> list: lists){
                    Map<String, JSONArray> applyFiles = rpaFileDownApplyService.replenishApplyData(taxNo,list,invoiceType);
                    if(MapUtils.isNotEmpty(applyFiles)){
                        JSONObject resultParam = rpaFileDownApplyService.applyTaxFile(applyFiles, invoiceStartdate, invoiceEnddate, 0, "1");
                        result = resultParam;
                    }else{
                        LOGGER.info("税号：{}，id: {},重新申请文件下载，组装参数为空，不申请",taxNo, id);
                        if(!ResultContant.isSuccess(result)){
                            result = ResultContant.createJSONObject("0201",
                                    ResManager.loadKDString("数电文件已下载或业务逻辑校验失败", "ReapplyDownLoginOperateService_8", "imc-rim-formplugin"));
                        }
                    }
                }
            }else{
                // Single-batch path with the same rule: the apply response is returned, or the
                // 0201 error when replenishApplyData produced nothing.
                Map<String, JSONArray> applyFiles = rpaFileDownApplyService.replenishApplyData(taxNo,invoiceNoList,invoiceType);
                if(MapUtils.isNotEmpty(applyFiles)){
                    JSONObject resultParam = rpaFileDownApplyService.applyTaxFile(applyFiles, invoiceStartdate, invoiceEnddate, 0, "1");
                    result = resultParam;
                }else{
                    LOGGER.info("税号：{}，id: {},重新申请文件下载，组装参数为空，不申请",taxNo, id);
                    if(!ResultContant.isSuccess(result)){
                        result = ResultContant.createJSONObject("0201",
                                ResManager.loadKDString("数电文件已下载或业务逻辑校验失败", "ReapplyDownLoginOperateService_8", "imc-rim-formplugin"));
                    }
                }
            }
        }

        return result;
    }

    /**
     * An empty filter list returns an empty collection. Otherwise at most maxNum rows are
     * returned, oldest createtime first and then by id, which the paging loop in reapplyEleFile relies on.
     */
    private DynamicObjectCollection getInvoiceData(List<QFilter> filters, DynamicObject lastInvoice,int maxNum){
        if(kd.bos.orm.util.CollectionUtils.isEmpty(filters)){
            return new DynamicObjectCollection();
        }
        // Copies the filters so the bound after the last row added for one page never builds up in the
        // caller's list across pages.
        List<QFilter> newfilters = new ArrayList<>(filters.size());
        newfilters.addAll(filters);
        if(lastInvoice != null){
            Date createTime = lastInvoice.getDate("createtime");
            // Keyset cursor. If the last row has createtime T and id 42, the next page takes rows
            // with createtime after T, or equal to T with id above 42. Rows sharing one timestamp
            // are therefore neither skipped nor repeated across pages.
            newfilters.add(new QFilter("createtime",">",createTime).or(
                    new QFilter("createtime","=",createTime).and(new QFilter("id",">",lastInvoice.getLong("id")))));
        }
        LOGGER.info("rpa文件下载重试, 查询条件：" + newfilters.toString());
        // createtime and id are selected and sorted on so that the last row of each page can serve
        // as the next cursor; invoice_no is the value the caller collects.
        DynamicObjectCollection eleInvoiceCollection = QueryServiceHelper.query("rim_invoice",
                "id, invoice_no, serial_no, createtime",
                newfilters.toArray(new QFilter[newfilters.size()]),"createtime asc, id asc", maxNum);
        return eleInvoiceCollection;
    }
}
