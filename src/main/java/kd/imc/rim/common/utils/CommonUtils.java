/*
 * Stateless helpers shared across the receipt module. The configuration readers pass rim_config
 * text through BigDecimalUtil.transDecimal and fall back to fixed defaults for blank or
 * out-of-range values. Entity helpers go through the platform's load, query and delete services.
 * futureWait takes a running index, so each full pool of futures is awaited and the list emptied
 * before more are added.
 */
package kd.imc.rim.common.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class CommonUtils {

    private static final Log LOGGER = LogFactory.getLog(CommonUtils.class);

    /** the recognition results kept by file hash, the product's cache of recognised files */
    private static final String RECOGNITION_CACHE_ENTITY = "rim_recognition_result";
    /** allowed deviation of an imported detail line when rim_config.import_item_balance is not set */
    private static final String DEFAULT_IMPORT_ITEM_BALANCE = "0.06";
    /** seconds temporary files and their cached indexes live when rim_config.temp_file_timeout is not set */
    private static final int DEFAULT_TEMP_FILE_TIMEOUT = 24 * 3600;

    private CommonUtils() {
    }

    /**
     * Several values typed into one text: split at commas (also full-width), semicolons and
     * whitespace, each trimmed, empty parts dropped. Null or blank text gives an empty list.
     */
    public static List<String> getMultiValues(String text) {
        List<String> values = new ArrayList<>();
        if (StringUtils.isBlank(text)) {
            return values;
        }
        // A run of separators splits only once, e.g. "a, b;;c" gives [a, b, c]. An empty part
        // appears only first, when the text starts with a separator, and it is skipped.
        for (String part : text.split("[,，;；\\s]+")) {
            if (!part.isEmpty()) {
                values.add(part);
            }
        }
        return values;
    }

    /** "code-no" for messages; the number alone when the invoice has no code (and the code alone without number) */
    public static String getInvoiceCodeNoGroup(String invoiceCode, String invoiceNo) {
        // Examples: ("A", "1") gives "A-1", (" ", "1") gives "1", and two blank values give "".
        if (StringUtils.isBlank(invoiceCode)) {
            return StringUtils.trimToEmpty(invoiceNo);
        }
        if (StringUtils.isBlank(invoiceNo)) {
            return invoiceCode.trim();
        }
        return invoiceCode.trim() + "-" + invoiceNo.trim();
    }

    /** the first value found under the keys, in key order, converted to the class; null when none */
    public static <T> T getJsonValue(Map<String, Object> map, Class<T> clazz, String... keys) {
        return getJsonValue(map, clazz, false, keys);
    }

    /**
     * The first value found under the keys, in key order, converted to the class. With skipEmpty,
     * empty or blank text counts as not found, so null (never "") comes back when no key holds
     * text.
     */
    public static <T> T getJsonValue(Map<String, Object> map, Class<T> clazz, boolean skipEmpty, String... keys) {
        if (map == null || keys == null) {
            return null;
        }
        for (String key : keys) {
            Object value = map.get(key);
            // Without skipEmpty, a blank string is returned as found even when later keys hold
            // text.
            if (value == null || (skipEmpty && StringUtils.isBlank(value.toString()))) {
                continue;
            }
            // fastjson's TypeUtils does the conversion, so the string "12" can come back as
            // Integer 12. A value that cannot be converted throws instead of moving on to the next
            // key.
            return TypeUtils.cast(value, clazz, ParserConfig.getGlobalInstance());
        }
        return null;
    }

    /**
     * Waits for the submitted tasks each time a full pool of them has been submitted (index a
     * multiple of poolSize), then empties the list; called with index == poolSize it waits for
     * whatever is left. A failed task is logged and does not stop the wait for the others.
     */
    public static void futureWait(List<? extends Future<?>> futures, int poolSize, int index) {
        // With poolSize 10, calls with index 1 to 9 return at once, while index 10, 20 and so on
        // wait. A final call with index equal to poolSize drains the remainder. Index 0 also
        // passes the modulo test and waits.
        if (futures == null || futures.isEmpty() || poolSize < 1 || index % poolSize != 0) {
            return;
        }
        for (Future<?> f : futures) {
            try {
                f.get();
            } catch (InterruptedException e) {
                // Interruption stops the wait for the remaining futures and restores the interrupt
                // flag for the caller. The list is still cleared below.
                Thread.currentThread().interrupt();
                LOGGER.error("futureWait interrupted", e);
                break;
            } catch (ExecutionException e) {
                // getCause logs the task's own exception rather than the ExecutionException
                // wrapper.
                LOGGER.error("futureWait task failed", e.getCause());
            }
        }
        // The caller's list is cleared in place, so it must be mutable and is reused for the next
        // pool.
        futures.clear();
    }

    /** the largest deviation allowed between an imported detail line and its computed amount or tax */
    public static BigDecimal getImportItemBalance() {
        String value = RimConfigUtils.getConfig("import_item_balance");
        BigDecimal balance = BigDecimalUtil.transDecimal(value);
        // A blank setting or a negative value gives 0.06. Text that does not parse becomes 0
        // through transDecimal and is kept as 0, which allows no deviation.
        return StringUtils.isBlank(value) || balance.signum() < 0 ? new BigDecimal(DEFAULT_IMPORT_ITEM_BALANCE) : balance;
    }

    /** seconds a temporary file, or a cached index of such files, is kept */
    public static int getTempFileMaxTimeout() {
        // intValue drops decimals, so "1.5" gives 1. Zero, negative, blank or unparsable settings
        // fall back to 86400 seconds.
        int seconds = BigDecimalUtil.transDecimal(RimConfigUtils.getConfig("temp_file_timeout")).intValue();
        return seconds > 0 ? seconds : DEFAULT_TEMP_FILE_TIMEOUT;
    }

    /**
     * The stored answer that replaces an outside service's response in unit-test mode: the text
     * cached under prefix + name (the test console's setCache puts it there).
     */
    public static String getUnitTestResult(String prefix, String name) {
        // A null prefix counts as empty, and the name is appended as it is.
        return CacheHelper.get(StringUtils.trimToEmpty(prefix) + name);
    }

    /**
     * The first data entity, with its entries, that matches all the filters; null entries of the
     * filter array are ignored. Null when none matches.
     */
    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        // Null filters are removed before loading. A null or all-null array means no filter, so a
        // row of the whole entity is returned in whatever order load gives.
        QFilter[] given = filters == null ? new QFilter[0]
                : Arrays.stream(filters).filter(Objects::nonNull).toArray(QFilter[]::new);
        // Every matching row is loaded with all its properties and entries, but only the first is
        // returned.
        DynamicObject[] found = BusinessDataServiceHelper.load(entity,
                PropertieUtil.getAllPropertiesSplitByComma(entity, true), given);
        return found == null || found.length == 0 ? null : found[0];
    }

    /**
     * Caps the recognition-result cache at maxRows rows: the newest by create_time are kept, the
     * rest deleted (the age limit is applied apart from this, by rim_recog_check.cache_hour).
     */
    public static void deleteCache(int maxRows) {
        // The ids are fetched newest first, so every id past position maxRows is older than the
        // ones that stay.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(RECOGNITION_CACHE_ENTITY, null, "create_time desc", -1);
        if (ids == null || ids.size() <= maxRows) {
            return;
        }
        // Math.max keeps a negative maxRows from breaking subList; the sublist then starts at 0,
        // so every row is deleted.
        List<Object> old = ids.subList(Math.max(maxRows, 0), ids.size());
        int deleted = 0;
        // Deletion runs in batches of 1000 ids per IN filter. For example, 2500 ids with maxRows
        // 200 delete the 2300 oldest rows as 1000, 1000 and 300.
        for (int from = 0; from < old.size(); from += 1000) {
            List<Object> part = new ArrayList<>(old.subList(from, Math.min(from + 1000, old.size())));
            deleted += DeleteServiceHelper.delete(RECOGNITION_CACHE_ENTITY,
                    new QFilter[]{new QFilter("id", "in", part)});
        }
        LOGGER.info("识别结果缓存超过{}条，删除{}条", maxRows, deleted);
    }
}
