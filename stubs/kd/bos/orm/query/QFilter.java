// Stand-in for the host platform (not the real platform): a filter condition that evaluates itself against the in-memory store.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"and", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"or", other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter copy() {
        return fromSerializedString(toSerializedString());
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    private JSONObject toJson() {
        JSONObject o = new JSONObject(true);
        o.put("p", property);
        o.put("cp", cp);
        Object v = value;
        if (v instanceof Date) {
            o.put("date", ((Date) v).getTime());
        } else {
            o.put("v", v instanceof Object[] ? Arrays.asList((Object[]) v) : v);
        }
        JSONArray ns = new JSONArray();
        for (Object[] n : nests) {
            JSONObject j = new JSONObject();
            j.put("op", n[0]);
            j.put("f", ((QFilter) n[1]).toJson());
            ns.add(j);
        }
        o.put("nests", ns);
        return o;
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private static QFilter fromJson(JSONObject o) {
        Object v = o.containsKey("date") ? new Date(o.getLongValue("date")) : o.get("v");
        if (v instanceof Integer) {
            v = ((Integer) v).longValue();
        }
        QFilter f = new QFilter(o.getString("p"), o.getString("cp"), v);
        JSONArray ns = o.getJSONArray("nests");
        for (int i = 0; ns != null && i < ns.size(); i++) {
            JSONObject j = ns.getJSONObject(i);
            f.nests.add(new Object[]{j.getString("op"), fromJson(j.getJSONObject("f"))});
        }
        return f;
    }

    /** whether a data entity meets this filter and what is joined to it */
    public boolean test(DynamicObject obj) {
        boolean r = testSelf(obj);
        for (Object[] n : nests) {
            boolean other = ((QFilter) n[1]).test(obj);
            r = "and".equals(n[0]) ? r && other : r || other;
        }
        return r;
    }

    private boolean testSelf(DynamicObject obj) {
        if (property == null) {
            return true;
        }
        List<Object> candidates = new ArrayList<>();
        if (property.matches("-?\\d+")) {
            candidates.add(Long.valueOf(property));
        } else {
            collect(obj, property, candidates);
        }
        if (candidates.isEmpty()) {
            candidates.add(null);
        }
        boolean negative = cp.startsWith("not") || cp.equals("!=") || cp.equals("<>") || cp.equals("is not null");
        for (Object c : candidates) {
            boolean m = match(c);
            if (negative && !m) {
                return false;
            }
            if (!negative && m) {
                return true;
            }
        }
        return negative;
    }

    private static void collect(Object cur, String path, List<Object> out) {
        if (cur instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) cur) {
                collect(row, path, out);
            }
            return;
        }
        if (!(cur instanceof DynamicObject)) {
            return;
        }
        DynamicObject d = (DynamicObject) cur;
        if (d.values().containsKey(path)) {
            out.add(d.values().get(path));
            return;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            out.add(d.get(path));
            return;
        }
        Object head = d.get(path.substring(0, dot));
        String rest = path.substring(dot + 1);
        if (head instanceof DynamicObject || head instanceof DynamicObjectCollection) {
            collect(head, rest, out);
        } else if (head != null && ("id".equals(rest) || "masterid".equals(rest))) {
            out.add(head);
        } else {
            out.add(null);
        }
    }

    private boolean match(Object actual) {
        if (actual instanceof DynamicObject) {
            actual = ((DynamicObject) actual).getPkValue();
        }
        switch (cp) {
            case "=":
            case "==":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case ">":
                return compare(actual, value) > 0;
            case ">=":
                return compare(actual, value) >= 0;
            case "<":
                return compare(actual, value) < 0;
            case "<=":
                return compare(actual, value) <= 0;
            case "in":
                return in(actual);
            case "not in":
                return !in(actual);
            case "like":
            case "ftlike":
                return like(actual);
            case "not like":
                return !like(actual);
            case "is null":
                return actual == null || "".equals(actual);
            case "is not null":
                return !(actual == null || "".equals(actual));
            default:
                throw new IllegalArgumentException("compare type not known to the stand-in: " + cp);
        }
    }

    private boolean in(Object actual) {
        Collection<?> c;
        if (value instanceof Collection) {
            c = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            c = Arrays.asList((Object[]) value);
        } else if (value instanceof long[]) {
            List<Object> l = new ArrayList<>();
            for (long x : (long[]) value) {
                l.add(x);
            }
            c = l;
        } else {
            c = Arrays.asList(value);
        }
        for (Object v : c) {
            if (same(actual, v)) {
                return true;
            }
        }
        return false;
    }

    private boolean like(Object actual) {
        if (actual == null || value == null) {
            return false;
        }
        String p = value.toString();
        StringBuilder re = new StringBuilder();
        for (char ch : p.toCharArray()) {
            if (ch == '%') {
                re.append(".*");
            } else if (ch == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(ch)));
            }
        }
        if (!p.contains("%") && !p.contains("_")) {
            return actual.toString().contains(p);
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(actual.toString()).matches();
    }

    static boolean same(Object a, Object b) {
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            return (a == null || "".equals(a)) && (b == null || "".equals(b));
        }
        try {
            return compare(a, b) == 0;
        } catch (RuntimeException e) {
            return a.toString().equals(b.toString());
        }
    }

    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = DynamicObject.toDate(a);
            Date db = DynamicObject.toDate(b);
            if (da == null || db == null) {
                return a.toString().compareTo(b.toString());
            }
            return da.compareTo(db);
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal na = num(a);
            BigDecimal nb = num(b);
            if (na != null && nb != null) {
                return na.compareTo(nb);
            }
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean bool(Object o) {
        return o instanceof Boolean ? (Boolean) o : "1".equals(o.toString()) || "true".equalsIgnoreCase(o.toString());
    }

    private static BigDecimal num(Object o) {
        if (o instanceof Number) {
            return new BigDecimal(o.toString());
        }
        try {
            return new BigDecimal(o.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp).append(' ');
        sb.append(value instanceof Collection || value instanceof Object[] ? kd.host.Host.text(value) : String.valueOf(value));
        for (Object[] n : nests) {
            sb.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        }
        return sb.toString();
    }
}
