/*
 * Keeps a running selection of invoices and attachments for the mobile flow in one cache entry
 * keyed by page id, and mirrors it onto a custom control. A subclass runs operate() and its
 * callbacks. When a picked result comes back, it calls addSelected, which reads the stored JSON,
 * merges the new ids in and writes it back with a fresh timeout. refreshSelectedInfo then reads
 * the same entry and pushes totals to the control. Both paths resolve the page through pageOf and
 * build the key the same way, so they meet on one entry.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * An operation of the mobile business-entry page, run for the button type on the page plugin. What the user picks
 * is added to the selection of the index page (custom param "indexPageId", else this page), kept for two hours:
 * invoiceIds (id -> amount used), attachIds and currencyIds (invoice id -> currency id).
 */
public abstract class AbstractOperateService {
    private static final Log LOGGER = LogFactory.getLog(AbstractOperateService.class);
    /**
     * Prefix of the cache key; the page id is appended, so page P1 gives fpzs_mobile_selected_P1.
     */
    private static final String SELECTED_CACHE = "fpzs_mobile_selected_";
    /**
     * 7200 is passed as the timeout on every write, so each addSelected restarts the two-hour
     * window for the whole selection.
     */
    private static final int SELECTED_TIMEOUT = 2 * 60 * 60;
    public static final String SELECTED_CONTROL = "customcontrol_selected";

    /**
     * Both public fields are set by whoever builds the operation. plugin is dereferenced by
     * getCustomParams, pageOf and refreshSelectedInfo, so it must be in place before they run.
     */
    public AbstractFormPlugin plugin;
    /**
     * Only written into log lines here.
     */
    public String type;

    /**
     * Entry point run when the button of this type is pressed.
     */
    public abstract void operate();

    /**
     * A form this operation opened was closed; the subclass takes what it returned.
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        LOGGER.info("移动端{}回调:{}", type, closedCallBackEvent.getActionId());
    }

    /**
     * The mobile app answered a client command of this operation.
     */
    public void customEvent(CustomEventArgs e) {
        LOGGER.info("移动端{}客户端事件:{}", type, e.getEventName());
    }

    /**
     * A copy of the page's custom params, to be changed and handed on freely.
     */
    public Map<String, Object> getCustomParams() {
        return new HashMap<>(plugin.getView().getFormShowParameter().getCustomParams());
    }

    /**
     * Merges into the stored selection rather than replacing it. An invoice id already present
     * gets its amount overwritten, an attachment id already present is skipped, and a null
     * argument leaves that part unchanged.
     */
    public void addSelected(String indexPageId, Map<Long, BigDecimal> invoiceIds, List<Long> attachIds, Map<Long, Long> currencyIds) {
        String key = SELECTED_CACHE + pageOf(indexPageId);
        JSONObject selected = selected(key);
        // the maps may come straight from returned JSON, so their keys and values are read as plain objects
        if (invoiceIds != null) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) invoiceIds).entrySet()) {
                // Keys are stored as strings, so Long 7 and "7" land on the same entry. Each
                // amount goes through BigDecimalUtil.transDecimal, the same conversion
                // refreshSelectedInfo applies when summing.
                selected.getJSONObject("invoiceIds").put(String.valueOf(entry.getKey()), BigDecimalUtil.transDecimal(entry.getValue()));
            }
        }
        if (attachIds != null) {
            JSONArray attaches = selected.getJSONArray("attachIds");
            for (Object id : (List<?>) attachIds) {
                // An id arriving as Integer 5 or as the string "5" becomes 5L. A non-numeric value
                // throws NumberFormatException before the cache is written.
                Long attachId = Long.valueOf(String.valueOf(id));
                // Checked against the stored array after each add, so the same id twice in one
                // call is kept once.
                if (!attaches.toJavaList(Long.class).contains(attachId)) {
                    attaches.add(attachId);
                }
            }
        }
        if (currencyIds != null) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) currencyIds).entrySet()) {
                selected.getJSONObject("currencyIds").put(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
        // The whole merged object is written back; the read in selected() and this write are
        // separate cache calls.
        CacheHelper.put(key, selected.toJSONString(), SELECTED_TIMEOUT);
    }

    /**
     * Shows the selection on the page's SELECTED_CONTROL: {eventKey: the reason (e.g. "close"), invoiceCount,
     * invoiceAmount, attachCount, invoiceIds}.
     */
    public void refreshSelectedInfo(String eventKey) {
        // Uses indexPageId from this page's own params, else this page's id, the same rule
        // addSelected applies to its argument.
        JSONObject selected = selected(SELECTED_CACHE + pageOf((String) getCustomParams().get("indexPageId")));
        JSONObject invoices = selected.getJSONObject("invoiceIds");
        BigDecimal amount = BigDecimal.ZERO;
        // Example: stored amounts 100.00 and 23.5 give invoiceAmount 123.50; an empty selection
        // gives 0 with invoiceCount 0.
        for (Object value : invoices.values()) {
            amount = amount.add(BigDecimalUtil.transDecimal(value));
        }
        Map<String, Object> info = new HashMap<>(8);
        info.put("eventKey", eventKey);
        info.put("invoiceCount", invoices.size());
        info.put("invoiceAmount", amount);
        info.put("attachCount", selected.getJSONArray("attachIds").size());
        // The ids go out as the stored string keys.
        info.put("invoiceIds", invoices.keySet());
        CustomControl control = plugin.getControl(SELECTED_CONTROL);
        control.setData(info);
    }

    /**
     * A null or empty id means the selection belongs to the current page.
     */
    private String pageOf(String indexPageId) {
        return StringUtils.isEmpty(indexPageId) ? plugin.getView().getPageId() : indexPageId;
    }

    /**
     * Starts from an empty object when nothing is cached or the entry has expired, and always
     * fills in the three containers, so callers read them without null checks.
     */
    private static JSONObject selected(String key) {
        String cached = CacheHelper.get(key);
        JSONObject selected = StringUtils.isEmpty(cached) ? new JSONObject() : JSON.parseObject(cached);
        selected.putIfAbsent("invoiceIds", new JSONObject());
        selected.putIfAbsent("attachIds", new JSONArray());
        selected.putIfAbsent("currencyIds", new JSONObject());
        return selected;
    }
}
