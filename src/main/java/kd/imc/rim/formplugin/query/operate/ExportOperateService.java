/*
 * Exports invoices from a list view to Excel, either at once in the request or as a
 * download-center job for large sets. operate() builds query filters from the page cache, takes
 * keys from the selected rows or from a capped filter query, and looks up the distinct org ids of
 * those invoices, in parallel batches when there are many. It then runs the inherited
 * checkMustAllPermission over those orgs. Sets of up to BATCH keys are built into a workbook and
 * opened as a temp file URL; larger sets go to dispatch, which saves a download-center record and
 * fills it in on a background thread. The plugin and type fields set in the constructor are shared
 * by every step.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.formplugin.downloadcenter.InvoiceExportService;

import org.apache.commons.lang3.tuple.Pair;

public class ExportOperateService extends InvoiceOperateService{
    private static Log LOGGER = LogFactory.getLog(ExportOperateService.class);

    /**
     * Threshold on the final key count: 5000 keys are exported at once, while 5001 go through
     * dispatch and the download center.
     */
    private static final int BATCH = 5000;
    /**
     * Static, so it is shared by every instance; the only task submitted to it is the per-batch
     * org-id query in operate().
     */
    private static final ExecutorService executorService = ThreadPools.newCachedExecutorService("exportOperateService_THREAD_POOL_NAME", 1, 4);


    /**
     * The type value picks the export variant; "export_head" gives the header-only file name and
     * the permission item from getExportPermItem.
     */
    public ExportOperateService(String type, AbstractFormPlugin plugin){
        this.plugin = plugin;
        this.type = type;
    }

    /**
     * 确认后打开下载中心
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Only Yes opens the download center list in a new main tab; No or closing the box does
        // nothing.
        if(MessageBoxResult.Yes.equals(result)){
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("bdm_download_center");
            showParameter.setFormId("bos_list");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            plugin.getView().showForm(showParameter);
        }

    }

    @Override
    public void operate() {
        Map<String, Object> customParams = plugin.getView().getFormShowParameter().getCustomParams();
        String invoiceType = String.valueOf(customParams.get("invoicetype"));
        String queryType = String.valueOf(customParams.get("querytype"));
        AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;

        //选中数据
        ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
        //初始化
        Object[] pkList = null;
        List<QFilter> qfilters;

        //未选择单据，默认查询前maxSize条
        int size = selectCollection.size();

        String maxSizeStr = ImcConfigUtil.getValue("rim_config", "export_ticket_pool_maxsize", "50000");
        int maxSize = 50000;
        // A config value that does not parse as an int is logged and ignored, so the default 50000
        // stays in force.
        try {
            maxSize = Integer.parseInt(maxSizeStr);
        } catch (Exception e) {
            LOGGER.info("全票池导出发票最大数量限制设置有误，取默认值50000");
        }

        // Only the number of selected rows is checked here; when nothing is selected, getInvoiceId
        // caps the query at maxSize instead.
        if (size > maxSize) {
            plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("单次最多导出发票:%1$s", "ExportOperateService_0", "imc-rim-formplugin",
                    new Object[0]), maxSize));
            return;
        } else {
            LOGGER.info("全票池导出发票最大数量设置为:{}", maxSize);
        }
        // Filters are built even when rows are selected, because the workbook builder and dispatch
        // receive them along with the keys.
        qfilters = getQFilter(customParams);
        if (size == 0) {
            pkList = getInvoiceId(qfilters, maxSize);
        } else {
            pkList = selectCollection.getPrimaryKeyValues();
        }

        // getInvoiceId returns null when no filter exists, and that case also ends here with the
        // no-data tip.
        if (pkList == null || pkList.length < 1) {
            plugin.getView().showTipNotification(ResManager.loadKDString("暂无可导出的数据。",
                    "ExportOperateService_1", "imc-rim-formplugin", new Object[0]), 3000);
            return;
        }

        // Reset to the real key count, so the BATCH decision below uses the number of keys rather
        // than the selection count, which was 0 when nothing was selected.
        size = pkList.length;

        DynamicObjectCollection collection = new DynamicObjectCollection();
        //查询单据对应的组织id
        int batchSize = 100000;
        // Example: 250000 keys give ceil(2.5) = 3 batches, covering [0,100000), [100000,200000)
        // and [200000,250000); any count up to 100000 takes the single-query branch.
        int totalBatches = (int) Math.ceil((double) pkList.length / batchSize);
        long startTime = System.currentTimeMillis();
        if (totalBatches == 1) {
            QFilter qFilter = new QFilter("id", "in", pkList);
            collection = QueryServiceHelper.query("rim_invoice", "invoice_code,billno,invoice_no,invoice_type,org_id", new
                    QFilter[]{qFilter});
        } else {
            List<CompletableFuture<DynamicObjectCollection>> futures = new ArrayList<>(8);
            for (int i = 0; i < pkList.length; i += batchSize) {
                // The lambda needs effectively final copies, since pkList is reassigned above and
                // i changes on each pass.
                Object[] localPkList = pkList;
                int currentIndex = i;
                CompletableFuture<DynamicObjectCollection> future = CompletableFuture.supplyAsync(() ->
                {
                    // 使用当前索引的值进行操作
                    int endIndex = Math.min(currentIndex + batchSize, localPkList.length);
                    Object[] batchPkList = Arrays.copyOfRange(localPkList, currentIndex, endIndex);
                    QFilter qFilter1 = new QFilter("id", "in", batchPkList);
                    return QueryServiceHelper.query("rim_invoice", "invoice_code,billno,invoice_no,invoice_type,org_id",
                            new QFilter[]{qFilter1});

                }, executorService);
                futures.add(future);
            }
            // join is called in submission order and blocks until each query finishes; if a batch
            // query throws, join rethrows and the export stops.
            for (CompletableFuture<DynamicObjectCollection> future : futures) {
                collection.addAll(future.join());
            }

        }
        LOGGER.info("全票池导出数据的组织id查询耗时：{}", System.currentTimeMillis() - startTime);
        // Each distinct org id is kept once, and the resulting list is what the permission check
        // runs against.
        long[] orgIds = collection.stream().mapToLong(m -> m.getLong("org_id")).distinct().toArray();
        List<Long> collect = Arrays.stream(orgIds).boxed().collect(Collectors.toList());

        //权限过滤

        Pair<String, Boolean> permissionPair = checkMustAllPermission(type, collect);
        // Right tells whether the permission check passed; Left carries the message to show and
        // log when it did not.
        if (permissionPair.getRight()) {
            //同步 或 异步
            if (size <= BATCH) {
                //同步
                long currUserId = RequestContext.get().getCurrUserId();

                InvoiceExportService service = new InvoiceExportService();
                // The workbook is built in memory for the current user from the keys, the filters
                // and the query and invoice types.
                byte[] bytes = service.buildXSSFWorkbook(queryType, invoiceType, type, pkList, qfilters, currUserId);
                try (InputStream in = new ByteArrayInputStream(bytes)) {
                    String urls = "";
                    if (plugin != null) {
                        String fileName = plugin.getView().getFormShowParameter().getCaption() + "_" + DateUtils.format(new Date(), "yyyy-MM-dd");
                        // Default permission item for the temp file; a header-only export replaces
                        // it with the first item the user holds.
                        String permItem = "4730fc9f000004ae";
                        if ("export_head".equals(type)) {
                            fileName = fileName + '_' + "不含明细";
                            permItem = getExportPermItem();
                        }
                        // The file name is the form caption plus the current date as yyyy-MM-dd,
                        // with "_不含明细" added for a header-only export, then ".xlsx".
                        urls = FileUploadUtils.getTempFileUrl(fileName + ".xlsx", in, 5000, "rim_invoice", permItem);
                        plugin.getView().openUrl(urls);
                    }
                } catch (IOException e) {
                    // An IOException is rethrown as a KDBizException with error code 0030 and the
                    // Excel-failure message.
                    throw new KDBizException(e, new ErrorCode("0030", ResManager.loadKDString("生成Excel失败。",
                            "ExportOperateService_2", "imc-rim-formplugin", new Object[0])));
                }
                saveOperateLog(getItemName(type), String.format(ResManager.loadKDString("导出发票%1$s条", "ExportOperateService_7",
                        "imc-rim-formplugin", new Object[0]), pkList.length), null);
            } else {
                //异步 分发  进入下载中心
                dispatch(pkList, qfilters);
                // This log is written once dispatch returns, after the header record is saved,
                // while the detail rows may still be filled in on the background thread.
                saveOperateLog(getItemName(type), String.format(ResManager.loadKDString("导出发票%1$s条（异步）", "ExportOperateService_8",
                        "imc-rim-formplugin", new Object[0]), pkList.length), null);

                // Custom labels for the No and Yes buttons of the confirm box shown for the
                // asynchronous export.
                Map<Integer, String> btnNameMaps = new HashMap<>(2);
                btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "ExportOperateService_3",
                        "imc-rim-formplugin", new Object[0]));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("立刻前往", "ExportOperateService_4",
                        "imc-rim-formplugin", new Object[0]));
                plugin.getView().showConfirm(ResManager.loadKDString("发票数据导出处理中，由于数据量较大，您可以前往下载中心查看进度",
                        "ExportOperateService_5", "imc-rim-formplugin", new Object[0]), "", MessageBoxOptions.YesNo,
                        ConfirmTypes.Default, new ConfirmCallBackListener(type), btnNameMaps);

            }
        } else {
            // Left may be empty; the tip is shown only when there is a message, but the operate
            // log is written either way.
            if (StringUtils.isNotEmpty(permissionPair.getLeft())) {
                plugin.getView().showTipNotification(permissionPair.getLeft(), 2000);
            }
            saveOperateLog(getItemName(type), permissionPair.getLeft(), null);
        }
    }

    /**
     * Permission items are tried in order against the current user and org; a positive
     * checkPermission result counts as granted, and the first granted item is returned. If none is
     * granted, the first item is returned anyway.
     */
    private String getExportPermItem() {
        RequestContext request = RequestContext.get();
        String[] permItems = new String[]{
                "4730fc9f000004ae",
                "29ROM/MNM/2K"
        };
        for (String permItem : permItems) {
            int checkPerm = PermissionServiceHelper.checkPermission(
                    Long.parseLong(request.getUserId()),
                    request.getOrgId(),
                    "rim",
                    "rim_invoice",
                    permItem);
            if (checkPerm > 0) {
                return permItem;
            }
        }
        return "4730fc9f000004ae";
    }

    /**
     * 分发
     */
    private void dispatch(Object[] pkids, List<QFilter> qfilters) {
        Map<String, Object> customParams = plugin.getView().getFormShowParameter().getCustomParams();
        Object invoiceType = customParams.get("invoicetype");
        Object queryType = customParams.get("querytype");
        // invoicetype must parse as a long; a missing value becomes the string "null" and
        // Long.parseLong throws.
        String name = InputInvoiceTypeEnum.getInvoiceType(Long.parseLong(String.valueOf(invoiceType))).getName();
        Date currentDate = new Date();
        DynamicObject centerData = BusinessDataServiceHelper.newDynamicObject("bdm_download_center");
        // The timestamp in the file name only has second precision, so two exports of the same
        // invoice type in the same second get the same file name.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        centerData.set("applytime", currentDate);
        centerData.set("appid", "rim");
        centerData.set("source", ResManager.loadKDString("进项发票导出", "ExportOperateService_6",
                "imc-rim-formplugin", new Object[0]));
        String billno = name + "_" + format.format(currentDate);
        if ("export_head".equals(type)) {
            billno = name + '_' + "不含明细" + '_' + format.format(currentDate);
        }
        centerData.set("filename", billno + ".xlsx");
        centerData.set("handlestate", "1");
        centerData.set("applicant", RequestContext.get().getUserId());
        // The export parameters are packed as queryType|invoiceType|type, joined with pipe
        // characters.
        centerData.set("exp_param", queryType + "|" + invoiceType + "|" + type);
        centerData.set("delstate", "1");
        centerData.set("file_type", "1");

        // Any failure while serializing the filters is swallowed, and qfilter_tag is then left
        // unset.
        try {
            if (qfilters != null) {
                JSONArray array = new JSONArray();
                for (QFilter f : qfilters) {
                    array.add(f.toSerializedString());
                }
                centerData.set("qfilter_tag", array.toJSONString());
            }
        } catch (Exception e) {

        }

        // The first save stores the header before the background task starts, so the download
        // center already lists the job when the confirm box appears.
        SaveServiceHelper.save(new DynamicObject[]{centerData});

        // The background task adds one detail row per key with its key as serial_no and
        // deal_result "0", saves the same centerData object again, and then calls dealSync.
        ThreadPools.executeOnce("ExportOperate_dispatch", () -> {
            DynamicObjectCollection detailCollection = centerData.getDynamicObjectCollection("invoice_detail");
            for (Object pk : pkids) {
                DynamicObject detail = detailCollection.addNew();
                detail.set("serial_no", String.valueOf(pk));
                detail.set("deal_result", "0");
            }
            SaveServiceHelper.save(new DynamicObject[]{centerData});
            InvoiceExportService service = new InvoiceExportService();
            service.dealSync();
        });
    }

    /**
     * 获取前端查询条件
     */
    private List<QFilter> getQFilter(Map<String, Object> customParams) {
        // The page cache entry "filters" holds a JSON list of serialized QFilter strings, and each
        // one is turned back into a QFilter.
        List<QFilter> qfilters = new ArrayList<>(8);
        IPageCache pageCache = plugin.getPageCache();
        String qfilterCache = pageCache.get("filters");
        LOGGER.info("getInvoiceId-fiters:{}", qfilterCache);
        if (StringUtils.isNotEmpty(qfilterCache)) {
            List<String> qfilterCacheStrList = SerializationUtils.fromJsonStringToList(qfilterCache, String.class);
            for (String filterStr : qfilterCacheStrList) {
                QFilter qFilter = QFilter.fromSerializedString(filterStr);
                qfilters.add(qFilter);
            }
            //特殊逻辑，税期(在报表中为期间)，这个字段原定义是日期类型，filter查出是区间， 而期望转换为查 = 这一个期间，
            // 所以这里重新赋值为只查<这个期间>的发票
            JSONObject filters = (JSONObject) customParams.get("filters");
            // When the form was opened with a filters parameter, every tax_period filter from the
            // cache is removed and replaced by one equality on that date.
            if (!ObjectUtils.isEmpty(filters)) {
                qfilters =
                        qfilters.stream().filter(f -> !"tax_period".equals(f.getProperty())).collect(Collectors.toList());
                QFilter taxPeriodFilter = new QFilter("tax_period", "=", filters.getDate("tax_period"));
                qfilters.add(taxPeriodFilter);
            }
        }
        // current_org_id is cached as a JSON array of ids, and it becomes a single org.id "in"
        // filter.
        String orgCache = pageCache.get("current_org_id");
        LOGGER.info("getInvoiceId-current_org_id:{}", orgCache);
        if (StringUtils.isNotEmpty(orgCache)) {
            JSONArray array = JSONArray.parseArray(orgCache);
            List<Long> list = new ArrayList<>(array.size());
            for (int i = 0; i < array.size(); i++) {
                list.add(array.getLong(i));
            }
            QFilter orgQFilter = new QFilter("org.id", "in", list);
            qfilters.add(orgQFilter);
        }

        //数据权限
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // The data-permission filter for rim_invoice is added only when the service returns one.
        QFilter filter = PermissionServiceHelper.getDataPermission(userId, "rim", "rim_invoice");
        if (filter != null) {
            qfilters.add(filter);
        }
        return qfilters;
    }

    /**
     * 按查询条件取前maxSize条发票
     */
    private Object[] getInvoiceId(List<QFilter> qfilters, int maxSize) {
        // An empty filter list returns null instead of running a query with no conditions.
        if (!qfilters.isEmpty()) {
            // The primary keys are queried with no order argument and a limit of maxSize, so at
            // most maxSize keys come back.
            List<Object> pks = QueryServiceHelper.queryPrimaryKeys("rim_invoice", qfilters.toArray(new QFilter[]{}), null, maxSize);
            return pks.toArray(new Object[]{});
        }
        return null;
    }

}
