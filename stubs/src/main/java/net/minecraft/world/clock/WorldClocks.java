// Stand-in for Minecraft's WorldClocks (no registry serves it); written from the mod's calls.
package net.minecraft.world.clock;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class WorldClocks {
    public static final ResourceKey<WorldClock> OVERWORLD = ResourceKey.create(Registries.WORLD_CLOCK, Identifier.withDefaultNamespace("overworld"));

    private WorldClocks() {}
}
