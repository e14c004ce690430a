/*
 * Tracks which chunk and dimension each online player is in and writes every finished stay to
 * ChunkActivityStorage. Server start loads the config and opens the database. Each tick compares
 * every player's position with their open session, recording it and opening a new one when they
 * change chunk or dimension. Disconnect and server stop record the sessions still open.
 * activeSessions is shared by these callbacks, and recordSession writes nothing while storage is
 * null and drops stays shorter than minDurationMs.
 */
package com.github.jalmemex.lukaschunkobserver;

import java.nio.file.Path;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LukasChunkObserver implements ModInitializer {
    public static final String MOD_ID = "lukaschunkobserver";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private static final String DB_FILE_NAME = "lukaschunkobserver.sqlite";

    /**
     * One open stay: where the player is, and when they arrived, in epoch milliseconds.
     */
    private record ChunkSession(String dimension, int chunkX, int chunkZ, long enteredAt) {}

    /**
     * Keyed by player UUID, with at most one open session per player.
     */
    private final Map<UUID, ChunkSession> activeSessions = new HashMap<>();
    private ChunkActivityStorage storage;
    private long minDurationMs;

    @Override
    public void onInitialize() {
        ServerLifecycleEvents.SERVER_STARTING.register(this::onServerStarting);
        ServerLifecycleEvents.SERVER_STOPPING.register(this::onServerStopping);
        ServerTickEvents.END_SERVER_TICK.register(this::onEndServerTick);
        ServerPlayConnectionEvents.DISCONNECT.register(
                (handler, server) -> onPlayerDisconnect(handler.player));
    }

    private void onServerStarting(MinecraftServer server) {
        ModConfig config = ModConfig.load();
        // Set before the database is opened, so the threshold is in place even if the open fails.
        this.minDurationMs = config.minDurationMs;
        Path dbFile = resolveDbPath(server, config);
        // On failure storage stays null and the server keeps running, and every later
        // recordSession does nothing.
        try {
            storage = new ChunkActivityStorage(dbFile);
        } catch (SQLException e) {
            LOGGER.error("Failed to open chunk activity database at {}", dbFile, e);
        }
    }

    private void onServerStopping(MinecraftServer server) {
        // One timestamp for all remaining sessions, so they all end at the same moment.
        long now = System.currentTimeMillis();
        activeSessions.forEach((uuid, session) -> recordSession(uuid, session, now));
        // Cleared so that a later server start in the same process begins with no leftover
        // sessions.
        activeSessions.clear();

        if (storage != null) {
            try {
                storage.close();
            } catch (SQLException e) {
                LOGGER.error("Failed to close chunk activity database", e);
            }
            // Nulling storage makes recordSession discard any writes until the next start opens a
            // new storage.
            storage = null;
        }
    }

    private void onEndServerTick(MinecraftServer server) {
        long now = System.currentTimeMillis();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            UUID uuid = player.getUUID();
            String dimension = player.level().dimension().identifier().toString();
            ChunkPos chunk = player.chunkPosition();

            ChunkSession current = activeSessions.get(uuid);
            // The same x and z in another dimension also counts as a move. Staying in the same
            // chunk leaves the session and its enteredAt untouched.
            boolean movedOrNew = current == null
                    || current.chunkX() != chunk.x()
                    || current.chunkZ() != chunk.z()
                    || !current.dimension().equals(dimension);

            if (movedOrNew) {
                if (current != null) {
                    // The old stay ends at this tick's time, which is also the new session's
                    // start, so consecutive rows for a player join without a gap.
                    recordSession(uuid, current, now);
                }
                activeSessions.put(uuid, new ChunkSession(dimension, chunk.x(), chunk.z(), now));
            }
        }
    }

    private void onPlayerDisconnect(ServerPlayer player) {
        // remove rather than get, so the stop handler cannot record this session a second time.
        ChunkSession session = activeSessions.remove(player.getUUID());
        if (session != null) {
            recordSession(player.getUUID(), session, System.currentTimeMillis());
        }
    }

    private void recordSession(UUID uuid, ChunkSession session, long leftAt) {
        if (storage == null) return;
        long duration = leftAt - session.enteredAt();
        // With minDurationMs 1000, a stay of 999 ms is dropped and one of 1000 ms is written.
        if (duration < minDurationMs) return;
        try {
            storage.insert(
                    uuid.toString(),
                    session.dimension(),
                    session.chunkX(),
                    session.chunkZ(),
                    session.enteredAt(),
                    leftAt
            );
        } catch (SQLException e) {
            // A failed write is logged and that stay is lost, while tracking carries on.
            LOGGER.error("Failed to write chunk activity for {}", uuid, e);
        }
    }

    // Resolves the database file location: an explicit config path wins, otherwise it
    // defaults to a file in the root directory of the current world.
    private Path resolveDbPath(MinecraftServer server, ModConfig config) {
        String custom = config.databasePath;
        // A path made only of whitespace counts as unset, just like an empty one.
        if (custom != null && !custom.isBlank()) {
            Path path = Path.of(custom);
            // For example, "data/x.sqlite" becomes the game directory plus data/x.sqlite.
            return path.isAbsolute() ? path : FabricLoader.getInstance().getGameDir().resolve(path);
        }
        return server.getWorldPath(LevelResource.ROOT).resolve(DB_FILE_NAME);
    }
}
