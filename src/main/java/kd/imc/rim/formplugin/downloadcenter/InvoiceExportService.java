/*
 * Processes queued invoice-export tasks from the `bdm_download_center` entity, turning each
 * pending task into an uploaded xlsx file and recording its outcome. `deal` drains pending task
 * keys in pages of 100 and hands each to `downloadByTaskId`. `downloadByTaskId` reads the task's
 * invoice keys and pipe-separated export parameters, calls `buildXSSFWorkbook`, uploads the bytes
 * through the inherited `upload`, and sets the task state to 2 (done) or 3 (failed).
 * `buildXSSFWorkbook` splits the keys into sheets, queries invoice rows and detail rows
 * concurrently on one shared five-thread pool, then writes a main sheet and an optional detail
 * sheet per chunk. Each cell value comes from the ek service's `formatExp` first, with
 * `getCellValue` as the fallback.
 */
package kd.imc.rim.formplugin.downloadcenter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.ek.EkServiceFactory;
import kd.imc.rim.common.ek.service.InvoiceQueryEkService;
import kd.imc.rim.common.invoice.query.config.ColumnConfig;
import kd.imc.rim.common.invoice.query.config.ListConfig;
import kd.imc.rim.common.invoice.query.config.ListConfigUtil;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CurrencyUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class InvoiceExportService extends DownLoadService {

    private static Log LOGGER = LogFactory.getLog(InvoiceExportService.class);


    /**
     * Computed once when the class loads, so every `deal` call in this JVM contends for the same
     * distributed lock name, `export` plus this value.
     */
    private static final String lockId = UUID.randomUUIDZero();

    /**
     * 固定5线程的查询线程池
     */
    private static final ExecutorService executorService = ThreadPools.newExecutorService("InvoiceExportService_ULTRAFAST", 5);


    /**
     * Runs only while the lock is held, and exits at once with a log line when another holder has
     * it. Each loop pass re-queries the first 100 keys still in state 1. The loop ends only when
     * that query comes back empty, so it relies on each processed task leaving state 1.
     */
    @Override
    public void deal() {
        long time = System.currentTimeMillis();
        LOGGER.info("Export_deal-lockId:{}", lockId);
        try (DLock lock = DLock.create("export" + lockId)) {
            if (lock.tryLock()) {
                LOGGER.info("Export_deal-{}", time);
                int i = 0;
                while (true) {
                    i++;
                    QFilter filter1 = new QFilter("handlestate", "=", "1");
                    QFilter filter2 = new QFilter("file_type", "=", "1");// 1代表发票导出
                    QFilter filter3 = new QFilter("appid", "=", "rim");
                    // Selects up to 100 task keys that are pending (`handlestate` 1), are invoice
                    // exports (`file_type` 1) and belong to appid `rim`.
                    List<Object> pklist = QueryServiceHelper.queryPrimaryKeys("bdm_download_center", new QFilter[]{filter1, filter2, filter3}, "id", 100);
                    if (pklist == null || pklist.isEmpty()) {
                        break;
                    }
                    for (Object pk : pklist) {
                        LOGGER.info("Export_deal-{},{}", time, pk);
                        downloadByTaskId(pk, time);
                    }
                }
                LOGGER.info("Export_deal-{},{}", time, i);
            } else {
                LOGGER.info("Export_deal-{}不处理", time);
            }
        }
    }

    /**
     * Loads one task under a per-task distributed lock and re-checks that it is still pending
     * before exporting. Every failure inside the export is caught and saved as state 3, so the
     * task never stays in state 1 after a run that got the lock. The return value is true on every
     * path, including when the lock was not obtained.
     */
    public boolean downloadByTaskId(Object pk, long time) {
        // The lock name is built from the task key. Two workers that receive the same key
        // therefore never export it twice at the same time; the loser just logs and skips.
        try (DLock lock = DLock.create("ExportHelper-" + pk)) {
            if (lock.tryLock()) {
                LOGGER.info("Export_deal-{}-{}down", time, pk);
                long start = System.currentTimeMillis();
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk, "bdm_download_center");
                List<QFilter> qfilters = null;
                try {
                    // `qfilter_tag` holds a JSON list of serialized `QFilter` strings, each
                    // rebuilt with `fromSerializedString`. A parse error is only logged.
                    // `qfilters` then stays null, or keeps the filters rebuilt before the error,
                    // and the export still goes ahead.
                    String qfilterCache = obj.getString("qfilter_tag");
                    if (StringUtils.isNotEmpty(qfilterCache)) {
                        List<String> qfilterCacheStrList = SerializationUtils.fromJsonStringToList(qfilterCache, String.class);
                        qfilters = new ArrayList<>(qfilterCacheStrList.size());
                        for (int i = 0; i < qfilterCacheStrList.size(); i++) {
                            String json = qfilterCacheStrList.get(i);
                            QFilter qFilter = QFilter.fromSerializedString(json);
                            qfilters.add(qFilter);
                        }

                    }
                } catch (Exception e) {
                    LOGGER.info("条件转换错误" + e.getMessage());
                }
                // The state is read again after the lock because another worker may have finished
                // the task between the key query and this load.
                String state = obj.getString("handlestate");
                Long userId = DynamicObjectUtil.getDynamicObjectLongValue(obj.get("applicant"));
                int fileNum = 0;
                if ("1".equals(state)) {
                    String excelName = obj.getString("filename");
                    try {
                        // The output is a single xlsx, so a `.zip` suffix in the stored file name
                        // is swapped for `.xlsx`.
                        excelName = excelName.replace(".zip", ".xlsx");
                        DynamicObjectCollection serialNos = obj.getDynamicObjectCollection("invoice_detail");
                        List<Long> pkList = new ArrayList<>(8);
                        String queryType = null;
                        String invoiceType = null;
                        String exportType = null;
                        String expParam = obj.getString("exp_param");
                        // `exp_param` must hold at least three pipe-separated parts: query type,
                        // invoice type and export type. Fewer parts throw
                        // `ArrayIndexOutOfBoundsException`, which the catch below turns into state
                        // 3.
                        String[] params = expParam.split("\\|");
                        queryType = params[0];
                        invoiceType = params[1];
                        exportType = params[2];
                        int count = 0;
                        for (DynamicObject entry : serialNos) {
                            String dealresult = entry.getString("deal_result");
                            // Only detail rows whose `deal_result` is 0 are exported. Their
                            // `serial_no` is parsed as a number and kept only if it is positive,
                            // so a serial of 0 or a negative value is dropped without counting.
                            if ("0".equals(dealresult)) {
                                //待处理状态
                                String serial = entry.getString("serial_no");
                                Long pkId = BigDecimalUtil.transDecimal(serial).longValue();
                                if (pkId > 0) {
                                    pkList.add(pkId);
                                    count++;
                                }
                            }
                        }
                        // With no usable key the task is marked failed straight away and no
                        // workbook is built.
                        if (count == 0) {
                            obj.set("handlestate", "3");// 处理失败 因为没有需要导出的数据
                            SaveServiceHelper.save(new DynamicObject[]{obj});
                        } else {
                            LOGGER.info("Excel pkList size:{}", pkList.size());
                            byte[] excelByte = buildXSSFWorkbook(queryType, invoiceType, exportType, pkList.toArray(), qfilters, userId);
                            // The uploaded file's URL and name go into a new `file_detail` row,
                            // saved together with state 2 in one save call.
                            String url = upload(excelName, excelByte);
                            obj.set("handlestate", "2");// 处理成功
                            DynamicObjectCollection uploaddetail = obj.getDynamicObjectCollection("file_detail");
                            DynamicObject upDetail = uploaddetail.addNew();
                            upDetail.set("detail_url", url);
                            upDetail.set("detail_file_name", excelName);
                            SaveServiceHelper.save(new DynamicObject[]{obj});
                        }
                    } catch (Exception e) {
                        // This catches errors from parsing, building, uploading or saving, and
                        // records state 3.
                        LOGGER.error("Export_deal-" + time + "导出失败", e);
                        obj.set("handlestate", "3");// 处理失败
                        SaveServiceHelper.save(new DynamicObject[]{obj});
                    }
                }
                LOGGER.info("Export_deal-{}-{}处理耗时{}ms", time, pk, System.currentTimeMillis() - start);
            } else {
                LOGGER.info("Export_deal-{}-{}down不处理", time, pk);
            }
        }
        return true;
    }

    /**
     * @param queryType        查询类型
     * @param invoiceType      发票类型
     * @param pkList           需要导出的发票集合
     */
    public byte[] buildXSSFWorkbook(String queryType, String invoiceType, String exportType, Object[] pkList, List<QFilter> qfilters, Long userId) {
        long start = System.currentTimeMillis();
        // Detail column configs are looked up under the invoice type plus `_item`.
        String item = invoiceType + "_item"; //明细类型 3051_item

        // The configured main columns are required. A missing config fails with error 0030 before
        // any workbook is created.
        ListConfig listConfig = getListConfig(queryType, invoiceType, userId);//根据发票类型取配置的表头和明细表数据
        if (listConfig == null) {
            throw new KDBizException(new ErrorCode("0030", ResManager.loadKDString("导出字段未配置。", "InvoiceExportService_11", "imc-rim-formplugin")));
        }
        ListConfig itemListConfig = null;
        // Export type `export_head` means main sheets only. Any other value also loads the detail
        // column config, which may itself be null.
        if (!"export_head".equals(exportType)) {
            itemListConfig = getListConfig(queryType, item, userId);
        }
        List<ColumnConfig> columnList = listConfig.getListColumn();//获取列配置
        int maxSizePerSheet = 50000;
        // Rows per sheet come from the `rim_config` key `export_ticket_pool_sheetsize`. A value
        // that does not parse keeps 50000, and anything above 1000000 is capped, which keeps each
        // sheet under the xlsx limit of 1048576 rows.
        String maxSizeStr = ImcConfigUtil.getValue("rim_config", "export_ticket_pool_sheetsize", "50000");
        try {
            maxSizePerSheet = Integer.parseInt(maxSizeStr);
        } catch (Exception e) {
            LOGGER.info("全票池导出发票每页sheet最大行数设置有误，取默认值50000");
        }
        if (maxSizePerSheet > 1000000) {
            maxSizePerSheet = 1000000;
            LOGGER.info("全票池导出发票每页sheet最大行数设置超出限制100万，取100万");
        }

        // An empty column list falls through to the same 0030 error thrown at the end of the
        // method.
        if (!CollectionUtils.isEmpty(columnList)) {
            byte[] bytes = null;
            // 使用SXSSFWorkbook，以滑动窗口控制内存，超出窗口的行写入磁盘
            try (SXSSFWorkbook wb = new SXSSFWorkbook(1000)) {
                // `mainFields` collects the columns selected from `rim_invoice`, and `bodyFields`
                // the columns selected from the type-specific entity. Column configs with an empty
                // `refField` read `rim_invoice`, and the rest read the entity resolved from the
                // invoice type.
                HashSet<String> mainFields = new HashSet<>();
                HashSet<String> bodyFields = new HashSet<>();
                List<ColumnConfig> excelFields = new ArrayList<>(16);
                List<ColumnConfig> itemFields = new ArrayList<>(8);
                // `Long.valueOf` needs a numeric invoice type, and a non-numeric one throws
                // `NumberFormatException` here.
                String entity = InputInvoiceTypeEnum.getEntity(Long.valueOf(invoiceType));
                //只去导出字段
                for (ColumnConfig column : columnList) {
                    // Only main columns with a `refField` are checked against the entity metadata.
                    // An unknown field aborts the whole export with error 0030 naming that field.
                    if (StringUtils.isEmpty(column.getRefField())) {
                        //启票和发票表的公共字段
                        mainFields.add(column.getFieldKey());
                    } else {
                        //具体发票表的字段
                        if (MetadataUtil.getFieldType(entity, column.getRefField()) == null) {
                            //发票配置的字段不存在
                            throw new KDBizException(new ErrorCode("0030", String.format(ResManager.loadKDString("“%1$s”字段错误。", "InvoiceExportService_10", "imc-rim-formplugin"), column.getRefField())));
                        }
                        bodyFields.add(column.getRefField());
                    }
                    // Every main column feeds the query, but only columns whose `visible` equals
                    // 11 become columns on the sheet.
                    if (column.getVisible() == 11) {
                        excelFields.add(column);
                    }
                }
                // Every detail column is both queried and written. Unlike the main columns, their
                // `refField` values are not checked against the metadata.
                if (itemListConfig != null && !CollectionUtils.isEmpty(itemListConfig.getListColumn())) {
                    //有明细列配置
                    List<ColumnConfig> itemColumnList = itemListConfig.getListColumn();
                    for (ColumnConfig column : itemColumnList) {
                        if (StringUtils.isEmpty(column.getRefField())) {
                            //启票和发票表的公共字段
                            mainFields.add(column.getFieldKey());
                        } else {
                            //具体发票表的字段
                            bodyFields.add(column.getRefField());
                        }
                        itemFields.add(column);
                    }
                }
                if (InputInvoiceTypeEnum.containCurrencyIdByEntity(entity)) {
                    bodyFields.add("currencyid");//发票币别
                }

                // These keys are always selected: `serial_no` on both sides links invoices to
                // their detail rows, `tenant_no` filters the detail query, and `currencyid` drives
                // amount precision in `getCellValue`.
                bodyFields.add("serial_no");//序列号用于关联明细，导出不使用也要加
                mainFields.add("serial_no");//序列号
                mainFields.add("invoice_type");//为了取发票明细表使用
                mainFields.add("tenant_no");
                mainFields.add("currencyid");
                LOGGER.info("开始组装sheet页的pkList数据..");
                List<List<Object>> pkSubLists = new ArrayList<>(8);
                // Splits the keys into consecutive sheet chunks. For example, 120000 keys at 50000
                // per sheet give the ranges 0–50000, 50000–100000 and 100000–120000, so sheets
                // `发票信息_1` to `_3`.
                for (int i = 0; i < pkList.length; i += maxSizePerSheet) {
                    int end = Math.min(i + maxSizePerSheet, pkList.length);
                    pkSubLists.add(Arrays.asList(pkList).subList(i, end));
                }
                LOGGER.info("组装sheet页的pkList数据，结束:{}", pkSubLists.size());
                InvoiceQueryEkService ekService = EkServiceFactory.getInvoiceQueryEkService();


                // Each chunk produces its own main sheet and, when detail columns exist, a detail
                // sheet with the same index. Both are fully queried and written before the next
                // chunk starts.
                for (int sheetIndex = 0; sheetIndex < pkSubLists.size(); sheetIndex++) {
                    List<Object> currentPkList = pkSubLists.get(sheetIndex);
                    Sheet sheet = wb.createSheet(String.format(ResManager.loadKDString("发票信息_%1$s", "InvoiceExportService_12", "imc-rim-formplugin"), sheetIndex + 1));

                    Sheet itemsheet = null;
                    int headerRowIndex = 0;
                    // Row 0 holds the headers, and `headerRowIndex` becomes 1 after this call.
                    Row headerRow = sheet.createRow(headerRowIndex++);


                    int colIndex = 0;
                    int columnIndex = 0;
                    for (ColumnConfig column : excelFields) {
                        Cell headerCell = headerRow.createCell(colIndex++);
                        headerCell.setCellValue(column.getName());

                        // The configured width is multiplied by 32 to get POI units of 1/256
                        // character. For example, width 100 gives 3200. A result below 1 or above
                        // POI's 255-character maximum (65280) falls back to 3200.
                        int width = BigDecimalUtil.transDecimal(column.getWidth()).intValue() * 32;
                        if (width < 1 || width > 255 * 256) {
                            width = 3200;
                        }
                        sheet.setColumnWidth(columnIndex++, width);
                    }

                    if (itemListConfig != null && !CollectionUtils.isEmpty(itemListConfig.getListColumn())) {
                        //有明细列配置  创建明细sheet
                        itemsheet = wb.createSheet(String.format(ResManager.loadKDString("发票明细_%1$s", "InvoiceExportService_13", "imc-rim-formplugin"), sheetIndex + 1));
                        // `headerRowIndex` is 1 here, so the detail header also lands on row 0.
                        Row itemHeaderRow = itemsheet.createRow(headerRowIndex - 1);
                        colIndex = 0;
                        columnIndex = 0;
                        for (ColumnConfig column : itemFields) {
                            Cell headerCell = itemHeaderRow.createCell(colIndex++);
                            headerCell.setCellValue(column.getName());
                            int width = BigDecimalUtil.transDecimal(column.getWidth()).intValue() * 32;
                            if (width < 1 || width > 255 * 256) {
                                width = 3200;
                            }
                            itemsheet.setColumnWidth(columnIndex++, width);
                        }
                    }

                    // 批量查询
                    DynamicObjectCollection collection = new DynamicObjectCollection();

                    // 批量大小：根据数据量动态调整，但设置上限
                    int batchSize = 20000;
                    final long startTime = System.currentTimeMillis();



                    LOGGER.info("开始5线程智能查询主表数据，当前批次大小：{}", currentPkList.size());

                    // 并发查询主表数据
                    List<CompletableFuture<DynamicObjectCollection>> futures = new ArrayList<>(8);
                    final int finalMaxSizePerSheet = maxSizePerSheet;

                    // 根据数据量调整批次大小，最多5个批次并发
                    final int optimalThreadCount = Math.min(5, (currentPkList.size() + batchSize  - 1) / batchSize);
                    final int dynamicBatchSize = Math.max(batchSize , (currentPkList.size() + optimalThreadCount - 1) / optimalThreadCount);

                    // 当数据量超过30000时，限制批次大小
                    final int finalBatchSize;
                    if (currentPkList.size() > 30000) {
                        finalBatchSize = Math.min(dynamicBatchSize, 30000); // 限制最大批次为30000
                        LOGGER.info("大数据量优化：调整批次大小至{}", finalBatchSize);
                    } else {
                        finalBatchSize = dynamicBatchSize;
                    }

                    // Each batch copies its key range into a new list before the lambda captures
                    // it, so the worker threads do not share the chunk's backing list.
                    for (int k = 0; k < currentPkList.size(); k += finalBatchSize) {
                        final List<Object> localCurrentPkList = new ArrayList<>(currentPkList.subList(k,
                                Math.min(k + finalBatchSize, currentPkList.size())));
                        final int currentIndex = k;

                        CompletableFuture<DynamicObjectCollection> future = CompletableFuture.supplyAsync(() -> {
                            try {
                                QFilter fidFilter = new QFilter("id", "in", localCurrentPkList.toArray());
                                final long batchQueryStart = System.currentTimeMillis();
                                // The row limit is the sheet size. A batch never holds more keys
                                // than the sheet chunk, so with one row per id the limit does not
                                // cut the results.
                                DynamicObjectCollection batchResult = QueryServiceHelper.query(
                                        "rim_invoice",
                                        String.join(",", mainFields),
                                        new QFilter[]{fidFilter},
                                        null,
                                        finalMaxSizePerSheet // 以每页sheet最大行数为查询上限
                                );
                                final long batchQueryEnd = System.currentTimeMillis();
                                LOGGER.info("5线程批次查询完成，索引：{}-{}，耗时：{}ms，结果数量：{}，查询速度:{}/秒",
                                        currentIndex, currentIndex + localCurrentPkList.size(),
                                        batchQueryEnd - batchQueryStart, batchResult.size(),
                                        (long) (localCurrentPkList.size() * 1000.0 / Math.max(1L, batchQueryEnd - batchQueryStart)));
                                return batchResult;
                            } catch (Exception e) {
                                LOGGER.error("5线程批次查询异常，索引：{}，错误：{}",
                                        currentIndex, e.getMessage(), e);
                                // Wrapping the failure makes `join` below rethrow it. It then
                                // escapes the workbook build and reaches the catch in
                                // `downloadByTaskId`.
                                throw new CompletionException(e);
                            }
                        }, executorService);

                        futures.add(future);
                    }

                    // 合并查询结果
                    try {
                        // Waits for every batch of this chunk. Because all exports share the
                        // static five-thread pool, concurrent exports queue behind one another.
                        CompletableFuture<Void> allFutures = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
                        allFutures.join();

                        // 预估最终集合大小，避免动态扩容
                        int totalExpectedSize = 0;
                        final List<DynamicObjectCollection> results = new ArrayList<>(futures.size());

                        // 第一次遍历：收集结果并计算总大小
                        for (CompletableFuture<DynamicObjectCollection> future : futures) {
                            // The results are appended in batch order, which follows key order.
                            // Rows within a batch keep whatever order the query returned.
                            DynamicObjectCollection result = future.join();
                            results.add(result);
                            totalExpectedSize += result.size();
                        }
                        // 预分配集合容量
                        collection.ensureCapacity(totalExpectedSize);

                        // 第二次遍历：批量添加数据
                        for (DynamicObjectCollection result : results) {
                            collection.addAll(result);
                        }

                    } catch (Exception e) {
                        LOGGER.error("5线程查询结果合并异常：{}", e.getMessage(), e);
                        throw e;
                    }

                    // Maps each serial number to all of its detail rows from the type-specific
                    // entity.
                    Map<String, List<DynamicObject>> bodyMap = new HashMap<>();
                    if (!CollectionUtils.isEmpty(bodyFields)) {
                        List<String> serialNoList = new ArrayList<>(8);
                        String tenant_no = "";



                        // `tenant_no` ends up holding the last invoice row's value, and that one
                        // value filters every detail batch.
                        for (DynamicObject object : collection) {
                            serialNoList.add(object.getString("serial_no"));
                            tenant_no = object.getString("tenant_no");
                        }

                        // 明细表并行查询
                        final long detailQueryStartTime = System.currentTimeMillis();
                        LOGGER.info("开始5线程查询明细数据，序列号数量：{}", serialNoList.size());

                        List<CompletableFuture<Map<String, List<DynamicObject>>>> detailFutures = new ArrayList<>(8);
                        // 明细查询批次大小
                        final int detailBatchSize = 15000;

                        // Splits the serial numbers into batches of 15000. For example, 50000
                        // serials give batches of 15000, 15000, 15000 and 5000, each queried on
                        // the shared pool.
                        for (int i = 0; i < serialNoList.size(); i += detailBatchSize) {
                            final List<String> localSerialNoList = new ArrayList<>(serialNoList.subList(i,
                                    Math.min(i + detailBatchSize, serialNoList.size())));

                            final String localTenantNo = tenant_no;
                            final int currentIndex = i;

                            CompletableFuture<Map<String, List<DynamicObject>>> future = CompletableFuture.supplyAsync(() -> {
                                try {
                                    QFilter filter1 = new QFilter("tenant_no", "=", localTenantNo);
                                    QFilter filter2 = new QFilter("serial_no", "in", localSerialNoList);

                                    final long batchDetailStart = System.currentTimeMillis();
                                    DynamicObjectCollection bodyCollection = QueryServiceHelper.query(
                                            entity,
                                            String.join(",", bodyFields),
                                            new QFilter[]{filter1, filter2}
                                    );
                                    final long batchDetailEnd = System.currentTimeMillis();
                                    final long detailQueryDuration = batchDetailEnd - batchDetailStart;

                                    Map<String, List<DynamicObject>> batchBodyMap = new HashMap<>();
                                    // 按序列号分组明细数据
                                    for (DynamicObject bodyRow : bodyCollection) {
                                        String serialNo = bodyRow.getString("serial_no");
                                        // Inside a batch, rows are grouped by `serial_no`, keeping
                                        // the entity query's order within each serial.
                                        batchBodyMap.computeIfAbsent(serialNo, k -> new ArrayList<>(4)).add(bodyRow);
                                    }

                                    LOGGER.info("5线程明细批次查询完成，索引：{}-{}，耗时：{}ms，结果数量：{}，查询速度:{}/秒",
                                            currentIndex, currentIndex + localSerialNoList.size(),
                                            detailQueryDuration, bodyCollection.size(),
                                            (long) (localSerialNoList.size() * 1000.0 / Math.max(1L, detailQueryDuration)));

                                    return batchBodyMap;
                                } catch (Exception e) {
                                    LOGGER.error("明细批次查询异常，索引：{}，错误：{}",
                                            currentIndex, e.getMessage(), e);
                                    throw new CompletionException(e);
                                }
                            }, executorService);

                            detailFutures.add(future);
                        }

                        // 合并明细查询结果
                        for (CompletableFuture<Map<String, List<DynamicObject>>> future : detailFutures) {
                            try {
                                // `join` rethrows a batch failure, wrapped as a
                                // `CompletionException`, and the catch logs it and rethrows it.
                                Map<String, List<DynamicObject>> batchBodyMap = future.join();
                                batchBodyMap.forEach((serialNo, objectList) -> {
                                    // Lists are appended rather than replaced, so a serial number
                                    // returned by more than one batch keeps all its rows.
                                    bodyMap.computeIfAbsent(serialNo, k -> new ArrayList<>(8)).addAll(objectList);
                                });
                            } catch (Exception e) {
                                LOGGER.error("合并明细查询结果异常：{}", e.getMessage(), e);
                                throw e;
                            }
                        }

                        final long detailQueryEndTime = System.currentTimeMillis();
                        LOGGER.info("明细数据并行查询结束，总耗时：{}ms，映射关系数量：{}",
                                detailQueryEndTime - detailQueryStartTime,
                                bodyMap.size());
                    }



                    int rowId = 1;
                    int itemRowId = 1;

                    final long excelWriteStartTime = System.currentTimeMillis();
                    LOGGER.info("开始流式写入excel，主表数据量：{}，明细映射数：{}", collection.size(), bodyMap.size());

                    // 预检查数据完整性
                    if (collection.isEmpty()) {
                        // An empty main result for a chunk makes the whole method return null,
                        // without writing the workbook or processing later chunks.
                        LOGGER.warn("警告：主表数据为空，无法写入Excel");
                        return null;
                    }
                    final long mainTableStart = System.currentTimeMillis();
                    LOGGER.info("开始流式写入主表数据，记录数: {}", collection.size());

                    // 主表数据写入
                    int mainRowCount = 0;

                    // Main rows start at row 1, below the header, one row per invoice in merged
                    // query order.
                    for (DynamicObject object : collection) {
                        mainRowCount++;

                        String serial_no = object.getString("serial_no");
                        // Only the first detail row of each invoice feeds the main sheet's entity
                        // columns. An invoice without detail rows gets empty strings in those
                        // columns.
                        List<DynamicObject> bodyList = bodyMap.get(serial_no);

                        // 取第一个明细对象用于主表中的明细字段
                        DynamicObject bodyObject = CollectionUtils.isEmpty(bodyList) ? null : bodyList.get(0);

                        Row row = sheet.createRow(rowId++);
                        for (int j = 0; j < excelFields.size(); j++) {
                            ColumnConfig column = excelFields.get(j);
                            // The ek service gets the first chance at every cell, keyed by query
                            // type plus `_export`. A null result means no custom value, and the
                            // cell falls back to `getCellValue` on the invoice row or detail row.
                            String value = ekService.formatExp(queryType + "_export", invoiceType, object, bodyObject, column);
                            if (value == null) {
                                if (StringUtils.isEmpty(column.getRefField())) {
                                    value = getCellValue(object, "rim_invoice", column, invoiceType);
                                } else {
                                    if (bodyObject != null) {
                                        value = getCellValue(bodyObject, entity, column, invoiceType);
                                    } else {
                                        value = "";
                                    }
                                }
                            }
                            Cell cell = row.createCell(j);
                            cell.setCellValue(value);
                        }
                    }


                    // 写入明细表数据
                    int itemRowCount = 0;
                    final long itemWriteStart = System.currentTimeMillis();
                    // Each detail row becomes one row on the detail sheet, grouped by invoice in
                    // main-sheet order. Invoices without detail rows contribute nothing.
                    if (itemsheet != null && !itemFields.isEmpty()) {
                        LOGGER.info("开始流式写入明细表数据");

                        for (DynamicObject object : collection) {
                            String serial_no = object.getString("serial_no");
                            List<DynamicObject> bodyList = bodyMap.get(serial_no);

                            if (!CollectionUtils.isEmpty(bodyList)) {
                                for (DynamicObject body : bodyList) {
                                    Row itemRow = itemsheet.createRow(itemRowId++);
                                    itemRowCount++;

                                    for (int j = 0; j < itemFields.size(); j++) {
                                        ColumnConfig column = itemFields.get(j);
                                        // Detail cells use the `_item` type key for the ek
                                        // service. The fallback still formats with the plain
                                        // invoice type, so currency precision rules match the main
                                        // sheet.
                                        String value = ekService.formatExp(queryType + "_export", item, object, body, column);
                                        if (value == null) {
                                            if (StringUtils.isEmpty(column.getRefField())) {
                                                value = getCellValue(object, "rim_invoice", column, invoiceType);
                                            } else {
                                                value = getCellValue(body, entity, column, invoiceType);
                                            }
                                        }
                                        Cell cell = itemRow.createCell(j);
                                        cell.setCellValue(value);
                                    }
                                }
                            }
                        }

                        long itemWriteTime = System.currentTimeMillis() - itemWriteStart;
                        LOGGER.info("明细表流式写入完成，实际写入行数: {}，耗时: {}ms，平均速度: {:.0f}行/秒",
                                itemRowCount, itemWriteTime, itemRowCount > 0 ? (itemRowCount * 1000.0 / itemWriteTime) : 0.0);
                    }
                }
                // This runs only after every chunk has been written. `dispose` then deletes the
                // temporary files SXSSF spilled rows into beyond its 1000-row window.
                try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
                    wb.write(os);
                    wb.dispose();// 清理工作簿资源

                    bytes = os.toByteArray();
                    long totalTime = System.currentTimeMillis() - start;

                    LOGGER.info("生成excel成功耗时{}", totalTime);
                } catch (IOException e) {
                    // Failures while writing the bytes use code 0031. Failures from closing the
                    // workbook reach the outer catch and use 0032.
                    throw new KDBizException(e, new ErrorCode("0031", ResManager.loadKDString("生成excel错误", "InvoiceExportService_14", "imc-rim-formplugin")));
                }
            } catch (IOException e) {
                throw new KDBizException(e, new ErrorCode("0032", ResManager.loadKDString("生成excel错误", "InvoiceExportService_14", "imc-rim-formplugin")));
            }
            return bytes;
        }
        throw new KDBizException(new ErrorCode("0030", ResManager.loadKDString("导出字段未配置。", "InvoiceExportService_11", "imc-rim-formplugin")));

    }

    /**
     * Column configs are stored under the query type with `_export` appended, together with the
     * type key and the user.
     */
    private ListConfig getListConfig(Object queryType, String item, Long userId) {
        return ListConfigUtil.getListConfig(queryType.toString() + "_export", item, userId);
    }


    /**
     * 单元格值转换
     */
    private String getCellValue(DynamicObject object, String entityId, ColumnConfig column, String invoiceType) {
        // Derives the text of one cell from a row, checking in this order: null, combo name for
        // reference fields, display format, value map, combo column, metadata format with currency
        // precision, date default, encryption, and finally `toString`.
        if (null == object) {
            return "";
        }
        // A non-empty `refField` overrides the field key, so reference columns read the entity
        // field rather than the `rim_invoice` key.
        String fieldKey = column.getFieldKey();
        if (StringUtils.isNotEmpty(column.getRefField())) {
            fieldKey = column.getRefField();
        }
        Object value = object.get(fieldKey);
        // A missing value prints as an empty cell. For reference fields, a non-empty combo item
        // name is returned before any other formatting.
        if (value == null) {
            return "";
        } else if (StringUtils.isNotEmpty(column.getRefField())) {
            // 明细字段优先取下拉项名称
            String comboValue = MetadataUtil.getComboItemName(entityId, fieldKey, value.toString());
            if (StringUtils.isNotEmpty(comboValue)) {
                return comboValue;
            }
        }

        // A display format applies only to Date values and to `DecimalListColumn` columns. Other
        // value types ignore it and move on to the later steps.
        String dateformat = column.getDisplayFormatString();

        if (StringUtils.isNotEmpty(dateformat)) {
            if (value instanceof Date) {
                return DateUtils.format((Date) value, dateformat);
            } else if ("DecimalListColumn".equals(column.getColumnType())) {
                DecimalFormat decimalFormat = new DecimalFormat(dateformat);
                return decimalFormat.format(value);
            }
        }
        // When a value map exists but has no entry for the value, the code skips the combo lookup
        // and goes on to the metadata format.
        if (column.getValueMap() != null) {
            // 处理值映射
            String val = column.getValueMap().get(value.toString());
            if (val != null) {
                return val;
            }
        } else {
            // 处理下拉字段
            if ("ComboListColumn".equals(column.getColumnType())) {
                return MetadataUtil.getComboItemName(entityId, fieldKey, value.toString());
            }

        }

        // When the metadata gives a format for the field, it decides the output. For decimal
        // columns on the all-invoice type or on currency-bearing types, the format is swapped for
        // one built from the row's currency amount precision.
        Format format = MetadataUtil.getDateFormat(entityId, fieldKey);
        if (format != null) {
            //全票池和含币别的发票导出金额按币别精度格式化
            if ((InputInvoiceTypeEnum.ALL_INVOICE.getCode().equals(BigDecimalUtil.transDecimal(invoiceType).longValue())
                    || InputInvoiceTypeEnum.containCurrencyId(BigDecimalUtil.transDecimal(invoiceType).longValue()))
                    && "DecimalListColumn".equals(column.getColumnType())) {
                // 获取金额小数位数
                long currencyId = DynamicObjectUtil.getDynamicObjectLongValue(object.get("currencyid"));
                // A null precision keeps the metadata format unchanged.
                Integer amtPrecision = CurrencyUtils.getAmtPrecision(currencyId);
                if (amtPrecision != null) {
                    String formatByPrecision = CurrencyUtils.getFormatByPrecision(amtPrecision);
                    format = new DecimalFormat(formatByPrecision);
                }
            }
            return format.format(value);
        }

        // Dates without any other format print as `yyyy-MM-dd HH:mm:ss`. Encrypted columns print
        // the result of `InvoiceConvertService.encrypt`, and everything else prints its
        // `toString`.
        if (value instanceof Date) {
            return DateUtils.format((Date) value, "yyyy-MM-dd HH:mm:ss");
        } else if (column.isEncrypt()) {
            return InvoiceConvertService.encrypt(value).toString();
        } else {
            return value.toString();
        }
    }


}
