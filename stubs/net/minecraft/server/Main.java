// Stand-in for the host: a dedicated server with Fabric Loader, run from the console.
package net.minecraft.server;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class Main {
    public static void main(String[] args) throws Exception {
        String mod = new String(Main.class.getResourceAsStream("/fabric.mod.json").readAllBytes(), UTF_8);
        // Takes only the "main" entrypoints, found by regex and run in listed order, while Fabric
        // Loader parses fabric.mod.json as JSON and on a dedicated server also runs "server"
        // entrypoints.
        Matcher entrypoints = Pattern.compile("\"main\"\\s*:\\s*\\[([^\\]]*)]").matcher(mod);
        entrypoints.find();
        for (String name : entrypoints.group(1).replaceAll("[\"\\s]", "").split(",")) {
            ((ModInitializer) Class.forName(name).getConstructor().newInstance()).onInitialize();
        }
        MinecraftServer server = new MinecraftServer(FabricLoader.getInstance().getGameDir().resolve("world"));
        Map<String, ServerPlayer> players = new HashMap<>();
        fire(ServerLifecycleEvents.SERVER_STARTING, server);
        System.out.println("Ready");

        Scanner console = new Scanner(System.in, UTF_8);
        String line;
        // One tick fires per console line, not twenty per second as on a Minecraft server.
        while (console.hasNextLine() && !(line = console.nextLine().strip()).equals("stop")) {
            String[] words = line.split("\\s+");
            try {
                switch (words[0]) {
                    case "join" -> players.computeIfAbsent(words[1], name -> {
                        ServerPlayer player = new ServerPlayer(UUID.nameUUIDFromBytes(name.getBytes(UTF_8)),
                                ServerLevel.of("minecraft:overworld"), 0, 0);
                        server.getPlayerList().getPlayers().add(player);
                        return player;
                    });
                    case "tp" -> players.get(words[1]).teleport(
                            ServerLevel.of(words.length > 4 ? words[4] : "minecraft:overworld"),
                            Integer.parseInt(words[2]), Integer.parseInt(words[3]));
                    case "leave" -> {
                        ServerPlayer player = Objects.requireNonNull(players.remove(words[1]));
                        ServerGamePacketListenerImpl handler = new ServerGamePacketListenerImpl(player);
                        ServerPlayConnectionEvents.DISCONNECT.listeners.forEach(l -> l.accept(handler, server));
                        server.getPlayerList().getPlayers().remove(player);
                    }
                    default -> throw new IllegalArgumentException();
                }
            } catch (RuntimeException e) {
                System.out.println("Unknown command or player: " + line);
            }
            fire(ServerTickEvents.END_SERVER_TICK, server);
        }
        fire(ServerLifecycleEvents.SERVER_STOPPING, server);
    }

    private static void fire(Event<Consumer<MinecraftServer>> event, MinecraftServer server) {
        event.listeners.forEach(listener -> listener.accept(server));
    }
}
