/*
 * Holds the settings of one list or export column. It is built by fastjson from the default
 * template JSON, or by hand when an admin row names a field the template lacks. The fields are
 * exposed through plain getters and setters. copy lets ListConfigUtil adjust one column without
 * changing the object it came from.
 */
package kd.imc.rim.common.invoice.query.config;

import java.util.Map;

/**
 * 发票列表（或导出）的一列：字段、列名、列类型、宽度、显示格式和是否显示。
 * 没有 refField 的列取发票主表（rim_invoice）的 fieldKey；有 refField 的列取发票类型表的 refField。
 */
public class ColumnConfig {

    /** 显示在列表和导出表格中的列 */
    public static final int VISIBLE = 11;

    private String fieldKey;
    private String name;
    private String refField;
    private String columnType;
    private Integer width;
    /**
     * Starts at VISIBLE, so template columns without a visible key and hand-built columns are
     * shown; ListConfigUtil sets 0 to hide a column that is still fetched.
     */
    private int visible = VISIBLE;
    private String displayFormatString;
    private Map<String, String> valueMap;
    private boolean encrypt;

    /**
     * fastjson's toJavaObject needs this public no-argument constructor, together with the
     * setters, to build columns from the template JSON.
     */
    public ColumnConfig() {
    }

    /** 列的副本，调整配置时不改动默认配置 */
    ColumnConfig copy() {
        ColumnConfig c = new ColumnConfig();
        c.fieldKey = fieldKey;
        c.name = name;
        c.refField = refField;
        c.columnType = columnType;
        c.width = width;
        c.visible = visible;
        c.displayFormatString = displayFormatString;
        c.valueMap = valueMap;
        c.encrypt = encrypt;
        return c;
    }

    /** 列类型：TextListColumn、DecimalListColumn、DateListColumn、ComboListColumn 等 */
    public String getColumnType() {
        return columnType;
    }

    public void setColumnType(String columnType) {
        this.columnType = columnType;
    }

    public String getDisplayFormatString() {
        return displayFormatString;
    }

    public void setDisplayFormatString(String displayFormatString) {
        this.displayFormatString = displayFormatString;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRefField() {
        return refField;
    }

    public void setRefField(String refField) {
        this.refField = refField;
    }

    /** 存储值到显示文本的映射，没有时为null */
    public Map<String, String> getValueMap() {
        return valueMap;
    }

    public void setValueMap(Map<String, String> valueMap) {
        this.valueMap = valueMap;
    }

    /** 11 为显示，其它值只参与取数 */
    public int getVisible() {
        return visible;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }

    /** 列宽（像素），未配置时为null */
    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    /** 导出时是否脱敏 */
    public boolean isEncrypt() {
        return encrypt;
    }

    public void setEncrypt(boolean encrypt) {
        this.encrypt = encrypt;
    }
}
