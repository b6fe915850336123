/*
 * Flattens platform data entities into ordered maps, lists and plain values. dynamicObjectToMap
 * walks every property of the entity type and passes each value through plain. plain recurses into
 * entry collections through dynamicObjectColletction2ListMap, so nested entries become lists of
 * maps at any depth, while referenced entities stop at their primary key. The remaining public
 * methods are aliases or converters for single values.
 */
package kd.imc.rim.common.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Data entities as plain maps and values, for JSON, custom parameters and caches.
 */
public class DynamicObjectUtil {

    private DynamicObjectUtil() {
    }

    /**
     * Property name to value for every property of the entity's type. A referenced data entity
     * (basedata) becomes its id, an entry becomes a list of such maps, a multi-language text its
     * text. Null gives an empty map.
     */
    public static Map<String, Object> dynamicObjectToMap(DynamicObject obj) {
        // LinkedHashMap keeps the order of the type's properties, so the output follows that
        // order.
        Map<String, Object> map = new LinkedHashMap<>();
        if (obj == null) {
            return map;
        }
        for (IDataEntityProperty prop : obj.getDataEntityType().getProperties()) {
            String name = prop.getName();
            map.put(name, plain(obj.get(name)));
        }
        return map;
    }

    /** the same as dynamicObjectToMap */
    public static Map<String, Object> dynamicObject2Map(DynamicObject obj) {
        return dynamicObjectToMap(obj);
    }

    /** each row as dynamicObjectToMap gives it; null gives an empty list */
    public static List<Map<String, Object>> dynamicObjectColletction2ListMap(DynamicObjectCollection rows) {
        List<Map<String, Object>> list = new ArrayList<>();
        if (rows != null) {
            for (DynamicObject row : rows) {
                list.add(dynamicObjectToMap(row));
            }
        }
        return list;
    }

    /** the same as dynamicObjectColletction2ListMap */
    public static List<Map<String, Object>> dynamicObjectslist2ListMap(DynamicObjectCollection rows) {
        return dynamicObjectColletction2ListMap(rows);
    }

    /** the value as text: "" for null, the text of a multi-language value, else toString() */
    public static String fieldToString(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof OrmLocaleValue) {
            // Unlike plain, which can return a null text, this always returns a string.
            String text = ((OrmLocaleValue) value).getLocaleValue();
            return text == null ? "" : text;
        }
        return value.toString();
    }

    /**
     * A long id from a property value: a referenced data entity gives its primary key, a number
     * its long value, numeric text its number; null, blank or other values give 0.
     */
    public static long getDynamicObjectLongValue(Object value) {
        // Example: a basedata object with primary key 1001 gives 1001, the text " 12.5" fails the
        // digit pattern and gives 0, and a Double 12.9 gives 12.
        Object v = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        String text = v.toString().trim();
        // Text of at most 18 digits always fits in a long, so parseLong cannot overflow here. A
        // 19-digit text gives 0 instead of throwing.
        return text.matches("-?\\d{1,18}") ? Long.parseLong(text) : 0L;
    }

    /**
     * A DynamicObject is tested first. Any other value, including dates and decimals, is returned
     * unchanged.
     */
    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof DynamicObjectCollection) {
            return dynamicObjectColletction2ListMap((DynamicObjectCollection) value);
        }
        if (value instanceof OrmLocaleValue) {
            return ((OrmLocaleValue) value).getLocaleValue();
        }
        return value;
    }
}
