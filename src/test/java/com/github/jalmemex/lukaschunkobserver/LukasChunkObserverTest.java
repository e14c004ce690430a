/*
 * Checks the chunk observer mod end to end against the stub Fabric events and the SQLite file it
 * writes. start writes an optional TOML config into a temporary game directory, initializes a new
 * mod, adds one player at block (0, 0) in the overworld and fires SERVER_STARTING. Tests then fire
 * tick, disconnect and stop listeners by hand, teleporting the player between ticks, and rows
 * reads the stored chunks back.
 */
package com.github.jalmemex.lukaschunkobserver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LukasChunkObserverTest {
    static final ServerLevel OVERWORLD = ServerLevel.of("minecraft:overworld");
    static final String WORLD_DB = "world/lukaschunkobserver.sqlite";
    /**
     * tickAndStay sleeps 70 ms, so each stay between two ticks outlasts this minimum.
     */
    static final long MIN_MS = 50;

    @TempDir
    Path gameDir;
    MinecraftServer server;
    ServerPlayer steve;

    Path start(String databasePath, long minDurationMs) throws Exception {
        Path config = Files.createDirectories(gameDir.resolve("config")).resolve("lukaschunkobserver.toml");
        // A null path leaves no config, so the mod seeds defaults; single quotes make a TOML
        // literal string, which keeps backslashes as written.
        if (databasePath != null) {
            Files.writeString(config, "databasePath = '" + databasePath + "'\nminDurationMs = " + minDurationMs);
        }
        // These lists are static, so listeners from an earlier start would otherwise fire again.
        List.of(ServerLifecycleEvents.SERVER_STARTING.listeners, ServerLifecycleEvents.SERVER_STOPPING.listeners,
                ServerTickEvents.END_SERVER_TICK.listeners, ServerPlayConnectionEvents.DISCONNECT.listeners)
                .forEach(List::clear);
        FabricLoader.getInstance().setGameDir(gameDir);
        new LukasChunkObserver().onInitialize();
        server = new MinecraftServer(gameDir.resolve("world"));
        steve = new ServerPlayer(UUID.randomUUID(), OVERWORLD, 0, 0);
        server.getPlayerList().getPlayers().add(steve);
        ServerLifecycleEvents.SERVER_STARTING.listeners.forEach(l -> l.accept(server));
        return config;
    }

    void stop() {
        ServerLifecycleEvents.SERVER_STOPPING.listeners.forEach(l -> l.accept(server));
    }

    void tickAndStay() throws InterruptedException {
        ServerTickEvents.END_SERVER_TICK.listeners.forEach(l -> l.accept(server));
        Thread.sleep(MIN_MS + 20);
    }

    List<String> rows(String db) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + gameDir.resolve(db));
             PreparedStatement query = connection.prepareStatement(
                     "SELECT dimension || ' ' || chunk_x || ' ' || chunk_z FROM chunk_activity"
                     + " WHERE player_uuid = ? AND duration_ms = left_at - entered_at ORDER BY id")) {
            query.setString(1, steve.getUUID().toString());
            ResultSet rs = query.executeQuery();
            while (rs.next()) {
                rows.add(rs.getString(1));
            }
        }
        return rows;
    }

    @Test
    void firstStartSeedsConfigAndNextStartReadsUserValues() throws Exception {
        Path config = start(null, 0);
        // (?s) lets .* span newlines; the seeded defaults are an empty databasePath and a 1000 ms
        // minimum.
        assertTrue(Files.readString(config).matches("(?s)# Path to the SQLite database file\\..*\ndatabasePath = \"\"\n"
                + "# Minimum stay duration in milliseconds\\..*\nminDurationMs = 1000\n"));
        start("custom.sqlite", MIN_MS);
        tickAndStay();
        stop();
        assertEquals(List.of("minecraft:overworld 0 0"), rows("custom.sqlite"));
    }

    @Test
    void databaseLocationFollowsConfig() throws Exception {
        // A blank path falls back to the world folder, and an absolute one is used as given.
        start(" ", MIN_MS);
        assertTrue(Files.exists(gameDir.resolve(WORLD_DB)));
        start(gameDir.resolve("abs.sqlite").toString(), MIN_MS);
        assertTrue(Files.exists(gameDir.resolve("abs.sqlite")));
    }

    @Test
    void eachLeftChunkStayIsRecorded() throws Exception {
        start("", MIN_MS);
        tickAndStay();
        tickAndStay();
        // Block (5, -20) lies in chunk (0, -2), as -20 >> 4 is -2; the next tick closes the single
        // stay in (0, 0).
        steve.teleport(OVERWORLD, 5, -20);
        tickAndStay();
        steve.teleport(OVERWORLD, 40, -20);
        tickAndStay();
        // Same chunk coordinates in another dimension count as a move; the nether stay is still
        // open, so it has no row.
        steve.teleport(ServerLevel.of("minecraft:the_nether"), 40, -20);
        tickAndStay();
        assertEquals(List.of("minecraft:overworld 0 0", "minecraft:overworld 0 -2", "minecraft:overworld 2 -2"),
                rows(WORLD_DB));
    }

    @Test
    void staysShorterThanMinimumAreDropped() throws Exception {
        // The roughly 70 ms stay in chunk (0, 0) is under the 60-second minimum, so leaving it for
        // (1, 0) writes nothing.
        start("", 60000);
        tickAndStay();
        steve.teleport(OVERWORLD, 16, 0);
        tickAndStay();
        assertEquals(List.of(), rows(WORLD_DB));
    }

    @Test
    void disconnectRecordsCurrentStay() throws Exception {
        start("", MIN_MS);
        tickAndStay();
        // Disconnect alone writes the open stay, without another tick or stop.
        ServerPlayConnectionEvents.DISCONNECT.listeners.forEach(
                l -> l.accept(new ServerGamePacketListenerImpl(steve), server));
        assertEquals(List.of("minecraft:overworld 0 0"), rows(WORLD_DB));
    }

    @Test
    void stopRecordsOpenStaysAndClosesDatabase() throws Exception {
        start("", MIN_MS);
        tickAndStay();
        stop();
        // Ticks and a second stop after stopping add no rows and must not throw.
        tickAndStay();
        stop();
        assertEquals(List.of("minecraft:overworld 0 0"), rows(WORLD_DB));
    }

    @Test
    void unopenableDatabaseIsLoggedAndStartGoesOn() throws Exception {
        // Its parent folder doesn't exist, so opening fails; the mod must log it, not create the
        // file, and not abort start, tick or stop.
        Path db = gameDir.resolve("missing/db.sqlite");
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            start(db.toString(), MIN_MS);
            tickAndStay();
            stop();
            start(Files.writeString(gameDir.resolve("junk.sqlite"), "not a database").toString(), MIN_MS);
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("Failed to open chunk activity database at " + db), log.toString());
        assertFalse(Files.exists(db));
        // Needs Linux's /proc: no open descriptor may still point at the rejected junk file.
        for (Path fd : Files.list(Path.of("/proc/self/fd")).toList()) {
            assertFalse(Files.readSymbolicLink(fd).endsWith("junk.sqlite"));
        }
    }
}
