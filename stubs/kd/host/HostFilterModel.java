// Stand-in for the host platform (not the real platform): a list's filter model. Each filter row
// {FieldName: [field], Compare: [compare type id, e.g. "equal", "like", "in"], Value: [...]} becomes one QFilter.
package kd.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IFilterModel;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.orm.query.QFilter;

public class HostFilterModel implements IFilterModel {

    @Override
    public FilterParameter getCommonFilterParameter(List<Map<String, List<Object>>> rows) {
        return parameter(rows);
    }

    @Override
    public FilterParameter getFastFilterParameter(List<Map<String, List<Object>>> rows) {
        return parameter(rows);
    }

    @Override
    public FilterParameter getSchemeFilterParameter(List<Map<String, List<Object>>> rows) {
        return parameter(rows);
    }

    private static FilterParameter parameter(List<Map<String, List<Object>>> rows) {
        List<QFilter> filters = new ArrayList<>();
        for (int i = 0; rows != null && i < rows.size(); i++) {
            Map<String, List<Object>> row = rows.get(i);
            String field = String.valueOf(row.get("FieldName").get(0));
            CompareTypeEnum ct = CompareTypeEnum.of(String.valueOf(row.get("Compare").get(0)));
            if (ct == null) {
                throw new IllegalArgumentException("filter row: unknown compare type " + row.get("Compare"));
            }
            List<Object> values = row.get("Value") == null ? new ArrayList<>() : row.get("Value");
            Object value = ct == CompareTypeEnum.IN || ct == CompareTypeEnum.NOTIN ? values : values.isEmpty() ? null : values.get(0);
            if (ct == CompareTypeEnum.LIKE || ct == CompareTypeEnum.NOTLIKE) {
                value = "%" + value + "%";
            }
            filters.add(new QFilter(field, ct.getCp(), value));
        }
        return new FilterParameter(filters, null);
    }
}
