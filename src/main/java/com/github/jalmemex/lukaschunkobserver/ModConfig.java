/*
 * Reads the mod's TOML settings from the Fabric config directory into an immutable ModConfig. Any
 * missing key is added with its default value and an explanatory comment, and the file is saved
 * only if something was added. The observer calls load at each server start, so edits to the file
 * take effect on the next start.
 */
package com.github.jalmemex.lukaschunkobserver;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public class ModConfig {
    private static final String FILE_NAME = "lukaschunkobserver.toml";
    private static final String KEY_DATABASE_PATH = "databasePath";
    private static final String KEY_MIN_DURATION_MS = "minDurationMs";

    public final String databasePath;
    public final long minDurationMs;

    /**
     * Private, so instances come only from load.
     */
    private ModConfig(String databasePath, long minDurationMs) {
        this.databasePath = databasePath;
        this.minDurationMs = minDurationMs;
    }

    public static ModConfig load() {
        Path path = FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
        // The file handle is closed when the try block ends, after the values have been read out.
        try (CommentedFileConfig config = CommentedFileConfig.builder(path).build()) {
            config.load();
            // Tracks whether defaults were added, so a complete file is never rewritten.
            boolean changed = false;

            if (!config.contains(KEY_DATABASE_PATH)) {
                config.set(KEY_DATABASE_PATH, "");
                config.setComment(KEY_DATABASE_PATH,
                        " Path to the SQLite database file.\n" +
                        " Empty = per-world default (<world>/lukaschunkobserver.sqlite).\n" +
                        " Absolute path is used as-is; a relative path is resolved against the game directory.");
                changed = true;
            }

            if (!config.contains(KEY_MIN_DURATION_MS)) {
                config.set(KEY_MIN_DURATION_MS, 1000L);
                config.setComment(KEY_MIN_DURATION_MS,
                        " Minimum stay duration in milliseconds.\n" +
                        " Chunk stays shorter than this are discarded (not written to the database).\n" +
                        " Default: 1000 (1 second).");
                changed = true;
            }

            if (changed) {
                config.save();
            }

            // Read back after filling in the defaults, so an absent key yields the value just set
            // above.
            String databasePath = config.getOrElse(KEY_DATABASE_PATH, "");
            long minDurationMs = config.getLongOrElse(KEY_MIN_DURATION_MS, 1000L);
            return new ModConfig(databasePath, minDurationMs);
        }
    }
}
