package com.gp;

import com.gp.common.GeneralConfig;
import com.gp.db.JdbiContext;
import com.zaxxer.hikari.HikariDataSource;

import java.util.HashMap;
import java.util.Map;

/**
 * The test database: the MariaDB named by the test settings, registered once per name.
 */
public final class TestDb {

    private static final Map<String, HikariDataSource> SOURCES = new HashMap<>();

    /**
     * The JdbiContext with the test database registered as "primary".
     */
    public static JdbiContext primary() {
        return register("primary");
    }

    public static synchronized JdbiContext register(String name) {
        if (!"primary".equals(name)) register("primary");
        if (!SOURCES.containsKey(name)) {
            HikariDataSource ds = new HikariDataSource();
            ds.setJdbcUrl(GeneralConfig.getStringByKey("database.url"));
            ds.setUsername(GeneralConfig.getStringByKey("database.user"));
            ds.setPassword(GeneralConfig.getStringByKey("database.password"));
            ds.setPoolName(name);
            ds.setMaximumPoolSize(4);
            SOURCES.put(name, ds);
            JdbiContext.instance().register(name, ds);
        }
        return JdbiContext.instance();
    }

    /**
     * Runs plain SQL on the named source, outside the library, e.g. to create a table.
     */
    public static void exec(String name, String... sqls) {
        register(name);
        try (var conn = SOURCES.get(name).getConnection(); var stmt = conn.createStatement()) {
            for (String sql : sqls) stmt.execute(sql);
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
