// Stand-in for the host platform (not the real platform): the list and filter metadata of a form, taken from the
// scenario's "settings" ("listMeta:<entity>" and "filterMeta:<entity>", as the platform's metadata JSON); none gives null.
package kd.bos.form;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.host.Host;

public class FormMetadataCache {
    public static Map<String, Object> getFilterMeta(String a0) { return meta("filterMeta:" + a0); }
    public static Map<String, Object> getListMeta(String a0) { return meta("listMeta:" + a0); }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> meta(String key) {
        Object value = Host.SETTINGS.get(key);
        return value == null ? null : (Map<String, Object>) JSON.toJSON(value);
    }
}
