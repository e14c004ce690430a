// Stand-in for Minecraft.
package net.minecraft.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final Path worldDir;
    private final PlayerList playerList = new PlayerList();

    public MinecraftServer(Path worldDir) throws IOException {
        this.worldDir = Files.createDirectories(worldDir);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /**
     * Ignores the resource, where Minecraft resolves each one to its own path in the world folder.
     */
    public Path getWorldPath(LevelResource resource) {
        return worldDir;
    }
}
