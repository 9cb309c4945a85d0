// Stand-in for Minecraft's FluidTags (no registry serves it): the fluid tags the mod names.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    public static final TagKey<Fluid> WATER = bind("water");
    public static final TagKey<Fluid> LAVA = bind("lava");

    private FluidTags() {}

    private static TagKey<Fluid> bind(String name) { return TagKey.create(Registries.FLUID, Identifier.withDefaultNamespace(name)); }
}
