// Stand-in for Minecraft's WorldClocks (no registry serves it); written from the mod's calls.
package net.minecraft.world.clock;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class WorldClocks {
    public static final ResourceKey<WorldClock> OVERWORLD = register("overworld");

    private WorldClocks() {}

    private static ResourceKey<WorldClock> register(String name) {
        Identifier id = Identifier.withDefaultNamespace(name);
        BuiltInRegistries.<WorldClock>registry(Registries.WORLD_CLOCK).registerValue(id, new WorldClock());
        return ResourceKey.create(Registries.WORLD_CLOCK, id);
    }
}
