/*
 * Class loading registers this driver ahead of any net.snowflake one, connect reads the tables
 * file, and proxy connection, statement and result set objects answer only the calls that one
 * table lookup needs.
 */
package stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Plain stand-in for Snowflake, which no machine here can reach: a JDBC driver for
 * jdbc:snowflake: URLs that answers only the query that SnowflakeCatalog sends to load a table,
 * SELECT SYSTEM$GET_ICEBERG_TABLE_INFORMATION(?), from a JSON file of
 * {"DATABASE.SCHEMA.TABLE": "s3://.../metadata.json"} that the URL names:
 * jdbc:snowflake://localhost/?tables=/path/to/tables.json. With stubs/ on the classpath it is
 * registered ahead of the real driver.
 */
public class SnowflakeDriverStub implements Driver {
    private static final String TABLE_INFORMATION = "SELECT SYSTEM$GET_ICEBERG_TABLE_INFORMATION(?) AS METADATA";

    static {
        try {
            DriverManager.registerDriver(new SnowflakeDriverStub());
            // the real driver goes behind this one
            List<Driver> real = new ArrayList<>();
            DriverManager.drivers().filter(d -> d.getClass().getName().startsWith("net.snowflake")).forEach(real::add);
            for (Driver driver : real) {
                DriverManager.deregisterDriver(driver);
                DriverManager.registerDriver(driver);
            }
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url.startsWith("jdbc:snowflake:");
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        // The host and every URL parameter but tables are ignored and no network is used, whereas
        // the Snowflake driver opens a session with the account the URL names.
        String query = URI.create(url.substring("jdbc:".length())).getQuery();
        if (query == null || !query.startsWith("tables=")) {
            throw new SQLException("the URL names no tables file: " + url);
        }
        JsonObject tables;
        try {
            tables = JsonParser.parseString(Files.readString(Path.of(query.substring("tables=".length())))).getAsJsonObject();
        } catch (Exception e) {
            throw new SQLException("reading " + query, e);
        }
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class},
            (proxy, method, args) -> {
                switch (method.getName()) {
                    case "prepareStatement":
                        // Any other SQL text is refused, even queries the Snowflake service would
                        // run.
                        if (!TABLE_INFORMATION.equals(args[0])) {
                            throw new SQLFeatureNotSupportedException("not answered by the stand-in: " + args[0]);
                        }
                        return statement(tables);
                    case "close":
                        return null;
                    // isClosed stays false even after close, unlike JDBC connections, which report
                    // true once closed.
                    case "isClosed":
                        return false;
                    default:
                        throw new SQLFeatureNotSupportedException(method.getName());
                }
            });
    }

    private static PreparedStatement statement(JsonObject tables) {
        String[] table = new String[1];
        return (PreparedStatement) Proxy.newProxyInstance(PreparedStatement.class.getClassLoader(),
            new Class<?>[] {PreparedStatement.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "setString":
                        table[0] = (String) args[1];
                        return null;
                    case "executeQuery":
                        if (!tables.has(table[0])) {
                            throw new SQLException("Table '" + table[0] + "' does not exist or not authorized.", "02000", 2003);
                        }
                        JsonObject information = new JsonObject();
                        information.addProperty("metadataLocation", tables.get(table[0]).getAsString());
                        information.addProperty("status", "success");
                        return resultSet(information.toString());
                    case "close":
                        return null;
                    default:
                        throw new SQLFeatureNotSupportedException(method.getName());
                }
            });
    }

    private static ResultSet resultSet(String metadata) {
        int[] row = {0};
        return (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class<?>[] {ResultSet.class},
            (proxy, method, args) -> {
                switch (method.getName()) {
                    case "next":
                        return ++row[0] == 1;
                    case "getString":
                        if (row[0] != 1 || !"METADATA".equalsIgnoreCase((String) args[0])) {
                            throw new SQLException("no column " + args[0]);
                        }
                        return metadata;
                    case "close":
                        return null;
                    default:
                        throw new SQLFeatureNotSupportedException(method.getName());
                }
            });
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 0;
    }

    @Override
    public int getMinorVersion() {
        return 1;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() {
        return Logger.getLogger("stubs");
    }
}
