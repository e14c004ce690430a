/*
 * Records how long players stay in each chunk in a SQLite table, over one connection held open for
 * the object's whole life. The constructor opens the connection and creates the table if it is
 * absent. Each insert call then writes one row, and close releases the connection.
 */
package com.github.jalmemex.lukaschunkobserver;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.sqlite.SQLiteDataSource;

public class ChunkActivityStorage implements AutoCloseable {

    private final Connection connection;

    public ChunkActivityStorage(Path dbFile) throws SQLException {
        SQLiteDataSource dataSource = new SQLiteDataSource();
        dataSource.setUrl("jdbc:sqlite:" + dbFile.toString());
        this.connection = dataSource.getConnection();
        // If schema setup fails, the connection is closed before rethrowing, because the caller
        // never gets an object it could close.
        try {
            initSchema();
        } catch (SQLException e) {
            connection.close();
            throw e;
        }
    }

    private void initSchema() throws SQLException {
        try (Statement st = connection.createStatement()) {
            // IF NOT EXISTS lets the same file be reopened on every server start without error,
            // keeping the rows from earlier runs.
            st.execute("""
                CREATE TABLE IF NOT EXISTS chunk_activity (
                    id           INTEGER PRIMARY KEY AUTOINCREMENT,
                    player_uuid  TEXT    NOT NULL,
                    dimension    TEXT    NOT NULL,
                    chunk_x      INTEGER NOT NULL,
                    chunk_z      INTEGER NOT NULL,
                    entered_at   INTEGER NOT NULL,
                    left_at      INTEGER NOT NULL,
                    duration_ms  INTEGER NOT NULL
                )
                """);
        }
    }

    public void insert(String playerUuid, String dimension, int chunkX, int chunkZ,
                       long enteredAt, long leftAt) throws SQLException {
        // Duration is stored as well as derivable. For example, enteredAt 1000 and leftAt 4500
        // store 3500.
        long durationMs = leftAt - enteredAt;
        String sql = "INSERT INTO chunk_activity " +
                "(player_uuid, dimension, chunk_x, chunk_z, entered_at, left_at, duration_ms) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?)";
        // A fresh prepared statement per insert, released by try-with-resources. Parameter indexes
        // 1 to 7 follow the column order in the SQL above.
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, playerUuid);
            ps.setString(2, dimension);
            ps.setInt(3, chunkX);
            ps.setInt(4, chunkZ);
            ps.setLong(5, enteredAt);
            ps.setLong(6, leftAt);
            ps.setLong(7, durationMs);
            ps.executeUpdate();
        }
    }

    @Override
    public void close() throws SQLException {
        connection.close();
    }
}
