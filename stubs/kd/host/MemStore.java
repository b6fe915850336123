// Stand-in for the host platform (not the real platform): the in-memory store, one table of data entities per entity number.
package kd.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Keeps scenario data in insertion-ordered maps keyed by a normalised primary key, where numbers
 * and digit strings become Long. Rows without an id get sequential ids starting at 100001. Each
 * save and delete is logged to changes. Selects and flat queries test every row of the table
 * against the QFilters in turn.
 */
public class MemStore {
    private final Map<String, LinkedHashMap<Object, DynamicObject>> tables = new LinkedHashMap<>();
    private final Map<String, MainEntityType> types = new HashMap<>();
    /** basedata property name -> entity number, for references held as ids */
    public final Map<String, String> refs = new HashMap<>();
    /** what the run changed, in order */
    public final List<String> changes = new ArrayList<>();
    private long nextId = 100001L;

    public void clear() {
        tables.clear();
        types.clear();
        refs.clear();
        changes.clear();
        nextId = 100001L;
    }

    public MainEntityType type(String entity) {
        return types.computeIfAbsent(entity, MainEntityType::new);
    }

    public LinkedHashMap<Object, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    public Collection<String> entities() {
        return tables.keySet();
    }

    public long newId() {
        return nextId++;
    }

    /** loads scenario rows without recording them as changes */
    public void load(String entity, JSONArray rows) {
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject obj = fromJson(type(entity), rows.getJSONObject(i));
            if (obj.getPkValue() == null) {
                obj.set("id", newId());
            }
            table(entity).put(key(obj.getPkValue()), obj);
        }
    }

    public static DynamicObject fromJson(MainEntityType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            Object v = e.getValue();
            if (v instanceof JSONArray && !((JSONArray) v).isEmpty() && ((JSONArray) v).get(0) instanceof JSONObject) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                JSONArray arr = (JSONArray) v;
                for (int i = 0; i < arr.size(); i++) {
                    DynamicObject row = fromJson(rows.getRowType(), arr.getJSONObject(i));
                    if (row.getPkValue() == null) {
                        row.set("id", Host.STORE.newId());
                    }
                    rows.add(row);
                }
                continue;
            }
            if (isDate(v)) {
                v = DynamicObject.toDate(((JSONObject) v).getString("$date"));
            } else if (v instanceof JSONObject && ((JSONObject) v).size() == 1 && ((JSONObject) v).containsKey("$days")) {
                // {"$days": n}: now moved by n days, for data that must fall in a window around the run's date
                v = new java.util.Date(System.currentTimeMillis() + ((JSONObject) v).getLongValue("$days") * 86400000L);
            } else if (v instanceof JSONObject) {
                v = fromJson(new MainEntityType(e.getKey()), (JSONObject) v);
            } else {
                v = plain(v);
            }
            obj.set(e.getKey(), v);
        }
        return obj;
    }

    /** a scenario value {"$date": "yyyy-MM-dd[ HH:mm:ss]"} stands for a java.util.Date */
    public static boolean isDate(Object v) {
        return v instanceof JSONObject && ((JSONObject) v).size() == 1 && ((JSONObject) v).containsKey("$date");
    }

    public static Object plain(Object v) {
        if (v instanceof Integer || v instanceof Short) {
            return ((Number) v).longValue();
        }
        return v;
    }

    static Object key(Object pk) {
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && ((String) pk).matches("-?\\d{1,18}")) {
            return Long.valueOf((String) pk);
        }
        return pk;
    }

    public DynamicObject get(String entity, Object pk) {
        LinkedHashMap<Object, DynamicObject> t = tables.get(entity);
        return t == null || pk == null ? null : t.get(key(pk));
    }

    /** a referenced data entity held only as an id: by the property's known entity, else the first table that has the id */
    public DynamicObject find(Object pk) {
        for (LinkedHashMap<Object, DynamicObject> t : tables.values()) {
            DynamicObject d = t.get(key(pk));
            if (d != null) {
                return d;
            }
        }
        return null;
    }

    public DynamicObject findRef(String property, Object pk) {
        String entity = refs.get(property);
        return entity != null ? get(entity, pk) : find(pk);
    }

    public List<DynamicObject> select(String entity, QFilter[] filters) {
        List<DynamicObject> out = new ArrayList<>();
        LinkedHashMap<Object, DynamicObject> t = tables.get(entity);
        if (t == null) {
            return out;
        }
        for (DynamicObject d : t.values()) {
            if (matches(d, filters)) {
                out.add(d);
            }
        }
        return out;
    }

    public static boolean matches(DynamicObject d, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(d)) {
                    return false;
                }
            }
        }
        return true;
    }

    public void save(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        if (obj.getPkValue() == null || Long.valueOf(0L).equals(MemStore.key(obj.getPkValue()))) {
            obj.set("id", newId());
        }
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (row.getPkValue() == null || Long.valueOf(0L).equals(MemStore.key(row.getPkValue()))) {
                        row.set("id", newId());
                    }
                }
            }
        }
        boolean had = table(entity).containsKey(key(obj.getPkValue()));
        table(entity).put(key(obj.getPkValue()), obj);
        change((had ? "updated " : "saved ") + entity + " " + obj);
    }

    public boolean delete(String entity, Object pk) {
        DynamicObject d = table(entity).remove(key(pk));
        if (d != null) {
            change("deleted " + entity + " #" + pk);
        }
        return d != null;
    }

    private void change(String line) {
        changes.add(line);
        Host.print("[store] " + line);
    }

    /** flat rows of the selected fields (with "as" aliases), ordered and limited as asked */
    public DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBys, int top) {
        List<String[]> fields = new ArrayList<>();
        for (String f : splitFields(selectFields)) {
            String[] parts = f.trim().split("(?i)\\s+as\\s+");
            String src = parts[0].trim();
            fields.add(new String[]{src, parts.length > 1 ? parts[1].trim() : src});
        }
        List<DynamicObject> rows = new ArrayList<>();
        MainEntityType rowType = new MainEntityType(entity);
        for (DynamicObject d : select(entity, filters)) {
            String entry = null;
            for (String[] f : fields) {
                int dot = f[0].indexOf('.');
                if (dot > 0 && d.get(f[0].substring(0, dot)) instanceof DynamicObjectCollection) {
                    entry = f[0].substring(0, dot);
                }
            }
            if (entry == null) {
                rows.add(project(rowType, d, null, null, fields));
            } else {
                for (DynamicObject r : d.getDynamicObjectCollection(entry)) {
                    rows.add(project(rowType, d, entry, r, fields));
                }
            }
        }
        if (orderBys != null && !orderBys.trim().isEmpty()) {
            Comparator<DynamicObject> cmp = null;
            for (String ob : orderBys.split(",")) {
                String[] p = ob.trim().split("\\s+");
                String name = p[0];
                boolean desc = p.length > 1 && "desc".equalsIgnoreCase(p[1]);
                Comparator<DynamicObject> c = (a, b) -> compareValues(a.get(name), b.get(name));
                if (desc) {
                    c = c.reversed();
                }
                cmp = cmp == null ? c : cmp.thenComparing(c);
            }
            rows.sort(cmp);
        }
        DynamicObjectCollection out = new DynamicObjectCollection(rowType, null);
        for (DynamicObject r : rows) {
            if (top > 0 && out.size() >= top) {
                break;
            }
            out.add(r);
        }
        for (DynamicObject r : out) {
            r.values().remove("seq");
        }
        return out;
    }

    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            @SuppressWarnings("unchecked")
            Comparable<Object> ca = (Comparable<Object>) a;
            return ca.compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static DynamicObject project(MainEntityType rowType, DynamicObject d, String entry, DynamicObject row, List<String[]> fields) {
        DynamicObject out = new DynamicObject(rowType);
        for (String[] f : fields) {
            if ("*".equals(f[0])) {
                for (Map.Entry<String, Object> e : d.values().entrySet()) {
                    if (!(e.getValue() instanceof DynamicObjectCollection)) {
                        out.values().put(e.getKey(), e.getValue());
                        rowType.addProperty(e.getKey());
                    }
                }
                continue;
            }
            Object v;
            if (entry != null && f[0].startsWith(entry + ".")) {
                String sub = f[0].substring(entry.length() + 1);
                v = "id".equals(sub) ? row.getPkValue() : row.get(sub);
            } else {
                v = d.get(f[0]);
            }
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            out.values().put(f[1], v);
            rowType.addProperty(f[1]);
        }
        return out;
    }

    public static List<String> splitFields(String selectFields) {
        List<String> out = new ArrayList<>();
        if (selectFields == null) {
            return out;
        }
        for (String f : selectFields.split(",")) {
            if (!f.trim().isEmpty()) {
                out.add(f.trim());
            }
        }
        return out;
    }
}
