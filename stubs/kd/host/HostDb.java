// Stand-in for the host platform (not the real platform): the database, an embedded H2 in memory created from the schema
// that ships with the main code (rim-schema.sql on the class path).
package kd.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.io.IOUtils;

public final class HostDb {
    private static Connection conn;
    private static int seq;

    private HostDb() {
    }

    static void reset() {
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (SQLException e) {
            // a closed connection is fine
        }
        conn = null;
    }

    public static synchronized Connection connection() {
        try {
            if (conn == null) {
                conn = DriverManager.getConnection("jdbc:h2:mem:rim" + (++seq) + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1", "sa", "");
                try (InputStream in = HostDb.class.getClassLoader().getResourceAsStream("rim-schema.sql")) {
                    if (in != null) {
                        run(IOUtils.toString(in, StandardCharsets.UTF_8));
                    }
                }
            }
            return conn;
        } catch (SQLException | IOException e) {
            throw new IllegalStateException("database stand-in", e);
        }
    }

    /** runs ";"-separated statements */
    public static void run(String script) throws SQLException {
        try (Statement st = connection().createStatement()) {
            for (String sql : script.split(";\\s*(\\r?\\n|$)")) {
                if (!sql.trim().isEmpty() && !sql.trim().startsWith("--")) {
                    st.execute(sql);
                }
            }
        }
    }
}
