/*
 * Groups the ordered columns and the filter fields of one query type and invoice type. Both lists
 * are final and returned live, so callers fill them by adding to what the getters return.
 */
package kd.imc.rim.common.invoice.query.config;

import java.util.ArrayList;
import java.util.List;

import kd.bos.filter.FilterColumn;

/**
 * 一个查询类型、一种发票类型的列表配置：列和过滤字段。
 */
public class ListConfig {

    private final List<ColumnConfig> listColumn = new ArrayList<>(16);
    private final List<FilterColumn> listFilterColumn = new ArrayList<>(8);

    public List<ColumnConfig> getListColumn() {
        return listColumn;
    }

    public List<FilterColumn> getListFilterColumn() {
        return listFilterColumn;
    }
}
