// Stand-in for Minecraft.
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;

/**
 * A record, so equal identifiers give equal levels, unlike Minecraft's ServerLevel, which is
 * compared by identity.
 */
public record ServerLevel(ResourceKey dimension) {
    public static ServerLevel of(String identifier) {
        return new ServerLevel(new ResourceKey(identifier));
    }
}
