// Stand-in for Minecraft.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.world.level.ChunkPos;

public class ServerPlayer {
    private final UUID uuid;
    private ServerLevel level;
    private ChunkPos chunk;

    public ServerPlayer(UUID uuid, ServerLevel level, int blockX, int blockZ) {
        this.uuid = uuid;
        teleport(level, blockX, blockZ);
    }

    /**
     * Only sets fields, whereas Minecraft's teleport moves the player entity and syncs clients.
     */
    public void teleport(ServerLevel level, int blockX, int blockZ) {
        this.level = level;
        this.chunk = new ChunkPos(blockX >> 4, blockZ >> 4);
    }

    public UUID getUUID() {
        return uuid;
    }

    public ServerLevel level() {
        return level;
    }

    public ChunkPos chunkPosition() {
        return chunk;
    }
}
