// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.entity.filter;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;

public class FilterField {
    private final String fieldName;

    public FilterField() {
        this(null);
    }

    public FilterField(String fieldName) {
        this.fieldName = fieldName;
    }

    /** the column of a filter grid for this field: its name and the compare types it offers (all of them here) */
    public Map<String, Object> createFilterColumn(boolean a0) {
        Map<String, Object> column = new LinkedHashMap<>();
        column.put("fieldName", fieldName);
        List<CompareTypeDto> types = new ArrayList<>();
        for (CompareTypeEnum t : CompareTypeEnum.values()) {
            types.add(new CompareTypeDto(t.getId()));
        }
        column.put("compareTypes", types);
        return column;
    }
}
