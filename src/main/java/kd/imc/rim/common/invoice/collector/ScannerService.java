/*
 * Sets the fields shared by every image-viewer payload. The language comes from the current
 * request context, with zh_CN used when the context has no language.
 */
package kd.imc.rim.common.invoice.collector;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;

/**
 * Data for the invoice image viewer control.
 */
public class ScannerService {

    private ScannerService() {
    }

    /**
     * Adds what every viewer payload carries: the viewer mode (e.g. "viewinvoice") and the user's language.
     */
    public static void addCustomParam(JSONObject map, String type) {
        map.put("type", type);
        RequestContext context = RequestContext.get();
        map.put("lang", context.getLang() == null ? "zh_CN" : context.getLang().getLangTag());
    }
}
