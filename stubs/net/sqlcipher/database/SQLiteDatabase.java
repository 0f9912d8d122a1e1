/*
 * Stand-in for SQLCipher for Android's SQLiteDatabase, for the JVM: SQLCipher's native library is built
 * for Android devices only. It holds just the members UpdateActivity calls and hands the work on to
 * SQLite3 Multiple Ciphers (io.github.willena:sqlite-jdbc) in SQLCipher's cipher scheme. As in SQLCipher,
 * an empty password opens a plain database and any other is its key; ATTACH ... KEY takes the same scheme.
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.sqlite.Function;
import org.sqlite.SQLiteJDBCLoader;
import org.sqlite.mc.SQLiteMCSqlCipherConfig;

public class SQLiteDatabase {
    /**
     * Empty here, whereas SQLCipher's CursorFactory declares newCursor.
     */
    public interface CursorFactory {
    }

    private final Connection connection;
    private boolean transactionSuccessful;

    private SQLiteDatabase(Connection connection) {
        this.connection = connection;
    }

    /**
     * The context is ignored; sqlite-jdbc's native library is loaded instead of SQLCipher's.
     */
    public static void loadLibs(Context context) {
        try {
            SQLiteJDBCLoader.initialize();
        } catch (Exception e) {
            throw new UnsatisfiedLinkError(e.toString());
        }
    }

    /**
     * The factory is ignored, and the database is opened through a JDBC connection.
     */
    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory) {
        SQLiteMCSqlCipherConfig config = SQLiteMCSqlCipherConfig.getDefault();
        if (!password.isEmpty()) {
            config.withKey(password);
        }
        try {
            final Connection connection = config.build().createConnection("jdbc:sqlite:" + file.getPath());
            Function.create(connection, "sqlcipher_export", new Function() {
                @Override
                protected void xFunc() throws SQLException {
                    export(connection, value_text(0));
                    result();
                }
            });
            return new SQLiteDatabase(connection);
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    /**
     * sqlcipher_export(target): copies the schema and rows of main into the attached database target,
     * each table with its rows first, then the indexes, views and triggers; user_version stays behind.
     */
    private static void export(Connection connection, String target) throws SQLException {
        List<String[]> schema = new ArrayList<>();
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT type, name, sql FROM main.sqlite_master"
                     + " WHERE sql NOT NULL AND name NOT LIKE 'sqlite_%'"
                     + " ORDER BY CASE type WHEN 'table' THEN 0 WHEN 'index' THEN 1 ELSE 2 END")) {
            while (rows.next()) {
                schema.add(new String[]{rows.getString(1), rows.getString(2), rows.getString(3)});
            }
        }
        String schemaName = quote(target);
        try (Statement statement = connection.createStatement()) {
            for (String[] object : schema) {
                statement.execute(object[2].replaceFirst("^(CREATE (UNIQUE |VIRTUAL )?\\w+ )", "$1" + schemaName + "."));
                if (object[0].equals("table")) {
                    String table = quote(object[1]);
                    statement.execute("INSERT INTO " + schemaName + "." + table + " SELECT * FROM main." + table);
                }
            }
        }
    }

    private static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    public int getVersion() {
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("PRAGMA user_version")) {
            return rows.getInt(1);
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public void setVersion(int version) {
        execSQL("PRAGMA user_version = " + version);
    }

    public void execSQL(String sql) {
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public void rawExecSQL(String sql) {
        execSQL(sql);
    }

    /**
     * No nesting: a second beginTransaction clears the success flag, unlike SQLCipher, which
     * tracks nested transactions.
     */
    public void beginTransaction() {
        try {
            connection.setAutoCommit(false);
            transactionSuccessful = false;
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public void setTransactionSuccessful() {
        transactionSuccessful = true;
    }

    public void endTransaction() {
        try {
            if (transactionSuccessful) {
                connection.commit();
            } else {
                connection.rollback();
            }
            connection.setAutoCommit(true);
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public void close() {
        try {
            connection.close();
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }
}
