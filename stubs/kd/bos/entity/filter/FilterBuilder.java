// Stand-in for the host platform (not the real platform): builds QFilters from a filter condition against an entity's
// properties; an unknown field or compare type is an error.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.user.UserService;

public class FilterBuilder {
    private final MainEntityType type;
    private final FilterCondition condition;
    private final List<QFilter> extra = new ArrayList<>();
    private QFilter filter;

    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this(type, condition, false);
    }

    public FilterBuilder(MainEntityType type, FilterCondition condition, boolean ignoreUnknown) {
        this.type = type;
        this.condition = condition;
    }

    public void addFilterField(String field, String compareType, Object value, Object value2, List<Object> values, String logic) {
        SimpleFilterRow row = new SimpleFilterRow();
        row.setFieldName(field);
        row.setCompareType(compareType);
        List<Object> v = new ArrayList<>();
        if (values != null) {
            v.addAll(values);
        } else if (value != null) {
            v.add(value);
        }
        row.setValue(v);
        row.setLogic(logic);
        condition.getFilterRow().add(row);
    }

    public void buildFilter() {
        QFilter result = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            String field = row.getFieldName();
            String base = field == null ? null : field.split("\\.")[0];
            if (base == null || !type.hasProperty(base)) {
                throw new KDBizException("字段" + field + "不存在：" + type.getName());
            }
            CompareTypeEnum ct = CompareTypeEnum.of(row.getCompareType());
            if (ct == null) {
                throw new KDBizException("比较符" + row.getCompareType() + "无效");
            }
            Object value = row.getValue() == null || row.getValue().isEmpty() ? null
                    : (ct == CompareTypeEnum.IN || ct == CompareTypeEnum.NOTIN ? row.getValue() : row.getValue().get(0));
            if (ct == CompareTypeEnum.LIKE || ct == CompareTypeEnum.NOTLIKE) {
                value = "%" + value + "%";
            } else if (ct == CompareTypeEnum.LEFTLIKE) {
                value = value + "%";
            } else if (ct == CompareTypeEnum.RIGHTLIKE) {
                value = "%" + value;
            }
            QFilter q = new QFilter(field, ct.getCp(), value);
            if (result == null) {
                result = q;
            } else if ("1".equals(row.getLogic())) {
                result = result.or(q);
            } else {
                result = result.and(q);
            }
        }
        filter = result;
        extra.clear();
        if (result != null) {
            extra.add(result);
        }
    }

    public QFilter getQFilter() {
        return filter;
    }

    public List<QFilter> getQFilters() {
        return extra;
    }

    public void setTimeService(TimeService s) {
    }

    public void setUserService(UserService s) {
    }
}
