/*
 * Runs parameterised SQL on the imc route through the platform's DB API. Query results are read
 * into lists of ordered maps, one map per row, and queryJSONArray wraps each map as a JSONObject.
 */
package kd.imc.rim.common.utils;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 收票库上的参数化SQL，行以列名（数据库返回的列标签）为键
 */
public class DBUtils {
    private static final DBRoute ROUTE = DBRoute.of("imc");

    public static void execute(String sql, Object[] params) {
        DB.execute(ROUTE, sql, params);
    }

    public static List<Map<String, Object>> query(String sql, Object[] params) {
        // readRows is applied to the result set inside DB.query, so the rows are read there and
        // only the maps are returned.
        return DB.query(ROUTE, sql, params, DBUtils::readRows);
    }

    public static JSONArray queryJSONArray(String sql, Object[] params) {
        JSONArray rows = new JSONArray();
        for (Map<String, Object> row : query(sql, params)) {
            rows.add(new JSONObject(row));
        }
        return rows;
    }

    private static List<Map<String, Object>> readRows(ResultSet rs) throws Exception {
        ResultSetMetaData meta = rs.getMetaData();
        List<Map<String, Object>> rows = new ArrayList<>();
        while (rs.next()) {
            // LinkedHashMap keeps column order. With duplicate labels, the later column's value
            // replaces the earlier one's.
            Map<String, Object> row = new LinkedHashMap<>(meta.getColumnCount() * 2);
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                // getColumnLabel gives the alias when the SQL sets one, otherwise the column name.
                // Its letter case is whatever the database reports.
                row.put(meta.getColumnLabel(i), rs.getObject(i));
            }
            rows.add(row);
        }
        return rows;
    }
}
