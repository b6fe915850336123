// Stand-in for the host platform (not the real platform): data entities to and from their serialized text, here a
// JSON array of objects (one per entity, properties by name).
package kd.bos.servicehelper.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.entity.MainEntityType;
import kd.host.MemStore;

public class DynamicObjectSerializeUtil {
    public static Object[] deserialize(String text, MainEntityType type) {
        if (text == null || text.trim().isEmpty()) {
            return new Object[0];
        }
        JSONArray rows = JSON.parseArray(text);
        Object[] objs = new Object[rows.size()];
        for (int i = 0; i < objs.length; i++) {
            objs[i] = MemStore.fromJson(type, rows.getJSONObject(i));
        }
        return objs;
    }
}
