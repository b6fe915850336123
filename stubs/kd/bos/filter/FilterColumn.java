// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.filter;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class FilterColumn {
    private String fieldName;
    private OrmLocaleValue caption;

    public OrmLocaleValue getCaption() { return caption; }
    private List<Object> defaultValues = new ArrayList<>();
    public List<Object> getDefaultValues() { return defaultValues; }
    public void setDefaultValues(List<Object> values) { this.defaultValues = values == null ? new ArrayList<>() : values; }
    public String getFieldName() { return fieldName; }

    public void setCaption(OrmLocaleValue caption) { this.caption = caption; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
}
