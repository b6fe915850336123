package kd.imc.rim.common.utils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.google.common.collect.Lists;

public class ListUtils {

    private ListUtils() {
    }

    /**
     * The values that occur more than once, each named once, in the order of their second
     * occurrence. Null values are not compared.
     */
    public static List<String> checkRepeat(List<String> values) {
        Set<String> seen = new LinkedHashSet<>();
        Set<String> repeated = new LinkedHashSet<>();
        if (values != null) {
            for (String v : values) {
                if (v != null && !seen.add(v)) {
                    repeated.add(v);
                }
            }
        }
        return new ArrayList<>(repeated);
    }

    /**
     * Consecutive chunks of at most size elements, e.g. 2,500 values in chunks of 1000 give 1000,
     * 1000 and 500. An empty or null list gives no chunk. Each chunk is a list of its own.
     */
    public static List<List<String>> splitList(List<String> values, int size) {
        List<List<String>> out = new ArrayList<>();
        if (values == null || values.isEmpty()) {
            return out;
        }
        for (List<String> part : Lists.partition(values, Math.max(size, 1))) {
            out.add(new ArrayList<>(part));
        }
        return out;
    }
}
