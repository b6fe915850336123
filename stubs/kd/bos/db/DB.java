// Stand-in for the host platform (not the real platform): SQL with parameters on the host database (kd.host.HostDb, H2).
// A statement that fails raises KDException, as the platform does; an update prints the rows it changed.
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.exception.KDException;
import kd.host.Host;
import kd.host.HostDb;

public class DB {
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw fail(sql, e);
        }
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            boolean hasResult = ps.execute();
            Host.print("[db] " + sql.trim() + " (" + Host.text(params) + ") -> " + (hasResult ? "result" : ps.getUpdateCount() + " rows"));
            return hasResult;
        } catch (SQLException e) {
            throw fail(sql, e);
        }
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = HostDb.connection().prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object p = params[i];
            ps.setObject(i + 1, p instanceof java.util.Date && !(p instanceof java.sql.Timestamp)
                    ? new java.sql.Timestamp(((java.util.Date) p).getTime()) : p);
        }
        return ps;
    }

    private static KDException fail(String sql, Exception e) {
        KDException ex = new KDException("SQL error: " + e.getMessage() + " [" + sql.trim() + "]");
        ex.initCause(e);
        return ex;
    }
}
